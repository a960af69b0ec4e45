package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

import java.util.Date;

/**
 * Converts times to the 64-bit Windows FILETIME (LDAP timestamp): 100-nanosecond intervals since
 * 1601-01-01 UTC.
 */
public final class LdapTimestampUtils {
    /**
     * Milliseconds between the two epochs.
     */
    private static final long EPOCH_DIFFERENCE_MILLIS = 11644473600000L;

    private LdapTimestampUtils() {
    }

    /**
     * @param date The time to convert; null means now.
     */
    public static long convert(Date date) {
        long millis = date == null ? System.currentTimeMillis() : date.getTime();
        // The Unix epoch, 0 ms, gives 116444736000000000.
        return (millis + EPOCH_DIFFERENCE_MILLIS) * 10000L;
    }

    static Date toDate(long ldapTimestamp) {
        // The division drops anything under a millisecond.
        return new Date(ldapTimestamp / 10000L - EPOCH_DIFFERENCE_MILLIS);
    }
}
