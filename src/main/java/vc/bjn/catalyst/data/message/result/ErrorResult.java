/*
 * Builds the reply of a failed command. Both constructors mark the result unsuccessful. The
 * exception constructor copies the exception's simple class name and message, plus its request and
 * response when the exception is an ExternalSystemException or one of its subclasses.
 */
package vc.bjn.catalyst.data.message.result;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * The reply of a command that failed: which side failed, the failure's type and message, and for
 * an outside system the last request and response to it.
 */
public class ErrorResult extends RemoteResult {

    private EventSource source;
    private String type;
    private String message;
    private String request;
    private String response;

    public ErrorResult() {
        // RemoteResult starts with success set to true, so it is cleared here. The other
        // constructor calls this() to get the same.
        setSuccess(false);
    }

    public ErrorResult(ListenerServiceException exception, EventSource source) {
        this();
        this.source = source;
        // The simple name of a nested class has no outer prefix. For example, an
        // IncorrectlyProvisioned gives "IncorrectlyProvisioned".
        this.type = exception.getClass().getSimpleName();
        this.message = exception.getMessage();
        // This also matches ExternalSystemResponseException and IncorrectlyProvisioned. For every
        // other kind, request and response stay null.
        if (exception instanceof ListenerServiceException.ExternalSystemException) {
            this.request = ((ListenerServiceException.ExternalSystemException) exception).getRequest();
            this.response = ((ListenerServiceException.ExternalSystemException) exception).getResponse();
        }
    }

    public EventSource getSource() {
        return source;
    }

    public void setSource(EventSource source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

}
