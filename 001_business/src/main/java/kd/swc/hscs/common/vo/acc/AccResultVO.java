/*
 * Plain holder for one accumulator result; unlike the other accumulator classes here, it is not
 * Serializable. Its id fields say whose result it is and for which accumulator, the five dimension
 * strings and the date pair narrow it down, and resultValue carries the amount. Nothing is
 * computed or checked; every field is set and read directly.
 */
package kd.swc.hscs.common.vo.acc;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An accumulator result of one person for one accumulation period and dimension set.
 */
public class AccResultVO {

    /**
     * accId and currencyId are boxed and may be null; unboxing either into a long throws
     * NullPointerException. calPersonId, employeeId, personIndexId and salaryFileId are primitives
     * that read 0 when unset.
     */
    private Long accId;
    private long calPersonId;
    private Long currencyId;
    /**
     * Five fixed slots rather than a list, so at most five dimension values fit; unused slots stay
     * null.
     */
    private String dimension1;
    private String dimension2;
    private String dimension3;
    private String dimension4;
    private String dimension5;
    private long employeeId;
    private Date endDate;
    /**
     * Primitive int, so an unset instance number reads 0.
     */
    private int instanceNum;
    private long personIndexId;
    /**
     * Null until set, so BigDecimal arithmetic on an unset result throws NullPointerException.
     */
    private BigDecimal resultValue;
    private long salaryFileId;
    private Date startDate;
    private String uniqueCode;

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getDimension1() {
        return dimension1;
    }

    public void setDimension1(String dimension1) {
        this.dimension1 = dimension1;
    }

    public String getDimension2() {
        return dimension2;
    }

    public void setDimension2(String dimension2) {
        this.dimension2 = dimension2;
    }

    public String getDimension3() {
        return dimension3;
    }

    public void setDimension3(String dimension3) {
        this.dimension3 = dimension3;
    }

    public String getDimension4() {
        return dimension4;
    }

    public void setDimension4(String dimension4) {
        this.dimension4 = dimension4;
    }

    public String getDimension5() {
        return dimension5;
    }

    public void setDimension5(String dimension5) {
        this.dimension5 = dimension5;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    public void setInstanceNum(int instanceNum) {
        this.instanceNum = instanceNum;
    }

    public long getPersonIndexId() {
        return personIndexId;
    }

    public void setPersonIndexId(long personIndexId) {
        this.personIndexId = personIndexId;
    }

    public BigDecimal getResultValue() {
        return resultValue;
    }

    public void setResultValue(BigDecimal resultValue) {
        this.resultValue = resultValue;
    }

    public long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
