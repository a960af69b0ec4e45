/*
 * Drives NtlmManager through a Spring context in which UserDetailsService is replaced by an
 * anonymous subclass that knows only the user "User". Each logon builds a NEGOTIATE message by
 * hand and lets the manager answer with a ChallengeMessage. It then overwrites that message's
 * server challenge with a fixed value and passes it, with a hand-built AUTHENTICATE message
 * encoded as an "NTLM " header, to getUser. The tests check three things: matching responses yield
 * the user, a wrong response or unknown user throws NtlmLogonException, and AuthenticationMessage
 * parsing rejects a corrupted signature or message type.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ParsingException;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.crypto.NtlmCrypto;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.AuthenticationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.ChallengeMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * NtlmManager's response checks against the test vectors of MS-NLMP section 4.2 (user "User",
 * domain "Domain", password "Password", server challenge 0123456789abcdef, client challenge
 * aaaaaaaaaaaaaaaa, time 0).
 */
class NtlmManagerTest {
    /**
     * The flags go into both the NEGOTIATE and AUTHENTICATE messages, and are combined with | to
     * choose which response form a case exercises.
     */
    private static final int UNICODE_NTLM = 0x00000201;
    private static final int EXTENDED_SESSION_SECURITY = 0x00080000;
    /**
     * Appended after a 16-byte proof to form the long NT response. The accept and reject tests
     * share it, so only the proof or the username differs between them.
     */
    private static final String NTLMV2_BLOB = "0101000000000000" + "0000000000000000" + "aaaaaaaaaaaaaaaa" + "00000000"
            + "02000c0044006f006d00610069006e00" + "01000c00530065007200760065007200" + "00000000" + "00000000";

    private static AnnotationConfigApplicationContext context;
    private static NtlmManager manager;

