// Stand-in for the sister module (kd.swc.hsbp): pay status of a calc person (paystatus; 0 no pay detail yet).
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
