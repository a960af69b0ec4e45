/*
 * Checks two enum rules: the default capabilities each control protocol gives, and the
 * case-insensitive lookup of a meeting type by a Primetime role name.
 */
package vc.bjn.catalyst.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EnumRulesTest {

    @Test
    void defaultCapabilitiesFollowTheControlProtocol() {
        assertEquals(EnumSet.allOf(EndpointCapability.class), ControlProtocol.POLYCOM_HTTP_HDX.getDefaultCapabilities());
        // Protocols differ: HDX gets every capability, TELY_HTTP only microphone mute, and
        // CISCO_IX_SSH_SOAP only calendar push.
        assertEquals(EnumSet.of(EndpointCapability.MUTE_MICROPHONE), ControlProtocol.TELY_HTTP.getDefaultCapabilities());
        assertEquals(EnumSet.of(EndpointCapability.CALENDAR_PUSH), ControlProtocol.CISCO_IX_SSH_SOAP.getDefaultCapabilities());

        // each call builds its own set
        Set<EndpointCapability> changed = ControlProtocol.MESH.getDefaultCapabilities();
        // Clearing the returned set must not change what the next call returns, so each call has
        // to hand out a fresh set.
        changed.clear();
        assertEquals(EnumSet.allOf(EndpointCapability.class), ControlProtocol.MESH.getDefaultCapabilities());
    }

    @Test
    void primetimeRoleNamesIgnoreCase() {
        assertEquals(MeetingType.PRIMETIME_MODERATOR, MeetingType.forPrimetimeRoleName("Moderator"));
        assertEquals(MeetingType.PRIMETIME_PANELIST, MeetingType.forPrimetimeRoleName("PANELIST"));
        assertEquals(MeetingType.PRIMETIME_ATTENDEE, MeetingType.forPrimetimeRoleName("attendee"));
        // Unknown names, the empty string and null all give null instead of throwing.
        assertNull(MeetingType.forPrimetimeRoleName("presenter"));
        assertNull(MeetingType.forPrimetimeRoleName(""));
        assertNull(MeetingType.forPrimetimeRoleName(null));
    }
}
