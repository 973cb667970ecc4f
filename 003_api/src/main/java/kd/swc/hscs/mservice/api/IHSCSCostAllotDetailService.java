package kd.swc.hscs.mservice.api;

import java.util.List;

/**
 * Generates allocation details from calculation data for one organization and task; the call
 * returns nothing.
 */
public interface IHSCSCostAllotDetailService {

    /**
     * 核算数据生成分摊信息
     *
     * @param orgId 组织ID
     * @param calTaskId 核算任务ID
     * @param costResultIds 成本结果ID集合
     * @param costLevel 成本级别
     * @param costAllotDetailIds 分摊明细ID集合
     * @param type 类型
     */
    void generateAllotDetail(Long orgId, Long calTaskId, List<Long> costResultIds, String costLevel,
        List<Long> costAllotDetailIds, String type);
}
