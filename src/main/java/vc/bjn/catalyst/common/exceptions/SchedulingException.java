/*
 * Exceptions for failures to read a calendar. Only subclasses can create a SchedulingException.
 * CalendarServerException records the endpoint concerned, which may be null, and its nested
 * NotFound, NotAuthorized and PrivateItem let callers catch each kind of server failure
 * separately. The endpoint field is transient, so a deserialized copy returns null from
 * getEndpoint.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Failures reading an endpoint's calendar.
 */
public class SchedulingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so callers only ever see one of the specific nested kinds.
     */
    protected SchedulingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The calendar server failed for an endpoint, which may be null.
     */
    public static class CalendarServerException extends SchedulingException {

        private static final long serialVersionUID = 1L;

        private final transient Endpoint endpoint;

        public CalendarServerException(String message, Endpoint endpoint) {
            // This form has a message and no cause.
            super(message, null);
            this.endpoint = endpoint;
        }

        public CalendarServerException(Throwable cause, Endpoint endpoint) {
            // The message is read from the cause, so a null cause throws NullPointerException
            // here. The single-argument constructor below passes its cause through to this one.
            super(cause.getMessage(), cause);
            this.endpoint = endpoint;
        }

        public CalendarServerException(Throwable cause) {
            this(cause, null);
        }

        public Endpoint getEndpoint() {
            return endpoint;
        }

        public static class NotFound extends CalendarServerException {

            private static final long serialVersionUID = 1L;

            public NotFound(String message, Endpoint endpoint) {
                super(message, endpoint);
            }

        }

        public static class NotAuthorized extends CalendarServerException {

            private static final long serialVersionUID = 1L;

            public NotAuthorized(String message, Endpoint endpoint) {
                super(message, endpoint);
            }

        }

        public static class PrivateItem extends CalendarServerException {

            private static final long serialVersionUID = 1L;

            public PrivateItem(String message, Endpoint endpoint) {
                super(message, endpoint);
            }

        }

    }

}
