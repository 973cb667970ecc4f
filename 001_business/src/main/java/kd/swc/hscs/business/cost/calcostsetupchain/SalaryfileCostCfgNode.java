/*
 * Wraps one salary-file-level CostCfg as a chain step. superpositionRst passes the running result
 * list and this CostCfg to GenerateCostSetUpService.superpositionRst and returns that service's
 * list. The node's StringBuilder begins with the CostCfg as JSON and gains the merged list after
 * each call, and SuperpositionChain gathers it through getLogBuilder.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 薪资档案成本设置节点
 *
 */
public class SalaryfileCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public SalaryfileCostCfgNode(CostCfg costCfg) {
        this.costCfg = costCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "salaryfileCostCfg value is: %s\n", JSON.toJSONString(costCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionCostCfgRstList) {
        // 叠加薪资档案成本设置
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRst(superpositionCostCfgRstList, costCfg);
        // The entry is logged after the merge, so the text shows the list as returned; it is
        // labelled step 2.
        logBuilder.append(String.format(Locale.ROOT, "2.superpositionRstList + salaryfileCostCfg result: %s",
                JSON.toJSONString(superpositionCostCfgRstList)));

        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return this.logBuilder;
    }

}
