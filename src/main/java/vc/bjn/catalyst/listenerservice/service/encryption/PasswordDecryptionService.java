package vc.bjn.catalyst.listenerservice.service.encryption;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;

/**
 * Decrypts the passwords that config.properties holds, each under its own username.
 */
@Service
public class PasswordDecryptionService {

    /**
     * Holds no per-call state, so one instance serves every call.
     */
    private final TwoWayEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    /**
     * @throws IllegalArgumentException if the password was not encrypted for this username
     */
    public String decryptPassword(String encryptedPassword, String username) {
        try {
            // The username's UTF-8 bytes are the salt, so the same username must be given that was
            // used to encrypt.
            return encrypter.decrypt(encryptedPassword, username.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException e) {
            // Turned into an unchecked exception so a bad value stops startup with a message that
            // says how to produce the right one.
            throw new IllegalArgumentException("The password for " + username
                    + " is not in the encrypted form; use --encrypt-password", e);
        }
    }

}
