package vc.bjn.catalyst.common.enums;

/**
 * The outcome of one endpoint's calendar download.
 */
public enum DownloadStatus {
    /**
     * On SUCCESS read the events of a CalendarDownloadResult. On FAIL read its errorResult.
     */
    SUCCESS,
    FAIL
}
