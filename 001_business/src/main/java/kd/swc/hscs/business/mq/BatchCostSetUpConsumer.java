/*
 * Consumes cost setup messages. Each message carries a salary file id sub-list and a
 * SetUpCommonInfo, and GenerateCostSetUpService combines them to run calCostSetup for that
 * sub-list only. Acknowledgement follows the calculation, so a failed run leaves the message
 * unacknowledged.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

public class BatchCostSetUpConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(BatchCostSetUpConsumer.class);
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumerMessage((Map<String,Object>)message);
        messageAcker.ack(messageId);
    }

    private void consumerMessage(Map<String,Object> params){
        log.info("BatchCostSetUpConsumer begin");
        // Each message handles only the ids under costbatchlist; setupcommoninfo carries the
        // context passed alongside them.
        List<Long> salaryfileIdSubList=(List<Long>) params.get("costbatchlist");
        SetUpCommonInfo setUpCommonInfo=(SetUpCommonInfo) params.get("setupcommoninfo");
        log.info("BatchCostSetUpConsumer get setUpCommonInfo finish");
        GenerateCostSetUpService generateCostSetUpService=new GenerateCostSetUpService(setUpCommonInfo,salaryfileIdSubList);
        generateCostSetUpService.calCostSetup();
        log.info("BatchCostSetUpConsumer end");

    }
}
