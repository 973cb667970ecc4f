package kd.swc.hscs.business.costallot.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.mq.BatchCostAllotPublisher;

/**
 * Helpers for putting cost allocation work onto the message queue.
 */
public class CostAllotUtils {

    private static final Log logger = LogFactory.getLog(CostAllotUtils.class);

    /**
     * 批量发送成本分摊信息
     * 
     * @param calTaskId 核算任务
     * @param costAllotDyId 成本确认单Id
     * @param recordId 核算记录Id
     * @param strategy 策略
     * @param costAdapterObj 适配器
     * @param batchList 成本项目明细Id批次
     * @param total 批次数
     * @param salaryFileList 薪资档案Id批次
     * @param batchId 批次Id
     */
    public static void sendBatchCostAllotMessage(Long calTaskId, Long costAllotDyId, Long recordId, String strategy,
                                                 DynamicObject costAdapterObj, List<Long> batchList, int total, List<Long> salaryFileList, String batchId) {
        // The map carries the nine values the AllotService constructor takes, each keyed by its
        // parameter name. costAdapterObj and the id lists are put in as given, not copied.
        Map<String, Object> mqMap = new HashMap<>(8);
        mqMap.put("calTaskId", calTaskId);
        mqMap.put("costAllotDyId", costAllotDyId);
        mqMap.put("recordId", recordId);
        mqMap.put("strategy", strategy);
        mqMap.put("costAdapterObj", costAdapterObj);
        mqMap.put("batchList", batchList);
        mqMap.put("total", total);
        mqMap.put("salaryFileList", salaryFileList);
        mqMap.put("batchId", batchId);
        // 成本分摊任务入队
        BatchCostAllotPublisher.publishBatchCostAllotMsg(mqMap);
    }

    /**
     * 创建并获取发布者
     * 
     * @param region 区域
     * @param queueName 队列名
     * @return {@link MessagePublisher} 消息发布者
     */
    public static MessagePublisher createAndGetPublisher(String region, String queueName) {
        // Nothing is cached here; each call asks the MQ factory for a publisher for this region
        // and queue.
        return MQFactory.get().createSimplePublisher(region, queueName);
    }
}
