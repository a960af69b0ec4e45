/*
 * Opens STOMP-over-WebSocket sessions when the "webstomp" profile is active, trying each
 * configured connection option in order until one connects. If no
 * WebStompConnectionOptionsStrategy bean exists, getSession builds a one-option strategy from the
 * amqp.* and ws.uri properties before returning a session holder bound to this manager. Each
 * attempt in createSession builds a fresh transport through CustomContainer, which applies the
 * proxy.* settings. It also builds a STOMP client that uses the scheduler prepared in
 * configureTasks, connect headers with a decrypted passcode, and a ListenerSessionHandler over the
 * injected listeners. The first session that connects within the timeout is returned with its
 * client. A failed attempt stops its client, and running out of options throws IOException.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.CustomContainer;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

@Component
@EnableScheduling
@Profile("webstomp")
public class WebStompSessionManager implements SchedulingConfigurer {
    /**
     * Optional. When absent, getSession installs a strategy built from the properties below.
     */
    @Autowired(required = false)
    private WebStompConnectionOptionsStrategy connectionStrategy;
    @Autowired
    private List<WebStompSessionEventListener> listeners;
    @Autowired
    private ConnectionShutdownReasonParser parser;
    @Value("${amqp.username}")
    private String amqpUsername;
    /**
     * Defaults to empty when the property is unset.
     */
    @Value("${amqp.password:}")
    private String amqpPassword;
    @Value("${ws.uri:}")
    private String wsUri;
    // The WebSocket goes to Storm, so it takes the relay's proxy setting.
    @Value("${proxy.relay:false}")
    private boolean shouldProxyRelay;
    /**
     * The SpEL default yields null when proxy.uri is unset, and CustomContainer then connects
     * without a proxy.
     */
    @Value("${proxy.uri:#{null}}")
    private URI proxyUri;
    @Value("${proxy.username:}")
    private String proxyUsername;
    @Value("${proxy.password:}")
    private String proxyPassword;
    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * Set by configureTasks. createSession passes it to every STOMP client, so it is still null if
     * sessions are created before scheduling has been configured.
     */
    private volatile TaskScheduler taskScheduler;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSessionManager.class);

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        // The registrar's scheduler is reused when one is configured. Otherwise a dedicated
        // two-thread pool is created and initialized here.
        taskScheduler = taskRegistrar.getScheduler();
        if (taskScheduler == null) {
            final ThreadPoolTaskScheduler heartbeatScheduler = new ThreadPoolTaskScheduler();

            heartbeatScheduler.setPoolSize(2);
            heartbeatScheduler.setThreadNamePrefix("WebStomp heartbeat pool");
            heartbeatScheduler.initialize();
            taskScheduler = heartbeatScheduler;
        }
    }

    @Bean
    public WebStompSessionHolder getSession(){
        // The fallback strategy is only built when no strategy bean was injected, and
        // createSession needs a non-null connectionStrategy.
        if(connectionStrategy == null){
            final WebStompConnectionOptions options = new WebStompConnectionOptions();
            options.setUsername(amqpUsername)
                    .setPassword(amqpPassword)
                    .setWsUri(wsUri);
            // The array is created once and captured, so every call to the strategy returns the
            // same single-element array.
            final WebStompConnectionOptions[] optionsList = {options};
            connectionStrategy = new WebStompConnectionOptionsStrategy() {
                @Override
                public WebStompConnectionOptions[] getWebStompConnectionOptions() {
                    return optionsList;
                }
            };
        }
        return new WebStompSessionHolder(this);
    }

    /**
     * Broadcasts onConnectionReplaced to every injected listener, in list order.
     */
    public void notifyConnectionReplaced() {
        for (final WebStompSessionEventListener webStompSessionEventListener : this.listeners) {
            webStompSessionEventListener.onConnectionReplaced();
        }
    }

    public WebStompClientSession createSession() throws IOException, EncryptionException {

        // Options are tried strictly in the order the strategy returns them. An empty array goes
        // straight to the final IOException.
        for (final WebStompConnectionOptions webStompConnectionOption : this.connectionStrategy.getWebStompConnectionOptions()) {
            // Each option gets its own handshake headers, so one option's X-node header is not
            // sent to the next.
            final WebSocketHttpHeaders handshakeHeaders = new WebSocketHttpHeaders();
            // A new transport and client per option means a failed client can be stopped without
            // touching later attempts.
            final StandardWebSocketClient transport = createWebSocketClient();

            final WebSocketStompClient stompClient = createStompClient(transport);
            stompClient.setTaskScheduler(this.taskScheduler);

            // assemble connection headers
            final StompHeaders connectHeaders = new StompHeaders();
            // Login is the option's username. The heartbeat set next requests 10,000 ms in both
            // directions.
            connectHeaders.setLogin(webStompConnectionOption.getUsername());

            // Setup heartbeat
            connectHeaders.setHeartbeat(new long[]{10000L, 10000L});

            final TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
            String password;
            // A password that is not in the encrypted format is used as plain text after the
            // errors are logged.
            if (!decrypter.isEncryptedPassword(webStompConnectionOption.getPassword())) {
                LOGGER.error("Password does not appear to be in the expected encrypted format.");
                LOGGER.error("Please use --encrypt-password to encrypt the password.");
                password = webStompConnectionOption.getPassword();
            } else {
                // The decryption key material is always amqp.username in UTF-8, even when the
                // option carries a different username.
                password = decrypter.decrypt(webStompConnectionOption.getPassword(), amqpUsername.getBytes("UTF-8"));
            }
            connectHeaders.setPasscode(password);
            // X-node goes in the WebSocket handshake headers, not the STOMP CONNECT headers, and
            // only when the option names a node.
            if (webStompConnectionOption.getNode() != null) {
                handshakeHeaders.add("X-node", String.valueOf(webStompConnectionOption.getNode()));
            }

            final StompSessionHandler handler = createSessionHandler();

            LOGGER.debug("Connecting to {}", webStompConnectionOption);

            // Returns immediately. The future completes when the STOMP CONNECT succeeds or fails.
            final ListenableFuture<StompSession> connect = stompClient.connect(webStompConnectionOption.getWsUri(), handshakeHeaders, connectHeaders, handler);

            try {
                // Waits at most 10 seconds per option; on failure that client is stopped before
                // the next option is tried. An interrupt stops the attempts.
                final StompSession stompSession = connect.get(Timeouts.WEBSTOMP_SESSION, TimeUnit.MILLISECONDS);

                //setup future class for retrieval.
                final WebStompClientSession session = new WebStompClientSession();
                // The client is kept with the session so whoever holds the session can later stop
                // the client.
                session.setStompClient(stompClient);
                session.setStompSession(stompSession);
                return session;
            } catch (final InterruptedException e) {
                stompClient.stop();
                // Restores the interrupt flag before throwing, so callers can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while connecting", e);
            } catch (final ExecutionException | TimeoutException e) {
                LOGGER.error("Failed to connect using options {}", webStompConnectionOption, e);
                // The failure is logged, the client is stopped, and the loop moves on to the next
                // option.
                stompClient.stop();
            }
        }
        //if this point is reached and no connection found, something went wrong.
        LOGGER.error("Failed to connect to any server. Giving up.");
        // Reached only when every option failed or timed out, or when there were no options.
        throw new IOException("Failed to connect to any server!");
    }

    /**
     * This and the two factories below are protected, so a subclass can substitute the handler,
     * STOMP client or transport.
     */
    protected ListenerSessionHandler createSessionHandler() {
        return new ListenerSessionHandler(listeners, parser);
    }

    protected WebSocketStompClient createStompClient(final StandardWebSocketClient transport) {
        return new WebSocketStompClient(transport);
    }

    protected StandardWebSocketClient createWebSocketClient() {
        // Each call creates a new CustomContainer, so the proxy settings and password decryption
        // are applied separately for every connection attempt.
        return new StandardWebSocketClient(new CustomContainer(shouldProxyRelay, proxyUri, proxyUsername, proxyPassword, passwordDecryptionService));
    }


}
