/*
 * Persists salary slip release results from the save queue. Each message is a string map giving
 * the record id and the cache key of the results, and SaveCalSalarySlipRecord.saveCalResultData
 * writes them. SalarySlipReleaseSavePublisher sends these maps.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;

/**
 * 功能描述： 核算薪资单发放保存数据mq异步保存消费者
 */
public class SalarySlipReleaseSaveConsumer implements MessageConsumer{
	
	private static final Log log = LogFactory.getLog(SalarySlipReleaseSaveConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
		// The map is read as String to String, matching the Map<String, String> the publisher
		// sends; the ack follows only a normal return.
		consumenMessage((Map<String, String>) message);
		messageAcker.ack(messageId);
	}
	
	private void consumenMessage(Map<String, String> message) {
		log.info("SalarySlipReleaseSaveConsumer begin,time={}", System.currentTimeMillis());
		
		SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
		String recordId = message.get("calRecordId");
		String cacheKey = message.get("result_cache_key");
		salarySlipRecord.saveCalResultData(recordId, cacheKey);
				
		log.info("SalarySlipReleaseSaveConsumer end,recordId={},time={}", recordId, System.currentTimeMillis());

	}

}
