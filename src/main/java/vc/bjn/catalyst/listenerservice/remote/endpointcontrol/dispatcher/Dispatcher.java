package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Controls the endpoints of one control protocol: each method reaches the endpoint itself.
 */
public interface Dispatcher {

    /**
     * Reaching the endpoint can fail; every method here reports that as ExternalSystemException.
     */
    void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException;

    void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    boolean isCallActive(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    boolean isMicrophoneMuted(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends the endpoint its meetings, or the settings with which it fetches them; true when done.
     */
    boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * The key Dispatchers files this dispatcher under; of two dispatchers giving the same
     * protocol, only the one found last is kept.
     */
    ControlProtocol getControlProtocol();
}
