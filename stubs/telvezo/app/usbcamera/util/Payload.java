/*
 * Stand-in for the app store's billing service: one purchase record, its product and the developer
 * payload it was bought with.
 */
package telvezo.app.usbcamera.util;

public class Payload {
    private final String sku;
    private final String developerPayload;

    public Payload(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
