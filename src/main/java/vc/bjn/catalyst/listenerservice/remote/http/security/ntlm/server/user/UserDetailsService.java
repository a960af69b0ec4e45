package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The calendar users of the endpoints: the username is the endpoint id, and its password is derived
 * from the username under this service's secret, so the password a calendar push gives a device
 * passes NTLM as long as the secret stays. The secret is the setting ntlm.user.secret, or, when
 * that is empty, random bytes chosen at start (passwords then change with each start).
 */
@Service
@Profile("default")
public class UserDetailsService {
    private final byte[] secret;

    /**
     * An unset property arrives as an empty string, not null, through the ":" default.
     */
    public UserDetailsService(@Value("${ntlm.user.secret:}") String configuredSecret) {
        if (configuredSecret.isEmpty()) {
            // 32 random bytes give a 256-bit HMAC key; every password from an earlier start then
            // stops matching.
            secret = new byte[32];
            new SecureRandom().nextBytes(secret);
        } else {
            // A configured secret is used as its UTF-8 bytes. Changing it changes every password,
            // and devices that got the old ones fail NTLM.
            secret = configuredSecret.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * The user for a username and the domain it logs on with. The password is the first 24 hex
     * digits of HMAC-SHA256(secret, username); it does not depend on the domain.
     */
    public UserDetails loadUser(String username, String domain) {
        // HMAC-SHA256 gives 64 hex digits and 24 of them are kept, which is 96 bits. The same
        // username always gets the same password, whatever the domain.
        String password = Hashing.hmacSha256(secret).hashString(username, StandardCharsets.UTF_8).toString()
                .substring(0, 24);
        // The domain is only carried along, so one username has the same password in every domain.
        return new UserDetails(username, domain, password);
    }
}
