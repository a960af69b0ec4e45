/*
 * Defines a family of checked exceptions whose base has only protected constructors, so outside
 * its package only subclasses are created. RecordingException adds the attempted action, the
 * meeting ID and a Seam response code as public, mutable fields, any of which may be null. Its two
 * nested subclasses let callers tell those two recording failures apart.
 */
package vc.bjn.catalyst.common.exceptions;

public class SeamException extends Exception {

    private static final long serialVersionUID = 1L;

    protected SeamException(String message, Throwable cause) {
        super(message, cause);
    }

    protected SeamException(String message) {
        super(message);
    }

    protected SeamException(Throwable cause) {
        super(cause);
    }

    public static class FeatureException extends SeamException {

        private static final long serialVersionUID = 1L;

        public FeatureException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public static class RecordingException extends SeamException {

        private static final long serialVersionUID = 1L;

        public String action;
        public String meetingId;
        public Integer seamResponseCode;
        
        public RecordingException(String message, Throwable cause, String action, String meetingId, Integer seamResponseCode) {
            super(message, cause);
            this.action = action;
            this.meetingId = meetingId;
            this.seamResponseCode = seamResponseCode;
        }
        
        /**
         * A catch for this class or for RecordingProhibited must come before a catch for
         * RecordingException, because the compiler rejects a subclass catch placed after its
         * superclass.
         */
        public static class RecordingAuthException extends RecordingException {

            private static final long serialVersionUID = 1L;

            public RecordingAuthException(String message, Throwable cause, String action, String meetingId, Integer seamResponseCode) {
                super(message, cause, action, meetingId, seamResponseCode);
            }

        }

        public static class RecordingProhibited extends RecordingException {

            private static final long serialVersionUID = 1L;

            public RecordingProhibited(String message, Throwable cause, String action, String meetingId, Integer seamResponseCode) {
                super(message, cause, action, meetingId, seamResponseCode);
            }

        }

    }

}
