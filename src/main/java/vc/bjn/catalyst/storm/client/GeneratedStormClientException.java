package vc.bjn.catalyst.storm.client;

/**
 * A call to Storm's REST API failed: it could not be made, or Storm answered with an error.
 */
public class GeneratedStormClientException extends Exception {

    /**
     * Fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The cause carries the JAX-RS or Jackson error.
     */
    public GeneratedStormClientException(String message, Throwable cause) {
        super(message, cause);
    }

}
