package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user;

/**
 * A user that may log on with NTLM: the name and domain it logs on with, and its password until
 * {@link #clearPassword()} drops it.
 */
public class UserDetails {
    private final String username;
    private final String domain;
    private String password;

    /**
     * The password is kept as given, in plain text, until clearPassword() is called.
     */
    public UserDetails(String username, String domain, String password) {
        this.username = username;
        this.domain = domain;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    /**
     * After this, getPassword() returns null, so the password is read before it is dropped.
     */
    public void clearPassword() {
        password = null;
    }

    /**
     * Leaves the password out, so logging a user never shows it.
     */
    @Override
    public String toString() {
        return "UserDetails [username=" + username + ", domain=" + domain + "]";
    }
}
