package kd.swc.hscs.business.cost.calcostsetupchain;

import java.util.List;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;

/**
 * 叠加接口
 *
 */
public interface Superposition {

    /**
     * 叠加结果
     *
     * @param generateCostSetUpService 生成成本服务类
     * @param superpositionRstList 叠加的结果集合
     * @return 叠加后的结果集合
     */
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService,
                                                      List<Map<String, Object>> superpositionRstList);

    /**
     * 获取节点的日志
     *
     * @return 日志
     */
    public StringBuilder getLogBuilder();

}
