// Stand-in for the sister module (kd.swc.hsbp): calculation detail status (hsas_caldetail.calstatus; 1 success, 2 fail).
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1"),
    FAIL("2"),
    CALING("3");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
