// Stand-in for the sister module (kd.swc.hsbp): the payslip view settings used by a release, read from the cache.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

public class CalSalarySlipViewDTO {
    private String caption;
    private EncryptCodeDTO encryptLevel;
    private EncryptCodeDTO encryptType;
    private Date invalidTime;
    private List<CalSalarySlipMSGDTO> msgdtos;
    private String remark;
    private long salaryviewId;
    private long salaryviewvId;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public EncryptCodeDTO getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(EncryptCodeDTO encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public EncryptCodeDTO getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(EncryptCodeDTO encryptType) {
        this.encryptType = encryptType;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public void setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
    }

    public List<CalSalarySlipMSGDTO> getMsgdtos() {
        return msgdtos;
    }

    public void setMsgdtos(List<CalSalarySlipMSGDTO> msgdtos) {
        this.msgdtos = msgdtos;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getSalaryviewId() {
        return salaryviewId;
    }

    public void setSalaryviewId(long salaryviewId) {
        this.salaryviewId = salaryviewId;
    }

    public long getSalaryviewvId() {
        return salaryviewvId;
    }

    public void setSalaryviewvId(long salaryviewvId) {
        this.salaryviewvId = salaryviewvId;
    }
}
