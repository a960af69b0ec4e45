package vc.bjn.catalyst.common.enums;

/**
 * How meetings reach an endpoint's calendar; null means no calendar push.
 */
public enum CalendarPushMode {
    /**
     * The only mode. An endpoint with a null mode gets no push.
     */
    ENABLED
}
