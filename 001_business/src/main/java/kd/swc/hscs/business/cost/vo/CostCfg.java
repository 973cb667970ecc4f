/*
 * Holds one cost configuration record, made of its id, its creatorObjId and the list of
 * CostCfgEntry rows under it, as a serializable value with plain getters and setters.
 */
package kd.swc.hscs.business.cost.vo;

import java.io.Serializable;
import java.util.List;

public class CostCfg implements Serializable {

    private static final long serialVersionUID = 1240405142291152587L;

    private Long id;
    private Long creatorObjId;
    private List<CostCfgEntry> costCfgEntryList;

    /**
     * Sets only the two ids, so costCfgEntryList stays null until setCostCfgEntryList is called
     * and readers of the list must handle null.
     */
    public CostCfg(Long id, Long creatorObjId) {
        this.id = id;
        this.creatorObjId = creatorObjId;
    }

    public List<CostCfgEntry> getCostCfgEntryList() {
        return costCfgEntryList;
    }

    public void setCostCfgEntryList(List<CostCfgEntry> costCfgEntryList) {
        this.costCfgEntryList = costCfgEntryList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreatorObjId() {
        return creatorObjId;
    }

    public void setCreatorObjId(Long creatorObjId) {
        this.creatorObjId = creatorObjId;
    }
}
