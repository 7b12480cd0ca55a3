package telvezo.app.usbcamera;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;

import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbDevice2;
import telvezo.app.usbcamera.dialog.DialogListener;

public class MainActivity extends Activity  implements Handler.Callback
		, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener,
		CameraActionListener, DialogListener
{
	private static final String EXTRA_PICTURE_FILE_NAME = "PICTURE_FILE_NAME";	// for saving file name of still image
	private static final String EXTRA_PICTURE_FILE_DIR = "PICTURE_FILE_DIR";	// for saving file directory of still image

	private static final String EXTRA_TAKEPICTURE_FINISH = "TAKEPICTURE_FINISH";
	private static final String EXTRA_TOAST_PARAMETER_1  = "TOAST_PARAMETER_1";

	private static final int MODE_FIRST = 0;
	private static final int MODE_ON = 1;

	private MenuItem videoMenuItem = null;				// menu icon for video
	private MenuItem takePictureMenuItem = null;

	private MenuItem menuItemSecondary = null;
	private MenuItem fourthMenuItem = null;

	private MenuItem delayMenuItem = null;

	private boolean cameraSettingsEnabled = false;

	private boolean isAnimating = false;

	private GLView glView;
	private boolean previewing;

	private CameraController camera = CameraController.getInstance();

	private class RefreshRunnable implements Runnable {
		RefreshRunnable() {}

		@Override
		public void run() {
			startUsbDevice();
		}
	}


	// menu enable control
	private boolean enabled = true;

	// for Message dialog
	private MessageDialogFragment aboutDialog = null;
	private static final String DIALOG_MESSAGE_KEY = "DIALOG_MSG_KEY";

	private boolean autoFocusEnabled = true;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean ret;
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		videoMenuItem = menu.findItem(R.id.menu_video);
		// This first refresh runs before the remaining menu fields are looked up. The refresh at
		// the end runs once all of them are assigned.
		if (camera.isVideoSupported()) {
			refreshMenuItems();
		}

		takePictureMenuItem = menu.findItem(R.id.menu_take_picture);

		// With auto focus disabled, delayMenuItem is not looked up here.
		if( autoFocusEnabled ) {
			delayMenuItem = menu.findItem(R.id.menu_delay);
		}

		// Exactly one of menuItemSecondary and fourthMenuItem is assigned, depending on the build
		// type.
		if (!MainActivity.isTrialBuild()) {
			menuItemSecondary = menu.findItem(R.id.menu_othersettings_icon);
		} else {
			fourthMenuItem = menu.findItem(R.id.menu_owliftsettings_icon);
		}
		refreshMenuItems();

		ret = true;
		return ret;
	}

	private void releasePendingDialog() {
		// The field is cleared after dismissal so the same dialog is not dismissed twice.
		dismissDialog(aboutDialog);
		aboutDialog = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// refresh the menu once on the first menu key press
		if (enabled) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				invalidateOptionsMenu();
				enabled = false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private long lastEventTime = 0;
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// throttle consecutive menu preparations
		if (lastEventTime == 0) {
			lastEventTime = System.currentTimeMillis();
		} else {
			long cur = System.currentTimeMillis();
			long diffTime = cur - lastEventTime;
			// Sleeps for the elapsed time itself, not the remainder of 500 ms, and leaves
			// lastEventTime unchanged. For example, calls at 0 and 200 ms sleep 200 ms, and a call
			// at 400 ms sleeps 400 ms. This blocks the thread that prepares the menu.
			if (diffTime > 500) {
				lastEventTime = cur;
			} else {
				try {
					Thread.sleep(diffTime);
				} catch (final Exception e) {}
			}
		}

		isAnimating = true;

		showAboutMenu(menu);

		MenuItem item;
		item = menu.findItem(R.id.menu_fliplr);
		item.setVisible(shouldShowMenuItem(R.id.menu_fliplr));

		item = menu.findItem(R.id.menu_settings);
		item.setVisible(shouldShowMenuItem(R.id.menu_settings));

		item = menu.findItem(R.id.menu_camerasettings);
		item.setVisible(shouldShowMenuItem(R.id.menu_camerasettings));

		item = menu.findItem(R.id.menu_soundsettings);
		item.setVisible(shouldShowMenuItem(R.id.menu_soundsettings));

		item = menu.findItem(R.id.menu_othersettings);
		item.setVisible(shouldShowMenuItem(R.id.menu_othersettings));
		item = menu.findItem(R.id.menu_owliftsettings);
		item.setVisible(shouldShowMenuItem(R.id.menu_owliftsettings));
		item = menu.findItem(R.id.menu_owlift_marker_settings);
		item.setVisible(shouldShowMenuItem(R.id.menu_owlift_marker_settings));
		item = menu.findItem(R.id.menu_filelist);
		item.setVisible(shouldShowMenuItem(R.id.menu_filelist));

		int disp = R.string.menu_singlescreen;
		if (!camera.isDualScreen()) {
			disp = R.string.menu_dualscreen;
		}
		// The title names the mode to switch to, not the current mode.
		menu.findItem(R.id.menu_dualscreen).setTitle(disp);

		item = menu.findItem(R.id.menu_dualscreen);
		item.setVisible(shouldShowMenuItem(R.id.menu_dualscreen));

		item = menu.findItem(R.id.menu_fullscreen);
		item.setVisible(shouldShowMenuItem(R.id.menu_fullscreen));

		item = menu.findItem(R.id.menu_switchcamera);
		item.setVisible(shouldShowMenuItem(R.id.menu_switchcamera));

		item = menu.findItem(R.id.menu_billing_regular);
		item.setVisible(shouldShowMenuItem(R.id.menu_billing_regular));

		// Live Sign
		boolean liveOnFlag = shouldShowMenuItem(R.id.menu_live_on);
		menu.findItem(R.id.menu_live_on).setVisible(liveOnFlag);
		boolean liveOffFlag = shouldShowMenuItem(R.id.menu_live_off);
		menu.findItem(R.id.menu_live_off).setVisible(liveOffFlag);

		// Live Sign
		boolean isVarCamUse = camera.hasVarCam();
		boolean isRTSPUse = camera.hasRtsp();
		// menu_live_on_message is kept when neither VarCam nor RTSP is present.
		disp = R.string.menu_live_on_message;
		if (liveOnFlag) {
			if (isVarCamUse) {
				disp = R.string.menu_live_on;
			} else if (isRTSPUse) {
				disp = R.string.menu_rtsp_live_on;
			}
			menu.findItem(R.id.menu_live_on).setTitle(disp);
		}

		if (liveOffFlag) {
			// When liveOffFlag is true, shouldShowMenuItem already required VarCam or RTSP, so
			// this always picks menu_live_off.
			if (isVarCamUse || isRTSPUse) {
				disp = R.string.menu_live_off;
			}
			menu.findItem(R.id.menu_live_off).setTitle(disp);
		}

		item = menu.findItem(R.id.menu_recordsettings);
		item.setVisible(shouldShowMenuItem(R.id.menu_recordsettings));

		// Live Sign
		item = menu.findItem(R.id.menu_rtspsettings);
		item.setVisible(shouldShowMenuItem(R.id.menu_rtspsettings));

		// When connected, not capturing and cameraSettingsEnabled is false, showOnlyMenuItem is
		// not called at all.
		if (camera.isConnected() && !camera.isCapturing()) {
			if (cameraSettingsEnabled) {
				int id = 0;

				// A non-zero id is passed only while the camera is idle and the live stream is
				// open and ready.
				if (!camera.isCaptureBusy() && !isTimerActive() && camera.isLiveOpen()
						&& camera.isLiveReady()) {
					id = getVisibleMenuId();
				}
				showOnlyMenuItem(menu, id);
			}
		} else if (!camera.isConnected() && !isStreaming()) {
			showOnlyMenuItem(menu, getVisibleMenuId());
		} else {
			showOnlyMenuItem(menu, 0);
		}

		item = menu.findItem(R.id.menu_op_autofocus);
		item.setVisible( shouldShowMenuItem(R.id.menu_op_autofocus) );

		// Conversion Gain Switch
		boolean conversionGainFlag = shouldShowMenuItem(R.id.menu_conversiongain);
		menu.findItem(R.id.menu_conversiongain).setVisible(conversionGainFlag);

		// Conversion Gain title
		if (conversionGainFlag) {
			int conversion = camera.getConversionType();
			disp = R.string.title_conversion_high;
			// Only conversion type 1 shows the low title; any other value shows the high title.
			if (conversion == 1) {
				disp = R.string.title_conversion_low;
			}
			menu.findItem(R.id.menu_conversiongain).setTitle(disp);
		}

		return true;
	}


	private int getHiddenMenuId() {
		return computeMenuId(false);
	}

	private int getVisibleMenuId() {
		return computeMenuId(true);
	}

	private int computeMenuId(boolean isFHD) {
		int id = 0;

		// Returns 0 for every restricted build, whatever the camera state.
		if (isRestrictedBuild()) {
			// no menu id in a restricted build
		} else if ((isFHD && !camera.isFrameRateLimited())
				|| (!isFHD && camera.isFrameRateLimited())) {
			// Only the visible (FHD) lookup returns 0 here, and only when a camera is connected
			// and the count is not exactly 1.
			if ((camera.getCameraCount() != 1) && isFHD && camera.isConnected()) {
				// no menu id for several connected cameras
			} else if (camera.getCompressionMode() == 1) {
				id = R.id.menu_uncomp_hd;
			} else if (camera.getVendorId() == 0x1c5f && camera.getProductId() == 0x10) {
				id = R.id.menu_mjpeg_hd3;
			} else {
				id = R.id.menu_mjpeg_hd2;
			}

		} else if (camera.getCompressionMode() == 1) {
			id = R.id.menu_uncomp_vga;
		} else if (camera.getVendorId() == 0x1c5f && camera.getProductId() == 0x10
				&& !camera.isLocked2()) {
			id = R.id.menu_mjpeg_vga4;
		} else {
			id = R.id.menu_mjpeg_vga3;
		}

		return id;
	}

	// Check if the menu item should show.
	boolean shouldShowMenuItem(int id) {
		boolean ret = false;
		if (R.id.menu_fliplr == id) {
			ret = isCaptureAllowed() && !isRestrictedBuild();
		} else if (R.id.menu_settings == id) {
			ret = !isTimerActive() && !isStreaming() && !camera.isLocked();
		} else if (R.id.menu_camerasettings == id) {
			ret = isCaptureAllowed() && !isRestrictedBuild();
		} else if (R.id.menu_soundsettings == id) {
			ret = camera.isSoundAvailable() && !isTimerActive() && !isStreaming()
					&& !camera.isLocked() && !camera.isCapturing() && !isRestrictedBuild();
		} else if (R.id.menu_othersettings == id || R.id.menu_othersettings_icon == id) {
			ret = !isTimerActive() && !isStreaming() && !camera.isLocked() && autoFocusEnabled
					&& !camera.isCapturing() && !isRestrictedBuild();
		} else if (R.id.menu_owliftsettings == id || R.id.menu_owliftsettings_icon == id) {
			ret = MainActivity.isTrialBuild();
		} else if (R.id.menu_owlift_marker_settings == id) {
			ret = MainActivity.isTrialBuild();
		} else if (R.id.menu_filelist == id) {
			ret = !isTimerActive() && !camera.isCaptureBusy() && !isStreaming() && !camera.isLocked()
					&& !camera.isCapturing();
		} else if (R.id.menu_dualscreen == id) {
			ret = previewing && camera.isConnected() && !camera.isCaptureBusy() && !isTimerActive()
					&& !camera.isLocked() && camera.getCameraCount() >= 2
					&& !camera.isFrameRateLimited() && !camera.isCapturing() && !isRestrictedBuild();
		} else if (R.id.menu_fullscreen == id) {
			ret = !camera.isFullScreenBlocked() && !camera.isTrial();
		} else if (R.id.menu_video == id) {
			ret = isCaptureAllowed() && !camera.isCapturing();
		} else if (R.id.menu_take_picture == id) {
			ret = isCaptureAllowed() && !camera.isCaptureBusy();
		} else if (R.id.menu_delay == id) {
			ret = previewing && camera.isConnected() && !isStreaming() && !camera.isCaptureBusy()
					&& !camera.isRecording() && camera.hasDelayRecord() && !camera.isLocked()
					&& !camera.isCapturing()
					&& camera.getStreamSpec().getFormat() == UsbDevice2.StreamFormat.MJPEG
					&& !isRestrictedBuild();
		} else if (R.id.menu_switchcamera == id) {
			ret = isCaptureAllowed() && camera.getCameraCount() > 1 && !camera.isFrameRateLimited()
					&& !camera.isCapturing() && !isRestrictedBuild();
		} else if (R.id.menu_billing_regular == id) {
			ret = !camera.isLicensed() && camera.hasTrialLeft() && !isRestrictedBuild();
		} else if (R.id.menu_live_on == id) {
			ret = isCaptureAllowed() && !camera.isCapturing() && !camera.isCaptureBusy()
					&& !isStreaming() && !isRestrictedBuild();
		} else if (R.id.menu_live_off == id) {
			ret = isCaptureAllowed() && camera.isCapturing() && !isStreaming()
					&& !isRestrictedBuild();
			// RTSP alone is enough to show live off, while VarCam also requires the capture not to
			// be busy.
			ret = ret && ((!camera.isCaptureBusy() && camera.hasVarCam()) || camera.hasRtsp());
		} else if (R.id.menu_recordsettings == id) {
			ret = !camera.isCaptureBusy();
		} else if (R.id.menu_op_autofocus == id) {
			ret = isCaptureAllowed() && camera.supportsAutoFocus();
		} else if (R.id.menu_conversiongain == id) {
			ret = isCaptureAllowed() && camera.supportsConversionGain();
		} else if (R.id.menu_rtspsettings == id) {
			ret = !camera.isCapturing() && camera.hasRtsp();
		} else if (R.id.text_license == id) {
			ret = !isTimerActive() && !camera.isCaptureBusy() && !isStreaming() && !camera.isLocked()
					&& !camera.isCapturing();
		}
		return ret;
	}
}
