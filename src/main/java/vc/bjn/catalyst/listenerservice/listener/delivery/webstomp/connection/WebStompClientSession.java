/*
 * Pairs a STOMP session with the client that made it so both are shut down together; connected
 * means a session is set and reports itself connected.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * A connected STOMP session and the client that made it.
 */
public class WebStompClientSession {

    private WebSocketStompClient stompClient;
    private StompSession stompSession;

    public WebSocketStompClient getStompClient() {
        return stompClient;
    }

    public void setStompClient(final WebSocketStompClient stompClient) {
        this.stompClient = stompClient;
    }

    public StompSession getStompSession() {
        return stompSession;
    }

    public void setStompSession(final StompSession stompSession) {
        this.stompSession = stompSession;
    }

    public boolean isConnected() {
        return stompSession != null && stompSession.isConnected();
    }

    /**
     * Disconnects the session, if still connected, and stops its client.
     */
    public void close() {
        try {
            if (isConnected()) {
                stompSession.disconnect();
            }
        } finally {
            // In a finally block, so the client stops even if disconnect throws; close needs
            // stompClient set.
            stompClient.stop();
        }
    }
}
