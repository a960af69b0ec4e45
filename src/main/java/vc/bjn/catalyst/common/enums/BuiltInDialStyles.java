package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Dial styles that need no lookup; an endpoint names one by its constant name.
 */
public enum BuiltInDialStyles {
    /**
     * address##meeting#passcode over H.323, meeting.passcode@address over SIP.
     */
    MEETING_ID_AND_PASSCODE(new DialStyle("MEETING_ID_AND_PASSCODE",
            "{address}##{meetingId}#{passcode}", "{meetingId}.{passcode}@{address}")),
    /**
     * meeting@address over both protocols, the passcode entered by hand.
     */
    MEETING_ID_ONLY(new DialStyle("MEETING_ID_ONLY", "{meetingId}@{address}", "{meetingId}@{address}"));

    /**
     * The style's id is the constant's name, which is how an endpoint's dialStyle field names a
     * built-in style.
     */
    public final DialStyle dialStyle;

    private BuiltInDialStyles(DialStyle dialStyle) {
        this.dialStyle = dialStyle;
    }

    /**
     * The style used for an endpoint whose dial style is null.
     */
    public static DialStyle getDefault() {
        return MEETING_ID_AND_PASSCODE.dialStyle;
    }
}
