package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

public class SalarySlipBatchPublisher {

	private static final Log log = LogFactory.getLog(SalarySlipBatchPublisher.class);

	/**
	 * Errors are logged and swallowed with no fallback, so the release batch is not sent if the
	 * queue is unavailable.
	 */
	public static void publishSalarySlipBatchMsg(Map<String, Object> param) {
		log.info("publishSalarySlipBatchMsg start");
		MessagePublisher publisher = null;
		try {
			publisher = CalSalarySlipUtils.createAndGetPublisher("swc", "hscs_batchrelease_queue");
			publisher.publish(param);
		} catch (Exception e) {
			log.error("send mq error",e);
		} finally {
			if (publisher != null) {
				publisher.close();
			}
		}
		log.info("publishSalarySlipBatchMsg end");
	}

}
