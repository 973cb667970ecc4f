/*
 * Serializable record of one accumulator member whose only derived value is getMemberKey. The key
 * joins memberType with just one of the two item codes, so the other code never affects it. A
 * member whose chosen code is null still yields a key, ending in "null" through string
 * concatenation.
 */
package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A member item of an accumulator. Stored as JSON in the task-accumulator relation; used marks
 * members that take part in the calculation.
 */
public class AccMemberInfo implements Serializable {

    private static final long serialVersionUID = -1730142987879398416L;

    private String bsUniqueCode;
    private String memberType;
    private String operator;
    /**
     * Null until set, so arithmetic on it must check for null first.
     */
    private BigDecimal percentFixVal;
    private long salaryItemId;
    private String slUniqueCode;
    private String uniqueCode;
    /**
     * Defaults to false, so a member counts as unmarked until setUsed(true) is called.
     */
    private boolean used;
    private String accPercentType;
    private long bizItemId;
    /**
     * startDate and endDate are independent and may each be null; nothing checks that the start
     * comes before the end.
     */
    private Date endDate;
    private long id;
    private Date startDate;

    /**
     * Identifies the member within its accumulator: member type "1" by its salary item code, other
     * types by their business item code.
     */
    public String getMemberKey() {
        // For memberType "1" with slUniqueCode "A" the key is "1_A", and bsUniqueCode is ignored.
        // For memberType "2" with bsUniqueCode "B" it is "2_B". A null memberType fails the
        // "1".equals test and gives "null_" followed by bsUniqueCode.
        return memberType + "_" + ("1".equals(memberType) ? slUniqueCode : bsUniqueCode);
    }

    public String getBsUniqueCode() {
        return bsUniqueCode;
    }

    public void setBsUniqueCode(String bsUniqueCode) {
        this.bsUniqueCode = bsUniqueCode;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public BigDecimal getPercentFixVal() {
        return percentFixVal;
    }

    public void setPercentFixVal(BigDecimal percentFixVal) {
        this.percentFixVal = percentFixVal;
    }

    public long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getSlUniqueCode() {
        return slUniqueCode;
    }

    public void setSlUniqueCode(String slUniqueCode) {
        this.slUniqueCode = slUniqueCode;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getAccPercentType() {
        return accPercentType;
    }

    public void setAccPercentType(String accPercentType) {
        this.accPercentType = accPercentType;
    }

    public long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
