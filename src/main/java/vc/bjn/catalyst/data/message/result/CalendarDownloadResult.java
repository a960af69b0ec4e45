/*
 * Carries one endpoint's download outcome through plain setters. Nothing here ties status, events
 * and errorResult together, since each is set on its own, so readers go by status before using
 * events or errorResult.
 */
package vc.bjn.catalyst.data.message.result;

import java.util.List;

import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.data.entity.CalendarEvent;

/**
 * One endpoint's calendar download: its status, the events on success, the error on failure.
 */
public class CalendarDownloadResult {

    private DownloadStatus status;
    /**
     * Null until set, even when the status is SUCCESS.
     */
    private List<CalendarEvent> events;
    private ErrorResult errorResult;

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public List<CalendarEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CalendarEvent> events) {
        this.events = events;
    }

    public ErrorResult getErrorResult() {
        return errorResult;
    }

    public void setErrorResult(ErrorResult errorResult) {
        this.errorResult = errorResult;
    }

}
