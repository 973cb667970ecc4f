/*
 * Holds per-salary-item data for a cost allotment in two maps that start empty: item attributes,
 * and AllotDetailEntryInfo entries taken from the cost ratio setup. Getters return the live maps
 * for editing in place, and setters replace them outright.
 */
package kd.swc.hscs.business.costallot.vo;

import java.util.HashMap;
import java.util.Map;

public class AllotCostDealInfo {

    // 薪资项目相关信息
    private Map<String, Map<String, Object>> salaryitemInfoMap = null;

    // 用于保存“成本占比设置”中的薪资项目信息
    private Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = null;

    public AllotCostDealInfo() {
        salaryitemInfoMap = new HashMap<>();
        costSetupAllotInfoMap = new HashMap<>();
    }

    public Map<String, Map<String, Object>> getSalaryitemInfoMap() {
        return salaryitemInfoMap;
    }

    public void setSalaryitemInfoMap(Map<String, Map<String, Object>> salaryitemInfoMap) {
        this.salaryitemInfoMap = salaryitemInfoMap;
    }

    public Map<String, AllotDetailEntryInfo> getCostSetupAllotInfoMap() {
        return costSetupAllotInfoMap;
    }

    public void setCostSetupAllotInfoMap(Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap) {
        this.costSetupAllotInfoMap = costSetupAllotInfoMap;
    }
}
