package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signaling an endpoint dials with.
 */
public enum SignalingProtocol {
    H323,
    SIP;

    /**
     * Chooses one of three values by the endpoint's signaling protocol: none when it has none.
     */
    public static <T> T getForEndpoint(Endpoint endpoint, T none, T h323, T sip) {
        // The endpoint must not be null. A null protocol gives none.
        if (endpoint.getSignalingProtocol() == null) {
            return none;
        }
        // Any value other than H323 gives sip, so a newly added constant would also get sip.
        return endpoint.getSignalingProtocol() == H323 ? h323 : sip;
    }
}
