// Stand-in for the sister module (kd.swc.hsbp): comparison operators of fetch conditions.
package kd.swc.hsbp.common.enums;

// "0" to "4" agree with the legacy condition codes the callers map first.
public enum RuleOperatorEnum {
    EQUAL("0"),
    GREATER_THAN("1"),
    GREATER_OR_EQUAL("2"),
    LESS_THAN("3"),
    LESS_OR_EQUAL("4"),
    NOT_EQUAL("5"),
    IN("6"),
    NOT_IN("7"),
    IS_NULL("8"),
    IS_NOT_NULL("9"),
    CONTAINS("10"),
    NOT_CONTAINS("11"),
    STARTS_WITH("12"),
    ENDS_WITH("13");

    private final String value;

    RuleOperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
