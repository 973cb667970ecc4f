/*
 * Holds the result of one amount calculation for a salary item under one pay setting: the
 * calculated amount, the amount paid out, the exchange rate used, the calculation currency, the
 * pay setting and pay subject version ids, and the salary file info. PayAmountContext returns
 * these from its strategy, and PayInfoDTO wraps one for the payment details.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

public class PayAmountInfoDTO {
    private Long salaryItemId;
    private DynamicObject paySetting;
    /**
     * Amount in the calculation currency; null until setCalAmount is called.
     */
    private BigDecimal calAmount;
    /**
     * Amount in the pay currency after any conversion with exrateInfo; null until setPayAmount is
     * called.
     */
    private BigDecimal payAmount;
    private DynamicObject calCurrency;
    private ExchangeRateInfo exrateInfo;
    /**
     * Both version ids are null until set, since the constructor does not take them.
     */
    private Long salaryFilePaySettingVId;
    private Long paySubjectVid;

    /**
     * 算薪档案信息
     */
    private PaySalaryFileDTO salaryFileDTO;

    /**
     * Sets only the identifying fields; the amounts, exchange rate and version ids must be filled
     * through their setters afterwards.
     */
    public PayAmountInfoDTO(Long salaryItemId, DynamicObject paySetting, DynamicObject calCurrency,PaySalaryFileDTO salaryFileDTO) {
        this.salaryItemId = salaryItemId;
        this.paySetting = paySetting;
        this.calCurrency = calCurrency;
        this.salaryFileDTO = salaryFileDTO;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public BigDecimal getCalAmount() {
        return calAmount;
    }

    public void setCalAmount(BigDecimal calAmount) {
        this.calAmount = calAmount;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public ExchangeRateInfo getExrateInfo() {
        return exrateInfo;
    }

    public void setExrateInfo(ExchangeRateInfo exrateInfo) {
        this.exrateInfo = exrateInfo;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public void setCalCurrency(DynamicObject calCurrency) {
        this.calCurrency = calCurrency;
    }

    public Long getSalaryFilePaySettingVId() {
        return salaryFilePaySettingVId;
    }

    public void setSalaryFilePaySettingVId(Long salaryFilePaySettingVId) {
        this.salaryFilePaySettingVId = salaryFilePaySettingVId;
    }

    public Long getPaySubjectVid() {
        return paySubjectVid;
    }

    public void setPaySubjectVid(Long paySubjectVid) {
        this.paySubjectVid = paySubjectVid;
    }

    public PaySalaryFileDTO getSalaryFileDTO() {
        return salaryFileDTO;
    }

    public void setSalaryFileDTO(PaySalaryFileDTO salaryFileDTO) {
        this.salaryFileDTO = salaryFileDTO;
    }
}
