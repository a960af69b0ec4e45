package vc.bjn.catalyst.crypto;

/**
 * Encrypts a secret so that it can be decrypted again, but only with the same salt.
 */
public interface TwoWayEncrypter {

    /**
     * Keep the salt. Decrypt succeeds only with the same salt.
     */
    String encrypt(String plainText, byte[] salt) throws EncryptionException;

    String decrypt(String encrypted, byte[] salt) throws EncryptionException;

    /**
     * Whether the text has the form that encrypt gives.
     */
    boolean isEncryptedPassword(String text);

}
