/*
 * Carries one person's accumulator state: the initial and current values, plus memberInfo, which
 * records the members already added. isMemberUsed tests that record and memberUsed writes to it.
 * Both work only on the map held in memberInfo, so setMemberInfo replaces the whole record, and a
 * null map makes both methods throw NullPointerException.
 */
package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One person's running value of one accumulator in this calculation. memberInfo records the
 * members already added (member key to calculation block), so a member is added only once.
 */
public class AccDetailsVO implements Serializable {

    private static final long serialVersionUID = -2391255910322615627L;

    private Long accId;
    private AccInfo accInfo;
    private Long accResultId;
    private Long calPersonId;
    private long currencyId;
    private BigDecimal currentValue;
    private int index;
    private BigDecimal initValue;
    /**
     * Raw map from member key to calculation block, empty at start with initial capacity 16. Only
     * the key's presence is tested by isMemberUsed; the stored block is never read here.
     */
    private Map memberInfo = new HashMap(16);
    private boolean onlyFormulaUse;

    public boolean isMemberUsed(String memberKey) {
        return memberInfo.containsKey(memberKey);
    }

    /**
     * Uses Map.put, so calling this twice for one key keeps a single entry holding the later
     * block, and isMemberUsed answers true either way.
     */
    public void memberUsed(String memberKey, String calBlock) {
        memberInfo.put(memberKey, calBlock);
    }

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public AccInfo getAccInfo() {
        return accInfo;
    }

    public void setAccInfo(AccInfo accInfo) {
        this.accInfo = accInfo;
    }

    public Long getAccResultId() {
        return accResultId;
    }

    public void setAccResultId(Long accResultId) {
        this.accResultId = accResultId;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BigDecimal getInitValue() {
        return initValue;
    }

    public void setInitValue(BigDecimal initValue) {
        this.initValue = initValue;
    }

    public Map getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map memberInfo) {
        this.memberInfo = memberInfo;
    }

    public boolean isOnlyFormulaUse() {
        return onlyFormulaUse;
    }

    public void setOnlyFormulaUse(boolean onlyFormulaUse) {
        this.onlyFormulaUse = onlyFormulaUse;
    }
}
