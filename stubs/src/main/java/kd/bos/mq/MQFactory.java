// Stand-in for the platform (kd.bos): message queues delivered in process to the consumers the module registers.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.Async;
import kd.bos.host.Recorder;

public class MQFactory {

    // The module's registration: "region/queue=consumer class".
    private static final String CONSUMERS = "kd/swc/hscs/mq-consumers.properties";
    private static final MQFactory INSTANCE = new MQFactory();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private Properties consumers;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        final String key = region + "/" + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                deliver(key, message);
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * This stub throws at once when the queue has no consumer in the properties resource. It also
     * builds a new consumer for every message and always passes resend as false. The platform
     * instead hands the message to a broker for its configured consumers.
     */
    private void deliver(final String key, final Object message) {
        final String consumerClass = consumers().getProperty(key);
        if (consumerClass == null) {
            throw new IllegalStateException("No consumer registered for queue " + key);
        }
        final String messageId = String.valueOf(MESSAGE_IDS.incrementAndGet());
        Map<String, Object> what = new LinkedHashMap<>();
        what.put("queue", key);
        what.put("messageId", messageId);
        // recorded as published: JSON, with entity rows as their values
        what.put("message", JSON.parse(JSON.toJSONString(message, (ValueFilter) (o, name, v) ->
                v instanceof DynamicObject ? EntityStore.toJson((DynamicObject) v) : v)));
        Recorder.record("mq", what);
        final RequestContext ctx = RequestContext.get();
        Async.run(new Runnable() {
            @Override
            public void run() {
                RequestContext.copyAndSet(ctx);
                MessageConsumer consumer;
                try {
                    consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create consumer " + consumerClass, e);
                }
                consumer.onMessage(message, messageId, false, new MessageAcker(key));
            }
        });
    }

    private synchronized Properties consumers() {
        if (consumers == null) {
            Properties props = new Properties();
            try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream(CONSUMERS)) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + CONSUMERS, e);
            }
            consumers = props;
        }
        return consumers;
    }
}
