/*
 * Groups a salary file id with the three CostCfg values empCostCfg, posCostCfg and deptCostCfg and
 * the deptDefaultCostCfgMap map, all set at construction and replaceable through the setters.
 * Unlike CostCfg and CostCfgEntry, it does not implement Serializable.
 */
package kd.swc.hscs.business.cost.vo;

import java.util.Map;

public class SalaryfileInfo {

    private String salaryfileId;
    private CostCfg posCostCfg;
    private CostCfg deptCostCfg;
    private CostCfg empCostCfg;
    private Map<String, Object> deptDefaultCostCfgMap;

    /**
     * The CostCfg arguments come in the order empCostCfg, posCostCfg, deptCostCfg, which differs
     * from the field order above, so callers must follow this parameter order; nothing is checked,
     * so any argument may be null, and the map is stored by reference rather than copied.
     */
    public SalaryfileInfo(String salaryFileId, CostCfg empCostCfg, CostCfg posCostCfg, CostCfg deptCostCfg, Map<String, Object> deptDefaultCostCfgMap) {
        this.empCostCfg = empCostCfg;
        this.salaryfileId = salaryFileId;
        this.deptCostCfg = deptCostCfg;
        this.posCostCfg = posCostCfg;
        this.deptDefaultCostCfgMap = deptDefaultCostCfgMap;
    }

    public String getSalaryfileId() {
        return salaryfileId;
    }

    public void setSalaryfileId(String salaryfileId) {
        this.salaryfileId = salaryfileId;
    }

    public CostCfg getEmpCostCfg() {
        return empCostCfg;
    }

    public void setEmpCostCfg(CostCfg empCostCfg) {
        this.empCostCfg = empCostCfg;
    }

    public CostCfg getPosCostCfg() {
        return posCostCfg;
    }

    public void setPosCostCfg(CostCfg posCostCfg) {
        this.posCostCfg = posCostCfg;
    }

    public CostCfg getDeptCostCfg() {
        return deptCostCfg;
    }

    public void setDeptCostCfg(CostCfg deptCostCfg) {
        this.deptCostCfg = deptCostCfg;
    }

    public Map<String, Object> getDeptDefaultCostCfgMap() {
        return deptDefaultCostCfgMap;
    }

    public void setDeptDefaultCostCfgMap(Map<String, Object> deptDefaultCostCfgMap) {
        this.deptDefaultCostCfgMap = deptDefaultCostCfgMap;
    }


}
