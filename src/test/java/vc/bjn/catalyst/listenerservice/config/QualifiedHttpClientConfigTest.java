package vc.bjn.catalyst.listenerservice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.hdx.HdxStandIn;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.ServiceContexts;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

class QualifiedHttpClientConfigTest {
    private static final String PROXY_LOGIN = "Basic "
            + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.UTF_8));

    /**
     * Written on the proxy thread and read by the test after the context closes; atomic so the
     * counts are seen across threads.
     */
    private final AtomicInteger challenged = new AtomicInteger();
    private final AtomicInteger relayed = new AtomicInteger();

    @Test
    void dispatcherCommandsPassAProxyThatAsksForItsLogin() throws Exception {
        HdxStandIn hdx = new HdxStandIn(0, "admin", "secret", "hdx");
        try (ServerSocket proxy = new ServerSocket(0)) {
            // Accepts until the test closes the socket, after which accept throws and the loop
            // condition ends it.
            Thread proxyThread = new Thread(() -> {
                while (!proxy.isClosed()) {
                    try (Socket client = proxy.accept()) {
                        serve(client);
                    } catch (IOException e) {
                        // closed at the end of the test, or a client that went away
                    }
                }
            });
            // Daemon, so a thread left blocked in accept cannot hold the JVM open.
            proxyThread.setDaemon(true);
            proxyThread.start();

            // The service is given the proxy password encrypted with the username's bytes; it must
            // decrypt it to build the login the proxy expects.
            String encryptedPassword = new AesSecretKeyPasswordEncrypter().encrypt("proxypass",
                    "proxyuser".getBytes(StandardCharsets.UTF_8));
            try (AnnotationConfigApplicationContext context = ServiceContexts.start(
                    "http.server.ports=" + ServiceContexts.freePort(),
                    "proxy.uri=http://127.0.0.1:" + proxy.getLocalPort(), "proxy.dispatchers=true",
                    "proxy.username=proxyuser", "proxy.password=" + encryptedPassword)) {
                Endpoint endpoint = new Endpoint();
                endpoint.setId("room-proxied");
                endpoint.setControlProtocol(ControlProtocol.POLYCOM_HTTP_HDX);
                endpoint.setAddress("127.0.0.1");
                endpoint.setPort(hdx.getPort());
                endpoint.setUsername("admin");
                endpoint.setPassword("secret");

                context.getBean(Dispatchers.class).getForEndpoint(endpoint).dial(endpoint, "333444@bridge.example");
            }
        } finally {
            hdx.stop();
        }
        assertEquals("333444@bridge.example", hdx.getCallTo());
        // Both counters moved: the proxy refused at least one request and relayed at least one.
        assertTrue(challenged.get() > 0 && relayed.get() > 0);
    }

    /** One request a connection: 407 without the proxy's login, else relayed to the device. */
    private void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        List<String> head = new ArrayList<>();
        // Header lines until the blank line; readLine also gives an empty string at end of stream,
        // which stops the loop as well.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            head.add(line);
        }
        int length = 0;
        String login = null;
        StringBuilder headers = new StringBuilder();
        for (String header : head.subList(1, head.size())) {
            String name = header.substring(0, header.indexOf(':')).toLowerCase();
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            } else if (name.equals("proxy-authorization")) {
                login = value;
            }
            // Proxy headers and Connection stay with the proxy; the forwarded request gets
            // Connection: close so the device closes after answering and transferTo below can end.
            if (!name.startsWith("proxy-") && !name.equals("connection")) {
                headers.append(header).append("\r\n");
            }
        }
        // The body is read before the login check, so even a challenged request is drained.
        byte[] body = in.readNBytes(length);
        OutputStream out = client.getOutputStream();
        if (!PROXY_LOGIN.equals(login)) {
            challenged.incrementAndGet();
            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        relayed.incrementAndGet();
        String[] requestLine = head.get(0).split(" ");
        URI target = URI.create(requestLine[1]);
        try (Socket device = new Socket(target.getHost(), target.getPort())) {
            device.getOutputStream().write((requestLine[0] + " " + target.getRawPath() + " HTTP/1.1\r\n" + headers
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            device.getOutputStream().write(body);
            device.getInputStream().transferTo(out);
        }
    }

    /**
     * Reads up to LF, dropping CR; ISO-8859-1 maps each byte to one char.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
