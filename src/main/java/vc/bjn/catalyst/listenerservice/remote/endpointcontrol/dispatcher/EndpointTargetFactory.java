package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;

/**
 * Clients for the dispatchers and the targets of their endpoints: http://address:port, logging in
 * with the endpoint's username and password (HTTP Basic, sent with every request), and keeping
 * each request and response for {@link WireLogDumper}.
 */
@Component
@Profile("default")
public class EndpointTargetFactory {

    /**
     * Looked up through the provider, so each call takes the client from the qualified bean at
     * that moment.
     */
    @Autowired
    @Qualifier("httpClient.dispatcher")
    private Provider<Client> httpClientProvider;

    /**
     * The caller owns the returned client and closes it, for example with try-with-resources.
     */
    public AutoClosableClient newAutoClosableClient() {
        return new AutoClosableClient(httpClientProvider.get());
    }

    public WebTarget forEndpoint(Client client, Endpoint endpoint) {
        WebTarget target = client.target(UriBuilder.fromPath("").scheme("http").host(endpoint.getAddress())
                .port(endpoint.getPort()));
        // No username means no Authorization header; a username with a null password logs in with
        // an empty one.
        if (endpoint.getUsername() != null) {
            target.register(HttpAuthenticationFeature.basic(endpoint.getUsername(),
                    endpoint.getPassword() == null ? "" : endpoint.getPassword()));
        }
        return target.register(new WireLogDumper());
    }
}
