/*
 * Builds XML documents shaped like Exchange Web Services FindItem and GetItem responses that
 * describe the meetings booked on one endpoint. createBookingsSummary lists only an item ID per
 * meeting, while createBookings emits full calendar items: subject, times, organizer and, for
 * meetings that carry a meeting ID, online-meeting properties holding a web link and a dial
 * string. Item IDs join the meeting's instance ID with the endpoint ID, and the static parsers
 * split such an ID back into its two parts. createDocument, getTitle, getTimestamp, getCluster and
 * strings are inherited from AbstractBookingsDocumentFactory.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsDocumentFactory;

/**
 * Registered as a Spring bean only while the "default" profile is active.
 */
@Component
@Profile("default")
public class PolycomBookingsDocumentFactory extends AbstractBookingsDocumentFactory {
	/**
	 * Used only to report a web meeting client link that could not be built.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PolycomBookingsDocumentFactory.class);

	/**
	 * Envelope elements such as the response, message and response code use this messages
	 * namespace; calendar item contents use NS_TYPES.
	 */
	public static final String NS_MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	public static final String NS_TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	/**
	 * Used with matches(), so the whole ID must fit; each part must be one or more word characters
	 * (letters, digits, underscore), so for example an ID whose instance part contains a hyphen
	 * does not match.
	 */
	private static final Pattern ITEM_ID_PATTERN = Pattern.compile("meeting\\+(?<meetingId>\\w+)\\/endpoint\\+(?<endpointId>\\w+)");

	/**
	 * Returns the FindItem-style summary; TotalItemsInView is meetings.size() and
	 * IncludesLastItemInRange is always true, so the list is presented as one complete page. An
	 * empty list yields a count of 0 and an empty Items element.
	 */
	public Document createBookingsSummary(Endpoint endpoint, List<Meeting> meetings) {
		Document document = createDocument();
		Element findItemResponse = document.createElementNS(NS_MESSAGES, "FindItemResponse");
		document.appendChild(findItemResponse);

		Element responseMessages = document.createElementNS(NS_MESSAGES, "ResponseMessages");
		findItemResponse.appendChild(responseMessages);

		Element findItemResponseMessage = document.createElementNS(NS_MESSAGES, "FindItemResponseMessage");
		responseMessages.appendChild(findItemResponseMessage);
		findItemResponseMessage.setAttribute("ResponseClass", "Success");

		Element responseCode = document.createElementNS(NS_MESSAGES, "ResponseCode");
		findItemResponseMessage.appendChild(responseCode);
		responseCode.setTextContent("NoError");

		Element rootFolder = document.createElementNS(NS_MESSAGES, "RootFolder");
		findItemResponseMessage.appendChild(rootFolder);
		rootFolder.setAttribute("TotalItemsInView", String.valueOf(meetings.size()));
		rootFolder.setAttribute("IncludesLastItemInRange", String.valueOf(true));

		Element items = document.createElementNS(NS_TYPES, "Items");
		rootFolder.appendChild(items);

		// Items appear in the same order as the given list.
		for (Meeting meeting : meetings)
			items.appendChild(createSummaryCalendarItem(document, endpoint, meeting));

		return document;
	}

