/*
 * Mutable holder for one salary item's allotment figures: the calculation result currency and
 * amount, the original amount, the cost assignment currency and amount, and the two exchange rates
 * used to convert them. Every field starts as null, and the setters store values without any
 * checks or conversion. The amounts and rates are only stored side by side; nothing in this class
 * checks that an amount matches its rate or currency, so whoever fills the object must keep them
 * in step.
 */
package kd.swc.hscs.business.costallot.vo;

import java.math.BigDecimal;

import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

public class AllotDetailEntryInfo {

    // 薪资项目编号
    private Long salaryitem;

    // 核算结果币种
    private Long calcurrency;

    // 核算结果金额
    private BigDecimal calamount;

    // 原始金额
    private BigDecimal oriamount;

    // 人力成本分配币种
    private Long assucurrency;

    // 人力成本分配金额
    private BigDecimal assuamount;

    // 核算结果汇率《主币换算本位币》
    private ExchangeRateInfo caexrate;

    // 人力成本分配汇率《结果币换算本位币》
    private ExchangeRateInfo acexrate;

    public Long getSalaryitem() {
        return salaryitem;
    }

    public void setSalaryitem(Long salaryitem) {
        this.salaryitem = salaryitem;
    }

    public Long getCalcurrency() {
        return calcurrency;
    }

    public void setCalcurrency(Long calcurrency) {
        this.calcurrency = calcurrency;
    }

    public BigDecimal getCalamount() {
        return calamount;
    }

    public void setCalamount(BigDecimal calamount) {
        this.calamount = calamount;
    }

    public BigDecimal getOriamount() {
        return oriamount;
    }

    public void setOriamount(BigDecimal oriamount) {
        this.oriamount = oriamount;
    }

    public Long getAssucurrency() {
        return assucurrency;
    }

    public void setAssucurrency(Long assucurrency) {
        this.assucurrency = assucurrency;
    }

    public BigDecimal getAssuamount() {
        return assuamount;
    }

    public void setAssuamount(BigDecimal assuamount) {
        this.assuamount = assuamount;
    }

    public ExchangeRateInfo getCaexrate() {
        return caexrate;
    }

    public void setCaexrate(ExchangeRateInfo caexrate) {
        this.caexrate = caexrate;
    }

    public ExchangeRateInfo getAcexrate() {
        return acexrate;
    }

    public void setAcexrate(ExchangeRateInfo acexrate) {
        this.acexrate = acexrate;
    }
}
