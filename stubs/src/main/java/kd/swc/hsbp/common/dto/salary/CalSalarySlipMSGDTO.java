// Stand-in for the sister module (kd.swc.hsbp): a payslip notification setting.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipMSGDTO {
    private String notifyType;
    private String tplScenel;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }
}