    @BeforeAll
    static void startContext() {
        context = new AnnotationConfigApplicationContext();
        // The empty string only satisfies the constructor. loadUser gives password "Password" for
        // "User" in any domain and null otherwise, and that null is the unknown-user case.
        context.registerBean(UserDetailsService.class, () -> new UserDetailsService("") {
            @Override
            public UserDetails loadUser(String username, String domain) {
                return "User".equals(username) ? new UserDetails(username, domain, "Password") : null;
            }
        });
        // refresh must follow the registrations, so the replaced user service is in place when
        // NtlmManager is built.
        context.register(NtlmManager.class, NtlmCrypto.class);
        context.refresh();
        manager = context.getBean(NtlmManager.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @Test
    void acceptsTheVersion1AndVersion2TestVectors() throws Exception {
        // The first case uses no extended session security, with 24-byte LM and NT responses.
        assertEquals("User", logOn(UNICODE_NTLM, "98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13",
                "6735bf6d1f9e8fd1349db357e055478bb3ca9f0a9375bbcb", "User").getUsername());
        // Here the LM field carries the client challenge followed by zero padding.
        assertEquals("User", logOn(UNICODE_NTLM | EXTENDED_SESSION_SECURITY,
                "aaaaaaaaaaaaaaaa00000000000000000000000000000000",
                "759e2ea62813a584e1a593449b32eadc1f717ecc0fd7d4a5", "User").getUsername());
        // Here the NT response is longer than 24 bytes: the 16-byte proof plus NTLMV2_BLOB.
        assertEquals("User", logOn(UNICODE_NTLM | EXTENDED_SESSION_SECURITY,
                "86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa",
                "68cd0ab851e51c96aabc927bebef6a1c" + NTLMV2_BLOB, "User").getUsername());
    }

    @Test
    void rejectsAWrongResponseOrAnUnknownUser() {
        // version 1 response checked as if extended session security were on
        assertThrows(NtlmLogonException.class, () -> logOn(UNICODE_NTLM | EXTENDED_SESSION_SECURITY,
                "98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13",
                "6735bf6d1f9e8fd1349db357e055478bb3ca9f0a9375bbcb", "User"));
        // version 2 proof with one bit changed
        assertThrows(NtlmLogonException.class, () -> logOn(UNICODE_NTLM,
                "86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa",
                "68cd0ab851e51c96aabc927bebef6a1d" + NTLMV2_BLOB, "User"));
        // This reuses a valid response, so the name "Other", which loadUser maps to null, is the
        // rejected part.
        assertThrows(NtlmLogonException.class, () -> logOn(UNICODE_NTLM,
                "86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa",
                "68cd0ab851e51c96aabc927bebef6a1c" + NTLMV2_BLOB, "Other"));
    }

    @Test
    void parserRejectsABadSignatureOrMessageType() throws Exception {
        // Built from the valid first vector, so each corrupted copy below differs from a good
        // message by exactly one byte.
        byte[] message = authenticate(UNICODE_NTLM, "98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13",
                "6735bf6d1f9e8fd1349db357e055478bb3ca9f0a9375bbcb", "User");
        ChallengeMessage challenge = challenge(UNICODE_NTLM);

        byte[] badSignature = message.clone();
        // Bytes 0 to 7 hold the "NTLMSSP\0" signature, so byte 6 is inside it.
        badSignature[6] = 'X';
        assertThrows(ParsingException.class, () -> new AuthenticationMessage(challenge, header(badSignature)));

        byte[] badType = message.clone();
        // Bytes 8 to 11 hold the little-endian message type 3, so writing 2 into the low byte
        // turns it into type 2.
        badType[8] = 2;
        assertThrows(ParsingException.class, () -> new AuthenticationMessage(challenge, header(badType)));
    }

    /**
     * The same flags feed the challenge and the AUTHENTICATE message.
     */
    private static UserDetails logOn(int flags, String lmResponse, String ntResponse, String username)
            throws Exception {
        return manager.getUser(new AuthenticationMessage(challenge(flags),
                header(authenticate(flags, lmResponse, ntResponse, username))));
    }

    private static ChallengeMessage challenge(int flags) throws ParsingException {
        // Only 16 bytes are written (signature 8, type 4, flags 4), so the rest of the 32 stay
        // zero and the domain and workstation fields are empty.
        ByteBuffer negotiate = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        negotiate.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(flags);
        ChallengeMessage challenge = manager.getChallenge(new NegotiationMessage(header(negotiate.array())));
        // The generated server challenge is replaced, because the fixed responses only match this
        // value.
        challenge.setServerChallenge(hex("0123456789abcdef"));
        return challenge;
    }

    /**
     * An AUTHENTICATE message without version and MIC: the 64-byte fixed part, then the LM and NT
     * responses, domain "Domain" and the username.
     */
    private static byte[] authenticate(int flags, String lmResponse, String ntResponse, String username) {
        // The six payloads are the LM response, NT response, domain, user, and then empty
        // workstation and session-key fields, in that order.
        byte[][] payloads = {hex(lmResponse), hex(ntResponse), "Domain".getBytes(StandardCharsets.UTF_16LE),
                username.getBytes(StandardCharsets.UTF_16LE), new byte[0], new byte[0]};
        ByteBuffer message = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(3);
        // Payloads start at 64: signature 8, type 4, six 8-byte field descriptors (48) and flags
        // 4.
        int offset = 64;
        for (byte[] payload : payloads) {
            // Each descriptor is the length, the same value again as maximum length, then the
            // payload's offset.
            message.putShort((short) payload.length).putShort((short) payload.length).putInt(offset);
            offset += payload.length;
        }
        message.putInt(flags);
        for (byte[] payload : payloads) {
            message.put(payload);
        }
        // Trims the 512-byte buffer to the real size. For example, the first vector gives 64 + 24
        // + 24 + 12 + 8 = 132 bytes. Payloads over 448 bytes in total would throw
        // BufferOverflowException.
        return Arrays.copyOf(message.array(), offset);
    }

    private static String header(byte[] message) {
        // This is the header form that both NegotiationMessage and AuthenticationMessage take.
        return "NTLM " + Base64.getEncoder().encodeToString(message);
    }

    private static byte[] hex(String hex) {
        // Accepts lowercase hex of even length only; other input throws IllegalArgumentException.
        return BaseEncoding.base16().lowerCase().decode(hex);
    }
}
