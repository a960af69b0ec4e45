package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * Holds the service's one WebSTOMP session: made on first use, and made again when it is gone.
 */
public class WebStompSessionHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSessionHolder.class);
    private final WebStompSessionManager sessionManager;
    private WebStompClientSession session;
    /**
     * Tells the first session from a replacement; only a replacement is announced, since the first
     * session's subscriptions come from the caller's own check.
     */
    private boolean hadSession;

    public WebStompSessionHolder(final WebStompSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * The connected session; a lost one is replaced, and the manager's listeners are told so.
     */
    public synchronized WebStompClientSession getSession() throws IOException, EncryptionException {
        if (session != null && session.isConnected()) {
            return session;
        }
        // Releases a dead session's client before making the next one. If createSession throws,
        // session stays null and hadSession is unchanged, so the next call simply tries again.
        close();
        session = sessionManager.createSession();
        if (hadSession) {
            // Called while this lock is held; the consumer manager hands its check to another
            // thread.
            sessionManager.notifyConnectionReplaced();
        }
        hadSession = true;
        return session;
    }

    /**
     * Drops the session; the next getSession makes a new one.
     */
    public synchronized void close() {
        if (session != null) {
            try {
                session.close();
            } catch (final RuntimeException e) {
                // Closing a lost session is expected to fail, so the failure is only logged at
                // debug.
                LOGGER.debug("Closing the old session", e);
            }
            session = null;
        }
    }
}
