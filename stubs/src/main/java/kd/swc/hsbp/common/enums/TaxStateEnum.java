// Stand-in for the sister module (kd.swc.hsbp): tax status of a calc person (taxstatus).
package kd.swc.hsbp.common.enums;

public enum TaxStateEnum {
    UNPUSH("1"),
    PUSHED("2"),
    QUOTE("3"),
    LOCKED("4"),
    GOBACK("5"),
    PULLED("6");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
