package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;
import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbException;
import telvezo.usb.UsbDevice2;

public class MainActivity extends Activity implements Handler.Callback,
        ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener,
        CameraActionListener, DialogListener {
    private MediaPlayer mediaPlayer;

    private CameraController camera = CameraController.getInstance();

    private GLView glView;
    private FrameLayout previewContainer;
    private ImageView overlayImage;
    private ImageView logoRight;

    public static final int REQUEST_CODE = 5;

    private RedrawThread previewThread;

    private boolean previewing;

    // Redraws the overlay once a second while the first device is streaming and the preview is active.
    class RedrawThread extends Thread {
        private boolean stopRequested;

        public RedrawThread() {
        }

        @Override
        public void run() {
            // The loop ends on a stop request or an interrupt. Without an interrupt, a stop takes
            // effect only after the current one-second sleep.
            while (!stopRequested) {
                UsbDevice2 device = null;
                // Only the first device decides whether to redraw; other devices are ignored.
                UsbDevice2[] devices = camera.getDevices();
                if (devices != null && devices.length > 0) {
                    device = devices[0];
                }
                if (device != null && device.isStreaming() && previewing) {
                    // The overlay is invalidated through the UI handler because this runs on a
                    // background thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            overlayView.invalidate();
                        }
                    });
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private Handler handler;
    private Handler uiHandler = new Handler();

    private static int MOVE_THRESHOLD = 50;

    private boolean started = false;
    private ProgressDialog progressDialog = null;
    private TransparentMenu transparentMenu = null;
    private MenuItem videoMenuItem = null;
    private MenuItem takePictureMenuItem = null;
    private MenuItem menuItemSecondary = null;
    private MenuItem fourthMenuItem = null;

    private boolean enabled = true;

    private int currentMode = 0;

    private AppDialogFragment camTermDialog = null;
    private AppDialogFragment loginDialog = null;

    private static final String EXTRA_PICTURE_FILE_NAME = "PICTURE_FILE_NAME";

    private int frameCounter = 0;
    private DatabaseHelper db = new DatabaseHelper(this);

    static final String BIGC_PACKAGE = "telvezo.bigc.usbcamera";

    private boolean firstStart = true;
    private AppDialogFragment otherDialog = null;
    private MenuItem delayMenuItem = null;
    private AppDialogFragment volumeDialog = null;
    private AppDialogFragment recordDialog = null;
    private AppDialogFragment dirSelectDialog = null;
    private String currentDir = null;
    private AppDialogFragment newDirDialog = null;

    private static class AlphanumericFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole inserted chunk is checked, so pasting "ab-c" drops all four characters,
            // not just the dash.
            if (!source.toString().matches("^[a-zA-Z0-9]+$")) {
                return "";
            }
            return source;
        }
    }

    private class RefreshRunnable implements Runnable {

        RefreshRunnable() {
        }

        @Override
        public void run() {
            startUsbDevice();
        }
    }

    private boolean toggleRecording(MenuItem item) throws UsbException {
        if (!camera.isRecording()) {
            camera.startRecording();
            // Starting can leave the camera not recording. In that case the icon and menus are
            // left unchanged and false is returned.
            if (!camera.isRecording()) return false;
            item.setIcon(getResources().getDrawable(R.drawable.ic_menu_stop));
        } else {
            stopRecording();
            item.setIcon(getResources().getDrawable(R.drawable.ic_menu_video_start));
        }
        // Menus are refreshed after both starting and stopping so that visibility and icon follow
        // the new recording state.
        updateMenuItems();
        return true;
    }

    private void updateMenuItems() {
        if (videoMenuItem != null) {
            videoMenuItem.setVisible(shouldShowMenuItem(R.id.menu_video));
            int iconId = R.drawable.ic_menu_video_start;
            if (camera.isRecording()) {
                iconId = R.drawable.ic_menu_stop;
            }
            videoMenuItem.setIcon(getResources().getDrawable(iconId));
        }
        if (takePictureMenuItem != null) {
            takePictureMenuItem.setVisible(shouldShowMenuItem(R.id.menu_take_picture));
        }
        if(delayMenuItem != null) {
        	delayMenuItem.setVisible(shouldShowMenuItem(R.id.menu_delay));
        }
        // The fourth item is updated only when the secondary item is null. When both exist, only
        // the secondary one is refreshed.
        if (menuItemSecondary != null) {
            menuItemSecondary.setVisible(shouldShowMenuItem(R.id.menu_othersettings_icon));
        } else if (fourthMenuItem != null) {
            fourthMenuItem.setVisible(shouldShowMenuItem(R.id.menu_owliftsettings_icon));
        }

        if (transparentMenu != null) {
            transparentMenu.refresh();
        }
    }

    private Dialog createRightAlignedDialog(int layout) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        WindowManager.LayoutParams attrs = dialog.getWindow()
                .getAttributes();
        // The dialog sits at the right edge, and dimming behind it is cleared so the preview stays
        // visible.
        attrs.gravity = Gravity.RIGHT;

        // reset flags
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        return dialog;
    }

    private void openLiveModeDialog() {
        final Dialog dialog = createRightAlignedDialog(R.layout.livemode);

        final EditText etServerAddr = (EditText) dialog
                .findViewById(R.id.editText_live_serveraddr);
        etServerAddr.setText((camera.getLiveServerAddress() == null ? "192.168.0.1" : camera.getLiveServerAddress()));

        ((Button) dialog.findViewById(R.id.button_cancel))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        ((Button) dialog.findViewById(R.id.button_ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Any running live session is stopped before the new one starts. If
                        // starting throws, the dialog stays open and the error is shown.
                        camera.stopLive();
                        String serverAddr = etServerAddr.getText().toString();
                        // The live session always uses camera id 0.
                        int camId = 0;
                        try {
                            camera.startLive(serverAddr, camId);
                            dialog.dismiss();
                        } catch (Exception e) {
                            showError(e);
                        }
                    }
                });

        dialog.show();
    }

    private void sendUpdateMessage() {
        if (handler != null) {
            // Nothing is sent until the handler has been set.
            Message msg = Message.obtain();
            msg.what = 4;
            handler.sendMessage(msg);
        }
    }


    private void playMediaAsync() {
        Thread t = new Thread() {
            @Override
            public void run() {
                // The null check runs on the new thread, so a player released before the thread
                // starts is not started.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        };
        t.start();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // The field is cleared after release, so a second call does nothing and a later async
            // play skips the released player.
            mediaPlayer = null;
        }
    }

    private void stopRecording() {
        stopRecordingWithMessage(R.string.stop_recording);
    }

    private void stopRecordingWithMessage(int messageId) {
        if (camera.isRecording()) {
            camera.stopRecording();
            // A message id of 0 stops recording without a toast. Nothing happens when not
            // recording.
            if (messageId != 0) {
                showToastById(messageId, Toast.LENGTH_SHORT);
            }
        }
    }

    private void openLoginDialog() {
        showLoginDialog(0);
    }

    private void handleLoginFailure() {
        // The counter starts at 0, so the first three failures reopen the login dialog with an
        // error. From the fourth failure on, only a toast is shown and the dialog stays closed.
        if (frameCounter > 2) {
            showToastById(R.string.login_error, Toast.LENGTH_SHORT);
        } else {
            showLoginDialog(R.string.login_error_message);
            frameCounter++;
        }
    }

    private void showLoginDialog(int errorMessage) {
        AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
        builder.setLayout(R.layout.login);
        builder.setTitle(R.string.login);
        if (errorMessage != 0) {
            builder.setMessage(errorMessage);
        }
        builder.setNegativeButtonVisible(false);
        builder.setPositiveButtonText(R.string.login);
        loginDialog = builder.build();
        loginDialog.show(getFragmentManager(), "login");
    }

    private void openCameraSettingsDialog() {
    	AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
    	builder.setLayout(R.layout.camterm);
        builder.setPositiveButtonVisible(false);
        builder.setNegativeButtonVisible(false);
        builder.setNeutralButtonVisible(false);
        camTermDialog = builder.build();
        camTermDialog.show(getFragmentManager(), "cameraSettings");
    }

    private void openVolumeDialog() {
    	AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
    	builder.setLayout(R.layout.volume);
        builder.setPositiveButtonVisible(true);
        builder.setNegativeButtonVisible(false);
        builder.setNeutralButtonVisible(false);
    	builder.setPositiveButtonText(R.string.close);
        volumeDialog = builder.build();
        volumeDialog.show(getFragmentManager(), "volume");
    }

    private void openRecordDialog() {
    	AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
    	builder.setLayout(R.layout.record);
        builder.setPositiveButtonVisible(true);
        builder.setNegativeButtonVisible(true);
        builder.setNeutralButtonVisible(false);
    	builder.setPositiveButtonText(R.string.save);
    	builder.setNegativeButtonText(R.string.close);
        recordDialog = builder.build();
        recordDialog.show(getFragmentManager(), "record");
    }

    private void openDirSelectDialog() {
        AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
        builder.setLayout(R.layout.dirselect);
        builder.setPositiveButtonVisible(false);
        builder.setNegativeButtonVisible(true);
        builder.setNeutralButtonVisible(true);
        builder.setNegativeButtonText(R.string.cancel);
        builder.setNeutralButtonText(R.string.create_dir);
        // The directory is taken from the camera only on the first open; later opens start from
        // the last directory kept in currentDir.
        if (currentDir == null) {
            currentDir = camera.getSaveDirectory();
        }
        builder.setDirectory(currentDir);
        dirSelectDialog = builder.build();
        dirSelectDialog.show(getFragmentManager(), "dirSelect");
    }

    private void openNewDirDialog() {
        AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
        builder.setLayout(R.layout.newdir);
        builder.setPositiveButtonVisible(true);
        builder.setNegativeButtonVisible(true);
        builder.setNeutralButtonVisible(false);
        builder.setPositiveButtonText(R.string.create);
        builder.setNegativeButtonText(R.string.cancel);
        builder.setTitle(R.string.create_dir);
        newDirDialog = builder.build();
        newDirDialog.show(getFragmentManager(), "newDir");
    }

    private String lastMessage;
    private String loginPassword;

    private void confirmLogin() {
        final Dialog loginDialog = this.loginDialog.getDialog();

        EditText id = (EditText)loginDialog.findViewById(R.id.login_id);
        EditText passwd = (EditText)loginDialog.findViewById(R.id.login_passward);
        // An empty id or password counts as a failed login without calling the camera.
        if(id != null && passwd != null && id.length() > 0 && passwd.length() > 0) {
            CheckBox checkBox = (CheckBox)loginDialog.findViewById(R.id.login_checkbox);
            boolean savePassword = false;
            if(checkBox != null) {
                savePassword = checkBox.isChecked();
            }

            String nameString = id.getText().toString();
            String passwdString = passwd.getText().toString();

            boolean loginCheck = camera.login(nameString, passwdString);
            // The account is written to the database only when the checkbox is ticked. The name
            // and password are kept in fields either way.
            if (loginCheck) {
                if(savePassword) {
                    db.saveAccount(nameString, passwdString);
                }
                lastMessage = nameString;
                loginPassword = passwdString;
                applyFullscreenMode();
            } else {
                handleLoginFailure();
            }
        } else {
            handleLoginFailure();
        }
    }

    private void applyOtherSettings() {
        Dialog otherDialog = this.otherDialog.getDialog();
        CheckBox cbFlipLR = (CheckBox)otherDialog.findViewById(R.id.check_flip_h);
        CheckBox cbFlipUD = (CheckBox)otherDialog.findViewById(R.id.check_flip_v);
        camera.setFlip(cbFlipLR.isChecked(), cbFlipUD.isChecked());
        CheckBox cbDelay = (CheckBox)otherDialog.findViewById(R.id.check_delay);
        boolean isUseDelay = cbDelay.isChecked();
        camera.setDelayEnabled(isUseDelay);
        if (isUseDelay) {
            SeekBar skDeley = (SeekBar)otherDialog.findViewById(R.id.seekBar_delay);
            // The seek bar starts at 0, so the delay is progress plus one; progress 0 gives a
            // delay of 1, so it is never zero.
            camera.setDelay(skDeley.getProgress() + 1);
        }

        RadioGroup rgNetwork = (RadioGroup)otherDialog.findViewById(R.id.radio_networktype_group);
        RadioButton rbNetwork = (RadioButton)otherDialog.findViewById(rgNetwork.getCheckedRadioButtonId());
        // Both network flags are cleared first, so at most one is set afterwards; with no radio
        // button checked, both stay off.
        camera.setVarcamNetwork(false);
        camera.setRtspNetwork(false);
        if(rbNetwork != null) {
            if(rbNetwork.getId() == R.id.radio_network_varcam) {
                camera.setVarcamNetwork(true);
            } else if(rbNetwork.getId() == R.id.radio_network_rtsp) {
                camera.setRtspNetwork(true);
            }
        }

        EditText editFramerate = (EditText)otherDialog.findViewById(R.id.edit_framerate);
        String sFrameRate = editFramerate.getText().toString();
        int iFrameRate = 30;
        try {
            iFrameRate = Integer.parseInt(sFrameRate);
        } catch (NumberFormatException e) {
            // do nothing.
        }
        // Out-of-range frame rates are clamped rather than rejected: "45" becomes 30 and "0" or
        // "-3" becomes 5. Text that does not parse keeps the default of 30.
        if (iFrameRate > 30) {
            iFrameRate = 30;
        } else if (iFrameRate <= 0) {
            iFrameRate = 5;
        }
        boolean isChangeFormat = false;
        if (camera.getFramerate() != iFrameRate) {
            camera.setFramerate(iFrameRate);
            isChangeFormat = true;
        }

        RadioGroup rGroup = (RadioGroup)otherDialog.findViewById(R.id.radio_payloadtype_group);
        RadioButton rTodo = (RadioButton)otherDialog.findViewById(rGroup.getCheckedRadioButtonId());
        // The payload priority is 2 unless the uncompressed button is checked, so no selection is
        // treated like the compressed choice.
        int captureType = 2;
        if(rTodo != null) {
            if(rTodo.getId() == R.id.radio_payload_uncompress) {
                captureType = 1;
            }
        }
        camera.setPayloadPriority(captureType);
        // A format is selected only when the chosen payload type differs from the current format;
        // 0 means the format is left as it is.
        int supportedMenuId = 0;
        if(captureType == 2 && !camera.isCompressedFormat()) {
            supportedMenuId = getHiddenMenuId();
        } else if(captureType == 1 && camera.isCompressedFormat()) {
            supportedMenuId = getHiddenMenuId();
        }
        if(supportedMenuId != 0) {
            camera.selectFormat(supportedMenuId);
            isChangeFormat = true;
        }

        // The scan, stabilization and face detection controls are read only when the camera
        // reports extended settings.
        if (camera.hasExtendedSettings()) {
            RadioGroup scanRangeGroup = (RadioGroup) otherDialog.findViewById(R.id.radio_group_scan_range);
            int scanRangeId = scanRangeGroup.getCheckedRadioButtonId();
            // The entry button maps to 1, macro to 2, and anything else to 0.
            if (R.id.radio_scan_range_ent == scanRangeId) {
                camera.setScanRange(1);
            } else if (R.id.radio_scan_range_macro == scanRangeId) {
                camera.setScanRange(2);
            } else {
                camera.setScanRange(0);
            }

            RadioGroup adjacentScanGroup = (RadioGroup) otherDialog.findViewById(R.id.radio_group_adjacent_scan);
            int adjacentScanId = adjacentScanGroup.getCheckedRadioButtonId();
            // Off maps to 0, auto to 2, and anything else to 1.
            if (R.id.radio_adjacent_scan_off == adjacentScanId) {
                camera.setAdjacentScan(0);
            } else if (R.id.radio_adjacent_scan_auto == adjacentScanId) {
                camera.setAdjacentScan(2);
            } else {
                camera.setAdjacentScan(1);
            }

            CheckBox stabilization = (CheckBox)otherDialog.findViewById(R.id.check_stabilization);
            boolean beforeStab = camera.isStabilizationEnabled();
            camera.setStabilizationEnabled(stabilization.isChecked());
            // Stabilization is applied only when the checkbox changed the stored value, so an
            // untouched checkbox sends nothing to the camera.
            if (beforeStab != camera.isStabilizationEnabled()) {
                camera.applyStabilization(camera.isStabilizationEnabled());
            }
            CheckBox faceDetection = (CheckBox)otherDialog.findViewById(R.id.check_face_detection);
            boolean beforeFace = camera.isFaceDetectionEnabled();
            camera.setFaceDetectionEnabled(faceDetection.isChecked());
            if (beforeFace != camera.isFaceDetectionEnabled()) {
                camera.applyFaceDetection(camera.isFaceDetectionEnabled());
            }
        }

        // Settings are saved before capture restarts, and capture restarts only when the frame
        // rate or format actually changed.
        camera.saveSettings();
        // The menus are refreshed here only once the delay item exists.
        if (delayMenuItem != null) {
            updateMenuItems();
        }
        if (isChangeFormat) {
            startCapture();
        }
    }

    private void applyRecordSettings() {
        Dialog recDialog = this.recordDialog.getDialog();
        RadioGroup group = (RadioGroup)recDialog.findViewById(R.id.radio_rec_format_group);
        int id = group.getCheckedRadioButtonId();
        UsbDeviceManager.ColorFormat colorFormat;
        if(R.id.radio_rec_format_yuv420p == id) {
            colorFormat = UsbDeviceManager.ColorFormat.YUV420P;
        } else if(R.id.radio_rec_format_yvu420sp == id) {
            colorFormat = UsbDeviceManager.ColorFormat.YVU420SP;
        } else {
            // Any other selection, including none, falls back to YUV420SP.
            colorFormat = UsbDeviceManager.ColorFormat.YUV420SP;
        }
        camera.setColorFormat(colorFormat);
        // The save directory and settings are written only when the chosen directory differs from
        // the current one.
        if (!camera.getSaveDirectory().equals(currentDir)) {
            camera.setSaveDirectory(currentDir);
            camera.saveSettings();
        }
    }

}
