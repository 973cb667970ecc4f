// Stand-in for the sister module (kd.swc.hsbp): request to release one payslip again.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

public class RepeatSalarySlipDTO {
    private String caption;
    private Long currUserId;
    private Long encryptId;
    private String encryptLevel;
    private String encryptType;
    private Date invalidTime;
    private String remark;
    private SalaryCalTableDTO salaryCalTableDTO;
    private List<Long> salarySlipSumViewList;
    private Long salaryViewId;
    private Long salaryViewVId;
    private Long secretkeyId;
    private Date sendTime;

    public String getCaption() {
        return caption;
    }

    public RepeatSalarySlipDTO setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public RepeatSalarySlipDTO setCurrUserId(Long currUserId) {
        this.currUserId = currUserId;
        return this;
    }

    public Long getEncryptId() {
        return encryptId;
    }

    public RepeatSalarySlipDTO setEncryptId(Long encryptId) {
        this.encryptId = encryptId;
        return this;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public RepeatSalarySlipDTO setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
        return this;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public RepeatSalarySlipDTO setEncryptType(String encryptType) {
        this.encryptType = encryptType;
        return this;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public RepeatSalarySlipDTO setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public RepeatSalarySlipDTO setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public SalaryCalTableDTO getSalaryCalTableDTO() {
        return salaryCalTableDTO;
    }

    public RepeatSalarySlipDTO setSalaryCalTableDTO(SalaryCalTableDTO salaryCalTableDTO) {
        this.salaryCalTableDTO = salaryCalTableDTO;
        return this;
    }

    public List<Long> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public RepeatSalarySlipDTO setSalarySlipSumViewList(List<Long> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
        return this;
    }

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public RepeatSalarySlipDTO setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
        return this;
    }

    public Long getSalaryViewVId() {
        return salaryViewVId;
    }

    public RepeatSalarySlipDTO setSalaryViewVId(Long salaryViewVId) {
        this.salaryViewVId = salaryViewVId;
        return this;
    }

    public Long getSecretkeyId() {
        return secretkeyId;
    }

    public RepeatSalarySlipDTO setSecretkeyId(Long secretkeyId) {
        this.secretkeyId = secretkeyId;
        return this;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public RepeatSalarySlipDTO setSendTime(Date sendTime) {
        this.sendTime = sendTime;
        return this;
    }
}
