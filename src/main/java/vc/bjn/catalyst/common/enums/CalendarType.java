package vc.bjn.catalyst.common.enums;

/**
 * The kind of calendar server an event comes from.
 */
public enum CalendarType {
    /**
     * Events that are read from a Google calendar server.
     */
    GOOGLE
}
