/*
 * Checks that createSession tries every broker the connection strategy lists, in order, and sends
 * each only its own X-node handshake header. createStompClient is overridden so each connect fails
 * at once while recording that header. A strategy of three brokers, the second without a node, is
 * put in by reflection, and the session attempt must end with the IOException.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.SettableListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class WebStompSessionManagerTest {

    @Test
    void eachBrokerTriedGetsOnlyItsOwnNodeHeader() throws Exception {
        final List<List<String>> nodesSent = new ArrayList<>();
        final WebStompSessionManager manager = new WebStompSessionManager() {
            @Override
            protected WebSocketStompClient createStompClient(final StandardWebSocketClient transport) {
                return new WebSocketStompClient(transport) {
                    @Override
                    public ListenableFuture<StompSession> connect(final String url, final WebSocketHttpHeaders handshakeHeaders,
                            final StompHeaders connectHeaders, final StompSessionHandler handler, final Object... uriVariables) {
                        // get returns the header's values, or null when the header is absent, so a
                        // node left over from an earlier attempt would show as an extra value such
                        // as 1 beside 3.
                        nodesSent.add(handshakeHeaders.get("X-node"));
                        // An already failed future: each attempt is refused at once, with no
                        // network.
                        final SettableListenableFuture<StompSession> refused = new SettableListenableFuture<>();
                        refused.setException(new IOException("refused"));
                        return refused;
                    }
                };
            }
        };
        // The strategy is a private field, set by reflection; renaming the field makes
        // getDeclaredField throw.
        final Field strategy = WebStompSessionManager.class.getDeclaredField("connectionStrategy");
        strategy.setAccessible(true);
        strategy.set(manager, (WebStompConnectionOptionsStrategy) () -> new WebStompConnectionOptions[]{
                broker(1), broker(null), broker(3)});

        assertThrows(IOException.class, manager::createSession);
        // Arrays.asList, since List.of rejects the null element.
        assertEquals(Arrays.asList(List.of("1"), null, List.of("3")), nodesSent);
    }

    private static WebStompConnectionOptions broker(final Integer node) {
        // The URI is never dialled, because connect is overridden above.
        return new WebStompConnectionOptions().setUsername("guest").setPassword("guest").setWsUri("ws://127.0.0.1:1/ws").setNode(node);
    }
}
