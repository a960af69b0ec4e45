/*
 * Builds the listener service's Spring context: it loads properties from an external file, builds
 * a Jackson ObjectMapper with Joda date support, can switch on HTTP wire logging, and creates the
 * Relay StormClient. The placeholder configurer reads the file chosen by getActiveConfigFile, so
 * the @Value fields here, and in components found by the package scan, resolve against it and
 * otherwise fall back to their annotation defaults. The Environment captured by setEnvironment is
 * read later by stormClient to decide whether an undecryptable AMQP password is fatal.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;

@Configuration
@ComponentScan({"vc.bjn.catalyst"})
@EnableAsync
public class ApplicationConfig implements EnvironmentAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationConfig.class);

    public static final String CONFIG_PROPERTY = "config.file";
    public static final String CONFIG_FILENAME = "config.properties";

    @Value("${log.http:false}")
    private boolean enableHttpLogging;
    @Value("${api.uri:https://relay.vendor.example/api/}")
    protected String apiRoot;
    @Value("${amqp.username:}")
    protected String amqpUsername;
    @Value("${amqp.password:}")
    protected String amqpPassword;

    private Environment environment;

    // Uses the config.file system property when it is set, otherwise config.properties resolved
    // against the process working directory; the file need not exist.
    public static File getActiveConfigFile() {
        return new File(System.getProperty(CONFIG_PROPERTY) != null
                ? System.getProperty(CONFIG_PROPERTY) : CONFIG_FILENAME);

    }

    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);

        return objectMapper;
    }

    // Declared static so Spring can create this post-processor before the configuration instance,
    // letting the @Value fields above be resolved from the file.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
        propertySourcesPlaceholderConfigurer.setLocation(new FileSystemResource(getActiveConfigFile()));
        // A missing file is tolerated: every placeholder then takes its default, for example
        // api.uri becomes the built-in relay URL and amqp.password becomes empty.
        propertySourcesPlaceholderConfigurer.setIgnoreResourceNotFound(true);

        return propertySourcesPlaceholderConfigurer;
    }

    /**
     * Sets any HTTP client logging to trace on app startup if enabled
     */
    @PostConstruct
    public void setHttpLogLevels() {
        // Runs after field injection, so enableHttpLogging already reflects log.http; levels are
        // set through log4j directly rather than SLF4J.
        if (enableHttpLogging) {
            List<String> httpLoggerNames = Arrays.asList(new String[]{
                    "org.apache.http.wire",
                    "org.apache.axis2.transport.http",
                    "org.apache.commons.httpclient",
                    "httpclient",
                    "org.apache.http.impl.execchain",
                    "org.glassfish.grizzly.http.wire"
            });

            for (String httpLoggerName : httpLoggerNames) {
                org.apache.log4j.Logger.getLogger(httpLoggerName).setLevel(Level.TRACE);
            }
        }
    }

    @Bean
    public ConfigurationInfo getWorkingConfiguration() {
        return new ConfigurationInfo();
    }

    @Bean
    @Profile({"default", "versioncheck","setup"})
    public StormClient stormClient(@Qualifier("httpClient.relay") Provider<Client> httpClientProvider)
            throws EncryptionException {
        // Stays null when decryption fails under a tolerated profile, which produces a Relay
        // client with no credentials.
        String password = null;

        try {
            TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
            // The username's UTF-8 bytes are the key input, so changing amqp.username without
            // re-encrypting amqp.password makes this decryption fail.
            password = decrypter.decrypt(amqpPassword, amqpUsername.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException ex) {
            // If we're in the setup profile, missing the password is okay, we'll go through the wizard.
            // If we're in the versioncheck profile, missing the password is okay, we'll just check the version.
            List<String> activeProfiles = Arrays.asList(environment.getActiveProfiles());
            // Unless setup or versioncheck is active, the failure is rethrown, so this bean cannot
            // be created and the context does not start.
            if (!activeProfiles.contains("setup") && !activeProfiles.contains("versioncheck")) {
                LOGGER.error("Error initializing Relay HTTP client due to improperly encrypted amqp.password in config.properties.");
                LOGGER.error("Please re-enter the correct Relay username and password by re-running setup or editing config.properties.");
                throw ex;
            }
        }

        StormClientBuilder stormClientBuilder = new StormClientBuilder().apiRoot(apiRoot);
        // Credentials are added only when decryption succeeded; otherwise the builder keeps just
        // the API root.
        if (password != null) {
            stormClientBuilder = stormClientBuilder.credentials(amqpUsername, password);
        }
        return stormClientBuilder.jaxRs2Client().httpClient(httpClientProvider).build();
    }

    @Override
    public void setEnvironment(Environment environment) {
        // Kept for stormClient, which reads the active profiles from it only when decryption
        // fails.
        this.environment = environment;
    }
}
