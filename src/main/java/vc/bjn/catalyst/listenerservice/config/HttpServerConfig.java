/*
 * Hosts the @Path beans over HTTP on each configured port. start marks the bean running and adds
 * "/EWS" to the NTLM filter's protected prefixes. It then builds, for each comma-separated port, a
 * Grizzly server whose filter chain carries the NTLM filter and whose handler is a Jersey
 * container over the same resource instances. Servers that start are kept, and their ports
 * recorded, so that stop can shut them down and clear both. running is set even if no port binds.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.HttpServerFilter;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.ContainerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.NtlmAuthenticationFilter;

/**
 * The HTTP server devices reach: one Grizzly server per port of http.server.ports (plain HTTP),
 * hosting the context's JAX-RS {@link Path} beans, with NTLM guarding /EWS. It starts when the
 * context has started and stops with it; a port that can't be bound is logged and skipped.
 */
@Configuration
@Profile("default")
public class HttpServerConfig implements SmartLifecycle {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerConfig.class);

    @Value("${http.server.ports:8080}")
    private String ports;

    @Autowired
    private NtlmAuthenticationFilter ntlmAuthenticationFilter;

    @Autowired
    private ApplicationContext applicationContext;

    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * TreeSet keeps the ports in ascending order. The synchronized wrapper covers single calls
     * only, so a caller iterating the set from getSuccessfulListeningPorts must lock on it.
     */
    private final Set<Integer> successfulListeningPorts = Collections.synchronizedSet(new TreeSet<>());
    private boolean running;

    @Override
    public void start() {
        // Set before any port is tried, so isRunning is true even when every bind failed.
        running = true;
        ntlmAuthenticationFilter.getProtectedPathPrefixes().add("/EWS");
        // One array of bean instances serves every port, so each port reaches the same resource
        // objects. No @Path beans gives containers with no resources.
        Object[] resources = applicationContext.getBeansWithAnnotation(Path.class).values().toArray();

        // Entries are trimmed before parsing, so "8080, 8443" gives 8080 and 8443. parseInt sits
        // outside the try, so a non-numeric or empty entry throws out of start and leaves the
        // later ports untried.
        for (String port : ports.split(",")) {
            HttpServer server = new HttpServer();
            NetworkListener listener = new NetworkListener("http", NetworkListener.DEFAULT_NETWORK_HOST,
                    Integer.parseInt(port.trim()));
            // The NTLM filter goes right ahead of the filter that hands requests to the handler.
            listener.registerAddOn((networkListener, builder) ->
                    builder.add(builder.indexOfType(HttpServerFilter.class), ntlmAuthenticationFilter));
            // The container is added with no path mapping, so it answers every request path.
            server.addListener(listener);
            server.getServerConfiguration().addHttpHandler(ContainerFactory.createContainer(
                    GrizzlyHttpContainer.class, new ResourceConfig().registerInstances(resources)
                            .property(ServerProperties.WADL_FEATURE_DISABLE, true)));
            try {
                // Only a server whose start returns is kept and has its port recorded, so stop
                // shuts down only servers that started.
                server.start();
                servers.add(server);
                successfulListeningPorts.add(listener.getPort());
                LOGGER.info("HTTP server listening on port {}", listener.getPort());
            } catch (IOException | RuntimeException e) {
                LOGGER.error("HTTP server could not listen on port {}: {}", port.trim(), e.toString());
                // Shuts down the failed server before the loop moves to the next port.
                server.shutdownNow();
            }
        }
    }

    @Override
    public void stop() {
        servers.forEach(HttpServer::shutdownNow);
        // Clearing both lists lets a later start begin from empty.
        servers.clear();
        successfulListeningPorts.clear();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the live set, not a copy, so its contents change with start and stop.
     */
    public Set<Integer> getSuccessfulListeningPorts() {
        return successfulListeningPorts;
    }
}
