// Stand-in for the sister module (kd.swc.hsbp): how a result value is stored, by data show type.
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum {
    NUM("num"),
    AMOUNT("amount"),
    TEXT("text"),
    DATE("date");

    private final String code;

    SaveDataTypeEnum(String code) {
        this.code = code;
    }

    // The type for a data show type code ("num", "amount", "text", "date"); null for an unknown code.
    public static SaveDataTypeEnum getDataType(String code) {
        for (SaveDataTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
