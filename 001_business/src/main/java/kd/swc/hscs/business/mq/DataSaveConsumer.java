/*
 * Writes cached formula results to the database from the save queue. Each message names the
 * record, batch and task as numeric strings, plus the cache key holding the results.
 * FormulaCalRecord.saveCalResultData persists them for the listed persons, after being built with
 * the current time and the trace id of the current request context. The queue wait time is logged
 * first. DataSavePublisher sends these maps and, when the queue fails, dispatches the same map to
 * a scheduled task instead.
 */
package kd.swc.hscs.business.mq;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

/**
 * 将缓存中的计算数据存入数据库
 */
public class DataSaveConsumer implements MessageConsumer {

	private static final Log LOGGER = LogFactory.getLog(DataSaveConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		LOGGER.info("DataSaveConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);
		consumenMessage((Map<String, Object>) message,messageId);
		// Acknowledged only after saveCalResultData returns; an exception skips the ack.
		acker.ack(messageId);
		LOGGER.info("DataSaveConsumer.onMessage end,messageId = {}", messageId);
	}

	private void consumenMessage(Map<String, Object> messageMap,String messageId) {
		// Ids travel as strings and are parsed here; a missing or non-numeric value throws
		// NumberFormatException before anything is saved.
		Long recordId = Long.parseLong((String) messageMap.get("calRecordId"));
		Long calBatchId = Long.parseLong((String) messageMap.get("calBatchId"));
		Long calTaskId = Long.parseLong((String) messageMap.get("calTaskId"));
		String cacheKey = (String) messageMap.get("result_cache_key");
		String calType = (String) messageMap.get("calType");
		boolean resultCheck = (Boolean) messageMap.get("resultcheck");
		List<Long> calPersonIdList = (List<Long>) messageMap.get("calPersonIdList");

		Long mqSendTime =  (Long) messageMap.get("mqSendTime");
		Long mqReceiveTime = System.currentTimeMillis();

		// Milliseconds between send and receipt: sent at 2000 and received at 2300 gives 300.
		// mqSendTime must be present for the unboxing to succeed.
		Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
		RequestContext ctx = RequestContext.get();
		String traceId = ctx.getTraceId();
		LOGGER.info("consumenMessage begin,recordId={},calBatchId={},mqWaitConsumeTime={},messageId={},cacheKey={}",
				recordId, calBatchId, mqWaitConsumeTime,messageId,cacheKey);
		//创建计算时需要的服务和参数
		FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId,new Date(),traceId);
		//公式解析计算出的结果入库
		formulaCalRecord.saveCalResultData(cacheKey, calType, resultCheck, calPersonIdList);
		LOGGER.info("consumenMessage end,recordId={},calBatchId={},mqEndTime={}", recordId, calBatchId,
				System.currentTimeMillis());
	}
	
}
