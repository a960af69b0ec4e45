/*
 * A Tyrus WebSocket client manager that can send its connections through an HTTP proxy. When
 * proxying is enabled and a proxy URI is present, connectToServer adds the proxy URI and a Basic
 * Proxy-Authorization header to the client properties before delegating to ClientManager.
 * Otherwise it connects directly. The stored proxy password is decrypted by
 * PasswordDecryptionService, using the username, on every connect call.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.core.Base64Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

public class CustomContainer extends ClientManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomContainer.class);
    private final boolean shouldUseProxy;
    private final URI proxyUri;
    private final String proxyUsername;
    private final String proxyPassword;
    private final PasswordDecryptionService passwordDecryptionService;

    public CustomContainer(final boolean shouldUseProxy, final URI proxyUri, final String proxyUsername, final String proxyPassword, final PasswordDecryptionService passwordDecryptionService) {
        this.shouldUseProxy = shouldUseProxy;
        this.proxyUri = proxyUri;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.passwordDecryptionService = passwordDecryptionService;
    }

    //override the connection for proxy support.
    @Override
    public Session connectToServer(final Endpoint endpointInstance, final ClientEndpointConfig cec, final URI path) throws DeploymentException, IOException {
        //add proxy here if needed
        final Map<String, Object> properties = getProperties();
        // Both conditions are required, so proxying enabled with a null URI still connects
        // directly.
        if (shouldUseProxy && proxyUri != null) {
            LOGGER.info("Configuring client proxy URI {}", this.proxyUri);
            // The settings go into the manager's own property map, which super.connectToServer
            // reads.
            properties.put(ClientProperties.PROXY_URI, this.proxyUri.toString());
            //add the proxy authorization header
            final HashMap<String, String> proxyHeaders = new HashMap<>();
            // The header value is "Basic " followed by Base64 of "username:decryptedPassword" in
            // UTF-8. For user "u" and password "p", the encoded text is "u:p".
            proxyHeaders.put("Proxy-Authorization", "Basic " + Base64Utils.encodeToString((this.proxyUsername + ":" + passwordDecryptionService.decryptPassword(this.proxyPassword, this.proxyUsername)).getBytes(Charset.forName("UTF-8")), false));
            properties.put(ClientProperties.PROXY_HEADERS, proxyHeaders);
        }

        LOGGER.info("Connecting to {}", path);
        return super.connectToServer(endpointInstance, cec, path);
    }

    public boolean shouldUseProxy() {
        return shouldUseProxy;
    }

    public URI getProxyUri() {
        return proxyUri;
    }
}
