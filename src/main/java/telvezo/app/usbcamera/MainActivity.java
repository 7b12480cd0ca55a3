/*
 * Runs the camera screen: a frame layout holding a GLView plus an OverlayView on top, driving the
 * shared CameraController singleton through the activity lifecycle and receiving frames, start and
 * stop notices, errors and messages back through the CameraActionListener callbacks. Menu
 * visibility comes from one rule table, shouldShowMenuItem, used by onPrepareOptionsMenu,
 * updateMenuItems and the about dialog. Settings dialogs are AppDialogFragment fields whose views
 * are filled in onDialogViewCreated and whose results are applied in onDialogButton, routed by the
 * "view_id" argument. Other threads reach the UI through handler messages, and handler exists only
 * between onStart and releaseResources, so messages sent outside that window are dropped.
 */
package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import telvezo.app.usbcamera.buffer.Frame;
import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.BillingResult;
import telvezo.app.usbcamera.util.Inventory;
import telvezo.app.usbcamera.util.LicenseKeys;
import telvezo.app.usbcamera.util.Payload;
import telvezo.bigc.usbcamera.R;
import telvezo.owlift.DecodeUtil.DecodeType;
import telvezo.usb.UsbConfig;
import telvezo.usb.UvcFunc;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbDeviceManager.ColorFormat;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

/**
 * 当アプリのメインActivityクラスです。
 *
 * カメラの表示、カメラ設定、カメラ操作などを行います。
 */
