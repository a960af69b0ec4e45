package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

/**
 * Thrown when an incoming NTLM message is not what its type requires.
 */
public class ParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike the unchecked errors ByteArrayParser throws when reading past the end.
     */
    public ParsingException(String message) {
        super(message);
    }
}
