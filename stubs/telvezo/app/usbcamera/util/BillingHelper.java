/*
 * Stand-in for the app store's billing service, which cannot be had here: setup succeeds, the
 * inventory holds only the purchases a test put in with setPurchases (none otherwise), and a
 * purchase flow always fails with a readable message.
 */
package telvezo.app.usbcamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BillingHelper {
    private static final Map<String, Payload> purchases = new HashMap<String, Payload>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryQueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /** Told when a purchase flow ends. */
    public interface CameraTimer {
        void onPurchaseFinished(BillingResult result, Payload purchase);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** The store's purchases from now on; only tests call this. */
    public static synchronized void setPurchases(Payload... payloads) {
        purchases.clear();
        for (Payload payload : payloads) {
            purchases.put(payload.getSku(), payload);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final InventoryQueryListener listener) {
        final Inventory inventory;
        synchronized (BillingHelper.class) {
            inventory = new Inventory(new HashMap<String, Payload>(purchases));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final CameraTimer listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."), null);
            }
        });
    }

    /** No purchase flow runs through an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    // Callbacks run on the main thread, and none after dispose.
    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}
