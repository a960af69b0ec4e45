/*
 * Handles STOMP session events for a listener connection and forwards two kinds of event to the
 * registered WebStompSessionEventListeners. A transport error becomes onSessionError only if the
 * session had connected and then stayed up for at least HOLD_TIME (10 seconds). A session that
 * fails straight away therefore does not signal for an immediate reconnect. Frame payloads arrive
 * as raw bytes. Text/plain frames that mention "shutdown" are parsed into a
 * ConnectionShutdownReason and, unless the action is NONE, sent to onConnectionForced.
 * afterConnected records the flag and timestamp that the hold check depends on.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.MimeType;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;

//process the client session.
public class ListenerSessionHandler extends StompSessionHandlerAdapter {

    //reconnects are only triggered once the connection has been up for HOLD_TIME.
    private volatile boolean wasConnected = false;
    /**
     * Starts at construction time, but the hold check also needs wasConnected, so this value only
     * matters after afterConnected has overwritten it.
     */
    private volatile long connectTime = System.currentTimeMillis();
    private Collection<WebStompSessionEventListener> listeners;
    private final ConnectionShutdownReasonParser reasonParser;

    //determines the holding time for connections.
    private static final long HOLD_TIME = 10 * 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerSessionHandler.class);

    /**
     * The constructor keeps the given collection as it is. Only setListeners wraps it in an
     * unmodifiable view.
     */
    public ListenerSessionHandler(final Collection<WebStompSessionEventListener> listeners, final ConnectionShutdownReasonParser reasonParser) {
        this.listeners = listeners;
        this.reasonParser = reasonParser;
    }


    @Override
    public void handleException(final StompSession session, final StompCommand command, final StompHeaders headers, final byte[] payload, final Throwable exception) {
        LOGGER.error("Got an Exception! Command:{} headers={}, payload={}", command, headers, payload, exception);
        // The payload is printed as text only for text/plain frames.
        if (MimeType.valueOf("text/plain").equals(headers.getContentType())) {
            LOGGER.error("Payload text: {}", new String(payload));
        }
        super.handleException(session, command, headers, payload, exception);
    }

    @Override
    public void handleTransportError(final StompSession session, final Throwable exception) {
        LOGGER.error("Transport error!", exception);
        // Example: an error 9 s after connecting is suppressed, while one at 10 s or later is
        // forwarded. wasConnected is never reset, so later errors are measured from the most
        // recent connect.
        if (wasConnected && System.currentTimeMillis() - connectTime >= HOLD_TIME) {
            for (final WebStompSessionEventListener webStompSessionEventListener : getListeners()) {
                webStompSessionEventListener.onSessionError();
            }
        } else {
            LOGGER.error("I was disconnected without connecting and holding. Suppressing immediate reconnect.");
        }
    }

    @Override
    public Type getPayloadType(final StompHeaders headers) {
        // Returning byte[] makes every frame payload arrive as raw bytes, which handleFrame relies
        // on when it casts.
        return byte[].class;
    }

    @Override
    public void handleFrame(final StompHeaders headers, final Object payload) {
        LOGGER.debug("handleFrame: headers={}, payload={}", headers, new String((byte[]) payload));
        // Only text/plain frames are checked for a shutdown notice.
        if (payload != null && MimeType.valueOf("text/plain").equals(headers.getContentType())) {
            String content;
            try {
                // UTF-8 is always available, so the platform-default fallback below should not be
                // reached in practice.
                content = new String((byte[]) payload, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                content = new String((byte[]) payload);
            }
            //determine if the payload needs to be parsed.
            if (!content.contains("shutdown")) {
                // A cheap pre-filter: text frames without "shutdown" return here without parsing
                // and also skip super.handleFrame.
                return;
            }
            final ConnectionShutdownReason reason = reasonParser.parseDisconnectString(content);
            // Parsed messages whose action is NONE are ignored, and nobody is notified.
            if (reason.getAction() != ConnectionForcedType.NONE) {
                LOGGER.info("Got a forced shutdown frame. Action={}, message={}", reason.getAction(), reason.getMessage());
                for (final WebStompSessionEventListener listener : getListeners()) {
                    listener.onConnectionForced(reason);
                }
            }
        }
        super.handleFrame(headers, payload);
    }

    //This method will not get called when the handshake fails.
    @Override
    public void afterConnected(final StompSession session, final StompHeaders connectedHeaders) {
        // Setting the flag and the time together arms the hold check used in handleTransportError.
        wasConnected = true;
        connectTime = System.currentTimeMillis();
        super.afterConnected(session, connectedHeaders);
    }

    public Collection<WebStompSessionEventListener> getListeners() {
        return listeners;
    }

    public void setListeners(final Collection<WebStompSessionEventListener> listeners) {
        this.listeners = Collections.unmodifiableCollection(listeners);
    }
}
