// Stand-in for the sister module (kd.swc.hsbp): how fetch conditions are joined.
package kd.swc.hsbp.common.enums;

// The word is the operator token in a custom logic text such as "1 or 2 and 3".
public enum ConditionLogicTypeEnum {
    AND("1", "and"),
    OR("2", "or"),
    CUST("3", "cust");

    private final String code;
    private final String word;

    ConditionLogicTypeEnum(String code, String word) {
        this.code = code;
        this.word = word;
    }

    public String getCode() {
        return code;
    }

    public String getWord() {
        return word;
    }
}
