// Stand-in for the sister module (kd.swc.hsbp): payroll task data a payslip release needs.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class CalTaskInfo {
    private long calCount;
    private Long calCurrencyId;
    private Integer calCurrencyScale;
    private Long calrulevId;
    private Date endDate;
    private Long netSalaryItemId;
    private Date payDate;
    private Set<Long> payItemIdSet;
    private Date payrollDate;
    private long payrollgroupId;
    private List<Long> salarySlipSumViewList;
    private Date startDate;
    private Long taskId;
    private String taskType;
    private Long totalSalaryItemId;

    public long getCalCount() {
        return calCount;
    }

    public void setCalCount(Long calCount) {
        this.calCount = calCount;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public Integer getCalCurrencyScale() {
        return calCurrencyScale;
    }

    public void setCalCurrencyScale(int calCurrencyScale) {
        this.calCurrencyScale = calCurrencyScale;
    }

    public Long getCalrulevId() {
        return calrulevId;
    }

    public void setCalrulevId(Long calrulevId) {
        this.calrulevId = calrulevId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getNetSalaryItemId() {
        return netSalaryItemId;
    }

    public void setNetSalaryItemId(long netSalaryItemId) {
        this.netSalaryItemId = netSalaryItemId;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Set<Long> getPayItemIdSet() {
        return payItemIdSet;
    }

    public void setPayItemIdSet(Set<Long> payItemIdSet) {
        this.payItemIdSet = payItemIdSet;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public List<Long> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public void setSalarySlipSumViewList(List<Long> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getTotalSalaryItemId() {
        return totalSalaryItemId;
    }

    public void setTotalSalaryItemId(long totalSalaryItemId) {
        this.totalSalaryItemId = totalSalaryItemId;
    }
}
