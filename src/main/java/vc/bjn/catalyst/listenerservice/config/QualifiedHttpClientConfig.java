package vc.bjn.catalyst.listenerservice.config;

import java.net.URI;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

@Configuration
@Profile({"default", "setup", "versioncheck"})
public class QualifiedHttpClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(QualifiedHttpClientConfig.class);

    @Value("${proxy.uri:}")
    private URI proxyUri;
    @Value("${proxy.dispatchers:false}")
    private boolean shouldProxyDispatchers;
    @Value("${proxy.relay:false}")
    private boolean shouldProxyRelay;
    @Value("${proxy.exchange:false}")
    private boolean shouldProxyExchange;
    @Value("${proxy.username:}")
    private String proxyUsername;
    @Value("${proxy.password:}")
    private String encryptedProxyPassword;
    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    // Prototype scope means each injection point gets its own client, so the properties set here
    // do not leak between uses; close runs on destroy.
    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.dispatcher")
    public Client dispatcherHttpClient(@Qualifier("httpClient") Client client) {

        // If we've enabled proxying for dispatcher requests, and we've actually
        // set a valid name and port for the proxy...
        if (shouldProxyDispatchers && validProxyUri(proxyUri)) {
            client.property("jersey.config.client.proxy.uri", proxyUri);
        }
        configureCredentials(client);
        // DO NOT accept all hosts
        HttpClientConfig.getTrustVerifier(client).configureVerifyUnspecifiedHosts(false);
        return client;
    }

    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.relay")

    public Client relayHttpClient(@Qualifier("httpClient") Client client) {

        // If we've enabled proxying for relay requests, and we've actually
        // set a valid name and port for the proxy...
        if (shouldProxyRelay && validProxyUri(proxyUri)) {
            client.property("jersey.config.client.proxy.uri", proxyUri);
        }
        // Sends basic credentials on the first request rather than waiting for a challenge.
        client.property("jersey.config.apache.client.preemptiveBasicAuthentication", true);
        configureCredentials(client);

        return client;
    }

    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.exchange")
    public Client exchangeHttpClient(@Qualifier("httpClient") Client client) {
        // If we've enabled proxying for exchange requests, and
        // we've actually set a valid name and port for the proxy...
        if (shouldProxyExchange && validProxyUri(proxyUri)) {
            client.property("jersey.config.client.proxy.uri", proxyUri);
        }
        configureCredentials(client);
        // DO NOT accept all hosts - just those requested
        // and, if we're talking to the cloud, that host
        HttpClientConfig.getTrustVerifier(client).configureVerifyUnspecifiedHosts(false)
                .configureVerifyAlways(ExchangeInfo.ServiceVersion.OFFICE365.getDefaultServiceUri().getHost());
        return client;
    }

    private void configureCredentials(Client client) {
        // Proxy credentials are set only when a username is configured; the password is decrypted
        // keyed by that username.
        if (!proxyUsername.isEmpty()) {
            LOGGER.debug("Configuring proxy credentials for {}", proxyUsername);

            client.property("jersey.config.client.proxy.username", proxyUsername);
            client.property("jersey.config.client.proxy.password",
                    passwordDecryptionService.decryptPassword(encryptedProxyPassword, proxyUsername));
        }
    }

    private boolean validProxyUri(URI proxyUri) {
        return proxyUri != null && proxyUri.getHost() != null && proxyUri.getPort() != -1;
    }
}
