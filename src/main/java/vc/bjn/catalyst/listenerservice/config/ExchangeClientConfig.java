package vc.bjn.catalyst.listenerservice.config;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.axis2.AxisFault;
import org.apache.commons.pool2.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientPool;

@Configuration
@Profile("default")
public class ExchangeClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientConfig.class);

    /**
     * Matches the default of the calendar.exchange.pool_size property.
     */
    public static final int DEFAULT_POOL_SIZE = 16;

    @Value("${calendar.exchange.soapUri:}")
    private String soapUriString;
    @Value("${calendar.exchange.pool_size:16}")
    private int poolSize;
    @Value("${calendar.exchange.username:}")
    private String username;
    @Value("${calendar.exchange.password:}")
    private String encryptedPassword;
    @Value("${calendar.exchange.domain:}")
    private String domain;
    @Autowired
    private ExchangeDiscoveryService exchangeDiscoveryService;
    @Autowired
    private ExchangeClientFactory exchangeClientFactory;
    private ExchangeClientPool clientPool = null;

    /**
     * Synchronized and cached so repeated calls share one pool; it may return null when no SOAP
     * URI is configured.
     */
    @Bean
    public synchronized ObjectPool<ExchangeServices> exchangeClient() throws AxisFault, EncryptionException,
            URISyntaxException {
        // If the pool hasn't been set up yet, initialize it.
        if (clientPool == null) {
            initializePool();
        }
        return clientPool;
    }

    /**
     * Initializes the client pool. Will tolerate login failures so that we don't prevent users from
     * starting up just to fix their credentials. However, other errors may cause initialization to
     * be aborted.
     *
     * @throws URISyntaxException If the Exchange server's URI was invalid
     * @throws AxisFault          If the client couldn't be initalized
     */
    private void initializePool() throws URISyntaxException, AxisFault, EncryptionException {
        // If we don't have a server URI, we can't even attempt to initialize,
        // but that's okay... the wizard will run on a subsequent startup.
        if (soapUriString.isEmpty()) {
            return;
        }
        LOGGER.debug("Initializing Exchange SOAP client pool.");
        ExchangeServices client = null;
        try {
            // Parsed before the pool is built so a malformed URI fails before any client is
            // created.
            URI soapUri = new URI(soapUriString);
            // Make a pool of clients
            clientPool = new ExchangeClientPool(exchangeClientFactory, poolSize, soapUri,
                    username, encryptedPassword, domain);
            // Borrow a client from the pool to test our credentials
            client = clientPool.borrowObject();
            // Borrowing one client and testing it checks the credentials at startup rather than on
            // the first calendar call.
            exchangeDiscoveryService.testExchangeClient(client);
            LOGGER.info("Connected to Exchange server {}", soapUri.toString());
        } catch (ListenerServiceException.ExchangeDiscoveryException e) {
            // Login failed
            // Must accomodate this so that the user has a chance to fix their
            // credentials via the setup wizard
            LOGGER.error("Exchange login failed for email {} ({}).", username, e.getMessage());
            LOGGER.error("It is recommended that you re-run Listener Service setup to enter the correct Exchange server details.");
            LOGGER.error("Otherwise, make sure calendar.exchange.username, .password, and .soapUri are correct in config.properties, and you can also try adding or removing calendar.exchange.domain");
            LOGGER.error("If your credentials are correct, you can also try disabling Kernel-Mode Authentication for the IIS /EWS application's Windows Authentication advanced settings.");
        } catch (URISyntaxException e) {
            // Bad URL
            LOGGER.error("Invalid Exchange SOAP server URI \"{}\". It should look like \"{}\".", soapUriString, "https://my-exchange.my-company.com/EWS/Exchange.asmx");
            throw e;
        } catch (AxisFault e) {
            LOGGER.error("Error initializing SOAP client", e);
            throw e;
        } catch (EncryptionException e) {
            LOGGER.error("Error initializing Exchange SOAP client due to improperly encrypted calendar.exchange.password in config.properties.");
            LOGGER.error("Please re-enter the correct Exchange username and password by re-running setup or editing config.properties.");
            throw e;
        }  catch (Exception e) {
            LOGGER.error("Error borrowing first client from new pool", e);
            // If it's a different exception, bail
            throw new RuntimeException("Failed to borrow first Exchange client from pool", e);
        } finally {
            // Release the client back to pool so it can be used again
            if (client != null) {
                // Runs on every path so the test client is never lost from the pool, even when the
                // credential check fails.
                clientPool.returnObject(client);
            }
        }
    }
}
