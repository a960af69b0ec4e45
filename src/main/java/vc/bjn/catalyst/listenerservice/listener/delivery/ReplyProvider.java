package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

/**
 * Sends a command's reply to the destination the command named, with its correlation id.
 */
public interface ReplyProvider {

    /**
     * Throws IOException when the reply could not be sent.
     */
    void reply(String replyTo, String correlationId, byte[] body) throws IOException;
}
