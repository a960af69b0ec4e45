package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

/**
 * Thrown when an NTLM logon fails: unknown user or a response that does not match.
 */
public class NtlmLogonException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a logon step must catch or declare it.
     */
    public NtlmLogonException(String message) {
        super(message);
    }
}
