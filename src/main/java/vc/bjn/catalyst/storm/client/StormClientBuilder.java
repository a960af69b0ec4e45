package vc.bjn.catalyst.storm.client;

import javax.inject.Provider;
import javax.ws.rs.client.Client;

/**
 * Builds a {@link StormClient} for an API root, with optional Basic credentials.
 */
public class StormClientBuilder {

    private String apiRoot;
    private String username;
    private String password;
    private Provider<Client> httpClient;

    public StormClientBuilder apiRoot(String apiRoot) {
        this.apiRoot = apiRoot;
        return this;
    }

    /**
     * Without this call the username stays null and calls go out without authentication.
     */
    public StormClientBuilder credentials(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    /**
     * Calls go through a JAX-RS 2 client, the only kind this builder makes.
     */
    public StormClientBuilder jaxRs2Client() {
        // Changes nothing; kept so callers can chain it.
        return this;
    }

    /**
     * Must be set before build, since every call asks this provider for a client.
     */
    public StormClientBuilder httpClient(Provider<Client> httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public StormClient build() {
        // Values are passed as they stand, with no check that the API root or provider is set.
        return new StormClient(apiRoot, username, password, httpClient);
    }

}
