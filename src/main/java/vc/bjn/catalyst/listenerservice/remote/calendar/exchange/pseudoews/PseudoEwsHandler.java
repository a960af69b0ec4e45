/*
 * Answers SOAP requests at /EWS/Exchange.asmx in the shape of Exchange Web Services, so endpoints
 * can poll for their bookings. A FindItem request returns a summary of an endpoint's meetings. A
 * GetItem request returns details for the requested item ids. Both responses are built by the
 * Polycom bookings factory and imported into the response Body. Endpoint, meeting and dial style
 * data come from the Storm client. When a fetch fails, the error is logged and an empty or partial
 * response is still written. An endpoint whose calendar push mode is null triggers a push that
 * disables its polling. Access is allowed only when the authenticated username equals the endpoint
 * id.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.pseudoews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.marshal.XmlUtils;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.SoapHandler;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

@Component
@Path("/EWS/Exchange.asmx")
@Profile({"default"})
public class PseudoEwsHandler extends SoapHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PseudoEwsHandler.class);

    @Autowired
    private StormClient stormClient;
    @Autowired
    private PolycomBookingsDocumentFactory bookingsDocumentFactory;
    @Autowired
    private Dispatchers dispatchers;

    @Override
    public void handleSoapAction(String soapAction, Document requestDoc, Document responseDoc, UserDetails user) throws WebApplicationException {
        // The response document is expected to already contain a SOAP 1.1 Body; the first match is
        // the one used.
        final Element body = (Element) responseDoc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        // Any other action leaves the body untouched. A null soapAction makes the string switch
        // throw NullPointerException.
        switch (soapAction) {
            case "FindItem":
                findItem(requestDoc, responseDoc, body, user);
                break;
            case "GetItem":
                getItem(requestDoc, responseDoc, body, user);
                break;
        }
    }

    protected void findItem(final Document requestDoc, final Document responseDoc, final Element body, final UserDetails user) throws WebApplicationException {
        final List<Node> emailAddressNodes = XmlUtils.findNodesByXPath(requestDoc, "//t:EmailAddress", true, "http://schemas.microsoft.com/exchange/services/2006/types", "t");

        final String endpointId;
        // With no EmailAddress in the request, the caller's own username is taken as the endpoint
        // id.
        if (emailAddressNodes.isEmpty()) {
            endpointId = user.getUsername();
        } else {
            final String emailAddress = emailAddressNodes.get(0).getTextContent();
            // The endpoint id is the text before the first '@'. Text with no '@' is used whole.
            endpointId = emailAddress.split("@")[0];
        }

        // Authorization is checked before any Storm call, so an unauthorized request causes no
        // remote traffic.
        if (!isUserAuthorized(user, endpointId)) {
            throw new NotAuthorizedException(false);
        }

        LOGGER.debug("FindItem {}", endpointId);

        // These defaults let the response still be built when a fetch fails: the endpoint stays
        // null and the meeting list stays empty.
        Endpoint endpoint = null;
        List<Meeting> meetings = Collections.emptyList();
        try {
            endpoint = fetchEndpoint(endpointId);
            if (endpoint.getCalendarPushMode() == null) {
                // Throwing here routes push-disabled endpoints into the same catch used by
                // GetItem. Meetings are not fetched in this case.
                throw new ListenerServiceException.IncorrectlyProvisioned("calendar push disabled in Relay", null, endpoint, null, null);
            }
            meetings = fetchMeetings(endpointId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch meetings, endpoint, or dial style in FindItem (endpoint = {})", endpointId, e);
        } catch (ListenerServiceException.IncorrectlyProvisioned e) {
            // The endpoint is non-null here, because this exception is thrown only after the fetch
            // succeeds.
            onPollEndpointWithPushDisabled(endpoint);
        }

        Node findItemResponse = responseDoc.importNode(bookingsDocumentFactory.createBookingsSummary(endpoint, meetings).getDocumentElement(), true);
        body.appendChild(findItemResponse);
    }

    protected void getItem(final Document requestDoc, final Document responseDoc, final Element body, final UserDetails user) throws WebApplicationException {
        final List<Node> itemIds = XmlUtils.findNodesByXPath(requestDoc, "//t:ItemId", true, "http://schemas.microsoft.com/exchange/services/2006/types", "t");
        // At least one ItemId with an Id attribute is required; otherwise get(0) or getNamedItem
        // fails. Only the first item decides which endpoint is checked and fetched.
        final String firstItemId = itemIds.get(0).getAttributes().getNamedItem("Id").getNodeValue();
        final String endpointId = PolycomBookingsDocumentFactory.itemIdToEndpointId(firstItemId);

        // A null endpoint id skips both authorization and every fetch. The response is then built
        // with a null endpoint, a null dial style and no meetings.
        if (endpointId != null && !isUserAuthorized(user, endpointId)) {
            throw new NotAuthorizedException(false);
        }

        List<Meeting> meetings = new ArrayList<>(itemIds.size());
        Endpoint endpoint = null;
        DialStyle dialStyle = null;
        try {
            if (endpointId != null) {
                endpoint = fetchEndpoint(endpointId);
                if (endpoint.getCalendarPushMode() == null) {
                    throw new ListenerServiceException.IncorrectlyProvisioned("calendar push disabled in Relay", null, endpoint, null, null);
                }
                // The dial style is resolved once per request, before any meeting is fetched.
                dialStyle = fetchDialStyle(endpoint.getDialStyle());
                for (Node itemIdEl : itemIds) {
                    final String itemId = itemIdEl.getAttributes().getNamedItem("Id").getNodeValue();
                    final String meetingInstanceId = PolycomBookingsDocumentFactory.itemIdToMeetingId(itemId);
                    LOGGER.debug("GetItem {}", meetingInstanceId);
                    try {
                        // Item ids that map to no meeting id are skipped silently.
                        if (meetingInstanceId != null) {
                            final Meeting meeting = fetchMeeting(meetingInstanceId);
                            for (final String endpointIdInMeeting : meeting.getEndpointIds()) {
                                // A meeting is kept only if the user is authorized for at least
                                // one of its endpoints. The break stops the meeting from being
                                // added more than once.
                                if (isUserAuthorized(user, endpointIdInMeeting)) {
                                    meetings.add(meeting);
                                    break;
                                }
                            }
                        }
                    } catch (GeneratedStormClientException e) {
                        // A failed meeting fetch drops only that item; the rest of the items are
                        // still processed.
                        LOGGER.warn("Unable to fetch meeting {} in GetItem (endpoint = {})", meetingInstanceId, endpointId, e);
                    }
                }
            }
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch endpoint or dial style in GetItem (endpoint = {})", endpointId, e);
        } catch (ListenerServiceException.IncorrectlyProvisioned e) {
            onPollEndpointWithPushDisabled(endpoint);
        }

        final Node getItemResponse = responseDoc.importNode(bookingsDocumentFactory.createBookings(endpoint, dialStyle, meetings, 0).getDocumentElement(), true);
        body.appendChild(getItemResponse);
    }

    // This helper and the two fetch helpers below log with Polycom context and then rethrow, so
    // the caller decides whether to skip an item or build an empty response.
    private Meeting fetchMeeting(final String meetingInstanceId) throws GeneratedStormClientException {
        final Meeting meeting;
        try {
            meeting = stormClient.meetings().get(meetingInstanceId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch meeting {} from Relay while generating list of meetings to show on Polycom endpoint", meetingInstanceId, e);
            throw e;
        }
        return meeting;
    }

    private Endpoint fetchEndpoint(final String endpointId) throws GeneratedStormClientException {
        final Endpoint endpoint;
        try {
            endpoint = stormClient.endpoints().get(endpointId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch endpoint information from Relay while generating list of meetings to show on Polycom endpoint {}", endpointId, e);
            throw e;
        }
        return endpoint;
    }

    private List<Meeting> fetchMeetings(final String endpointId) throws GeneratedStormClientException {
        List<Meeting> meetings;
        try {
            meetings = stormClient.meetings().list(endpointId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch meetings from Relay while generating list of meetings to show on Polycom endpoint {}", endpointId, e);
            throw e;
        }
        return meetings;
    }

    // A dial style is resolved in this order: a null id gives the built-in default; an id matching
    // a BuiltInDialStyles constant name uses that constant's style; anything else is fetched from
    // Storm by id.
    private DialStyle fetchDialStyle(final String dialStyleId) throws GeneratedStormClientException {
        if (dialStyleId == null) {
            return BuiltInDialStyles.getDefault();
        }

        DialStyle result;
        try {
            result = BuiltInDialStyles.valueOf(dialStyleId).dialStyle;
        } catch (IllegalArgumentException e) {
            try {
                result = stormClient.dialstyles().get(dialStyleId);
            } catch (GeneratedStormClientException e2) {
                LOGGER.error("Unable to fetch dial style {} from Relay while generating list of meetings to show on Polycom endpoint", dialStyleId, e2);
                throw e2;
            }
        }
        return result;
    }

    private void onPollEndpointWithPushDisabled(final Endpoint endpoint) {
        try {
            LOGGER.info("Endpoint {} tried to poll the Listener Service for calendars, but its provisioning in Relay has been set to disable calendar push. Now disabling the endpoint's calendar polling.", endpoint.getId());
            // Clearing the push mode on the local endpoint object before dispatching is what the
            // pushed update carries. The meetings and dial style are passed as null.
            endpoint.setCalendarPushMode(null);
            final Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);
            dispatcher.pushMeetings(endpoint, null, null, false);
        } catch (ListenerServiceException.ExternalSystemException | ListenerServiceException.UnknownControlProtocol e) {
            // Nothing is retried here. The next poll from the same endpoint reaches this method
            // again and makes another attempt.
            LOGGER.error("Unable to disable calendar polling on Endpoint {}, will try again on next calendar poll.", endpoint.getId(), e);
        }
    }

    protected boolean isUserAuthorized(UserDetails user, String endpointId) {
        // Matching is exact and case-sensitive.
        return user.getUsername().equals(endpointId);
    }
}
