/*
 * Base class for messages received from the client. Its constructor decodes the header value and
 * hands a little-endian parser to the subclass's parse.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ByteArrayParser;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ParsingException;

public abstract class IncomingNtlmMessage
    extends NtlmMessage
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingNtlmMessage.class);

    public IncomingNtlmMessage(String headerValue, int messageType, Charset defaultCharset)
        throws ParsingException
    {
        super(messageType);
        
        byte[] headerBytes = getHeaderValueBytes(headerValue);
        ByteArrayParser parser = new ByteArrayParser(headerBytes, ByteOrder.LITTLE_ENDIAN,
            defaultCharset);
        LOGGER.trace("parsing message of type {} using charset {}", messageType, defaultCharset);
        // Parse runs inside this constructor, before subclass field initializers and constructor
        // bodies run, so those must not overwrite values that parse sets.
        parse(parser);
    }

    protected static final byte[] getHeaderValueBytes(String headerValue)
    {
        // Only a leading "NTLM " is stripped; a value without it is decoded as it is.
        return BASE64.decode(headerValue.replaceFirst("^NTLM ", ""));
    }

    protected abstract void parse(ByteArrayParser parser)
        throws ParsingException;
}
