/*
 * Builds a lookup from control protocol to dispatcher once, at construction, from every Dispatcher
 * bean the provider yields, and hands callers the one matching an endpoint's protocol. If two
 * dispatchers report the same protocol, the one iterated later replaces the earlier.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Every {@link Dispatcher} of the context, found by the control protocol it speaks.
 */
@Component
public class Dispatchers {
    /**
     * Filled only in the constructor and read-only afterwards; EnumMap rejects a null key, so each
     * dispatcher must report a protocol.
     */
    private final Map<ControlProtocol, Dispatcher> byControlProtocol = new EnumMap<>(ControlProtocol.class);

    public Dispatchers(ObjectProvider<Dispatcher> dispatchers) {
        dispatchers.forEach(dispatcher -> byControlProtocol.put(dispatcher.getControlProtocol(), dispatcher));
    }

    public Dispatcher getForEndpoint(Endpoint endpoint) throws ListenerServiceException.UnknownControlProtocol {
        // A null protocol and an unregistered protocol both end up as null here and fail the same
        // way.
        Dispatcher dispatcher = endpoint.getControlProtocol() == null ? null
                : byControlProtocol.get(endpoint.getControlProtocol());
        if (dispatcher == null) {
            throw new ListenerServiceException.UnknownControlProtocol("No dispatcher for control protocol "
                    + endpoint.getControlProtocol() + " of endpoint " + endpoint.getId());
        }
        return dispatcher;
    }
}