public class MainActivity extends Activity
		implements Handler.Callback,
				ScaleGestureDetector.OnScaleGestureListener,
				View.OnClickListener,
				View.OnTouchListener,
				CameraActionListener,
				DialogListener {

	// Accepts only alphanumeric input.
	private static class AlphanumericInputFilter implements InputFilter {
		/**
		 * Returning "" discards the whole inserted chunk as soon as any character in it is not an
		 * ASCII letter or digit, and returning source keeps it unchanged, so a pasted "ab-1" is
		 * rejected entirely rather than trimmed to "ab1". A deletion arrives as an empty source,
		 * which fails the pattern and returns "", the same as the source, so deleting still works.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			return !source.toString().matches("^[a-zA-Z0-9]+$") ? "" : source;
		}
	}

	// Redraws the overlay once a second while the first device is streaming.
	class RedrawThread extends Thread {
		/**
		 * Set by releaseResources to end the loop; the thread sees it only at its next check, so
		 * it can run for up to about one more second after the request.
		 */
		private boolean stopRequested;

		public RedrawThread() {}

		@Override
		public void run() {
			while (!stopRequested) {
				UvcFunc device = null;
				// Only the first device in the controller's list is checked, so a second camera
				// streaming on its own does not trigger redraws.
				UvcFunc[] devices = camera.getDevices();
				if (devices != null && devices.length > 0) {
					device = devices[0];
				}
				// previewing turns true in startPreview and false in onPreviewPaused,
				// onPreviewStopped and releaseResources, so a paused preview gets no overlay
				// redraws even while the device still streams. The invalidate is posted to
				// uiHandler because this loop runs on its own thread.
				if (device != null && device.isStreaming() && previewing) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							overlayView.invalidate();
						}
					});
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the loop just as stopRequested does.
					break;
				}
			}
		}
	}

	/**
	 * Intent extras read in onCreate: whether to finish after one picture, and the file name and
	 * directory to use for that picture.
	 */
	private static final String EXTRA_TAKEPICTURE_FINISH = "TAKEPICTURE_FINISH";
	private static final String EXTRA_PICTURE_FILE_NAME = "PICTURE_FILE_NAME";
	private static final String EXTRA_PICTURE_FILE_DIR = "PICTURE_FILE_DIR";
	/**
	 * Bundle key shared by sendToastMessage, requestToast and the MSG_TOAST branch of
	 * handleMessage for the text parameter of a toast.
	 */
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
	/**
	 * What codes dispatched by handleMessage; onMessage also inspects MSG_CLOSE and records a
	 * nonzero arg1 as the pending mode message.
	 */
	public static final int MSG_CLOSE = 1;
	public static final int MSG_REFRESH = 2;
	public static final int MSG_TOAST = 3;
	public static final int MSG_PLAY_SOUND = 4;
	public static final int MSG_STOP_RECORDING = 5;
	/**
	 * BIGC_PACKAGE is compared with the package name to choose the about-dialog title, and
	 * APP_PACKAGE to set sCellwatchApp at the end of onCreate.
	 */
	static final String BIGC_PACKAGE = "telvezo.bigc.usbcamera";
	static final String APP_PACKAGE = "telvezo.app.cellwatch";
	/**
	 * Argument keys and dialog types for MessageDialogFragment; DIALOG_TYPE_LICENSE adds a
	 * clickable license line when showLicense is set and otherwise falls through to the
	 * DIALOG_TYPE_INFO rendering.
	 */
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
	/**
	 * Compared with Build.MODEL and Build.HARDWARE in applyFullscreenMode: that model with either
	 * hardware value below KitKat gets an alert instead of a camera start.
	 */
	private static final String NEXUS7_MODEL = "Nexus 7";
	private static final String HARDWARE_DEB = "deb";
	private static final String HARDWARE_FLO = "flo";
	/**
	 * Static so they outlive an instance. sCreated is set when onCreate's wait ends and cleared by
	 * resetState; sStarted is set at the end of onPause and gates both releaseResources and
	 * resetState, so neither does anything before the first pause.
	 */
	private static boolean sCreated = false;
	private static boolean sStarted = false;
	/**
	 * Pixel margin to the right of screen centre for the logo in showLogo, doubled on screens
	 * wider than 2500 px.
	 */
	private static int LOGO_MARGIN = 50;
	/**
	 * Recomputed from the package name at the end of each onCreate and read by isCellwatchApp,
	 * which feeds isRestrictedBuild and the about-dialog title.
	 */
	private static boolean sCellwatchApp = false;
	/**
	 * Shared controller singleton holding device, stream, recording and settings state; onCreate
	 * stops and releases it before waiting on sCreated, then registers this activity as its action
	 * listener.
	 */
	private CameraController camera = CameraController.getInstance();
	/**
	 * Gates creation of the OverlayView in onStart, of the RedrawThread in onCameraStarted, and
	 * the thread's stop in releaseResources.
	 */
	private boolean autoStart = true;
	/**
	 * Created with the activity on the main thread and not cleared by releaseResources;
	 * RedrawThread and onError use it to move work onto the UI thread.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * When true, the next displayed frame clears it and calls showLogo once.
	 */
	private boolean isBusy = false;
	/**
	 * One spinner shared by startDelayTimer, toggleDualScreen, switchCamera and startCapture;
	 * onCameraStarted, onCaptureStarted and onPause dismiss it and drop the reference. A new
	 * spinner replaces the field without dismissing an earlier one still showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Created in onStart and set to null in releaseResources; the frame callbacks test it for null
	 * so they do nothing after release.
	 */
	private GLView glView;
	/**
	 * The overlay redraw thread, started in onCameraStarted only while this is null and asked to
	 * stop in releaseResources.
	 */
	private RedrawThread previewThread;
	/**
	 * The RenderThread started by onCaptureStarted in background mode and interrupted by
	 * onCaptureStopped.
	 */
	private Thread streamThread;
	private OverlayView overlayView;
	private FrameLayout previewContainer;
	/**
	 * Built in onStart only for lite builds; its uses sit behind isLiteBuild checks or null tests.
	 */
	private TransparentMenu transparentMenu = null;
	/**
	 * Captured in onCreateOptionsMenu so updateMenuItems can change their visibility and icons
	 * while the menu is not being prepared.
	 */
	private MenuItem videoMenuItem = null;
	private MenuItem takePictureMenuItem = null;
	private MenuItem otherSettingsIconItem = null;
	private MenuItem owliftSettingsIconItem = null;
	/**
	 * Makes onKeyDown invalidate the options menu on the first MENU key press only.
	 */
	private boolean menuKeyRefreshPending = true;
	/**
	 * Despite the MODE constants it also holds a string resource id: onMessage stores a nonzero
	 * MSG_CLOSE arg1 here and OverlayView stores the trial-timeout message. onPause shows it as a
	 * toast and resets it to MODE_FIRST.
	 */
	private int currentMode = 0;
	/**
	 * True from the first displayed frame (startPreview) until the preview pauses or stops or
	 * resources are released; most menu rules and ensureStreamReady depend on it.
	 */
	private boolean previewing;
	/**
	 * Holds the about dialog and also any alert from showAlert, so an alert replaces an open about
	 * dialog.
	 */
	private MessageDialogFragment aboutDialog = null;
	/**
	 * Multiplier for the overlay text and logo pixel offsets.
	 */
	private int positionUnit = 1;
	private AppDialogFragment camTermDialog = null;
	private AppDialogFragment loginDialog = null;
	/**
	 * Counts failed logins for handleLoginFailure; reset in releaseResources.
	 */
	private int loginFailureCount = 0;
	/**
	 * Constructed during field initialisation with this activity as context; used here to store an
	 * account when the login checkbox is ticked.
	 */
	private DatabaseHelper database = new DatabaseHelper(this);
	/**
	 * onStart assigns false just before testing it, so onStart goes straight to
	 * applyFullscreenMode.
	 */
	private boolean loginRequired = true;
	/**
	 * Decides whether onCreateOptionsMenu captures delayMenuItem and is part of the other-settings
	 * menu rule.
	 */
	private boolean autoFocusEnabled = true;
	private AppDialogFragment otherDialog = null;
	private MenuItem delayMenuItem = null;
	private AppDialogFragment volumeDialog = null;
	private AppDialogFragment recordDialog = null;
	private AppDialogFragment dirSelectDialog = null;
	/**
	 * Working folder shared by the record, directory-select and new-directory dialogs:
	 * setupRecordFormat seeds it, navigation and createDirectory work in it, applyRecordSettings
	 * saves it, and a cancelled selection restores it from the text_rec_dir_def view.
	 */
	private String currentDir = null;
	private AppDialogFragment newDirDialog = null;
	private AppDialogFragment rtspDialog = null;
	/**
	 * Set by onCameraStarted and cleared on MSG_CLOSE and in releaseResources; it gates the
	 * camera-settings dialog, the flip action, the format menu items and the leave-full-screen
	 * reaction set up in hideSystemUi.
	 */
	private boolean cameraSettingsEnabled = false;
	/**
	 * Time of the last accepted onPrepareOptionsMenu call, used by its throttle.
	 */
	private long lastEventTime = 0;
	/**
	 * Set in onPrepareOptionsMenu and consumed by onOptionsMenuClosed.
	 */
	private boolean optionsMenuPrepared = false;
	/**
	 * With logoRight, the two logo views positioned by showLogo, which shows logoRight for the HD
	 * MJPEG formats and overlayImage otherwise.
	 */
	private ImageView overlayImage;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private AppDialogFragment owliftDialog;
	private AppDialogFragment owliftMarkerDialog;
	/**
	 * Billing helper; set to null in onDestroy after dispose, and the billing callbacks test it
	 * for null so they stop working for a destroyed activity.
	 */
	private BillingHelper analyticsTracker;
	/**
	 * Created in onStart with this activity as its callback and set to null in releaseResources;
	 * senders that check it drop their messages while it is null.
	 */
	private Handler handler;
	private ImageView logoRight;
	/**
	 * Shutter sound, created in onStart and released in releaseResources.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * With scaling, suppresses tap actions during a pinch and for 1000 ms after it ends (see
	 * onClick).
	 */
	private long lastScaleEndTime = 0;
	private boolean scaling = false;
	/**
	 * Kept after a successful login and cleared in resetState.
	 */
	private String loginName;
	private String loginPassword;
	/**
	 * First-start tutorial overlay, only created in lite builds.
	 */
	private TutorialSurfaceView tutorialView = null;
	/**
	 * Requests in one call only those of the three permissions not yet granted, with request code
	 * 0; below API 23, or when all are granted, nothing is requested. onCreate wraps the call and
	 * ignores any exception.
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
	/**
	 * Outcome of the inventory query started after billing setup. A disposed helper or a failed
	 * query sets regular to false and leaves the inventory-loaded flag untouched; a successful
	 * query sets regular only when the "iftcam_regular" purchase exists and its developer payload
	 * passes matchesPayload, then marks the inventory loaded.
	 */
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
					if (regularPayload != null && matchesPayload(regularPayload)) {
						isRegular = true;
					}

					camera.setRegular(isRegular);
					camera.setInventoryLoaded(true);
				}
			};
	/**
	 * Result of the purchase flow launched by sendAnalyticsEvent. A disposed helper returns
	 * silently; a failed result or a payload that fails matchesPayload shows an alert; a verified
	 * purchase of "iftcam_regular" sets regular and toasts, while a verified purchase of any other
	 * SKU does nothing further.
	 */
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
	/**
	 * Only used when isLiteBuild lets onCreate create gestureDetector; handleTouch feeds it
	 * single-pointer events.
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// GestureDetector passes the original down event to this callback, so the ACTION_DOWN
			// test matches on each confirmed tap and cancels the transparent menu's pending hide
			// while in full screen. Returning false leaves the tap unconsumed.
			if (camera.isFullScreen() && isLiteBuild() && transparentMenu != null) {
				int action = e.getAction() & MotionEvent.ACTION_MASK;

				if (action == MotionEvent.ACTION_DOWN) {// cancel hide processing
					transparentMenu.cancelHide();
				}
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returns true whether or not a touch point is recorded, so a double tap is always
			// consumed.
			if (camera.isDoubleTapEnabled()) {
				recordTouchPoint(e);
			}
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
				camera.setMenuType(transparentMenu.getMenuType());
			} else if (Math.abs(e1.getX() - e2.getX()) < 200.0F && Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE) {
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

	/**
	 * Build switches: isTrialBuild and isLiteBuild return false and isBillingEnabled returns true,
	 * so the lite and trial branches in this class are skipped.
	 */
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

	/**
	 * With isTrialBuild returning false this equals isCellwatchApp; restricted builds hide most
	 * settings and the format, live and billing menu items.
	 */
	static boolean isRestrictedBuild() {
		return isTrialBuild() || isCellwatchApp();
	}

	/**
	 * Order matters: the shared controller is stopped and released, the thread waits for the
	 * previous instance to clear sCreated, billing setup begins, and only then does the activity
	 * register with the controller. The package check comes last, so isRestrictedBuild earlier in
	 * this method sees the sCellwatchApp value left by a previous instance, or false on the first
	 * launch.
	 */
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
			// 300 polls of 10 ms is about 3 seconds on the UI thread. The forced releaseResources
			// and resetState run on this new instance and act only if sStarted is still set;
			// either way the loop ends and this instance takes over sCreated.
			if (++cnt > 300) {
				releaseResources();
				resetState();
				break;
			}

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		// Marks this instance as live until resetState clears the flag.
		sCreated = true;
		updateTitle(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Only without billing and outside restricted builds may the launching intent ask to
		// finish after one picture, with a file name and directory for it.
		if (!isBillingEnabled() && !isRestrictedBuild()) {
			Intent it = getIntent();
			if (it != null) {
				if (it.hasExtra(EXTRA_TAKEPICTURE_FINISH)) {
					boolean isFinishTakePicture
							= it.getBooleanExtra(EXTRA_TAKEPICTURE_FINISH, false);
					camera.setFinishAfterPicture(isFinishTakePicture);
					if (isFinishTakePicture) {
						camera.setPictureFileName(it.getStringExtra(EXTRA_PICTURE_FILE_NAME));
						camera.setPictureFileDir(it.getStringExtra(EXTRA_PICTURE_FILE_DIR));
					}
				}
			}
		}

		// Setup runs asynchronously; only a successful setup starts the inventory query, and a
		// failure shows an alert without changing the regular flag.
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
			// From here the controller delivers frames and events to this activity through
			// CameraActionListener; an exception during registration is shown as an alert.
			camera.setActionListener(this);
			scaleDetector = new ScaleGestureDetector(this, this);

			if (isLiteBuild()) {
				gestureDetector = new GestureDetector(this, gestureListener);
			}
		} catch (Exception ex) {
			onError(ex);
		}
		if(getPackageName().equals(APP_PACKAGE)){
			sCellwatchApp = true;
		}else{
			sCellwatchApp = false;
		}
	}

	@Override
	protected void onStart() {
		// Recreated at every start because releaseResources releases it on stop.
		mediaPlayer = MediaPlayer.create(this, R.raw.camera_click);
		mediaPlayer.setVolume(1.0f, 1.0f);
		updateMenuItems();
		camera.log("onStart");
		//「はじめに」を表示するか
		boolean isFirstStart = camera.isFirstStart(this);
		// Messages go to handleMessage on the main thread; until this line runs, startPreview
		// waits and the other senders drop their messages.
		handler = new Handler(this);

		glView = new GLView(getApplicationContext());
		// Starts with one valid texture; updateTextureLength raises it to two only in dual-screen
		// mode with two or more streams.
		glView.setNumCams(2);
		glView.setValidTextureLength(1);

		// In lite builds the click listener is withheld while the first-start tutorial is pending,
		// and the tutorial's final click installs it.
		if (!isLiteBuild() || !isFirstStart) {
			glView.setOnClickListener(this);
		}

		glView.setOnTouchListener(this);

		// The whole view tree is rebuilt on every start because releaseResources removes all views
		// from the container on stop.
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

		// Added as a separate full-size content view above the preview container.
		if (autoStart) {
			overlayView = new OverlayView(getApplicationContext());
			addContentView(overlayView, MainActivity.createFillLayoutParams());
		}

		loginRequired = false;

		if (loginRequired) {
			openLoginDialog();
		} else {
			// Starts the camera and applies the saved full-screen state.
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

		// A mode message stored by onMessage or by the trial timeout is shown once here and
		// cleared.
		if (currentMode != 0) {
			showToastById(currentMode, Toast.LENGTH_SHORT);
			currentMode = MODE_FIRST;
		}

		// Each dialog is dismissed and its field nulled, so late onDialogButton and
		// onDialogDismissed callbacks for it fail their null checks and are ignored.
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
		// Set after the pause so that the following onStop's releaseResources and onDestroy's
		// resetState do their work.
		sStarted = true;
	}

	@Override
	protected void onStop() {
		camera.log("onStop");
		super.onStop();
		releaseResources();
	}

	/**
	 * Undoes what onStart and onCameraStarted set up, once sStarted is set: resets the delay icon
	 * and title if a delay runs, stops the controller, releases the sound, stops the redraw
	 * thread, clears capture and picture settings, drops handler so later messages are ignored,
	 * and empties the container for onStart to rebuild.
	 */
	private void releaseResources() {
		if (sStarted) {
			if (camera.isDelayRunning()) {
				delayMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_delay_start));
				updateMenuItems();
				updateDelayTitle(!camera.isDelayRunning());
			}

			camera.stop();

			releaseMediaPlayer();

			if (autoStart) {
				if (previewThread != null) {
					previewThread.stopRequested = true;
					previewThread = null;
				}
			}

			loginFailureCount = 0;
			camera.setPictureFileName(null);
			camera.resetCapture();
			camera.setFinishAfterPicture(false);
			previewing = false;
			// With handler null, sendToastMessage, requestToast, sendPlaySoundMessage and
			// onMessage do nothing, and startPreview gives up after its wait.
			handler = null;
			cameraSettingsEnabled = false;

			if (previewContainer != null) {
				previewContainer.removeAllViews();
			}

			glView = null;
			transparentMenu = null;
		}
	}

	/**
	 * resetState runs before the billing helper is disposed; nulling analyticsTracker makes
	 * billing callbacks that arrive later return early.
	 */
	@Override
	protected void onDestroy() {
		camera.log("onDestroy");
		resetState();
		super.onDestroy();

		if (analyticsTracker != null) {
			analyticsTracker.dispose();

			analyticsTracker = null;
		}
	}

	/**
	 * Releases the controller, forgets the login and clears both static flags so the next onCreate
	 * does not wait; does nothing unless sStarted is set.
	 */
	private void resetState() {
		if (sStarted) {
			camera.release();

			loginName = null;
			loginPassword = null;

			sCreated = false;
			sStarted = false;
		}
	}

	/**
	 * Runs on the main thread and returns true for every code, including unknown ones.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		camera.log("hanldeMessage " + msg.what);
		switch (msg.what) {
			case MSG_CLOSE:
				cameraSettingsEnabled = false;
				finish();
				break;
			case MSG_REFRESH:
				updateMenuItems();
				break;
			case MSG_TOAST:
				// MSG_TOAST: arg1 is a string resource id, arg2 the toast length, and the optional
				// bundle carries a text. With both, the text fills the resource's format, as
				// onPictureTaken does with the picture path; with arg1 0, as from requestToast,
				// the text is shown verbatim; without a text the resource string is shown alone.
				String message = null;
				Bundle data = msg.getData();

				if (data != null) {
					String val = data.getString(EXTRA_TOAST_PARAMETER_1);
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
			case MSG_PLAY_SOUND:
				playMediaAsync();
				break;
			case MSG_STOP_RECORDING:
				// arg1 is the toast message id; 0 stops recording without a toast.
				stopRecordingWithMessage(msg.arg1);
			default:
				break;
		}
		return true;
	}

	/**
	 * Null-safe: a fragment whose dialog does not exist yet or is already hidden is left alone;
	 * callers clear their own field afterwards.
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

	/**
	 * On the model and hardware named by the constants, API levels below KitKat get an alert and
	 * return before camera.start, so no preview starts. After starting, the system UI, glView,
	 * texture count and lite menu are synced to the controller's full-screen flag.
	 */
	private void applyFullscreenMode() {
		if (NEXUS7_MODEL.equals(Build.MODEL) &&
				(HARDWARE_DEB.equals(Build.HARDWARE) || HARDWARE_FLO.equals(Build.HARDWARE))) {
			camera.log("sdk " + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				showAlert(getString(R.string.unsupported_version));
				return;
			}
		}

		camera.start(this);
		handleEmptyHook();

		if (camera.isFullScreen()) {
			hideSystemUi();
			camera.log("hide");
		} else {
			showSystemUi();
			camera.log("not hide");
		}

		glView.setFullScreen(camera.isFullScreen());
		updateTextureLength();

		if (isLiteBuild()) {
			transparentMenu.setFullScreen(camera.isFullScreen());
			transparentMenu.setMenuType(camera.getMenuType());
		}
	}

	/**
	 * The navigation bar is hidden only outside lite builds; the status bar and action bar are
	 * hidden in both.
	 */
	private void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		if (!isLiteBuild()){
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		// Hide the status bar and the action bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();

		// The platform clears SYSTEM_UI_FLAG_HIDE_NAVIGATION on the next user interaction, so
		// visibility returning to 0 means the screen was touched; once the camera has started,
		// that leaves full-screen mode.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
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

	/**
	 * camera.getTitleId picks the base title; updateDelayTitle passes a null context. With show
	 * set and a delay of 5 seconds, the title becomes the base title, a space, the delay label, a
	 * space, 5 and the seconds suffix.
	 */
	private void updateTitleWithDelay(Context context, boolean show) {
		StringBuilder builder = new StringBuilder();
		int id = camera.getTitleId(context);

		builder.append(getString(id));


		if (show) {
			builder.append(" ").append(getString(R.string.delay_title)).append(" ").append(camera.getDelaySeconds()).append(getString(R.string.second));
		}
		setTitle(builder.subSequence(0, builder.length()));
	}

	private void handleEmptyHook() {
	}

	private void showToastById(int resId, int duration) {
		sendToastMessage(resId, duration, null);
	}

	/**
	 * Posting through handler makes showToast run on the main thread whatever thread calls this;
	 * the bundle is added only for a text parameter, and nothing is sent while handler is null.
	 */
	private void sendToastMessage(int resId, int duration, String param) {
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = MSG_TOAST;
			msg.arg1 = resId;
			msg.arg2 = duration;

			if (param != null) {
				Bundle data = new Bundle();
				data.putString(EXTRA_TOAST_PARAMETER_1, param);
				msg.setData(data);
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Captures the items updateMenuItems manages and refreshes them at once. delayMenuItem is
	 * captured only when autoFocusEnabled; otherwise it stays null and updateMenuItems skips it.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		videoMenuItem = menu.findItem(R.id.menu_video);
		if (camera.isVideoSupported()) {
			updateMenuItems();
		}

		takePictureMenuItem = menu.findItem(R.id.menu_take_picture);

		if( autoFocusEnabled ) {
			delayMenuItem = menu.findItem(R.id.menu_delay);
		}

		// Exactly one of otherSettingsIconItem and owliftSettingsIconItem is assigned, depending on
		// the build type.
		if (!MainActivity.isTrialBuild()) {
			otherSettingsIconItem = menu.findItem(R.id.menu_othersettings_icon);
		} else {
			owliftSettingsIconItem = menu.findItem(R.id.menu_owliftsettings_icon);
		}
		updateMenuItems();

		return true;
	}

	/**
	 * Called from the license link so the about dialog closes once LicenseActivity has been
	 * started.
	 */
	private void releasePendingDialog() {
		dismissDialog(aboutDialog);
		aboutDialog = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// refresh the menu once on the first menu key press
		if (menuKeyRefreshPending) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				invalidateOptionsMenu();
				menuKeyRefreshPending = false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Throttle: the first call records the time; a call more than 500 ms after the recorded time
	 * replaces it; a closer call sleeps on the UI thread for the elapsed gap and keeps the old
	 * time. Recorded at 1000 ms, a call at 1300 sleeps 300 ms, and a call at 1650 is 650 ms after
	 * 1000 and becomes the new time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// throttle consecutive menu preparations
		if (lastEventTime == 0) {
			lastEventTime = System.currentTimeMillis();
		} else {
			long cur = System.currentTimeMillis();
			long diffTime = cur - lastEventTime;
			if (diffTime > 500) {
				lastEventTime = cur;
			} else {
				try {
					Thread.sleep(diffTime);
				} catch (final Exception e) {}
			}
		}

		optionsMenuPrepared = true;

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

		// The title names the action, so while dual screen is on the item offers single screen.
		int disp = R.string.menu_singlescreen;
		if (!camera.isDualScreen()) {
			disp = R.string.menu_dualscreen;
		}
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
		// Live-on title: VarCam wins over RTSP, and the fallback string stays when neither is
		// present. The live-off rule passes only with VarCam or RTSP present, so whenever live-off
		// is visible the check below picks menu_live_off.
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

		// When connected, not live streaming and cameraSettingsEnabled is false, showOnlyMenuItem
		// is not called at all.
		if (camera.isConnected() && !camera.isLiveStreaming()) {
			// Once the camera has started, the alternate-resolution item appears only while
			// capture is idle, no timer runs and the device is opened and running; otherwise id
			// stays 0 and every format item is hidden.
			if (cameraSettingsEnabled) {
				int id = 0;

				if (!camera.isCaptureBusy() && !isTimerActive() && camera.isOpened()
						&& camera.isRunning()) {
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
			// A conversion type of 1 shows the "low" title and any other value the "high" one.
			int conversion = camera.getConversionType();
			disp = R.string.title_conversion_high;
			if (conversion == 1) {
				disp = R.string.title_conversion_low;
			}
			menu.findItem(R.id.menu_conversiongain).setTitle(disp);
		}

		return true;
	}


	/**
	 * Returns the format item of the current resolution class, HD when the format is HD and VGA
	 * otherwise; applyOtherSettings uses it when only the payload type changes.
	 */
	private int getHiddenMenuId() {
		return computeMenuId(false);
	}

	/**
	 * Returns the format item of the other resolution class, which the menu offers as the switch
	 * target.
	 */
	private int getVisibleMenuId() {
		return computeMenuId(true);
	}

	/**
	 * isFHD true with a non-HD format, or false with an HD format, takes the HD branch; otherwise
	 * the VGA branch. Payload type 1 selects the uncompressed item, one vendor and product id pair
	 * selects hd3 or vga4 (vga4 also needs isLocked2 false), and the rest hd2 or vga3. A single
	 * connected MJPEG VGA camera of another vendor with isFHD true gives menu_mjpeg_hd2.
	 * Restricted builds, and an HD target with a camera count other than 1 while connected, give
	 * 0.
	 */
	private int computeMenuId(boolean isFHD) {
		int id = 0;

		if (isRestrictedBuild()) {
			// no menu id in a restricted build
		} else if ((isFHD && !camera.isHdFormat())
				|| (!isFHD && camera.isHdFormat())) {
			if ((camera.getCameraCount() != 1) && isFHD && camera.isConnected()) {
				// no menu id for several connected cameras
			} else if (camera.getPayloadType() == 1) {
				id = R.id.menu_uncomp_hd;
			} else if (camera.getVendorId() == 0x1c5f && camera.getProductId() == 0x10) {
				id = R.id.menu_mjpeg_hd3;
			} else {
				id = R.id.menu_mjpeg_hd2;
			}

		} else if (camera.getPayloadType() == 1) {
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
		// Single visibility rule table used by onPrepareOptionsMenu, updateMenuItems and the about
		// dialog's license line; an id not listed returns false. Most rules combine
		// isCaptureAllowed, isTimerActive, isStreaming, the lock and live-streaming states and
		// isRestrictedBuild.
		boolean ret = false;
		if (R.id.menu_fliplr == id) {
			ret = isCaptureAllowed() && !isRestrictedBuild();
		} else if (R.id.menu_settings == id) {
			ret = !isTimerActive() && !isStreaming() && !camera.isLocked();
		} else if (R.id.menu_camerasettings == id) {
			ret = isCaptureAllowed() && !isRestrictedBuild();
		} else if (R.id.menu_soundsettings == id) {
			ret = camera.isSoundAvailable() && !isTimerActive() && !isStreaming()
					&& !camera.isLocked() && !camera.isLiveStreaming() && !isRestrictedBuild();
		} else if (R.id.menu_othersettings == id || R.id.menu_othersettings_icon == id) {
			ret = !isTimerActive() && !isStreaming() && !camera.isLocked() && autoFocusEnabled
					&& !camera.isLiveStreaming() && !isRestrictedBuild();
		} else if (R.id.menu_owliftsettings == id || R.id.menu_owliftsettings_icon == id) {
			ret = MainActivity.isTrialBuild();
		} else if (R.id.menu_owlift_marker_settings == id) {
			ret = MainActivity.isTrialBuild();
		} else if (R.id.menu_filelist == id) {
			ret = !isTimerActive() && !camera.isCaptureBusy() && !isStreaming() && !camera.isLocked()
					&& !camera.isLiveStreaming();
		} else if (R.id.menu_dualscreen == id) {
			ret = previewing && camera.isConnected() && !camera.isCaptureBusy() && !isTimerActive()
					&& !camera.isLocked() && camera.getCameraCount() >= 2
					&& !camera.isHdFormat() && !camera.isLiveStreaming() && !isRestrictedBuild();
		} else if (R.id.menu_fullscreen == id) {
			// Full screen ignores preview and stream state and depends only on the controller's
			// block and trial flags.
			ret = !camera.isFullScreenBlocked() && !camera.isTrial();
		} else if (R.id.menu_video == id) {
			ret = isCaptureAllowed() && !camera.isLiveStreaming();
		} else if (R.id.menu_take_picture == id) {
			ret = isCaptureAllowed() && !camera.isCaptureBusy();
		} else if (R.id.menu_delay == id) {
			// The delay item also needs an MJPEG stream spec and the controller's delay-record
			// support.
			ret = previewing && camera.isConnected() && !isStreaming() && !camera.isCaptureBusy()
					&& !camera.isRecording() && camera.hasDelayRecord() && !camera.isLocked()
					&& !camera.isLiveStreaming()
					&& camera.getStreamSpec().getFormat() == UvcFunc.PayloadType.MJPEG
					&& !isRestrictedBuild();
		} else if (R.id.menu_switchcamera == id) {
			ret = isCaptureAllowed() && camera.getCameraCount() > 1 && !camera.isHdFormat()
					&& !camera.isLiveStreaming() && !isRestrictedBuild();
		} else if (R.id.menu_billing_regular == id) {
			ret = !camera.isLicensed() && camera.hasTrialLeft() && !isRestrictedBuild();
		} else if (R.id.menu_live_on == id) {
			ret = isCaptureAllowed() && !camera.isLiveStreaming() && !camera.isCaptureBusy()
					&& !isStreaming() && !isRestrictedBuild();
		} else if (R.id.menu_live_off == id) {
			ret = isCaptureAllowed() && camera.isLiveStreaming() && !isStreaming()
					&& !isRestrictedBuild();
			// With RTSP, live-off shows even while a capture is busy; with VarCam alone, the
			// capture must be idle.
			ret = ret && ((!camera.isCaptureBusy() && camera.hasVarCam()) || camera.hasRtsp());
		} else if (R.id.menu_recordsettings == id) {
			ret = !camera.isCaptureBusy();
		} else if (R.id.menu_op_autofocus == id) {
			ret = isCaptureAllowed() && camera.supportsAutoFocus();
		} else if (R.id.menu_conversiongain == id) {
			ret = isCaptureAllowed() && camera.supportsConversionGain();
		} else if (R.id.menu_rtspsettings == id) {
			ret = !camera.isLiveStreaming() && camera.hasRtsp();
		} else if (R.id.text_license == id) {
			// text_license is not a menu item; the about dialog asks this rule whether to add the
			// clickable license line.
			ret = !isTimerActive() && !camera.isCaptureBusy() && !isStreaming() && !camera.isLocked()
					&& !camera.isLiveStreaming();
		}
		return ret;
	}

    /**
     * Capture actions need a started preview, an opened device, no delay or interval timer, no
     * live connection or RTSP session, and an idle controller.
     */
    private boolean isCaptureAllowed() {
        if(!previewing || !camera.isOpened() || isTimerActive() || isStreaming() || camera.isBusy()) {
            return false;
        }
        return true;
    }

    private void showAboutMenu(Menu p_menu) {
        MenuItem aboutMenu = p_menu.findItem(R.id.menu_about);
        aboutMenu.setVisible(true);
    }

    private boolean isTimerActive() {
        if(camera.isDelayMode() || camera.isIntervalMode()) {
            return true;
        }
        return false;
    }

    /**
     * Covers a live connection being set up or a running RTSP session; an active live stream is
     * checked separately through camera.isLiveStreaming.
     */
    private boolean isStreaming() {
        if(camera.isLiveConnecting() || camera.isRtspRunning()) {
            return true;
        }
        return false;
    }

    /**
     * Hides all seven format items, then shows p_menuId when it is nonzero, so at most one format
     * switch is offered and 0 leaves them all hidden.
     */
    private void showOnlyMenuItem(Menu p_menu, int p_menuId) {
        MenuItem item = p_menu.findItem(R.id.menu_mjpeg_vga2);
        item.setVisible(false);
        item = p_menu.findItem(R.id.menu_mjpeg_vga3);
        item.setVisible(false);
        item = p_menu.findItem(R.id.menu_mjpeg_vga4);
        item.setVisible(false);
        item = p_menu.findItem(R.id.menu_mjpeg_hd2);
        item.setVisible(false);
        item = p_menu.findItem(R.id.menu_mjpeg_hd3);
        item.setVisible(false);
        item = p_menu.findItem(R.id.menu_uncomp_vga);
        item.setVisible(false);
        item = p_menu.findItem(R.id.menu_uncomp_hd);
        item.setVisible(false);
        if(p_menuId != 0) {
            item = p_menu.findItem(p_menuId);
            item.setVisible(true);
        }
    }

    /**
     * Opens the camera device again, on the controller's worker thread.
     */
    private void startUsbDevice() {
        camera.openDevice(true);
        return;
    }

    /**
     * Opens the camera-terminal dialog only once onCameraStarted has enabled settings; before that
     * the menu choice does nothing.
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
     * The dialog's buttons reach onDialogButton, which reads the form back through
     * applyOtherSettings.
     */
    private void showOtherSettingsDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        builder.setLayout(R.layout.other);
        builder.setCancelable(true);
        builder.setShowButtons(true);
        builder.setFullScreen(false);
        otherDialog = builder.build();
        otherDialog.show(getFragmentManager(), "other");
        return;
    }

    /**
     * Neither this nor the marker dialog has buttons; the listeners wired in setupSettingsView and
     * setupEmissivityAndUnit apply each change at once.
     */
    private void showOwliftDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        builder.setLayout(R.layout.owlift);
        builder.setCancelable(true);
        builder.setShowButtons(false);
        builder.setFullScreen(false);
        owliftDialog = builder.build();
        owliftDialog.show(getFragmentManager(), "owlift");
        return;
    }

    private void showOwliftMarkerDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        builder.setLayout(R.layout.owlift_marker);
        builder.setCancelable(true);
        builder.setShowButtons(false);
        builder.setFullScreen(false);
        owliftMarkerDialog = builder.build();
        owliftMarkerDialog.show(getFragmentManager(), "owlift_marker_settings");
        return;
    }

    /**
     * The positive button reaches onDialogButton, which clamps and stores the values through
     * applyRtspSettings.
     */
    private void showRtspDialog() {
        AppDialogFragment.SettingsDialogBuilder builder = new AppDialogFragment.SettingsDialogBuilder();
        builder.setLayout(R.layout.rtsp);
        builder.setCancelable(true);
        builder.setShowButtons(true);
        builder.setFullScreen(false);
        builder.setPositiveText(R.string.save);
        builder.setNegativeText(R.string.close);
        rtspDialog = builder.build();
        rtspDialog.show(getFragmentManager(), "rtsp");
        return;
    }

    /**
     * Returning true consumes the item; break passToSuper lets the Activity's default handling see
     * it after the dialog or action has started. Any exception in a handler, including the
     * IllegalStateException from startDelayTimer, is shown as an alert and logged, and false is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem p_item) {
        int id = p_item.getItemId();
        passToSuper: {
            try {
                if(R.id.menu_appstop == id) {
                    finish();
                    return true;
                }
                // The nested inequality tests let the seven format items drop out of the chain to
                // the format-switch code after it; every other id is handled inside the innermost
                // block.
                if (R.id.menu_mjpeg_vga2 != id) {
                    if (R.id.menu_mjpeg_vga3 != id) {
                        if (R.id.menu_mjpeg_vga4 != id) {
                            if (R.id.menu_mjpeg_hd2 != id) {
                                if (R.id.menu_mjpeg_hd3 != id) {
                                    if (R.id.menu_uncomp_vga != id) {
                                        if (R.id.menu_uncomp_hd != id) {
                                            // The about message is "Version" with the package's
                                            // version name, followed by firmware version and
                                            // device serial lines when the controller has firmware
                                            // info.
                                            if (R.id.menu_about == id) {
                                                Bundle args = new Bundle();
                                                aboutDialog = new MessageDialogFragment();
                                                aboutDialog.setContext(this);
                                                MessageDialogFragment dialog = aboutDialog;
                                                dialog.setShowLicense(shouldShowMenuItem(R.id.text_license));
                                                args.putInt(DIALOG_ID_KEY, DIALOG_TYPE_LICENSE);
                                                String s = getPackageName();
                                                PackageInfo pkgInfo = getPackageManager().getPackageInfo(s, PackageManager.GET_ACTIVITIES);
                                                StringBuilder msgBuff = new StringBuilder();
                                                msgBuff.append("Version ");
                                                msgBuff.append(pkgInfo.versionName);
                                                if(camera.hasFirmwareInfo()) {
                                                    int firmwareVersion = camera.getFirmwareVersion();
                                                    msgBuff.append("\nFirmware Version: ");
                                                    if(firmwareVersion <= 0) {
                                                        msgBuff.append("-");
                                                    } else {
                                                        // The high byte is the major and the low byte the
                                                        // minor number, so 515 (0x0203) gives "2.3"; a value
                                                        // of 0 or below is shown as "-".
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
                                                args.putString(DIALOG_MESSAGE_KEY, msgBuff.toString());
                                                aboutDialog.setArguments(args);
                                                aboutDialog.show(getFragmentManager(), "about");
                                                return true;
                                            }
                                            // These two about entries are consumed without any
                                            // action.
                                            if (R.id.menu_about_elecom == id) {
                                                return true;
                                            }
                                            if (R.id.menu_about_speccomputer == id) {
                                                return true;
                                            }
                                            if (R.id.menu_video == id) {
                                                return toggleRecording(p_item);
                                            }
                                            if (R.id.menu_take_picture == id) {
                                                // The result comes back through onPictureTaken.
                                                camera.takePicture();
                                                return true;
                                            }
                                            if (R.id.menu_camerasettings == id) {
                                                applyCameraSettings();
                                                return true;
                                            }
                                            if (R.id.menu_soundsettings == id) {
                                                openSoundSettings();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_recordsettings == id) {
                                                openRecordSettings();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_fliplr == id) {
                                                // Mirror and flip are both toggled when both are
                                                // supported, and the alert appears only when neither
                                                // is. Before the camera has started nothing happens,
                                                // though the item is still consumed.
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
                                                        showAlert(getString(R.string.flip_alert_message));
                                                    }
                                                }
                                                return true;
                                            }
                                            if (R.id.menu_othersettings == id) {
                                                showOtherSettingsDialog();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_othersettings_icon == id) {
                                                showOtherSettingsDialog();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_owliftsettings == id) {
                                                showOwliftDialog();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_owliftsettings_icon == id) {
                                                showOwliftDialog();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_owlift_marker_settings == id) {
                                                showOwliftMarkerDialog();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_delay == id) {
                                                // startDelayTimer throws IllegalStateException while
                                                // the controller is already processing; the catch
                                                // below turns that into an alert.
                                                startDelayTimer(p_item);
                                                break passToSuper;
                                            }
                                            if (R.id.menu_filelist == id) {
                                                showSaveFileList();
                                                break passToSuper;
                                            }
                                            if (R.id.menu_fullscreen == id) {
                                                setFullScreenMode(true);
                                                break passToSuper;
                                            }
                                            if (R.id.menu_dualscreen == id) {
                                                // Dual screen needs exactly two devices and an MJPEG
                                                // format; otherwise only an alert is shown.
                                                if(camera.getDeviceCount() != 2 || camera.getCurrentFormat().getType() != UvcFunc.PayloadType.MJPEG) {
                                                    showAlert(getString(R.string.dual_alert_format));
                                                } else {
                                                    toggleDualScreen();
                                                }
                                                break passToSuper;
                                            }
                                            if(R.id.menu_switchcamera == id) {
                                                switchCamera();
                                                break passToSuper;
                                            }
                                            if(R.id.menu_billing_regular == id) {
                                                sendAnalyticsEvent();
                                                break passToSuper;
                                            }
                                            if(R.id.menu_live_on == id) {
                                                // VarCam takes precedence over network live; with
                                                // neither enabled only an alert is shown.
                                                if(camera.isVarCamEnabled()) {
                                                    startVarCam();
                                                } else if(camera.isNetworkLiveEnabled()) {
                                                    startNetworkLive();
                                                } else {
                                                    showAlert(getString(R.string.network_alert_use));
                                                }
                                                break passToSuper;
                                            }
                                            if(R.id.menu_live_off == id) {
                                                // Only the network-live stop refreshes the menu
                                                // here.
                                                if(camera.isVarCamEnabled()) {
                                                    camera.stopVarCam();
                                                } else if(camera.isNetworkLiveEnabled()) {
                                                    camera.stopNetworkLive();
                                                    updateMenuItems();
                                                }
                                                break passToSuper;
                                            }
                                            if(R.id.menu_op_autofocus == id) {
                                                camera.triggerAutoFocus();
                                                break passToSuper;
                                            }
                                            if(R.id.menu_conversiongain == id) {
                                                // Toggles between 1 and 0; any value other than 1
                                                // becomes 1.
                                                int gain = camera.getConversionGain();
                                                if(gain == 1) {
                                                    gain = 0;
                                                } else {
                                                    gain = 1;
                                                }
                                                camera.setConversionGain(gain);
                                                break passToSuper;
                                            }
                                            if (R.id.menu_rtspsettings == id) {
                                                showRtspDialog();
                                            }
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
                // The chosen format item's own id is stored as the format id; any recording has
                // already been stopped, with its toast.
                camera.setFormatId(p_item.getItemId());
                camera.applyFormat();
                // openDevice reopens the device on its worker thread, so this method returns true
                // before the reopen finishes. Asked for here, the reopen is dropped by a later stop.
                startUsbDevice();
                return true;
            } catch(Exception e) {
                onError(e);
                String msg = "error at setting up usb device";
                CameraController.logError(msg, e);
                return false;
            }
        }
        return super.onOptionsItemSelected(p_item);
    }

    private void startNetworkLive() {
        camera.startNetworkLive();
        updateMenuItems();
        return;
    }

    /**
     * VarCam starts only from one of the three MJPEG VGA format items with an MJPEG stream, and
     * only when capture is allowed, VarCam is enabled and idle, the controller is not processing,
     * nothing streams and the build is not a trial. Alerts explain only a disabled VarCam or a
     * wrong format; any other refusal returns silently.
     */
    private void startVarCam() {
        boolean mjpegVga = false;
        int formatId = camera.getFormatId();
        if(R.id.menu_mjpeg_vga2 == formatId) {
            mjpegVga = true;
        } else {
            if(R.id.menu_mjpeg_vga3 == formatId) {
                mjpegVga = true;
            } else {
                if(R.id.menu_mjpeg_vga4 == formatId) {
                    mjpegVga = true;
                }
            }
        }
        boolean varCamFmt = false;
        if(mjpegVga && camera.getCurrentFormat().getType() == UvcFunc.PayloadType.MJPEG) {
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
            if(!camera.isVarCamEnabled()) {
                showAlert(getString(R.string.varcam_alert_use));
            } else if(!varCamFmt) {
                showAlert(getString(R.string.varcam_alert_format));
            }
        }
        return;
    }

    /**
     * The live state is refreshed once, after a menu closes while optionsMenuPrepared is set, and the
     * flag is then cleared.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if(optionsMenuPrepared) {
            updateMenuItems();
            optionsMenuPrepared = false;
        }
        return;
    }

    /**
     * Opens the file list only when the save directory holds at least one top-level entry whose
     * upper-cased name contains ".JPG" or ".MP4"; a missing directory, a null listing or no such
     * entry gives the no_files toast instead.
     */
    private void showSaveFileList() {
        boolean isFile = false;
        File saveDirectory = new File(camera.getSaveDirectory());
        if(saveDirectory.exists() && saveDirectory.isDirectory()) {
            File[] fileList = saveDirectory.listFiles();
            int listLen = 0;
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
        if(!isFile) {
            showToastById(R.string.no_files, Toast.LENGTH_SHORT);
        } else {
            Intent saveListIntent = new Intent(this, SaveFileListActivity.class);
            startActivity(saveListIntent);
        }
        return;
    }

    /**
     * Switches delay mode with the preview stopped and the image cleared, behind a spinner that
     * onCameraStarted or onCaptureStarted dismisses. While the controller's processing flag is
     * set, a second call throws IllegalStateException. The icon and title show the new mode.
     */
    private boolean startDelayTimer(MenuItem p_item) {
        if(camera.isProcessing()) {
            throw new IllegalStateException();
        } else {
            camera.setProcessing(true);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_moment));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            camera.stopPreview();
            glView.setImage(null);
            camera.toggleDelayMode();
            if(!camera.isDelayMode()) {
                Resources resource = getResources();
                p_item.setIcon(resource.getDrawable(R.drawable.ic_menu_delay_start));
            } else {
                Resources resource = getResources();
                p_item.setIcon(resource.getDrawable(R.drawable.ic_menu_stop));
            }
            updateMenuItems();
            updateDelayTitle(camera.isDelayMode());
            return true;
        }
    }

    /**
     * camera.startRecording can leave recording off; the re-check then returns false, so the icon
     * stays unchanged and onOptionsItemSelected reports the item unhandled.
     */
    private boolean toggleRecording(MenuItem item) throws UsbException {
        if (!camera.isRecording()) {
            camera.startRecording();
            if (!camera.isRecording()) return false;
            item.setIcon(getResources().getDrawable(R.drawable.ic_menu_stop));
        } else {
            stopRecording();
            item.setIcon(getResources().getDrawable(R.drawable.ic_menu_video_start));
        }
        updateMenuItems();
        return true;
    }

    /**
     * Refreshes the captured items outside menu preparation, for example on MSG_REFRESH, so action
     * bar icons follow state changes without the menu being reopened.
     */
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
        // The OWLIFT settings icon is updated only when the other-settings icon is null. When both
        // exist, only the other-settings one is refreshed.
        if (otherSettingsIconItem != null) {
            otherSettingsIconItem.setVisible(shouldShowMenuItem(R.id.menu_othersettings_icon));
        } else if (owliftSettingsIconItem != null) {
            owliftSettingsIconItem.setVisible(shouldShowMenuItem(R.id.menu_owliftsettings_icon));
        }

        if (transparentMenu != null) {
            transparentMenu.refresh();
        }
    }

    /**
     * Builds a right-aligned dialog without a title, and clears the dim flag in its window
     * attributes.
     */
    private Dialog createRightAlignedDialog(int layout) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        WindowManager.LayoutParams attrs = dialog.getWindow()
                .getAttributes();
        attrs.gravity = Gravity.RIGHT;

        // reset flags
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        return dialog;
    }

    /**
     * Prefills the saved live server address, or a fixed default when none is saved. OK stops any
     * running live session before starting a new one with camera id 0; if startLive throws, the
     * dialog stays open and the error is shown.
     */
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
                        camera.stopLive();
                        String serverAddr = etServerAddr.getText().toString();
                        int camId = 0;
                        try {
                            camera.startLive(serverAddr, camId);
                            dialog.dismiss();
                        } catch (Exception e) {
                            onError(e);
                        }
                    }
                });

        dialog.show();
    }

    private void sendPlaySoundMessage() {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_PLAY_SOUND;
            handler.sendMessage(msg);
        }
    }


    /**
     * Each sound starts on a fresh thread; mediaPlayer is read when that thread runs, so a player
     * already set to null is skipped.
     */
    private void playMediaAsync() {
        Thread t = new Thread() {
            @Override
            public void run() {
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
            mediaPlayer = null;
        }
    }

    private void stopRecording() {
        stopRecordingWithMessage(R.string.stop_recording);
    }

    /**
     * Does nothing unless recording; a message id of 0 stops without a toast.
     */
    private void stopRecordingWithMessage(int messageId) {
        if (camera.isRecording()) {
            camera.stopRecording();
            if (messageId != 0) {
                showToastById(messageId, Toast.LENGTH_SHORT);
            }
        }
    }

    private void openLoginDialog() {
        showLoginDialog(0);
    }

    /**
     * The dialog is shown again with an error for the first three failures (count 0, 1 and 2); a
     * fourth failure only shows the login_error toast and leaves no dialog open.
     */
    private void handleLoginFailure() {
        if (loginFailureCount > 2) {
            showToastById(R.string.login_error, Toast.LENGTH_SHORT);
        } else {
            showLoginDialog(R.string.login_error_message);
            loginFailureCount++;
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

    /**
     * All standard buttons are hidden; the layout's own close, save and reset buttons are wired in
     * onDialogViewCreated.
     */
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

    /**
     * Opens at currentDir, falling back to the controller's save directory when none has been
     * chosen yet.
     */
    private void openDirSelectDialog() {
        AppDialogFragment.Builder builder = new AppDialogFragment.Builder();
        builder.setLayout(R.layout.dirselect);
        builder.setPositiveButtonVisible(false);
        builder.setNegativeButtonVisible(true);
        builder.setNeutralButtonVisible(true);
        builder.setNegativeButtonText(R.string.cancel);
        builder.setNeutralButtonText(R.string.create_dir);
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

    /**
     * Both fields must be non-empty, otherwise the failure path runs without asking the
     * controller. A successful check optionally stores the account, keeps the credentials and
     * starts the camera through applyFullscreenMode.
     */
    private void confirmLogin() {
        final Dialog loginDialog = this.loginDialog.getDialog();

        EditText id = (EditText)loginDialog.findViewById(R.id.login_id);
        EditText passwd = (EditText)loginDialog.findViewById(R.id.login_passward);
        if(id != null && passwd != null && id.length() > 0 && passwd.length() > 0) {
            CheckBox checkBox = (CheckBox)loginDialog.findViewById(R.id.login_checkbox);
            boolean savePassword = false;
            if(checkBox != null) {
                savePassword = checkBox.isChecked();
            }

            String nameString = id.getText().toString();
            String passwdString = passwd.getText().toString();

            boolean loginCheck = camera.login(nameString, passwdString);
            if (loginCheck) {
                if(savePassword) {
                    database.saveAccount(nameString, passwdString);
                }
                loginName = nameString;
                loginPassword = passwdString;
                applyFullscreenMode();
            } else {
                handleLoginFailure();
            }
        } else {
            handleLoginFailure();
        }
    }

    /**
     * Reads the other-settings form into the controller, saves the settings, and restarts the
     * capture through startCapture when the frame rate or format changed.
     */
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
            // The seek bar runs from 0 to 9 and stores progress + 1, so delays range from 1 to 10
            // seconds.
            camera.setDelay(skDeley.getProgress() + 1);
        }

        // Both network flags are cleared first, so the "none" button, or no checked button, leaves
        // both off.
        RadioGroup rgNetwork = (RadioGroup)otherDialog.findViewById(R.id.radio_networktype_group);
        RadioButton rbNetwork = (RadioButton)otherDialog.findViewById(rgNetwork.getCheckedRadioButtonId());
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
        // Unparsable text keeps 30; values above 30 become 30 and values of 0 or below become 5,
        // so "60" gives 30, "0" gives 5 and "abc" gives 30.
        int iFrameRate = 30;
        try {
            iFrameRate = Integer.parseInt(sFrameRate);
        } catch (NumberFormatException e) {
            // do nothing.
        }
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
        RadioButton rbPayload = (RadioButton)otherDialog.findViewById(rGroup.getCheckedRadioButtonId());
        // 2 stands for MJPEG, the default, and 1 for uncompressed. When the chosen type disagrees
        // with whether the current format is compressed, the current-resolution item from
        // getHiddenMenuId is selected and a restart is requested.
        int captureType = 2;
        if(rbPayload != null) {
            if(rbPayload.getId() == R.id.radio_payload_uncompress) {
                captureType = 1;
            }
        }
        camera.setPayloadPriority(captureType);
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

        if (camera.hasExtendedSettings()) {
            RadioGroup scanRangeGroup = (RadioGroup) otherDialog.findViewById(R.id.radio_group_scan_range);
            int scanRangeId = scanRangeGroup.getCheckedRadioButtonId();
            // The mapping mirrors bindSettingsView: ent is 1, macro 2, anything else 0; adjacent
            // scan off is 0, auto 2, anything else 1.
            if (R.id.radio_scan_range_ent == scanRangeId) {
                camera.setScanRange(1);
            } else if (R.id.radio_scan_range_macro == scanRangeId) {
                camera.setScanRange(2);
            } else {
                camera.setScanRange(0);
            }

            RadioGroup adjacentScanGroup = (RadioGroup) otherDialog.findViewById(R.id.radio_group_adjacent_scan);
            int adjacentScanId = adjacentScanGroup.getCheckedRadioButtonId();
            if (R.id.radio_adjacent_scan_off == adjacentScanId) {
                camera.setAdjacentScan(0);
            } else if (R.id.radio_adjacent_scan_auto == adjacentScanId) {
                camera.setAdjacentScan(2);
            } else {
                camera.setAdjacentScan(1);
            }

            CheckBox stabilization = (CheckBox)otherDialog.findViewById(R.id.check_stabilization);
            // Stabilization and face detection are pushed to the device only when the setting
            // actually changed.
            boolean beforeStab = camera.isStabilizationEnabled();
            camera.setStabilizationEnabled(stabilization.isChecked());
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

        camera.saveSettings();
        if (delayMenuItem != null) {
            updateMenuItems();
        }
        if (isChangeFormat) {
            startCapture();
        }
    }

    /**
     * A group with no recognised checked button maps to YUV420SP. saveSettings runs only in the
     * directory-change branch.
     */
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
            colorFormat = UsbDeviceManager.ColorFormat.YUV420SP;
        }
        camera.setColorFormat(colorFormat);
        if (!camera.getSaveDirectory().equals(currentDir)) {
            camera.setSaveDirectory(currentDir);
            camera.saveSettings();
        }
    }

	/**
	 * 新しいサブフォルダを作成する
	 */
	private void createDirectory() {
		Dialog dialog = newDirDialog.getDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.new_dir);
		String newdir = edit.getText().toString();
		// Nothing happens without a current directory. Otherwise one toast reports an empty name,
		// an existing folder, a failed mkdir or success, and the directory dialog reopens on the
		// same parent to show the result.
		if (currentDir != null) {
			File file = new File(currentDir + "/" + newdir);
			int id;
			if (newdir != null && newdir.length() > 0) {
				if (file.exists()) {
					id = R.string.exist_dir;
				} else if (!file.mkdir()) {
					id = R.string.fail_create_dir;
				} else {
					id = R.string.create_dir2;
				}
			} else {
				id = R.string.no_dir_name;
			}
			showToastById(id, Toast.LENGTH_SHORT);
			openDirSelectDialog();
		}
	}

	/**
	 * RTSP機能の設定を適用します。
	 */
	private void applyRtspSettings() {
		boolean restart = false;
		Dialog dlg = rtspDialog.getDialog();

		CheckBox cbSoundRTSP = (CheckBox) dlg
				.findViewById(R.id.check_sound_rtsp);
		boolean soundRTSP = cbSoundRTSP.isChecked();

		EditText bitrateRTSP = (EditText) dlg
				.findViewById(R.id.edit_rtsp_bitrate);
		String strBit = bitrateRTSP.getText().toString();
		// Unparsable text keeps 2,000,000; the bitrate is clamped to 100,000 through 5,000,000.
		int bitrate = 2000000;
		try {
			bitrate = Integer.parseInt(strBit);
		} catch (NumberFormatException e) {
		}
		if (bitrate > 5000000) {
			bitrate = 5000000;
		} else if (bitrate < 100000) {
			bitrate = 100000;
		}

		EditText editPort = (EditText) dlg.findViewById(R.id.edit_rtsp_port);
		String strPort = editPort.getText().toString();
		// Unparsable text keeps 11039; ports are clamped to 1024 through 65535, so "80" becomes
		// 1024.
		int port = 11039;
		try {
			port = Integer.parseInt(strPort);
		} catch (NumberFormatException e) {
		}
		if (port > 65535) {
			port = 65535;
		} else if (port < 1024) {
			port = 1024;
		}

		// The RTSP server restarts only when the bitrate, port or sound setting differs from the
		// controller's current value; the values are stored either way.
		if (bitrate != camera.getRtspBitrate() || port != camera.getRtspPort()
				|| camera.isRtspSoundEnabled() != soundRTSP) {
			restart = true;
		}
		camera.setRtspSoundEnabled(soundRTSP);
		camera.setRtspBitrate(bitrate);
		camera.setRtspPort(port);
		if (restart) {
			camera.restartRtsp();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void onDialogButton(String tag, Bundle args, int index) {
		// Routes by the layout id in the arguments; each branch also needs the dialog's field to
		// be non-null, so callbacks from dialogs already dropped in onPause, or after a folder was
		// confirmed, are ignored.
		int viewId = args.getInt("view_id");
		if (R.layout.login == viewId && loginDialog != null) {
			confirmLogin();
		} else if (R.layout.other == viewId && otherDialog != null) {
			applyOtherSettings();
		} else if (R.layout.record == viewId && recordDialog != null) {
			applyRecordSettings();
		} else if (R.layout.dirselect == viewId && dirSelectDialog != null) {
			// The neutral button opens the new-directory dialog. The picked entry "select this"
			// (notifyButton(0)) confirms the folder.
			if (index == DialogInterface.BUTTON_NEUTRAL) {
				openNewDirDialog();
			} else if (index == 0 && recordDialog != null) {
				// ディレクトリ選択画面で選択したディレクトリを記録のディレクトリに設定します。
				Dialog recordDlg = recordDialog.getDialog();
				TextView txt = (TextView) recordDlg
						.findViewById(R.id.text_rec_directory);
				txt.setText(currentDir);
			}
		} else if (R.layout.newdir == viewId && newDirDialog != null) {
			createDirectory();
		} else if (R.layout.rtsp == viewId && rtspDialog != null) {
			applyRtspSettings();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void onDialogDismissed(String tag, Bundle args) {
		// A cancelled login toasts and forgets the dialog. For a cancelled folder selection,
		// currentDir is reset from text_rec_dir_def, which the record dialog's directory button
		// filled before opening the selector; confirming with "select this" nulls dirSelectDialog
		// first in populateDirList, so a confirmed choice skips this restore.
		int viewId = args.getInt("view_id");
		if (R.layout.login == viewId && loginDialog != null) {
			showToastById(R.string.cancel_login, Toast.LENGTH_SHORT);
			loginDialog = null;
		} else if (R.layout.dirselect == viewId && dirSelectDialog != null) {
			if (recordDialog != null) {
				// ディレクトリ選択に入ってからダイアログをキャンセルされた場合は元のディレクトリ設定に戻します
				Dialog recordDlg = recordDialog.getDialog();
				TextView txt = (TextView) recordDlg
						.findViewById(R.id.text_rec_dir_def);
				currentDir = txt.getText().toString();
			}
			dirSelectDialog = null;
		} else if (R.layout.newdir == viewId && newDirDialog != null) {
			// 新しいディレクトリの作成をキャンセルした場合はディレクトリ選択画面に戻ります。
			openDirSelectDialog();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * このViewが出現したときのライフサイクルに介入します
	 */
	@Override
	public void onDialogViewReady(View root, int viewId) {
		// Only the two owlift dialogs are moved to the left edge.
		if (R.layout.owlift == viewId) {
			if (owliftDialog != null) {
				alignWindowLeft(owliftDialog.getDialog().getWindow());
			}
		} else if (R.layout.owlift_marker == viewId) {
			if (owliftMarkerDialog != null) {
				alignWindowLeft(owliftMarkerDialog.getDialog().getWindow());
			}
		}
	}

	/**
	 * ダイアログのウィンドウを左に寄せます。
	 */
	private void alignWindowLeft(Window window) {
		// Window attribute changes take effect once they are written back with setAttributes.
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.LEFT;
			window.setAttributes(params);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * このViewが作成されたときのライフサイクルに介入します
	 */
	@Override
	public void onDialogViewCreated(View root, int viewId) {
		// The login id accepts only ASCII letters and digits, with an email-style keyboard.
		if (R.layout.login == viewId && loginDialog != null) {
			EditText edit = (EditText) root.findViewById(R.id.login_id);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new AlphanumericInputFilter();
			edit.setFilters(filters);
			edit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (R.layout.camterm == viewId && camTermDialog != null) {
			try {
				// The reset button repeats this setup with false on the re-found view after
				// resetting the values.
				camera.setupCamTermView(root, true);
			} catch (UsbException e) {
				onError(e);
			}

			Button close = (Button) root.findViewById(R.id.button_close);
			close.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					camTermDialog.dismiss();
					camTermDialog = null;
				}
			});

			Button save = (Button) root.findViewById(R.id.button_save);
			save.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						camera.saveCamTerm();
					} catch (UsbException e) {
						onError(e);
					}
					// The dialog closes even when saving failed and an alert was shown.
					camTermDialog.dismiss();
					camTermDialog = null;
				}
			});

			Button reset = (Button) root.findViewById(R.id.button_reset);
			reset.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						camera.resetCamTerm();
						Dialog dialog = camTermDialog.getDialog();
						View view = dialog.findViewById(R.id.camterm);
						camera.setupCamTermView(view, false);
					} catch (UsbException e) {
						onError(e);
					}
				}
			});
		} else if (R.layout.volume == viewId && volumeDialog != null) {
			initSoundView(root);
		} else if (R.layout.record == viewId && recordDialog != null) {
			setupRecordFormat(root);
		} else if (R.layout.other == viewId && otherDialog != null) {
			bindSettingsView(root);
		} else if (R.layout.dirselect == viewId && dirSelectDialog != null) {
			populateDirList(root, currentDir);
		} else if (R.layout.owlift == viewId && owliftDialog != null) {
			setupSettingsView(root);
		} else if (R.layout.owlift_marker == viewId && owliftMarkerDialog != null) {
			setupEmissivityAndUnit(root);
		} else if (R.layout.rtsp == viewId && rtspDialog != null) {
			setupRtspSettings(root);
		}
	}

	/**
	 * OWLIFTから取得した最低温度を取得します
	 */
	private int getMinTemp() {
		// Converts the controller's raw minimum, in hundredths of a kelvin, to seek-bar progress
		// in which 0 stands for 0 °C.
		return camera.getMinTempRaw() - ThermalCameraRenderer.ZERO_CELSIUS_RAW;
	}

	/**
	 * OWLIFTから取得した最大温度を取得します
	 */
	private int getMaxTemp() {
		return camera.getMaxTempRaw() - ThermalCameraRenderer.ZERO_CELSIUS_RAW;
	}

	/**
	 * 温度の単位に応じた温度に変換して返す
	 */
	private double convertTemp(int k100, int tempUnit) {
		double ret = 0;

		// k100 is in hundredths of a kelvin; values of 200 (2 K) or below count as no reading and
		// give 0. For 29815: Celsius 298.15 - 273.15 = 25.0, Fahrenheit 25 × 1.8 + 32 = 77.0, and
		// any other unit 298.15.
		if (k100 > 200) {
			if (tempUnit == ThermalCameraRenderer.UNIT_CELSIUS) {
				ret = ((k100 / 100.0) - 273.15);
			} else if (tempUnit == ThermalCameraRenderer.UNIT_FAHRENHEIT) {
				ret = (((k100 / 100.0) - 273.15) * 1.8) + 32;
			} else {
				ret = k100 / 100.0;
			}
		}
		return ret;
	}
	/**
	 * 温度の単位を付けて温度を文字列にします
	 */
	private String formatTemp(int k100, int tempUnit) {

		String tempUnitType = "C";

		if (tempUnit == ThermalCameraRenderer.UNIT_FAHRENHEIT) {
			tempUnitType = "F";
		} else if (tempUnit == ThermalCameraRenderer.UNIT_KELVIN) {
			tempUnitType = "K";
		}

		// new BigDecimal(double) keeps the exact binary value, and rounding half-up to one decimal
		// gives, for example, "25.0C" for 29815 in Celsius.
		BigDecimal bd = new BigDecimal(convertTemp(k100, tempUnit));

		return bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString()
				+ tempUnitType;
	}

	/**
	 * OWLIFT設定画面の表示切り替え
	 */
	private void updateRangeControls(View dialogView,  boolean isAgcChecked) {
		TextView min = (TextView) dialogView
				.findViewById(R.id.textView_min);
		TextView max = (TextView) dialogView
				.findViewById(R.id.textView_max);
		TextView minRange = (TextView) dialogView
				.findViewById(R.id.textView_min_range);
		TextView maxRange = (TextView) dialogView
				.findViewById(R.id.textView_max_range);
		SeekBar inputMin = (SeekBar) dialogView
				.findViewById(R.id.seekBar_input_min);
		SeekBar inputMax = (SeekBar) dialogView
				.findViewById(R.id.seekBar_input_max);
		TextView rangeText = (TextView) dialogView
				.findViewById(R.id.textView_InputRange);
		LinearLayout owliftRangeMin = (LinearLayout) dialogView
				.findViewById(R.id.linearLayout_owliftRangeMin);
		LinearLayout owliftRangeMax = (LinearLayout) dialogView
				.findViewById(R.id.linearLayout_owliftRangeMax);
		RadioGroup agcRadioGroup = (RadioGroup) dialogView
				.findViewById(R.id.radioGroup_decodeType);

		// AGC hides the manual range rows and shows the decode-type choice; without AGC the range
		// rows return and the decode choice is hidden. Both branches enable the range widgets
		// exactly when AGC is off.
		if (isAgcChecked) {
			owliftRangeMin.setVisibility(View.GONE);
			owliftRangeMax.setVisibility(View.GONE);
			rangeText.setVisibility(View.GONE);
			agcRadioGroup.setVisibility(View.VISIBLE);

			min.setEnabled(!isAgcChecked);
			max.setEnabled(!isAgcChecked);
			minRange.setEnabled(!isAgcChecked);
			maxRange.setEnabled(!isAgcChecked);
			inputMin.setEnabled(!isAgcChecked);
			inputMax.setEnabled(!isAgcChecked);
		} else {
			owliftRangeMin.setVisibility(View.VISIBLE);
			owliftRangeMax.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);
			agcRadioGroup.setVisibility(View.GONE);

			min.setEnabled(!isAgcChecked);
			max.setEnabled(!isAgcChecked);
			minRange.setEnabled(!isAgcChecked);
			maxRange.setEnabled(!isAgcChecked);
			inputMin.setEnabled(!isAgcChecked);
			inputMax.setEnabled(!isAgcChecked);
		}
	}

	/**
	 * Maps palette, AGC and decode choice to a decode type: without AGC the plain 16-bit palette,
	 * with AGC the linear variant for the LAGC button and the non-linear one otherwise. An unknown
	 * palette id returns the non-linear AGC blue-orange default even when AGC is off.
	 */
	private DecodeType getDecodeType(boolean isAgc, int colorId, int decodeTypeId) {
		DecodeType dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
		// Any decodeTypeId other than the LAGC button selects the non-linear AGC variant.
		boolean lagc = decodeTypeId == R.id.radio_decodeType_LAGC ? true : false;

		if (colorId == R.id.radio_colorType_blue_orange) {
			if (isAgc) {
				if (lagc) {
					dt = DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
				} else {

					dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
				}
			} else {

				dt = DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
			}
		} else if (colorId == R.id.radio_colorType_rainbow) {
			if (isAgc) {
				if (lagc) {
					dt = DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
				} else {

					dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
				}
			} else {

				dt = DecodeType.OWDECODETYPE_RAINBOW_16;
			}
		} else if (colorId == R.id.radio_colorType_gray) {
			if (isAgc) {
				if (lagc) {
					dt = DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16;
				} else {

					dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
				}
			} else {

				dt = DecodeType.OWDECODETYPE_GRAY_16;
			}
		}
		return dt;
	}

	private void setupSettingsView(final View view) {
		final TextView minRange = (TextView) view.findViewById(R.id.textView_min_range);
		minRange.setText(formatTemp(camera.getRangeMinTemp(), camera.getTempUnit()));

		final TextView maxRange = (TextView) view.findViewById(R.id.textView_max_range);
		maxRange.setText(formatTemp(camera.getRangeMaxTemp(), camera.getTempUnit()));

		final RadioGroup colorType = (RadioGroup) view.findViewById(R.id.radioGroup_colorType);
		final RadioGroup decodeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_decodeType);
		// Starts from linear AGC with AGC off; the switch below overrides both from the stored
		// decode type.
		decodeGroup.check(R.id.radio_decodeType_LAGC);
		final CheckBox checkAGC = (CheckBox) view.findViewById(R.id.checkBox_AGC);
		checkAGC.setChecked(false);
		// アプリの状態から色の画面表示を設定（保存されたアプリ変数の状態を反映）
		switch (camera.getDecodeType()) {
			// Fall-through is deliberate: a non-linear AGC type checks NLAGC, then AGC, then its
			// palette; a linear AGC type checks AGC and the palette and keeps LAGC; a plain type
			// checks only the palette. The listeners are attached afterwards, so this initial
			// state is not written back to the controller.
			case OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16:
				decodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_BLUE_ORANGE_16:
				colorType.check(R.id.radio_colorType_blue_orange);
				break;
			case OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16:
				decodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_RAINBOW_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_RAINBOW_16:
				colorType.check(R.id.radio_colorType_rainbow);
				break;
			case OWDECODETYPE_NON_LINEAR_AGC_GRAY_16:
				decodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_GRAY_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_GRAY_16:
				colorType.check(R.id.radio_colorType_gray);
				break;
			default:
				break;
		}

		updateRangeControls(view, checkAGC.isChecked());

		// The listeners re-find the widgets through owliftDialog.getDialog() and compute the full
		// decode type from all three controls at the moment of the change.
		colorType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							Dialog owliftSettings = owliftDialog.getDialog();
							CheckBox agc = (CheckBox) owliftSettings.findViewById(R.id.checkBox_AGC);
							RadioGroup groupDecodeType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_decodeType);
							int checkedAGCId = groupDecodeType.getCheckedRadioButtonId();
							boolean isAgc = agc.isChecked();
							DecodeType decodeType = getDecodeType(isAgc, checkedId, checkedAGCId);
							camera.setDecodeType(decodeType);
						}
					}
			);


		decodeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Dialog owliftSettings = owliftDialog.getDialog();
						CheckBox agc = (CheckBox) owliftSettings.findViewById(R.id.checkBox_AGC);
						RadioGroup colorType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_colorType);
						int checkedColorId = colorType.getCheckedRadioButtonId();
						boolean isAgc = agc.isChecked();
						// The decode-type choice matters only with AGC on, so changes while AGC is
						// off are not sent.
						if(isAgc) {
							DecodeType decodeType = getDecodeType(isAgc, checkedColorId, checkedId);
							camera.setDecodeType(decodeType);
						}
					}
				}
		);

		checkAGC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Dialog owliftSettings = owliftDialog.getDialog();
				RadioGroup colorType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_colorType);
				int checkedId = colorType.getCheckedRadioButtonId();
				RadioGroup groupDecodeType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_decodeType);
				int checkedAGCId = groupDecodeType.getCheckedRadioButtonId();
				DecodeType decodeType = getDecodeType(isChecked, checkedId, checkedAGCId);
				camera.setDecodeType(decodeType);

				updateRangeControls(owliftSettings.findViewById(R.id.owlift_scrollview), isChecked);
			}
		});

		// The seek bars span 0 to 8000 hundredths of a degree above 0 °C, that is 0 to 80 °C;
		// progress 2500 is stored as ZERO_CELSIUS_RAW + 2500 and shown as 25.0 in Celsius.
		final int DEFAULT_TEMP_RANGE  = 8000;
		final SeekBar inputMin = (SeekBar) view.findViewById(R.id.seekBar_input_min);
		inputMin.setMax(DEFAULT_TEMP_RANGE);
		inputMin.setProgress(getMinTemp());
		inputMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Temperatures are kept in 1/100 K; progress 0 is 0 degrees Celsius
				final int minTempFrom0K = ThermalCameraRenderer.ZERO_CELSIUS_RAW;
				int minTemp = progress  + minTempFrom0K;

				int maxTemp = camera.getRangeMaxTemp();
				// A minimum above the current maximum is pulled down to it and the bar moved back;
				// that setProgress fires this listener again with the clamped value, which no
				// longer exceeds the maximum.
				if (maxTemp < minTemp) {
					minTemp = maxTemp;
					seekBar.setProgress(minTemp - minTempFrom0K);
				}

				camera.setRangeMinTemp(minTemp);
				minRange.setText(formatTemp(camera.getRangeMinTemp(), camera.getTempUnit()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final SeekBar inputMax = (SeekBar) view.findViewById(R.id.seekBar_input_max);
		inputMax.setMax(DEFAULT_TEMP_RANGE);
		inputMax.setProgress(getMaxTemp());
		inputMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				final int minTempFrom0K = ThermalCameraRenderer.ZERO_CELSIUS_RAW;
				int maxTemp = progress  + minTempFrom0K;
				int minTemp = camera.getRangeMinTemp();
				// The same clamp from the other side: a maximum below the current minimum is
				// raised to it.
				if (minTemp > maxTemp) {
					maxTemp = minTemp;
					seekBar.setProgress(maxTemp - minTempFrom0K);
				}

				camera.setRangeMaxTemp(maxTemp);
				maxRange.setText(formatTemp(camera.getRangeMaxTemp(), camera.getTempUnit()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		// Each switch mirrors one controller flag and writes changes straight back.
		Switch highSwitch = (Switch) view.findViewById(R.id.switch_temp_indicator_high);
		highSwitch.setChecked(camera.isTempIndicatorEnabled(ThermalCameraRenderer.MARKER_HIGHEST));
		highSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setTempIndicatorEnabled(ThermalCameraRenderer.MARKER_HIGHEST, isChecked);
			}
		});

		Switch lowSwitch = (Switch) view.findViewById(R.id.switch_temp_indicator_low);
		lowSwitch.setChecked(camera.isTempIndicatorEnabled(ThermalCameraRenderer.MARKER_LOWEST));
		lowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setTempIndicatorEnabled(ThermalCameraRenderer.MARKER_LOWEST, isChecked);
			}
		});

		Switch pointSwitch = (Switch) view.findViewById(R.id.switch_temp_indicator_point);
		pointSwitch.setChecked(camera.isTempIndicatorEnabled(ThermalCameraRenderer.MARKER_CENTER));
		pointSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setTempIndicatorEnabled(ThermalCameraRenderer.MARKER_CENTER, isChecked);
			}
		});

		Switch dispDate = (Switch) view.findViewById(R.id.switch_display_date);
		dispDate.setChecked(camera.isDateDisplayed());
		dispDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setDateDisplayed(isChecked);
			}
		});

	}

	/**
	 * When a fractional digit leaves 0 while the integer picker sits at its maximum of 1, the
	 * integer resets to 0: from 1.00, turning the tenths to 5 gives 0.50, not 1.50.
	 */
	private void clampIntegerPicker(int oldVal, int newVal) {
		// A fractional digit leaving zero means the value can no longer be 1.xx
		if (oldVal == 0 && newVal != 0) {
			if (owliftMarkerDialog == null) return;
			Dialog dlg = owliftMarkerDialog.getDialog();
			NumberPicker npi = (NumberPicker) dlg.findViewById(R.id.numberPicker_integer);
			if (npi.getValue() == npi.getMaxValue()) npi.setValue(0);
		}
	}

	/**
	 * Builds the value from the three pickers as (integer × 100 + tenths × 10 + hundredths) / 100
	 * at three decimals, so 0, 9, 5 gives 0.950. Only values above 0 and at most 1 reach the
	 * controller, so 0.00 is ignored and 1.00 accepted.
	 */
	private void applyEmissivity(AppDialogFragment dialog) {
		if (dialog != null) {
			Dialog dlg = dialog.getDialog();
			NumberPicker npi = (NumberPicker) dlg.findViewById(R.id.numberPicker_integer);
			NumberPicker npo = (NumberPicker) dlg.findViewById(R.id.numberPicker_one);
			NumberPicker npt = (NumberPicker) dlg.findViewById(R.id.numberPicker_two);

			BigDecimal emi1 = new BigDecimal(Double.toString(npi.getValue())).multiply(new BigDecimal(100));
			BigDecimal emi2 = new BigDecimal(Double.toString(npo.getValue())).multiply(new BigDecimal(10));
			BigDecimal emi3 = new BigDecimal(Double.toString(npt.getValue()));
			BigDecimal calc = emi1.add(emi2).add(emi3).divide(new BigDecimal(100), 3, BigDecimal.ROUND_UP);
			double emissivity = calc.doubleValue();
			// Only values in (0, 1] are applied
			if (!(emissivity > 1.0) && !(emissivity <= 0)) {
				camera.setEmissivity(emissivity);
			}
		}
	}

	/**
	 * Ranges are set before values so each value fits. Emissivity 0.95 splits into integer 0,
	 * tenths (95 / 10) % 10 = 9 and hundredths 95 % 10 = 5; 1.0 gives 1, 0 and 0.
	 */
	private void setupEmissivityAndUnit(final View view) {
		NumberPicker npi = (NumberPicker) view.findViewById(R.id.numberPicker_integer);
		NumberPicker npo = (NumberPicker) view.findViewById(R.id.numberPicker_one);
		NumberPicker npt = (NumberPicker) view.findViewById(R.id.numberPicker_two);

		npi.setMaxValue(1);
		npi.setMinValue(0);
		npo.setMaxValue(9);
		npo.setMinValue(0);
		npt.setMaxValue(9);
		npt.setMinValue(0);

		double emissivity = camera.getEmissivity();
		npi.setValue((int) emissivity);
		npo.setValue((int) (Math.round(100 * emissivity) / 10) % 10);
		npt.setValue((int) Math.round(100 * emissivity) % 10);

		// Reaching 1 zeroes both fractional pickers and applies 1.00. Moving the integer to 0
		// applies nothing; the controller keeps its value until a fractional digit changes.
		npi.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				// At 1.00 both fractional digits are reset to zero
				if (newVal == picker.getMaxValue()) {
					Dialog dlg = owliftMarkerDialog.getDialog();
					NumberPicker npo = (NumberPicker) dlg.findViewById(R.id.numberPicker_one);
					NumberPicker npt = (NumberPicker) dlg.findViewById(R.id.numberPicker_two);
					npo.setValue(0);
					npt.setValue(0);
					applyEmissivity(owliftMarkerDialog);
				}
			}
		});

		npo.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// clampIntegerPicker runs first so applyEmissivity reads the corrected integer
				// digit.
				clampIntegerPicker(oldVal, newVal);
				applyEmissivity(owliftMarkerDialog);
			}
		});

		npt.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				clampIntegerPicker(oldVal, newVal);
				applyEmissivity(owliftMarkerDialog);
			}
		});

		RadioGroup tempUnit = (RadioGroup) view.findViewById(R.id.radioGroup_tempUnit);

		switch (camera.getTempUnit()) {
			case ThermalCameraRenderer.UNIT_CELSIUS:
				tempUnit.check(R.id.radio_tempUnit_celsius);
				break;
			case ThermalCameraRenderer.UNIT_FAHRENHEIT:
				tempUnit.check(R.id.radio_tempUnit_fahrenheit);
				break;
			case ThermalCameraRenderer.UNIT_KELVIN:
				tempUnit.check(R.id.radio_tempUnit_kelvin);
				break;
		}

		tempUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Unknown radio ids fall back to Celsius.
						camera.setTempUnit((checkedId == R.id.radio_tempUnit_celsius) ? ThermalCameraRenderer.UNIT_CELSIUS
								: (checkedId == R.id.radio_tempUnit_fahrenheit) ? ThermalCameraRenderer.UNIT_FAHRENHEIT
								: (checkedId == R.id.radio_tempUnit_kelvin) ? ThermalCameraRenderer.UNIT_KELVIN
								: ThermalCameraRenderer.UNIT_CELSIUS);
					}
				}
		);
	}

	/**
	 * Fills the other-settings form from the controller; applyOtherSettings reads it back when the
	 * dialog's button is pressed.
	 */
	private void bindSettingsView(final View view) {

		final CheckBox cbFlipLR = (CheckBox) view.findViewById(R.id.check_flip_h);
		final CheckBox cbFlipUD = (CheckBox) view.findViewById(R.id.check_flip_v);
		cbFlipLR.setChecked(camera.isFlipHorizontal());
		cbFlipUD.setChecked(camera.isFlipVertical());

		final CheckBox cbDelay = (CheckBox) view.findViewById(R.id.check_delay);
		final SeekBar skDelay = (SeekBar) view.findViewById(R.id.seekBar_delay);
		final TextView tvDelay = (TextView) view.findViewById(R.id.textView_delay_value);

		cbDelay.setChecked(camera.isDelayEnabled());
		skDelay.setEnabled(camera.isDelayEnabled());
		{
			// The label shows seconds while the bar stores seconds - 1, so a 5 second delay sets
			// progress 4 and reads "(5)".
			String sb = "("+camera.getDelaySeconds()+")";
			tvDelay.setText(sb);
		}
		skDelay.setMax(9);
		skDelay.setProgress(camera.getDelaySeconds() - 1);
		skDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvDelay.setText("(" + (progress+1) + ")");
			}
		});
		cbDelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				skDelay.setEnabled(isChecked);
			}
		});
		// RTSP is offered only on API 16 and later; on older versions its button is disabled and a
		// stored RTSP choice shows as "none".
		int checkedNetworkId = R.id.radio_network_none;
		if(camera.isVarcamNetwork() == true){
			checkedNetworkId = R.id.radio_network_varcam;
		}
		else{
			if(camera.isRtspNetwork() == true){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					checkedNetworkId = R.id.radio_network_rtsp;
				}
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			RadioButton radioRTSP = (RadioButton)view.findViewById(R.id.radio_network_rtsp);
			if (radioRTSP != null) {
				radioRTSP.setEnabled(false);
			}
		}

		{
			RadioButton radioNetwork = (RadioButton)view.findViewById(checkedNetworkId);
			radioNetwork.setChecked(true);
		}
		EditText editFramerate = (EditText)view.findViewById(R.id.edit_framerate);
		{
			String txt = Integer.toString(camera.getFramerate());
			editFramerate.setText(txt);			
		}
		int checkedRadioId = R.id.radio_payload_mjpeg;
		if(camera.getPayloadType() == 1){
			checkedRadioId = R.id.radio_payload_uncompress;
		}
		{
			RadioButton radioPayload = (RadioButton)view.findViewById(checkedRadioId);
			radioPayload.setChecked(true);
		}
		// While locked, or during a delay or interval timer, the payload and frame rate cannot be
		// edited.
		if(camera.isLocked() == true || isTimerActive() == true){
			view.findViewById(R.id.radio_payload_mjpeg).setEnabled(false);
			view.findViewById(R.id.radio_payload_uncompress).setEnabled(false);
			editFramerate.setEnabled(false);
		}

		// Without camera settings support the scan, stabilization and face-detection block is
		// hidden; otherwise its controls mirror the stored values, with infinite scan range and
		// adjacent scan "on" for unknown codes.
		if(!camera.hasCameraSettings())
		{
			View fcbSettings = view.findViewById(R.id.fcb_camerasettings);
			fcbSettings.setVisibility(View.GONE);
		}else{
			int checkedScanRangeId = R.id.radio_scan_range_inf;
			switch(camera.getScanRange()){
			case 1: checkedScanRangeId = R.id.radio_scan_range_ent; break;
			case 2: checkedScanRangeId = R.id.radio_scan_range_macro; break;
			}
			{
				RadioButton scanRangeButton = (RadioButton)view.findViewById(checkedScanRangeId);
				scanRangeButton.setChecked(true);
			}
			int checkedAdjacentScanId = R.id.radio_adjacent_scan_on;
			switch(camera.getAdjacentScan()){
			case 0: checkedAdjacentScanId = R.id.radio_adjacent_scan_off; break;
			case 2: checkedAdjacentScanId = R.id.radio_adjacent_scan_auto; break;
			}
			{
				RadioButton adjacentButton = (RadioButton)view.findViewById(checkedAdjacentScanId);
				adjacentButton.setChecked(true);
			}

			//Checkbox for electronic image stabilization
			CheckBox stablizationCheckBox = (CheckBox)view.findViewById(R.id.check_stabilization);
			if(camera.isStabilizationOn() == true)
				stablizationCheckBox.setChecked(true);
			else
				stablizationCheckBox.setChecked(false);

			//Checkbox for face detection
			CheckBox faceDetectionCheckBox = (CheckBox)view.findViewById(R.id.check_face_detection);
			if(camera.isFaceDetectionOn() == true)
				faceDetectionCheckBox.setChecked(true);
			else
				faceDetectionCheckBox.setChecked(false);

		}
	}
	/**
	 * Null or unparsable text gives 44100.
	 */
	private int parseSampleRate(String value) {
		int rate = 44100;
		if (value == null) {
			rate = 44100;
		} else {
			try {
				rate = Integer.parseInt(value);
			} catch (Exception ex) {
			}
		}
		return rate;
	}
	/**
	 * Rates not in the list return the 44100 id, and sampleRateLabel likewise returns the 44100
	 * label; bindSoundView skips any button with the 44100 id, so an unlisted rate such as 96000
	 * never gets its own button.
	 */
	private int sampleRateResId(int val) {
		int bid = R.id.ids_sample_rate_44100;
		switch (val) {
		case 44100: bid = R.id.ids_sample_rate_44100; break;
		case 48000: bid = R.id.ids_sample_rate_48000; break;
		case 32000: bid = R.id.ids_sample_rate_32000; break;
		case 24000: bid = R.id.ids_sample_rate_24000; break;
		case 22050: bid = R.id.ids_sample_rate_22050; break;
		case 16000: bid = R.id.ids_sample_rate_16000; break;
		case 11025: bid = R.id.ids_sample_rate_11025; break;
		case  8000: bid = R.id.ids_sample_rate_8000; break;
		}
		return bid;
	}

	private String sampleRateLabel(int val) {
		int rid = R.string.sample_rate_44100;
		switch (val) {
		case 44100: rid = R.string.sample_rate_44100; break;
		case 48000: rid = R.string.sample_rate_48000; break;
		case 32000: rid = R.string.sample_rate_32000; break;
		case 24000: rid = R.string.sample_rate_24000; break;
		case 22050: rid = R.string.sample_rate_22050; break;
		case 16000: rid = R.string.sample_rate_16000; break;
		case 11025: rid = R.string.sample_rate_11025; break;
		case  8000: rid = R.string.sample_rate_8000; break;
		}
		CharSequence csq = getText(rid);
		return (csq == null) ? null : csq.toString();
	}

	/**
	 * Rebuilds array from map in key order, which is sample-rate order: 48000, 8000, 16000 become
	 * 8000, 16000, 48000. A null argument leaves everything unchanged.
	 */
	private void sortButtonsByKey(SparseArray<RadioButton> map, ArrayList<RadioButton> array) {
		int i;
		if (map == null || array == null) {
			return;
		}
		int[] keyArray = new int[map.size()];
		for (i = 0; i < map.size(); i++) {
			keyArray[i] = map.keyAt(i);
		}
		array.clear();
		Arrays.sort(keyArray);
		for (i = 0; i < keyArray.length; i++) {
			array.add(map.get(keyArray[i]));
		}
	}

	/**
	 * Builds the sound dialog: a recording checkbox, a noise-reduction checkbox and one button per
	 * supported sample rate, with 44100 first and the rest ascending. Sample-rate and
	 * noise-reduction changes are saved at once.
	 */
	private void bindSoundView(final View view) {

		final CheckBox recChkBox = (CheckBox) view.findViewById(R.id.check_sound_rec);
		final CheckBox noiseRedChkBox = (CheckBox)view.findViewById(R.id.check_sound_noise_reduction);
		final RadioGroup radioSampleRateGroup = (RadioGroup) view.findViewById(R.id.radio_sample_rate_group);
		final TextView textSampleRate = (TextView) view.findViewById(R.id.text_sample_rate);

		final ArrayList<RadioButton> sampleBtnList = new ArrayList<RadioButton>();
		final SparseArray<RadioButton> sampleBtnMap = new SparseArray<RadioButton>();
		// The buttons sit in separate rows, each its own RadioGroup, so group exclusivity does not
		// span rows; this listener unchecks every other button itself before storing the rate. An
		// id not listed below stores 44100.
		final View.OnClickListener sampleRateOnClikcListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int rate = 44100;
				int id = view.getId();
				int i;
				int size = sampleBtnList.size();
				for (i = 0; i < size; i++) {
					RadioButton rb = sampleBtnList.get(i);
					rb.setChecked(id == rb.getId());
				}
				if (id == R.id.ids_sample_rate_8000) {
					rate = 8000;
				} else 	if (id == R.id.ids_sample_rate_11025) {
					rate = 11025;
				} else 	if (id == R.id.ids_sample_rate_16000) {
					rate = 16000;
				} else 	if (id == R.id.ids_sample_rate_22050) {
					rate = 22050;
				} else 	if (id == R.id.ids_sample_rate_24000) {
					rate = 24000;
				} else 	if (id == R.id.ids_sample_rate_32000) {
					rate = 32000;
				} else 	if (id == R.id.ids_sample_rate_48000) {
					rate = 48000;
				}
				camera.setSampleRate(rate);
				camera.saveSettings();
			}
		};

		Set<String> sampleRateList = camera.getSampleRates();
		int curRate = camera.getSampleRate();

		RadioButton btn44100 = new RadioButton(this);
		btn44100.setText(R.string.sample_rate_44100);
		btn44100.setId(R.id.ids_sample_rate_44100);
		btn44100.setVisibility(View.VISIBLE);
		btn44100.setOnClickListener(sampleRateOnClikcListener);
		btn44100.setChecked(false);
		if (curRate == 44100) {
			btn44100.setChecked(true);
		}

		if (sampleRateList != null) {
			Iterator<String> ite = sampleRateList.iterator();
			while (ite.hasNext()) {
				RadioButton btn = new RadioButton(this);
				String val = ite.next();
				int intVal = parseSampleRate(val);
				String text = sampleRateLabel(intVal);
				if (text != null) {
					int bid = sampleRateResId(intVal);
					// 44100 is skipped here because btn44100 already covers it, including a
					// "44100" entry in the controller's list.
					if (bid != 0 && bid != R.id.ids_sample_rate_44100) {
						btn.setText(text);
						btn.setId(bid);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(sampleRateOnClikcListener);
						if (intVal == curRate) {
							btn.setChecked(true);
						} else {
							btn.setChecked(false);
						}
						sampleBtnMap.put(intVal, btn);
					}
				}
			}
		}
		sortButtonsByKey(sampleBtnMap, sampleBtnList);
		sampleBtnList.add(0, btn44100);
		boolean soundRecEnable = false;
		if (recChkBox != null) {
			// The dependent controls start enabled only when sound recording is on and the
			// controller is not locked.
			recChkBox.setChecked(camera.isSoundRecording());
			if (camera.isSoundRecording()) {
				soundRecEnable = true;
			}
			if (camera.isLocked() == true) {
				recChkBox.setEnabled(false);
				soundRecEnable = false;
			} else {
				recChkBox.setEnabled(true);
			}
			recChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					if (camera.isSoundRecording() != isChecked) {
						boolean changed = true;
						camera.setSoundRecording(isChecked);
						try {
							// If the stream cannot be opened or throws, the box and the recording
							// setting are flipped back to what was in effect before the click.
							boolean devOpen = ensureStreamReady();
							if (!devOpen) {
								changed = false;
								buttonView.setChecked(camera.isSoundRecording() ? false : true);
							}
						} catch (UsbException ue) {
							onError(ue);
							changed = false;
							buttonView.setChecked(camera.isSoundRecording() ? false : true);
						}

						// After a failed open the setting is flipped back as well, so checkbox and
						// controller agree on the previous state before the dependent controls are
						// enabled or disabled.
						if (!changed) {
							camera.setSoundRecording(camera.isSoundRecording() ? false : true);
						}

						final boolean recEnable = camera.isSoundRecording();
						textSampleRate.setEnabled(recEnable);
						noiseRedChkBox.setEnabled(recEnable);
						for (int i = 0; i < sampleBtnList.size(); i++) {
							sampleBtnList.get(i).setEnabled(recEnable);
						}
					}
				}
			});
		}

