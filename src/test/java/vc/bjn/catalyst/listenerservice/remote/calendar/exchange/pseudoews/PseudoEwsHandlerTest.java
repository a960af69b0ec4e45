package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.pseudoews;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.hdx.HdxStandIn;
import stubs.storm.StormApiStandIn;
import vc.bjn.catalyst.listenerservice.ServiceContexts;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * Devices fetch their bookings from the running service's /EWS/Exchange.asmx with NTLM, the
 * meetings coming from the Storm REST API stand-in.
 */
class PseudoEwsHandlerTest {
    /**
     * The %s is the SOAP body; the s, m and t prefixes bind the SOAP envelope and the EWS messages
     * and types namespaces.
     */
    private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><s:Body>%s</s:Body></s:Envelope>";

    private static HdxStandIn hdx;
    private static StormApiStandIn storm;
    private static AnnotationConfigApplicationContext context;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        hdx = new HdxStandIn(0, "admin", "secret", "hdx");
        String device = "\"controlProtocol\": \"POLYCOM_HTTP_HDX\", \"address\": \"127.0.0.1\", \"port\": " + hdx.getPort()
                + ", \"username\": \"admin\", \"password\": \"secret\"";
        File data = File.createTempFile("storm", ".json");
        data.deleteOnExit();
        // Written with single quotes to stay readable in Java and turned into double quotes before
        // DEVICE is replaced, so no value may hold an apostrophe. sip1 and h1 have push enabled,
        // off1 has no push mode, and only h1 names dial style ds.
        Files.writeString(data.toPath(), ("{'login': {'username': 'guest', 'password': 'guest'},"
                + " 'endpoints': [{'id': 'sip1', 'calendarPushMode': 'ENABLED', 'signalingProtocol': 'SIP', DEVICE},"
                + "  {'id': 'h1', 'calendarPushMode': 'ENABLED', 'signalingProtocol': 'H323', 'dialStyle': 'ds', DEVICE},"
                + "  {'id': 'off1', 'signalingProtocol': 'SIP', DEVICE}],"
                + " 'dialStyles': [{'id': 'ds', 'h323Pattern': '{meetingId}#{passcode}@{address}', 'sipPattern': '{meetingId}'}],"
                + " 'meetings': [{'id': 'a', 'title': 'Planning', 'meetingId': '111222', 'passcode': '3344', 'cluster': 'PROD',"
                + "   'startTime': '2026-12-14T15:00:00Z', 'endTime': '2026-12-14T16:30:00Z', 'endpointIds': ['sip1', 'off1']},"
                + "  {'id': 'b', 'title': 'Review', 'meetingId': '555666', 'startTime': '2026-12-15T09:00:00Z',"
                + "   'endTime': '2026-12-15T10:00:00Z', 'endpointIds': ['sip1', 'h1']},"
                + "  {'id': 'c', 'title': 'Board', 'meetingId': '777888', 'passcode': '9900', 'cluster': 'STAGE',"
                + "   'startTime': '2026-12-16T13:00:00Z', 'endTime': '2026-12-16T14:00:00Z', 'endpointIds': ['h1']}]}")
                .replace('\'', '"').replace("DEVICE", device));
        storm = new StormApiStandIn(0, data);
        // Kept to build the request URL in post.
        port = ServiceContexts.freePort();
        context = ServiceContexts.start("api.uri=http://127.0.0.1:" + storm.getPort() + "/api/",
                "http.server.ports=" + port);
    }

    @AfterAll
    static void stop() {
        context.close();
        storm.stop();
        hdx.stop();
    }

    @Test
    void findItemThenGetItemGiveTheDevicesMeetings() throws Exception {
        Document found = post("sip1", findItem("sip1@endpoints.relay.example"), 200);
        List<String> ids = attributes(found, "ItemId", "Id");
        // Ids take the form meeting+id/endpoint+id; sip1 is in meetings a and b, not c.
        assertEquals(List.of("meeting+a/endpoint+sip1", "meeting+b/endpoint+sip1"), ids);

        // The found ids go back in GetItem, as a device would send them.
        Document items = post("sip1", getItem(ids.toArray(new String[0])), 200);
        assertEquals(List.of("Planning", "Review"), texts(items, "Subject"));
        assertEquals(List.of("2026-12-14T15:00:00Z", "2026-12-15T09:00:00Z"), texts(items, "Start"));
        assertEquals(List.of("2026-12-14T16:30:00Z", "2026-12-15T10:00:00Z"), texts(items, "End"));
        // per meeting: the web link, then the dial string (b has no cluster: PROD, and no passcode)
        assertEquals(List.of("https://meetings.example/111222/3344", "conf:sip:111222.3344@sip.video.example",
                "https://meetings.example/555666", "conf:sip:555666@sip.video.example"), texts(items, "Value"));

        // Without a mailbox in FindItem the user's own; its dial style comes from Storm.
        ids = attributes(post("h1", findItem(null), 200), "ItemId", "Id");
        // h1 is in meetings b and c, returned in start order.
        items = post("h1", getItem(ids.toArray(new String[0])), 200);
        assertEquals(List.of("Review", "Board"), texts(items, "Subject"));
        // c follows the H.323 pattern meetingId#passcode@address with the STAGE cluster's hosts;
        // b, with no passcode, has no '#'.
        assertEquals(List.of("https://meetings.example/555666", "conf:h323:555666@video.example",
                "https://a.meetings.example/777888/9900", "conf:h323:777888#9900@a.video.example"), texts(items, "Value"));
    }

    @Test
    void anotherEndpointsBookingsAreRefused() throws Exception {
        // sip1 asks for h1's mailbox; post returns null for a non-200 status without reading a
        // body.
        post("sip1", findItem("h1@endpoints.relay.example"), 401);
        // An item id naming h1 is refused as well.
        post("sip1", getItem("meeting+c/endpoint+h1"), 401);
        // h1's meeting under sip1's own id gives nothing.
        assertEquals(List.of(), texts(post("sip1", getItem("meeting+c/endpoint+sip1"), 200), "Subject"));
    }

    @Test
    void emptyAnswersWhenPushIsOffOrStormFails() throws Exception {
        // off1 has no calendarPushMode in the data.
        Document found = post("off1", findItem(null), 200);
        assertEquals(List.of("0"), attributes(found, "RootFolder", "TotalItemsInView"));
        assertEquals(Map.of("calendarenable", "off"), hdx.getLastCalendarForm());

        // unknown to Storm: 404 there
        assertEquals(List.of("0"), attributes(post("ghost", findItem(null), 200), "RootFolder", "TotalItemsInView"));
    }

    /**
     * A null mailbox leaves out the Mailbox element, so the handler uses the requester's own.
     */
    private static String findItem(String mailbox) {
        return String.format(ENVELOPE, "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "</m:ItemShape><m:ParentFolderIds><t:DistinguishedFolderId Id=\"calendar\">"
                + (mailbox == null ? "" : "<t:Mailbox><t:EmailAddress>" + mailbox + "</t:EmailAddress></t:Mailbox>")
                + "</t:DistinguishedFolderId></m:ParentFolderIds></m:FindItem>");
    }

    /**
     * One ItemId element per id, in the order given.
     */
    private static String getItem(String... ids) {
        StringBuilder itemIds = new StringBuilder();
        for (String id : ids) {
            itemIds.append("<t:ItemId Id=\"").append(id).append("\"/>");
        }
        return String.format(ENVELOPE, "<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape></m:ItemShape>"
                + "<m:ItemIds>" + itemIds + "</m:ItemIds></m:GetItem>");
    }

    /** POSTs a SOAP request as the endpoint's calendar user (NTLM), expecting a status. */
    private static Document post(String user, String soap, int expectedStatus) throws Exception {
        // The password is read from the service's own user store for whatever endpoint is named,
        // even one unknown to Storm.
        String password = context.getBean(UserDetailsService.class).loadUser(user, "").getPassword();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/EWS/Exchange.asmx")
                .openConnection();
        connection.setAuthenticator(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password.toCharArray());
            }
        });
        // setDoOutput makes the request a POST with the SOAP text as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(soap.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode runs the whole NTLM exchange through the authenticator and returns the
        // last status.
        assertEquals(expectedStatus, connection.getResponseCode());
        if (expectedStatus != 200) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing lets texts and attributes match elements by local name under any
        // prefix.
        factory.setNamespaceAware(true);
        try (InputStream in = connection.getInputStream()) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /**
     * Text of every element with this local name, in any namespace, in document order.
     */
    private static List<String> texts(Document document, String localName) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    private static List<String> attributes(Document document, String localName, String attribute) {
        List<String> values = new ArrayList<>();
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            // getAttribute gives an empty string where the attribute is missing.
            values.add(((Element) nodes.item(i)).getAttribute(attribute));
        }
        return values;
    }
}
