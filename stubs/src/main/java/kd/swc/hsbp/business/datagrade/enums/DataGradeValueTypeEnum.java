// Stand-in for the sister module (kd.swc.hsbp): value types of data-grade conditions and results.
package kd.swc.hsbp.business.datagrade.enums;

// The code is the value type number in grade data; the desc is the middle part of grade field
// ids such as "number-decimal-01" or "result-amount-42".
public enum DataGradeValueTypeEnum {
    INTEGER("1", "integer"),
    DECIMAL("2", "decimal"),
    AMOUNT("3", "amount"),
    TEXT("4", "text"),
    DATE("5", "date");

    private final String code;
    private final String desc;

    DataGradeValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
