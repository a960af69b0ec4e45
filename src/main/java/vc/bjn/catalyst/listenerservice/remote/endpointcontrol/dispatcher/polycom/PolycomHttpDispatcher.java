/*
 * Fills a Polycom calendar configuration that points an endpoint at this service's own HTTP
 * server, for subclasses to send. populateCalendarConfig always sets the enabled flag and adds
 * nothing more when push is disabled. When push is enabled it loads credentials for a user named
 * by the endpoint id, picks the host from the configured property or the resolved local address,
 * and appends the highest listening port. It also sets a mailbox address derived from the endpoint
 * id.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.listener.LocalHostResolver;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * Dispatcher for commands that Control Real Polycom HDX and VSX endpoints over their HTTP APIs.
 */

public abstract class PolycomHttpDispatcher<EndpointState> extends AbstractHttpDispatcher<EndpointState> {
    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private HttpServerConfig httpServerConfig;

    /**
     * Defaults to empty, in which case populateCalendarConfig falls back to resolving the local
     * host address.
     */
    @Value("${http.server.host:}")
    private String httpServerHost;

    protected void populateCalendarConfig(Endpoint endpoint, PolycomCalendarConfig calendarConfig,
                                          boolean enableCalendarPush) throws UnknownHostException {
        calendarConfig.setEnabled(enableCalendarPush);

        if (enableCalendarPush) {
            UserDetails calendarUser = getCalendarUser(endpoint);
            // The local host lookup runs only when no host is configured and is what can raise the
            // UnknownHostException declared here.
            String hostAddress = StringUtils.hasText(httpServerHost)
                    ? httpServerHost : LocalHostResolver.resolveLocalHost().getHostAddress();

            calendarConfig.setServerAddress(getCalendarServerAddress(hostAddress, httpServerConfig
                    .getSuccessfulListeningPorts()));
            calendarConfig.setDomain(calendarUser.getDomain());
            calendarConfig.setUsername(calendarUser.getUsername());
            calendarConfig.setPassword(calendarUser.getPassword());
            calendarConfig.setMailboxAddress(getCalendarMailboxAddress(endpoint));

            // Clearing comes after the password has been copied into the config; moving it earlier
            // would send an empty or cleared password.
            calendarUser.clearPassword();
        }
    }

    private String getCalendarMailboxAddress(Endpoint endpoint) {
        // Virtual mailbox address of the form <endpoint_id>@<relay domain>, identifying the room system.

        return endpoint.getId() + "@endpoints.relay.example";
    }

    private UserDetails getCalendarUser(Endpoint endpoint) {
        // A fresh 15-letter domain (letters only, no digits) is generated on every call, so two
        // loads for the same endpoint differ in domain.
        String domain = RandomStringUtils.random(15, true, false);
        String username = endpoint.getId();
        return userDetailsService.loadUser(username, domain);
    }

    protected String getCalendarServerAddress(String hostAddress, Set<Integer> successfulListeningPorts) {
        if (!successfulListeningPorts.isEmpty()) {
            List<Integer> orderedPorts = new ArrayList<>(successfulListeningPorts);

            // Sorting into a list is how the largest element is found; the last index then holds
            // the maximum.
            Collections.sort(orderedPorts);

            int highestPort = orderedPorts.get(orderedPorts.size() - 1);

            return hostAddress + ":" + highestPort;
        } else {
            return hostAddress;
        }
    }
}
