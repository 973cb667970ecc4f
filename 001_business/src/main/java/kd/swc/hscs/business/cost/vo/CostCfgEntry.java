/*
 * Holds one row of a cost configuration: an entryId, a BigDecimal cost proportion, a costSegstore
 * id and a costStruCfgValue string, all set by the constructor and replaceable later through the
 * setters.
 */
package kd.swc.hscs.business.cost.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class CostCfgEntry implements Serializable {

    private static final long serialVersionUID = -8319563557353062311L;

    private Long entryId;
    /**
     * Kept as the BigDecimal it was given, so its scale and precision are whatever the caller
     * supplied.
     */
    private BigDecimal costProportion;
    private Long costSegstore;
    private String costStruCfgValue;

    /**
     * Stores the second argument into costProportion without checks, so null, zero or a negative
     * proportion is kept as given, and the other three values may be null too.
     */
    public CostCfgEntry(Long entryId, BigDecimal costPropotion, Long costSegstore, String costStruCfgValue) {
        this.entryId = entryId;
        this.costProportion = costPropotion;
        this.costSegstore = costSegstore;
        this.costStruCfgValue = costStruCfgValue;

    }

    public BigDecimal getCostProportion() {
        return costProportion;
    }

    public void setCostProportion(BigDecimal costProportion) {
        this.costProportion = costProportion;
    }

    public Long getCostSegstore() {
        return costSegstore;
    }

    public void setCostSegstore(Long costSegstore) {
        this.costSegstore = costSegstore;
    }

    public String getCostStruCfgValue() {
        return costStruCfgValue;
    }

    public void setCostStruCfgValue(String costStruCfgValue) {
        this.costStruCfgValue = costStruCfgValue;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}