	@Override
	public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, int startBufferDurationSeconds) {
		Document document = createDocument();
		Element getItemResponse = document.createElementNS(NS_MESSAGES, "GetItemResponse");
		document.appendChild(getItemResponse);

		Element responseMessages = document.createElementNS(NS_MESSAGES, "ResponseMessages");
		getItemResponse.appendChild(responseMessages);

		Element getItemResponseMessage = document.createElementNS(NS_MESSAGES, "GetItemResponseMessage");
		responseMessages.appendChild(getItemResponseMessage);
		getItemResponseMessage.setAttribute("ResponseClass", "Success");

		Element responseCode = document.createElementNS(NS_MESSAGES, "ResponseCode");
		getItemResponseMessage.appendChild(responseCode);
		responseCode.setTextContent("NoError");

		Element items = document.createElementNS(NS_MESSAGES, "Items");
		getItemResponseMessage.appendChild(items);

		for (Meeting meeting : meetings)
			items.appendChild(createDetailedCalendarItem(document, endpoint, dialStyle, meeting));

		return document;
	}

	/**
	 * A summary item carries only its ItemId, with an empty ChangeKey, which is enough for a
	 * client to request the detailed item later.
	 */
	private Element createSummaryCalendarItem(Document document, Endpoint endpoint, Meeting meeting) {
		Element calendarItem = document.createElementNS(NS_TYPES, "CalendarItem");

		// Item ID
		Element itemId = document.createElementNS(NS_TYPES, "ItemId");
		calendarItem.appendChild(itemId);
		itemId.setAttribute("Id", generateItemId(meeting, endpoint));
		itemId.setAttribute("ChangeKey", "");

		return calendarItem;
	}

	/**
	 * Fills a detailed item; element order follows the calls below, and the online-meeting parts
	 * are added only when the meeting has a meeting ID.
	 */
	private Element createDetailedCalendarItem(Document document, Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
		Element calendarItem = document.createElementNS(NS_TYPES, "CalendarItem");

		// Item ID
		Element responseItemId = document.createElementNS(NS_TYPES, "ItemId");
		calendarItem.appendChild(responseItemId);
		responseItemId.setAttribute("Id", generateItemId(meeting, endpoint));
		responseItemId.setAttribute("ChangeKey", "");

		// Subject
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "Subject")).setTextContent(getTitle(meeting));

		// Start and end times
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "Start")).setTextContent(getTimestamp(meeting.getStartTime()));
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "End")).setTextContent(getTimestamp(meeting.getEndTime()));
		// Duration is the ISO-8601 period between start and end, e.g. a meeting from 10:00 to
		// 11:30 prints as "PT1H30M".
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "Duration")).setTextContent(ISOPeriodFormat.standard().print(new Period(meeting.getStartTime(), meeting.getEndTime())));

		calendarItem.appendChild(document.createElementNS(NS_TYPES, "ItemClass")).setTextContent("IPM.Appointment");
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "Sensitivity")).setTextContent("Normal");
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsCancelled")).setTextContent(String.valueOf(false));
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsRecurring")).setTextContent(String.valueOf(false));
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "CalendarItemType")).setTextContent("Single");

		// Body
		Element calendarItemBody = document.createElementNS(NS_TYPES, "Body");
		calendarItem.appendChild(calendarItemBody);
		calendarItemBody.setAttribute("BodyType", "Text");

		// Organizer
		Element organizer = document.createElementNS(NS_TYPES, "Organizer");
		calendarItem.appendChild(organizer);
		organizer.appendChild(createMailboxEl(document, meeting.getOrganizer()));

		// Required attendees
		Element requiredAttendees = document.createElementNS(NS_TYPES, "RequiredAttendees");
		calendarItem.appendChild(requiredAttendees);

		String location;
		// A meeting counts as online only when its meeting ID contains non-whitespace text;
		// otherwise no extended properties or attendee are written and the location is the
		// endpoint name.
		boolean isBlueJeansMeeting = StringUtils.hasText(meeting.getMeetingId());
		if (isBlueJeansMeeting) {
			String onlineMeetingConfLink = getDialString(endpoint, dialStyle, meeting);
			String onlineMeetingExternalLink = getWebMeetingClientLink(meeting);
			// For RealPresence Debut endpoints the location is the full dial string; every other
			// endpoint gets the localized location string.
			if (endpoint.getControlProtocol() == ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT) {
				// RealPresence Debut endpoints get the dial string as the location
				location = onlineMeetingConfLink;
			} else {
				location = strings.getString("calendar.bookings.location.blue_jeans");
			}

			// Mark BlueJeans meetings as online meetings
			Element onlineMeetingExternalLinkEl = document.createElementNS(NS_TYPES, "ExtendedProperty");
			calendarItem.appendChild(onlineMeetingExternalLinkEl);
			Element extendedFieldUri = document.createElementNS(NS_TYPES, "ExtendedFieldURI");
			onlineMeetingExternalLinkEl.appendChild(extendedFieldUri);
			extendedFieldUri.setAttribute("DistinguishedPropertySetId", "PublicStrings");
			extendedFieldUri.setAttribute("PropertyName", "OnlineMeetingExternalLink");
			extendedFieldUri.setAttribute("PropertyType", "String");
			Element extendedPropertyValue = document.createElementNS(NS_TYPES, "Value");
			onlineMeetingExternalLinkEl.appendChild(extendedPropertyValue);
			extendedPropertyValue.setTextContent(onlineMeetingExternalLink);

			Element onlineMeetingConfLinkEl = document.createElementNS(NS_TYPES, "ExtendedProperty");
			calendarItem.appendChild(onlineMeetingConfLinkEl);
			extendedFieldUri = document.createElementNS(NS_TYPES, "ExtendedFieldURI");
			onlineMeetingConfLinkEl.appendChild(extendedFieldUri);
			extendedFieldUri.setAttribute("DistinguishedPropertySetId", "PublicStrings");
			extendedFieldUri.setAttribute("PropertyName", "OnlineMeetingConfLink");
			extendedFieldUri.setAttribute("PropertyType", "String");
			extendedPropertyValue = document.createElementNS(NS_TYPES, "Value");
			onlineMeetingConfLinkEl.appendChild(extendedPropertyValue);
			extendedPropertyValue.setTextContent(onlineMeetingConfLink);

			// A single required attendee, named with the same localized location string, is added
			// with an accepted response.
			Element attendee = document.createElementNS(NS_TYPES, "Attendee");
			requiredAttendees.appendChild(attendee);
			attendee.appendChild(createMailboxEl(document, strings.getString("calendar.bookings.location.blue_jeans")));
			attendee.appendChild(document.createElementNS(NS_TYPES, "ResponseType")).setTextContent("Accept");
		} else {
			// Just show the endpoint name as the location
			location = endpoint.getName();
		}

		// IsMeeting is always true, while IsOnlineMeeting mirrors whether a meeting ID was
		// present.
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsMeeting")).setTextContent(String.valueOf(true));
		calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsOnlineMeeting")).setTextContent(String.valueOf(isBlueJeansMeeting));

		calendarItem.appendChild(document.createElementNS(NS_TYPES, "Location")).setTextContent(location);
		return calendarItem;
	}

	/**
	 * Builds a Mailbox with the given display name, an empty email address and SMTP as routing
	 * type.
	 */
	private Element createMailboxEl(Document document, String name) {
		Element mailbox = document.createElementNS(NS_TYPES, "Mailbox");
		mailbox.appendChild(document.createElementNS(NS_TYPES, "Name")).setTextContent(name);
		mailbox.appendChild(document.createElementNS(NS_TYPES, "EmailAddress")).setTextContent("");
		mailbox.appendChild(document.createElementNS(NS_TYPES, "RoutingType")).setTextContent("SMTP");
		return mailbox;
	}

	@Override
	protected String getDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
		String bareDialString = super.getDialString(endpoint, dialStyle, meeting);
		String signalingProtocol= SignalingProtocol.getForEndpoint(endpoint,"","h323:","sip:");
		String dialString;
		if (endpoint.getControlProtocol() == ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT)
			dialString = "video number:" + bareDialString;
		else
			dialString = "conf:" + signalingProtocol + bareDialString;
		return dialString;
	}

	private String getWebMeetingClientLink(Meeting meeting) {
		String host = getCluster(meeting).getWebMeetingClientAddress();
		try {
			UriBuilder uriBuilder = UriBuilder.fromUri(new URI("https", null, host, -1, null, null, null));
			uriBuilder.path(meeting.getMeetingId());
			if (StringUtils.hasText(meeting.getPasscode()))
				uriBuilder.path(meeting.getPasscode());
			return uriBuilder.build().toString();
		} catch (URISyntaxException e) {
			LOGGER.warn("Invalid web meeting client link, omitting from GetItemResponse (host = {}, meetingId = {})", host, meeting.getMeetingId());
			return "";
		}
	}

	/**
	 * Example: instance ID 42 and endpoint ID 7 give "meeting+42/endpoint+7", which
	 * ITEM_ID_PATTERN splits back into "42" and "7".
	 */
	public static String generateItemId(Meeting meeting, Endpoint endpoint) {
		return "meeting+" + meeting.getInstanceId() + '/' + "endpoint+" + endpoint.getId();
	}

	/**
	 * Returns the part after "meeting+", or null when the ID does not fully match the pattern.
	 */
	public static String itemIdToMeetingId(String itemId) {
		Matcher matcher = ITEM_ID_PATTERN.matcher(itemId);
		if (matcher.matches())
			return matcher.group("meetingId");
		return null;
	}

	/**
	 * Returns the part after "endpoint+", or null when the ID does not fully match the pattern.
	 */
	public static String itemIdToEndpointId(String itemId) {
		Matcher matcher = ITEM_ID_PATTERN.matcher(itemId);
		if (matcher.matches())
			return matcher.group("endpointId");
		return null;
	}
}
