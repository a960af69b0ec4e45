package vc.bjn.catalyst.common.enums;

/**
 * Features an endpoint may support.
 */
public enum EndpointCapability {
    /**
     * One feature per constant. An endpoint may support any mix of them.
     */
    CALENDAR_PUSH,
    MUTE_MICROPHONE
}
