// Stand-in for the sister module (kd.swc.hsbp): kind of history-data write task.
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {
    COMMON("1"),
    HISDATAIMPORT("2");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
