/*
 * Publishes cost set-up work as messages, splitting the salary file ids into batches of up to
 * 10,000. Each message pairs one batch with a single shared SetUpCommonInfo that is built once
 * from the allocation, record, adapter, task and strategy.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.business.mq.BatchCostSetUpPublisher;
import kd.swc.hscs.mservice.api.IHSCSCostService;

/**
 * 
 * 薪资核算成本set up发送mq消息
 *
 */
public class HSCSCostService implements IHSCSCostService {
    
    private static final Log LOGGER = LogFactory.getLog(HSCSCostService.class);
    
    private static final int BATCH_SIZE = 10000;
    
    @Override
    public void generateCostSetUp(Long costAllocationId, Long costAllocationRecordId, Long costAdapterId, Long calTaskId,
            List<Long> salaryfileIdList, String generateStrategy) {
        // 23,000 ids give batches of 10,000, 10,000 and 3,000, so three messages are published. An
        // empty list publishes none.
        List<List<Long>> subList = Lists.partition(salaryfileIdList, BATCH_SIZE);
        SetUpCommonInfo setUpCommonInfo = GenerateCostSetUpHelper.getSetUpCommonInfo(costAllocationId,
            costAllocationRecordId, costAdapterId,
            calTaskId, generateStrategy);
        LOGGER.info("HSCSCostService generateCostSetUp 1-1");
        // publish
        for (List<Long> salaryfileIdSubList : subList) {
            // 消息体
            Map<String, Object> params = new HashMap<>(2);
            params.put("costbatchlist", salaryfileIdSubList);
            params.put("setupcommoninfo", setUpCommonInfo);
            BatchCostSetUpPublisher.publishBatchCostSetUpMsg(params);
        }
        LOGGER.info("HSCSCostService generateCostSetUp 1-2");
    }
    
}
