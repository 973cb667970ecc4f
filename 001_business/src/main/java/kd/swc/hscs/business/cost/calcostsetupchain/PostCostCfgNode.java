/*
 * Wraps one post-level CostCfg as a chain step. superpositionRst merges it into the running result
 * list through GenerateCostSetUpService.superpositionRst and returns the merged list. The
 * StringBuilder starts with the CostCfg as JSON and is extended after each merge, and the chain
 * reads it through getLogBuilder.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 岗位成本设置节点
 *
 */
public class PostCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public PostCostCfgNode(CostCfg costCfg) {
        this.costCfg = costCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "postCostCfg value is: %s\n", JSON.toJSONString(costCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionCostCfgRstList) {
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRst(superpositionCostCfgRstList, costCfg);
        // The whole merged list is serialized on every call, so the log grows with the list; the
        // message marks this as step 4.
        logBuilder.append(String.format(Locale.ROOT, "4.superpositionRstList + postCostCfg result: %s",
                JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return this.logBuilder;
    }

}
