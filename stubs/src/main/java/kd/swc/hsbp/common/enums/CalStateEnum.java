// Stand-in for the sister module (kd.swc.hsbp): calculation state of a calc person (hsas_calperson.calstatus).
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1", "Not calculated"),
    CALING("2", "Calculating"),
    PARTIAL_CALED("3", "Partly calculated"),
    PRECAL_CALED("4", "Pre-tax calculated"),
    TAX_CALED("5", "Tax calculated"),
    ALL_CALED("6", "Calculated"),
    PRECAL_ERROR("7", "Pre-tax calculation failed"),
    PUSHTAX_ERROR("8", "Push to tax failed"),
    TAXCAL_ERROR("9", "Tax calculation failed"),
    PULLTAX_ERROR("10", "Pull from tax failed"),
    AFTERCAL_ERROR("11", "After-tax calculation failed"),
    CANCELCAL_ERROR("12", "Cancel calculation failed"),
    AUDIT("13", "Audited"),
    WAIT_APPROVALED("14", "Waiting for approval"),
    APPROVALING("15", "In approval"),
    APPROVALED_NOT_PASS("16", "Approval rejected"),
    APPROVAL("17", "Approval passed"),
    APPROVALED("18", "Approved");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    // Description of the state with this code; null for an unknown code.
    public static String getDesc(String code) {
        for (CalStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state.desc;
            }
        }
        return null;
    }
}
