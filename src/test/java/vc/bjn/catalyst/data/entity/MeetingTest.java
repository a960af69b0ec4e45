/*
 * Checks Meeting's clone and equals: a clone gets its own endpoint set, and equality compares
 * start times by instant, every other field, and the exact class.
 */
package vc.bjn.catalyst.data.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class MeetingTest {

    @Test
    void cloneCopiesTheEndpointSet() throws CloneNotSupportedException {
        Meeting meeting = Meeting.generateDocumentationExample();
        Meeting clone = (Meeting) meeting.clone();

        assertEquals(meeting, clone);
        assertNotSame(meeting.getEndpointIds(), clone.getEndpointIds());
        // Adding to the clone's set must leave the original's set unchanged.
        clone.getEndpointIds().add("another endpoint");
        assertFalse(meeting.getEndpointIds().contains("another endpoint"));

        meeting.setEndpointIds(null);
        // Clone throws NullPointerException when the endpoint set is null.
        assertThrows(NullPointerException.class, meeting::clone);
    }

    @Test
    void equalsComparesTimesByInstantAndEveryOtherField() throws CloneNotSupportedException {
        Meeting meeting = Meeting.generateDocumentationExample();
        Meeting other = (Meeting) meeting.clone();
        // The same instant in another zone stays equal and keeps the same hash code.
        other.setStartTime(meeting.getStartTime().withZone(DateTimeZone.forOffsetHours(5)));
        assertEquals(meeting, other);
        assertEquals(meeting.hashCode(), other.hashCode());

        other.setMeetingVisibility(null);
        assertNotEquals(meeting, other);

        Meeting subclass = new Meeting() {
        };
        // An anonymous subclass with the same default fields is still unequal, so equals checks
        // the exact class.
        assertNotEquals(new Meeting(), subclass);
    }
}
