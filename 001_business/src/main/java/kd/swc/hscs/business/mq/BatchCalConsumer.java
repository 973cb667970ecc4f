/*
 * Consumes the large-batch salary calculation queue. Each message map holds the keys
 * SalaryCalculateJob reads, plus mqSendTime. The batch is calculated through CalService.cal, and
 * then the message is acknowledged. The wait between publish and receipt is logged for each batch.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.service.CalService;

/**
 * @description	薪酬计算-大批量计算消息队列方案 mq消费者
 */
public class BatchCalConsumer implements MessageConsumer {
	private static final Log log = LogFactory.getLog(BatchCalConsumer.class);
	
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
		log.info("BatchCalConsumer.onMessage start,messageId = {},resend = {}",messageId,resend);
		// The ack comes after processing, so a message is acknowledged only when calculation
		// returns normally; an exception skips the ack.
		consumenMessage((Map<String, Object>) message);
		messageAcker.ack(messageId);
		log.info("BatchCalConsumer.onMessage end,messageId = {}",messageId);
	}

	private void consumenMessage(Map<String, Object> params) {

		String calTaskId = (String) params.get("calTaskId");
		String recordId = (String) params.get("calRecordId");
		String calBatchId = (String) params.get("calBatchId");
		String calType = (String) params.get("calType");
		boolean resultCheck = (Boolean) params.get("resultcheck");
		List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");

		Long mqSendTime =  (Long) params.get("mqSendTime");
		Long mqReceiveTime = System.currentTimeMillis();

		// Wait in milliseconds: a message sent at 1000 and received at 1500 gives 500. mqSendTime
		// must be present, since unboxing null for the subtraction throws.
		Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
		log.info("BatchCalConsumer.consumenMessage begin,record = {},calBatchId = {},mqWaitConsumeTime = {},calType = {}",recordId,calBatchId,mqWaitConsumeTime,calType);
		//创建计算时需要的服务和参数
		CalService calService = new CalService(calTaskId, recordId, calBatchId);
		//公式解析与计算
        calService.cal(calPersonIdList, calType, resultCheck, true);
		log.info("BatchCalConsumer.consumenMessage end,record = {},calBatchId = {},calType = {}",recordId,calBatchId,calType);
	}
}
