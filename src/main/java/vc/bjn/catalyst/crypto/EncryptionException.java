package vc.bjn.catalyst.crypto;

/**
 * A value could not be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null, as when the text is not in encrypted form.
     */
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

}
