package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

/**
 * An NTLM message the server sends, carried base64-encoded in a WWW-Authenticate header.
 */
public abstract class OutgoingNtlmMessage
    extends NtlmMessage
{
    /**
     * Each concrete message type passes its own type number here.
     */
    protected OutgoingNtlmMessage(int messageType)
    {
        super(messageType);
    }

    public abstract byte[] serialize();

    /**
     * The header value is "NTLM " followed by the base64 of the full serialized message.
     */
    public String getWwwAuthenticateHeaderValue()
    {
        return "NTLM " + BASE64.encode(serialize());
    }
}
