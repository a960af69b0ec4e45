/*
 * Runs the NTLM exchange for Grizzly HTTP requests whose URI starts, ignoring case, with a
 * configured prefix, and lets all other requests through unchanged. A request without a usable
 * NTLM Authorization header gets a 401 offering NTLM. A negotiation message gets a 401 carrying a
 * challenge from NtlmManager, and that challenge is cached under the client address. An
 * authentication message is checked against the cached challenge, so it must come from the same
 * address within the cache lifetime; on success the user is stored in the context and the request
 * continues down the chain. On the write side, any 401 that lacks a WWW-Authenticate header is
 * rewritten to offer NTLM.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.http.util.Header;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.ParsingException;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.AuthenticationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.ChallengeMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;

/**
 * Filter that enables NTLM authentication by performing the NTLM message exchange in a Grizzly HTTP
 * server.
 */
@Component
@Profile("default")
public class NtlmAuthenticationFilter extends BaseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(NtlmAuthenticationFilter.class);
    
    private static final String NTLM_AUTH_PREFIX = "NTLM";
    
    @Autowired
    private NtlmManager ntlmManager;
    
    /**
     * Keyed by ctx.getAddress(); a later negotiation from the same address overwrites the earlier
     * challenge, and each entry expires one minute after it is put.
     */
    private final Cache<Object, ChallengeMessage> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();
    
    /**
     * Starts empty, which leaves every path unprotected; it is filled through
     * getProtectedPathPrefixes, which hands out this same set, so additions apply to later reads.
     */
    private final Set<String> protectedPathPrefixes = new HashSet<>();
    
    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        HttpContent request = ctx.getMessage();
        String requestURI = ((HttpRequestPacket) request.getHttpHeader()).getRequestURI();
        
        // Both sides are lowercased, so the prefix "/API" matches the URI "/api/users".
        boolean isProtectedPath = false;
        for (String protectedPathPrefix : this.protectedPathPrefixes) {
            if (requestURI.toLowerCase().startsWith(protectedPathPrefix.toLowerCase())) {
                isProtectedPath = true;
                break;
            }
        }
        
        if (isProtectedPath) {
            HttpResponsePacket response = ((HttpRequestPacket) request.getHttpHeader()).getResponse();
            
            String authHeaderValue = this.getAuthHeaderValue(request);
            // The scheme check is case-sensitive. Any other scheme, such as Basic, skips the
            // exchange and falls through to startHandshake.
            if (authHeaderValue != null && authHeaderValue.startsWith(NTLM_AUTH_PREFIX)) {
                try {
                    if (NegotiationMessage.isTypeOfMessage(authHeaderValue)) {
                        LOGGER.trace("Negotiation");
                        
                        NegotiationMessage negotiationMessage = new NegotiationMessage(authHeaderValue);
                        ChallengeMessage challengeMessage = this.ntlmManager.getChallenge(negotiationMessage);
                        // The challenge is cached before the reply is written, so the client's
                        // next request can find it.
                        this.cache.put(ctx.getAddress(), challengeMessage);
                        
                        response.setStatus(HttpStatus.UNAUTHORIZED_401);
                        response.setHeader(Header.WWWAuthenticate, challengeMessage.getWwwAuthenticateHeaderValue());
                        
                        ctx.write(response.httpContentBuilder().httpHeader(response).last(true).build());
                        
                        // The stop action ends processing here, so the negotiation request never
                        // reaches later filters.
                        return ctx.getStopAction();
                    } else if (AuthenticationMessage.isTypeOfMessage(authHeaderValue)) {
                        LOGGER.trace("Authentication");
                        
                        // This is null when no negotiation came from this address or its entry has
                        // expired; the request then falls through to a fresh handshake.
                        ChallengeMessage challengeMessage = this.cache.getIfPresent(ctx.getAddress());
                        if (challengeMessage != null) {
                            LOGGER.trace("Found cached challenge message for client address {}: {}", ctx.getAddress(), challengeMessage);
                            
                            AuthenticationMessage authenticationMessage = new AuthenticationMessage(challengeMessage,
                                    authHeaderValue);
                            
                            try {
                                LOGGER.trace("Trying to log in with {}", authenticationMessage);
                                UserDetails userAccount = this.ntlmManager.getUser(authenticationMessage);
                                
                                // Later filters read the authenticated user under the key
                                // "auth.user".
                                ctx.getAttributes().setAttribute("auth.user", userAccount);
                                
                                return super.handleRead(ctx);
                            } catch (NtlmLogonException e) {
                            }
                        }
                    }
                } catch (ParsingException e) {
                }
            }
            
            // Reached on a missing or non-NTLM header, an unrecognised message type, no cached
            // challenge, a ParsingException or an NtlmLogonException; every one of these restarts
            // the exchange with a plain 401.
            return this.startHandshake(ctx, response);
        } else {
            return super.handleRead(ctx);
        }
    }
    
    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        HttpResponsePacket responsePacket;
        // The outgoing message may be either a bare response header or a content chunk, and the
        // response header is taken from whichever arrives.
        if (HttpResponsePacket.class.isAssignableFrom(ctx.getMessage().getClass())) {
            responsePacket = ctx.getMessage();
        } else if (HttpContent.class.isAssignableFrom(ctx.getMessage().getClass())) {
            responsePacket = (HttpResponsePacket) ((HttpContent) ctx.getMessage()).getHttpHeader();
        } else {
            throw new RuntimeException("could not get response packet from " + ctx.getMessage());
        }
        
        boolean is401 = HttpStatus.UNAUTHORIZED_401.getStatusCode() == responsePacket.getStatus();
        boolean hasWwwAuthenticateHeader = responsePacket.getHeader(Header.WWWAuthenticate) != null;
        // Only a 401 without a challenge header is rewritten. A 401 that already carries one, such
        // as the challenge written by handleRead, passes through untouched.
        if (is401 && !hasWwwAuthenticateHeader) {
            return this.startHandshake(ctx, responsePacket);
        } else {
            return super.handleWrite(ctx);
        }
    }
    
    public Set<String> getProtectedPathPrefixes() {
        return this.protectedPathPrefixes;
    }
    
    private NextAction startHandshake(FilterChainContext ctx, HttpResponsePacket response) {
        // Unauthorized and start the handshake
        response.setStatus(HttpStatus.UNAUTHORIZED_401);
        // Only NTLM is offered, the one scheme this filter accepts.
        response.setHeader(Header.WWWAuthenticate, NTLM_AUTH_PREFIX);
        
        // last(true) sends the header as a complete response with no body.
        ctx.write(response.httpContentBuilder().httpHeader(response).last(true).build());
        return ctx.getStopAction();
    }
    
    private String getAuthHeaderValue(HttpContent request) {
        return request.getHttpHeader().getHeader(Header.Authorization);
    }
}
