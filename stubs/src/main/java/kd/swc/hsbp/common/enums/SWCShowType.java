// Stand-in for the sister module (kd.swc.hsbp): data show type of an item.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    AMOUNT("amount");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
