/*
 * Consumes cost allocation batch messages. Each map supplies the task, allocation object, record,
 * strategy, adapter object, batch and salary file lists, a total and a batch id. These are passed
 * unchanged to an AllotService, whose generateCostAllotDetail builds the allocation details. The
 * message is acknowledged only after that call returns.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.costallot.service.AllotService;

/**
 * 成本分摊批量处理服务消费者
 *
 */
public class BatchCostAllotConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(BatchCostAllotConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumenMessage((Map<String, Object>) message);
        messageAcker.ack(messageId);
    }

    private void consumenMessage(Map<String, Object> params) {
        // Ids arrive as boxed Long values here, not as strings to parse as in DataSaveConsumer, so
        // whoever fills the map must store longs.
        Long calTaskId = (Long) params.get("calTaskId");
        Long costAllotDyId = (Long) params.get("costAllotDyId");
        Long recordId = (Long) params.get("recordId");
        String strategy = (String) params.get("strategy");
        DynamicObject costAdapterObj = (DynamicObject) params.get("costAdapterObj");
        List<Long> batchList = (List<Long>) params.get("batchList");
        // total is unboxed to int, so a missing value throws before the service is built.
        int total = (Integer) params.get("total");
        List<Long> salaryFileList = (List<Long>) params.get("salaryFileList");
        String batchId = (String) params.get("batchId");
        log.info("BatchCostAllotConsumer begin");
        AllotService allotService = new AllotService(calTaskId, costAllotDyId, recordId, strategy, costAdapterObj,
                batchList, total, salaryFileList, batchId);
        allotService.generateCostAllotDetail();
        log.info("BatchCostAllotConsumer end");
    }
}
