package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import java.util.HashMap;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

/**
 * The calendar settings as the fields of the HDX calendaring form; only the settings given are
 * posted, so the endpoint keeps its others.
 */
public class HdxCalendarConfig extends HashMap<String, String> implements PolycomCalendarConfig {
    private static final long serialVersionUID = 1L;

    @Override
    public void setEnabled(boolean enabled) {
        // The form's checkbox values are "on" and "off", not true and false.
        put("calendarenable", enabled ? "on" : "off");
    }

    @Override
    public void setServerAddress(String serverAddress) {
        // Each setter writes one map key, so setting again replaces the earlier value; null is
        // stored as given.
        put("calendarserver", serverAddress);
    }

    @Override
    public void setDomain(String domain) {
        put("calendardomain", domain);
    }

    @Override
    public void setUsername(String username) {
        put("calendaruser", username);
    }

    @Override
    public void setPassword(String password) {
        put("calendarpassword", password);
    }

    @Override
    public void setMailboxAddress(String mailboxAddress) {
        put("calendarmailbox", mailboxAddress);
    }
}
