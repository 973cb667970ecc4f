// Stand-in for the sister module (kd.swc.hsbp): state of a calculation request.
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {
    DOING("1"),
    FINISHED("2");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
