package vc.bjn.catalyst.listenerservice.wizard.model;

import java.net.URI;

/**
 * The Exchange server that setup points the service at.
 */
public class ExchangeInfo {

    public enum ServiceVersion {
        /**
         * Parsed when the enum is loaded, so a malformed address would fail class initialisation.
         */
        OFFICE365("https://outlook.office365.com/EWS/Exchange.asmx");

        private final URI defaultServiceUri;

        private ServiceVersion(String defaultServiceUri) {
            this.defaultServiceUri = URI.create(defaultServiceUri);
        }

        /**
         * The EWS address of the cloud service.
         */
        public URI getDefaultServiceUri() {
            // Returns the same parsed URI every time.
            return defaultServiceUri;
        }
    }

}
