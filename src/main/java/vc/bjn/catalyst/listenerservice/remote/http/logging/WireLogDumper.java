/*
 * Registered as both a request and a response filter, it renders each outgoing request and its
 * response as text into thread-local slots, which dumpRequest and dumpResponse read back on the
 * calling thread. Each new request clears the previous response, so a request that got no response
 * leaves dumpResponse returning null rather than a stale answer. The response body is read fully
 * and replaced by an in-memory copy, so the caller can still read it.
 */
package vc.bjn.catalyst.listenerservice.remote.http.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Keeps the last request and response that a client it is registered on sent and got on this
 * thread, as text, so a failure can carry them. The login sent is left out.
 */
public class WireLogDumper implements ClientRequestFilter, ClientResponseFilter {
    /**
     * Static, so shared by every instance on a thread; a value stays until the next request on
     * that thread replaces it.
     */
    private static final ThreadLocal<String> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> RESPONSE = new ThreadLocal<>();

    public static String dumpRequest() {
        return REQUEST.get();
    }

    public static String dumpResponse() {
        return RESPONSE.get();
    }

    @Override
    public void filter(ClientRequestContext request) {
        StringBuilder dump = new StringBuilder(request.getMethod()).append(' ').append(request.getUri()).append('\n');
        appendHeaders(dump, request.getStringHeaders());
        Object entity = request.getEntity();
        if (entity instanceof Form) {
            // Form fields are flattened to key=value pairs joined by "&", one pair per value,
            // without URL encoding: field "a" with values 1 and 2 gives "a=1&a=2".
            dump.append('\n').append(((Form) entity).asMap().entrySet().stream()
                    .flatMap(field -> field.getValue().stream().map(value -> field.getKey() + "=" + value))
                    .collect(Collectors.joining("&")));
        } else if (entity != null) {
            // Any other entity is shown through its toString.
            dump.append('\n').append(entity);
        }
        REQUEST.set(dump.toString());
        // Drops the previous exchange's response so the two slots always describe the same
        // request.
        RESPONSE.remove();
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        StringBuilder dump = new StringBuilder("HTTP ").append(response.getStatus()).append(' ')
                .append(response.getStatusInfo().getReasonPhrase()).append('\n');
        appendHeaders(dump, response.getHeaders());
        if (response.hasEntity()) {
            // Reading consumes the stream, so it is put back as an in-memory copy for the code
            // that reads the response next.
            byte[] body = response.getEntityStream().readAllBytes();
            response.setEntityStream(new ByteArrayInputStream(body));
            // Decoded as UTF-8 whatever charset the response declares.
            dump.append('\n').append(new String(body, StandardCharsets.UTF_8));
        }
        RESPONSE.set(dump.toString());
    }

    private static void appendHeaders(StringBuilder dump, MultivaluedMap<String, String> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are matched ignoring case.
            boolean login = HttpHeaders.AUTHORIZATION.equalsIgnoreCase(header.getKey());
            for (String value : header.getValue()) {
                dump.append(header.getKey()).append(": ").append(login ? "(left out)" : value).append('\n');
            }
        }
    }
}
