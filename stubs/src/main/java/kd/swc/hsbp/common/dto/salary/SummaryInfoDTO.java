// Stand-in for the sister module (kd.swc.hsbp): totals of a structured payslip.
package kd.swc.hsbp.common.dto.salary;

import java.math.BigDecimal;

public class SummaryInfoDTO {
    private Long calCurrencyId;
    private BigDecimal netSalary;
    private String payAmount;
    private BigDecimal totalSalary;

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public SummaryInfoDTO setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
        return this;
    }

    public BigDecimal getNetSalary() {
        return netSalary;
    }

    public SummaryInfoDTO setNetSalary(BigDecimal netSalary) {
        this.netSalary = netSalary;
        return this;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public SummaryInfoDTO setPayAmount(String payAmount) {
        this.payAmount = payAmount;
        return this;
    }

    public BigDecimal getTotalSalary() {
        return totalSalary;
    }

    public SummaryInfoDTO setTotalSalary(BigDecimal totalSalary) {
        this.totalSalary = totalSalary;
        return this;
    }
}
