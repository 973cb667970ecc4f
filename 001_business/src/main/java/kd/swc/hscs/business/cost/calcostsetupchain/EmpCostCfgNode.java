/*
 * Wraps one employee-level CostCfg as a chain step. Each superpositionRst call passes the running
 * result list and this CostCfg to GenerateCostSetUpService.superpositionRst and returns that
 * service's list, which the chain then tests for fullness.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 人员成本设置节点
 *
 */
public class EmpCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public EmpCostCfgNode(CostCfg costCfg) {
        this.costCfg = costCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "empCostCfg value is: %s\n", JSON.toJSONString(costCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionRstList) {
        // The returned list replaces the parameter, so both the log below and the caller see the
        // merged result; the message tags it as step 3.
        superpositionRstList = generateCostSetUpService.superpositionRst(superpositionRstList, this.costCfg);
        logBuilder.append(String.format(Locale.ROOT, "3.superpositionRstList + empCostCfg result: %s",
                JSON.toJSONString(superpositionRstList)));
        return superpositionRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return this.logBuilder;
    }

}
