/*
 * Checks that AesSecretKeyPasswordEncrypter round-trips a password only under the salt it was
 * encrypted with, and that it rejects values not in its encrypted form.
 */
package vc.bjn.catalyst.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AesSecretKeyPasswordEncrypterTest {

    private final TwoWayEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    /**
     * The salt is the username's UTF-8 bytes, matching how the service decrypts its stored
     * passwords.
     */
    private static byte[] salt(String username) {
        return username.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void decryptsOnlyUnderTheUsernameItWasEncryptedFor() throws EncryptionException {
        // The non-ASCII letter checks that the text survives the round trip as UTF-8.
        String encrypted = encrypter.encrypt("s3cret pässword", salt("alice"));

        assertTrue(encrypter.isEncryptedPassword(encrypted));
        assertEquals("s3cret pässword", encrypter.decrypt(encrypted, salt("alice")));
        assertThrows(EncryptionException.class, () -> encrypter.decrypt(encrypted, salt("bob")));
    }

    @Test
    void refusesMalformedValues() {
        // Plain text, the prefix followed by invalid base64, the prefix with a short payload, and
        // null must all read as not encrypted.
        for (String malformed : new String[]{"guest", "AES:not base64!", "AES:AAAA", null}) {
            assertFalse(encrypter.isEncryptedPassword(malformed), malformed);
        }
        assertThrows(EncryptionException.class, () -> encrypter.decrypt("guest", salt("guest")));
        assertThrows(EncryptionException.class,
                () -> encrypter.decrypt("AES:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", salt("guest")));
    }
}
