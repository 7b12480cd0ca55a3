package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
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
        assertEquals("30", text(dialog, R.id.edit_framerate));
        assertTrue(checked(dialog, R.id.radio_payload_mjpeg));
        // Nothing changed: no capture restart.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        dialog = open(activity, R.id.menu_othersettings, "other");
        ((CheckBox) dialog.findViewById(R.id.check_flip_h)).setChecked(true);
        // A frame rate of 0 is taken as 5.
        ((EditText) dialog.findViewById(R.id.edit_framerate)).setText("0");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(CameraController.getInstance().isFlipHorizontal());
        assertEquals(5, CameraController.getInstance().getFramerate());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        dialog = open(activity, R.id.menu_othersettings, "other");
        assertTrue(checked(dialog, R.id.check_flip_h));
        assertEquals("5", text(dialog, R.id.edit_framerate));
    }

    @Test
    public void soundSettingsBuildRateButtonsOneCheckedAndKeepTheRate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        AlertDialog dialog = open(activity, R.id.menu_soundsettings, "volume");
        RadioButton rate44100 = (RadioButton) dialog.findViewById(R.id.ids_sample_rate_44100);
        assertTrue(rate44100.isChecked());
        for (String rate : CameraController.getInstance().getSampleRates()) {
            int id = activity.getResources().getIdentifier("ids_sample_rate_" + rate, "id",
                    activity.getPackageName());
            assertTrue(rate, dialog.findViewById(id) instanceof RadioButton);
        }
        ((CheckBox) dialog.findViewById(R.id.check_sound_rec)).setChecked(true);
        RadioButton rate48000 = (RadioButton) dialog.findViewById(R.id.ids_sample_rate_48000);
        assertTrue(rate48000.isEnabled());
        rate48000.performClick();
        assertTrue(rate48000.isChecked());
        assertFalse(rate44100.isChecked());
        assertEquals(48000, CameraController.getInstance().getSampleRate());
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
        String start = CameraController.getInstance().getSaveDirectory();
        // DEFAULT_DIRECTORY was fixed under the storage root of the test that loaded the class.
        ShadowEnvironment.setExternalStorageDirectory(new File(start).getParentFile().toPath());
        AlertDialog record = open(activity, R.id.menu_recordsettings, "record");
        assertEquals(start, text(record, R.id.text_rec_directory));
        record.findViewById(R.id.button_rec_directory).performClick();
        AlertDialog picker = dialog(activity, "dirSelect");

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
        pick(dialog(activity, "dirSelect"), 1);
        pick(dialog(activity, "dirSelect"), 1);
        assertEquals(root, shadowOf(dialog(activity, "dirSelect")).getTitle().toString());
        pick(dialog(activity, "dirSelect"), 1);
        AppTestSupport.runFor(100);
        assertEquals(activity.getString(R.string.alert_message_cannotmove), ShadowToast.getTextOfLatestToast());
        press(dialog(activity, "dirSelect"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.getFragmentManager().findFragmentByTag("dirSelect"));
        press(record, DialogInterface.BUTTON_POSITIVE);
        assertEquals(trip, CameraController.getInstance().getSaveDirectory());

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        assertEquals(trip, text(open(activity, R.id.menu_recordsettings, "record"), R.id.text_rec_directory));
        assertTrue(new File(trip).isDirectory());
    }

    @Test
    public void rtspSettingsAreClampedAndKept() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        AlertDialog other = open(activity, R.id.menu_othersettings, "other");
        ((RadioButton) other.findViewById(R.id.radio_network_rtsp)).setChecked(true);
        press(other, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = open(activity, R.id.menu_rtspsettings, "rtsp");
        assertEquals("11039", text(dialog, R.id.edit_rtsp_port));
        assertEquals("2000000", text(dialog, R.id.edit_rtsp_bitrate));
        ((EditText) dialog.findViewById(R.id.edit_rtsp_port)).setText("80");
        ((EditText) dialog.findViewById(R.id.edit_rtsp_bitrate)).setText("9000000");
        ((CheckBox) dialog.findViewById(R.id.check_sound_rtsp)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1024, CameraController.getInstance().getRtspPort());

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        dialog = open(activity, R.id.menu_rtspsettings, "rtsp");
        assertEquals("1024", text(dialog, R.id.edit_rtsp_port));
        assertEquals("5000000", text(dialog, R.id.edit_rtsp_bitrate));
        assertTrue(checked(dialog, R.id.check_sound_rtsp));
    }

    @Test
    public void liveModeDialogShowsTheLastServerAddress() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        AlertDialog other = open(activity, R.id.menu_othersettings, "other");
        ((RadioButton) other.findViewById(R.id.radio_network_varcam)).setChecked(true);
        press(other, DialogInterface.BUTTON_POSITIVE);
        Dialog live = liveDialog(activity);
        assertEquals("192.168.0.1", text(live, R.id.editText_live_serveraddr));
        ((EditText) live.findViewById(R.id.editText_live_serveraddr)).setText("127.0.0.1");
        // Nothing listens there: the session fails, the address stays.
        live.findViewById(R.id.button_ok).performClick();
        AppTestSupport.runUntil(5000, () -> !CameraController.getInstance().isCapturing());

        activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        live = liveDialog(activity);
        assertEquals("127.0.0.1", text(live, R.id.editText_live_serveraddr));
        live.findViewById(R.id.button_cancel).performClick();
        assertFalse(live.isShowing());
    }

    @Test
    public void aboutDialogLicenseLinkOpensTheLicenseScreen() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AppTestSupport.runFor(100);
        AlertDialog about = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("about")).getDialog();
        TextView message = (TextView) about.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("license", text.subSequence(text.getSpanStart(links[0]), text.length()).toString());
        links[0].onClick(message);
        AppTestSupport.runFor(100);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(about.isShowing());

        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        ScrollView screen = (ScrollView) ((ViewGroup) license.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(license.getString(R.string.license_text), ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void savedAccountReplacesThePasswordOfTheSameId() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.saveAccount("user1", "first");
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
        press(picker, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newDir = dialog(activity, "newDir");
        ((EditText) newDir.findViewById(R.id.new_dir)).setText(name);
        press(newDir, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a dialog button; the dialog reports it through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        AppTestSupport.runFor(100);
    }

    /** Taps the picker's list entry at pos and returns its text. */
    private static String pick(AlertDialog picker, int pos) {
        ListView list = (ListView) picker.findViewById(R.id.dir_select);
        String item = (String) list.getItemAtPosition(pos);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return item;
    }

    private static Dialog liveDialog(MainActivity activity) {
        assertTrue(AppTestSupport.runUntil(5000, () -> activity.shouldShowMenuItem(R.id.menu_live_on)));
        shadowOf(activity).clickMenuItem(R.id.menu_live_on);
        return ShadowDialog.getLatestDialog();
    }

    private static AlertDialog open(MainActivity activity, int menuId, String tag) {
        assertTrue(activity.shouldShowMenuItem(menuId));
        shadowOf(activity).clickMenuItem(menuId);
        return dialog(activity, tag);
    }

    private static AlertDialog dialog(MainActivity activity, String tag) {
        AppTestSupport.runFor(100);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean checked(AlertDialog dialog, int id) {
        return ((android.widget.CompoundButton) dialog.findViewById(id)).isChecked();
    }
}
