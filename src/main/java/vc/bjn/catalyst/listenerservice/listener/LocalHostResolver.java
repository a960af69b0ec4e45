package vc.bjn.catalyst.listenerservice.listener;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Finds the address by which other machines reach this one.
 */
public final class LocalHostResolver {
    private LocalHostResolver() {
    }

    /**
     * The local host's address; when that is a loopback address (as a host name mapped to 127.0.1.1
     * gives), the first IPv4 address of an interface that is up and not loopback, if any.
     */
    public static InetAddress resolveLocalHost() throws UnknownHostException {
        // An UnknownHostException here, when the host name can't be resolved, propagates to the
        // caller.
        InetAddress localHost = InetAddress.getLocalHost();
        if (!localHost.isLoopbackAddress()) {
            return localHost;
        }
        try {
            // Interfaces are taken in enumeration order and the first match wins. IPv6 addresses
            // are passed over.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // fall back to the local host's own address
        }
        // Reached when no interface qualifies or the enumeration failed; the result is then still
        // the loopback address.
        return localHost;
    }
}
