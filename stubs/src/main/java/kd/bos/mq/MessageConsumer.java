// Stand-in for the platform (kd.bos): the consumer side of a message queue.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
