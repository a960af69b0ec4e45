package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

/**
 * The calendar settings a Polycom endpoint is given: whether it polls a calendar server, and the
 * server, login and mailbox it polls with.
 */
public interface PolycomCalendarConfig {

    /**
     * A setting never set stays out of the map HdxCalendarConfig keeps.
     */
    void setEnabled(boolean enabled);

    void setServerAddress(String serverAddress);

    void setDomain(String domain);

    void setUsername(String username);

    void setPassword(String password);

    void setMailboxAddress(String mailboxAddress);
}
