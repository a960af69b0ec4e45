package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Told by the session handler and the session holder when the WebSTOMP session goes away.
 */
public interface WebStompSessionEventListener {

    /**
     * The transport failed or closed after the session had held.
     */
    void onSessionError();

    /**
     * The broker forced the connection closed; reason's action is never NONE.
     */
    void onConnectionForced(ConnectionShutdownReason reason);

    /**
     * The holder replaced a lost session by a new one, which has no subscriptions yet.
     */
    void onConnectionReplaced();
}
