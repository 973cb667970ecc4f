/*
 * Wraps one department-level CostCfg as a step of the cost-setup superposition chain.
 * superpositionRst hands the incoming result list and the CostCfg to
 * GenerateCostSetUpService.superpositionRst and returns what the service gives back. A per-node
 * StringBuilder opens with the CostCfg as JSON and gains one entry per call, which the chain later
 * gathers through getLogBuilder.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 部门成本设置节点
 *
 */
public class DepartmentCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public DepartmentCostCfgNode(CostCfg costCfg) {
        this.costCfg = costCfg;

        logBuilder = new StringBuilder();
        // The log is seeded here, so it holds the configuration even if this node is never run.
        logBuilder.append(String.format(Locale.ROOT, "deptCostCfg value is: %s\n", JSON.toJSONString(costCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionRstList) {
        superpositionRstList = generateCostSetUpService.superpositionRst(superpositionRstList, costCfg);
        logBuilder.append(String.format(Locale.ROOT, "5.superpositionRstList + deptCostCfg result: %s",
                JSON.toJSONString(superpositionRstList)));
        return superpositionRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return this.logBuilder;
    }

}
