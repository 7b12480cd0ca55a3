/*
 * Checks the trial of an unpaid app: the overlay counts 60 seconds down, then the activity
 * finishes with a toast. The purchase item answers with the billing failure alert, and only a
 * verified purchase ends the trial. Time moves by idling the main looper, and the overlay is read
 * by drawing it on a recording canvas and joining its texts.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.Payload;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbJNI;

/**
 * The app's own classes run on Robolectric's clock here, so the trial's minute passes at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "telvezo.app.usbcamera")
public class TrialTest {

    @After
    public void tearDown() {
        // Called with no arguments, this clears the stored purchases, so a purchase set by one
        // test does not reach the next.
        BillingHelper.setPurchases();
        AppTestSupport.finish();
    }

    @Test
    public void unpaidStartCountsTheTrialDownAndClosesAfter60Seconds() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // Full screen is offered only once the user is regular.
        assertFalse(activity.shouldShowMenuItem(R.id.menu_fullscreen));
        int left = remainingSeconds(activity);
        // Some seconds may pass while the preview starts, so the first reading can be anywhere
        // above 50 up to 60.
        assertTrue(left > 50 && left <= 60);
        // the overlay's white text stands on the theme's dark window
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        assertTrue(Color.luminance(theme.getColor(0, Color.WHITE)) < 0.2f);

        advance(30);
        assertEquals(left - 30, remainingSeconds(activity));
        // Runs the rest of the minute, and at zero the activity still stays.
        advance(left - 30);
        assertEquals(0, remainingSeconds(activity));
        assertFalse(activity.isFinishing());
        // One second past zero, the overlay draws no text and the activity is finishing.
        advance(1);
        assertEquals("", overlayText(activity));
        assertTrue(activity.isFinishing());
        // Pausing and then idling the main looper lets the timeout toast be posted and recorded.
        AppTestSupport.controller().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.trial_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseItemAnswersWithTheFailureAlert() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        assertTrue(activity.shouldShowMenuItem(R.id.menu_billing_regular));
        shadowOf(activity).clickMenuItem(R.id.menu_billing_regular);
        shadowOf(Looper.getMainLooper()).idle();
        String msg = AppTestSupport.alertMessage(activity, "alert");
        // The alert text is the failure_purchase string followed by the billing error. The message
        // is also passed to assertTrue so that a failure shows it.
        assertTrue(msg, msg.startsWith(activity.getString(R.string.failure_purchase) + "Billing service unavailable"));
        assertTrue(CameraController.getInstance().isTrialMode());
    }

    /**
     * The store reports a purchase, but without the app's key its payload never verifies: the
     * trial goes on. Only a verified purchase (setRegular, as the purchase listener does) ends it.
     */
    @Test
    public void storedPurchaseIsNotVerifiedWhileRegularEndsTheTrial() {
        BillingHelper.setPurchases(new Payload("iftcam_regular", "payload"));
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        CameraController camera = CameraController.getInstance();
        assertFalse(camera.isRegular());
        assertTrue(activity.shouldShowMenuItem(R.id.menu_billing_regular));
        assertTrue(remainingSeconds(activity) > 50);

        // setRegular is what the purchase listener calls once a purchase verifies.
        camera.setRegular(true);
        assertFalse(activity.shouldShowMenuItem(R.id.menu_billing_regular));
        assertTrue(activity.shouldShowMenuItem(R.id.menu_fullscreen));
        // Past the 60 seconds, the overlay is empty but the activity keeps running.
        advance(61);
        assertEquals("", overlayText(activity));
        assertFalse(activity.isFinishing());
    }

    private static void advance(int seconds) {
        // Runs every main-looper task that falls due within that many seconds of Robolectric's
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int remainingSeconds(MainActivity activity) {
        String text = overlayText(activity);
        String prefix = activity.getString(R.string.remaining_time) + " ";
        assertTrue(text, text.startsWith(prefix));
        // The overlay text is the remaining_time string, a space and the seconds.
        return Integer.parseInt(text.substring(prefix.length()));
    }

    /**
     * What the overlay draws now (the texts joined), as the redraw thread would have it drawn.
     */
    private static String overlayText(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof MainActivity.OverlayView) {
                // The bitmap size does not matter, because only the text calls recorded by
                // ShadowCanvas are read.
                Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
                v.draw(canvas);
                ShadowCanvas shadow = shadowOf(canvas);
                StringBuilder text = new StringBuilder();
                for (int k = 0; k < shadow.getTextHistoryCount(); k++) {
                    text.append(shadow.getDrawnTextEvent(k).text);
                }
                return text.toString();
            }
        }
        throw new AssertionError("no overlay");
    }
}
