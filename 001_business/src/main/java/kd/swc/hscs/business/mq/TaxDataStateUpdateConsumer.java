/*
 * Consumes tax data state messages. The whole message map goes unchanged to
 * TaxDataStateUpdateService.checkAndUpdateTaxState, and the message is acknowledged after that
 * call returns. The keys the map must hold are read by that service, not here.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.tax.service.TaxDataStateUpdateService;

public class TaxDataStateUpdateConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(TaxDataStateUpdateConsumer.class);
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        log.info("consume tax Message，messageId = {}", messageId);
        consumeMessage((Map<String, Object>) message);
        // Reached only when checkAndUpdateTaxState returns normally; an exception skips the ack.
        acker.ack(messageId);


    }

    private void consumeMessage(Map<String, Object> params) {
        log.info("TaxDataStateUpdateConsumer.consumeMessage start");
        TaxDataStateUpdateService service = new TaxDataStateUpdateService();
        service.checkAndUpdateTaxState(params);
        log.info("TaxDataStateUpdateConsumer.consumeMessage end");
    }


}
