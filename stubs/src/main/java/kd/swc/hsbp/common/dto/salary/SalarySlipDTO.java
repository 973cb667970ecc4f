// Stand-in for the sister module (kd.swc.hsbp): request to release payslips.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

public class SalarySlipDTO {
    private String caption;
    private Long currUserId;
    private Long encryptId;
    private String encryptLevel;
    private String encryptType;
    private Date invalidTime;
    private String remark;
    private List<SalaryCalTableDTO> salaryCalTableDTOList;
    private List<Long> salarySlipSumViewList;
    private long salaryViewId;
    private long salaryViewVId;
    private Long secretkeyId;
    private Date sendTime;

    public String getCaption() {
        return caption;
    }

    public SalarySlipDTO setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public SalarySlipDTO setCurrUserId(Long currUserId) {
        this.currUserId = currUserId;
        return this;
    }

    public Long getEncryptId() {
        return encryptId;
    }

    public SalarySlipDTO setEncryptId(Long encryptId) {
        this.encryptId = encryptId;
        return this;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public SalarySlipDTO setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
        return this;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public SalarySlipDTO setEncryptType(String encryptType) {
        this.encryptType = encryptType;
        return this;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public SalarySlipDTO setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public SalarySlipDTO setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public List<SalaryCalTableDTO> getSalaryCalTableDTOList() {
        return salaryCalTableDTOList;
    }

    public SalarySlipDTO setSalaryCalTableDTOList(List<SalaryCalTableDTO> salaryCalTableDTOList) {
        this.salaryCalTableDTOList = salaryCalTableDTOList;
        return this;
    }

    public List<Long> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public SalarySlipDTO setSalarySlipSumViewList(List<Long> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
        return this;
    }

    public long getSalaryViewId() {
        return salaryViewId;
    }

    public SalarySlipDTO setSalaryViewId(long salaryViewId) {
        this.salaryViewId = salaryViewId;
        return this;
    }

    public long getSalaryViewVId() {
        return salaryViewVId;
    }

    public SalarySlipDTO setSalaryViewVId(long salaryViewVId) {
        this.salaryViewVId = salaryViewVId;
        return this;
    }

    public Long getSecretkeyId() {
        return secretkeyId;
    }

    public SalarySlipDTO setSecretkeyId(Long secretkeyId) {
        this.secretkeyId = secretkeyId;
        return this;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public SalarySlipDTO setSendTime(Date sendTime) {
        this.sendTime = sendTime;
        return this;
    }
}
