package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.List;
import java.util.Map;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;

/**
 * Reads the Exchange calendars of many endpoints at once.
 */
public interface ExchangeCalendarPollingService {

    /**
     * @return each endpoint's result by endpoint id; an endpoint whose poll did not finish in time
     *         has none
     */
    Map<String, CalendarDownloadResult> pollForUpdates(List<Endpoint> endpoints);
}
