// Stand-in for the platform (kd.bos): a consumer's acknowledgement of a message, recorded for the run.
package kd.bos.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Recorder;

public class MessageAcker {

    private final String queue;

    MessageAcker(String queue) {
        this.queue = queue;
    }

    public void ack(String messageId) {
        Map<String, Object> what = new LinkedHashMap<>();
        what.put("queue", queue);
        what.put("messageId", messageId);
        Recorder.record("ack", what);
    }
}
