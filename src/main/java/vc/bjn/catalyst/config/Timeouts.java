/*
 * Collects timeout values used across the application as int constants. As interface fields they
 * are implicitly public, static and final compile-time constants. Callers get the values inlined
 * when they are compiled, so a changed value only takes effect in code recompiled against it.
 */
package vc.bjn.catalyst.config;

/**
 * Some important timeouts are centralized here.
 */
public interface Timeouts {

    public static final int SLEEPER_CELL_HTTP_CLIENT = 15000;
    public static final int SLEEPER_CELL_TELNET_CLIENT = 15000;
    public static final int SLEEPER_CELL_SSH_CLIENT = 15000;
    public static final int SLEEPER_CELL_SOCKET_CLIENT = 2000;
    public static final int STORM_WAITING_FOR_SLEEPER_CELL = 30000;
    public static final int SLEEPER_CELL_CHECK_HELLO_TO_STORM = 2000;
    public static final int SLEEPER_CELL_CONSUMER_FROM_STORM = 120000;
    public static final int SLEEPER_CELL_ENCRYPTION_VALIDATION = 5000;

    public static final int BJN_API_CONNECT = 500;
    public static final int BJN_API_READ = 1500;
    public static final int ICE_HTTP_CONNECT = 2000;
    public static final int ICE_HTTP_READ = 35000;
    public static final int AMQP_CONNECTION_RESET = 36000;
    public static final int AMQP_CONSUMER = 20000;
    public static final int AMQP_CLUSTER_CHECK_HELLO = 2000;
    public static final int AMQP_CLUSTER_CHECK_STALE = 120000;
    /**
     * The soft value stays below the hard value that follows it, 64000 against 95000.
     */
    public static final int REPLY_ROUTER_CONSUMER_SOFT = 64000;
    public static final int REPLY_ROUTER_CONSUMER_HARD = 95000;
    public static final int WEBSTOMP_SESSION = 10000;
    public static final int ICE_MEETING_LIST_DIALOG_AUTODISMISS = 60000;
    public static final int HAZELCAST_LOCK = 600000;

}
