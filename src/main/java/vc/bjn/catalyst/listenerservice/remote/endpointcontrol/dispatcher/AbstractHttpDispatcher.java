package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.UnknownHostException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;

/**
 * A dispatcher that reaches its endpoints over HTTP. The queries come in two forms: the Dispatcher
 * one opens a client of its own, the three-argument one works on a client (and the state of the
 * endpoint, if the protocol keeps one) that the caller holds.
 */
public abstract class AbstractHttpDispatcher<EndpointState> implements Dispatcher {

    @Autowired
    protected EndpointTargetFactory endpointTargetFactory;

    public abstract boolean isCallActive(Endpoint endpoint, Client client, EndpointState state)
            throws ListenerServiceException.ExternalSystemException;

    public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, EndpointState state)
            throws ListenerServiceException.ExternalSystemException;

    @Override
    public boolean isCallActive(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        // Closed whether the query returns or throws. The state is null because a single query
        // keeps none between calls.
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            return isCallActive(endpoint, client, null);
        }
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            return isMicrophoneMuted(endpoint, client, null);
        }
    }

    /**
     * The exception to throw for a failed HTTP exchange with the endpoint, with the last request and
     * response: a refused login (401, 403) or an unknown host means the endpoint is incorrectly
     * provisioned; another error status or an unreadable answer is an error response; a connection
     * that fails otherwise (refused, timed out) leaves the endpoint unreachable.
     */
    protected ListenerServiceException.ExternalSystemException transformHttpException(Exception e, Endpoint endpoint) {
        // Both dumps go into every exception returned below, whatever the kind of failure.
        String request = WireLogDumper.dumpRequest();
        String response = WireLogDumper.dumpResponse();

        if (e instanceof WebApplicationException) {
            Response.StatusType status = ((WebApplicationException) e).getResponse().getStatusInfo();
            String message = "endpoint answered " + status.getStatusCode() + " " + status.getReasonPhrase();

            // Only 401 and 403 count as a provisioning fault; any other status, e.g. 404 or 500,
            // is an error response.
            if (status.getStatusCode() == 401 || status.getStatusCode() == 403) {
                return new ListenerServiceException.IncorrectlyProvisioned(message + "; check its username and password",
                        e, endpoint, request, response);
            }
            return new ListenerServiceException.ExternalSystemResponseException(message, e, endpoint, request, response);
        }
        // The endpoint answered, but its body could not be read.
        if (e instanceof ResponseProcessingException) {
            return new ListenerServiceException.ExternalSystemResponseException("unreadable answer from endpoint", e,
                    endpoint, request, response);
        }
        // The whole cause chain is searched, since the UnknownHostException may be nested inside
        // the client's own exception.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                return new ListenerServiceException.IncorrectlyProvisioned("unknown endpoint address "
                        + endpoint.getAddress(), e, endpoint, request, response);
            }
        }
        // Everything left, e.g. a refused or timed-out connection, is reported with address:port.
        return new ListenerServiceException.ExternalSystemException("unable to reach endpoint at "
                + endpoint.getAddress() + ":" + endpoint.getPort(), e, endpoint, request, response);
    }
}
