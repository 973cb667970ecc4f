/*
 * Extends CalResultItem with six more fields: an amount, a result value, a table id, a proration,
 * a salary item id and a cover flag. It inherits the shallow clone, so a clone copies these fields
 * too and shares their object references with the source.
 */
package kd.swc.hscs.common.vo;

import java.math.BigDecimal;

/**
 * A salary item result. The calculated value is in calResultValue; after a JSON round trip a date
 * value comes back as a Long.
 */
public class CalResultVO extends CalResultItem {

    private static final long serialVersionUID = -3196725921109904760L;

    private BigDecimal calAmountValue;
    private Object calResultValue;
    private Long calTableId;
    /**
     * A BigDecimal that stays null until set, so callers must check for null before doing
     * arithmetic with it.
     */
    private BigDecimal proration;
    /**
     * Sits beside the inherited itemId. Both are Long and are set independently.
     */
    private Long salaryItemId;
    /**
     * Primitive boolean that defaults to false.
     */
    private boolean resultCover;

    public BigDecimal getCalAmountValue() {
        return calAmountValue;
    }

    public void setCalAmountValue(BigDecimal calAmountValue) {
        this.calAmountValue = calAmountValue;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public Long getCalTableId() {
        return calTableId;
    }

    public void setCalTableId(Long calTableId) {
        this.calTableId = calTableId;
    }

    public BigDecimal getProration() {
        return proration;
    }

    public void setProration(BigDecimal proration) {
        this.proration = proration;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public boolean isResultCover() {
        return resultCover;
    }

    public void setResultCover(boolean resultCover) {
        this.resultCover = resultCover;
    }
}
