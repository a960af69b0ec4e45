package vc.bjn.catalyst.remote.calendar;

import java.util.List;

import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Enterprise;

/**
 * Reads the events of an endpoint's calendar from a calendar server.
 */
public interface CalendarDownloadService {

    /**
     * Server failures surface as the checked CalendarServerException.
     */
    List<CalendarEvent> downloadEvents(Endpoint endpoint, Enterprise enterprise) throws SchedulingException.CalendarServerException;
}
