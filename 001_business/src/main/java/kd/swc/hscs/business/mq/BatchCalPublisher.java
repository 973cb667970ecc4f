package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.job.SalaryCalculateJob;

/**
 * @description	薪酬计算-大批量计算消息队列方案 mq发布者
 */
public class BatchCalPublisher {
	private static final Log log = LogFactory.getLog(BatchCalPublisher.class);

	/**
	 * If the queue is unavailable, the batch is calculated on the calling thread instead, through
	 * the job that takes the same parameters.
	 */
	public static void publishBatchCalMsg(Map<String, Object> param) {
		log.info("publishBatchCalMsg start");
		MessagePublisher publisher = null;
		try {
			publisher = CalUtils.createAndGetPublisher("swc", "hscs_batchcal_queue");
			publisher.publish(param);
		} catch (Exception ex) {
			log.error("send mq error", ex);
			//发送消息队列失败，在当前线程执行本批次计算
			new SalaryCalculateJob().execute(null, param);
		} finally {
			// Stays null when creation failed; otherwise it is always closed.
			if (publisher != null) {
				publisher.close();
			}
		}
		log.info("publishBatchCalMsg end");
	}
}
