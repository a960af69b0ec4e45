package vc.bjn.catalyst.common.enums;

/**
 * Which side an error came from: a system outside this service, or the listener itself.
 */
public enum EventSource {
    /**
     * Recorded as the source of an ErrorResult.
     */
    EXTERNAL,
    LISTENER
}
