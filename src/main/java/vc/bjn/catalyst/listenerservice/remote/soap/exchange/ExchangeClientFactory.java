package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.URI;
import java.util.Arrays;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.transport.http.impl.httpclient4.HTTPClient4TransportSender;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;
import org.springframework.stereotype.Component;

/**
 * Makes EWS clients, each logging in to a server with an account.
 */
@Component
public class ExchangeClientFactory {

    // Axis2's setup, read once and shared by all clients
    private ConfigurationContext configurationContext;

    /**
     * The client answers the server's challenge with NTLM, Digest or Basic, whichever the server
     * offers; NTLM only when a domain is given. The credentials go to the host of the URI alone.
     */
    public synchronized ExchangeServices createClient(final URI soapUri, final String username, final String password, final String domain) throws AxisFault {
        // Built once on the first call; synchronized so two first calls don't each build and patch
        // a context.
        if (configurationContext == null) {
            // Null repository and null axis2.xml give Axis2's built-in default configuration.
            configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
            // HttpClient 4 answers NTLM with NTLMv2; the default sender's HttpClient 3 sends only an LM response
            for (String scheme : new String[]{"http", "https"}) {
                final TransportOutDescription transport = configurationContext.getAxisConfiguration().getTransportOut(scheme);
                // The sender is swapped before any stub uses the context. Stubs made earlier would
                // keep the old transport.
                transport.setSender(new HTTPClient4TransportSender());
                // A new sender is not usable until init binds it to the context and transport.
                transport.getSender().init(configurationContext, transport);
            }
        }
        // Every stub shares the one context but gets its own options, so the credentials below are
        // per client.
        final ExchangeServicesStub client = new ExchangeServicesStub(configurationContext, soapUri.toString());
        final HttpTransportPropertiesImpl.Authenticator authenticator = new HttpTransportPropertiesImpl.Authenticator();
        authenticator.setUsername(username);
        authenticator.setPassword(password);
        // Limits the credentials to this host, so a redirect to another host is not answered with
        // them.
        authenticator.setHost(soapUri.getHost());
        // Not Negotiate (Kerberos), which Exchange offers too but this machine has no realm for
        authenticator.setAuthSchemes(Arrays.asList(HttpTransportPropertiesImpl.Authenticator.NTLM,
                HttpTransportPropertiesImpl.Authenticator.DIGEST, HttpTransportPropertiesImpl.Authenticator.BASIC));
        // With a null or empty domain none is set, so NTLM is not offered and Digest or Basic is
        // used.
        if (domain != null && !domain.isEmpty()) {
            authenticator.setDomain(domain);
        }
        // Set on this stub's options only, so clients for other accounts don't see these
        // credentials.
        client._getServiceClient().getOptions().setProperty(HTTPConstants.AUTHENTICATE, authenticator);
        return client;
    }
}
