/*
 * Serves one simulated device from memory on the loopback address: handle reads any form body,
 * routes on method and path, and changes or reports the call number, the mute flag and the
 * calendar settings that the getters and the console show; no call is placed and no audio is
 * touched.
 */
package stubs.hdx;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain stand-in for a Polycom HDX room system's HTTP control pages: one device's call, microphone
 * mute and calendar settings, behind an HTTP Basic login. The model "vsx" refuses "mute near get"
 * with an HTTP error, as a VSX does; the model "other" serves a status page without the call state.
 * <p>
 * Usage: HdxStandIn &lt;port&gt; &lt;user&gt; &lt;password&gt; [hdx|vsx|other]
 */
public class HdxStandIn {
    private final HttpServer server;
    private final String model;
    private volatile String callTo;
    private volatile boolean muted;
    private final Map<String, String> calendarSettings = new TreeMap<>();
    private volatile Map<String, String> lastCalendarForm;

    public HdxStandIn(int port, String user, String password, String model) throws IOException {
        this.model = model;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("HDX") {
            @Override
            public boolean checkCredentials(String username, String pass) {
                return user.equals(username) && password.equals(pass);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: HdxStandIn <port> <user> <password> [hdx|vsx|other]");
            System.exit(2);
        }
        HdxStandIn device = new HdxStandIn(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? args[3] : "hdx");
        System.out.println("HDX stand-in (" + device.model + ") on http://127.0.0.1:" + device.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The number the device is in a call with, or null. */
    public String getCallTo() {
        return callTo;
    }

    /** The fields of the last calendaring form posted. */
    public Map<String, String> getLastCalendarForm() {
        return lastCalendarForm;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        switch (request) {
            case "GET /systemstatus.xml":
                String callState = "other".equals(model) ? ""
                        : "<INACALL><STATE>" + (callTo != null ? "on" : "off") + "</STATE></INACALL>";
                answer(exchange, 200, "application/xml", "<SystemStatus>" + callState + "<MUTE><STATE>"
                        + (muted ? "on" : "off") + "</STATE></MUTE></SystemStatus>");
                break;
            case "POST /a_apicommand.cgi":
                apiCommand(exchange, String.valueOf(form.get("apicommand")));
                break;
            case "POST /a_manualdial.cgi":
                if (form.get("dialnumber") == null || form.get("dialnumber").isEmpty()) {
                    answer(exchange, 400, "text/plain", "dialnumber is missing");
                    break;
                }
                callTo = form.get("dialnumber");
                System.out.println("In a call to " + callTo + " (" + form + ")");
                answer(exchange, 200, "text/html", "<html><body>Dialing " + callTo + "</body></html>");
                break;
            case "GET /a_nearvideoi.htm":
                answer(exchange, 200, "text/html", "<html><script>\nvar muteMe = \"" + (muted ? "on" : "off")
                        + "\";\n</script></html>");
                break;
            case "POST /a_calendaring.htm":
                lastCalendarForm = form;
                synchronized (calendarSettings) {
                    calendarSettings.putAll(form);
                    System.out.println("Calendar settings posted " + form.keySet() + ", now " + calendarSettings);
                }
                exchange.getResponseHeaders().set("Location", "/");
                answer(exchange, 302, "text/html", "");
                break;
            default:
                answer(exchange, 404, "text/plain", "no page " + request);
        }
    }

    private void apiCommand(HttpExchange exchange, String command) throws IOException {
        switch (command) {
            case "hangup all":
                System.out.println(callTo != null ? "Hung up the call to " + callTo : "Hang up without a call");
                callTo = null;
                answer(exchange, 200, "application/xml",
                        "<apicommand><command name=\"hangup all\" status=\"success\"/></apicommand>");
                return;
            case "mute near on":
            case "mute near off":
                muted = command.endsWith("on");
                System.out.println("Microphone " + (muted ? "muted" : "unmuted"));
                break;
            case "mute near get":
                if ("vsx".equals(model)) {
                    answer(exchange, 400, "text/plain", "unsupported command " + command);
                    return;
                }
                break;
            default:
                answer(exchange, 200, "application/xml", "<apicommand><command name=\"" + command
                        + "\" status=\"unknown command\"/></apicommand>");
                return;
        }
        answer(exchange, 200, "application/xml",
                "<apicommand><result>mute near " + (muted ? "on" : "off") + "</result></apicommand>");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (!field.isEmpty()) {
                String[] nameValue = field.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
