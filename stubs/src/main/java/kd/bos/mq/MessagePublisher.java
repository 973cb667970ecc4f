// Stand-in for the platform (kd.bos): the publisher side of a message queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
