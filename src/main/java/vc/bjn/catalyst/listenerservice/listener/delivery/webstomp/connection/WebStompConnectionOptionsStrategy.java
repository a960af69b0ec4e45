package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

/**
 * The brokers to try, in order, when a session is made.
 */
public interface WebStompConnectionOptionsStrategy {

    WebStompConnectionOptions[] getWebStompConnectionOptions();
}
