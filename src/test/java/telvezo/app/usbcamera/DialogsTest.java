/*
 * Opens each settings dialog through open, changes its views directly, presses its buttons and
 * checks the controller, then starts the app again with startPreview to check that the dialog
 * still shows the change. Reflection reads the face-detection fields kept by the simulated camera,
 * and toasts report what the folder picker did. The account test uses DatabaseHelper alone,
 * without the activity.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvezo.app.usbcamera.AppTestSupport.camera;
import static telvezo.app.usbcamera.AppTestSupport.dialog;
import static telvezo.app.usbcamera.AppTestSupport.press;
import static telvezo.app.usbcamera.AppTestSupport.text;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbJNI;

/**
 * Each settings dialog opened from its menu item: shows the camera's values, applies what the
 * user changes, and the change is still there after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void otherSettingsApplyRestartCaptureOnlyOnChangeAndPersist() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        AlertDialog dialog = open(activity, R.id.menu_othersettings, "other");
        // The defaults shown are 30 frames per second and MJPEG.
        assertEquals("30", text(dialog, R.id.edit_framerate));
        assertTrue(checked(dialog, R.id.radio_payload_mjpeg));
        // This camera has no face detection: no camera block.
        assertEquals(View.GONE, dialog.findViewById(R.id.fcb_camerasettings).getVisibility());
        // Nothing changed: no capture restart.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        dialog = open(activity, R.id.menu_othersettings, "other");
        ((CheckBox) dialog.findViewById(R.id.check_flip_v)).setChecked(true);
        // A frame rate of 0 is taken as 5.
        ((EditText) dialog.findViewById(R.id.edit_framerate)).setText("0");
        // Flip and frame rate have changed, so OK restarts the capture, shown by a ProgressDialog,
        // and the camera must come back running and flipped.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, camera().getFramerate());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(AppTestSupport.runUntil(3000, () -> camera().isRunning()
                && camera().getDevices()[0].isFlipVertical()));

        // After a new start, the dialog must show the flip and the frame rate of 5 as kept.
        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        dialog = open(activity, R.id.menu_othersettings, "other");
        assertTrue(checked(dialog, R.id.check_flip_v));
        assertEquals("5", text(dialog, R.id.edit_framerate));
    }

    @Test
    public void otherSettingsCameraBlockReachesTheFaceDetectionCamera() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.FACE_DETECTION_PRODUCT_ID);
        AlertDialog dialog = open(activity, R.id.menu_othersettings, "other");
        // This camera has face detection, so the camera block is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fcb_camerasettings).getVisibility());
        ((RadioButton) dialog.findViewById(R.id.radio_scan_range_ent)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.radio_adjacent_scan_auto)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.check_stabilization)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.check_face_detection)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // scan ranges, detection running, the face-window flag
        assertEquals("1 2 true 8", faceState());
        // stabilization has no camera control: it is only kept
        assertTrue(camera().isStabilizationEnabled());

        dialog = open(activity, R.id.menu_othersettings, "other");
        assertTrue(checked(dialog, R.id.radio_adjacent_scan_auto));
        ((RadioButton) dialog.findViewById(R.id.radio_adjacent_scan_off)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.check_face_detection)).setChecked(false);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Adjacent scan off and detection unchecked reset the last three fields, while scanH stays
        // at 1.
        assertEquals("1 0 false 0", faceState());
    }

    /** The face-detection state that the simulated camera keeps. */
    private static String faceState() throws Exception {
        // cameras is a private static map in UsbJNI whose values are the simulated cameras; the
        // four named fields of each are joined with single spaces, so with one camera the result
        // is exactly four words.
        Field cameras = UsbJNI.class.getDeclaredField("cameras");
        cameras.setAccessible(true);
        StringBuilder state = new StringBuilder();
        for (Object cam : ((Map<?, ?>) cameras.get(null)).values()) {
            for (String name : new String[] {"scanH", "scanV", "detecting", "faceOptions"}) {
                Field f = cam.getClass().getDeclaredField(name);
                f.setAccessible(true);
                state.append(state.length() > 0 ? " " : "").append(f.get(cam));
            }
        }
        return state.toString();
    }

    @Test
    public void soundSettingsBuildRateButtonsOneCheckedAndKeepTheRate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        AlertDialog dialog = open(activity, R.id.menu_soundsettings, "volume");
        RadioButton rate44100 = (RadioButton) dialog.findViewById(R.id.ids_sample_rate_44100);
        assertTrue(rate44100.isChecked());
        // Each sample rate the controller reports must have its own radio button, found by the id
        // name ids_sample_rate_ followed by the rate.
        for (String rate : camera().getSampleRates()) {
            int id = activity.getResources().getIdentifier("ids_sample_rate_" + rate, "id",
                    activity.getPackageName());
            assertTrue(rate, dialog.findViewById(id) instanceof RadioButton);
        }
        ((CheckBox) dialog.findViewById(R.id.check_sound_rec)).setChecked(true);
        RadioButton rate48000 = (RadioButton) dialog.findViewById(R.id.ids_sample_rate_48000);
        assertTrue(rate48000.isEnabled());
        // A click alone moves the check and sets the controller's rate before OK is pressed; OK
        // then keeps it together with sound recording turned on.
        rate48000.performClick();
        assertTrue(rate48000.isChecked());
        assertFalse(rate44100.isChecked());
        assertEquals(48000, camera().getSampleRate());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        dialog = open(activity, R.id.menu_soundsettings, "volume");
        assertTrue(checked(dialog, R.id.check_sound_rec));
        assertTrue(checked(dialog, R.id.ids_sample_rate_48000));
        assertFalse(checked(dialog, R.id.ids_sample_rate_44100));
    }

    @Test
    public void recordFolderPickerCreatesMovesSelectsAndSaves() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        String start = camera().getSaveDirectory();
        // DEFAULT_DIRECTORY was fixed under the storage root of the test that loaded the class.
        ShadowEnvironment.setExternalStorageDirectory(new File(start).getParentFile().toPath());
        AlertDialog record = open(activity, R.id.menu_recordsettings, "record");
        assertEquals(start, text(record, R.id.text_rec_directory));
        record.findViewById(R.id.button_rec_directory).performClick();
        AlertDialog picker = dialog(activity, "dirSelect");

        // An empty name, a new name, the same name again and a name under a missing folder give
        // the four toasts in turn, and only trip is created; the picker is fetched again by tag
        // before each use.
        createDir(activity, picker, "");
        assertEquals(activity.getString(R.string.no_dir_name), ShadowToast.getTextOfLatestToast());
        picker = dialog(activity, "dirSelect");
        createDir(activity, picker, "trip");
        assertEquals(activity.getString(R.string.create_dir2), ShadowToast.getTextOfLatestToast());
        picker = dialog(activity, "dirSelect");
        createDir(activity, picker, "trip");
        assertEquals(activity.getString(R.string.exist_dir), ShadowToast.getTextOfLatestToast());
        picker = dialog(activity, "dirSelect");
        createDir(activity, picker, "no/such");
        assertEquals(activity.getString(R.string.fail_create_dir), ShadowToast.getTextOfLatestToast());

        picker = dialog(activity, "dirSelect");
        // Position 2 is the new folder trip, and tapping it enters that folder; position 0 then
        // chooses the folder shown, which the record dialog takes after runFor.
        assertEquals("trip", pick(picker, 2));
        picker = dialog(activity, "dirSelect");
        pick(picker, 0);
        AppTestSupport.runFor(100);
        String trip = start + "/trip";
        assertEquals(trip, text(record, R.id.text_rec_directory));

        // Moving up stops at the storage root; cancelling goes back to the folder chosen before.
        record.findViewById(R.id.button_rec_directory).performClick();
        String root = android.os.Environment.getExternalStorageDirectory().getPath();
        assertEquals(trip, shadowOf(dialog(activity, "dirSelect")).getTitle().toString());
        // Position 1 moves up, from trip to start and then to the storage root, since start's
        // parent was made the root; a third move up gives the cannot-move toast.
        pick(dialog(activity, "dirSelect"), 1);
        pick(dialog(activity, "dirSelect"), 1);
        assertEquals(root, shadowOf(dialog(activity, "dirSelect")).getTitle().toString());
        pick(dialog(activity, "dirSelect"), 1);
        AppTestSupport.runFor(100);
        assertEquals(activity.getString(R.string.alert_message_cannotmove), ShadowToast.getTextOfLatestToast());
        press(dialog(activity, "dirSelect"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.getFragmentManager().findFragmentByTag("dirSelect"));
        // OK on the record dialog hands trip to the controller.
        press(record, DialogInterface.BUTTON_POSITIVE);
        assertEquals(trip, camera().getSaveDirectory());

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        assertEquals(trip, text(open(activity, R.id.menu_recordsettings, "record"), R.id.text_rec_directory));
        // The folder made through the picker is still on disk.
        assertTrue(new File(trip).isDirectory());
    }

    @Test
    public void rtspSettingsAreClampedAndKept() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // RTSP is chosen as the network first, since open asserts that the menu item is shown.
        AppTestSupport.chooseNetwork(activity, R.id.radio_network_rtsp);
        AlertDialog dialog = open(activity, R.id.menu_rtspsettings, "rtsp");
        assertEquals("11039", text(dialog, R.id.edit_rtsp_port));
        assertEquals("2000000", text(dialog, R.id.edit_rtsp_bitrate));
        ((EditText) dialog.findViewById(R.id.edit_rtsp_port)).setText("80");
        ((EditText) dialog.findViewById(R.id.edit_rtsp_bitrate)).setText("9000000");
        ((CheckBox) dialog.findViewById(R.id.check_sound_rtsp)).setChecked(true);
        // Port 80 is raised to 1024 and bitrate 9000000 lowered to 5000000, and these limits are
        // what the dialog shows after the restart.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1024, camera().getRtspPort());

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        dialog = open(activity, R.id.menu_rtspsettings, "rtsp");
        assertEquals("1024", text(dialog, R.id.edit_rtsp_port));
        assertEquals("5000000", text(dialog, R.id.edit_rtsp_bitrate));
        assertTrue(checked(dialog, R.id.check_sound_rtsp));
    }

    @Test
    public void aboutDialogLicenseLinkOpensTheLicenseScreen() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        AlertDialog about = AppTestSupport.openDialog(activity, R.id.menu_about, "about");
        TextView message = (TextView) about.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first link covers the last part of the text, the word license.
        assertEquals("license", text.subSequence(text.getSpanStart(links[0]), text.length()).toString());
        links[0].onClick(message);
        AppTestSupport.runFor(100);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Clicking the link starts LicenseActivity and dismisses the about dialog.
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(about.isShowing());

        // The started intent is run as an activity; its content holds a ScrollView whose first
        // child shows license_text.
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        ScrollView screen = (ScrollView) ((ViewGroup) license.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(license.getString(R.string.license_text), ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void savedAccountReplacesThePasswordOfTheSameId() {
        // The account table keeps one row per id, so a second save for user1 replaces its
        // password.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.saveAccount("user1", "first");
        // This password holds a quote, a parenthesis, a semicolon and SQL text; it must be stored
        // as its literal characters, and the table must still answer the query.
        db.saveAccount("user1", "second'); DROP TABLE account; --");
        db.saveAccount("user2", "other");
        Cursor c = db.getReadableDatabase().rawQuery("SELECT password FROM account WHERE id = ?",
                new String[] {"user1"});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("second'); DROP TABLE account; --", c.getString(0));
        c.close();
        db.close();
    }

    /** Types name into the new-folder dialog opened from the picker and confirms it. */
    private static void createDir(MainActivity activity, AlertDialog picker, String name) {
        // The picker's neutral button opens the newDir dialog, whose OK tries to create the typed
        // name.
        press(picker, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newDir = dialog(activity, "newDir");
        ((EditText) newDir.findViewById(R.id.new_dir)).setText(name);
        press(newDir, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the picker's list entry at pos and returns its text. */
    private static String pick(AlertDialog picker, int pos) {
        ListView list = (ListView) picker.findViewById(R.id.dir_select);
        String item = (String) list.getItemAtPosition(pos);
        // performItemClick needs the row view, so the adapter builds one for pos, and pos also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return item;
    }

    /** Opens the dialog of a menu item that the menu shows. */
    private static AlertDialog open(MainActivity activity, int menuId, String tag) {
        // Fails the test at once if the item is hidden, rather than opening a dialog the user
        // could not reach.
        assertTrue(activity.shouldShowMenuItem(menuId));
        return AppTestSupport.openDialog(activity, menuId, tag);
    }

    private static boolean checked(AlertDialog dialog, int id) {
        // CompoundButton covers both CheckBox and RadioButton.
        return ((android.widget.CompoundButton) dialog.findViewById(id)).isChecked();
    }
}
