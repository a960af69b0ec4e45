package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.hdx.HdxStandIn;
import stubs.storm.CommandSender;
import vc.bjn.catalyst.listenerservice.ServiceContexts;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;

/**
 * Commands through this machine's RabbitMQ (Web-STOMP, management API) to the service as the
 * program starts it, and to the HDX stand-in.
 */
class WebStompCommandsTest {
    /**
     * The queue the service consumes from, given to it as ws.queue and used by the sender.
     */
    private static final String QUEUE = "listener.commands-test";
    private static final String BROKER_API = "http://127.0.0.1:15672/api/connections";
    private static final String GUEST = "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8));
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Thread-safe list: the appender runs on the service's threads while tests read it.
     */
    private static final List<LoggingEvent> HANDLER_LOG = new CopyOnWriteArrayList<>();

    private static HdxStandIn hdx;
    private static AnnotationConfigApplicationContext context;
    /**
     * Startup time; the reconnect test sleeps until 11 s past it, for example 7 s if it runs 4 s
     * after start, and not at all if more than 11 s have passed.
     */
    private static long started;
    private final CommandSender sender = new CommandSender("ws://127.0.0.1:15674/ws", "guest", "guest", QUEUE);

    @BeforeAll
    static void start() throws Exception {
        // Attached before the context starts, so events from startup on are captured.
        org.apache.log4j.Logger.getLogger(ListenerDeliveryHandler.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(final LoggingEvent event) {
                HANDLER_LOG.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        hdx = new HdxStandIn(0, "admin", "secret", "hdx");
        context = ServiceContexts.start("ws.uri=ws://127.0.0.1:15674/ws", "ws.queue=" + QUEUE,
                "http.server.ports=" + ServiceContexts.freePort());
        started = System.currentTimeMillis();
    }

    @AfterAll
    static void stop() {
        context.close();
        hdx.stop();
    }

    private static String endpoint(final int port) {
        return "{\"id\":\"room-1\",\"controlProtocol\":\"POLYCOM_HTTP_HDX\",\"address\":\"127.0.0.1\",\"port\":" + port
                + ",\"username\":\"admin\",\"password\":\"secret\"}";
    }

    /**
     * Waits up to 15 s; a missing reply fails the test, and the reply must echo the correlation id
     * before its body is parsed.
     */
    private JsonNode send(final String command, final String arguments, final String correlationId) throws Exception {
        final CommandSender.Reply reply = sender.send(command, arguments, correlationId, 15_000);
        assertNotNull(reply, "no reply to " + command);
        assertEquals(correlationId, reply.headers.getFirst("correlation-id"));
        return JSON.readTree(reply.body);
    }

    @Test
    void commandsReachTheDeviceAndRepliesCarryTheCorrelationId() throws Exception {
        assertTrue(send("dial", "{\"endpoint\":" + endpoint(hdx.getPort()) + ",\"bridgeAddress\":\"111222@bridge.example\"}", "c-1")
                .get("success").asBoolean());
        assertEquals("111222@bridge.example", hdx.getCallTo());
        final JsonNode active = send("isCallActive", "{\"endpoint\":" + endpoint(hdx.getPort()) + "}", "c-2");
        assertTrue(active.get("success").asBoolean());
        assertTrue(active.get("result").asBoolean());
    }

    @Test
    void unknownOrUnreadableCommandsGetNoReplyAndAreLogged() throws Exception {
        // A null reply means nothing arrived within 3 s.
        assertNull(sender.send("noSuchCommand", "{}", "c-3", 3_000));
        assertNull(sender.send("hangUp", "{\"endpoint\":", "c-4", 3_000));
        // The unknown command logs a fixed message with an exception naming the command; the
        // truncated JSON logs its raw text as the message.
        assertTrue(HANDLER_LOG.stream().anyMatch(e -> "Bad command from Storm".equals(e.getMessage())
                && e.getThrowableInformation().getThrowable().getMessage().equals("Unknown command noSuchCommand")));
        assertTrue(HANDLER_LOG.stream().anyMatch(e -> "{\"endpoint\":".equals(e.getMessage())));
    }

    @Test
    void deviceFailureRepliesWithAnExternalErrorResult() throws Exception {
        // A port with no device behind it, so the call fails and the reply carries the error's
        // source and type instead of a result.
        final JsonNode reply = send("isMicrophoneMuted", "{\"endpoint\":" + endpoint(ServiceContexts.freePort()) + "}", "c-5");
        assertFalse(reply.get("success").asBoolean());
        assertEquals("EXTERNAL", reply.get("source").asText());
        assertEquals("ExternalSystemException", reply.get("type").asText());
    }

    @Test
    void consumerComesBackAfterTheBrokerClosesTheConnection() throws Exception {
        // the session handler reports a lost connection only after it has held for 10 s
        Thread.sleep(Math.max(0, started + 11_000 - System.currentTimeMillis()));
        final HttpClient http = HttpClient.newHttpClient();
        final JsonNode connections = JSON.readTree(http.send(HttpRequest.newBuilder(URI.create(BROKER_API)).header("Authorization", GUEST).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        int closed = 0;
        for (final JsonNode connection : connections) {
            // Only Web STOMP connections are closed; URLEncoder writes spaces as '+', which a path
            // would not read as a space, so they become %20.
            if (connection.get("protocol").asText().startsWith("Web STOMP")) {
                final String name = URLEncoder.encode(connection.get("name").asText(), StandardCharsets.UTF_8).replace("+", "%20");
                // 204 is the management API's answer to a successful delete.
                assertEquals(204, http.send(HttpRequest.newBuilder(URI.create(BROKER_API + "/" + name)).header("Authorization", GUEST).DELETE().build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode());
                closed++;
            }
        }
        // At least one must be closed, or the reconnect goes unchecked.
        assertTrue(closed > 0);
        // well before the next scheduled health check (40 s after the start)
        final CommandSender.Reply reply = sender.send("hangUp", "{\"endpoint\":" + endpoint(hdx.getPort()) + "}", "c-6", 10_000);
        // A reply within 10 s, well before the health check, shows the consumer reconnected on the
        // broker's close alone.
        assertNotNull(reply);
        assertEquals("c-6", reply.headers.getFirst("correlation-id"));
        assertTrue(context.getBean(WebStompConsumerManager.class).isHealthy());
    }
}
