/*
 * checkConsumers is the one place that subscribes. It takes the holder's session and, when that is
 * a different object from the last one, forgets what was subscribed so that every registered queue
 * is subscribed again on it. Each frame goes to its queue's handler with a shared running delivery
 * tag, and replies go out over the holder's session. Session errors and forced closes mark the
 * manager unhealthy, drop the session and run a check on a new thread. After stop, checks do
 * nothing.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeTypeUtils;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompClientSession;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompSessionEventListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompSessionHolder;

/**
 * Consumes the service's queues over WebSTOMP and sends the replies. A queue {@code a.b} is bound
 * to the broker's topic exchange (amq.topic) with the key {@code a.*.b}, so a command published with
 * the routing key {@code a.<command>.b} lands in it; the queue is durable, so commands sent while
 * the service reconnects wait there.
 */
@Component
@Profile("webstomp")
public class WebStompConsumerManager extends AbstractTenaciousConsumerManager implements WebStompSessionEventListener, ReplyProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompConsumerManager.class);

    // Looked up on first use: the session manager that makes it needs this listener first.
    @Autowired
    private ObjectProvider<WebStompSessionHolder> sessionHolderProvider;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private Handlers handlers;
    /**
     * By default the queue is named "listener." followed by amqp.username.
     */
    @Value("${ws.queue:listener.${amqp.username}}")
    private String queueName;

    /**
     * Concurrent because startConsumerForQueue writes it without the lock that checkConsumers
     * holds while iterating it.
     */
    private final Map<String, DeliveryHandler> consumers = new ConcurrentHashMap<>();
    /**
     * Queue names already subscribed on subscribedSession; touched only inside synchronized
     * checkConsumers.
     */
    private final Set<String> subscribed = new HashSet<>();
    /**
     * One counter for all queues; the first frame gets tag 1.
     */
    private final AtomicLong deliveryTag = new AtomicLong();
    private volatile WebStompSessionHolder sessionHolder;
    /**
     * Compared by identity to tell when the holder has made a new session.
     */
    private WebStompClientSession subscribedSession;
    private volatile boolean healthy;
    private volatile boolean stopped;

    /**
     * Subscribes the command handler to the service's queue.
     */
    public void start() {
        startConsumerForQueue(new ListenerDeliveryHandler(objectMapper, handlers), queueName);
    }

    /**
     * Registers the consumer and subscribes it now; if the broker can't be reached, the health
     * checks keep trying.
     */
    @Override
    public void startConsumerForQueue(final DeliveryHandler deliveryHandler, final String queueName) {
        deliveryHandler.setReplyProvider(this);
        consumers.put(queueName, deliveryHandler);
        // Runs on the caller's thread; a failure is only logged, and its false result is not used
        // here.
        checkConsumers();
    }

    @Override
    public synchronized boolean checkConsumers() {
        // A stopped manager makes no session and reports no failure.
        if (stopped) {
            return true;
        }
        try {
            // This may create a session, which may call onConnectionReplaced. Its check thread
            // then waits on this lock and finds every queue already subscribed.
            final WebStompClientSession session = holder().getSession();
            if (session != subscribedSession) {
                subscribed.clear();
                subscribedSession = session;
            }
            for (final Map.Entry<String, DeliveryHandler> consumer : consumers.entrySet()) {
                if (!subscribed.contains(consumer.getKey())) {
                    subscribe(session, consumer.getKey(), consumer.getValue());
                    // Marked only after subscribe returns, so if one queue throws, the queues
                    // before it stay marked and the failing one is tried again on the next check.
                    subscribed.add(consumer.getKey());
                }
            }
            healthy = true;
        } catch (final IOException | EncryptionException | RuntimeException e) {
            LOGGER.error("Could not connect to the broker or subscribe", e);
            healthy = false;
        }
        return healthy;
    }

    private void subscribe(final WebStompClientSession session, final String queue, final DeliveryHandler deliveryHandler) {
        final StompHeaders headers = new StompHeaders();
        // "listener.alice" becomes "/topic/listener.*.alice" and "jobs" becomes "/topic/jobs.*".
        // Only the first dot is replaced, so "a.b.c" becomes "a.*.b.c".
        headers.setDestination("/topic/" + (queue.contains(".") ? queue.replaceFirst("\\.", ".*.") : queue + ".*"));
        headers.set("x-queue-name", queue);
        headers.set("durable", "true");
        headers.set("auto-delete", "false");
        LOGGER.info("Subscribing to {} as queue {}", headers.getDestination(), queue);
        session.getStompSession().subscribe(headers, new StompFrameHandler() {
            @Override
            public Type getPayloadType(final StompHeaders headers) {
                // Asking for byte[] hands the raw body to the delivery handler.
                return byte[].class;
            }

            @Override
            public void handleFrame(final StompHeaders headers, final Object payload) {
                final String destination = headers.getDestination();
                // The topic is the text after the last '/', e.g. "/topic/listener.dial.alice"
                // gives "listener.dial.alice". The subscription id stands as the consumer tag.
                deliveryHandler.processDelivery(headers.getSubscription(), destination.substring(destination.lastIndexOf('/') + 1),
                        deliveryTag.incrementAndGet(), headers.getFirst("reply-to"), headers.getFirst("correlation-id"), (byte[]) payload);
            }
        });
    }

    @Override
    public void reply(final String replyTo, final String correlationId, final byte[] body) throws IOException {
        // With no destination, the reply is dropped after a warning rather than failing the
        // command.
        if (replyTo == null) {
            LOGGER.warn("The command with correlation id {} named no reply-to; no reply sent", correlationId);
            return;
        }
        final StompHeaders headers = new StompHeaders();
        headers.setDestination(replyTo);
        if (correlationId != null) {
            headers.set("correlation-id", correlationId);
        }
        headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
        try {
            // Goes through the holder, so a lost session is replaced before sending. Send failures
            // are rethrown as IOException.
            holder().getSession().getStompSession().send(headers, body);
        } catch (final EncryptionException | RuntimeException e) {
            throw new IOException("Could not send the reply to " + replyTo, e);
        }
    }

    @Override
    public boolean isHealthy() {
        return healthy;
    }

    @Override
    public void onSessionError() {
        LOGGER.warn("The broker connection failed; reconnecting");
        reconnect();
    }

    @Override
    public void onConnectionForced(final ConnectionShutdownReason reason) {
        LOGGER.warn("The broker forced the connection closed ({}); action {}", reason.getMessage(), reason.getAction());
        // Any other action is only logged.
        if (reason.getAction() == ConnectionForcedType.RECONNECT) {
            reconnect();
        }
    }

    @Override
    public void onConnectionReplaced() {
        // The holder already has the new session, so only the subscriptions need redoing.
        checkSoon();
    }

    private void reconnect() {
        // Unhealthy first, so health reads false while reconnecting. Closing the holder makes the
        // next getSession build a new session.
        healthy = false;
        holder().close();
        checkSoon();
    }

    /**
     * Runs a check on its own thread, off the connection's thread that told of the event.
     */
    private void checkSoon() {
        // Each event starts its own thread; the synchronized check runs them one at a time.
        final Thread thread = new Thread(this::checkConsumers, getClass().getSimpleName() + " reconnect thread");
        // A daemon, so a pending reconnect won't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private WebStompSessionHolder holder() {
        if (sessionHolder == null) {
            sessionHolder = sessionHolderProvider.getObject();
        }
        return sessionHolder;
    }

    @PreDestroy
    public void stop() {
        // Set before closing, so a check that starts afterwards does nothing.
        stopped = true;
        // Skips the provider, so shutdown never creates a holder just to close it.
        if (sessionHolder != null) {
            sessionHolder.close();
        }
    }
}
