// Stand-in for the sister module (kd.swc.hsbp): payroll task status (hsas_calpayrolltask.taskstatus; 1 new, 3 with persons).
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CALPROCESSING("4"),
    DISUSED("9");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
