package vc.bjn.catalyst.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

/**
 * The different control protocols that the Catalyst system supports to
 * endpoints.
 */
public enum ControlProtocol {

    /**
     * works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX/DX
     */
    @DocComment("works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX/DX")
    TANDBERG_HTTP(80),

    /**
     * works on HDX and VSX
     */
    @DocComment("works on HDX and VSX")
    POLYCOM_HTTP_HDX(80),

    /**
     * works on RealPresence Group series
     */
    @DocComment("works on RealPresence Group series")
    POLYCOM_HTTP_REALPRESENCE(443),

    /**
     * works on RealPresence Debut
     */
    @DocComment("works on RealPresence Debut")
    POLYCOM_HTTP_REALPRESENCE_DEBUT(443),

    /**
     * works on Room, Express, and Team
     */
    @DocComment("works on Room, Express, and Team")
    LIFESIZE_SSH(22),

    /**
     * works on Icon
     */
    @DocComment("works on Icon")
    LIFESIZE_HTTP_ICON(443),

    /**
     * requires Tely firmware 4.5 and a Tely Device API license
     */
    @DocComment("requires Tely firmware 4.5 and a Tely Device API license")
    TELY_HTTP(8443),

    /**
     * if you are integrating with a custom implementation using a well-defined
     * REST service
     */
    @DocComment("integrates with custom implementations using a well-defined REST service")
    MESH(443),
    
    /** 
     * requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use
     */
    @DocComment("requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use")
    STARLEAF_HTTP(23456),
    
    /**
     * works on IX5000
     */
    @DocComment("works on IX5000")
    CISCO_IX_SSH_SOAP(9501);

    /**
     * The default port for this control protocol.
     */
    private final int defaultControlPort;

    /**
     * Constructor.
     *
     * @param defaultControlPort The default port for this control protocol.
     */
    private ControlProtocol(int defaultControlPort) {
        // Ports: 80 for the HTTP protocols, 443 for the HTTPS ones, 22 for SSH, and others as
        // given per constant.
        this.defaultControlPort = defaultControlPort;
    }

    public int getDefaultControlPort() {
        return defaultControlPort;
    }

    /**
     * Gets a Set containing the default {@link EndpointCapability}s that are
     * inferred for a particular ControlProtocol.
     *
     * @return all capabilities minus those this protocol does not support
     */
    public Set<EndpointCapability> getDefaultCapabilities() {

        // A fresh set is built on each call, so callers may change the result without affecting
        // other callers.
        final Set<EndpointCapability> capabilities
                = new HashSet<>();

        // Starts from every capability so that a newly added EndpointCapability is granted to all
        // protocols unless a case removes it.
        capabilities.addAll(Arrays.asList(EndpointCapability.values()));
        // The default branch catches every protocol not listed below: TELY_HTTP, LIFESIZE_SSH and
        // STARLEAF_HTTP. Only the six listed without removal and CISCO_IX_SSH_SOAP keep
        // CALENDAR_PUSH.
        switch (this) {
            // A new protocol constant lands here by default and so loses CALENDAR_PUSH unless
            // added to the no-removal cases.
            default:
                capabilities.remove(EndpointCapability.CALENDAR_PUSH);
                break;
            // The IX protocol keeps CALENDAR_PUSH but loses MUTE_MICROPHONE.
            case CISCO_IX_SSH_SOAP:
                capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
                break;
            case MESH:
            case TANDBERG_HTTP:
            case LIFESIZE_HTTP_ICON:
            case POLYCOM_HTTP_REALPRESENCE:
            case POLYCOM_HTTP_REALPRESENCE_DEBUT:
            case POLYCOM_HTTP_HDX:
                // nothing to be removed
                break;
        }

        return capabilities;
    }

}