//存在しない場合のnullPointerExceptionを防ぐ
		if(noiseRedChkBox != null) {
			noiseRedChkBox.setEnabled(soundRecEnable);
			noiseRedChkBox.setChecked(camera.isNoiseReduction());
			noiseRedChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Saved only on an actual change.
						if (camera.isNoiseReduction() != isChecked) {
							camera.setNoiseReduction(isChecked);
							camera.saveSettings();
                    }
				}
			});
		}

		textSampleRate.setEnabled(soundRecEnable);
		radioSampleRateGroup.setEnabled(soundRecEnable);
		RadioGroup rg = new RadioGroup(this);
		rg.setEnabled(soundRecEnable);
		rg.setOrientation(RadioGroup.HORIZONTAL);
		radioSampleRateGroup.addView(rg);
		// Four buttons per horizontal row: six buttons give rows of four and two.
		for (int i = 0; i < sampleBtnList.size(); i++) {
			if (i % 4 == 0) {
				rg = new RadioGroup(this);
				rg.setEnabled(soundRecEnable);
				rg.setOrientation(RadioGroup.HORIZONTAL);
				radioSampleRateGroup.addView(rg);
			}
			RadioButton btn = sampleBtnList.get(i);
			btn.setEnabled(soundRecEnable);
			rg.addView(btn);
		}
	}

	private void initSoundView(final View view) {
		bindSoundView(view);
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
        // Reset only checks the controller's default format in the form; applyRecordSettings
        // stores it when the dialog's button is pressed.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton btn;
                ColorFormat colorFormat = camera.getDefaultColorFormat();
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
        // A missing record directory is created; if the path still is not a directory, the default
        // directory is used for the form.
        if (!root.exists()) {
            root.mkdirs();
        }
        if (!root.isDirectory()) {
            currentDir = CameraController.DEFAULT_DIRECTORY;
        }
        TextView recDir = (TextView) view.findViewById(R.id.text_rec_directory);
        recDir.setText(currentDir);

        Button dirBtn = (Button) view.findViewById(R.id.button_rec_directory);
        // Before the selector opens, the current folder is written to text_rec_dir_def so a
        // cancelled selection can restore it in onDialogDismissed.
        dirBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

    /**
     * Lists readable and writable subfolders of baseDir, or of the default directory when it is
     * null, sorted behind two fixed entries: position 0 confirms the folder, position 1 moves up,
     * and sorted folder i sits at position i + 2.
     */
    private void populateDirList(View parent, String baseDir) {
        String target = baseDir;
        if (target == null) {
            target = CameraController.DEFAULT_DIRECTORY;
        }
        File file = new File(target);
        File[] files = file.listFiles();
        ArrayList<String> nameList = new ArrayList<String>();
        if (files != null) {
            for (File dir : files) {
                if (dir.isDirectory() && dir.canRead() && dir.canWrite()) {
                    nameList.add(dir.getName());
                }
            }
        }
        Collections.sort(nameList);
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
                        // Confirming reports index 0 to onDialogButton and drops the field before
                        // the dialog goes away, so onDialogDismissed does not restore the old
                        // folder.
                        dirSelectDialog.notifyButton(pos);
                        dirSelectDialog = null;
                        break;
                    case 1:
                        if (currentDir.equals(
                                Environment.getExternalStorageDirectory().
                                        getPath())) {
                            // Moving up is refused at the external storage root.
                            showToastById(R.string.alert_message_cannotmove, Toast.LENGTH_SHORT);
                        } else {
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
                        // Opening a subfolder appends its name and reopens the selector on it.
                        currentDir = currentDir + "/" + item;
                        dismissDialog(dirSelectDialog);
                        openDirSelectDialog();
                        break;
                }
            }
        });
    }

    /**
     * Shows the stored RTSP values; applyRtspSettings clamps whatever is edited.
     */
    private void setupRtspSettings(View view) {
        CheckBox soundCheck = (CheckBox) view.findViewById(R.id.check_sound_rtsp);
        soundCheck.setChecked(camera.isRtspSoundEnabled());
        EditText portEdit = (EditText) view.findViewById(R.id.edit_rtsp_port);
        portEdit.setText(String.format(Locale.JAPAN, "%d", camera.getRtspPort()));
        EditText bitrateEdit = (EditText) view.findViewById(R.id.edit_rtsp_bitrate);
        bitrateEdit.setText(String.format(Locale.JAPAN, "%d", camera.getRtspBitrate()));
    }

    @Override
    public void onDialogCreated(Dialog dialog, Bundle args) {
        int viewId = args.getInt("view_id");
        // Only the camera-terminal dialog is adjusted: no dim, right edge, and 400 dp wide, which
        // at a density of 2.0 is 800 px.
        if (R.layout.camterm == viewId) {
            Window win = dialog.getWindow();
            win.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = win.getAttributes();
            params.gravity = Gravity.RIGHT;
            params.width = (int)
                    (400 * getResources().getDisplayMetrics().density);
            win.setAttributes(params);
        }
    }

    /**
     * With the preview running, a UAC device that needs sound for recording or streaming starts
     * its input stream, returning false on failure; a non-UAC device starts AudioRecord when
     * recorded sound is enabled. Output is then started and true returned; without a preview only
     * output is started.
     */
    private boolean ensureStreamReady() throws UsbException {
        if (previewing) {
            if (camera.isUacDevice()
                    && (camera.isRecordSoundEnabled() || camera.isStreamSoundEnabled())
                    && ! camera.isUacInStreamRunning()) {
                if (! camera.startUacInStream(0)) {
                    CameraController.log("error startUacInStream");
                    return false;
                }
            } else if (!camera.isUacDevice()) {
                if (camera.isRecordSoundEnabled() && ! camera.isAudioRecordRunning()) {
                    camera.prepareAudioRecord();
                    camera.startAudioRecord();
                }
            }
        }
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

    /**
     * Acts once per preview start: previewing is set first, so later frames skip it. If handler is
     * still null it polls every 10 ms and gives up after 32 polls, about 320 ms, leaving
     * previewing true without the menu refresh.
     */
    private void startPreview() {
        if (!previewing) {
            previewing = true;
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
            msg.what = MSG_REFRESH;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFrame(UvcFunc.Frame buf, int index) {
        // Frames are ignored until glView is ready, and while the controller is stopping or in
        // background mode.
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

    /**
     * Three paths: with preview-always, frames are shown even in background mode; otherwise they
     * are shown only in the foreground; in background mode without preview-always they only go to
     * the encoder when one exists, stamped with the current wall-clock time.
     */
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
                // Every 150th frame while recording checks free space, about every 5 seconds at 30
                // fps.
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

    /**
     * Starts the redraw thread once and enables camera settings; when the activity has a handler
     * it also closes the spinner left by a restart, clears the dual-screen and camera-switching
     * flags, recomputes the texture count and asks for a menu refresh.
     */
    @Override
    public void onCameraStarted(boolean reconfig) throws UsbException {
        if (autoStart) {
            if (previewThread == null) {
                previewThread = new RedrawThread();
                previewThread.start();
            }
        }

        camera.markStarted();

        cameraSettingsEnabled = true;

        if (handler != null) {
            // This dismisses the spinner shown by toggleDualScreen, switchCamera or startCapture,
            // which wait for this callback.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (camera.isDualScreenSwitching()) {
                camera.setDualScreenSwitching(false);
            }

            // Update the texture length of GL View.
            updateTextureLength();

            if (camera.isCameraSwitching()) {
                camera.setCameraSwitching(false);
            }
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Callers on worker threads are served on the UI thread, where the alert can be shown.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(e);
                }
            });
            return;
        }
        // A message-less exception shows its class name, e.g. "error:
        // java.lang.IllegalStateException" from startDelayTimer.
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = "error: " + e.getClass().getName();
        }
        showAlert(msg);
    }

    /**
     * Reuses aboutDialog, so an alert replaces an open about dialog. Exceptions from show, such as
     * a fragment commit after the state was saved, are swallowed and the message is not shown.
     */
    private void showAlert(String message) {
        if (message != null) {
            try {
                Bundle args = new Bundle();
                dismissDialog(aboutDialog);
                aboutDialog = new MessageDialogFragment();
                aboutDialog.setContext(this);
                args.putInt(DIALOG_ID_KEY, DIALOG_TYPE_INFO);
                args.putString(DIALOG_MESSAGE_KEY, message);
                aboutDialog.setArguments(args);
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
        // arg1 0 makes handleMessage show the text verbatim.
        if (handler != null && message != null) {
            Message msg = Message.obtain();
            msg.what = MSG_TOAST;
            msg.arg1 = 0;
            msg.arg2 = length;
            Bundle data = new Bundle();
            data.putString(EXTRA_TOAST_PARAMETER_1, message);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * In background mode a RenderThread takes over display from the frame buffer; the spinner left
     * by a restart is closed and full screen is applied again.
     */
    @Override
    public void onCaptureStarted() {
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
        // The interrupt ends the render thread at its next sleep, and its catch ignores
        // InterruptedException.
        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (handler != null) {
            // A mode change (MSG_CLOSE with a nonzero arg1) is recorded before the message is
            // forwarded.
            if (msg.what == MSG_CLOSE && msg.arg1 != 0) {
                // onPause later shows this resource id as a toast.
                currentMode = msg.arg1;
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPictureTaken() {
        // Without a stored picture nothing happens. Otherwise the shutter sound plays, the
        // finish_takepicture toast is formatted with the picture path, and the activity finishes
        // when it was started to take one picture.
        if (camera.getLastPicture() != null) {
            sendPlaySoundMessage();
            sendToastMessage(R.string.finish_takepicture,
                    Toast.LENGTH_SHORT, camera.getPicturePath());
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
            msg.what = MSG_REFRESH;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onNotify() {
        handleEmptyHook();
    }

    private void showLogo() {
        // Runs on the main thread through handler because frame callbacks call this; both logos
        // are hidden first so only one shows.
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
                // Places the logo just right of centre. At a width of 1920 with positionUnit 1 that
                // is 960 + 50 = 1010 px. Screens wider than 2500 double the margin, so 2560 gives
                // 1280 + 100 = 1380.
                int ow = wx / 2 + LOGO_MARGIN * val * positionUnit;
                overlayImage.setVisibility(View.GONE);
                logoRight.setVisibility(View.GONE);
                int selectedElement = camera.getSelectedFormat();
                if (selectedElement == R.id.menu_mjpeg_hd2
                        || selectedElement == R.id.menu_mjpeg_hd3) {
                    logoRight.setTranslationX(ow);
                    logoRight.setTranslationY(40 * positionUnit);
                    logoRight.setVisibility(View.VISIBLE);
                } else {
                    overlayImage.setTranslationX(ow);
                    overlayImage.setTranslationY(40 * positionUnit);
                    overlayImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called from the frame callbacks; the stop runs on the main thread through handler, with the
     * capacity message.
     */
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

    /**
     * In full screen outside lite builds, a tap on glView leaves full screen. A tap action runs
     * unless a pinch is in progress or ended within 1000 ms: with a pinch ending at 10000 ms, a
     * tap at 10800 is ignored and one at 11200 runs.
     */
    @Override
    public void onClick(View v) {
        if (camera.isFullScreen()
                && (v == glView)
                && !isLiteBuild()) {
            setFullScreenMode(false);
        }

        if (!scaling && camera.isTapActionEnabled()) {
            long cur = System.currentTimeMillis();

            if ((cur - lastScaleEndTime) > 1000 ) {
                camera.performTapAction();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CameraController.log("onActivityResult");
        // The billing helper sees the result first; only results it does not claim reach super.
        if (analyticsTracker != null
                && !analyticsTracker.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The controller flag is the source: glView and the lite menu copy it, and then the system UI
     * is hidden or shown to match.
     */
    private void setFullScreenMode(boolean active) {
        if (active) {
            camera.setFullScreen(true);
        } else {
            camera.setFullScreen(false);
        }
        glView.setFullScreen(camera.isFullScreen());
        if (isLiteBuild()) {
            transparentMenu.setFullScreen(camera.isFullScreen());
        }
        if (active) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    private void toggleDualScreen() {
        // Flags the restart as a dual-screen switch and toggles dual screen before closing the
        // device.
        // onCameraStarted clears the flag.
        camera.setDualScreenSwitching(true);
        camera.setDualScreen(!camera.isDualScreen());
        camera.closeDevice();

        // The spinner stays until onCameraStarted dismisses it after the reopen.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Update the texture length of GL View.
        updateTextureLength();

        // Clears the displayed frame before the device is reopened.
        glView.setFrame(null);
        startUsbDevice();
    }

    /**
     * Like toggleDualScreen but without changing the screen mode; onCameraStarted clears the
     * switching flag.
     */
    private void switchCamera() {
        camera.setCameraSwitching(true);
        camera.closeDevice();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        glView.setFrame(null);
        startUsbDevice();
    }

    /**
     * Single screen uses one texture whatever the stream count, and dual screen with a single
     * stream also uses one.
     */
    private void updateTextureLength() {
        int textureLength = 1;
        if (camera.isDualScreen()) {
            int streamCount = camera.getStreamCount();
            // Two or more streams use two textures; every other case uses one.
            if (streamCount >= 2) {
                textureLength = 2;
            }
        }
        glView.setValidTextureLength(textureLength);
    }

    /**
     * Restarts the device after a frame-rate or format change from applyOtherSettings, behind a
     * spinner that onCameraStarted dismisses.
     */
    private void startCapture() {
        camera.closeDevice();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        glView.setFrame(null);
        startUsbDevice();
    }

    /**
     * The developer payload must equal LicenseKeys.getKey(0), the value sendAnalyticsEvent passes
     * when launching the purchase; a missing payload fails.
     */
    private boolean matchesPayload(Payload payload) {
        String key = payload.getDeveloperPayload(); // Extract the key from the payload
        return key != null && key.equals(LicenseKeys.getKey(0)); // Check that both are equal
    }

    /**
     * Does nothing after the helper is disposed; the flow reports to purchaseListener, and
     * onActivityResult hands its result to the helper first.
     */
    private void sendAnalyticsEvent(){
        if(analyticsTracker != null){
            String licenseKey = LicenseKeys.getKey(0);
            analyticsTracker.launchPurchaseFlow(this, "iftcam_regular", 2901, purchaseListener, licenseKey);
        }
    }


    /**
     * Each scale event zooms one step in the direction of the factor, and a factor of exactly 1
     * does nothing. Returning true consumes the event, so the detector measures the next factor
     * from here; without zoom support the event is still consumed.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        boolean isValid = camera.isZoomSupported();
        if (!isValid) {
            return true;
        }

        float scale = detector.getScaleFactor();

        if (scale > 1.0f) {
            camera.zoom(true);
        } else if (scale < 1.0f) {
            camera.zoom(false);
        }
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        return true;
    }

    /**
     * Records the end time that onClick uses to suppress taps for 1000 ms.
     */
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
        lastScaleEndTime = System.currentTimeMillis();
    }

    /** Routes touch events to the gesture detectors; the touch point is recorded when enabled. */
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled;
        if(MainActivity.isLiteBuild()) {
            handled = handleTouch(v, event);
        } else {
            // Outside lite builds the scale detector and the activity's touch handling see the
            // event, and returning false lets glView's own handling run, so its click listener
            // still gets taps.
            scaleDetector.onTouchEvent(event);
            super.onTouchEvent(event);
            boolean ret = false;
            if (ret) {
                v.performClick();
            }

            if (camera.isTouchPointEnabled()) {
                recordTouchPoint(event);
            }
            handled = ret;
        }

        return handled;
    }

    /**
     * On a touch down, converts the touched point to image coordinates and passes it to the CameraController.
     */
    private void recordTouchPoint(MotionEvent event) {
        // Touch points are recorded only when the centre marker is enabled, and only a touch down
        // sets one. Move and up events are ignored.
        if (camera.isTempIndicatorEnabled(ThermalCameraRenderer.MARKER_CENTER)) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_DOWN:
                    int[] coords = new int[2];
                    glView.toImageCoordinates(event.getX(),
                            event.getY(),
                            camera.getImageWidth(),
                            camera.getImageHeight(), coords);

                    camera.setTouchPoint(coords[0], coords[1]);
                    break;

                case MotionEvent.ACTION_UP:
                    break;
            }

        }
    }

    /**
     * A single-pointer event goes to the GestureDetector first, when there is one;
     * otherwise the event goes to the ScaleGestureDetector.
     * Events not consumed by the GestureDetector are passed to super.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 1 && gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            } else {
                return super.onTouchEvent(event);
            }
        } else {
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    MenuItem getVideoMenuItem() {
        return videoMenuItem;
    }

    MenuItem getTakePictureMenuItem() {
        return takePictureMenuItem;
    }

    MenuItem getOtherSettingsIconItem() {
        return otherSettingsIconItem;
    }

    MenuItem getOwliftSettingsIconItem() {
        return owliftSettingsIconItem;
    }

    /**
     * Background display loop: takes frames from the controller's buffer, decodes MJPEG into one
     * of two texture-sized buffers while other formats pass their data through, holds each frame
     * until its timestamp plus the delay has passed, drops frames arriving within 50 ms of the
     * last shown one, and hands the result to glView. It ends when the controller stops running,
     * the buffer disappears, shouldStopPreview says so, or an interrupt or error arrives, and then
     * clears glView.
     */
    class RenderThread extends Thread {

        @Override
        public void run() {
            UvcFunc.VideoFormat format = camera.getFormat();
            if (format != null) {
                int width = format.getWidth();
                int height = format.getHeight();
                int textureWidth = glView.getTextureWidth();
                int textureHeight = glView.getTextureHeight();
                int frameSize = textureWidth * textureHeight;
                // Each buffer holds two bytes per texture pixel. For example, a 1280x720 texture
                // gives 921,600 pixels and a 1,843,200-byte buffer. The decode is given the texture
                // width, not the image width.
                byte[] frame = new byte[2 * frameSize];
                byte[] frame2 = new byte[2 * frameSize];
                int maxSkip = 3;
                int skip = maxSkip;
                long lastfrm = 0;

                try {
                    // Decodes alternate between frame and frame2, so the buffer just handed to
                    // glView is not the one the next decode writes into.
                    byte[] libFrame = frame;
                    while (camera.isRunning()
                            && camera.getFrameBuffer() != null) {
                        Frame frm = camera.getFrameBuffer().poll();

                        if (frm != null) {
                            try {
                                if (camera.getFormat().getType() == UvcFunc.PayloadType.MJPEG) {
                                    UsbConfig.decodeJpeg(
                                            width,
                                            height,
                                            frm.getSize(),
                                            frm.getData(),
                                            textureWidth, camera.getDecodeMode(), camera.getDecodeFlags(), libFrame, null);

                                } else {
                                    libFrame = frm.getData();
                                }
                            } catch (UsbException e) {
                                // A malformed JPEG frame is skipped; any other USB error leaves
                                // the loop and is reported by the outer catch.
                                if (e.getError() == UsbError.INVALID_JPEG_FORMAT) {
                                    continue;
                                } else {
                                    throw e;
                                }
                            }

                            long clock;
                            // With a 5 second delay a frame stamped at t is shown at t + 5000 ms
                            // or later, waiting in 10 ms steps; with no delay a timestamp already
                            // past does not wait.
                            while (((clock = System.currentTimeMillis()) < frm.getTimestamp()
                                    + (camera.getDelaySeconds() * 1000))) {
                                Thread.sleep(10);
                            }
                            // Frames within 50 ms of the last shown one are dropped up to three in
                            // a row; the fourth is shown and the budget refills. lastfrm moves
                            // only for shown frames.
                            if (skip > 0 && clock - lastfrm < 50) {
                                skip--;
                                continue;
                            } else if (skip < maxSkip) {
                                skip = maxSkip;
                            }
                            lastfrm = clock;

                            camera.getFpsCounter().tick();
                            camera.onFrameDisplayed();

                            if (camera.shouldStopPreview()) {
                                break;
                            }

                            glView.setFrame(libFrame);
                            Thread.sleep(10);

                            if (libFrame == frame) {
                                libFrame = frame2;
                            } else {
                                libFrame = frame;
                            }
                        } else {
                            Thread.sleep(10);
                        }
                    }
                }catch (Throwable t) {
                    // An interrupt from onCaptureStopped is the normal stop and is not reported.
                    if (!(t instanceof InterruptedException)) {
                        MainActivity.this.onError(t);
                        t.printStackTrace();
                    }
                }
                glView.setFrame(null);
            }
        }
    }

    /**
     * Message dialog for alerts and the about box; the owning activity passes itself through
     * setContext, which the license link needs to reach releasePendingDialog.
     */
    public static class MessageDialogFragment extends DialogFragment {
        private static final int LICENSE_ID = 0;
        private Context context;
        private boolean showLicense;

        /**
         * Id 0 is the license link: it starts LicenseActivity and asks the activity to close the
         * about dialog.
         */
        TextClickListener licenseListener = new TextClickListener() {
            public void onTextClick(int id) {
                switch (id) {
                    case 0:
                        Intent intent = new Intent(context, LicenseActivity.class);
                        startActivity(intent);
                        MainActivity act = (MainActivity) context;
                        act.releasePendingDialog();
                        break;
                }
            }
        };

        public void setContext(Context context) {
            this.context = context;
        }

        public void setShowLicense(boolean showLicense) {
            this.showLicense = showLicense;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Title by package and build: the BIGC_PACKAGE name wins, then a trial build, then the
            // cellwatch package, otherwise app_name.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            boolean isBigc = false;
            if (context != null && context.getPackageName().equals(BIGC_PACKAGE)) {
                isBigc = true;
            }
            Bundle args = getArguments();
            AlertDialog dialog;
            if (isBigc) {
                builder.setTitle(R.string.title_bigc);
            } else if(isTrialBuild()) {
                builder.setTitle(getText(R.string.app_name_owlift));
            } else if (isCellwatchApp()) {
                builder.setTitle(getText(R.string.app_name_cellwatch));
            } else {
                builder.setTitle(getText(R.string.app_name));
            }
            int id = args.getInt(DIALOG_ID_KEY);
            String msg = args.getString(DIALOG_MESSAGE_KEY);
            switch (id) {
                case DIALOG_TYPE_LICENSE:
                    if (showLicense) {
                        builder.setMessage(msg);
                        // The message gets a new line and the word "license" made clickable: for a
                        // 12-character message the span covers positions 13 to 20. builder.show()
                        // creates the dialog so its android.R.id.message view exists to take the
                        // spanned text and LinkMovementMethod, which makes the span respond to
                        // taps.
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append(msg);
                        builder2.append("\n");
                        int msgSz = builder2.length();
                        builder2.append("license");

                        String message = builder2.toString();
                        SpannableString ss = new SpannableString(message);
                        LinkSpan clickableSpan = new LinkSpan(LICENSE_ID, licenseListener);
                        ss.setSpan(clickableSpan, msgSz, message.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        dialog = builder.show();
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        textView.setText(ss);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }  // if does not show license then run DIALOG_TYPE_INFO rendering.
                // Fall-through is deliberate: a license dialog without showLicense renders as
                // plain info, and unknown ids get a dialog without a message.
                case DIALOG_TYPE_INFO:
                    builder.setMessage(msg);
                default:
                    dialog = builder.create();
                    break;
            }
            return dialog;
        }

        /**
         * Forwards a click on its text range to the listener with the id given at construction.
         */
        private static class LinkSpan extends ClickableSpan {
            private int textId;
            private TextClickListener listener;

            public LinkSpan(int id, TextClickListener listener) {
                this.textId = id;
                this.listener = listener;
            }

            public void onClick(View widget) {
                if (listener != null) {
                    listener.onTextClick(textId);
                }
            }
        }

        public interface TextClickListener {
            void onTextClick(int id);
        }
    }

    // ///////////////////////////////////////////////////
    //
    //   OVERLAY VIEW
    //
    // ///////////////////////////////////////////////////

    class OverlayView extends View {
        /**
         * textPaint draws general text in white and alertPaint the recording label in red.
         */
        private Paint textPaint = new Paint();
        private Paint alertPaint = new Paint();
        /**
         * Avoid creating a StringBuilder object every time that drawText method is called.
         *
         */
        private StringBuilder textBuilder = new StringBuilder(256);
        private float scaledDensity = 1;
        private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        public OverlayView(Context context) {
            super(context);
            scaledDensity = displayMetrics.scaledDensity;
            textPaint.setColor(Color.WHITE);
            alertPaint.setColor(Color.RED);
            // Larger text on screens wider than 60 characters of the larger size
            float realTextSize = displayMetrics.widthPixels
                    / (16 * scaledDensity);
            // realTextSize counts 16-unit characters across the width: 1920 px at a scaled density
            // of 2 gives 60, which is not above 60 and gets size 12; 2560 px gives 80 and gets
            // size 16.
            if (realTextSize > 60) {
                textPaint.setTextSize(16 * scaledDensity);
                alertPaint.setTextSize(16 * scaledDensity);
            } else {
                textPaint.setTextSize(12 * scaledDensity);
                alertPaint.setTextSize(12 * scaledDensity);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Redrawn each second by RedrawThread while the first device streams; draws only while
            // the controller runs unsuspended with at least one device.
            if (camera.isRunning()
                    && camera.isSuspended() == false) {
                if (camera.getDevices() != null && camera.getDevices().length > 0) {
                    UvcFunc device = camera.getDevices()[0];
                    UvcFunc.VideoFormat format = camera.getFormat();

                    // updateRecordingTime runs on every draw, before the texts are built.
                    camera.updateRecordingTime();
                    textBuilder.delete(0, textBuilder.length());
                    int basePositionX = 5 * positionUnit;
                    int basePositionY = 20 * positionUnit;

                    Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
                    // The recording label sits a twenty-fifth of the width in, 76 px on a 1920 px
                    // screen, with its baseline at the font's top distance so the text clears the
                    // edge.
                    int recPositionX = displayMetrics.widthPixels / 25;
                    int recPositionY = Math.abs(fmi.top);
                    if (camera.isTrialMode()) {
                        // Trial mode has a 60 seconds limit.
                        long remainingTime = (long) 60 - (System.currentTimeMillis() - camera.getStartTime()) / 1000;
                        // Remaining seconds use whole-second division: 61 s after the start gives
                        // -1 and ends the activity, with trial_timeout left in currentMode for
                        // onPause to toast, while 60 s gives 0 and is still shown.
                        if (remainingTime < 0) {
                            currentMode = R.string.trial_timeout;
                            finish();
                            return;
                        } else {
                            textBuilder.append(getString(R.string.remaining_time)).append(" ").append(remainingTime);
                            canvas.drawText(textBuilder.toString(),
                                    basePositionX,
                                    recPositionY,
                                    textPaint);
                        }
                    }

                    if (format != null) {
                        textBuilder.delete(0, textBuilder.length());
                        if (camera.isRecording()) // recording
                        {
                            textBuilder.append(" ").append(getString(R.string.record_string));
                        }
                        if (textBuilder.length() > 0) {
                            if (camera.isTrialMode()) {
                                // In trial mode the recording label moves right by 1.3 times its
                                // own width.
                                recPositionX = (int) (recPositionX + textPaint.measureText(textBuilder.toString()) * 1.3);
                            }
                            canvas.drawText(textBuilder.toString(), basePositionX + recPositionX,
                                    recPositionY, alertPaint);
                            // The status text follows the recording label; with no label, that is
                            // while not recording, neither is drawn.
                            if (camera.getStatusText() != null) {
                                canvas.drawText(camera.getStatusText(),
                                        basePositionX + recPositionX + alertPaint.measureText(textBuilder.toString()),
                                        recPositionY, textPaint);
                            }
                        }
                    }
                }
            }
        }
    }
}
