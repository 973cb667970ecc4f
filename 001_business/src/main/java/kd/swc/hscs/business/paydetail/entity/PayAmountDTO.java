/*
 * Tracks one salary item's amount while it is split across several pay settings: the total, the
 * remaining amount, the amount computed so far and a counter of pending PayItemPriorityDTO
 * holders. The counter can only be changed from this package.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.math.BigDecimal;

public class PayAmountDTO {
    private Long salaryItemId;
    private Long dataRoundId;
    /**
     * 收款比例/收款总额总额
     */
    private BigDecimal calTotal;
    /**
     * 收款比例/收款总额剩余金额
     */
    private BigDecimal calRemain;
    private PayAmountCommonDTO payAmountCommon;
    /**
     * 收款比例/收款总额计算金额
     */
    private BigDecimal calAmountTotal;

    /**
     * Starts at 0; each PayItemPriorityDTO constructor adds 1 and each call to its getAmountDTO
     * takes 1 away.
     */
    private Integer counter;

    public PayAmountDTO(Long salaryItemId, Long dataRoundId, BigDecimal calTotal, BigDecimal calRemain,PayAmountCommonDTO payAmountCommon){
        this.salaryItemId = salaryItemId;
        this.dataRoundId = dataRoundId;
        this.calTotal = calTotal;
        // The accumulated amount starts at zero, so getCalProportionTotal first returns the whole
        // calTotal.
        this.calAmountTotal = BigDecimal.ZERO;
        this.calRemain = calRemain;
        this.payAmountCommon = payAmountCommon;
        this.counter = 0;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }
    public Long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }
    public BigDecimal getCalTotal() {
        return calTotal;
    }
    public void setCalTotal(BigDecimal calTotal) {
        this.calTotal = calTotal;
    }
    public BigDecimal getCalRemain() {
        return calRemain;
    }
    public void setCalRemain(BigDecimal calRemain) {
        this.calRemain = calRemain;
    }
    public PayAmountCommonDTO getPayAmountCommon() {
        return payAmountCommon;
    }
    public void setPayAmountCommon(PayAmountCommonDTO payAmountCommon) {
        this.payAmountCommon = payAmountCommon;
    }
    public BigDecimal getCalAmountTotal() {
        return calAmountTotal;
    }
    public void setCalAmountTotal(BigDecimal calAmountTotal) {
        this.calAmountTotal = calAmountTotal;
    }

    /**
     * What is still left to assign, e.g. calTotal 1000 minus calAmountTotal 600 gives 400;
     * calTotal must not be null.
     */
    public BigDecimal getCalProportionTotal(){
        return calTotal.subtract(calAmountTotal);
    }

    /**
     * True when every created PayItemPriorityDTO has called getAmountDTO, e.g. two holders raise
     * the count to 2, the first read leaves 1 (false) and the second leaves 0 (true).
     */
    public boolean isLastCounter(){
        return 0 == counter;
    }

    void addCounter(){
        this.counter++;
    }

    void subtractCounter(){
        this.counter--;
    }
}
