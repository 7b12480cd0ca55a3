/*
 * Stand-in for the app's keys (the store's public key and the purchase payload key), which cannot
 * be had: it holds no key, so every key is null.
 */
package telvezo.app.usbcamera.util;

public final class LicenseKeys {
    private LicenseKeys() {
    }

    public static String getPublicKey() {
        return null;
    }

    public static String getKey(int index) {
        return null;
    }
}
