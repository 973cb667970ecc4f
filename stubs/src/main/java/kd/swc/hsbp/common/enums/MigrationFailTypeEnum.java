// Stand-in for the sister module (kd.swc.hsbp): failure type of a history-data verify detail.
package kd.swc.hsbp.common.enums;

public enum MigrationFailTypeEnum {
    FAIL_TYPE_NULL("1"),
    FAIL_TYPE_RELATION("2"),
    FAIL_TYPE_IS_EXIST("3"),
    FAIL_TYPE_REPEAT("4");

    private final String code;

    MigrationFailTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
