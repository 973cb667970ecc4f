// Stand-in for the sister module (kd.swc.hsbp): one calculation result row of a payslip.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;

public class SalaryCalTableDTO {
    private long calCount;
    private Date endDate;
    private Date payDate;
    private Date payRollDate;
    private long payrollgroupId;
    private long personId;
    private long salaryFileId;
    private long salaryFileVId;
    private long salarySlipCalendarId;
    private long slipId;
    private Date startDate;
    private String structureSalary;
    private String structureSumSalary;

    public long getCalCount() {
        return calCount;
    }

    public SalaryCalTableDTO setCalCount(long calCount) {
        this.calCount = calCount;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public SalaryCalTableDTO setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public Date getPayDate() {
        return payDate;
    }

    public SalaryCalTableDTO setPayDate(Date payDate) {
        this.payDate = payDate;
        return this;
    }

    public Date getPayRollDate() {
        return payRollDate;
    }

    public SalaryCalTableDTO setPayRollDate(Date payRollDate) {
        this.payRollDate = payRollDate;
        return this;
    }

    public long getPayrollgroupId() {
        return payrollgroupId;
    }

    public SalaryCalTableDTO setPayrollgroupId(long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
        return this;
    }

    public long getPersonId() {
        return personId;
    }

    public SalaryCalTableDTO setPersonId(long personId) {
        this.personId = personId;
        return this;
    }

    public long getSalaryFileId() {
        return salaryFileId;
    }

    public SalaryCalTableDTO setSalaryFileId(long salaryFileId) {
        this.salaryFileId = salaryFileId;
        return this;
    }

    public long getSalaryFileVId() {
        return salaryFileVId;
    }

    public SalaryCalTableDTO setSalaryFileVId(long salaryFileVId) {
        this.salaryFileVId = salaryFileVId;
        return this;
    }

    public long getSalarySlipCalendarId() {
        return salarySlipCalendarId;
    }

    public SalaryCalTableDTO setSalarySlipCalendarId(long salarySlipCalendarId) {
        this.salarySlipCalendarId = salarySlipCalendarId;
        return this;
    }

    public long getSlipId() {
        return slipId;
    }

    public SalaryCalTableDTO setSlipId(long slipId) {
        this.slipId = slipId;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public SalaryCalTableDTO setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public String getStructureSalary() {
        return structureSalary;
    }

    public SalaryCalTableDTO setStructureSalary(String structureSalary) {
        this.structureSalary = structureSalary;
        return this;
    }

    public String getStructureSumSalary() {
        return structureSumSalary;
    }

    public SalaryCalTableDTO setStructureSumSalary(String structureSumSalary) {
        this.structureSumSalary = structureSumSalary;
        return this;
    }
}
