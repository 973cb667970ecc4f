package kd.swc.hscs.mservice.api;

import java.util.List;

/**
 * Sets up costs for one task, range and employee list, returning nothing.
 */
public interface IHSCSCostService {
    /**
     * 核算成本
     *
     * @param orgId 薪酬组织ID
     * @param calTaskId 核算任务ID
     * @param calRangeId 核算范围ID
     * @param alentessionId 关联ID
     * @param empIds 人员ID
     * @param type 类型
     */
    void generateCostSetUp(Long orgId, Long calTaskId, Long calRangeId, Long alentessionId, List<Long> empIds,
        String type);
}
