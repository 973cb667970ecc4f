/*
 * Wraps one salary-file-item-level CostCfg as a chain step. superpositionRst merges it into the
 * running result list through GenerateCostSetUpService.superpositionRst and returns the merged
 * list. Its StringBuilder starts with the CostCfg serialized by fastjson and gains the merged list
 * after each call, for SuperpositionChain to collect.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 薪资档案项目成本设置节点
 *
 */
public class SalaryfileItemCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public SalaryfileItemCostCfgNode(CostCfg costCfg) {
        this.costCfg = costCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "salaryfileItemCostCfg value is: %s\n", JSON.toJSONString(costCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionCostCfgRstList) {
        // 叠加薪资档案项目成本设置
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRst(superpositionCostCfgRstList, costCfg);
        // This merge is labelled step 1 in the log. The node itself does not check whether the
        // list is full; the chain does that after the node returns.
        logBuilder.append(String.format(Locale.ROOT, "1.superpositionRstList + salaryfileItemCostCfg result: %s",
                JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return this.logBuilder;
    }

}
