package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;

/**
 * Why the broker forced the connection closed, and what the listener should do about it.
 */
public class ConnectionShutdownReason {

    /**
     * Both fields are final, so a reason never changes after it is made.
     */
    private final ConnectionForcedType action;
    private final String message;

    public ConnectionShutdownReason(ConnectionForcedType action, String message) {
        this.action = action;
        this.message = message;
    }

    public ConnectionForcedType getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

}
