/*
 * Serializable holder for one proration rule, read and written only through its getters and
 * setters. Nothing here checks or derives a value.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * A proration rule: numerator and denominator items and the rounding of the prorated value.
 */
public class ProrationRuleVO implements Serializable {

    private static final long serialVersionUID = 9077926645179537627L;

    private long dataPrecisionId;
    private long dataRoundId;
    /**
     * The two item ids are boxed Longs, so either can be left null to mean no item is set. The
     * precision, rounding and rule ids are primitives that read 0 when unset.
     */
    private Long denominatorId;
    private Long numeratorId;
    private String slUniqueCode;
    private long ruleId;

    public long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public Long getDenominatorId() {
        return denominatorId;
    }

    public void setDenominatorId(Long denominatorId) {
        this.denominatorId = denominatorId;
    }

    public Long getNumeratorId() {
        return numeratorId;
    }

    public void setNumeratorId(Long numeratorId) {
        this.numeratorId = numeratorId;
    }

    public String getSlUniqueCode() {
        return slUniqueCode;
    }

    public void setSlUniqueCode(String slUniqueCode) {
        this.slUniqueCode = slUniqueCode;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }
}
