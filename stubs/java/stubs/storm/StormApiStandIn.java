/*
 * Answers read-only GET lookups over the JSON file, which is parsed once at start, so edits to the
 * file take effect only after a restart; find matches an entity by the text of its id, and every
 * request under /api/ must carry exactly the file's Basic login.
 */
package stubs.storm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A plain stand-in for Storm's REST API, for trying the listener service without Storm. It serves
 * the endpoints, meetings and dial styles of a JSON data file that the user writes, as JSON, to the
 * login of that file (HTTP Basic; the service sends amqp.username and its password):
 *
 * GET /api/endpoints/{id}, GET /api/endpoints/{id}/meetings (the meetings whose endpointIds hold
 * the id), GET /api/meetings/{id}, GET /api/dialstyles/{id}; an unknown id gives 404.
 *
 * Start: StormApiStandIn PORT DATA_FILE
 */
public final class StormApiStandIn {

    private final JsonNode data;
    private final HttpServer server;

    public StormApiStandIn(int port, File dataFile) throws IOException {
        data = new ObjectMapper().readTree(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String login = data.path("login").path("username").asText() + ":"
                    + data.path("login").path("password").asText();
            String expected = "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"storm\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            JsonNode answer = null;
            if (path.length == 2 && path[0].equals("endpoints")) {
                answer = find("endpoints", path[1]);
            } else if (path.length == 3 && path[0].equals("endpoints") && path[2].equals("meetings")
                    && find("endpoints", path[1]) != null) {
                ArrayNode meetings = new ObjectMapper().createArrayNode();
                for (JsonNode meeting : data.path("meetings")) {
                    for (JsonNode endpointId : meeting.path("endpointIds")) {
                        if (endpointId.asText().equals(path[1])) {
                            meetings.add(meeting);
                        }
                    }
                }
                answer = meetings;
            } else if (path.length == 2 && path[0].equals("meetings")) {
                answer = find("meetings", path[1]);
            } else if (path.length == 2 && path[0].equals("dialstyles")) {
                answer = find("dialStyles", path[1]);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                    + (answer == null ? 404 : 200));
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private JsonNode find(String list, String id) {
        for (JsonNode entity : data.path(list)) {
            if (entity.path("id").asText().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: StormApiStandIn PORT DATA_FILE");
            System.exit(2);
        }
        StormApiStandIn standIn = new StormApiStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Storm REST API stand-in on http://127.0.0.1:" + standIn.getPort() + "/api/");
    }
}
