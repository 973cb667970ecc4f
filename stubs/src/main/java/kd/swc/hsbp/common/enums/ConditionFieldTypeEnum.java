// Stand-in for the sister module (kd.swc.hsbp): field type of a fetch condition (same codes as data show types).
package kd.swc.hsbp.common.enums;

public enum ConditionFieldTypeEnum {
    TYPE_NUM("num"),
    TYPE_TEXT("text"),
    TYPE_DATE("date"),
    TYPE_ID("id"),
    TYPE_ENUM("enum");

    private final String code;

    ConditionFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
