// Stand-in for the sister module (kd.swc.hsbp): how business data of one item is consumed (bizitem.consumemethod).
package kd.swc.hsbp.common.enums;

public enum BizConsumeMethodEnum {
    NEWEST("1"),
    EARLIEST("2"),
    SUM("3"),
    AVE("4"),
    MAX("5"),
    MIN("6");

    private final String code;

    BizConsumeMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
