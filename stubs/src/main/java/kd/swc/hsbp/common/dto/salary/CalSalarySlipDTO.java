// Stand-in for the sister module (kd.swc.hsbp): one payslip record of a calc person.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

public class CalSalarySlipDTO {
    private long calcount;
    private Long calpersonId;
    private Long caltableId;
    private String caption;
    private Date createtime;
    private String creator;
    private String encryptLevel;
    private String encryptType;
    private Date enddate;
    private Boolean invalidNotEdit;
    private String issend;
    private Boolean lastVersion;
    private String modifier;
    private List<CalSalarySlipMSGDTO> msgdtos;
    private Date payrolldate;
    private Long paysubjectId;
    private Long personId;
    private Long primaryKey;
    private String remark;
    private long salaryfileId;
    private long salaryfilevId;
    private Long salaryviewId;
    private Long salaryviewvId;
    private Date sendtime;
    private Date startdate;
    private String structureJsonString;
    private Boolean update;
    private Long userId;

    public long getCalcount() {
        return calcount;
    }

    public void setCalcount(long calcount) {
        this.calcount = calcount;
    }

    public Long getCalpersonId() {
        return calpersonId;
    }

    public void setCalpersonId(Long calpersonId) {
        this.calpersonId = calpersonId;
    }

    public Long getCaltableId() {
        return caltableId;
    }

    public void setCaltableId(Long caltableId) {
        this.caltableId = caltableId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Boolean getInvalidNotEdit() {
        return invalidNotEdit;
    }

    public void setInvalidNotEdit(Boolean invalidNotEdit) {
        this.invalidNotEdit = invalidNotEdit;
    }

    public String getIssend() {
        return issend;
    }

    public void setIssend(String issend) {
        this.issend = issend;
    }

    public Boolean getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(Boolean lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public List<CalSalarySlipMSGDTO> getMsgdtos() {
        return msgdtos;
    }

    public void setMsgdtos(List<CalSalarySlipMSGDTO> msgdtos) {
        this.msgdtos = msgdtos;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    public Long getPaysubjectId() {
        return paysubjectId;
    }

    public void setPaysubjectId(Long paysubjectId) {
        this.paysubjectId = paysubjectId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getSalaryfileId() {
        return salaryfileId;
    }

    public void setSalaryfileId(long salaryfileId) {
        this.salaryfileId = salaryfileId;
    }

    public long getSalaryfilevId() {
        return salaryfilevId;
    }

    public void setSalaryfilevId(long salaryfilevId) {
        this.salaryfilevId = salaryfilevId;
    }

    public Long getSalaryviewId() {
        return salaryviewId;
    }

    public void setSalaryviewId(Long salaryviewId) {
        this.salaryviewId = salaryviewId;
    }

    public Long getSalaryviewvId() {
        return salaryviewvId;
    }

    public void setSalaryviewvId(Long salaryviewvId) {
        this.salaryviewvId = salaryviewvId;
    }

    public Date getSendtime() {
        return sendtime;
    }

    public void setSendtime(Date sendtime) {
        this.sendtime = sendtime;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public String getStructureJsonString() {
        return structureJsonString;
    }

    public void setStructureJsonString(String structureJsonString) {
        this.structureJsonString = structureJsonString;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
