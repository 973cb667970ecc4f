// Stand-in for the sister module (kd.swc.hsbp): payslip release state (same codes as hsas_calperson.salarystatus).
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    RELEASED("2"),
    RECOVERED("4"),
    RELEASEFAILED("5");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
