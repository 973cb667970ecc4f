// Stand-in for the sister module (kd.swc.hsbp): kind of calculation result item (SL salary, BS business, SP support, BC fetch item).
package kd.swc.hsbp.common.enums;

public enum CalResultItemEnum {
    SALARYITEM("SL"),
    BIZITEM("BS"),
    SUPPORTITEM("SP"),
    SYSITEM("BC");

    private final String code;

    CalResultItemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
