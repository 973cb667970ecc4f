/*
 * Merges salary-item cost settings into the running result list. Unlike the CostCfg nodes, it
 * holds a map of entry lists and uses only the list under key COST, passing it to
 * GenerateCostSetUpService.superpositionCostCfg. A null map turns the node into a no-op that
 * returns its input unchanged and adds nothing to the log.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;

/**
 * 薪酬项目成本设置节点
 *
 */
public class SalaryItemCostCfgNode implements Superposition {

    private Map<String, List<Map<String, Object>>> salaryItemCostSetInfo;
    private StringBuilder logBuilder;

    public SalaryItemCostCfgNode(Map<String, List<Map<String, Object>>> salaryItemCostSetInfo) {
        this.salaryItemCostSetInfo = salaryItemCostSetInfo;

        logBuilder = new StringBuilder();
        // A null map is logged as an empty string rather than dereferenced.
        logBuilder.append(String.format(Locale.ROOT, "salaryItemCostSetInfo value is: %s\n",
                JSON.toJSONString((salaryItemCostSetInfo == null ? "" : salaryItemCostSetInfo.get("COST")))));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionCostCfgRstList) {
        // Returning early also skips the log append, so only the constructor line remains for this
        // node.
        if (salaryItemCostSetInfo == null) {
            return superpositionCostCfgRstList;
        }

        List<Map<String, Object>> costItemCfgEntryList = salaryItemCostSetInfo.get("COST");
        // 叠加薪酬项目成本设置
        superpositionCostCfgRstList = generateCostSetUpService.superpositionCostCfg(superpositionCostCfgRstList,
                costItemCfgEntryList);
        logBuilder.append(String.format(Locale.ROOT, "6.superpositionRstList + salaryItemCostCfg result: %s",
                JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return this.logBuilder;
    }

}
