// Stand-in for the sister module (kd.swc.hsbp): operations on a payroll task and their lock keys.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_ADDCALPERSON("addcalperson", "Add calc persons"),
    OP_ADDEXCCALPERSON("addexccalperson", "Add calc persons by exception"),
    OP_AUTO_ADDCALPERSON("autoaddcalperson", "Add calc persons automatically"),
    OP_REFRESH("refresh", "Refresh calc persons"),
    OP_CAL("cal", "Calculate"),
    CANCEL_CAL("cancelcal", "Cancel calculation"),
    OP_CREATEPAY("createpay", "Create pay details"),
    OP_CREATESALARY("createsalary", "Release payslips"),
    OP_RECOVERSALARY("recoversalary", "Recover payslips");

    private final String operationKey;
    private final String operationName;

    CalPersonOperationEnum(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }
}
