/*
 * Encrypts and decrypts passwords. encrypt draws a fresh IV, gets a cipher for the salt and
 * prefixes the Base64 of the IV plus the cipher text. decrypt first checks that form with
 * isEncryptedPassword, then splits off the IV and lets GCM verify the tag, so a wrong salt or
 * altered text ends in EncryptionException rather than in garbled output. The key is derived again
 * on every call, and the SecureRandom is the only state shared between calls.
 */
package vc.bjn.catalyst.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key derived from the service's secret and the salt (the username's UTF-8 bytes),
 * so a password only decrypts under the username it was encrypted for. The form is "AES:" and the
 * Base64 of a random 12-byte IV followed by the cipher text.
 */
public class AesSecretKeyPasswordEncrypter implements TwoWayEncrypter {

    private static final String PREFIX = "AES:";
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag, so the shortest valid decoded form is 12 + 16 = 28 bytes. That is
     * the bound isEncryptedPassword checks.
     */
    private static final int TAG_BITS = 128;
    /**
     * The passphrase every key is derived from. Together with the salt it fixes the key, so
     * changing it makes every stored password undecryptable.
     */
    private static final char[] SECRET = "listener-service-config-secret".toCharArray();

    private final SecureRandom random = new SecureRandom();

    @Override
    public String encrypt(String plainText, byte[] salt) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call means encrypting the same password twice gives different
            // text. GCM must never reuse an IV under one key.
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt, iv);
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to encrypt", e);
        }
    }

    @Override
    public String decrypt(String encrypted, byte[] salt) throws EncryptionException {
        if (!isEncryptedPassword(encrypted)) {
            throw new EncryptionException("Not an encrypted password", null);
        }
        // isEncryptedPassword has already decoded this text without error, so the decode cannot
        // fail here.
        byte[] bytes = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        try {
            // The first 12 bytes are the IV. The rest, passed by offset, is the cipher text
            // followed by the tag.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, salt, java.util.Arrays.copyOf(bytes, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to decrypt; was it encrypted for another username?", e);
        }
    }

    @Override
    public boolean isEncryptedPassword(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return false;
        }
        try {
            // For example, "AES:" followed by the Base64 of 20 bytes gives false, because 20 < 28.
            // Text that is not valid Base64 also gives false instead of throwing.
            return Base64.getDecoder().decode(text.substring(PREFIX.length())).length >= IV_LENGTH + TAG_BITS / 8;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(SECRET, salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

}
