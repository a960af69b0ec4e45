package stubs.storm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;

/**
 * A plain stand-in for Storm's command sender: publishes one command (its name and JSON arguments)
 * over Web-STOMP to the listener service's queue, with a reply-to queue of its own and a
 * correlation id, waits for the reply and prints it.
 * <p>
 * Arguments: {@code <command> <json arguments> [config file]}. The config file (default
 * stubs/config.properties) gives ws.uri, amqp.username and its encrypted amqp.password, and
 * ws.queue (default listener.&lt;amqp.username&gt;); the command goes to amq.topic with the queue's
 * first part, the command and the rest as routing key: {@code listener.dial.guest}.
 */
public class CommandSender {

    /**
     * A reply: its headers and body.
     */
    public static class Reply {
        public final StompHeaders headers;
        public final String body;

        Reply(final StompHeaders headers, final String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private final String wsUri;
    private final String login;
    private final String passcode;
    private final String queue;

    public CommandSender(final String wsUri, final String login, final String passcode, final String queue) {
        this.wsUri = wsUri;
        this.login = login;
        this.passcode = passcode;
        this.queue = queue;
    }

    /**
     * Sends the command with this correlation id; the reply, or null when none came in time.
     */
    public Reply send(final String command, final String arguments, final String correlationId, final long timeoutMillis) throws Exception {
        final WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        final StompHeaders connect = new StompHeaders();
        connect.setLogin(login);
        connect.setPasscode(passcode);
        final StompSession session = client.connect(wsUri, new WebSocketHttpHeaders(), connect, new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        try {
            final CompletableFuture<Reply> reply = new CompletableFuture<>();
            // a queue of this subscription's own, bound to amq.direct, gone when it ends
            final String replyTo = "/exchange/amq.direct/storm-reply-" + UUID.randomUUID();
            session.subscribe(replyTo, new StompFrameHandler() {
                @Override
                public Type getPayloadType(final StompHeaders headers) {
                    return byte[].class;
                }

                @Override
                public void handleFrame(final StompHeaders headers, final Object payload) {
                    reply.complete(new Reply(headers, new String((byte[]) payload, StandardCharsets.UTF_8)));
                }
            });
            final StompHeaders headers = new StompHeaders();
            final int dot = queue.indexOf('.');
            headers.setDestination("/topic/" + (dot < 0 ? queue + "." + command : queue.substring(0, dot) + "." + command + queue.substring(dot)));
            headers.set("reply-to", replyTo);
            headers.set("correlation-id", correlationId);
            headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
            session.send(headers, arguments.getBytes(StandardCharsets.UTF_8));
            try {
                return reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (final TimeoutException e) {
                return null;
            }
        } finally {
            session.disconnect();
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CommandSender <command> <json arguments> [config file]");
            System.exit(2);
        }
        final Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 2 ? args[2] : "stubs/config.properties")) {
            config.load(in);
        }
        final String username = config.getProperty("amqp.username");
        final String password = new AesSecretKeyPasswordEncrypter().decrypt(config.getProperty("amqp.password"), username.getBytes(StandardCharsets.UTF_8));
        final CommandSender sender = new CommandSender(config.getProperty("ws.uri"), username, password,
                config.getProperty("ws.queue", "listener." + username));
        final String correlationId = UUID.randomUUID().toString();
        System.out.println("Sending " + args[0] + " with correlation id " + correlationId);
        final Reply reply = sender.send(args[0], args[1], correlationId, 30_000);
        if (reply == null) {
            System.out.println("No reply within 30 s");
            System.exit(1);
        }
        System.out.println("Reply (correlation id " + reply.headers.getFirst("correlation-id") + "): " + reply.body);
        System.exit(0);
    }
}
