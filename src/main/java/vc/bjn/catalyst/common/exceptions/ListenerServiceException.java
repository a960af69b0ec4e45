package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Failures of a command the listener runs; the nested types tell what failed.
 */
public class ListenerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Throwable sets the message to the cause's toString(), or to null when the cause is null.
     */
    public ListenerServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Subtypes pass their own message. The public constructor takes only a cause.
     */
    protected ListenerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A command that can't be read; it gets no reply.
     */
    public static class BadCommand extends ListenerServiceException {

        private static final long serialVersionUID = 1L;

        /**
         * The raw bytes of the unreadable command. The array is not copied, so it is shared with
         * whoever built the exception.
         */
        public final byte[] body;

        public BadCommand(String message, Throwable cause, byte[] body) {
            super(message, cause);
            this.body = body;
        }

    }

    /**
     * A system outside the listener, such as an endpoint, failed; the last request and response
     * to it are kept.
     */
    public static class ExternalSystemException extends ListenerServiceException {

        private static final long serialVersionUID = 1L;

        /**
         * This field is transient, so a deserialized exception has no endpoint and getEndpoint
         * returns null.
         */
        private final transient Endpoint endpoint;
        /**
         * ErrorResult copies the request and the response into the reply.
         */
        private final String request;
        private final String response;

        public ExternalSystemException(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause);
            this.endpoint = endpoint;
            this.request = request;
            this.response = response;
        }

        public Endpoint getEndpoint() {
            return endpoint;
        }

        public String getRequest() {
            return request;
        }

        public String getResponse() {
            return response;
        }

    }

    /**
     * The outside system answered, but with an error or an answer that can't be used.
     */
    public static class ExternalSystemResponseException extends ExternalSystemException {

        private static final long serialVersionUID = 1L;

        /**
         * As a subtype of ExternalSystemException, its request and response also reach the
         * ErrorResult.
         */
        public ExternalSystemResponseException(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint, request, response);
        }

    }

    /**
     * The endpoint is not set up the way the listener needs, such as a wrong login or address.
     */
    public static class IncorrectlyProvisioned extends ExternalSystemException {

        private static final long serialVersionUID = 1L;

        public IncorrectlyProvisioned(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint, request, response);
        }

    }

    /**
     * No dispatcher speaks the endpoint's control protocol.
     */
    public static class UnknownControlProtocol extends ListenerServiceException {

        private static final long serialVersionUID = 1L;

        /**
         * This exception has no cause, so getCause returns null and only the message describes the
         * failure.
         */
        public UnknownControlProtocol(String message) {
            super(message, null);
        }

    }

    /**
     * Scheduling failed. The system and the uri given are kept with the failure and can be read
     * back.
     */
    public static class SchedulingFailed extends ListenerServiceException {

        private static final long serialVersionUID = 1L;

        private final String system;
        private final String uri;

        public SchedulingFailed(String message, Throwable cause, String system, String uri) {
            super(message, cause);
            this.system = system;
            this.uri = uri;
        }

        public String getSystem() {
            return system;
        }

        public String getUri() {
            return uri;
        }

    }

    /**
     * The calendar server could not be reached or refused the login.
     */
    public static class ExchangeDiscoveryException extends ListenerServiceException {

        private static final long serialVersionUID = 1L;

        public ExchangeDiscoveryException(String message, Throwable cause) {
            super(message, cause);
        }

    }

}
