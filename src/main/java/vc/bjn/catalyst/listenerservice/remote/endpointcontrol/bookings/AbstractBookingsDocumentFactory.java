package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Builds the XML documents that give a device its bookings: the meetings on its calendar, with
 * their titles, times and dial strings.
 */
public abstract class AbstractBookingsDocumentFactory {

    /**
     * Timestamps in UTC, to the second, e.g. 2026-12-14T15:00:00Z.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

    /**
     * The texts a device shows, from strings.properties.
     */
    protected final ResourceBundle strings = ResourceBundle.getBundle("strings");

    /**
     * The document of the bookings of an endpoint, each meeting with a dial string by the dial
     * style.
     */
    public abstract Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
            int startBufferDurationSeconds);

    /**
     * A new empty namespace-aware document.
     */
    protected Document createDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // The failure lies in the parser setup, not in any input, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The title the device shows; a placeholder for a meeting without one.
     */
    protected String getTitle(Meeting meeting) {
        // hasText sends a null, empty or whitespace-only title to the placeholder. A missing key
        // in strings.properties throws MissingResourceException.
        return StringUtils.hasText(meeting.getTitle()) ? meeting.getTitle()
                : strings.getString("calendar.bookings.title.none");
    }

    protected String getTimestamp(DateTime dateTime) {
        // In UTC, without milliseconds: 16:00:00.250 at +01:00 prints as 15:00:00Z.
        return TIMESTAMP_FORMAT.print(dateTime);
    }

    /**
     * The meeting's cluster; PROD when it has none.
     */
    protected Cluster getCluster(Meeting meeting) {
        // A meeting without a cluster is dialled on PROD.
        return meeting.getCluster() == null ? Cluster.PROD : meeting.getCluster();
    }

    /**
     * The dial string of the meeting by the dial style, to the cluster's SIP address for a SIP
     * endpoint, else to its H.323 address.
     */
    protected String getDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
        // One flag decides both the dial string's form and which of the cluster's addresses it
        // gets.
        boolean sip = SignalingProtocol.getForEndpoint(endpoint, false, false, true);
        Cluster cluster = getCluster(meeting);
        return dialStyle.getDialString(sip, meeting.getMeetingId(), meeting.getPasscode(),
                sip ? cluster.getSipAddress() : cluster.getH323Address());
    }
}
