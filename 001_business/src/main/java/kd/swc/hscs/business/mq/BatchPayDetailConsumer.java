/*
 * Consumes pay detail generation messages. Each map names a person id list, a payroll task id, a
 * batch id and a CreatePayDetailType, and CreatePayDetailService.createPayDetail builds the pay
 * details for those persons before the message is acknowledged.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hscs.business.paydetail.CreatePayDetailService;

/**
 * 生成发放明细批量处理服务消息队列方案消费者
 *
 */
public class BatchPayDetailConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(BatchPayDetailConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumerMessage((Map<String, Object>)message);
        messageAcker.ack(messageId);
    }

    private void consumerMessage(Map<String, Object> params) {
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonList");
        // Key names differ from the calculation messages (calPersonList, calPayRollTaskId), and
        // the task id is a Long, so publishers must fill this map with these exact keys and types.
        Long calTaskId = (Long) params.get("calPayRollTaskId");
        String batchId = (String) params.get("batchId");
        CreatePayDetailType payDetailType = (CreatePayDetailType) params.get("createPayDetailType");
        CreatePayDetailService payDetailService = new CreatePayDetailService();
        // The last argument is always null for queued batches; its effect is decided inside
        // createPayDetail.
        payDetailService.createPayDetail(calPersonIdList, payDetailType, calTaskId, batchId, null);
    }

}
