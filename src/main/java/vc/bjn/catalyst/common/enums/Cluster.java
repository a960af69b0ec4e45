/*
 * Maps each Blue Jeans cluster to five host names: H.323 dialing, SIP dialing, the REST API, the
 * Primetime API and the web meeting client. Each constant passes them to the private constructor
 * in that fixed order, and the getters return them unchanged. Adding a cluster means supplying all
 * five strings in the same positions.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

/**
 * Used to keep track of the different Blue Jeans clusters.
 * Calendar events can exist on different clusters.
 */
public enum Cluster {

    /**
     * The inline labels mark each argument's slot, but the constructor reads arguments only by
     * position, so swapping two strings swaps what the getters return.
     */
    @DocComment("<code>video.example</code> or <code>sip.video.example</code>")
    PROD(/*    h323 */ "video.example",
         /*     sip */ "sip.video.example",
         /*     api */ "api.meetings.example",
         /* pt api */ "a2m.meetings.example",
         /* client */ "meetings.example"),
    /**
     * STAGE and QA pass one host for both H.323 and SIP, so getH323Address and getSipAddress
     * return equal strings for them, unlike PROD.
     */
    @DocComment("<code>a.video.example</code>")
    STAGE(/*    h323 */ "a.video.example",
          /*     sip */ "a.video.example",
          /*     api */ "api.a.meetings.example",
          /* pt api */ "a2m.a.meetings.example",
          /* client */ "a.meetings.example"),
    @DocComment("the Blue Jeans QA cluster")
    QA(   /*    h323 */ "bl1.q1.meetingsdev.example",
          /*     sip */ "bl1.q1.meetingsdev.example",
          /*     api */ "api.qa.meetingsdev.example",
          /* pt api */ "a2m.qa.meetingsdev.example",
          /* client */ "qa.meetingsdev.example");

    private final String h323Address;
    private final String sipAddress;
    private final String apiAddress;
    private final String primetimeApiAddress;
    private final String webMeetingClientAddress;

    private Cluster(String h323Address, String sipAddress, String apiAddress, String primetimeApiAddress, String webMeetingClientAddress) {
        this.h323Address = h323Address;
        this.sipAddress = sipAddress;
        this.apiAddress = apiAddress;
        this.primetimeApiAddress = primetimeApiAddress;
        this.webMeetingClientAddress = webMeetingClientAddress;
    }

    public String getH323Address() {
        return h323Address;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    public String getPrimetimeApiAddress() {
        return primetimeApiAddress;
    }

    public String getWebMeetingClientAddress() {
        return webMeetingClientAddress;
    }

}
