/*
 * Lets app tests drive MainActivity while the simulated camera works on real threads. start tears
 * down the previous run through finish, which destroys the activity and clears CameraController's
 * singleton. It then plugs cameras and builds a fresh activity, kept in current. Every wait goes
 * through runUntil, which alternates 10 ms of main-looper time with 10 ms of real sleep. dialog,
 * press and chooseNetwork rely on it because fragment commits and button results arrive through
 * the main looper.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import telvezo.bigc.usbcamera.R;
import telvezo.usb.TestCameras;

/**
 * Starts the app as a user would: simulated cameras plugged in (TestCameras), then MainActivity.
 * The camera opens and streams on real threads, so the tests wait with runUntil/runFor, which run
 * the main looper while real time passes.
 */
public final class AppTestSupport {
    /**
     * The activity most recently started; null before the first start and after finish.
     */
    private static ActivityController<MainActivity> current;

    private AppTestSupport() {
    }

    /**
     * Ends the app started before (as a new process would find it), plugs cameras of the given
     * product ids and starts MainActivity. The cameras plugged before stay plugged within a test.
     */
    public static MainActivity start(int... productIds) {
        // finish comes first so that no activity or controller from the previous start is left
        // running.
        finish();
        for (int id : productIds) {
            TestCameras.plug(id);
        }
        MediaPlatform.install();
        current = Robolectric.buildActivity(MainActivity.class).setup();
        return current.get();
    }

    /**
     * start, then waits (up to 5 s) until the camera's frames reach the preview.
     */
    public static MainActivity startPreview(int... productIds) {
        final MainActivity activity = start(productIds);
        if (!runUntil(5000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The take-picture menu item being shown is taken as the sign that frames have
                // reached the preview.
                return activity.shouldShowMenuItem(R.id.menu_take_picture);
            }
        })) {
            throw new AssertionError("no preview");
        }
        return activity;
    }

    /**
     * The running activity's lifecycle (pause, stop, restart...).
     */
    public static ActivityController<MainActivity> controller() {
        return current;
    }

    /**
     * The options menu as the activity creates and prepares it when the user opens it.
     */
    public static Menu optionsMenu(MainActivity activity) {
        // PopupMenu supplies an empty Menu bound to the activity, which the two callbacks then
        // fill and adjust as they would the options menu.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static CameraController camera() {
        return CameraController.getInstance();
    }

    /** The preview view that the camera's frames reach. */
    public static GLView glView(MainActivity activity) {
        // Only the direct children of the content view's first child are searched.
        ViewGroup preview = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < preview.getChildCount(); i++) {
            if (preview.getChildAt(i) instanceof GLView) {
                return (GLView) preview.getChildAt(i);
            }
        }
        throw new AssertionError("no GLView");
    }

    /** Chooses the menu item and returns the dialog it opens (shown under tag). */
    public static AlertDialog openDialog(MainActivity activity, int menuId, String tag) {
        shadowOf(activity).clickMenuItem(menuId);
        return dialog(activity, tag);
    }

    /** The dialog of the fragment shown under tag (the show commits through the main looper). */
    public static AlertDialog dialog(MainActivity activity, String tag) {
        // Waits 100 ms first, so the fragment shown by the menu click has been committed before
        // the lookup.
        runFor(100);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses a dialog button; the dialog reports it through the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        runFor(100);
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown under tag, or null. */
    public static String alertMessage(MainActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getArguments().getString("DIALOG_MSG_KEY");
    }

    /** Chooses the live network (a radio_network_* id) in other settings, then waits for Live on. */
    public static void chooseNetwork(final MainActivity activity, int radioId) {
        AlertDialog dialog = openDialog(activity, R.id.menu_othersettings, "other");
        ((RadioButton) dialog.findViewById(radioId)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Fails the test if Live on does not appear within 5 s of pressing the positive button.
        assertTrue(runUntil(5000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.shouldShowMenuItem(R.id.menu_live_on);
            }
        }));
    }

    /**
     * Destroys the running activity and drops the camera controller, like the end of the process.
     */
    public static void finish() {
        if (current != null) {
            // Runs pause, stop and destroy in that order, as Android does when closing an
            // activity.
            current.pause().stop().destroy();
            current = null;
        }
        try {
            // Clearing the private static instance field drops the controller kept from this run.
            Field f = CameraController.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper (its clock following real time) until cond holds or ms have passed.
     * @return cond's last value.
     */
    public static boolean runUntil(long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // The looper runs before cond is checked, so cond sees work posted since the last
            // round; cond is checked at least once, even when ms is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return true;
            }
            // Time is checked after cond, so with ms 5000 the last check may land a little past 5
            // s and still return true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void runFor(long ms) {
        // cond never holds, so runFor always runs for the full ms, and the false it gets back is
        // ignored.
        runUntil(ms, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        });
    }
}
