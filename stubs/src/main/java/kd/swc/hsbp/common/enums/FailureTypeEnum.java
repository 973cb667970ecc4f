// Stand-in for the sister module (kd.swc.hsbp): failure type of a calculation detail (failtype; 3 calculation failure).
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {
    CHECK_FAIL("1"),
    ANALYSIS_FAIL("2"),
    CAL_FAIL("3"),
    FETCHDATA_FAIL("5"),
    SAVE_FAIL("6"),
    PUSHTAX_FAIL("7"),
    CALTAX_FAIL("8"),
    PULLTAX_FAIL("9"),
    CANCELCAL_FAIL("10");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
