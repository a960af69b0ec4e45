/*
 * Parses the client's third NTLM message, the authentication reply to a ChallengeMessage, from a
 * Base64 header value. The inherited constructor decodes the header and calls parse. Parse checks
 * the signature and type, then follows each reference field in wire order to fill the LM and NT
 * responses, the NTLMv2 client blob, the domain, user and workstation strings and the encrypted
 * session key. Strings are decoded with the charset implied by the challenge's flags, so the
 * challenge must exist before this message is built. After parsing, the object offers only
 * getters.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ByteArrayParser;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.NtV2ClientChallenge;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ParsingException;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiationMessage.NegotiateFlag;

public class AuthenticationMessage
    extends IncomingNtlmMessage
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationMessage.class);
    
    private static final BaseEncoding HEX = BaseEncoding.base16();

    /**
     * Its low byte is compared by isTypeOfMessage, and the full int read in parse must equal it.
     */
    private static final int MESSAGE_TYPE = 3;

    /**
     * Holds 1 or 2, chosen at the start of parse from the NT response length; it decides how the
     * LM and NT buffers are split.
     */
    private int ntlmVersion;
    
    /**
     * Still null while parse runs, because the superclass constructor parses before this field is
     * assigned; only the charset is taken from the challenge beforehand.
     */
    private final ChallengeMessage challenge;
    private byte[] lmResponse;
    /**
     * Set only for version 2; for version 1 it stays null, which toString allows for.
     */
    private byte[] lmV2ClientChallenge;
    private byte[] ntResponse;
    /**
     * Built only for version 2; null otherwise.
     */
    private NtV2ClientChallenge ntV2ClientChallenge;
    /**
     * Never null after parse: either eight bytes copied from the LM response or an empty array.
     */
    private byte[] ntv1ClientChallenge;

    private String domainName;
    private String username;
    private String workstation;

    private byte[] encryptedRandomSessionKey;
    private Set<NegotiateFlag> negotiateFlags;

    /**
     * Both stay 0 and null unless the payload starts after offset 64; see the end of parse.
     */
    private long version;
    private byte[] messageIntegrityCode;

    public AuthenticationMessage(ChallengeMessage challenge, String headerValue)
        throws ParsingException
    {
        super(headerValue, MESSAGE_TYPE, getNegotiatedCharacterSet(challenge.getNegotiateFlags()));
        this.challenge = challenge;
    }

    /**
     * The six readReference calls must stay in this order, because each one takes the next
     * reference descriptor of the header. Any signature, type or response-type mismatch throws
     * ParsingException.
     */
    @Override
    protected void parse(ByteArrayParser parser)
        throws ParsingException
    {
        // Version 2 if the NT response length (at offset 20) exceeds 24 bytes, otherwise 1
        ntlmVersion = parser.readShort(20) > 24 ? 2 : 1;
        LOGGER.trace("NTLM version: {}", ntlmVersion);
        
        String signature = parser.readString(8, StandardCharsets.US_ASCII);
        if (signature.equals(getSignature()) == false) {
            throw new ParsingException("Authentication request should have signature == " + getSignature()
                + ", but was " + signature);
        }
        LOGGER.trace("signature: {}", signature);

        int messageType = parser.readInt();
        if (messageType != getMessageType()) {
            throw new ParsingException("Authentication request should have messageType == "
                + getMessageType() + ", but was " + messageType);
        }
        LOGGER.trace("messageType: {}", messageType);

        // LM response has either 24 or 16 bytes
        // LM v2 has 16 bytes plus the client challenge of 8 bytes length
        int ntLmResponseLength = ntlmVersion == 2 ? 16 : 24;

        // For version 2 the LM buffer holds a 16-byte response plus an 8-byte client challenge, 24
        // bytes in all; for version 1 only the 24-byte response is read.
        try (ByteArrayParser lmReader = parser.readReference()) {
            lmResponse = lmReader.readBytes(ntLmResponseLength);
            LOGGER.trace("LM response: {}", HEX.encode(lmResponse));
            if (ntlmVersion == 2) {
                lmV2ClientChallenge = lmReader.readBytes(8);
                LOGGER.trace("LMv2 client challenge: {}", HEX.encode(lmV2ClientChallenge));
            }
        }

        // The NT buffer begins with the same number of response bytes. For version 2 the rest is
        // the client challenge blob, whose two type bytes must each be 1 or parsing fails.
        try (ByteArrayParser ntReader = parser.readReference()) {
            ntResponse = ntReader.readBytes(ntLmResponseLength);
            LOGGER.trace("NTLM response: {}", HEX.encode(ntResponse));

            if (ntlmVersion == 2) {
                ntV2ClientChallenge = new NtV2ClientChallenge();
                ntV2ClientChallenge.setResponseType(ntReader.readByte());
                LOGGER.trace("NTLMv2 client challenge response type: {}",
                    ntV2ClientChallenge.getResponseType());
                if (ntV2ClientChallenge.getResponseType() != 1) {
                    throw new ParsingException("NTLMv2 client challenge response type should be "
                        + "1, got " + ntV2ClientChallenge.getResponseType());
                }
                ntV2ClientChallenge.setHighResponseType(ntReader.readByte());
                LOGGER.trace("NTLMv2 client challenge high response type: {}",
                    ntV2ClientChallenge.getHighResponseType());
                if (ntV2ClientChallenge.getHighResponseType() != 1) {
                    throw new ParsingException("NTLMv2 client challenge high response type should "
                        + "be 1, got " + ntV2ClientChallenge.getHighResponseType());
                }
                ntV2ClientChallenge.setReserved1(ntReader.readShort());
                LOGGER.trace("NTLMv2 client challenge reserved1: {}",
                    ntV2ClientChallenge.getReserved1());
                ntV2ClientChallenge.setReserved2(ntReader.readInt());
                LOGGER.trace("NTLMv2 client challenge reserved2: {}",
                    ntV2ClientChallenge.getReserved2());
                ntV2ClientChallenge.setTimestamp(ntReader.readLong());
                LOGGER.trace("NTLMv2 client challenge timestamp: {}",
                    ntV2ClientChallenge.getTimestamp());
                ntV2ClientChallenge.setChallengeFromClient(ntReader.readBytes(8));
                LOGGER.trace("NTLMv2 client challenge bytes: {}",
                    HEX.encode(ntV2ClientChallenge.getChallengeFromClient()));
                ntV2ClientChallenge.setReserved3(ntReader.readInt());
                LOGGER.trace("NTLMv2 client reserved3: {}", ntV2ClientChallenge.getReserved3());

                // The attribute-value pairs are parsed into a map, and then their exact span is
                // read again by position, so the raw bytes as received are kept alongside the map.
                int avPairStart = ntReader.getPosition();
                ntV2ClientChallenge.setAttributeValueMap(ntReader.readAttributeValueMap());
                int avPairLength = ntReader.getPosition() - avPairStart;
                ntV2ClientChallenge.setAttributeValuePairsBytes(ntReader.readBytes(avPairStart,
                    avPairLength));
            }
        }

        // Domain, user and workstation are read with the parser's default charset, which was
        // chosen from the challenge flags.
        try (ByteArrayParser domainReader = parser.readReference()) {
            domainName = domainReader.readString();
            LOGGER.trace("domainName: {}", domainName);
        }

        try (ByteArrayParser usernameReader = parser.readReference()) {
            username = usernameReader.readString();
            LOGGER.trace("username: {}", username);
        }

        try (ByteArrayParser workstationReader = parser.readReference()) {
            workstation = workstationReader.readString();
            LOGGER.trace("workstation: {}", workstation);
        }

        try (ByteArrayParser keyReader = parser.readReference()) {
            // The session key takes all the bytes its reference covers, whatever their count.
            encryptedRandomSessionKey = keyReader.readRemainingBytes();
            LOGGER.trace("encryptedRandomSessionKey: {}", HEX.encode(encryptedRandomSessionKey));
        }

        // The flags follow the six references in the header and come from this message, not from
        // the challenge.
        negotiateFlags = parser.readBitField(NegotiateFlag.class);

        if (negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY)) {
            // With extended session security the first eight bytes of the LM response
            // serve as the NTLMv1 client challenge
            ntv1ClientChallenge = Arrays.copyOf(lmResponse, 8);
        }
        else {
            ntv1ClientChallenge = new byte[0];
        }

        // The int at offset 16 is where the LM buffer starts in the payload. A start above 64
        // leaves room after the flags for the 8-byte version and the 16-byte integrity code. For
        // example, a start of 88 is 64 plus 8 plus 16, so both are read; at 64 or below, both are
        // skipped.
        if (parser.readInt(16) > 64) {
            version = parser.readLong();
            messageIntegrityCode = parser.readBytes(16);
        }
    }

    public int getNtlmVersion()
    {
        return ntlmVersion;
    }

    public ChallengeMessage getChallenge()
    {
        return challenge;
    }

    /**
     * The array getters return the internal arrays directly, so any change a caller makes alters
     * this message.
     */
    public byte[] getLmResponse()
    {
        return lmResponse;
    }

    public byte[] getLmV2ClientChallenge()
    {
        return lmV2ClientChallenge;
    }

    public byte[] getNtResponse()
    {
        return ntResponse;
    }

    public NtV2ClientChallenge getNtV2ClientChallenge()
    {
        return ntV2ClientChallenge;
    }

    public byte[] getNtv1ClientChallenge()
    {
        return ntv1ClientChallenge;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public String getUsername()
    {
        return username;
    }

    public String getWorkstation()
    {
        return workstation;
    }

    public byte[] getEncryptedRandomSessionKey()
    {
        return encryptedRandomSessionKey;
    }

    public Set<NegotiateFlag> getNegotiateFlags()
    {
        return negotiateFlags;
    }

    public long getVersion()
    {
        return version;
    }

    public byte[] getMessageIntegrityCode()
    {
        return messageIntegrityCode;
    }

    /**
     * Reads only the low byte of the little-endian type at offset 8. Input that decodes to fewer
     * than 9 bytes is not of this type.
     */
    public static boolean isTypeOfMessage(String headerValue)
    {
        byte[] bytes = getHeaderValueBytes(headerValue);
        // Positions 8,9,10,11 (COUNTING FROM 0!!) denote the message type - in this case 3
        return bytes.length > 8 && bytes[8] == MESSAGE_TYPE;
    }

    @Override
    public String toString()
    {
        // The lmV2Response label shows lmResponse for either version. Arrays.toString prints null
        // when no integrity code was read.
        return "AuthenticationMessage [ntlmVersion=" + ntlmVersion + ", challenge=" + challenge
            + ", lmV2Response=" + HEX.encode(lmResponse)
            + ", lmV2ClientChallenge="
            + (lmV2ClientChallenge == null ? null : HEX.encode(lmV2ClientChallenge)) + ", ntResponse="
            + HEX.encode(ntResponse) + ", ntV2ClientChallenge=" + ntV2ClientChallenge
            + ", domainName=" + domainName + ", username=" + username + ", workstation="
            + workstation + ", encryptedRandomSessionKey=" + HEX.encode(encryptedRandomSessionKey)
            + ", negotiateFlags=" + negotiateFlags + ", version=" + version
            + ", messageIntegrityCode=" + Arrays.toString(messageIntegrityCode) + "]";
    }
}
