/*
 * Checks the delay mode, in which the preview shows camera frames a set number of seconds late:
 * turning it on and off from the menu item, the title and icon that follow it, and that stopping
 * the activity ends it. advance moves Robolectric's clock to let the delay pass, while waitReal
 * gives the camera threads real time with the clock standing still. hasFrame reads GLView's
 * private flag to see whether a frame has reached the preview.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvezo.app.usbcamera.AppTestSupport.glView;

import android.os.Looper;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbJNI;

/**
 * The app's own classes run on Robolectric's clock here: frames are stamped with it and the
 * render thread waits on it, so the delay passes only when the test advances it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "telvezo.app.usbcamera")
public class DelayModeTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void delayItemShowsTheCameraThreeSecondsLateThenLiveAgain() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        final CameraController camera = CameraController.getInstance();
        // Delay is enabled and set to 3 s before the item is read, and the item must then be
        // visible.
        camera.setDelayEnabled(true);
        camera.setDelay(3);
        MenuItem item = AppTestSupport.optionsMenu(activity).findItem(R.id.menu_delay);
        assertTrue(item.isVisible());
        String title = activity.getTitle().toString();

        activity.onOptionsItemSelected(item);
        // a second press while the camera switches is refused
        activity.onOptionsItemSelected(item);
        assertTrue(camera.isDelayMode());
        assertEquals(title + " Delay 3 s", activity.getTitle().toString());
        assertEquals(R.drawable.ic_menu_stop, shadowOf(item.getIcon()).getCreatedFromResId());
        final GLView view = glView(activity);
        // After the switch the camera runs in background mode, and no switch is still processing.
        assertTrue(waitReal(3000, () -> !camera.isProcessing() && camera.isRunning() && camera.isBackgroundMode()));

        // frames come in all the while, stamped with the clock standing at t
        assertFalse(waitReal(1000, () -> hasFrame(view)));
        // With a 3 s delay, 2900 ms on the clock is still short of the first frame's time, and the
        // last 100 ms makes exactly 3000.
        advance(2900);
        assertFalse(waitReal(300, () -> hasFrame(view)));
        // at t + 3 s the frames taken at t reach the preview
        advance(100);
        assertTrue(waitReal(2000, () -> hasFrame(view)));

        activity.onOptionsItemSelected(item);
        assertFalse(camera.isDelayMode());
        assertEquals(title, activity.getTitle().toString());
        assertEquals(R.drawable.ic_menu_delay_start, shadowOf(item.getIcon()).getCreatedFromResId());
        // live again: frames are shown while the clock stands still
        assertTrue(waitReal(3000, () -> !camera.isProcessing() && hasFrame(view)));
        // Back to live, the frame buffer used for the delay is gone.
        assertNull(camera.getFrameBuffer());
    }

    @Test
    public void stopEndsTheDelayModeAndTheNextStartIsLive() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        final CameraController camera = CameraController.getInstance();
        camera.setDelayEnabled(true);
        MenuItem item = AppTestSupport.optionsMenu(activity).findItem(R.id.menu_delay);
        String title = activity.getTitle().toString();
        activity.onOptionsItemSelected(item);
        assertTrue(waitReal(3000, () -> !camera.isProcessing() && camera.isRunning()));

        // pause then stop must undo the delay mode completely: background mode off, no encoder,
        // and title and icon back to their starting state.
        AppTestSupport.controller().pause().stop();
        assertFalse(camera.isDelayMode());
        assertFalse(camera.isBackgroundMode());
        assertNull(camera.getEncoder());
        assertEquals(title, activity.getTitle().toString());
        assertEquals(R.drawable.ic_menu_delay_start, shadowOf(item.getIcon()).getCreatedFromResId());

        AppTestSupport.controller().restart().start().resume();
        final GLView view = glView(activity);
        // The clock is never advanced from here on, so a frame can reach the view only if the
        // restarted preview is live, not delayed.
        view.setImage(null);
        assertTrue(waitReal(3000, () -> hasFrame(view)));
    }

    /**
     * Moves Robolectric's clock by ms and runs the main looper's tasks that fall due in that span.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper while about ms of real time pass (10 ms a turn), the clock standing
     * still, until cond holds.
     */
    private static boolean waitReal(long ms, BooleanSupplier cond) throws InterruptedException {
        // The loop makes ms / 10 turns, for example 300 for 3000 ms; a change during the final
        // sleep is not seen, because the loop ends without checking again.
        for (long i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * GLView keeps the flag in a one-element boolean array; a null array counts as no frame, and a
     * missing field fails the test with an AssertionError.
     */
    private static boolean hasFrame(GLView view) {
        try {
            Field f = GLView.class.getDeclaredField("hasFrame");
            f.setAccessible(true);
            boolean[] has = (boolean[]) f.get(view);
            return has != null && has[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
