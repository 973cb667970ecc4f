/*
 * Consumes salary slip release batches. Each map supplies the record and batch ids, the old-view
 * flag, a precision map and a task relation map, which are passed to
 * CalSalarySlipHSCSService.calRelease. It reads the same keys as CalSalaryReleaseJob, which
 * SalarySlipBatchPublisher runs when the queue is unavailable, so both paths call calRelease with
 * the same arguments.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.salaryslip.CalSalarySlipHSCSService;

public class SalarySlipBatchConsumer implements MessageConsumer {

	private static final Log log = LogFactory.getLog(SalarySlipBatchConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
    	consumeMessage((Map<String, Object>) message);
    	// The ack comes after calRelease, so an exception there leaves the message unacknowledged.
    	messageAcker.ack(messageId);
	}
	
    private void consumeMessage(Map<String, Object> params) {
    	
    	String recordId = (String) params.get("calRecordId");
    	String calBatchId = (String) params.get("calBatchId");
    	// Boxed Boolean: an absent flag reaches calRelease as null instead of failing here.
    	Boolean isUseOldView = (Boolean) params.get("calIsUseOldView");
    	Map<Long, Integer> dataprecisionMap = (Map<Long, Integer>) params.get("data_precision");
        Map<Long, CalTaskInfo> calTaskInfoMap = (Map<Long, CalTaskInfo>) params.get("caltask_relation");
    	
    	log.info("SalarySlipBatchConsumer begin,recordId={},calBatchId={}", recordId, calBatchId );
    	
    	//调用核算薪资单服务处理发放
    	CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
    	calService.calRelease(recordId, calBatchId, dataprecisionMap, calTaskInfoMap, isUseOldView);
    			
    	log.info("SalarySlipBatchConsumer end,recordId={},calBatchId={}", recordId, calBatchId );

	}
	
}
