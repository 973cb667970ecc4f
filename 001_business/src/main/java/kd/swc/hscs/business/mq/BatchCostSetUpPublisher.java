/*
 * Publishes one cost setup message map to the batch cost setup queue, using a publisher obtained
 * from CostUtils. Unlike the calculation and save publishers, it dispatches no fallback job or
 * in-thread run when sending fails.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.cost.util.CostUtils;

public class BatchCostSetUpPublisher {
    private static final Log log = LogFactory.getLog(BatchCostSetUpPublisher.class);
    /**
     * Publish errors are logged and rethrown, so the caller can tell that this sub-list
     * did not reach the queue.
     */
    public static void publishBatchCostSetUpMsg(Map<String,Object> param){
        log.info("publishBatchCostSetUpMsg start");
        MessagePublisher publisher=null;
        try {
            publisher=CostUtils.createAndGetPublisher("swc","kd.swc.hscs.hscs_batchcostsetup_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error",e);
            throw new RuntimeException(e);
        } finally {
            // Closing in finally releases the publisher whether publishing succeeded or threw. The
            // null check covers a failure inside createAndGetPublisher, where nothing was opened.
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishBatchCostSetUpMsg end");
    }
}
