package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.BitFieldEnum;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ByteArrayParser;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ParsingException;

/**
 * The client's NEGOTIATE message (type 1). It is always parsed with the OEM charset, because
 * nothing has been negotiated yet.
 */
public class NegotiationMessage
    extends IncomingNtlmMessage
{
    private static final int MESSAGE_TYPE = 1;

    private Set<NegotiateFlag> negotiateFlags;
    private String domainName;
    private String workstationName;

    public NegotiationMessage(String headerValue)
        throws ParsingException
    {
        super(headerValue, MESSAGE_TYPE, getOemCharset());
    }

    @Override
    protected void parse(ByteArrayParser parser)
    {
        // Unlike AuthenticationMessage, bad input here throws IllegalStateException rather than
        // ParsingException.
        String signature = parser.readString(8);
        if (signature.equals(getSignature()) == false) {
            throw new IllegalStateException("Negotiation request should have signature == "
                + getSignature() + ", but was " + signature);
        }

        int messageType = parser.readInt();
        if (messageType != getMessageType()) {
            throw new IllegalStateException("Negotiation request should have messageType == "
                + getMessageType() + ", but was " + messageType);
        }

        negotiateFlags = parser.readBitField(NegotiateFlag.class);

        // The domain and workstation names are read only when their flags are set. Otherwise they
        // stay null.
        if (negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_OEM_DOMAIN_NAME_SUPPLIED)) {
            try (ByteArrayParser domainReader = parser.readReference()) {
                domainName = domainReader.readString();
            }
        } else if (negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED)) {
            // skip the domain fields, which come before the workstation's even when empty
            parser.readLong();
        }

        if (negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED)) {
            try (ByteArrayParser workstationReader = parser.readReference()) {
                workstationName = workstationReader.readString();
            }
        }

        // skip the version field
        parser.readLong();
    }

    public Set<NegotiateFlag> getNegotiateFlags()
    {
        return negotiateFlags;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public String getWorkstationName()
    {
        return workstationName;
    }

    public static boolean isTypeOfMessage(String headerValue)
    {
        byte[] bytes = getHeaderValueBytes(headerValue);
        // Positions 8,9,10,11 (COUNTING FROM 0!!) denote the message type - in this case 1
        return bytes.length > 8 && bytes[8] == MESSAGE_TYPE;
    }

    /**
     * Each constant gets a bit offset from its place in the list, starting at 0.
     * NTLMSSP_NEGOTIATE_56 is bit 0 and NTLMSSP_NEGOTIATE_UNICODE is bit 31. Reordering, adding or
     * removing constants, including the R placeholders, changes the wire bits.
     */
    public static enum NegotiateFlag
    implements
    BitFieldEnum
    {
        /**
         * Requests 56-bit encryption.
         */
        NTLMSSP_NEGOTIATE_56,
        NTLMSSP_NEGOTIATE_KEY_EXCH,
        /**
         * Requests 128-bit session key negotiation.
         */
        NTLMSSP_NEGOTIATE_128,

        /**
         * R1 to R10 are placeholders that keep the later flags at their correct bit positions.
         */
        R1,
        R2,
        R3,

        /**
         * Requests an explicit version number from the server.
         */
        NTLMSSP_NEGOTIATE_VERSION,

        R4,

        /**
         * Indicates that the TargetInfo fields in the CHALLENGE_MESSAGE are populated.
         */
        NTLMSSP_NEGOTIATE_TARGET_INFO,
        NTLMSSP_REQUEST_NON_NT_SESSION_KEY,

        R5,

        /**
         * Usage: The client sets NTLMSSP_NEGOTIATE_IDENTIFY to request the server return an
         * impersonation token. LM, NTLM, and NTLMv2 authentication do not allow the server to
         * directly respond to the client with an impersonation token.
         */
        NTLMSSP_NEGOTIATE_INDENTIFY,
        NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY,

        R6,

        /**
         * The client sets the NTLMSSP_TARGET_TYPE_SERVER flag to inform the server that the target
         * server name is a server
         */
        NTLMSSP_TARGET_TYPE_SERVER,
        /**
         * The client sets the NTLMSSP_TARGET_TYPE_DOMAIN flag to inform the server that the target
         * server name is a domain
         */
        NTLMSSP_TARGET_TYPE_DOMAIN,

        /**
         * ignored
         */
        NTLMSSP_NEGOTIATE_ALWAYS_SIGN,

        R7,

        /**
         * Field is present in the MSG
         */
        NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED,
        /**
         * Field is present in the MSG
         */
        NTLMSSP_NEGOTIATE_OEM_DOMAIN_NAME_SUPPLIED,
        /**
         * Anonymous flag: "requests that the higher validation layer use an anonymous context if
         * authentication fails."
         */
        NTLMSSP_ANONYMOUS,

        R8,

        /**
         * Server tells the client that NTLM authentication is in use.
         */
        NTLMSSP_NEGOTIATE_NTLM,
        R9,
        /**
         * Server tells the client that Lan Manager session keys are supported
         */
        NTLMSSP_NEGOTIATE_LM_KEY,
        /**
         * Server tells the client that datagram authentication is being used
         */
        NTLMSSP_NEGOTIATE_DATAGRAM,
        /**
         * Server indicates that confidentiality is supported.
         */
        NTLMSSP_NEGOTIATE_SEAL,
        /**
         * Server indicates that signing is supported.
         */
        NTLMSSP_NEGOTIATE_SIGN,

        R10,

        /**
         * Requests a compatible target
         */
        NTLMSSP_REQUEST_TARGET,
        /**
         * Requests usage of strings encoded in the NTLM OEM Character Set. Only set if
         * NTLMSSP_NEGOTIATE_UNICODE is not set.
         */
        NTLMSSP_NEGOTIATE_OEM,
        /**
         * Requests usage of strings encoded in UCS-2.
         */
        NTLMSSP_NEGOTIATE_UNICODE;

        private int offset;
        private static int offsetCounter = 0;
        private static Map<Integer, NegotiateFlag> offsets;

        /**
         * Enum constants are built before the static initialisers run. That is why offsets is
         * created lazily here and offsetCounter is not reset by its own "= 0" initialiser. Setting
         * offsets to null in a static initialiser would throw away the map that was just filled.
         */
        private NegotiateFlag()
        {
            this.initOffset();
        }

        private void initOffset()
        {
            offset = offsetCounter++;
            if (offsets == null) {
                offsets = new HashMap<>();
            }
            offsets.put(offset, this);
        }

        @Override
        public int getOffset()
        {
            return offset;
        }

        @Override
        public String toString()
        {
            // Shows the bit offset next to the name, for example "NTLMSSP_NEGOTIATE_UNICODE (31)".
            return super.toString() + " (" + offset + ")";
        }
    }

    @Override
    public String toString()
    {
        return "NegotiationMessage [negotiateFlags="+negotiateFlags+", domainName=" + domainName 
            + ", workstationName="+workstationName+", getSignature()="+getSignature()+", getMessageType()="+getMessageType()+"]";
    }
}
