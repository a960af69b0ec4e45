/*
 * Starts the whole service with the stub configuration and two HTTP ports, one of them held open
 * by the test. It then uses the JDK's HTTP client and its built-in NTLM support to check the
 * server. Only the free port is bound, and /EWS/Exchange.asmx answers an anonymous request with an
 * NTLM challenge and a wrong password with 401, while other paths get a plain 404. The system
 * properties are set before start and cleared in finally, so no later test in the JVM inherits
 * them.
 */
package vc.bjn.catalyst.listenerservice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * The HTTP server as the program starts it, with the JDK's NTLM client.
 */
class HttpServerConfigTest {

    @Test
    void ntlmGuardsEwsAndABusyPortIsSkipped() throws Exception {
        // Keeping this socket open for the whole test holds its port, so binding the server's
        // second port must fail.
        try (ServerSocket busy = new ServerSocket(0)) {
            System.setProperty(ApplicationConfig.CONFIG_PROPERTY, "stubs/config.properties");
            // Port 0 lets the system pick a free port; the busy one is listed second.
            System.setProperty("http.server.ports", "0," + busy.getLocalPort());
            try (AnnotationConfigApplicationContext context = ListenerServiceMain.start()) {
                Set<Integer> ports = context.getBean(HttpServerConfig.class).getSuccessfulListeningPorts();
                // One port only: the busy one was skipped and startup went on.
                assertEquals(1, ports.size());
                String base = "http://localhost:" + ports.iterator().next();
                // The password comes from the service's own user store, so the test needs no
                // knowledge of how it is made.
                String password = context.getBean(UserDetailsService.class).loadUser("endpoint-1", "any")
                        .getPassword();

                // past the filter: no resource answers a GET there (404, or 405 once one is hosted)
                int status = status(base + "/EWS/Exchange.asmx", "endpoint-1", password);
                assertTrue(status == 404 || status == 405, "status " + status);
                // One extra character in the password makes the NTLM exchange fail, and the 401
                // comes back.
                assertEquals(401, status(base + "/EWS/Exchange.asmx", "endpoint-1", password + "x"));

                HttpURLConnection anonymous = (HttpURLConnection) new URL(base + "/EWS/Exchange.asmx").openConnection();
                assertEquals(401, anonymous.getResponseCode());
                assertEquals(List.of("NTLM"), anonymous.getHeaderFields().get("WWW-Authenticate"));
                assertEquals(404, status(base + "/elsewhere", null, null));
            }
        } finally {
            System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
            System.clearProperty("http.server.ports");
        }
    }

    /**
     * Without a username no authenticator is set and the request goes out anonymous; with one, the
     * password must not be null.
     */
    private static int status(String url, String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (username != null) {
            connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password.toCharArray());
                }
            });
        }
        return connection.getResponseCode();
    }
}
