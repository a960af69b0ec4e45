/*
 * Drives Polycom HDX-style endpoints over HTTP: dialing, hanging up, muting, reading call and mute
 * state, and pushing calendar settings. dial, hangUp, setMicrophoneMuted and pushMeetings each
 * open and close their own client, while isCallActive and isMicrophoneMuted use a client supplied
 * by the caller. Commands go through two sendCommand overloads that post parameters as a
 * URL-encoded form to a path on the endpoint. Transport failures become listener exceptions there,
 * while HTTP-status exceptions pass up for each caller to handle. Calendar pushing relies on the
 * inherited populateCalendarConfig.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;

/**
 * Dispatcher for commands that Control Real Polycom HDX and VSX endpoints over their HTTP APIs.
 */

@Component
@Profile("default")
public class PolycomHttpHdxDispatcher extends PolycomHttpDispatcher<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpHdxDispatcher.class);

    private static final String PATH_STATUS = "/systemstatus.xml";
    private static final String PATH_COMMAND = "/a_apicommand.cgi";
    private static final String PATH_DIAL = "/a_manualdial.cgi";

    // Near-video page, used as a fallback to read the microphone mute state
    private static final String PATH_VSX_IS_MUTED = "/a_nearvideoi.htm";

    private static final String PARAM_SPEEDS = "speeds";
    private static final String PARAM_DIALNUMBER = "dialnumber";
    private static final String PARAM_APICOMMAND = "apicommand";
    private static final String PARAM_SIGNALINGPROTOCOL = "macconnectiontype";

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // The client is closed when the block exits, after sendCommand has already closed the
        // response.
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_DIALNUMBER, bridgeAddress);
            params.put(PARAM_SPEEDS, String.valueOf(1472));

            // The signaling protocol is only sent when one applies to the endpoint.
            String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip");

            if (signalingProtocol != null) {
                params.put(PARAM_SIGNALINGPROTOCOL, signalingProtocol);
            }

            // This overload posts for a raw Response, which does not throw on an HTTP error
            // status, so the endpoint's reply is not inspected.
            sendCommand(client, endpoint, PATH_DIAL, params);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, "hangup all");

            // A raw Response is requested so the media type can be checked before parsing; this
            // response must be closed by the caller, hence the finally below.
            Response response = sendCommand(client, endpoint, PATH_COMMAND, params, Response.class);

            try {
                // The command status can only be checked when the endpoint returns an XML document.
                if (MediaType.APPLICATION_XML_TYPE.equals(response.getMediaType())) {
                    Document responseDoc = response.readEntity(Document.class);
                    // Reads the status attribute of the first command element; any value other
                    // than "success" counts as failure.
                    boolean succeeded = "success".equals(responseDoc.getDocumentElement().getElementsByTagName
                            ("command").item(0).getAttributes().getNamedItem("status").getNodeValue());

                    if (!succeeded) {
                        // The wire-log dumps attach the last request and response to the exception
                        // for diagnosis.
                        throw new ListenerServiceException.ExternalSystemResponseException("endpoint failed to hang up",
                                null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
                    }
                }
            } finally {
                response.close();
            }
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void state)
            throws ListenerServiceException.ExternalSystemException {
        Document responseDoc;

        try {
            // A typed GET raises WebApplicationException on an HTTP error status; both that and
            // transport errors are converted to listener exceptions.
            responseDoc = endpointTargetFactory.forEndpoint(client, endpoint).path(PATH_STATUS).request().get(Document
                    .class);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }

        Element inACall = (Element) responseDoc.getDocumentElement().getElementsByTagName("INACALL").item(0);

        if (inACall != null) {
            // Reads the text of the first STATE element inside INACALL.
            String onOff = inACall.getElementsByTagName("STATE").item(0).getFirstChild().getNodeValue();

            // Only the exact value "off" means idle; "on" or any other text reports an active
            // call.
            return !"off".equals(onOff);
        } else {
            // A status document without INACALL is treated as a provisioning problem rather than a
            // transport failure.
            throw new ListenerServiceException.IncorrectlyProvisioned("XML response is missing the INACALL element",
                    null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state)
            throws ListenerServiceException.ExternalSystemException {
        boolean isMicrophoneMuted;

        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, "mute near get");

            // Asking for a Document makes an HTTP error status surface as WebApplicationException,
            // which triggers the fallback below; transport errors are already converted inside
            // sendCommand.
            Document responseDoc = sendCommand(client, endpoint, PATH_COMMAND, params, Document.class);

            // The first result element's text is trimmed before comparison, so surrounding
            // whitespace still matches "mute near on"; any other reply reads as unmuted.
            isMicrophoneMuted = "mute near on".equals(responseDoc.getDocumentElement().getElementsByTagName("result")
                    .item(0).getFirstChild().getNodeValue().trim());
        } catch (WebApplicationException e) {
            // If the API command returns an HTTP error, read the mute state from the near-video page instead.

            try {
                final String nearVideoInformationResponseBody = endpointTargetFactory.forEndpoint(client, endpoint)
                        .path(PATH_VSX_IS_MUTED).request().get(String.class);
                // The page is scanned for the literal script assignment with the value "on"; its
                // absence means unmuted.
                isMicrophoneMuted = nearVideoInformationResponseBody.contains("var muteMe = \"on\";");
            } catch (WebApplicationException | ProcessingException fallbackException) {
                // Errors from the fallback request are converted; the original API error is not
                // reported.
                throw transformHttpException(fallbackException, endpoint);
            }
        }

        return isMicrophoneMuted;
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            // The same command strings are what isMicrophoneMuted compares against when reading
            // the state.
            params.put(PARAM_APICOMMAND, shouldMute ? "mute near on" : "mute near off");
            sendCommand(client, endpoint, PATH_COMMAND, params);
        }
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, final DialStyle dialStyle, List<Meeting> meetings, boolean force)
            throws ListenerServiceException.ExternalSystemException {
        // Any push mode other than ENABLED sends the config with calendaring switched off and no
        // credentials.
        final boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();

        Response response = null;

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            try {
                final HdxCalendarConfig calendarConfig = new HdxCalendarConfig();
                // May throw UnknownHostException when no host is configured and the local address
                // cannot be resolved; that case is logged below and nothing is sent.
                populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);
                // The config is posted as a form, and a raw Response is requested so the status
                // code can be checked here.
                response = sendCommand(client, endpoint, "/a_calendaring.htm", calendarConfig, Response.class);

                // Only 302 Found is accepted; for example, a 200 reply is wrapped in a
                // WebApplicationException and converted by the outer catch.
                if (Response.Status.FOUND.getStatusCode() != response.getStatus()) {
                    // Anything other than a redirect is an unexpected response.
                    throw new WebApplicationException(response);
                }
            } finally {
                // Response is declared outside the try so it can be closed here, before the client
                // (which can no longer release it once closed), on both normal and error paths, and
                // is null if sending never got a response.
                if (response != null) {
                    response.close();
                }
            }
        } catch (UnknownHostException e) {
            // After this is logged the method still returns true.
            LOGGER.error("Unable to determine this machine's IP address; Polycom HDX calendar pushes won't work.");
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }

        // Returned on every path that does not throw, including the unresolved-host case.
        return true;
    }

    /**
     * With responseType null or Response.class it returns the raw Response, which the caller must
     * close; any other type is read from the body. Only ProcessingException is converted here, and
     * WebApplicationException propagates so callers can react to HTTP errors.
     */
    private <T> T sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params,
                              Class<T> responseType)
            throws ListenerServiceException.ExternalSystemException, WebApplicationException {
        // The parameter map is copied into a multivalued form and sent as a URL-encoded body.
        Entity<Form> form = Entity.form(new MultivaluedHashMap<>(params));
        Invocation.Builder request = endpointTargetFactory.forEndpoint(client, endpoint).path(path).request();

        try {
            T response;

            if (responseType != null && (responseType != Response.class)) {
                response = request.post(form, responseType);
            } else {
                // The unchecked cast holds because this branch is taken only when T is Response or
                // no type was given.
                response = (T)request.post(form);
            }

            return response;
        } catch (ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Used for fire-and-forget commands: the reply is discarded and closed straight away so the
     * connection is released.
     */
    private void sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params) throws
            ListenerServiceException.ExternalSystemException {
        Response response = sendCommand(client, endpoint, path, params, null);
        response.close();
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_HDX;
    }
}
