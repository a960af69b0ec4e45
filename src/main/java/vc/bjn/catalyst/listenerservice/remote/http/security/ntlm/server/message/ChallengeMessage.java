/*
 * Builds and serializes the server's second NTLM message, the challenge sent in reply to a
 * NegotiationMessage. Callers fill the mutable flag set and target-info list through the getters
 * and set the target name and server challenge. They then call serialize, which writes the fixed
 * header fields little-endian, followed by the target-info and version fields that the flags
 * allow. String fields use the charset picked from the negotiation message's flags.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import com.google.common.io.BaseEncoding;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.AttributeValuePair;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ByteArrayWriter;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiationMessage.NegotiateFlag;

public class ChallengeMessage
    extends OutgoingNtlmMessage
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChallengeMessage.class);
    
    private static final int MESSAGE_TYPE = 2;

    /**
     * Serialize takes its charset from this message, and toString prints it, so it must not be
     * null.
     */
    private final NegotiationMessage negotiationMessage;
    private String targetName;
    /**
     * The set is final but mutable: callers add flags through getNegotiateFlags, and serialize
     * writes whatever the set holds at that moment.
     */
    private final Set<NegotiateFlag> negotiateFlags = new HashSet<>();
    /**
     * Serialize writes this array as given; its length is not checked here.
     */
    private byte[] serverChallenge;
    private final List<AttributeValuePair> targetInfo = new ArrayList<>();

    public ChallengeMessage(NegotiationMessage negotiationMessage)
    {
        super(MESSAGE_TYPE);
        this.negotiationMessage = negotiationMessage;
    }

    public NegotiationMessage getNegotiationRequest()
    {
        return negotiationMessage;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }

    public Set<NegotiateFlag> getNegotiateFlags()
    {
        return negotiateFlags;
    }

    public List<AttributeValuePair> getTargetInfo()
    {
        return targetInfo;
    }

    public byte[] getServerChallenge()
    {
        return serverChallenge;
    }

    public void setServerChallenge(byte[] serverChallenge)
    {
        this.serverChallenge = serverChallenge;
    }

    @Override
    public byte[] serialize()
    {
        // The charset comes from the client's negotiation flags, not from the flags this message
        // sets.
        Charset defaultCharset = getNegotiatedCharacterSet(negotiationMessage.getNegotiateFlags());

        try (ByteArrayWriter writer = new ByteArrayWriter(ByteOrder.LITTLE_ENDIAN, defaultCharset)) {

            LOGGER.trace("writing signature");
            writer.writeString(getSignature(), StandardCharsets.US_ASCII);
            LOGGER.trace("writing message type");
            writer.writeInt(getMessageType());
            LOGGER.trace("writing targetname reference");
            writer.writeReference(targetName);
            LOGGER.trace("writing negotiate flags");
            writer.writeFlags(getNegotiateFlags(), NegotiateFlag.class);
            LOGGER.trace("writing server challenge");
            // The server challenge bytes go out unchanged, followed by eight reserved zero bytes.
            writer.writeBytes(getServerChallenge());
            LOGGER.trace("writing reserved");
            writer.writeLong(0); // reserved

            if (getNegotiateFlags().contains(NegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO)) {
                LOGGER.trace("writing targetinfo avpairs reference");
                // The version is written only when the version flag is set, and always after the
                // target info fields, which are empty when their flag is not set.
                writer.writeReference(getTargetInfo(), StandardCharsets.UTF_16LE);
            } else {
                // The cast selects the String overload, which writes an empty reference so the
                // positions of the fields that follow do not change.
                writer.writeReference((String) null);
            }

            if (getNegotiateFlags().contains(NegotiateFlag.NTLMSSP_NEGOTIATE_VERSION)) {
                LOGGER.trace("writing version");
                // Version 6.1.7601, three reserved bytes and revision 15
                writer.writeByte((byte) 0x06);
                writer.writeByte((byte) 0x01);
                writer.writeShort((short) 0x1DB1);
                writer.writeBytes(new byte[3]);
                writer.writeByte((byte) 15);
            }

            LOGGER.trace("serializing");
            // The bytes are taken before the try block closes the writer.
            return writer.serialize();
        }
    }

    @Override
    public String toString()
    {
        return "ChallengeMessage [negotiationMessage=" + negotiationMessage.toString()
            + ", targetName=" + targetName + ", negotiateFlags=" + negotiateFlags
            + ", serverChallenge=" + BaseEncoding.base16().encode(serverChallenge)
            + ", targetInfo=" + targetInfo + ", getSignature()=" + getSignature()
            + ", getMessageType()=" + getMessageType() + "]";
    }
}
