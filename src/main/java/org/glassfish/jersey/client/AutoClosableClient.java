/*
 * Wraps a JAX-RS Client so that it can be opened in a try-with-resources block. Every method
 * forwards to the wrapped client, and close() closes it. The fluent configuration methods
 * (property and each register overload) apply the change to the wrapped client but return this
 * wrapper, so a chain of calls still holds the closable object. Targets and invocation builders
 * come straight from the wrapped client, so they carry its configuration.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * A JAX-RS client that try-with-resources closes: it hands every call on to the client it wraps.
 */
public class AutoClosableClient implements Client, AutoCloseable {
    /**
     * The client that receives every call. The wrapper keeps no state of its own, so its
     * configuration is always the wrapped client's.
     */
    private final Client client;

    public AutoClosableClient(Client client) {
        this.client = client;
    }

    @Override
    public void close() {
        // try-with-resources calls this at the end of the block. It only forwards, so a second
        // close does whatever the wrapped client does on a second close.
        client.close();
    }

    @Override
    public WebTarget target(String uri) {
        return client.target(uri);
    }

    @Override
    public WebTarget target(URI uri) {
        return client.target(uri);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        return client.target(uriBuilder);
    }

    @Override
    public WebTarget target(Link link) {
        return client.target(link);
    }

    @Override
    public Invocation.Builder invocation(Link link) {
        return client.invocation(link);
    }

    @Override
    public SSLContext getSslContext() {
        return client.getSslContext();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return client.getHostnameVerifier();
    }

    @Override
    public Configuration getConfiguration() {
        return client.getConfiguration();
    }

    @Override
    public Client property(String name, Object value) {
        client.property(name, value);
        // Returns this wrapper rather than the wrapped client's return value, so chained calls
        // stay on the AutoCloseable type. Each register overload below does the same.
        return this;
    }

    @Override
    public Client register(Class<?> componentClass) {
        client.register(componentClass);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, int priority) {
        client.register(componentClass, priority);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, Class<?>... contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(Object component) {
        client.register(component);
        return this;
    }

    @Override
    public Client register(Object component, int priority) {
        client.register(component, priority);
        return this;
    }

    @Override
    public Client register(Object component, Class<?>... contracts) {
        client.register(component, contracts);
        return this;
    }

    @Override
    public Client register(Object component, Map<Class<?>, Integer> contracts) {
        client.register(component, contracts);
        return this;
    }
}
