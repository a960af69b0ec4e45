package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.hdx.HdxStandIn;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.ServiceContexts;
import vc.bjn.catalyst.listenerservice.listener.LocalHostResolver;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

class PolycomHttpHdxDispatcherTest {
    private static HdxStandIn hdx;
    private static HdxStandIn vsx;
    private static AnnotationConfigApplicationContext context;
    private static Dispatchers dispatchers;
    /**
     * Kept because the calendar push must name the higher of the two server ports; for example,
     * ports 40100 and 40200 give a calendarserver ending in ":40200".
     */
    private static int highestServerPort;

    @BeforeAll
    static void start() throws Exception {
        // Both devices accept only admin/secret, and tests never assume a device port: they always
        // read it back through getPort().
        hdx = new HdxStandIn(0, "admin", "secret", "hdx");
        vsx = new HdxStandIn(0, "admin", "secret", "vsx");
        // Both ports are found before the context starts, because they are passed in as the
        // comma-separated property http.server.ports.
        int port1 = ServiceContexts.freePort();
        int port2 = ServiceContexts.freePort();
        highestServerPort = Math.max(port1, port2);
        context = ServiceContexts.start("http.server.ports=" + port1 + "," + port2);
        dispatchers = context.getBean(Dispatchers.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        hdx.stop();
        vsx.stop();
    }

    /**
     * Every endpoint logs in as "admin", as both devices expect, so the password argument alone
     * decides whether login works: "secret" passes and "wrong" gets a 401 further down.
     */
    private static Endpoint endpoint(String id, int port, String password) {
        Endpoint endpoint = new Endpoint();
        endpoint.setId(id);
        endpoint.setControlProtocol(ControlProtocol.POLYCOM_HTTP_HDX);
        endpoint.setAddress("127.0.0.1");
        endpoint.setPort(port);
        endpoint.setUsername("admin");
        endpoint.setPassword(password);
        return endpoint;
    }

    @Test
    void dialMuteAndHangUp() throws Exception {
        // The signaling protocol is set before getForEndpoint, and the dial target must reach the
        // device exactly as given.
        Endpoint endpoint = endpoint("room-1", hdx.getPort(), "secret");
        endpoint.setSignalingProtocol(SignalingProtocol.SIP);
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);

        dispatcher.dial(endpoint, "111222@bridge.example");
        assertEquals("111222@bridge.example", hdx.getCallTo());
        assertTrue(dispatcher.isCallActive(endpoint));

        // The mute state is read back after each set, so both directions of the round trip are
        // checked.
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.isMicrophoneMuted(endpoint));
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.isMicrophoneMuted(endpoint));

        dispatcher.hangUp(endpoint);
        assertFalse(dispatcher.isCallActive(endpoint));
    }

    @Test
    void vsxMuteStateComesFromTheNearVideoPage() throws Exception {
        // This endpoint has no signaling protocol and targets the device built in "vsx" mode; only
        // the mute round trip is checked here.
        Endpoint endpoint = endpoint("room-2", vsx.getPort(), "secret");
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);

        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.isMicrophoneMuted(endpoint));
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.isMicrophoneMuted(endpoint));
    }

    @Test
    void calendarPushPostsThisServiceAndTheCalendarUserOrOnlyTheDisabledFlag() throws Exception {
        Endpoint endpoint = endpoint("room-3", hdx.getPort(), "secret");
        endpoint.setCalendarPushMode(CalendarPushMode.ENABLED);
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);

        // With null meetings, pushMeetings still returns true, and the device records the form it
        // was sent.
        assertTrue(dispatcher.pushMeetings(endpoint, null, null, false));
        Map<String, String> form = hdx.getLastCalendarForm();
        assertEquals("on", form.get("calendarenable"));
        // The server field is the resolved local host address, a colon and the higher server port,
        // such as "host:40200".
        assertEquals(LocalHostResolver.resolveLocalHost().getHostAddress() + ":" + highestServerPort,
                form.get("calendarserver"));
        assertEquals("room-3", form.get("calendaruser"));
        // The calendar password must equal the one UserDetailsService gives for the endpoint id,
        // so the device's credentials match the service's own user store.
        assertEquals(context.getBean(UserDetailsService.class).loadUser("room-3", "any").getPassword(),
                form.get("calendarpassword"));
        assertEquals("room-3@endpoints.relay.example", form.get("calendarmailbox"));
        // Only the shape is checked: exactly 15 ASCII letters, not a fixed value.
        assertTrue(form.get("calendardomain").matches("[A-Za-z]{15}"));

        // Without a push mode, the form must hold calendarenable=off and no other key, since
        // Map.of equality rejects any extra field.
        endpoint.setCalendarPushMode(null);
        assertTrue(dispatcher.pushMeetings(endpoint, null, null, false));
        assertEquals(Map.of("calendarenable", "off"), hdx.getLastCalendarForm());
    }

    @Test
    void deviceFailuresBecomeExternalSystemExceptions() throws Exception {
        // A freshly found free port has no listener, so the first request cannot connect.
        Endpoint down = endpoint("room-down", ServiceContexts.freePort(), "secret");
        ListenerServiceException.ExternalSystemException unreachable = assertThrows(
                ListenerServiceException.ExternalSystemException.class,
                () -> dispatchers.getForEndpoint(down).isCallActive(down));
        // The exact class is compared so that a subclass such as IncorrectlyProvisioned would fail
        // this case.
        assertEquals(ListenerServiceException.ExternalSystemException.class, unreachable.getClass());
        // The request text shows that isCallActive reads /systemstatus.xml with a GET, and no
        // response is kept because none arrived.
        assertTrue(unreachable.getRequest().startsWith("GET http://127.0.0.1:" + down.getPort() + "/systemstatus.xml"));
        assertNull(unreachable.getResponse());

        // The right user with a wrong password must become IncorrectlyProvisioned, carrying the
        // HTTP 401 response.
        Endpoint wrongLogin = endpoint("room-1", hdx.getPort(), "wrong");
        ListenerServiceException.IncorrectlyProvisioned refused = assertThrows(
                ListenerServiceException.IncorrectlyProvisioned.class,
                () -> dispatchers.getForEndpoint(wrongLogin).isCallActive(wrongLogin));
        assertTrue(refused.getResponse().startsWith("HTTP 401"));
        // The recorded request text must not contain either password.
        assertFalse(refused.getRequest().contains("secret") || refused.getRequest().contains("wrong"));
        assertThrows(ListenerServiceException.IncorrectlyProvisioned.class,
                () -> dispatchers.getForEndpoint(wrongLogin).pushMeetings(wrongLogin, null, null, false));

        // A third device in "other" mode returns a status page, yet isCallActive still fails, and
        // the page body is kept in the exception.
        HdxStandIn other = new HdxStandIn(0, "admin", "secret", "other");
        try {
            Endpoint noCallState = endpoint("room-4", other.getPort(), "secret");
            ListenerServiceException.IncorrectlyProvisioned missing = assertThrows(
                    ListenerServiceException.IncorrectlyProvisioned.class,
                    () -> dispatchers.getForEndpoint(noCallState).isCallActive(noCallState));
            assertTrue(missing.getResponse().contains("<SystemStatus>"));
        } finally {
            other.stop();
        }

        // A non-HDX control protocol is rejected by getForEndpoint itself, before any request
        // reaches the device.
        Endpoint tandberg = endpoint("room-5", hdx.getPort(), "secret");
        tandberg.setControlProtocol(ControlProtocol.TANDBERG_HTTP);
        assertThrows(ListenerServiceException.UnknownControlProtocol.class, () -> dispatchers.getForEndpoint(tandberg));
    }
}
