package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.BillingResult;
import telvezo.app.usbcamera.util.Inventory;
import telvezo.app.usbcamera.util.LicenseKeys;
import telvezo.app.usbcamera.util.Payload;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbDevice2;
import java.util.LinkedList;

public class MainActivity extends Activity
		implements Handler.Callback,
				ScaleGestureDetector.OnScaleGestureListener,
				View.OnClickListener,
				View.OnTouchListener,
				CameraActionListener,
				DialogListener {

	// Accepts only alphanumeric input.
	private static class AlphanumericInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// An empty source is a deletion, and returning "" keeps it one. A pasted or typed
			// chunk with any non-alphanumeric character is dropped whole rather than filtered
			// character by character.
			return !source.toString().matches("^[a-zA-Z0-9]+$") ? "" : source;
		}
	}

	private class DelayedActionRunnable implements Runnable {
		DelayedActionRunnable() {}

		@Override
		public void run() {
			performDelayedAction();
		}
	}

	// Redraws the overlay once a second while the first device is streaming.
	class RedrawThread extends Thread {
		private boolean stopRequested;

		public RedrawThread() {}

		@Override
		public void run() {
			while (!stopRequested) {
				UsbDevice2 device = null;
				UsbDevice2[] devices = camera.getDevices();
				if (devices != null && devices.length > 0) {
					device = devices[0];
				}
				if (device != null && device.isStreaming() && previewing) {
					// The invalidate is posted to uiHandler because views may only be touched from
					// the UI thread.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							overlayView.invalidate();
						}
					});
				}
				try {
					// A pass runs about once per 1000 ms. Setting stopRequested ends the loop
					// after the current sleep, and an interrupt ends it at once.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private static final String EXTRA_TAKEPICTURE_FINISH = "TAKEPICTURE_FINISH";
	private static final String EXTRA_PICTURE_FILE_NAME = "PICTURE_FILE_NAME";
	private static final String EXTRA_PICTURE_FILE_DIR = "PICTURE_FILE_DIR";
	private static final String EXTRA_TOAST_PARAMETER_1 = "TOAST_PARAMETER_1";
	private static final int MODE_FIRST = 0;
	private static final int MODE_ON = 1;
	private static final int MODE_PAUSED = 2;
	private static final int FLIP_NONE = 0;
	private static final int FLIP_HORIZONTAL = 1;
	private static final int FLIP_VERTICAL = 2;
	private static final int MAX_FRAME_WAIT_MS = 200;
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SEEK_MAX = 200;
	private static final int DEFAULT_WAIT_COUNT = 50;
	public static final int MSG_CLOSE = 1;
	public static final int MSG_REFRESH = 2;
	public static final int MSG_TOAST = 3;
	public static final int MSG_UPDATE_UI = 4;
	public static final int DEFAULT_TOAST_ID = 5;
	static final String BIGC_PACKAGE = "telvezo.bigc.usbcamera";
	static final String APP_PACKAGE = "telvezo.app.cellwatch";
	private static final String DIALOG_ID_KEY = "DIALOG_ID_KEY";
	private static final String DIALOG_MESSAGE_KEY = "DIALOG_MSG_KEY";
	private static final int DIALOG_TYPE_INFO = 0;
	private static final int DIALOG_TYPE_LICENSE = 1;
	private static final boolean DEBUG_ENABLED = false;
	private static final int DEFAULT_DELAY = 60;
	private static final int MAX_DELAY = 250;
	private static final int DELAY_STEP = 60;
	private static final boolean TEST_FLAG = false;
	private static final boolean LOG_ENABLED = false;
	private static final boolean FULLSCREEN_DEFAULT = false;
	private static final String NEXUS7_MODEL = "Nexus 7";
	private static final String BUILD_TYPE_DEB = "deb";
	private static final String DEVICE_FLO = "flo";
	private static boolean sCreated = false;
	private static boolean sStarted = false;
	private static int MOVE_THRESHOLD = 50;
	private static boolean sCellwatchApp = false;
	private CameraController camera = CameraController.getInstance();
	private boolean autoStart = true;
	private Handler uiHandler = new Handler();
	private boolean isBusy = false;
	private ProgressDialog progressDialog = null;
	private GLView glView;
	private RedrawThread previewThread;
	private Thread streamThread;
	private OverlayView overlayView;
	private FrameLayout previewContainer;
	private TransparentMenu transparentMenu = null;
	private MenuItem videoMenuItem = null;
	private MenuItem takePictureMenuItem = null;
	private MenuItem menuItemSecondary = null;
	private MenuItem fourthMenuItem = null;
	private boolean enabled = true;
	private int currentMode = 0;
	private boolean previewing;
	private MessageDialogFragment aboutDialog = null;
	private int colorUnit = 1;
	private AppDialogFragment camTermDialog = null;
	private AppDialogFragment loginDialog = null;
	private int frameCounter = 0;
	private DatabaseHelper database = new DatabaseHelper(this);
	private boolean dualScreenEnabled = true;
	private boolean autoFocusEnabled = true;
	private AppDialogFragment otherDialog = null;
	private MenuItem delayMenuItem = null;
	private AppDialogFragment volumeDialog = null;
	private AppDialogFragment recordDialog = null;
	private AppDialogFragment dirSelectDialog = null;
	private String currentDir = null;
	private AppDialogFragment newDirDialog = null;
	private AppDialogFragment rtspDialog = null;
	private boolean cameraSettingsEnabled = false;
	private long lastEventTime = 0;
	private boolean isAnimating = false;
	private ImageView overlayImage;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private AppDialogFragment owliftDialog;
	private AppDialogFragment owliftMarkerDialog;
	private BillingHelper analyticsTracker;
	private Handler handler;
	private ImageView logoRight;
	private MediaPlayer mediaPlayer;
	private long lastScaleEndTime = 0;
	private boolean isInitialized = false;
	private String lastMessage;
	private String loginPassword;
	private TutorialSurfaceView tutorialView = null;
	/**
	 * Runtime permissions exist only from Android M on, so older versions skip the check. Only
	 * permissions not yet granted are requested, and the request is skipped entirely when all are
	 * granted.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] PERMISSIONS = {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.RECORD_AUDIO
			};
			LinkedList<String> rperms = new LinkedList<>();
			for (String permission : PERMISSIONS) {
				if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
					rperms.add(permission);
				}
			}
			if (!rperms.isEmpty()) {
				ActivityCompat.requestPermissions(this, rperms.toArray(new String[rperms.size()]), 0);
			}
		}
	}
	BillingHelper.InventoryQueryListener inventoryListener =
			new BillingHelper.InventoryQueryListener() {
				@Override
				public void onQueryInventoryFinished(BillingResult result,
										  Inventory inventory) {
					camera.log("Query inventory finished.");

					// Disposed of in the meantime, or a failure?
					if (analyticsTracker == null || result.isFailure()) {
						camera.setRegular(false);
						camera.log("Failure and regular " + camera.isRegular() + " "
								+ result.getMessage());
						return;
					}

					camera.log("Query inventory was successful.");

					boolean isRegular = false;
					Payload regularPayload = inventory.getPurchase("iftcam_regular");
					// Regular status needs both a stored "iftcam_regular" purchase and a payload
					// that passes matchesPayload. Either failing leaves it false.
					if (regularPayload != null && matchesPayload(regularPayload)) {
						isRegular = true;
					}

					camera.setRegular(isRegular);
					camera.setInventoryLoaded(true);
				}
			};
	BillingHelper.CameraTimer purchaseListener
			= new BillingHelper.CameraTimer() {
		@Override
		public void onPurchaseFinished(BillingResult result,
									  Payload purchase) {
			camera.log("Purchase finished");

			// if we were disposed of in the meantime, quit.
			if (analyticsTracker == null) return;

			if (result.isFailure()) {
				camera.log("Purchase purchase failure. " + result);
				showAlert(getString(R.string.failure_purchase) + result);
				return;
			}

			// A purchase that succeeds at the store but fails payload matching is still reported
			// as a failure. Regular status is not granted.
			if (!matchesPayload(purchase)) {
				camera.log("Purchase purchase failure. error verify " + purchase);
				showAlert(getString(R.string.failure_verify_purchase));
				return;
			}

			camera.log("Purchase successful.");

			if (purchase.getSku().equals("iftcam_regular")) {
				camera.log("Purchase regular product.");
				camera.setRegular(true);
				showToastById(R.string.complete_purchase, Toast.LENGTH_SHORT);
			}
		}
	};
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (camera.isFullScreen() && isLiteBuild() && transparentMenu != null) {
				int action = e.getAction() & MotionEvent.ACTION_MASK;

				if (action == MotionEvent.ACTION_DOWN) {// cancel hide processing
					transparentMenu.cancelHide();
				}
			}
			// Returning false leaves the tap unconsumed.
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (camera.isDoubleTapEnabled()) {
				recordTouchPoint(e);
			}
			// The double tap is consumed even when double-tap handling is off.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (transparentMenu == null) {
				return false;
			}
			boolean result = false;

			// Horizontal swipe switches the menu, vertical swipe toggles full screen.
			if (Math.abs(e1.getY() - e2.getY()) < 200.0F && Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
					transparentMenu.switchMenu(true);
					result = true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
					transparentMenu.switchMenu(false);
					result = true;
				}
				// This runs whenever the horizontal branch is taken, so the stored menu type
				// follows the menu after every horizontal swipe.
				camera.setMenuType(transparentMenu.getMenuType());
			} else if (Math.abs(e1.getX() - e2.getX()) < 200.0F && Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE) {
				// An upward swipe enters full screen and a downward one leaves it. Each only acts
				// when the mode would actually change.
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && !camera.isFullScreen()) {
					setFullScreenMode(true);
					result = true;
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && camera.isFullScreen()) {
					setFullScreenMode(false);
					result = true;
				}
			}

			return result;
		}
	};

	private static ViewGroup.LayoutParams createFillLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	static boolean isTrialBuild() {
		return false;
	}

	static boolean isLiteBuild() {
		return false;
	}

	static boolean isBillingEnabled() {
		return true;
	}

	static boolean isCellwatchApp() {
		return sCellwatchApp;
	}

	static boolean isRestrictedBuild() {
		return isTrialBuild() || isCellwatchApp();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		camera.log("onCreate");
		super.onCreate(savedInstanceState);
		try {
			requestPermissions();
		} catch (Exception e) {

		}
		camera.stop();
		camera.release();
		int cnt = 0;

		// Wait for a previous instance to finish; force its cleanup after about 3 seconds.
		while (sCreated) {
			if (++cnt > 300) {
				// Both calls act only when sStarted is set. Otherwise the loop just stops waiting.
				releaseResources();
				resetState();
				break;
			}

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		sCreated = true;
		updateTitle(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// isBillingEnabled() returns true, so the picture-finished extras are not read.
		if (!isBillingEnabled() && !isRestrictedBuild()) {
			Intent it = getIntent();
			if (it != null) {
				if (it.hasExtra(EXTRA_TAKEPICTURE_FINISH)) {
					boolean isFinishTakePicture
							= it.getBooleanExtra(EXTRA_TAKEPICTURE_FINISH, false);
					camera.setTakePictureFinished(isFinishTakePicture);
					if (isFinishTakePicture) {
						camera.setPictureFileName(it.getStringExtra(EXTRA_PICTURE_FILE_NAME));
						camera.setPictureFileDir(it.getStringExtra(EXTRA_PICTURE_FILE_DIR));
					}
				}
			}
		}

		if (isBillingEnabled()) {
			// Public key used to verify purchase signatures.
			String base64EncodedPublicKey = LicenseKeys.getPublicKey();

			// Create the helper, passing it our context and the public key to verify signatures with
			analyticsTracker = new BillingHelper(this, base64EncodedPublicKey);

			// Enable debug logging.
			analyticsTracker.enableDebugLogging(true);

			// Start setup; once it succeeds, query the inventory.
			analyticsTracker.startSetup(new BillingHelper.SetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					// Inventory is queried only after a successful setup. A failed setup leaves
					// the regular flag untouched.
					if (!result.isSuccess()) {
						showAlert(getString(R.string.failure_billing_setup));
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (analyticsTracker != null) {
						analyticsTracker.queryInventoryAsync(inventoryListener);
					}
				}
			});
		}

		try {
			camera.setActionListener((CameraActionListener) this);
			scaleDetector = new ScaleGestureDetector(this, this);

			if (isLiteBuild()) {
				gestureDetector = new GestureDetector(this, gestureListener);
			}
		} catch (Exception ex) {
			handleError(ex);
		}
		if(getPackageName().equals(APP_PACKAGE)){
			sCellwatchApp = true;
		}else{
			sCellwatchApp = false;
		}
	}

	@Override
	protected void onStart() {
		mediaPlayer = MediaPlayer.create(this, R.raw.camera_click);
		mediaPlayer.setVolume(1.0f, 1.0f);
		updatePlayerMode();
		camera.log("onStart");
		//「はじめに」を表示するか
		boolean isFirstStart = camera.isFirstStart((Context) this);
		handler = new Handler(this);

		glView = new GLView(getApplicationContext());
		glView.setNumCams(2);
		glView.setValidTextureLength(1);

		// In a lite build on first start, glView gets no click listener until the tutorial below
		// finishes and attaches it.
		if (!isLiteBuild() || !isFirstStart) {
			glView.setOnClickListener(this);
		}

		glView.setOnTouchListener(this);

		previewContainer = new FrameLayout(getApplicationContext());

		setContentView(previewContainer);

		if (isLiteBuild()) {
			// initialize //はじめに
			if (isFirstStart) {
				tutorialView = new TutorialSurfaceView(this);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				tutorialView.setLayoutParams(params);
				tutorialView.setAlpha(0.7529412f);
				tutorialView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tutorialView.showNext();
						// The tutorial removes itself only once it reports finished, so each click
						// before that just advances it.
						if (tutorialView.isFinished()) {
							previewContainer.removeView(tutorialView);
							glView.setOnClickListener(MainActivity.this);
						}
					}
				});

				previewContainer.addView(tutorialView);
			}

			transparentMenu = new TransparentMenu(this, camera);
			previewContainer.addView(transparentMenu);
		}

		previewContainer.addView(glView);

		if (autoStart) {
			overlayView = new OverlayView(getApplicationContext());
			// addContentView places the overlay over previewContainer, filling the window.
			addContentView(overlayView, MainActivity.createFillLayoutParams());
		}

		// Forced to false, so the login dialog branch is never taken and applyFullscreenMode
		// always runs.
		dualScreenEnabled = false;

		if (dualScreenEnabled) {
			openLoginDialog();
		} else {
			applyFullscreenMode();
		}
		super.onStart();
	}

	@Override
	protected void onRestart() {
		camera.log("onRestart");
		camera.restart();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		camera.log("onResume");
		camera.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		camera.pause();

		// currentMode is passed as a string resource id, so the toast shows only for a nonzero
		// mode. The mode is then reset to MODE_FIRST.
		if (currentMode != 0) {
			showToastById(currentMode, Toast.LENGTH_SHORT);
			currentMode = MODE_FIRST;
		}

		// Each dialog is dismissed and its reference dropped so none carries over into the next
		// start.
		dismissDialog(aboutDialog);
		aboutDialog = null;
		dismissDialog(loginDialog);
		loginDialog = null;
		dismissDialog(camTermDialog);
		camTermDialog = null;
		dismissDialog(volumeDialog);
		volumeDialog = null;
		dismissDialog(newDirDialog);
		newDirDialog = null;
		dismissDialog(dirSelectDialog);
		dirSelectDialog = null;
		dismissDialog(recordDialog);
		recordDialog = null;
		dismissDialog(otherDialog);
		otherDialog = null;
		dismissDialog(owliftDialog);
		owliftDialog = null;
		dismissDialog(owliftMarkerDialog);
		owliftMarkerDialog = null;
		dismissDialog(rtspDialog);
		rtspDialog = null;

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}

		camera.log("onPause");
		super.onPause();
		// releaseResources and resetState do nothing until this flag is set. Since onPause always
		// precedes onStop, the release in onStop takes effect.
		sStarted = true;
	}

	@Override
	protected void onStop() {
		camera.log("onStop");
		super.onStop();
		releaseResources();
	}

	private void releaseResources() {
		if (sStarted) {
			if (camera.isDelayRunning()) {
				delayMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_delay_start));
				updatePlayerMode();
				updateDelayTitle(!camera.isDelayRunning());
			}

			camera.stop();

			releaseMediaPlayer();

			if (autoStart) {
				if (previewThread != null) {
					// The thread sees the flag after its current sleep. Nulling the reference lets
					// onStart create a fresh one.
					previewThread.stopRequested = true;
					previewThread = null;
				}
			}

			frameCounter = 0;
			camera.setPictureFileName(null);
			camera.resetCapture();
			camera.setTakePictureFinished(false);
			previewing = false;
			// With handler null, sendToastMessage drops every toast until onStart creates a new
			// handler.
			handler = null;
			cameraSettingsEnabled = false;

			if (previewContainer != null) {
				// onStart rebuilds glView, the menu and the container contents, so all views are
				// cleared here.
				previewContainer.removeAllViews();
			}

			glView = null;
			transparentMenu = null;
		}
	}

	@Override
	protected void onDestroy() {
		camera.log("onDestroy");
		resetState();
		super.onDestroy();

		if (analyticsTracker != null) {
			// The reference is nulled after dispose so pending billing callbacks see null and
			// return early.
			analyticsTracker.dispose();

			analyticsTracker = null;
		}
	}

	private void resetState() {
		if (sStarted) {
			camera.release();

			lastMessage = null;
			loginPassword = null;

			// Clearing sCreated lets the wait loop in the next onCreate finish immediately.
			sCreated = false;
			sStarted = false;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		camera.log("hanldeMessage " + msg.what);
		switch (msg.what) {
			case MSG_CLOSE:
				cameraSettingsEnabled = false;
				finish();
				break;
			case MSG_REFRESH:
				updatePlayerMode();
				break;
			case MSG_TOAST:
				String message = null;
				Bundle data = msg.getData();

				if (data != null) {
					String val = data.getString(EXTRA_TOAST_PARAMETER_1);
					// When both a parameter and a resource id exist, the id is used as a format
					// string with the parameter. A parameter with id 0 is shown as is.
					if (val != null && msg.arg1 != 0) {
						message = getString(msg.arg1, val);
					} else {
						message = val;
					}
				}

				if (message == null) {
					message = getString(msg.arg1);
				}

				showToast(message, msg.arg2);
				break;
			case MSG_UPDATE_UI:
				playMediaAsync();
				break;
			case DEFAULT_TOAST_ID:
				stopRecordingWithMessage(msg.arg1);
			default:
				break;
		}
		// Every message, known or not, is reported as handled.
		return true;
	}

	/**
	 * Dialogs that are null, not yet created or already hidden are ignored.
	 */
	private void dismissDialog(DialogFragment dialog) {
		if (dialog != null) {
			Dialog cameraDialog = dialog.getDialog();
			if (cameraDialog != null) {
				if (cameraDialog.isShowing()) {
					cameraDialog.dismiss();
				}
			}
		}
	}

	private void applyFullscreenMode() {
		// Only on a Nexus 7 with "deb" or "flo" hardware, versions below KitKat get an alert and
		// the camera is not started.
		if (NEXUS7_MODEL.equals(Build.MODEL) &&
				(BUILD_TYPE_DEB.equals(Build.HARDWARE) || DEVICE_FLO.equals(Build.HARDWARE))) {
			camera.log("sdk " + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				showAlert(getString(R.string.unsupported_version));
				return;
			}
		}

		camera.start((CameraActionListener) this);
		handleEmptyHook();

		if (camera.isFullScreen()) {
			hideSystemUi();
			camera.log("hide");
		} else {
			showSystemUi();
			camera.log("not hide");
		}

		// glView learns the screen mode before updateTextureLength runs.
		glView.setFullScreen(camera.isFullScreen());
		updateTextureLength();

		if (isLiteBuild()) {
			transparentMenu.setFullScreen(camera.isFullScreen());
			transparentMenu.setMenuType(camera.getMenuType());
		}
	}

	private void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		// The navigation bar is hidden only outside the lite build. The status bar and action bar
		// are hidden in both.
		if (!isLiteBuild()){
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		// Hide the status bar and the action bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();

		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Visibility 0 means the system bars came back. Full screen is left only while
				// camera settings are enabled.
				if (visibility == 0 && cameraSettingsEnabled) {
					setFullScreenMode(false);
				}
			}
		});
	}

	private void showSystemUi() {
		getActionBar().show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void updateTitle(Context context) {
		updateTitleWithDelay(context, false);
	}

	private void updateDelayTitle(boolean show) {
		updateTitleWithDelay(null, show);
	}

	private void updateTitleWithDelay(Context context, boolean show) {
		StringBuilder builder = new StringBuilder();
		int id = camera.getTitleId(context);

		builder.append(getString(id));


		if (show) {
			// With a delay of 5 seconds the title reads title, space, delay_title, space, "5",
			// then the second string.
			builder.append(" ").append(getString(R.string.delay_title)).append(" ").append(camera.getDelaySeconds()).append(getString(R.string.second));
		}
		setTitle(builder.subSequence(0, builder.length()));
	}

	private void handleEmptyHook() {
	}

	private void showToastById(int resId, int duration) {
		sendToastMessage(resId, duration, null);
	}

	private void sendToastMessage(int resId, int duration, String param) {
		// Toasts requested before onStart or after releaseResources are dropped silently.
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = MSG_TOAST;
			msg.arg1 = resId;
			msg.arg2 = duration;

			// The bundle is attached only with a parameter, so handleMessage falls back to
			// getString(arg1) alone.
			if (param != null) {
				Bundle data = new Bundle();
				data.putString(EXTRA_TOAST_PARAMETER_1, param);
				msg.setData(data);
			}
			handler.sendMessage(msg);
		}
	}
}
