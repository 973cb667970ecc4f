/*
 * Holds one pay item's values for the pay subject advanced rules: salary item, payment method,
 * calculation currency and the bank purposes of the person's cards. isMatchByAdvancedCfg checks
 * these against the four sets of a configured rule.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Set;

/**
 * @Description 发薪主体高级策略入参
 */
public class PaySubjectAdvancedDTO {

    private Long salaryItemId; // 薪酬项目
    private Long payMethodId; // 收款方式
    private Long currencyId; // 核算币别
    private Set<Long> bankPurposeId; // 银行用途

    public PaySubjectAdvancedDTO(Long salaryItemId, Long payMethodId, Long currencyId, Set<Long> bankPurposeId) {
        this.salaryItemId = salaryItemId;
        this.payMethodId = payMethodId;
        this.currencyId = currencyId;
        this.bankPurposeId = bankPurposeId;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Long getPayMethodId() {
        return payMethodId;
    }

    public void setPayMethodId(Long payMethodId) {
        this.payMethodId = payMethodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getBankPurposeId() {
        return bankPurposeId;
    }

    public void setBankPurposeId(Set<Long> bankPurposeId) {
        this.bankPurposeId = bankPurposeId;
    }

    /**
     * 发薪主体高级策略配置与元数据入参判断
     * @param salaryItem    薪酬项目高级配置
     * @param payMethod     收款方式高级配置
     * @param currency      币别高级配置
     * @param bankPurpose   银行用途高级配置
     * @return  是否匹配
     */
    public boolean isMatchByAdvancedCfg(Set<Long> salaryItem, Set<Long> payMethod, Set<Long> currency, Set<Long> bankPurpose) {
        // An empty set means no restriction; a non-empty one must contain the value, and for bank
        // purpose any one purpose in common is enough. E.g. salaryItem {5} with id 5, empty
        // payMethod, and currency {1,2} with currency 3 gives false. The checks stop at the first
        // false, so bankPurposeId is read only when bankPurpose is non-empty, and then it must not
        // be null.
        return (salaryItem.isEmpty() || salaryItem.contains(this.salaryItemId)) &&
                (payMethod.isEmpty() || payMethod.contains(this.payMethodId)) &&
                (currency.isEmpty() || currency.contains(this.currencyId)) &&
                (bankPurpose.isEmpty() || this.bankPurposeId.stream().anyMatch(bankPurpose::contains));
    }

}
