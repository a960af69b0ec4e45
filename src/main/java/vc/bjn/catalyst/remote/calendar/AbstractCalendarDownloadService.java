package vc.bjn.catalyst.remote.calendar;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;

/**
 * What every calendar download shares: the window of time around now that is read, and the
 * length an event's description is cut to.
 */
public abstract class AbstractCalendarDownloadService {

    /**
     * How far back from now events are read, so a meeting under way is still found.
     */
    protected static final Period LOOK_BEHIND = Period.days(1);

    /**
     * How far ahead of now events are read.
     */
    protected static final Period LOOK_AHEAD = Period.days(7);

    /**
     * The longest description passed on; longer ones end in "...".
     */
    private static final int MAX_DESCRIPTION_LENGTH = 4000;

    /**
     * A null description returns null. Longer than 4000, the result is 4000 chars including the
     * "...": 5000 in gives the first 3997 plus "...".
     */
    protected static String truncateDescription(final String description) {
        return StringUtils.abbreviate(description, MAX_DESCRIPTION_LENGTH);
    }
}
