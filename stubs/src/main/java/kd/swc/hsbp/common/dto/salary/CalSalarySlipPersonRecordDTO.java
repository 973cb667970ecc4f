// Stand-in for the sister module (kd.swc.hsbp): payslip state of one calc person.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipPersonRecordDTO {
    private String salaryStatus;
    private Long calPersonId;

    public CalSalarySlipPersonRecordDTO() {
    }

    public CalSalarySlipPersonRecordDTO(String salaryStatus, Long calPersonId) {
        this.salaryStatus = salaryStatus;
        this.calPersonId = calPersonId;
    }

    public String getSalaryStatus() {
        return salaryStatus;
    }

    public void setSalaryStatus(String salaryStatus) {
        this.salaryStatus = salaryStatus;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }
}
