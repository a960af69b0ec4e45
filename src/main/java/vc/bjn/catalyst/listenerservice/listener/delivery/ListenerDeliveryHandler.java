/*
 * Turns each incoming command delivery into a reply, handling every command on its own daemon
 * thread. processDelivery takes the command name from the topic, wraps the delivery data in a
 * ListenerTask and starts it, so the delivery call returns without waiting for the command. The
 * task runs the command through Handlers. A listener failure becomes an ErrorResult tagged
 * EXTERNAL or LISTENER, and the result is serialized with Jackson and sent through the inherited
 * reply provider to replyTo under the same correlation id. A BadCommand is only logged and gets no
 * reply.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

public class ListenerDeliveryHandler extends DeliveryHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(ListenerDeliveryHandler.class);
    private final ObjectMapper objectMapper;
    private final Handlers handlers;
    /**
     * Shared by all instances, so handler thread numbers keep rising across the whole process.
     */
    private static final AtomicLong HANDLER_THREAD_ID = new AtomicLong();

    public ListenerDeliveryHandler(final ObjectMapper objectMapper, final Handlers handlers) {
        this.objectMapper = objectMapper;
        this.handlers = handlers;
    }

    @Override
    public void processDelivery(final String consumerTag, final String topic, final long deliveryTag, final String replyTo, final String correlationId, final byte[] body) {
        LOGGER.trace("received command (topic={}) {}", topic, new String(body));
        // The command name is the second dot-separated segment, so "a.b.c" gives "b". A topic with
        // no dot makes index 1 out of range and throws here, before any thread starts.
        final String commandName = topic.split("\\.")[1];

        //start thread to handle incoming command.
        final ListenerTask task = new ListenerTask(topic, commandName, replyTo, correlationId, body);
        final Thread thread = new Thread(task);
        thread.setName(commandName + " handler thread " + HANDLER_THREAD_ID.getAndIncrement());
        // As a daemon, a command still in progress does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private final class ListenerTask implements Runnable {
        private final String commandName;
        private final byte[] body;
        private final String correlationId;
        private final String replyTo;
        private final String topic;

        public ListenerTask(final String topic, final String commandName, final String replyTo, final String correlationId, final byte[] body) {
            this.commandName = commandName;
            this.body = body;
            this.correlationId = correlationId;
            this.replyTo = replyTo;
            this.topic = topic;
        }

        @Override
        public void run() {
            try {
                RemoteResult result;
                try {
                    // Each catch for a subclass must come before the catch for
                    // ListenerServiceException, or the general catch would take those exceptions
                    // first.
                    result = handlers.handle(topic, commandName, body);
                } catch (final ListenerServiceException.BadCommand e) {
                    // The exception is rethrown so the outer BadCommand catch only logs it, and no
                    // reply is sent for that command.
                    throw e;
                } catch (final ListenerServiceException.ExternalSystemException e) {
                    // An external system failure is still answered, with an error result marked as
                    // coming from EXTERNAL.
                    result = new ErrorResult(e, EventSource.EXTERNAL);
                } catch (final ListenerServiceException e) {
                    result = new ErrorResult(e, EventSource.LISTENER);
                }
                sendReply(result);
            } catch (final JsonProcessingException e) {
                LOGGER.error("json processing", e);
                // Serialization or send failures are logged and rethrown as unchecked, which ends
                // this handler thread without any reply.
                throw new RuntimeException(e);
            } catch (final IOException e) {
                LOGGER.error("io exception", e);
                throw new RuntimeException(e);
            } catch (final ListenerServiceException.BadCommand e) {
                LOGGER.error("Bad command from Storm", e);
                // The offending command's raw bytes are logged as text in the platform default
                // charset.
                LOGGER.error(new String(e.body));
            } catch (final Throwable t) {
                LOGGER.error("uncaught exception in ListenerTask", t);
                // This catch is last, so only exceptions not handled above reach it. Rethrowing
                // after logging lets the thread terminate with the original error.
                throw t;
            }
        }

        private void sendReply(final RemoteResult result) throws JsonProcessingException, IOException {
            // The result is serialized once to bytes. Any Jackson failure here propagates out as
            // JsonProcessingException to run().
            final byte[] replyBytes = objectMapper.writeValueAsBytes(result);
            LOGGER.trace("sending reply for correlation id {}", correlationId);
            getReplyProvider().reply(replyTo, correlationId, replyBytes);
        }
    }
}
