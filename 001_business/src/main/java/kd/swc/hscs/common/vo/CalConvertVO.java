/*
 * Groups formula settings in one Serializable bean with plain getters and setters: formulas,
 * proration rules, item relations and several code lists. No field is initialized, so every getter
 * returns null until its setter has run, and each setter keeps the reference it is given without
 * copying it. Six fields match CalParamCacheInfo fields in name and type, and CalParamCacheInfo
 * also holds one of these objects as calConvert. Nothing here keeps those duplicate fields in
 * step.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The formulas, function map and item relations of the conversion formulas, kept with the cached
 * calculation parameters.
 */
public class CalConvertVO implements Serializable {

    private static final long serialVersionUID = -8907186339906318643L;

    private Map<String, String> fcMap;
    private List<FormulaVO> formulaList;
    /**
     * A two-level map keyed by String at both levels. The getter returns the stored map itself, so
     * changes made to it or to its inner maps reach this object.
     */
    private Map<String, Map<String, String>> itemRelationMap;
    private List<ProrationRuleVO> prorationRuleList;
    private List<String> bsUniqueCodeList;
    private Map<String, Object> dmMap;
    private List<String> fetchItemCodeList;

    public Map<String, String> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, String> fcMap) {
        this.fcMap = fcMap;
    }

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public Map<String, Map<String, String>> getItemRelationMap() {
        return itemRelationMap;
    }

    public void setItemRelationMap(Map<String, Map<String, String>> itemRelationMap) {
        this.itemRelationMap = itemRelationMap;
    }

    public List<ProrationRuleVO> getProrationRuleList() {
        return prorationRuleList;
    }

    public void setProrationRuleList(List<ProrationRuleVO> prorationRuleList) {
        this.prorationRuleList = prorationRuleList;
    }

    public List<String> getBsUniqueCodeList() {
        return bsUniqueCodeList;
    }

    public void setBsUniqueCodeList(List<String> bsUniqueCodeList) {
        this.bsUniqueCodeList = bsUniqueCodeList;
    }

    public Map<String, Object> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public List<String> getFetchItemCodeList() {
        return fetchItemCodeList;
    }

    public void setFetchItemCodeList(List<String> fetchItemCodeList) {
        this.fetchItemCodeList = fetchItemCodeList;
    }
}
