// Stand-in for the sister module (kd.swc.hsbp): data status on the tax side; numeric, ordered NEW < BACK < REFER < EXPORT < LOCK < FEEDBACK.
package kd.swc.hsbp.common.enums;

public enum TaxDataBizStatusEnum {
    NEW("1"),
    BACK("2"),
    REFER("3"),
    EXPORT("4"),
    LOCK("5"),
    FEEDBACK("6");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
