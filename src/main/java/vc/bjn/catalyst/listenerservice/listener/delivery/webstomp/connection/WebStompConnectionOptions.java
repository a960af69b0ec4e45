package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

/**
 * One broker to connect to: its Web-STOMP URI, the login (password in the encrypted form) and,
 * optionally, the cluster node asked for in the X-node handshake header.
 */
public class WebStompConnectionOptions {

    private String username;
    /**
     * Kept in its encrypted form.
     */
    private String password;
    private String wsUri;
    /**
     * Null when no particular node is asked for.
     */
    private Integer node;

    public String getUsername() {
        return username;
    }

    public WebStompConnectionOptions setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public WebStompConnectionOptions setPassword(final String password) {
        this.password = password;
        return this;
    }

    public String getWsUri() {
        return wsUri;
    }

    public WebStompConnectionOptions setWsUri(final String wsUri) {
        this.wsUri = wsUri;
        return this;
    }

    public Integer getNode() {
        return node;
    }

    public WebStompConnectionOptions setNode(final Integer node) {
        this.node = node;
        return this;
    }

    @Override
    public String toString() {
        // Leaves the password out, so the options can be logged.
        return "{wsUri=" + wsUri + ", username=" + username + ", node=" + node + "}";
    }
}
