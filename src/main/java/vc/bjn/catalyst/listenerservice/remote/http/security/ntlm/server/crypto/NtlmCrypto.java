package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;

/**
 * The NTLM response computations of MS-NLMP 3.3.1 (NTLMv1) and 3.3.2 (NTLMv2).
 */
@Component
public class NtlmCrypto {

    /**
     * NTOWFv1: MD4 of the UTF-16LE password.
     */
    public byte[] ntowfv1(UserDetails user) {
        // UTF-16LE gives two bytes per BMP character: "ab" becomes 61 00 62 00.
        byte[] password = user.getPassword().getBytes(StandardCharsets.UTF_16LE);
        MD4Digest md4 = new MD4Digest();
        md4.update(password, 0, password.length);
        byte[] hash = new byte[md4.getDigestSize()];
        md4.doFinal(hash, 0);
        return hash;
    }

    /**
     * NTOWFv2: HMAC-MD5 under NTOWFv1 of the upper-cased username followed by the domain, UTF-16LE.
     */
    public byte[] ntowfv2(UserDetails user) {
        // A null domain counts as empty; only the username is upper-cased, and the domain goes in
        // as given.
        String domain = user.getDomain() == null ? "" : user.getDomain();
        return hmacMd5(ntowfv1(user), (user.getUsername().toUpperCase(Locale.ROOT) + domain)
                .getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * The NT response a client must send. Version 1: the 24-byte DESL response, over the server
     * challenge or, with extended session security, over the first 8 bytes of
     * MD5(server challenge, client challenge). Version 2: the 16-byte NTProofStr over the server
     * challenge and the client's blob (timestamp, client challenge, AV pairs, and the 4 zero bytes
     * that follow them when includeTrailingZeroes is set).
     */
    public byte[] computeNtResponse(int version, boolean extendedSessionSecurity, byte[] responseKeyNT,
            byte[] serverChallenge, byte[] clientChallenge, long timestamp, byte[] avPairs,
            boolean includeTrailingZeroes) {
        // Only 1 selects NTLMv1; every other value takes the NTLMv2 path below.
        if (version == 1) {
            byte[] challenge = serverChallenge;
            if (extendedSessionSecurity) {
                // The 8 + 8 challenge bytes are hashed and the first 8 of the 16-byte MD5 are
                // kept.
                challenge = Arrays.copyOf(md5(concat(serverChallenge, clientChallenge)), 8);
            }
            return desl(responseKeyNT, challenge);
        }
        // 28 = 1 + 1 + 6 + 8 + 8 + 4: two type bytes, six reserved zeros, timestamp, an 8-byte
        // client challenge and four reserved zeros; a longer client challenge throws
        // BufferOverflowException.
        ByteBuffer temp = ByteBuffer.allocate(28 + avPairs.length + (includeTrailingZeroes ? 4 : 0))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The optional trailing four bytes stay zero because nothing is put after avPairs and
        // allocate zero-fills.
        temp.put((byte) 1).put((byte) 1).put(new byte[6]).putLong(timestamp).put(clientChallenge).putInt(0).put(avPairs);
        return hmacMd5(responseKeyNT, concat(serverChallenge, temp.array()));
    }

    private static byte[] desl(byte[] key, byte[] data) {
        // The 16-byte key padded with five zeros gives three 7-byte DES keys, each encrypting the
        // same 8 bytes: 3 × 8 = 24.
        byte[] key21 = Arrays.copyOf(key, 21);
        byte[] response = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(des(Arrays.copyOfRange(key21, i * 7, i * 7 + 7), data), 0, response, i * 8, 8);
        }
        return response;
    }

    /**
     * DES-encrypts 8 bytes under a 7-byte key spread over the 8 key bytes (parity bits left 0).
     */
    private static byte[] des(byte[] key7, byte[] data) {
        byte[] key8 = new byte[8];
        for (int i = 0; i < 8; i++) {
            int high = i == 0 ? 0 : (key7[i - 1] & 0xFF) << (8 - i);
            int low = i == 7 ? 0 : (key7[i] & 0xFF) >>> i;
            key8[i] = (byte) (high | low);
        }
        try {
            // NoPadding needs exactly 8 bytes of data; other lengths fail and surface as
            // IllegalStateException.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
