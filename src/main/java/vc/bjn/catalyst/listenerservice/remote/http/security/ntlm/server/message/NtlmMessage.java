package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.Base64Variants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiationMessage.NegotiateFlag;

public abstract class NtlmMessage
{
    protected static final Base64Variant BASE64 = Base64Variants.MIME_NO_LINEFEEDS;

    private static final String SIGNATURE = "NTLMSSP\u0000";

    private final int messageType;

    protected NtlmMessage(int messageType)
    {
        this.messageType = messageType;
    }

    public String getSignature()
    {
        return SIGNATURE;
    }

    public int getMessageType()
    {
        return messageType;
    }

    protected static final Charset getOemCharset()
    {
        try {
            return Charset.forName("Cp850");
        }
        catch (UnsupportedCharsetException ex) {
            return StandardCharsets.US_ASCII;
        }
    }

    protected static final Charset getNegotiatedCharacterSet(
        Set<NegotiateFlag> negotiationFlags)
    {
        return negotiationFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE)
            ? StandardCharsets.UTF_16LE : getOemCharset();
    }
}
