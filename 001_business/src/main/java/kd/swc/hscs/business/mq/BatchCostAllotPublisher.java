package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.costallot.util.CostAllotUtils;

public class BatchCostAllotPublisher {
    private static final Log log = LogFactory.getLog(BatchCostAllotPublisher.class);

    /**
     * Failures are logged and rethrown, so the caller can tell that the message did not reach
     * the queue; no fallback job is dispatched as in DataSavePublisher.
     */
    public static void publishBatchCostAllotMsg(Map<String, Object> param) {
        log.info("publishBatchCostAllotMsg start");
        MessagePublisher publisher = null;
        try {
            publisher = CostAllotUtils.createAndGetPublisher("swc", "kd.swc.hscs.hscs_batchcostallotdetail_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
            throw new RuntimeException(e);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishBatchCostAllotMsg end");
    }
}
