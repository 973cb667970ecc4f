// Stand-in for the sister module (kd.swc.hsbp): one salary item value of a structured payslip.
package kd.swc.hsbp.common.dto.salary;

public class SalaryItemInfoDTO {
    private String boolValue;
    private String calAmount;
    private Long calCurrencyId;
    private String dateValue;
    private boolean isNull;
    private String numValue;
    private long salaryItemId;
    private String textValue;

    public String getBoolValue() {
        return boolValue;
    }

    public SalaryItemInfoDTO setBoolValue(String boolValue) {
        this.boolValue = boolValue;
        return this;
    }

    public String getCalAmount() {
        return calAmount;
    }

    public SalaryItemInfoDTO setCalAmount(String calAmount) {
        this.calAmount = calAmount;
        return this;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public SalaryItemInfoDTO setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
        return this;
    }

    public String getDateValue() {
        return dateValue;
    }

    public SalaryItemInfoDTO setDateValue(String dateValue) {
        this.dateValue = dateValue;
        return this;
    }

    public boolean isNull() {
        return isNull;
    }

    public SalaryItemInfoDTO setNull(boolean isNull) {
        this.isNull = isNull;
        return this;
    }

    public String getNumValue() {
        return numValue;
    }

    public SalaryItemInfoDTO setNumValue(String numValue) {
        this.numValue = numValue;
        return this;
    }

    public long getSalaryItemId() {
        return salaryItemId;
    }

    public SalaryItemInfoDTO setSalaryItemId(long salaryItemId) {
        this.salaryItemId = salaryItemId;
        return this;
    }

    public String getTextValue() {
        return textValue;
    }

    public SalaryItemInfoDTO setTextValue(String textValue) {
        this.textValue = textValue;
        return this;
    }
}
