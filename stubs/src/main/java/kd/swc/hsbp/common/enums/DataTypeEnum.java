// Stand-in for the sister module (kd.swc.hsbp): item data types.
package kd.swc.hsbp.common.enums;

// The code is the data type's show type ("num", "amount", "text", "date"); the db id is the
// data type's id (1010 numeric, 1020 amount, 1030 text, 1050 date).
public enum DataTypeEnum {
    NUMBERIC("num", 1010L),
    AMOUNT("amount", 1020L),
    STRING("text", 1030L),
    DATE("date", 1050L);

    private final String code;
    private final long dbId;

    DataTypeEnum(String code, long dbId) {
        this.code = code;
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    // The type with this show type code; null for an unknown code.
    public static DataTypeEnum getDataType(String code) {
        for (DataTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
