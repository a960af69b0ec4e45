package vc.bjn.catalyst.listenerservice.listener.delivery;

/**
 * Takes the commands a consumer receives; replies go out through the reply provider the consumer
 * sets.
 */
public abstract class DeliveryHandler {

    /**
     * Volatile: the consumer sets it, and it may be read on the thread that processes a delivery.
     * It is null until the consumer has set it.
     */
    private volatile ReplyProvider replyProvider;

    /**
     * @param topic the routing key the command was published with
     * @param deliveryTag the consumer's count of deliveries
     */
    public abstract void processDelivery(String consumerTag, String topic, long deliveryTag, String replyTo, String correlationId, byte[] body);

    public ReplyProvider getReplyProvider() {
        return replyProvider;
    }

    public void setReplyProvider(final ReplyProvider replyProvider) {
        this.replyProvider = replyProvider;
    }
}
