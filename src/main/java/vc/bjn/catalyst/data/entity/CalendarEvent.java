/*
 * Holds one calendar event as plain getters and setters that check nothing, so any field may be
 * null. The exception is acceptedEndpoints, which starts as an empty HashSet. getAcceptedEndpoints
 * returns the live set, so adding to it changes this event; setAcceptedEndpoints replaces the set
 * and accepts null.
 */
package vc.bjn.catalyst.data.entity;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

import vc.bjn.catalyst.common.enums.MeetingVisibility;

/**
 * An event read from a room's calendar server, with the endpoints whose calendars hold it.
 */
public class CalendarEvent implements Identifiable {

    private String id;
    private String title;
    private String location;
    private String organizer;
    private String description;
    /**
     * Start and end are never checked against each other, so the end may come before the start.
     */
    private DateTime startTime;
    private DateTime endTime;
    /**
     * Null until set. Otherwise it is VISIBLE or PRIVATE.
     */
    private MeetingVisibility visibility;
    /**
     * Starting empty lets callers add entries without a null check. Because it is a set, adding
     * the same string twice keeps one entry.
     */
    private Set<String> acceptedEndpoints = new HashSet<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public MeetingVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(MeetingVisibility visibility) {
        this.visibility = visibility;
    }

    public Set<String> getAcceptedEndpoints() {
        return acceptedEndpoints;
    }

    public void setAcceptedEndpoints(Set<String> acceptedEndpoints) {
        this.acceptedEndpoints = acceptedEndpoints;
    }

}
