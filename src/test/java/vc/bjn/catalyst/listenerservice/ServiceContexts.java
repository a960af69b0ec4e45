package vc.bjn.catalyst.listenerservice;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * Starts the service's context as the program does, on a config file holding the given settings
 * (lines of name=value) and the broker login every start needs.
 */
public final class ServiceContexts {
    private ServiceContexts() {
    }

    public static AnnotationConfigApplicationContext start(String... settings) throws Exception {
        File configFile = File.createTempFile("config", ".properties");
        configFile.deleteOnExit();
        // Startup accepts only the encrypted form, so the test login is encrypted here as
        // --encrypt-password would do it.
        String login = "amqp.username=guest\namqp.password="
                + new AesSecretKeyPasswordEncrypter().encrypt("guest", "guest".getBytes(StandardCharsets.UTF_8));
        // The broker login comes first; given settings follow, one per line.
        Files.writeString(configFile.toPath(), login + "\n" + String.join("\n", settings) + "\n");
        // A JVM-wide property, so the latest start decides which file a later context reads.
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, configFile.getPath());
        return ListenerServiceMain.start();
    }

    /** A port nothing listens on right now. */
    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a port. Closing the socket frees it again, so something else
        // could take it before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
