package vc.bjn.catalyst.common.enums;

/**
 * What the listener does when the broker forces its connection closed.
 */
public enum ConnectionForcedType {
    /**
     * The action that a ConnectionShutdownReason carries is one of these two values.
     */
    NONE,
    RECONNECT
}
