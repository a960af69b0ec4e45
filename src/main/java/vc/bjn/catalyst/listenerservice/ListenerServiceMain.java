package vc.bjn.catalyst.listenerservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * Starts the listener service, or with --encrypt-password prints the encrypted form of a password
 * for config.properties.
 */
public class ListenerServiceMain {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceMain.class);

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "--encrypt-password".equals(args[0])) {
            if (args.length < 2) {
                System.err.println("Usage: --encrypt-password <username> [password]  (the password is read from"
                        + " standard input when not given)");
                System.exit(2);
            }
            String password = args.length > 2 ? args[2]
                    : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
            System.out.println(new AesSecretKeyPasswordEncrypter().encrypt(password,
                    args[1].getBytes(StandardCharsets.UTF_8)));
            return;
        }

        LOGGER.info("Starting the listener service with {}", ApplicationConfig.getActiveConfigFile().getAbsolutePath());
        AnnotationConfigApplicationContext context = start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            context.close();
            LOGGER.info("The listener service has stopped");
        }, "shutdown"));
        LOGGER.info("The listener service is up");
        // Runs until the process is stopped; the shutdown hook closes the context.
        Thread.currentThread().join();
    }

    /**
     * The service's context, with the default and webstomp profiles both active.
     */
    public static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default", "webstomp");
        context.register(ApplicationConfig.class);
        context.refresh();
        return context;
    }
}
