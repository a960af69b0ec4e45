/*
 * Keeps a pool of EWS clients for one server and account, built on commons-pool's
 * GenericObjectPool. The constructor decrypts the stored password once and hands it, with the URI,
 * username and domain, to a private factory. The pool calls that factory's create() whenever a
 * borrow finds no idle client, and each create goes through the shared ExchangeClientFactory.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * Up to size EWS clients for one server and account, made as they are first borrowed.
 */
public class ExchangeClientPool extends GenericObjectPool<ExchangeServices> {

    /**
     * @param encryptedPassword the password as --encrypt-password gives it for this username
     * @throws EncryptionException if the password was not encrypted for this username
     */
    public ExchangeClientPool(final ExchangeClientFactory factory, final int size, final URI soapUri,
            final String username, final String encryptedPassword, final String domain) throws EncryptionException {
        // The password is decrypted with the username's UTF-8 bytes as salt, so a value encrypted
        // for another username throws EncryptionException here and no pool is made.
        super(new ClientFactory(factory, soapUri, username,
                new AesSecretKeyPasswordEncrypter().decrypt(encryptedPassword, username.getBytes(StandardCharsets.UTF_8)), domain));
        setMaxTotal(size);
        // Max idle equal to max total keeps every returned client for reuse rather than destroying
        // those above the idle limit; with size 4, up to four clients exist and all four may sit
        // idle.
        setMaxIdle(size);
    }

    private static class ClientFactory extends BasePooledObjectFactory<ExchangeServices> {
        private final ExchangeClientFactory factory;
        private final URI soapUri;
        private final String username;
        private final String password;
        private final String domain;

        ClientFactory(final ExchangeClientFactory factory, final URI soapUri, final String username, final String password, final String domain) {
            this.factory = factory;
            this.soapUri = soapUri;
            this.username = username;
            this.password = password;
            this.domain = domain;
        }

        @Override
        public ExchangeServices create() throws Exception {
            // Each new pool entry costs one createClient call; that method is synchronized and
            // sets up Axis2 on its first call, so clients of every pool share one configuration.
            return factory.createClient(soapUri, username, password, domain);
        }

        @Override
        public PooledObject<ExchangeServices> wrap(final ExchangeServices client) {
            return new DefaultPooledObject<>(client);
        }
    }
}
