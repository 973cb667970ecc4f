package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.job.CalSalaryReleaseJob;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

public class SalarySlipBatchPublisher {

	private static final Log log = LogFactory.getLog(SalarySlipBatchPublisher.class);

	/**
	 * If the queue is unavailable, the batch is released on the calling thread instead, through
	 * the job that takes the same parameters.
	 */
	public static void publishSalarySlipBatchMsg(Map<String, Object> param) {
		log.info("publishSalarySlipBatchMsg start");
		MessagePublisher publisher = null;
		try {
			publisher = CalSalarySlipUtils.createAndGetPublisher("swc", "hscs_batchrelease_queue");
			publisher.publish(param);
		} catch (Exception e) {
			log.error("send mq error",e);
			//发送消息队列失败，在当前线程执行本批次发放
			new CalSalaryReleaseJob().execute(null, param);
		} finally {
			if (publisher != null) {
				publisher.close();
			}
		}
		log.info("publishSalarySlipBatchMsg end");
	}

}
