/*
 * Holds a salary file's id and number; BankCardObserver keys its error map by the id and stores
 * the number as the value.
 */
package kd.swc.hscs.business.paydetail.entity;

/**
 * @Description 人员算薪档案信息
 */
public class PaySalaryFileDTO {

    private Long salaryFileId;
    private String salaryFileNumber;

    public PaySalaryFileDTO(Long salaryFileId, String salaryFileNumber) {
        this.salaryFileId = salaryFileId;
        this.salaryFileNumber = salaryFileNumber;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }
}
