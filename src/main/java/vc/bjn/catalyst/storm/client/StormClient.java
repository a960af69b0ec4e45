/*
 * Calls Storm's REST API for single meetings, endpoints and dial styles, and for an endpoint's
 * meeting list. The inner resource classes pass a result type and path segments to one shared
 * call(). That method takes a client from the provider, adds Basic auth when a username is set,
 * fetches the JSON and maps it with a Jackson mapper that knows Joda types. Every failure surfaces
 * as GeneratedStormClientException.
 */
package vc.bjn.catalyst.storm.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.List;

import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Storm's REST API: JSON over HTTP under the API root, each call on a fresh client from the
 * provider.
 */
public class StormClient {

    private final String apiRoot;
    private final String username;
    private final String password;
    private final Provider<Client> httpClient;
    /**
     * One mapper per StormClient, reused by every call; the Joda module lets it read Joda
     * date-time fields.
     */
    private final ObjectMapper objectMapper = ObjectMapperConfigurer.configureObjectMapper(new ObjectMapper())
            .registerModule(new JodaModule());

    StormClient(String apiRoot, String username, String password, Provider<Client> httpClient) {
        this.apiRoot = apiRoot;
        this.username = username;
        this.password = password;
        this.httpClient = httpClient;
    }

    public Meetings meetings() {
        return new Meetings();
    }

    public Endpoints endpoints() {
        return new Endpoints();
    }

    public DialStyles dialstyles() {
        return new DialStyles();
    }

    public class Meetings {

        public Meeting get(String id) throws GeneratedStormClientException {
            return call(Meeting.class, "meetings", id);
        }

        /**
         * The meetings on an endpoint's calendar.
         */
        public List<Meeting> list(String endpointId) throws GeneratedStormClientException {
            // A collection type makes Jackson build Meeting objects; with plain List.class the
            // elements would be maps.
            return call(objectMapper.getTypeFactory().constructCollectionType(List.class, Meeting.class),
                    "endpoints", endpointId, "meetings");
        }
    }

    public class Endpoints {

        public Endpoint get(String id) throws GeneratedStormClientException {
            return call(Endpoint.class, "endpoints", id);
        }
    }

    public class DialStyles {

        public DialStyle get(String id) throws GeneratedStormClientException {
            return call(DialStyle.class, "dialstyles", id);
        }
    }

    private <T> T call(Class<T> type, String... path) throws GeneratedStormClientException {
        return call(objectMapper.constructType(type), path);
    }

    private <T> T call(JavaType type, String... path) throws GeneratedStormClientException {
        Client client = httpClient.get();
        try {
            // With no username the request goes out without credentials, and the password is not
            // read.
            if (username != null) {
                client.register(HttpAuthenticationFeature.basic(username, password));
            }
            WebTarget target = client.target(apiRoot);
            for (int i = 0; i < path.length; i++) {
                // Each segment is filled in through its own template (p0, p1 and so on), so its
                // value is encoded as a single segment. For example, ("endpoints", "42",
                // "meetings") gives apiRoot/endpoints/42/meetings, and a slash inside an id is
                // encoded rather than adding a level.
                target = target.path("{p" + i + "}").resolveTemplate("p" + i, path[i]);
            }
            String json = target.request(MediaType.APPLICATION_JSON_TYPE).get(String.class);
            return objectMapper.readValue(json, type);
        } catch (WebApplicationException | ProcessingException | IOException e) {
            // Covers an error status (WebApplicationException), a failed connection or request
            // (ProcessingException) and JSON that does not map to the type (IOException); the
            // message names the path, such as endpoints/42/meetings.
            throw new GeneratedStormClientException("Storm API call " + String.join("/", path) + " failed: "
                    + e.getMessage(), e);
        } finally {
            // Closed on success and failure alike, since every call takes its own client.
            client.close();
        }
    }

}
