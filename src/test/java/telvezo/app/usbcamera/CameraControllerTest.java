/*
 * Drives MainActivity against simulated USB cameras under Robolectric and checks what the
 * CameraController singleton, reached through camera(), does in answer: preview, the format menu,
 * camera switching and dual screen, the permission wait, full screen, flip, zoom and focus,
 * conversion gain, the camera settings dialog, the lifecycle and the about text. Each test starts
 * the app through AppTestSupport and acts through menu clicks, touch events or dialog views. It
 * then polls with runUntil where the camera is reopened, because the running state is reached only
 * after the looper has run. Tests on kept settings start the app a second time, and tearDown calls
 * AppTestSupport.finish after every test.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvezo.app.usbcamera.AppTestSupport.alertMessage;
import static telvezo.app.usbcamera.AppTestSupport.camera;
import static telvezo.app.usbcamera.AppTestSupport.glView;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import telvezo.bigc.usbcamera.R;
import telvezo.usb.UvcFunc;
import telvezo.usb.UvcFunc.PayloadType;
import telvezo.usb.TestCameras;
import telvezo.usb.UsbJNI;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * Every resolution and payload item of the format menu, in the order in which
     * visibleFormatItems reports the visible ones; the expected lists in the tests follow this
     * same order.
     */
    private static final int[] FORMAT_ITEMS = {R.id.menu_mjpeg_vga2, R.id.menu_mjpeg_vga3, R.id.menu_mjpeg_vga4,
            R.id.menu_mjpeg_hd2, R.id.menu_mjpeg_hd3, R.id.menu_uncomp_vga, R.id.menu_uncomp_hd};

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void previewShowsCameraFrames() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        GLView view = glView(activity);
        assertTrue(view.isReady());
        // The default capture arrives as a 640 by 480 texture.
        assertEquals(640, view.getTextureWidth());
        assertEquals(480, view.getTextureHeight());
        assertTrue(camera().isRunning());
        assertEquals(activity.getString(R.string.title_bigc), activity.getTitle().toString());
        // With the plain simulated camera the settings icon item stays hidden.
        assertFalse(AppTestSupport.optionsMenu(activity).findItem(R.id.menu_owliftsettings_icon).isVisible());
    }

    @Test
    public void eachFormatItemReopensTheCameraInItsFormat() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // Each row holds a menu item id and the payload type and image width it must lead to;
        // consecutive rows always differ in width, payload or both, so every click is a real
        // change of format.
        Object[][] cases = {
                {R.id.menu_mjpeg_hd2, PayloadType.MJPEG, 1280}, {R.id.menu_mjpeg_vga2, PayloadType.MJPEG, 640},
                {R.id.menu_uncomp_hd, PayloadType.UNCOMPRESSED, 1280}, {R.id.menu_mjpeg_vga3, PayloadType.MJPEG, 640},
                {R.id.menu_mjpeg_hd3, PayloadType.MJPEG, 1280}, {R.id.menu_uncomp_vga, PayloadType.UNCOMPRESSED, 640},
                {R.id.menu_mjpeg_vga4, PayloadType.MJPEG, 640}};
        for (Object[] c : cases) {
            shadowOf(activity).clickMenuItem((Integer) c[0]);
            // read once: the reopen clears the format while it closes the camera
            assertTrue(AppTestSupport.runUntil(3000, () -> {
                UvcFunc.VideoFormat f = camera().getFormat();
                return camera().isRunning() && f != null && f.getType() == c[1] && f.getWidth() == (Integer) c[2];
            }));
            // Besides the format itself, the controller records the id of the item that chose it.
            assertEquals(c[0], camera().getFormatId());
        }
    }

    @Test
    public void formatMenuOffersTheOtherResolutionOfTheChosenPayload() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // At 640 wide MJPEG the menu offers only the HD MJPEG item, and after the switch to 1280
        // only a VGA MJPEG item, so one item is shown for the resolution not in use.
        assertEquals(list(R.id.menu_mjpeg_hd2), visibleFormatItems(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_mjpeg_hd2);
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().isRunning() && camera().getImageWidth() == 1280));
        assertEquals(list(R.id.menu_mjpeg_vga3), visibleFormatItems(activity));
        // Payload priority 1 changes the offered item to uncompressed VGA while the camera still
        // runs at 1280 wide, so the menu follows the preferred payload, not only the running one.
        camera().setPayloadPriority(1);
        assertEquals(list(R.id.menu_uncomp_vga), visibleFormatItems(activity));
    }

    @Test
    public void twoCamerasSwitchAndShowDualScreen() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID, UsbJNI.PRODUCT_ID + 1);
        // several cameras: no HD item
        assertEquals(list(), visibleFormatItems(activity));
        // The two simulated cameras are told apart by product id, PRODUCT_ID and PRODUCT_ID + 1,
        // so a different id after the switch shows that the other camera was opened.
        int first = camera().getProductId();
        shadowOf(activity).clickMenuItem(R.id.menu_switchcamera);
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().isRunning() && camera().getProductId() != first));
        assertTrue(activity.shouldShowMenuItem(R.id.menu_dualscreen));
        shadowOf(activity).clickMenuItem(R.id.menu_dualscreen);
        // Dual screen must end with two streams and the second device streaming; the item's title
        // then offers single screen, and a second click returns to one stream.
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().getStreamCount() == 2 && camera().isRunning()
                && camera().getDevices()[1].isStreaming()));
        assertEquals(activity.getString(R.string.menu_singlescreen),
                AppTestSupport.optionsMenu(activity).findItem(R.id.menu_dualscreen).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_dualscreen);
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().getStreamCount() == 1 && camera().isRunning()));
    }

    @Test
    public void dualScreenWithOneCameraShowsTheAlert() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // With one camera the item is not meant to be shown, yet a click on it is still handled:
        // after a short runFor the alert is there and the stream count stays at one.
        assertFalse(activity.shouldShowMenuItem(R.id.menu_dualscreen));
        shadowOf(activity).clickMenuItem(R.id.menu_dualscreen);
        AppTestSupport.runFor(100);
        assertEquals(activity.getString(R.string.dual_alert_format), alertMessage(activity, "alert"));
        assertEquals(1, camera().getStreamCount());
    }

    @Test
    public void openingWaitsOffTheUiThreadForTheUsersPermission() {
        // The camera is plugged with its permission still unanswered, so the open has to wait:
        // after 300 ms the controller reports busy but not opened. Granting through answer then
        // lets the open finish, which the take-picture item appearing shows.
        android.hardware.usb.UsbDevice dev = TestCameras.plug(UsbJNI.PRODUCT_ID, false);
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.runFor(300);
        assertTrue(camera().isBusy());
        assertFalse(camera().isOpened());
        TestCameras.answer(dev, true);
        assertTrue(AppTestSupport.runUntil(4000, () -> activity.shouldShowMenuItem(R.id.menu_take_picture)));
    }

    @Test
    public void withoutCameraTheOpenErrorIsShown() {
        // No camera is plugged, so the open must fail with an alert and leave the controller
        // neither opened nor busy.
        MainActivity activity = AppTestSupport.start();
        assertTrue(AppTestSupport.runUntil(4000, () -> alertMessage(activity, "alert") != null));
        assertFalse(camera().isOpened());
        assertFalse(camera().isBusy());
    }

    @Test
    public void fullScreenHidesAndRestoresTheBars() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // The fullscreen item sets FLAG_FULLSCREEN and hides the action bar; a click on the
        // preview undoes both after a short runFor.
        shadowOf(activity).clickMenuItem(R.id.menu_fullscreen);
        assertTrue(isFullScreen(activity));
        assertFalse(activity.getActionBar().isShowing());
        glView(activity).performClick();
        AppTestSupport.runFor(50);
        assertFalse(isFullScreen(activity));
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void flipMenuFlipsTheCamera() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // The flip acts on the first device directly, with no reopen, so the check needs no
        // waiting.
        shadowOf(activity).clickMenuItem(R.id.menu_fliplr);
        assertTrue(camera().getDevices()[0].isFlipHorizontal());
    }

    @Test
    public void pinchZoomsAndAutofocusMenuFocuses() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        UvcFunc device = camera().getDevices()[0];
        // The zoom value is read straight from the simulated device's input terminal, before and
        // after the gesture.
        UvcFunc.Control zoom = device.getInputTerminal().findControl(UvcFunc.CameraControl.ZOOM_ABSOLUTE);
        long before = zoom.readValue();
        GLView view = glView(activity);
        // Finger 0 goes down at x 400 and finger 1 at x 450, all at y 300; ACTION_POINTER_DOWN
        // carries the new pointer's index 1 in the bits above ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 450));
        // Each move pushes both fingers 60 px further out, so the gap grows from 50 px to 170 at i
        // = 1 and to 650 at i = 5, a spreading pinch that must raise the zoom.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400 - 60 * i, 450 + 60 * i));
        }
        assertTrue(zoom.readValue() > before);

        assertTrue(activity.shouldShowMenuItem(R.id.menu_op_autofocus));
        // Auto focus is switched off first, so the menu item is seen to turn it back on rather
        // than to leave it as it was.
        device.setAutoFocus(false);
        shadowOf(activity).clickMenuItem(R.id.menu_op_autofocus);
        assertTrue(device.readAutoFocus());
        // the simulated camera has no conversion gain
        assertFalse(activity.shouldShowMenuItem(R.id.menu_conversiongain));
    }

    @Test
    public void conversionGainItemSwitchesTheGainCameraAndItsTitleFollows() {
        // The static VENDOR_ID is swapped to the gain vendor only around startPreview and restored
        // in finally, even if the start throws, so later tests see the usual vendor.
        int vendor = UsbJNI.VENDOR_ID;
        UsbJNI.VENDOR_ID = UsbJNI.GAIN_VENDOR_ID;
        MainActivity activity;
        try {
            activity = AppTestSupport.startPreview(UsbJNI.GAIN_PRODUCT_ID);
        } finally {
            UsbJNI.VENDOR_ID = vendor;
        }
        UvcFunc device = camera().getDevices()[0];
        assertEquals(UvcFunc.ConversionGain.CONVERSIONGAIN_LOW, device.getConversionGain());
        // The item's title names the gain a click would switch to: high while the camera is at
        // low, and low after the switch.
        assertEquals(activity.getString(R.string.title_conversion_high), gainTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_conversiongain);
        assertEquals(UvcFunc.ConversionGain.CONVERSIONGAIN_HIGH, device.getConversionGain());
        assertEquals(activity.getString(R.string.title_conversion_low), gainTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_conversiongain);
        assertEquals(UvcFunc.ConversionGain.CONVERSIONGAIN_LOW, device.getConversionGain());
    }

    private static String gainTitle(MainActivity activity) {
        return AppTestSupport.optionsMenu(activity).findItem(R.id.menu_conversiongain).getTitle().toString();
    }

    @Test
    public void cameraSettingsDialogChangesSavesAndResetsTheControls() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        List<SeekBar> bars = openCameraSettings(activity);
        // The dialog lists five controls at first; brightness sits at index 2 and carries its
        // Control as the SeekBar's tag.
        assertEquals(5, bars.size());
        SeekBar brightness = bars.get(2);
        UvcFunc.Control control = (UvcFunc.Control) brightness.getTag();
        assertEquals(UvcFunc.ProcessingControl.BRIGHTNESS, control.getId());
        // Progress is the control value offset by 64: the bar shows 64 for value 0, and moving it
        // to 100 writes 100 - 64 = 36; the reset at the end goes back to 64 for 0.
        assertEquals(64, brightness.getProgress());
        move(brightness, 100);
        assertEquals(36, control.readValue());
        // with auto focus off the reopened dialog lists the focus, first
        assertEquals(UvcFunc.CameraControl.FOCUS_AUTO, ((UvcFunc.Control) bars.get(0).getTag()).getId());
        move(bars.get(0), 0);
        AppTestSupport.dialog(activity, "cameraSettings").findViewById(R.id.button_close).performClick();
        bars = openCameraSettings(activity);
        // Once auto focus is off the dialog has six bars, and brightness moves from index 2 to
        // index 3, which the checks after the restart rely on.
        assertEquals(6, bars.size());
        // Progress 5 on the front focus bar is read back after the restart as 25 from
        // FOCUS_ABSOLUTE. Save keeps every current value, including brightness, which was moved
        // before the close.
        move(bars.get(0), 5);
        AppTestSupport.dialog(activity, "cameraSettings").findViewById(R.id.button_save).performClick();

        // saved values come back with the next start of the app, the focus through its auto focus
        activity = AppTestSupport.startPreview();
        UvcFunc.VideoUnit terminal = camera().getDevices()[0].getInputTerminal();
        assertEquals(25, terminal.findControl(UvcFunc.CameraControl.FOCUS_ABSOLUTE).readValue());
        assertEquals(0, terminal.findControl(UvcFunc.CameraControl.FOCUS_AUTO).readValue());
        bars = openCameraSettings(activity);
        assertEquals(100, bars.get(3).getProgress());
        AppTestSupport.dialog(activity, "cameraSettings").findViewById(R.id.button_reset).performClick();
        assertEquals(0, ((UvcFunc.Control) bars.get(3).getTag()).readValue());
        assertEquals(64, bars.get(3).getProgress());
    }

    /**
     * Calls the bar's listener directly with fromUser true, as a user drag would, instead of going
     * through setProgress.
     */
    private static void move(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void settingsSurviveARestart() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_mjpeg_hd2);
        // the flip item is offered only once the camera is open again
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().isRunning() && camera().getImageWidth() == 1280));
        shadowOf(activity).clickMenuItem(R.id.menu_fliplr);
        shadowOf(activity).clickMenuItem(R.id.menu_fullscreen);

        activity = AppTestSupport.startPreview();
        assertEquals(1280, camera().getFormat().getWidth());
        assertTrue(camera().getDevices()[0].isFlipHorizontal());
        assertTrue(isFullScreen(activity));
    }

    @Test
    public void pauseStopAndRestartStopAndReopenTheCamera() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // pause suspends the camera and hides the take-picture item, and resume must bring it
        // back; pause then stop closes the camera, and restart, start and resume must reopen it
        // and run the stream again.
        AppTestSupport.controller().pause();
        assertTrue(camera().isSuspended());
        assertFalse(activity.shouldShowMenuItem(R.id.menu_take_picture));
        AppTestSupport.controller().resume();
        assertTrue(AppTestSupport.runUntil(3000, () -> activity.shouldShowMenuItem(R.id.menu_take_picture)));
        AppTestSupport.controller().pause().stop();
        assertFalse(camera().isOpened());
        AppTestSupport.controller().restart().start().resume();
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().isRunning()
                && activity.shouldShowMenuItem(R.id.menu_take_picture)));
    }

    @Test
    public void aboutDialogShowsVersionFirmwareAndSerial() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AppTestSupport.runFor(100);
        // The about text starts with the app version and names the simulated camera's firmware 1.0
        // and a serial.
        String msg = alertMessage(activity, "about");
        assertTrue(msg, msg.startsWith("Version "));
        assertTrue(msg, msg.contains("\nFirmware Version: 1.0\nDevice Serial "));
    }

    /**
     * Builds a mutable list of the given ids so that it compares equal to visibleFormatItems; with
     * no ids it is the empty list for a menu with no format item shown.
     */
    private static List<Integer> list(Integer... ids) {
        List<Integer> l = new ArrayList<Integer>();
        for (Integer id : ids) {
            l.add(id);
        }
        return l;
    }

    /**
     * Walks FORMAT_ITEMS in order and keeps the visible items; findItem must find every id, so
     * each format item has to exist in the menu even while hidden.
     */
    private static List<Integer> visibleFormatItems(MainActivity activity) {
        Menu menu = AppTestSupport.optionsMenu(activity);
        List<Integer> visible = new ArrayList<Integer>();
        for (int id : FORMAT_ITEMS) {
            if (menu.findItem(id).isVisible()) {
                visible.add(id);
            }
        }
        return visible;
    }

    /**
     * Full screen is judged only by FLAG_FULLSCREEN in the window attributes, not by the action
     * bar.
     */
    private static boolean isFullScreen(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Opens the camera settings dialog from its menu item and collects only the SeekBar children
     * of the camterm group, in layout order, skipping any other child views; tests index into the
     * result, so that order matters.
     */
    private static List<SeekBar> openCameraSettings(MainActivity activity) {
        ViewGroup group = AppTestSupport.openDialog(activity, R.id.menu_camerasettings, "cameraSettings")
                .findViewById(R.id.camterm);
        assertNotNull(group);
        List<SeekBar> bars = new ArrayList<SeekBar>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SeekBar) {
                bars.add((SeekBar) group.getChildAt(i));
            }
        }
        return bars;
    }

    /**
     * Builds a touchscreen MotionEvent with one finger per x value, pointer ids 0, 1 and so on,
     * and every y at 300; both times are now, and metaState, buttonState, deviceId, edgeFlags and
     * flags are 0, with a precision of 1.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
