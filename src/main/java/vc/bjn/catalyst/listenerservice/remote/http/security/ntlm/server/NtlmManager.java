/*
 * Acts as the server side of NTLM challenge-response. getChallenge answers a client negotiation
 * with a fresh random server challenge. It merges the client's flags with forced ones and lists
 * this server's NetBIOS and DNS identity plus a timestamp as target info. getUser takes the
 * authentication message, which carries that challenge, loads the user through UserDetailsService
 * and has NtlmCrypto derive the NT response key for NTLM version 1 or 2. It then compares
 * candidate expected NT responses with the client's byte for byte. A match returns the user; an
 * unknown user or no match throws NtlmLogonException.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import com.google.common.io.BaseEncoding;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.AttributeValuePair;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.LdapTimestampUtils;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.crypto.NtlmCrypto;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.AuthenticationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.ChallengeMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * Service class that handles NTLM authentication via NTLM challenge-response authentication. Generates
 * {@link ChallengeMessage ChallengeMessages} and validates {@link AuthenticationMessage AuthenticationMessages}.
 */
@Component
@Profile("default")
public class NtlmManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(NtlmManager.class);
    
    @Autowired
    private UserDetailsService userDetailsService;
    
    @Autowired
    private NtlmCrypto ntlmCrypto;
    
    /**
     * SecureRandom keeps server challenges unpredictable between handshakes.
     */
    private final Random random = new SecureRandom();
    
    /**
     * These names are reported to clients as the challenge target name and in the target-info
     * list.
     */
    private final String netbiosDomainName;
    private final String netbiosMachineName;
    private final String dnsMachineName;
    private final String dnsDomainName;
    private final String dnsForestName;
    
    /**
     * Spring uses this no-argument constructor, which fixes the names to built-in defaults; other
     * names can only be passed through the protected constructor.
     */
    public NtlmManager() {
        this("EXAMPLEDOM", "EXAMPLEHOST", "host.corp.example", "corp.example", "corp.example");
    }
    
    protected NtlmManager(String netbiosDomainName, String netbiosMachineName, String dnsMachineName, String dnsDomainName,
                          String dnsForestName) {
        this.netbiosDomainName = netbiosDomainName;
        this.netbiosMachineName = netbiosMachineName;
        this.dnsMachineName = dnsMachineName;
        this.dnsDomainName = dnsDomainName;
        this.dnsForestName = dnsForestName;
    }
    
    /**
     * Returns a {@link ChallengeMessage} generated from the provided {@link NegotiationMessage}.
     * 
     * @param negotiationMessage The {@link NegotiationMessage} for which to generate the {@link ChallengeMessage}.
     * @return The {@link ChallengeMessage} generated from the provided {@link NegotiationMessage}.
     */
    public ChallengeMessage getChallenge(NegotiationMessage negotiationMessage) {
        ChallengeMessage challengeMessage = new ChallengeMessage(negotiationMessage);
        // The NTLM server challenge is 8 bytes long.
        byte[] serverChallenge = new byte[8];
        this.random.nextBytes(serverChallenge);
        challengeMessage.setServerChallenge(serverChallenge);
        
        challengeMessage.setTargetName(this.netbiosDomainName);
        
        Set<NegotiationMessage.NegotiateFlag> flags = challengeMessage.getNegotiateFlags();
        // The client's requested flags are echoed first, and then version, target info and domain
        // target type are forced on regardless.
        flags.addAll(negotiationMessage.getNegotiateFlags());
        flags.add(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_VERSION);
        flags.add(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO);
        flags.add(NegotiationMessage.NegotiateFlag.NTLMSSP_TARGET_TYPE_DOMAIN);
        
        // If the client asked for both Unicode and OEM, Unicode wins; OEM survives only when
        // Unicode is absent.
        if (flags.contains(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE)) {
            flags.remove(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_OEM);
        }
        
        List<AttributeValuePair> targetInfo = challengeMessage.getTargetInfo();
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_NB_DOMAIN_NAME, this.netbiosDomainName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_NB_COMPUTER_NAME, this.netbiosMachineName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_DNS_DOMAIN_NAME, this.dnsDomainName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_DNS_COMPUTER_NAME, this.dnsMachineName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_DNS_TREE_NAME, this.dnsForestName));
        
        // The timestamp pair closes the target-info list; its value comes from
        // LdapTimestampUtils.convert with a null argument.
        long timestamp = LdapTimestampUtils.convert(null);
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_TIMESTAMP, timestamp));
        
        return challengeMessage;
    }
    
    /**
     * Authenticates the {@link AuthenticationMessage} and returns the {@link UserDetails} for the
     * {@link AuthenticationMessage}.
     * 
     * @param authenticationMessage The {@link AuthenticationMessage} to authenticate.
     * @return The {@link UserDetails} authenticated by the {@link AuthenticationMessage}
     * @throws NtlmLogonException If authentication of the {@link AuthenticationMessage} failed.
     */
    public UserDetails getUser(AuthenticationMessage authenticationMessage) throws NtlmLogonException {
        // A null result skips verification entirely and ends in the same failure as a wrong
        // password.
        UserDetails userDetails = this.userDetailsService.loadUser(authenticationMessage.getUsername(),
                authenticationMessage.getDomainName());
        
        if (userDetails != null) {
            byte[] expectedResponseKeyNT;
            // Only version 1 uses the v1 key; any other reported version takes the v2 path.
            if (authenticationMessage.getNtlmVersion() == 1) {
                expectedResponseKeyNT = this.ntlmCrypto.ntowfv1(userDetails);
            } else {
                expectedResponseKeyNT = this.ntlmCrypto.ntowfv2(userDetails);
            }
            
            // The password is no longer needed once the key is derived, so clearing it here also
            // means the UserDetails returned on success no longer holds it.
            userDetails.clearPassword();
            
            // There are at most two candidates: two for version 2 and one for version 1.
            Collection<byte[]> possibleExpectedNtChallengeResponses = new ArrayList<>(2);
            
            if (authenticationMessage.getNtlmVersion() != 1) {
                boolean includeTrailingZeroesInExpectedNtV2ClientChallenge = false;
                // This loop runs exactly twice. The first pass adds the response computed without
                // trailing zeroes and flips the flag; the second adds the response with trailing
                // zeroes and breaks. Either form of the client's blob is therefore accepted.
                while (true) {
                    possibleExpectedNtChallengeResponses.add(this.ntlmCrypto.computeNtResponse(2, true,
                            expectedResponseKeyNT, authenticationMessage.getChallenge().getServerChallenge(),
                            authenticationMessage.getNtV2ClientChallenge().getChallengeFromClient(),
                            authenticationMessage.getNtV2ClientChallenge().getTimestampLdap(),
                            authenticationMessage.getNtV2ClientChallenge().getAttributeValuePairsBytes(),
                            includeTrailingZeroesInExpectedNtV2ClientChallenge));
                    if (includeTrailingZeroesInExpectedNtV2ClientChallenge) {
                        break;
                    }
                    
                    includeTrailingZeroesInExpectedNtV2ClientChallenge = !includeTrailingZeroesInExpectedNtV2ClientChallenge;
                }
            } else {
                // For version 1, the extended-session-security flag selects the response variant.
                // No timestamp or target info is passed, since only the v2 computation takes them.
                possibleExpectedNtChallengeResponses.add(this.ntlmCrypto.computeNtResponse(1,
                        authenticationMessage.getNegotiateFlags()
                        .contains(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY),
                        expectedResponseKeyNT,
                        authenticationMessage.getChallenge().getServerChallenge(),
                        authenticationMessage.getNtv1ClientChallenge(),
                        0L, null, false));
            }
            
            // The first matching candidate wins, and a login fails only if none match.
            for (byte[] possibleExpectedNtChallengeResponse : possibleExpectedNtChallengeResponses) {
                // The guard avoids hex-encoding both responses when trace logging is off.
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("expected NT challenge response: {}",
                            BaseEncoding.base16().encode(possibleExpectedNtChallengeResponse));
                    LOGGER.trace("actual NT challenge response: {}",
                            BaseEncoding.base16().encode(authenticationMessage.getNtResponse()));
                }
                
                // Arrays.equals checks length as well as content, so a response of a different
                // length never matches.
                if (Arrays.equals(possibleExpectedNtChallengeResponse, authenticationMessage.getNtResponse())) {
                    LOGGER.trace("successfully logged in as {}", userDetails.getUsername());
                    
                    return userDetails;
                }
            }
        }
        
        // Unknown users and wrong passwords produce the same log line and exception message.
        LOGGER.debug("NTLM authentication failed for user {} with domain {}", authenticationMessage.getUsername(),
                authenticationMessage.getDomainName());
        throw new NtlmLogonException("incorrect username or password");
    }
}
