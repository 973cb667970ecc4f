/*
 * Mutable, Serializable and Cloneable bean for one computed value, with dates, currency data, a
 * proration index and an untyped result. The no-arg constructor leaves itemEnum null, while the
 * second constructor sets it. clone copies every field but shares the Date, BigDecimal and
 * itemResult instances with its source, so a Date changed in place on the copy changes the
 * original too. CalResultVO extends this class, and cloning a CalResultVO also copies the subclass
 * fields.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.swc.hsbp.common.enums.CalResultItemEnum;

/**
 * One calculated value of a person: a salary, business, support or fetch item, for one proration
 * segment (index 0 is the whole period).
 */
public class CalResultItem implements Serializable, Cloneable {

    private static final long serialVersionUID = -6921692654056874783L;

    private Long calPersonId;
    private String dataShowType;
    private Date endDate;
    /**
     * Primitive boolean, so it reads false until set, while exRateValue next to it stays null.
     */
    private boolean exRateType;
    private BigDecimal exRateValue;
    private CalResultItemEnum itemEnum;
    private Long itemId;
    /**
     * Typed as Object, so any value can be stored here. Readers must check the runtime type before
     * casting.
     */
    private Object itemResult;
    private BigDecimal oriAmountValue;
    /**
     * Primitive long, so an unset currency reads 0 rather than null, unlike calPersonId and
     * itemId.
     */
    private long oriCurrencyId;
    private String prorateType;
    /**
     * Reads 0 until set.
     */
    private int prorationIndex;
    private Date startDate;

    public CalResultItem() {
    }

    public CalResultItem(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    /**
     * A shallow copy, used to give each person its own item from a shared template.
     */
    @Override
    public Object clone() {
        // This class implements Cloneable, so super.clone() does not throw here. Wrapping the
        // checked exception in IllegalStateException lets clone be declared without a throws
        // clause.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getDataShowType() {
        return dataShowType;
    }

    public void setDataShowType(String dataShowType) {
        this.dataShowType = dataShowType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean getExRateType() {
        return exRateType;
    }

    public void setExRateType(boolean exRateType) {
        this.exRateType = exRateType;
    }

    public BigDecimal getExRateValue() {
        return exRateValue;
    }

    public void setExRateValue(BigDecimal exRateValue) {
        this.exRateValue = exRateValue;
    }

    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Object getItemResult() {
        return itemResult;
    }

    public void setItemResult(Object itemResult) {
        this.itemResult = itemResult;
    }

    public BigDecimal getOriAmountValue() {
        return oriAmountValue;
    }

    public void setOriAmountValue(BigDecimal oriAmountValue) {
        this.oriAmountValue = oriAmountValue;
    }

    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public String getProrateType() {
        return prorateType;
    }

    public void setProrateType(String prorateType) {
        this.prorateType = prorateType;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
