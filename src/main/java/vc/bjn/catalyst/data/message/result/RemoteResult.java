package vc.bjn.catalyst.data.message.result;

/**
 * What a command replies with, sent as JSON: whether it succeeded and the value it gives, if any.
 */
public class RemoteResult {

    /**
     * Success unless set otherwise. ErrorResult sets it to false.
     */
    private boolean success = true;
    private Object result;

    public RemoteResult() {
    }

    public RemoteResult(Object result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

}
