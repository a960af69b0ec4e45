package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.exchange.EwsStandIn;
import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.listenerservice.ServiceContexts;

/**
 * Polling through the service's context against the EWS stand-in and its sample data file.
 */
class ExchangeCalendarPollingTest {

    /**
     * Static and never cleared, so it holds messages from every context this class starts; checks
     * use contains or anyMatch.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static EwsStandIn exchange;

    @BeforeAll
    static void startExchange() throws Exception {
        exchange = EwsStandIn.start(new File("stubs/exchange-calendars.json"), 0);
        org.apache.log4j.Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                LOG.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    @AfterAll
    static void stopExchange() {
        exchange.stop();
    }

    @Test
    void pollGivesEachEndpointsEventsOrItsFailure() throws Exception {
        try (AnnotationConfigApplicationContext context = startService("Reader-pass-1")) {
            assertTrue(LOG.contains("Connected to Exchange server " + exchange.getUri()), LOG.toString());
            // Three readable calendars, one of them a folder path kept percent-encoded, then an
            // unknown mailbox and one the account may not read.
            final Map<String, CalendarDownloadResult> results = context.getBean(ExchangeCalendarPollingService.class).pollForUpdates(endpoints(
                    "board-room@example.test", "\\Facilities\\Room%20%235", "lobby@example.test", "nobody@example.test", "ceo-office@example.test"));

            // The cancelled item and the one beyond the window are left out
            final List<CalendarEvent> room = sorted(results.get("board-room@example.test"));
            assertEquals(2, room.size());
            // 33 * 60 minutes past today's UTC midnight is 09:00 UTC tomorrow; the meeting ends an
            // hour later.
            assertEvent(room.get(0), "Quarterly review", "Figures for Q3, dial in from the board room.", 33 * 60, 34 * 60, MeetingVisibility.VISIBLE);
            assertEquals("Ada Example", room.get(0).getOrganizer());
            assertEquals("Board room", room.get(0).getLocation());
            assertTrue(room.get(0).getAcceptedEndpoints().contains("board-room@example.test"));
            // A private item keeps its times but not its details
            assertEvent(room.get(1), null, null, 35 * 60, 35 * 60 + 30, MeetingVisibility.PRIVATE);
            assertNull(room.get(1).getOrganizer());

            final List<CalendarEvent> folder = sorted(results.get("\\Facilities\\Room%20%235"));
            assertEquals(1, folder.size());
            // 32 * 60 to 32 * 60 + 10 is 08:00 to 08:10 UTC tomorrow.
            assertEvent(folder.get(0), "Team stand-up", "Daily, ten minutes.", 32 * 60, 32 * 60 + 10, MeetingVisibility.VISIBLE);

            // Times keep the zone Exchange names, or the one they came in where Joda doesn't know
            // the name; an item whose body can't be read is left out
            final List<CalendarEvent> lobby = sorted(results.get("lobby@example.test"));
            assertEquals(1, lobby.size());
            assertEvent(lobby.get(0), "Visitors", "Sign in at the desk.", 33 * 60, 34 * 60, MeetingVisibility.VISIBLE);
            // assertEvent compares instants only, so the zones are checked here.
            assertEquals(DateTimeZone.forID("Europe/Berlin"), lobby.get(0).getStartTime().getZone());
            assertEquals(DateTimeZone.UTC, lobby.get(0).getEndTime().getZone());

            // An unknown mailbox, and one the account may not read, fail alone
            for (String failing : new String[]{"nobody@example.test", "ceo-office@example.test"}) {
                final CalendarDownloadResult result = results.get(failing);
                // Each failing id still has its own result, beside the successful ones.
                assertEquals(DownloadStatus.FAIL, result.getStatus());
                assertEquals("SchedulingFailed", result.getErrorResult().getType());
                assertEquals(EventSource.EXTERNAL, result.getErrorResult().getSource());
            }
        }
    }

    @Test
    void wrongCredentialsAreLoggedAtStartAndTheServiceStillStarts() throws Exception {
        try (AnnotationConfigApplicationContext context = startService("wrong password")) {
            // The login check at start fails with a transport 401, yet the context is built and
            // polls return FAIL.
            assertTrue(LOG.stream().anyMatch(line -> line.startsWith("Exchange login failed for email calendar-reader (Transport error: 401")), LOG.toString());
            final Map<String, CalendarDownloadResult> results = context.getBean(ExchangeCalendarPollingService.class)
                    .pollForUpdates(endpoints("board-room@example.test"));
            assertEquals(DownloadStatus.FAIL, results.get("board-room@example.test").getStatus());
        }
    }

    /**
     * The service as the program starts it, pointed at the stand-in's account.
     */
    private static AnnotationConfigApplicationContext startService(String password) throws Exception {
        // The HTTP server binds any free port; the password goes in encrypted with the username's
        // bytes.
        return ServiceContexts.start("http.server.ports=0",
                "calendar.exchange.soapUri=" + exchange.getUri(),
                "calendar.exchange.username=calendar-reader",
                "calendar.exchange.password=" + new AesSecretKeyPasswordEncrypter().encrypt(password, "calendar-reader".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Id, name and calendar id are the same string, and the results map is keyed by it.
     */
    private static List<Endpoint> endpoints(String... calendarIds) {
        final List<Endpoint> endpoints = new ArrayList<>();
        for (String calendarId : calendarIds) {
            final Endpoint endpoint = new Endpoint();
            endpoint.setId(calendarId);
            endpoint.setName(calendarId);
            endpoint.setCalendarId(calendarId);
            endpoints.add(endpoint);
        }
        return endpoints;
    }

    /**
     * Asserts SUCCESS first, then sorts a copy so the result's own collection is left as it was.
     */
    private static List<CalendarEvent> sorted(CalendarDownloadResult result) {
        assertEquals(DownloadStatus.SUCCESS, result.getStatus());
        final List<CalendarEvent> events = new ArrayList<>(result.getEvents());
        // Joda's compareTo orders by instant, whatever the zone of each time.
        events.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        return events;
    }

    /**
     * Times are minutes from the start of today in UTC, as the data file gives them.
     */
    private static void assertEvent(CalendarEvent event, String title, String description, int startMinutes, int endMinutes, MeetingVisibility visibility) {
        // Today's UTC midnight in epoch milliseconds: a start of 1980 minutes expects today plus
        // 118,800,000.
        final long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(title, event.getTitle());
        assertEquals(description, event.getDescription());
        // The long literal makes the product long; in int it would overflow past 35,791 minutes.
        assertEquals(today + startMinutes * 60_000L, event.getStartTime().getMillis());
        assertEquals(today + endMinutes * 60_000L, event.getEndTime().getMillis());
        assertEquals(visibility, event.getVisibility());
    }
}
