package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Reads the text/plain ERROR frame RabbitMQ's STOMP adapter sends when the broker forces the
 * connection closed (AMQP reply code 320, CONNECTION_FORCED), as RabbitMQ 3.10 does on
 * {@code rabbitmqctl close_all_connections "shutdown: maintenance"}:
 * <pre>
 * Reason: {shutdown,
 *             {connection_closing,
 *                 {server_initiated_close,320,&lt;&lt;"shutdown: maintenance"&gt;&gt;}}}
 * </pre>
 * Such a close calls for a reconnect, with the broker's reason as the message; any other text is
 * no forced close. (Over Web-STOMP, RabbitMQ 3.10 sends no such frame: it closes the WebSocket
 * with 1000 "STOMP died", which the session handler reports as a transport error.)
 */
@Component
public class ConnectionShutdownReasonParser {

    /**
     * DOTALL and the \s* gaps let the frame's line breaks and indentation sit between the parts.
     * The comma after 320 keeps other codes such as 3200 out. The lazy group stops at the first
     * quote followed by >>, giving e.g. shutdown: maintenance.
     */
    private static final Pattern FORCED = Pattern.compile("server_initiated_close,\\s*320,\\s*<<\"(.*?)\">>", Pattern.DOTALL);

    public ConnectionShutdownReason parseDisconnectString(final String disconnect) {
        final Matcher matcher = FORCED.matcher(disconnect);
        // find, not matches, so the tuple may sit anywhere in the text.
        if (matcher.find()) {
            return new ConnectionShutdownReason(ConnectionForcedType.RECONNECT, matcher.group(1));
        }
        // The whole text becomes the message. disconnect must not be null, or the matcher throws.
        return new ConnectionShutdownReason(ConnectionForcedType.NONE, disconnect);
    }
}
