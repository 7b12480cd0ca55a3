package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.LicenseKeys;
import telvezo.app.usbcamera.util.Payload;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbDevice2;
import telvezo.usb.UsbException;
import telvezo.usb.VideoEncoder.ColorFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends Activity
    implements Handler.Callback, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
        View.OnTouchListener, CameraActionListener, DialogListener {

    private static final int MODE_PAUSED = 2;

    private static final int DEFAULT_WAIT_COUNT = 50;
    public static final int DEFAULT_TOAST_ID = 5;

    static final String BIGC_PACKAGE = "telvezo.bigc.usbcamera";
    static final String APP_PACKAGE = "telvezo.app.cellwatch";

    private static final boolean DEBUG_ENABLED = false;
    private static final String NEXUS7_MODEL = "Nexus 7";
    private static final String BUILD_TYPE_DEB = "deb";
    private static final String DEVICE_FLO = "flo";

    private GLView glView;
    private RedrawThread previewThread;
    private boolean previewing;
    private ImageView overlayImage;
    private ImageView logoRight;
    private BillingHelper analyticsTracker;
    private GestureDetector gestureDetector;
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private String lastMessage;
    private String loginPassword;
    private Thread streamThread;
    private CameraController camera = CameraController.getInstance();
    private boolean autoStart = true;
    private boolean isBusy = false;
    private ProgressDialog progressDialog = null;
    private TransparentMenu transparentMenu = null;
    private MenuItem takePictureMenuItem = null;
    private MenuItem menuItemSecondary = null;
    private int currentMode = 0;
    private MessageDialogFragment aboutDialog = null;
    private int colorUnit = 1;
    private AppDialogFragment loginDialog = null;
    private int frameCounter = 0;
    private DatabaseHelper database = new DatabaseHelper(this);
    private boolean dualScreenEnabled = true;
    private boolean autoFocusEnabled = true;
    private AppDialogFragment recordDialog = null;
    private AppDialogFragment dirSelectDialog = null;
    private String currentDir = null;
    private boolean cameraSettingsEnabled = false;
    private long lastScaleEndTime = 0L;
    private boolean isInitialized = false;

    private static int MOVE_THRESHOLD = 50;

    private static class AlphanumericFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // The whole inserted chunk is checked, so a paste with a single non-alphanumeric
            // character is dropped entirely. A deletion passes an empty source, which is returned
            // unchanged.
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

    class RedrawThread extends Thread {

        private boolean stopRequested;

        public RedrawThread() {
        }

        @Override
        public void run() {
            // Polls once a second. Interrupting the thread ends the loop through the sleep.
            while (!stopRequested) {
                UsbDevice2 device = null;

                // Redraw the overlay while the first device is active.
                UsbDevice2[] devices = camera.getDevices();
                if (devices != null && devices.length > 0) {
                    device = devices[0];
                }

                if (device != null && device.isOpened() && previewing) {
                    // The invalidate is posted because this thread must not touch views directly.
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

    private void setupRecordFormat(View view) {

        // Hide the record format options above Android 6.0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            view.findViewById(R.id.radio_rec_format_group).
                    setVisibility(View.GONE);
            view.findViewById(R.id.text_rec_format_desc).
                    setVisibility(View.GONE);
            view.findViewById(R.id.button_rec_format_reset).
                    setVisibility(View.GONE);
        } else {

            // Initialise the record format settings.
            view.findViewById(R.id.radio_rec_format_group).
                    setVisibility(View.VISIBLE);
            view.findViewById(R.id.text_rec_format_desc).
                    setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_rec_format_reset).
                    setVisibility(View.VISIBLE);
            ColorFormat colorFormat = camera.getColorFormat();
            RadioButton radioButton;
            // Any format other than the two named ones checks the YUV420SP button.
            if (ColorFormat.YUV420P == colorFormat) {
                radioButton = (RadioButton) view.findViewById(
                        R.id.radio_rec_format_yuv420p);
            } else if (ColorFormat.YVU420SP == colorFormat) {
                radioButton = (RadioButton) view.findViewById(
                        R.id.radio_rec_format_yvu420sp);
            } else {
                radioButton = (RadioButton) view.findViewById(
                        R.id.radio_rec_format_yuv420sp);
            }
            radioButton.setChecked(true);
        }

        // Add listener to the reset button.
        Button btn = (Button) view.findViewById(R.id.button_rec_format_reset);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton btn;
                ColorFormat colorFormat = camera.getDefaultColorFormat();
                // Looks the buttons up through the live dialog, not the view passed in, because
                // the listener runs after setup.
                Dialog dialog = recordDialog.getDialog();
                View view = dialog.findViewById(R.id.record);
                if (ColorFormat.YUV420P == colorFormat) {
                    btn = (RadioButton) view.findViewById(
                            R.id.radio_rec_format_yuv420p);
                } else if (ColorFormat.YVU420SP == colorFormat) {
                    btn = (RadioButton) view.findViewById(
                            R.id.radio_rec_format_yvu420sp);
                } else {
                    btn = (RadioButton) view.findViewById(
                            R.id.radio_rec_format_yuv420sp);
                }
                btn.setChecked(true);
            }
        });

        // Initialise the directory settings.
        currentDir = camera.getRecordDirectory();
        File root = new File(currentDir);
        // The saved directory is created if it is missing. If it still is not a directory,
        // DEFAULT_DIRECTORY is used instead.
        if (!root.exists()) {
            root.mkdirs();
        }
        if (!root.isDirectory()) {
            currentDir = CameraController.DEFAULT_DIRECTORY;
        }
        TextView recDir = (TextView) view.findViewById(R.id.text_rec_directory);
        recDir.setText(camera.getRecordDirectory());

        Button dirBtn = (Button) view.findViewById(R.id.button_rec_directory);
        dirBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the directory being browsed before the picker opens.
                if (recordDialog != null) {
                    Dialog dialog = recordDialog.getDialog();
                    TextView txt = (TextView) dialog.findViewById(
                            R.id.text_rec_dir_def);
                    txt.setText(currentDir);
                }
                openDirSelectDialog();
            }
        });
    }

    private void populateDirList(View parent, String baseDir) {
        String target = baseDir;
        // A null base directory falls back to DEFAULT_DIRECTORY.
        if (target == null) {
            target = CameraController.DEFAULT_DIRECTORY;
        }
        File file = new File(target);
        File[] files = file.listFiles();
        ArrayList<String> nameList = new ArrayList<String>();
        if (files != null) {
            for (File dir : files) {
                // Only directories the app can both read and write are listed, since the chosen
                // one is used as a recording target.
                if (dir.isDirectory() && dir.canRead() && dir.canWrite()) {
                    nameList.add(dir.getName());
                }
            }
        }
        Collections.sort(nameList);
        // The two fixed entries go in after sorting, so positions 0 and 1 are always "select this"
        // and "move up". Real directories start at position 2.
        nameList.add(0, getString(R.string.select_this));
        nameList.add(1, getString(R.string.moveup));
        String[] nameArray = nameList.toArray(new String[0]);
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_list_item_1, nameArray);
        ListView listView = (ListView) parent.findViewById(R.id.dir_select);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                String item;
                switch (pos) {
                    case 0:
                        // Confirms the current directory and drops the reference, so later dialog
                        // buttons no longer open the new-directory dialog.
                        dirSelectDialog.notifyButton(pos);
                        dirSelectDialog = null;
                        break;
                    case 1:
                        // Moving up is refused once the current directory is the external storage
                        // root, so browsing stays inside it.
                        if (currentDir.equals(
                                Environment.getExternalStorageDirectory().
                                        getPath())) {
                            showToastById(R.string.alert_message_cannotmove, 0);
                        } else {
                            // Steps up one level by cutting the last character, then everything
                            // from the last "/" on. "/sdcard/DCIM" becomes "/sdcard/DCI" and then
                            // "/sdcard". A trailing slash is also absorbed: "/a/b/" becomes "/a".
                            String temp = currentDir.substring(0,
                                    currentDir.length() - 1);
                            temp = temp.substring(0, temp.lastIndexOf("/"));
                            currentDir = temp;
                            dismissDialog(dirSelectDialog);
                            openDirSelectDialog();
                        }
                        break;
                    default:
                        ListView list = (ListView) parent;
                        item = (String) list.getItemAtPosition(pos);
                        // Descends into the tapped directory and reopens the picker on it.
                        currentDir = currentDir + "/" + item;
                        dismissDialog(dirSelectDialog);
                        openDirSelectDialog();
                        break;
                }
            }
        });
    }

    private void setupRtspSettings(View view) {
        CheckBox soundCheck = (CheckBox) view.findViewById(R.id.check_sound_rtsp);
        soundCheck.setChecked(camera.isRtspSoundEnabled());
        EditText portEdit = (EditText) view.findViewById(R.id.edit_rtsp_port);
        // A fixed locale keeps the numbers in plain ASCII digits whatever the device locale is, so
        // the fields can be parsed back.
        portEdit.setText(String.format(Locale.JAPAN, "%d", camera.getRtspPort()));
        EditText bitrateEdit = (EditText) view.findViewById(R.id.edit_rtsp_bitrate);
        bitrateEdit.setText(String.format(Locale.JAPAN, "%d", camera.getRtspBitrate()));
    }

    @Override
    public void onDialogCreated(Dialog dialog, Bundle args) {
        int viewId = args.getInt("view_id");
        if (R.layout.camterm == viewId) {
            Window win = dialog.getWindow();
            // Clearing FLAG_DIM_BEHIND leaves the preview behind the side dialog undimmed.
            win.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = win.getAttributes();
            params.gravity = Gravity.RIGHT;
            // The 400 is in density-independent units. At density 2.0 the dialog is 800 px wide.
            params.width = (int)
                    (400 * getResources().getDisplayMetrics().density);
            win.setAttributes(params);
        }
    }

    @Override
    public void onDialogButton(String tag, Bundle args, int which) {
        int viewId = args.getInt("view_id");
        if (R.layout.dirselect == viewId) {
            // Any button on the directory picker opens the new-directory dialog, but only while
            // the picker is still open.
            if (dirSelectDialog != null) {
                openNewDirDialog();
            }
        }
    }

    private boolean ensureStreamReady() throws UsbException {
        // UAC devices take sound from the USB audio-in stream. Other devices use the phone's
        // AudioRecord. Audio is only prepared while previewing.
        if (previewing) {
            if (camera.isUacDevice()
                    && (camera.isRecordSoundEnabled() || camera.isStreamSoundEnabled())
                    && ! camera.isUacInStreamRunning()) {
                if (! camera.startUacInStream(0)) {
                    CameraController.log("error startUacInStream");
                    // A UAC audio-in start failure is the only case that returns false without
                    // starting output.
                    return false;
                }
            } else if (!camera.isUacDevice()) {
                if (camera.isRecordSoundEnabled() && ! camera.isAudioRecordRunning()) {
                    camera.prepareAudioRecord();
                    camera.startAudioRecord();
                }
            }
        }
        // Output is started even when not previewing.
        camera.startOutput();

        return true;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public ContextWrapper getContextWrapper() {
        return this;
    }

    private void startPreview() {
        if (!previewing) {
            previewing = true;
            // Waits about 0.3 s (32 sleeps of 10 ms) for the handler. If it never appears, no
            // message is sent. previewing is set first, so per-frame calls from onFrame and
            // onFrameData do nothing after the first.
            int count = 0;
            while (handler == null) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                if (count > 30) {
                    return;
                }
                count++;
            }
            Message msg = Message.obtain();
            msg.what = MODE_PAUSED;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFrame(UsbDevice2.Frame buf, int index) {
        if (glView != null && glView.isReady()
                && !camera.isStopping()
                && !camera.isBackgroundMode()) {
            if (isBusy) {
                isBusy = false;
                showLogo();
            }
            glView.setFrameBuffer(buf.getData(), index);
            startPreview();
        }
    }

    @Override
    public void onFrameData(byte[] data) {
        if (glView != null && glView.isReady()
                && data != null
                && !camera.isStopping()) {
            if (camera.isPreviewAlways()) {
                if (isBusy) {
                    isBusy = false;
                    showLogo();
                }
                glView.setFrame(data);
                startPreview();
                // Free space is checked only every 150th frame, not on every frame. A failed check
                // stops recording on the handler's thread.
                if (camera.isRecording() && camera.getFrameCount() % 150 == 0) {
                    warnCapacity();
                }
            } else if (!camera.isBackgroundMode()) {
                if (isBusy) {
                    isBusy = false;
                    showLogo();
                }
                glView.setFrame(data);
                startPreview();
                if (camera.isRecording() && camera.getFrameCount() % 150 == 0) {
                    warnCapacity();
                }
            } else {
                // In background mode without always-on preview, nothing is drawn. Frames go
                // straight to the encoder, stamped with wall-clock milliseconds.
                if (camera.getEncoder() != null) {
                    startPreview();
                    camera.getEncoder().encode(data, data.length,
                            System.currentTimeMillis());
                }
            }
        }
    }

    @Override
    public void onImageSize(int wx, int wy, int txwx, int txwy) {
        glView.setImageSize(wx, wy, txwx, txwy);
    }

    @Override
    public void onCameraStarted(boolean reconfig) throws UsbException {
        // The redraw thread is created at most once, while previewThread is still null.
        if (autoStart) {
            if (previewThread == null) {
                previewThread = new RedrawThread();
                previewThread.start();
            }
        }

        camera.markStarted();

        cameraSettingsEnabled = true;

        if (handler != null) {
            // This dismisses the spinner shown by startRecording, startStreaming or startCapture,
            // which wait for this callback.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            // The switching flags set before the device was closed are cleared here, once the
            // restart has completed.
            if (camera.isRecordSwitching()) {
                camera.setRecordSwitching(false);
            }

            // Update the texture length of GL View.
            updateTextureLength();

            if (camera.isStreamSwitching()) {
                camera.setStreamSwitching(false);
            }
            Message msg = Message.obtain();
            msg.what = MODE_PAUSED;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        String msg = e.getMessage();
        // Falls back to the exception class name so the alert never shows an empty message.
        if (msg == null || msg.length() == 0) {
            msg = "error: " + e.getClass().getName();
        }
        showAlert(msg);
    }

    private void showAlert(String message) {
        if (message != null) {
            try {
                Bundle args = new Bundle();
                // Any previous alert is dismissed first, so at most one is open.
                dismissDialog(aboutDialog);
                aboutDialog = new MessageDialogFragment();
                aboutDialog.setContext(this);
                args.putInt("DIALOG_ID_KEY", 0);
                args.putString("DIALOG_MSG_KEY", message);
                aboutDialog.setArguments(args);
                // Exceptions from showing the fragment are swallowed, so an alert raised while
                // fragments cannot be shown is dropped.
                aboutDialog.show(getFragmentManager(), "alert");
            } catch (Exception ex) {
                // Nothing to do.
            }
        }
    }

    /**
     * @param message The message to show.
     * @param length The Toast length of show.
     */
    private void showToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }

    /**
     * This function might be called in other than ui thread.
     */
    @Override
    public void requestToast(String message, int length) {
        // Routed through the handler because this can be called off the UI thread, and Toast must
        // be shown on it. Nothing is shown while handler or message is null.
        if (handler != null && message != null) {
            Message msg = Message.obtain();
            // arg1 0 marks a plain text toast, with the text carried in the bundle.
            msg.what = 3;
            msg.arg1 = 0;
            msg.arg2 = length;
            Bundle data = new Bundle();
            data.putString("TOAST_PARAMETER_1", message);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCaptureStarted() {
        // The render thread runs only in background mode. onCaptureStopped interrupts it and
        // clears the reference.
        if (camera.isBackgroundMode()) {
            streamThread = new RenderThread();
            streamThread.start();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (camera.isFullScreen()) {
            hideSystemUi();
        }
    }

    @Override
    public void onCaptureStopped() {
        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (handler != null) {
            // A mode change (what 1 with a nonzero arg1) is recorded before the message is
            // forwarded.
            if (msg.what == 1 && msg.arg1 != 0) {
                currentMode = msg.arg1;
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPictureTaken() {
        // Nothing happens when no picture was stored.
        if (camera.getLastPicture() != null) {
            sendUpdateMessage();
            sendToastMessage(R.string.finish_takepicture,
                    Toast.LENGTH_SHORT, camera.getPicturePath());
            // With finish-after-picture set, the activity closes right after the toast request.
            if (camera.isFinishAfterPicture()) {
                finish();
            }
        }
    }

    @Override
    public void onPreviewPaused() {
        previewing = false;
    }

    @Override
    public void onPreviewStopped() {
        previewing = false;
        if (handler != null) {
            Message msg = Message.obtain();
            // Sent so the handler refreshes the UI for the stopped state.
            msg.what = MODE_PAUSED;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onNotify() {
        handleEmptyHook();
    }

    private void showLogo() {
        // Posted to the handler because frame callbacks that reach here may not run on the UI
        // thread, and views must be changed there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager)
                        getSystemService(Context.WINDOW_SERVICE);
                Point point = new Point();
                wm.getDefaultDisplay().getSize(point);
                int wx = point.x;
                int val = 1;
                if (wx > 2500) {
                    val = 2;
                }
                // Places the logo just right of centre. At a width of 1920 with colorUnit 1 that
                // is 960 + 50 = 1010 px. Screens wider than 2500 double the margin, so 2560 gives
                // 1280 + 100 = 1380.
                int ow = wx / 2 + MOVE_THRESHOLD * val * colorUnit;
                overlayImage.setVisibility(View.GONE);
                logoRight.setVisibility(View.GONE);
                int selectedElement = camera.getSelectedFormat();
                if (selectedElement == R.id.menu_mjpeg_hd2
                        || selectedElement == R.id.menu_mjpeg_hd3) {
                    logoRight.setTranslationX(ow);
                    logoRight.setTranslationY(40 * colorUnit);
                    logoRight.setVisibility(View.VISIBLE);
                } else {
                    overlayImage.setTranslationX(ow);
                    overlayImage.setTranslationY(40 * colorUnit);
                    overlayImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void warnCapacity() {
        if (!camera.hasEnoughCapacity()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    stopRecordingWithMessage(R.string.stop_recording_capacity);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // In a non-lite build, tapping the preview leaves full-screen mode.
        if (camera.isFullScreen()
                && (v == glView)
                && !isLiteBuild()) {
            setFullScreenMode(false);
        }

        if (!isInitialized && camera.isTapActionEnabled()) {
            long cur = System.currentTimeMillis();

            // A tap arriving within 1 s after a pinch ends is ignored, so finishing a zoom gesture
            // does not also fire the tap action.
            if ((cur - lastScaleEndTime) > 1000 ) {
                camera.performTapAction();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CameraController.log("onActivityResult");
        // The billing helper gets the result first. Only results it does not handle are passed to
        // super.
        if (analyticsTracker != null
                && !analyticsTracker.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setFullScreenMode(boolean active) {
        if (active) {
            camera.setFullScreen(true);
        } else {
            camera.setFullScreen(false);
        }
        glView.setFullScreen(camera.isFullScreen());
        // In the lite build the transparent menu follows the full-screen state.
        if (isLiteBuild()) {
            transparentMenu.setFullScreen(camera.isFullScreen());
        }
        if (active) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    private void startRecording() {
        // Flags the restart as a record switch and toggles recording before closing the device.
        // onCameraStarted clears the flag.
        camera.setRecordSwitching(true);
        camera.setRecordEnabled(!camera.isRecordEnabled());
        camera.closeDevice();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Update the texture length of GL View.
        updateTextureLength();

        // Clearing the frame keeps the last image of the closed device from being drawn while it
        // restarts.
        glView.setFrame(null);
        startUsbDevice();
    }

    private void startStreaming() {
        camera.setStreamSwitching(true);
        camera.closeDevice();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        glView.setFrame(null);
        startUsbDevice();
    }

    private void updateTextureLength() {
        int textureLength = 1;
        if (camera.isRecordEnabled()) {
            int recFormat = camera.getRecordFormat();
            // Record formats 2 and above use two textures; every other case uses one.
            if (recFormat >= 2) {
                textureLength = 2;
            }
        }
        glView.setValidTextureLength(textureLength);
    }

    private void startCapture() {
        camera.closeDevice();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        glView.setFrame(null);
        startUsbDevice();
    }

    private boolean matchesPayload(Payload payload) {
        String key = payload.getDeveloperPayload(); // Extract the key from the payload
        // A payload without a developer key never matches.
        return key != null && key.equals(LicenseKeys.getKey(0)); // Check that both are equal
    }
}
