/*
 * Feeds three ERROR frame bodies, as RabbitMQ sends them, straight into
 * ListenerSessionHandler.handleFrame with a listener that records only forced-close events. It
 * checks that only the server-initiated close with code 320 gives one, with RECONNECT and the
 * quoted reason. The parser passed in is the real one, so the check covers the parsing of the
 * reason text too.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.util.MimeTypeUtils;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;

class ListenerSessionHandlerTest {

    @Test
    void onlyTheBrokersForcedCloseNoticeAsksForAReconnect() {
        final List<ConnectionShutdownReason> forced = new CopyOnWriteArrayList<>();
        // The error and replaced callbacks do nothing; only forced closes are kept, in a
        // thread-safe list.
        final ListenerSessionHandler handler = new ListenerSessionHandler(List.of(new WebStompSessionEventListener() {
            @Override
            public void onSessionError() {
            }

            @Override
            public void onConnectionForced(final ConnectionShutdownReason reason) {
                forced.add(reason);
            }

            @Override
            public void onConnectionReplaced() {
            }
        }), new ConnectionShutdownReasonParser());
        final StompHeaders headers = new StompHeaders();
        headers.setContentType(MimeTypeUtils.TEXT_PLAIN);

        // RabbitMQ's ERROR frame on `rabbitmqctl close_all_connections "shutdown: maintenance"`
        handler.handleFrame(headers, ("Reason: {shutdown,\n            {connection_closing,\n"
                + "                {server_initiated_close,320,<<\"shutdown: maintenance\">>}}}").getBytes(StandardCharsets.UTF_8));
        // a channel closed for another reason, and a cancelled subscription
        handler.handleFrame(headers, "Reason: {shutdown,{server_initiated_close,404,<<\"NOT_FOUND - no queue 'q'\">>}}"
                .getBytes(StandardCharsets.UTF_8));
        handler.handleFrame(headers, "The server has canceled a subscription.\nNo more messages will be delivered for \"id='0'\".\n"
                .getBytes(StandardCharsets.UTF_8));

        // Three frames in, one event out: the 404 channel close and the cancelled subscription
        // give none.
        assertEquals(1, forced.size());
        assertEquals(ConnectionForcedType.RECONNECT, forced.get(0).getAction());
        // The message is the binary text of the first frame's server_initiated_close, without its
        // quotes.
        assertEquals("shutdown: maintenance", forced.get(0).getMessage());
    }
}
