package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import telvezo.app.usbcamera.buffer.Frame;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.LicenseKeys;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbConfig;
import telvezo.usb.UsbDevice2;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;

public class MainActivity extends Activity
    implements Handler.Callback, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, CameraActionListener, DialogListener {
    private static final String EXTRA_TAKEPICTURE_FINISH = "TAKEPICTURE_FINISH";
    private static final String EXTRA_PICTURE_FILE_DIR = "PICTURE_FILE_DIR";
    private static final int MODE_ON = 1;
    private static final int MODE_PAUSED = 2;
    private static final int MAX_FRAME_WAIT_MS = 200;
    public static final int DEFAULT_TOAST_ID = 5;
    static final String BIGC_PACKAGE = "telvezo.bigc.usbcamera";
    private static final String DIALOG_MESSAGE_KEY = "DIALOG_MSG_KEY";

    private static final int DIALOG_TYPE_INFO = 0;
    private static final int DIALOG_TYPE_LICENSE = 1;

    private static final boolean DEBUG_ENABLED = false;
    private static final int TRIAL_LIMIT_SECONDS = 60;
    private static final boolean TEST_FLAG = false;
    private static final boolean TEST_FLAG_T = false;
    private static final boolean LOG_ENABLED = false;

    private static final String NEXUS7_MODEL = "Nexus 7";
    private static final String BUILD_TYPE_DEB = "deb";

    private static int MOVE_THRESHOLD = 50;
    private OverlayView overlayView;
    private GLView glView;
    private boolean previewing;
    private ImageView overlayImage;
    /**
     * Check inApp purchase.
     *
     */
    private BillingHelper analyticsTracker;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Thread streamThread;
    private CameraController camera = CameraController.getInstance();
    private Handler uiHandler = new Handler();
    private boolean isBusy = false;
    //Menu Item
    private MenuItem videoMenuItem = null;
    private MenuItem takePictureMenuItem = null;
    private MenuItem menuItemSecondary = null;
    private MenuItem fourthMenuItem = null;
    private int currentMode = 0;
    private int colorUnit = 1;
    private long lastScaleEndTime = 0L;
    private boolean isInitialized = false;

    private void sendAnalyticsEvent(){
        // The purchase flow is started only when a BillingHelper is set.
        if(analyticsTracker != null){
            String licenseKey = LicenseKeys.getKey(0);
            analyticsTracker.launchPurchaseFlow(this, "iftcam_regular", 2901, purchaseListener, licenseKey);
        }
    }


    public boolean onScale(ScaleGestureDetector detector) {
        boolean isValid = camera.isZoomSupported();
        if (!isValid) {
            // The gesture is still consumed when zoom is unsupported.
            return true;
        }

        float scale = detector.getScaleFactor();

        // Only the direction matters: each callback zooms one step in or out, and a factor of
        // exactly 1.0 does nothing.
        if (scale > 1.0f) {
            camera.zoom(true);
        } else if (scale < 1.0f) {
            camera.zoom(false);
        }
        // Returning true makes the detector measure the next factor from this event instead of
        // accumulating it.
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isInitialized = true;
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        isInitialized = false;
        lastScaleEndTime = System.currentTimeMillis();
    }

    /** Routes touch events to the gesture detectors; the touch point is recorded when enabled. */
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled;
        // Lite builds go through handleTouch. Other builds feed the scale detector and report the
        // event as not consumed.
        if(MainActivity.isLiteBuild()) {
            handled = handleTouch(v, event);
        } else {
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
        // Touch points are recorded only when feature 2 is enabled, and only a touch down sets
        // one. Move and up events are ignored.
        if (camera.isFeatureEnabled(2)) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_DOWN:
                    int[] coords = new int[2];
                    // Maps view coordinates to image pixels using the current image size.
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
        // Events with more than one pointer, or with no GestureDetector, go to the scale detector.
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

    MenuItem getFirstMenuItem() {
        return videoMenuItem;
    }

    MenuItem getSecondMenuItem() {
        return takePictureMenuItem;
    }

    MenuItem getThirdMenuItem() {
        return menuItemSecondary;
    }

    MenuItem getFourthMenuItem() {
        return fourthMenuItem;
    }

    private static class AlphanumericFilter implements InputFilter {

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // The whole inserted chunk is rejected if any character is not a letter or digit. An
            // empty source (a deletion) fails the match, and "" is returned, which leaves the
            // deletion as it was.
            return source.toString().matches("^[a-zA-Z0-9]+$") ? source : "";
        }
    }

    class RenderThread extends Thread {

        @Override
        public void run() {
            UsbDevice2.VideoFormat format = camera.getFormat();
            if (format != null) {
                int width = format.getWidth();
                int height = format.getHeight();
                int sgvaWidth = glView.getViewWidth();
                int sgvaHeight = glView.getViewHeight();
                int frameSize = sgvaWidth * sgvaHeight;
                // Each buffer holds two bytes per view pixel. For example, a 1280x720 view gives
                // 921,600 pixels and a 1,843,200-byte buffer. The decode is given the view width,
                // not the image width.
                byte[] frame = new byte[2 * frameSize];
                byte[] frame2 = new byte[2 * frameSize];
                int maxSkip = 3;
                int skip = maxSkip;
                long lastfrm = 0;

                try {
                    byte[] libFrame = frame;
                    while (camera.isRunning()
                            && camera.getFrameBuffer() != null) {
                        Frame frm = camera.getFrameBuffer().poll();

                        if (frm != null) {
                            try {
                                // The stream type is read again for every frame, but width and
                                // height were fixed when the thread started.
                                if (camera.getFormat().getType() == UsbDevice2.StreamFormat.MJPEG) {
                                    UsbConfig.decodeJpeg(
                                            width,
                                            height,
                                            frm.getSize(),
                                            frm.getData(),
                                            sgvaWidth, camera.getDecodeMode(), camera.getDecodeFlags(), libFrame, null);

                                } else {
                                    libFrame = frm.getData();
                                }
                            } catch (UsbException e) {
                                // A corrupt JPEG frame is dropped and the loop moves on. Any other
                                // USB error leaves the loop and is reported below.
                                if (e.getError() == UsbError.INVALID_JPEG_FORMAT) {
                                    continue;
                                } else {
                                    throw e;
                                }
                            }

                            long clock;
                            // Holds each frame until its timestamp plus the delay has passed,
                            // polling every 10 ms. With a delay of 2 seconds, a frame is shown no
                            // earlier than 2000 ms after it was stamped.
                            while (((clock = System.currentTimeMillis()) < frm.getTimestamp()
                                    + (camera.getDelaySeconds() * 1000))) {
                                Thread.sleep(10);
                            }
                            // Drops at most maxSkip (3) frames in a row that come within 50 ms of
                            // lastfrm. Once a frame is shown after skipping, the allowance goes
                            // back to 3.
                            if (skip > 0 && clock - lastfrm < 50) {
                                skip--;
                                continue;
                            } else if (skip < maxSkip) {
                                skip = maxSkip;
                            }

                            camera.getFpsCounter().tick();
                            camera.onFrameDisplayed();

                            // Checked after the frame is counted but before it reaches the view,
                            // so the frame that triggers the stop is counted but never drawn.
                            if (camera.shouldStopPreview()) {
                                break;
                            }

                            glView.setFrame(libFrame);
                            Thread.sleep(10);

                            // Alternates between two buffers so the next MJPEG decode never writes
                            // into the array just given to glView. When libFrame holds the raw
                            // frame data (non-MJPEG), the comparison fails and the next target
                            // resets to frame.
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
                    // Interruption during a sleep is the normal way to stop this thread, so it is
                    // not reported as an error.
                    if (!(t instanceof InterruptedException)) {
                        MainActivity.this.showError(t);
                        t.printStackTrace();
                    }
                }
                // Runs however the loop ended (stop, break or error), so the view never keeps a
                // frame from a finished stream.
                glView.setFrame(null);
            }
        }
    }

    private class RefreshRunnable implements Runnable {
        RefreshRunnable() {
        }

        public void run() {
            startUsbDevice();
        }
    }

    public static class MessageDialogFragment extends DialogFragment {
        private static final int LICENSE_ID = 0;
        private Context context;
        private boolean showLicense;

        TextClickListener licenseListener = new TextClickListener() {
            public void onTextClick(int id) {
                switch (id) {
                    case 0:
                        Intent intent = new Intent(context, LicenseActivity.class);
                        startActivity(intent);
                        // The context passed to setContext must be a MainActivity, or this cast
                        // throws.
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
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            boolean isBigc = false;
            // A null context skips the package check and uses one of the other titles.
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
            // getArguments() must have been set, or this call throws.
            int id = args.getInt("DIALOG_ID_KEY");
            String msg = args.getString(DIALOG_MESSAGE_KEY);
            switch (id) {
                case DIALOG_TYPE_LICENSE:
                    if (showLicense) {
                        // Setting the message gives the shown dialog a message TextView, which is
                        // then replaced with the spannable text.
                        builder.setMessage(msg);
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append(msg);
                        builder2.append("\n");
                        // Offset just past the newline, so the link covers only "license". For
                        // example, msg "Hi" gives "Hi\nlicense" with the span from 3 to 10.
                        int msgSz = builder2.length();
                        builder2.append("license");

                        String message = builder2.toString();
                        SpannableString ss = new SpannableString(message);
                        LinkSpan clickableSpan = new LinkSpan(LICENSE_ID, licenseListener);
                        ss.setSpan(clickableSpan, msgSz, message.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The dialog must be shown before findViewById can return its message
                        // view.
                        dialog = builder.show();
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        textView.setText(ss);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }  // if does not show license then run DIALOG_TYPE_INFO rendering.
                case DIALOG_TYPE_INFO:
                    builder.setMessage(msg);
                // DIALOG_TYPE_INFO falls through to here. An unknown id gives a dialog with a
                // title but no message.
                default:
                    dialog = builder.create();
                    break;
            }
            return dialog;
        }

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

    class RedrawThread extends Thread {
        private boolean stopRequested;

        public RedrawThread() {
        }

        @Override
        public void run() {
            while (stopRequested == false) {
                UsbDevice2 device1 = null;
                UsbDevice2[] devices = camera.getDevices();
                if (devices != null && devices.length > 0) {
                    device1 = devices[0];
                }
                // Redraws are only requested while the first device is connected and previewing is
                // set, once per second.
                if (device1 != null && device1.isConnected() && previewing) {
                    // overlayView is invalidated through uiHandler so the call runs on the UI
                    // thread.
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
                    // An interrupt ends the loop.
                    break;
                }
            }
        }
    }


    // ///////////////////////////////////////////////////
    //
    //   OVERLAY VIEW
    //
    // ///////////////////////////////////////////////////

    class OverlayView extends View {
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
                    / ((float) 16 * scaledDensity);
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
            if (camera.isRunning()
                    && camera.isSuspended() == false) {
                if (camera.getDevices() != null && camera.getDevices().length > 0) {
                    UsbDevice2 device = camera.getDevices()[0];
                    UsbDevice2.VideoFormat format = camera.getFormat();

                    camera.updateRecordingTime();
                    // The shared builder is cleared before each piece of text is built.
                    textBuilder.delete(0, textBuilder.length());
                    int basePositionX = 5 * colorUnit;
                    int basePositionY = 20 * colorUnit;

                    Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
                    int recPositionX = displayMetrics.widthPixels / 25;
                    int recPositionY = Math.abs(fmi.top);
                    if (camera.isTrialMode()) {
                        // Trial mode has a 60 seconds limit.
                        long remainingTime = (long) 60 - (System.currentTimeMillis() - camera.getStartTime()) / 1000;
                        if (remainingTime < 0) {
                            // The timeout string id is stored before finish() so it is set when
                            // the activity closes.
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
                                // In trial mode, the recording label is moved right by 1.3 times
                                // its own width.
                                recPositionX = (int) (recPositionX + textPaint.measureText(textBuilder.toString()) * 1.3);
                            }
                            canvas.drawText(textBuilder.toString(), basePositionX + recPositionX,
                                    recPositionY, alertPaint);
                            if (camera.getStatusText() != null) {
                                canvas.drawText(camera.getStatusText(),
                                        basePositionX + recPositionX + textBuilder.length() * alertPaint.getTextSize(),
                                        recPositionY, textPaint);
                            }
                        }
                    }
                }
            }
        }
    }

}
