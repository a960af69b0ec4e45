/*
 * Builds the JAX-RS clients that outgoing HTTP calls use, and the trust policy behind their TLS.
 * Each httpClient() call makes a new client with its own TrustVerifier, which serves as both the
 * SSL context's only trust manager and the hostname verifier. Callers fetch the verifier back with
 * getTrustVerifier and narrow or widen which hosts are checked. When a host is checked, the work
 * goes to the JVM's default trust manager and Apache HttpClient's hostname verifier; when it is
 * not, both checks pass.
 */
package vc.bjn.catalyst.remote.http;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.config.Timeouts;

/**
 * The plain JAX-RS client that the qualified clients decorate: Jersey over the Apache connector,
 * which reads the proxy and preemptive-authentication properties set on it, with a TLS host policy
 * that {@link #getTrustVerifier(Client)} hands out.
 */
@Configuration
public class HttpClientConfig {

    /**
     * Prototype scope gives every injection or lookup a new client, so one caller's TrustVerifier
     * settings do not reach another's; both timeouts use the same shared value.
     */
    @Bean
    @Scope("prototype")
    @Qualifier("httpClient")
    public Client httpClient() throws GeneralSecurityException {
        TrustVerifier trustVerifier = new TrustVerifier();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The verifier is the only trust manager, and no key managers are given, so the client
        // presents no certificate of its own.
        sslContext.init(null, new TrustManager[]{trustVerifier}, null);

        ClientConfig clientConfig = new ClientConfig().connectorProvider(new ApacheConnectorProvider())
                .property(ClientProperties.CONNECT_TIMEOUT, Timeouts.SLEEPER_CELL_HTTP_CLIENT)
                .property(ClientProperties.READ_TIMEOUT, Timeouts.SLEEPER_CELL_HTTP_CLIENT)
                // A buffered body can be sent again when a proxy answers 407; a chunked one cannot.
                .property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
        // The same TrustVerifier instance goes to the SSL context and to the hostname check, which
        // lets getTrustVerifier recover it from the client.
        return ClientBuilder.newBuilder().withConfig(clientConfig).sslContext(sslContext)
                .hostnameVerifier(trustVerifier).build();
    }

    /**
     * Precondition: the client came from httpClient(); the cast fails on a client with a different
     * hostname verifier.
     */
    public static TrustVerifier getTrustVerifier(Client client) {
        return (TrustVerifier) client.getHostnameVerifier();
    }

    /**
     * Checks the certificate and name of the hosts it is told to verify, and of every other host
     * unless told not to (devices often carry self-signed certificates).
     */
    public static class TrustVerifier extends X509ExtendedTrustManager implements HostnameVerifier {

        private final X509ExtendedTrustManager defaultTrustManager;
        private final HostnameVerifier defaultHostnameVerifier = new DefaultHostnameVerifier();
        private final Set<String> alwaysVerifiedHosts = new HashSet<>();
        /**
         * True until configureVerifyUnspecifiedHosts(false) is called; volatile, so a change made
         * on one thread is seen by handshakes on others.
         */
        private volatile boolean verifyUnspecifiedHosts = true;

        public TrustVerifier() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            defaultTrustManager = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
        }

        public TrustVerifier configureVerifyUnspecifiedHosts(boolean verifyUnspecifiedHosts) {
            this.verifyUnspecifiedHosts = verifyUnspecifiedHosts;
            return this;
        }

        public TrustVerifier configureVerifyAlways(String host) {
            // Hosts are lower-cased both here and on lookup, so a name matches whatever its case.
            alwaysVerifiedHosts.add(host.toLowerCase());
            return this;
        }

        /**
         * A null host is always checked, since there is nothing to match against the list.
         * Otherwise a host is checked when every host is, or when it was named with
         * configureVerifyAlways.
         */
        private boolean shouldVerify(String host) {
            return verifyUnspecifiedHosts || host == null || alwaysVerifiedHosts.contains(host.toLowerCase());
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            // A skipped host passes any name check; a checked one must match its certificate.
            return !shouldVerify(host) || defaultHostnameVerifier.verify(host, session);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The host comes from the handshake session under way, so the skip is decided per
            // connection.
            if (shouldVerify(((SSLSocket) socket).getHandshakeSession().getPeerHost())) {
                defaultTrustManager.checkServerTrusted(chain, authType, socket);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            if (shouldVerify(engine.getPeerHost())) {
                defaultTrustManager.checkServerTrusted(chain, authType, engine);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // With no socket or engine there is no host to look up, so this form always checks.
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // Client certificates always go to the default manager; the host policy covers servers
            // only.
            defaultTrustManager.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}
