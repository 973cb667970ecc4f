// Stand-in for the sister module (kd.swc.hsbp): where a fetch condition takes its value (1 fixed, 2 fetch item).
package kd.swc.hsbp.common.enums;

public enum ConditionValueTypeEnum {
    TYPE_FIXED("1"),
    TYPE_FTITEM("2"),
    TYPE_SPITEM("3"),
    TYPE_PERSON("4"),
    TYPE_TASK("5");

    private final String code;

    ConditionValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
