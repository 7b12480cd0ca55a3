/*
 * Stand-in for the app store's billing service: the purchases the store holds for this user.
 */
package telvezo.app.usbcamera.util;

import java.util.Map;

public class Inventory {
    private final Map<String, Payload> purchases;

    Inventory(Map<String, Payload> purchases) {
        this.purchases = purchases;
    }

    /** The purchase of the product, or null when it was not bought. */
    public Payload getPurchase(String sku) {
        return purchases.get(sku);
    }
}
