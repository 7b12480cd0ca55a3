package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import telvezo.ResourceHolder;
import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.bigc.usbcamera.R;
import telvezo.bigc.usbcamera.Drawable;
import telvezo.bigc.usbcamera.Id;
import telvezo.bigc.usbcamera.Layout;
import telvezo.bigc.usbcamera.res.Strings;
import telvezo.usb.UsbDevice2;
import telvezo.usb.UsbException;

import java.io.File;
import java.util.Locale;

public class MainActivity extends Activity implements Handler.Callback,
        ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener,
        CameraActionListener, DialogListener {

    /**
     * Reopens the USB device. It is run on a separate thread after a format change.
     */
    private class RefreshRunnable implements Runnable {
        RefreshRunnable() {
        }

        @Override
        public void run() {
            startUsbDevice();
        }
    }

    private static final String NEXUS7_MODEL = "Nexus 7";
    private static final int FLIP_NONE = 0;
    private static final int FLIP_HORIZONTAL = 1;
    private static final int FLIP_VERTICAL = 2;
    private static final int MODE_FIRST = 0;
    private static final int MODE_ON = 1;
    private static final int MODE_PAUSED = 2;
    private static final int MAX_FRAME_WAIT_MS = 200;
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final String BUILD_TYPE_DEB = "deb";
    private static final String EXTRA_TOAST_PARAMETER_1 = "TOAST_PARAMETER_1";
    private static final int SEEK_MAX = 200;
    private static final int DEFAULT_WAIT_COUNT = 50;
    public static final int DEFAULT_TOAST_ID = 5;
    private GLView glView;
    private boolean previewing;
    private OverlayView overlayView;
    private Thread streamThread;
    private ImageView overlayImage;
    private FrameLayout previewContainer;
    private AppDialogFragment owliftDialog;
    private AppDialogFragment owliftMarkerDialog;
    private String lastMessage;
    private CameraController camera = CameraController.getInstance();
    private boolean autoStart = true;
    private ProgressDialog progressDialog = null;
    private TransparentMenu transparentMenu = null;
    private MenuItem videoMenuItem = null;
    private MessageDialogFragment aboutDialog = null;
    private boolean dualScreenEnabled = true;
    private AppDialogFragment otherDialog = null;
    private AppDialogFragment rtspDialog = null;
    private boolean cameraSettingsEnabled = false;
    private boolean isAnimating = false;

    // Repaints the overlay once a second while the first device is running and the preview is shown.
    class RedrawThread extends Thread {
        private boolean stopRequested;

        @Override
        public void run() {
            // The loop ends when stopRequested is set or when the thread is interrupted during its
            // sleep.
            while(!stopRequested) {
                UsbDevice2 activeDevice = null;
                UsbDevice2[] deviceList = camera.getDevices();
                if(deviceList != null && deviceList.length > 0) {
                    activeDevice = deviceList[0];
                }
                if(activeDevice != null && activeDevice.isRunning() && previewing) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            overlayView.invalidate();
                        }
                    });
                }
                try {
                    // Repaints happen at most once per second, and the delay applies even when
                    // nothing was posted.
                    Thread.sleep(1000L);
                } catch(InterruptedException e) {
                    break;
                }
            }
        }

        public RedrawThread() {
        }
    }

    /**
     * Capture is allowed only while previewing with an open camera that is not busy. No delay or
     * interval timer may be active, and no live or RTSP stream may be running.
     */
    private boolean isCaptureAllowed() {
        if(!previewing || !camera.isOpened() || isTimerActive() || isStreaming() || camera.isBusy()) {
            return false;
        }
        return true;
    }

    private void showAboutMenu(Menu p_menu) {
        Id idref = ResourceHolder.id;
        // The about item must be in p_menu, or findItem returns null and setVisible fails.
        MenuItem aboutMenu = p_menu.findItem(R.id.menu_about);
        aboutMenu.setVisible(true);
    }

    /**
     * Delay and interval modes both count as an active timer.
     */
    private boolean isTimerActive() {
        if(camera.isDelayMode() || camera.isIntervalMode()) {
            return true;
        }
        return false;
    }

    /**
     * Live and RTSP streaming both count as streaming.
     */
    private boolean isStreaming() {
        if(camera.isLiveRunning() || camera.isRtspRunning()) {
            return true;
        }
        return false;
    }

    /**
     * All seven format items are hidden first, then p_menuId is shown again. Passing 0 leaves
     * every format item hidden. Each of these IDs must be present in p_menu, because findItem
     * returns null otherwise.
     */
    private void showOnlyMenuItem(Menu p_menu, int p_menuId) {
        Id idref = ResourceHolder.id;
        MenuItem item = p_menu.findItem(R.id.menu_mjpeg_vga2);
        item.setVisible(false);
        idref = ResourceHolder.id;
        item = p_menu.findItem(R.id.menu_mjpeg_vga3);
        item.setVisible(false);
        idref = ResourceHolder.id;
        item = p_menu.findItem(R.id.menu_mjpeg_vga4);
        item.setVisible(false);
        idref = ResourceHolder.id;
        item = p_menu.findItem(R.id.menu_mjpeg_hd2);
        item.setVisible(false);
        idref = ResourceHolder.id;
        item = p_menu.findItem(R.id.menu_mjpeg_hd3);
        item.setVisible(false);
        idref = ResourceHolder.id;
        item = p_menu.findItem(R.id.menu_uncomp_vga);
        item.setVisible(false);
        idref = ResourceHolder.id;
        item = p_menu.findItem(R.id.menu_uncomp_hd);
        item.setVisible(false);
        if(p_menuId != 0) {
            item = p_menu.findItem(p_menuId);
            item.setVisible(true);
        }
    }

    /**
     * Opens the camera device. RefreshRunnable calls it off the UI thread.
     */
    private void startUsbDevice() {
        camera.openDevice(true);
        return;
    }

    /**
     * This does nothing while camera settings are disabled. The declared UsbException is left for
     * onOptionsItemSelected to catch.
     */
    private void applyCameraSettings() throws UsbException {
        if(cameraSettingsEnabled) {
            openCameraSettingsDialog();
        }
        return;
    }

    private void openRecordSettings() {
        openRecordDialog();
        return;
    }

    private void openSoundSettings() {
        openVolumeDialog();
        return;
    }

    /**
     * The other-settings dialog has buttons, and it is shown under the tag "other".
     */
    private void showOtherSettingsDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        Layout layoutref = ResourceHolder.layout;
        builder.setLayout(R.layout.other);
        builder.setCancelable(true);
        builder.setShowButtons(true);
        builder.setFullScreen(false);
        otherDialog = builder.build();
        otherDialog.show(getFragmentManager(), "other");
        return;
    }

    /**
     * The owlift dialog is cancelable and has no buttons, so it is closed by cancelling.
     */
    private void showOwliftDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        Layout layoutref = ResourceHolder.layout;
        builder.setLayout(R.layout.owlift);
        builder.setCancelable(true);
        builder.setShowButtons(false);
        builder.setFullScreen(false);
        owliftDialog = builder.build();
        owliftDialog.show(getFragmentManager(), "owlift");
        return;
    }

    /**
     * The marker dialog is cancelable and has no buttons, and it is shown under the tag
     * "owlift_marker_settings".
     */
    private void showOwliftMarkerDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        Layout layoutref = ResourceHolder.layout;
        builder.setLayout(R.layout.owlift_marker);
        builder.setCancelable(true);
        builder.setShowButtons(false);
        builder.setFullScreen(false);
        owliftMarkerDialog = builder.build();
        owliftMarkerDialog.show(getFragmentManager(), "owlift_marker_settings");
        return;
    }

    /**
     * The RTSP dialog's buttons are labelled with the save and close strings.
     */
    private void showRtspDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        Layout layoutref = ResourceHolder.layout;
        builder.setLayout(R.layout.rtsp);
        builder.setCancelable(true);
        builder.setShowButtons(true);
        builder.setFullScreen(false);
        Strings stringref = ResourceHolder.resourceHolder;
        builder.setPositiveText(R.string.save);
        stringref = ResourceHolder.resourceHolder;
        builder.setNegativeText(R.string.close);
        rtspDialog = builder.build();
        rtspDialog.show(getFragmentManager(), "rtsp");
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem p_item) {
        int id = p_item.getItemId();
        // Items that break out of this block are passed on to the superclass after their action
        // runs. Items that return inside it are consumed and never reach the superclass.
        passToSuper: {
            try {
                Strings stringref;
                Id idref = ResourceHolder.id;
                if(R.id.menu_appstop == id) {
                    finish();
                    return true;
                }
                idref = ResourceHolder.id;
                // Each of the seven capture-format items fails every test in this chain and falls
                // through to the format switch below. Any other item is handled inside the chain.
                if (R.id.menu_mjpeg_vga2 != id) {
                    idref = ResourceHolder.id;
                    if (R.id.menu_mjpeg_vga3 != id) {
                        idref = ResourceHolder.id;
                        if (R.id.menu_mjpeg_vga4 != id) {
                            idref = ResourceHolder.id;
                            if (R.id.menu_mjpeg_hd2 != id) {
                                idref = ResourceHolder.id;
                                if (R.id.menu_mjpeg_hd3 != id) {
                                    idref = ResourceHolder.id;
                                    if (R.id.menu_uncomp_vga != id) {
                                        idref = ResourceHolder.id;
                                        if (R.id.menu_uncomp_hd != id) {
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_about == id) {
                                                Bundle args = new Bundle();
                                                aboutDialog = new MessageDialogFragment();
                                                aboutDialog.setContext(this);
                                                MessageDialogFragment dialog = aboutDialog;
                                                idref = ResourceHolder.id;
                                                // The about dialog shows the license text only when
                                                // shouldShowMenuItem allows the license view.
                                                dialog.setShowLicense(shouldShowMenuItem(R.id.text_license));
                                                args.putInt("DIALOG_ID_KEY", 1);
                                                String s = getPackageName();
                                                // This throws NameNotFoundException if the package
                                                // lookup fails. The catch below turns that into a
                                                // false return with no dialog.
                                                PackageInfo pkgInfo = getPackageManager().getPackageInfo(s, PackageManager.GET_ACTIVITIES);
                                                StringBuilder msgBuff = new StringBuilder();
                                                msgBuff.append("Version ");
                                                msgBuff.append(pkgInfo.versionName);
                                                if(camera.hasFirmwareInfo()) {
                                                    int firmwareVersion = camera.getFirmwareVersion();
                                                    msgBuff.append("\nFirmware Version: ");
                                                    // A zero or negative version is shown as "-" rather
                                                    // than decoded.
                                                    if(firmwareVersion <= 0) {
                                                        msgBuff.append("-");
                                                    } else {
                                                        // The high byte is the major number and the low byte
                                                        // the minor; bits above 16 are dropped. For example,
                                                        // 0x020A (522) gives major 2 and minor 10, shown as
                                                        // "2.10", not "2.1".
                                                        int major = (firmwareVersion & 65280) >> 8;
                                                        int minor = firmwareVersion & 255;
                                                        s = String.format(Locale.JAPAN, "%d.%d", new Object[] {major, minor});
                                                        msgBuff.append(s);
                                                    }
                                                    String deviceSerial = camera.getDeviceSerial();
                                                    if(deviceSerial != null) {
                                                        msgBuff.append("\nDevice Serial ").append(deviceSerial);
                                                    }
                                                }
                                                // The message and dialog ID are passed under the
                                                // keys that MessageDialogFragment reads.
                                                args.putString("DIALOG_MSG_KEY", msgBuff.toString());
                                                aboutDialog.setArguments(args);
                                                aboutDialog.show(getFragmentManager(), "about");
                                                return true;
                                            }
                                            idref = ResourceHolder.id;
                                            // These two items are consumed without any action.
                                            if (R.id.menu_about_elecom == id) {
                                                return true;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_about_speccomputer == id) {
                                                return true;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_video == id) {
                                                // The result of toggling decides whether the item
                                                // counts as handled.
                                                return toggleRecording(p_item);
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_take_picture == id) {
                                                camera.takePicture();
                                                return true;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_camerasettings == id) {
                                                applyCameraSettings();
                                                return true;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_soundsettings == id) {
                                                openSoundSettings();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_recordsettings == id) {
                                                openRecordSettings();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_fliplr == id) {
                                                // Nothing happens while camera settings are
                                                // disabled. When both mirror and flip are supported,
                                                // both are toggled together. The alert appears only
                                                // when neither is supported.
                                                if(cameraSettingsEnabled) {
                                                    boolean flipSet = false;
                                                    if(camera.isMirrorSupported()) {
                                                        camera.setMirrored(!camera.isMirrored());
                                                        flipSet = true;
                                                    }
                                                    if(camera.isFlipSupported()) {
                                                        camera.setFlipped(!camera.isFlipped());
                                                        flipSet = true;
                                                    }
                                                    if(!flipSet) {
                                                        stringref = ResourceHolder.resourceHolder;
                                                        showAlert(getString(R.string.flip_alert_message));
                                                    }
                                                }
                                                return true;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_othersettings == id) {
                                                showOtherSettingsDialog();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_othersettings_icon == id) {
                                                showOtherSettingsDialog();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_owliftsettings == id) {
                                                showOwliftDialog();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_owliftsettings_icon == id) {
                                                showOwliftDialog();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_owlift_marker_settings == id) {
                                                showOwliftMarkerDialog();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_delay == id) {
                                                startDelayTimer(p_item);
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_filelist == id) {
                                                showSaveFileList();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_fullscreen == id) {
                                                setFullScreenMode(true);
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_dualscreen == id) {
                                                // Dual screen needs exactly two devices and the
                                                // MJPEG stream type. Anything else shows the format
                                                // alert instead of starting.
                                                if(camera.getDeviceCount() != 2 || camera.getCurrentFormat().getType() != UsbDevice2.StreamFormat.MJPEG) {
                                                    stringref = ResourceHolder.resourceHolder;
                                                    showAlert(getString(R.string.dual_alert_format));
                                                } else {
                                                    startRecording();
                                                }
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if(R.id.menu_switchcamera == id) {
                                                startStreaming();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if(R.id.menu_billing_regular == id) {
                                                sendAnalyticsEvent();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            // VarCam takes precedence over network live when both
                                            // are enabled, and the same order is used for
                                            // stopping.
                                            if(R.id.menu_live_on == id) {
                                                if(camera.isVarCamEnabled()) {
                                                    startVarCam();
                                                } else if(camera.isNetworkLiveEnabled()) {
                                                    startNetworkLive();
                                                } else {
                                                    stringref = ResourceHolder.resourceHolder;
                                                    showAlert(getString(R.string.network_alert_use));
                                                }
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if(R.id.menu_live_off == id) {
                                                if(camera.isVarCamEnabled()) {
                                                    camera.stopVarCam();
                                                } else if(camera.isNetworkLiveEnabled()) {
                                                    camera.stopNetworkLive();
                                                    // Only network live refreshes the live state after
                                                    // stopping. The VarCam branch does not refresh it.
                                                    refreshLiveState();
                                                }
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if(R.id.menu_op_autofocus == id) {
                                                camera.triggerAutoFocus();
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if(R.id.menu_conversiongain == id) {
                                                int gain = camera.getConversionGain();
                                                // Only a gain of exactly 1 goes to 0. Every other
                                                // value, including values above 1, becomes 1.
                                                if(gain == 1) {
                                                    gain = 0;
                                                } else {
                                                    gain = 1;
                                                }
                                                camera.setConversionGain(gain);
                                                break passToSuper;
                                            }
                                            idref = ResourceHolder.id;
                                            if (R.id.menu_rtspsettings == id) {
                                                showRtspDialog();
                                            }
                                            // Unrecognised IDs and the RTSP settings item both end
                                            // up here and are passed to the superclass.
                                            break passToSuper;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A capture format was chosen: switch to it and restart the device
                stopRecording();
                // The selected menu item's own ID is stored as the format ID. startVarCam later
                // compares getFormatId() against these same menu IDs.
                camera.setFormatId(p_item.getItemId());
                camera.applyFormat();
                // The device is reopened on a new thread, so openDevice does not run on the UI
                // thread. This method returns true before the reopen finishes.
                new Thread(new RefreshRunnable()).start();
                return true;
            } catch(Exception e) {
                handleException(e);
                String msg = "error at setting up usb device";
                CameraController.logError(msg, e);
                return false;
            }
        }
        return super.onOptionsItemSelected(p_item);
    }

    /**
     * Live state is refreshed right after starting, so the menu matches the new state.
     */
    private void startNetworkLive() {
        camera.startNetworkLive();
        refreshLiveState();
        return;
    }

    /**
     * VarCam needs one of the three MJPEG VGA format IDs together with a current MJPEG stream
     * type. Every capture and streaming condition must also pass, and the build must not be a
     * trial build.
     */
    private void startVarCam() {
        boolean mjpegVga = false;
        int formatId = camera.getFormatId();
        Id idref = ResourceHolder.id;
        if(R.id.menu_mjpeg_vga2 == formatId) {
            mjpegVga = true;
        } else {
            idref = ResourceHolder.id;
            if(R.id.menu_mjpeg_vga3 == formatId) {
                mjpegVga = true;
            } else {
                idref = ResourceHolder.id;
                if(R.id.menu_mjpeg_vga4 == formatId) {
                    mjpegVga = true;
                }
            }
        }
        boolean varCamFmt = false;
        if(mjpegVga && camera.getCurrentFormat().getType() == UsbDevice2.StreamFormat.MJPEG) {
            varCamFmt = true;
        }
        boolean varCam = false;
        if(isCaptureAllowed() && camera.isVarCamEnabled() && !camera.isVarCamRunning() && !camera.isProcessing()
                && !isStreaming() && varCamFmt && !isTrialBuild()) {
            varCam = true;
        }
        if(varCam) {
            openLiveModeDialog();
        } else {
            // An alert is shown only when VarCam is disabled or the format is wrong. If VarCam is
            // enabled and the format fits but another condition fails, nothing is shown.
            Strings stringref;
            if(!camera.isVarCamEnabled()) {
                stringref = ResourceHolder.resourceHolder;
                showAlert(getString(R.string.varcam_alert_use));
            } else if(!varCamFmt) {
                stringref = ResourceHolder.resourceHolder;
                showAlert(getString(R.string.varcam_alert_format));
            }
        }
        return;
    }

    /**
     * The live state is refreshed once, after a menu closes while isAnimating is set, and the flag
     * is then cleared.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if(isAnimating) {
            refreshLiveState();
            isAnimating = false;
        }
        return;
    }

    /**
     * The directory is scanned for any name containing .JPG or .MP4 in any case. These are
     * substring matches, so "a.jpg.bak" also counts.
     */
    private void showSaveFileList() {
        boolean isFile = false;
        File txxcamDirectory = new File(camera.getSaveDirectory());
        if(txxcamDirectory.exists() && txxcamDirectory.isDirectory()) {
            File[] fileList = txxcamDirectory.listFiles();
            int listLen = 0;
            // listFiles returns null on an I/O error, which is treated as an empty directory.
            if(fileList != null) {
                listLen = fileList.length;
            }
            for(int i = 0; i < listLen; i++) {
                String fileName = fileList[i].getName().toUpperCase(Locale.getDefault());
                if(fileName.contains(".JPG") || fileName.contains(".MP4")) {
                    isFile = true;
                    break;
                }
            }
        }
        // A missing directory, an empty directory and one with no matching names all show the
        // no-files toast instead of opening the list.
        if(!isFile) {
            Strings stringref = ResourceHolder.resourceHolder;
            showToastById(R.string.no_files, 0);
        } else {
            Intent saveListIntent = new Intent(this, SaveFileListActivity.class);
            startActivity(saveListIntent);
        }
        return;
    }

    /**
     * A second call while processing is set throws IllegalStateException, which
     * onOptionsItemSelected catches. The processing flag is set here and not cleared in this
     * method. The call always returns true when it gets past the check.
     */
    private boolean startDelayTimer(MenuItem p_item) {
        if(camera.isProcessing()) {
            IllegalStateException e = new IllegalStateException();
            throw e;
        } else {
            camera.setProcessing(true);
            progressDialog = new ProgressDialog(this);
            Strings stringref = ResourceHolder.resourceHolder;
            progressDialog.setMessage(getString(R.string.wait_moment));
            progressDialog.setProgressStyle(0);
            progressDialog.show();
            // Preview is stopped and the displayed image cleared before the delay mode is toggled.
            camera.stopPreview();
            glView.setImage(null);
            camera.toggleDelayMode();
            // The icon shows the state after the toggle: the stop icon while delay mode is on, the
            // start icon when it is off.
            if(!camera.isDelayMode()) {
                Resources resource = getResources();
                Drawable drawableref = ResourceHolder.drawable;
                p_item.setIcon(resource.getDrawable(R.drawable.ic_menu_delay_start));
            } else {
                Resources resource = getResources();
                Drawable drawableref = ResourceHolder.drawable;
                p_item.setIcon(resource.getDrawable(R.drawable.ic_menu_stop));
            }
            refreshLiveState();
            updateDelayTitle(camera.isDelayMode());
            return true;
        }
    }

}
