package vc.bjn.catalyst.common.enums;

/**
 * Whether a meeting's details may be shown.
 */
public enum MeetingVisibility {
    /**
     * PRIVATE keeps the details of a calendar event from being shown.
     */
    VISIBLE,
    PRIVATE
}
