/*
 * Runs the USB camera session for the whole process. One shared instance opens the cameras on
 * worker threads, routes each stream's frames to the CameraActionListener, and holds the
 * recording, still, sound, live and device settings. An open goes openDevice then openDevices,
 * where IndexSelector picks the camera, restoreCamTerm and chooseFormat prepare it, and a
 * StreamListener per stream delivers frames; closeDevices undoes this, and openLock keeps opens
 * and closes from overlapping. The volatile devices and currentFormat fields are null while closed
 * and are copied to a local before use. Settings load from preferences once, on the first
 * setActionListener, so that call must come before anything that reads or saves them.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import telvezo.app.usbcamera.buffer.FpsCounter;
import telvezo.app.usbcamera.buffer.Frame;
import telvezo.app.usbcamera.buffer.FrameBuffer;
import telvezo.app.usbcamera.live.RtspServer;
import telvezo.app.usbcamera.live.VarCamSender;
import telvezo.bigc.usbcamera.R;
import telvezo.owlift.DecodeUtil.DecodeType;
import telvezo.usb.CameraDevice;
import telvezo.usb.FrameRecorder;
import telvezo.usb.UsbConfig;
import telvezo.usb.UvcFunc;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;
import telvezo.usb.VideoEncoder;

/**
 * Opens the USB camera, streams its frames to the activity and keeps the settings.
 * One instance per process; the activity reaches it through getInstance().
 */
public class CameraController {

    // ---- Singleton, lifecycle, device open/start/stop, device info ----

    private static final String TAG = "CameraController";
    /**
     * The wait handed to every manager.openDevice call in openDevices.
     */
    private static final long OPEN_TIMEOUT_MS = 1000;

    /**
     * Created on the first getInstance call and kept for the life of the process, so settings,
     * recording and live state outlive any one activity.
     */
    private static CameraController instance;

    /**
     * Read into a local before each use, so every callback in one step goes to the same listener
     * even if another thread replaces it meanwhile; null until the first setActionListener.
     */
    private volatile CameraActionListener listener;
    /**
     * Bound to the main looper; the camera-started call, errors, the delay-mode result and a
     * failed VarCam send are posted through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Taken in start, or lazily by openDevices while still null; release() drops it, so the next
     * open asks UsbDeviceManager.getInstance again.
     */
    private UsbDeviceManager manager;
    /**
     * Held by the open worker, the delay-mode worker and closeDevices, so an open and a close
     * never run at once; Java monitors are reentrant, so openDevices may call closeDevices while
     * holding it.
     */
    private final Object openLock = new Object();
    /** The thread opening the camera, interrupted by a close (it may wait for the permission). */
    private volatile Thread openThread;
    /**
     * Every open camera, with the first at index 0, which is the one that vendor, product, serial
     * and the thermal check read. Readers on other threads lock the list's own monitor, and every
     * writer also holds openLock.
     */
    private ArrayList<CameraDevice> cameraDevices = new ArrayList<CameraDevice>(2);
    /**
     * Published only after every stream has started and cleared first in closeDevices, so a
     * non-null value means open; readers copy it to a local before indexing.
     */
    private volatile UvcFunc[] devices;
    private volatile UvcFunc.VideoFormat currentFormat;
    /**
     * Written by IndexSelector on each selection to the number of cameras listed; openDevices
     * reads it after the first pick to decide on a second camera.
     */
    private int deviceCount;
    /**
     * Raised by one on every open while cameraSwitching is set and never reset; IndexSelector
     * takes it modulo the camera count, so it cycles through the cameras.
     */
    private int cameraIndex;
    /**
     * True from an openDevice or toggleDelayMode call until its worker finishes, whether it
     * opened, failed or returned early.
     */
    private volatile boolean busy;
    /**
     * Set by stop() and closeDevice() for the length of the close, so a failing open is not
     * reported, deliver drops frames and stopLive does not reopen.
     */
    private volatile boolean stopping;
    /** Counts the closes asked for; an open asked for before the last close is dropped. */
    private volatile int closeCount;

    private CameraController() {
    }

    /**
     * synchronized so two first calls cannot create two instances.
     */
    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * l must not be null. Preferences are loaded only on the first call, with that listener's
     * application context; later calls only replace the listener.
     */
    public void setActionListener(CameraActionListener l) {
        listener = l;
        getPrefs(l.getAppContext());
    }

    /**
     * Order matters: the listener comes first so the settings are loaded before the open reads
     * them, and stopping is cleared so the open's errors are reported. If the manager cannot be
     * obtained, the error is reported and no open starts.
     */
    public void start(CameraActionListener l) {
        setActionListener(l);
        stopping = false;
        try {
            manager = UsbDeviceManager.getInstance(l.getAppContext());
        } catch (UsbException e) {
            notifyError(e);
            return;
        }
        openDevice(false);
    }

    /**
     * closeCount is raised first, so an open that is queued but not yet inside openLock gives up.
     * Recording and live sessions end before the cameras close, and stopLive sees stopping and
     * skips its reopen. Delay mode is ended only when it is on, which also calls onCaptureStopped.
     */
    public void stop() {
        stopping = true;
        closeCount++;
        stopRecording();
        stopLive();
        stopNetworkLive();
        if (backgroundMode) {
            endDelayMode();
        }
        closeDevices();
        stopping = false;
    }

    /**
     * Unlike stop(), this leaves stopping as it was and does not touch recording, live or delay
     * state; only the cameras and the manager are let go.
     */
    public void release() {
        closeCount++;
        closeDevices();
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }

    /**
     * Clears the flags only; no camera is opened here.
     */
    public void restart() {
        stopping = false;
        suspended = false;
    }

    /**
     * Frames flow again both at the source and in deliver; nothing is reopened.
     */
    public void resume() {
        suspended = false;
        setCallbackEnabled(true);
    }

    /**
     * suspended is set under frameLock, then the stream callbacks are switched off, then the
     * listener is told of the pause.
     */
    public void pause() {
        synchronized (frameLock) {
            suspended = true;
        }
        setCallbackEnabled(false);
        CameraActionListener l = listener;
        if (l != null) {
            l.onPreviewPaused();
        }
    }

    /**
     * Opens the camera (again) on a worker thread; the USB permission wait blocks.
     */
    public void openDevice(final boolean reconfig) {
        // Set here on the calling thread, so isBusy() is already true before the worker starts.
        busy = true;
        // A snapshot of closeCount: if any close is asked for before the worker gets openLock, the
        // counts differ and the open is dropped. Example: called while closeCount is 3, then
        // stop() raises it to 4 first, so the worker returns without opening.
        final int closes = closeCount;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (openLock) {
                    // Lets closeDevices interrupt this thread while it may be blocked in the
                    // permission wait.
                    openThread = Thread.currentThread();
                    try {
                        if (closes != closeCount) {
                            return;
                        }
                        openDevices(reconfig);
                    } catch (Exception e) {
                        // A failed open leaves nothing half open. The error is shown unless it
                        // happened while stopping, when the close itself may have caused it by
                        // interrupting the wait.
                        closeDevices();
                        if (!stopping) {
                            notifyError(e);
                        }
                    } finally {
                        // Cleared in finally so a later close cannot interrupt an unrelated
                        // thread, and busy falls on every path, including the dropped open.
                        openThread = null;
                        busy = false;
                    }
                }
            }
        });
        t.start();
    }

    /**
     * stopping is raised around the close so an open it interrupts shows no error; raising
     * closeCount drops any open already queued.
     */
    public void closeDevice() {
        stopping = true;
        closeCount++;
        closeDevices();
        stopping = false;
    }

    public UvcFunc[] getDevices() {
        return devices;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public int getCameraCount() {
        return getDeviceCount();
    }

    /**
     * True only after openDevices has started every stream; false while an open is still running.
     */
    public boolean isOpened() {
        return devices != null;
    }

    public boolean isConnected() {
        return isOpened();
    }

    /**
     * Looks at the first stream only.
     */
    public boolean isRunning() {
        UvcFunc[] devs = devices;
        return devs != null && devs.length > 0 && devs[0].isStreaming();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * 0 when no camera is open; the ids always come from the first camera.
     */
    public int getVendorId() {
        android.hardware.usb.UsbDevice dev = getUsbDevice();
        return dev == null ? 0 : dev.getVendorId();
    }

    public int getProductId() {
        android.hardware.usb.UsbDevice dev = getUsbDevice();
        return dev == null ? 0 : dev.getProductId();
    }

    public boolean hasFirmwareInfo() {
        return getUsbDevice() != null;
    }

    /**
     * The device release number (bcdDevice) as 0xMMmm, from UsbDevice.getVersion() ("2.10").
     */
    public int getFirmwareVersion() {
        android.hardware.usb.UsbDevice dev = getUsbDevice();
        String version = dev == null ? null : dev.getVersion();
        // A missing camera, or a version that is not digits, a dot and digits, gives 0 instead of
        // an exception.
        if (version == null || !version.matches("\\d+\\.\\d+")) {
            return 0;
        }
        String[] parts = version.split("\\.");
        // The number before the dot is shifted into the high byte and the one after it fills the
        // low byte.
        return (Integer.parseInt(parts[0]) << 8) | Integer.parseInt(parts[1]);
    }

    public String getDeviceSerial() {
        // Thermal cameras take the serial from the renderer; other cameras give the USB
        // descriptor's serial, or null when no camera is open.
        if (isThermalDevice()) {
            return renderer.getSerialNumber();
        }
        android.hardware.usb.UsbDevice dev = getUsbDevice();
        return dev == null ? null : dev.getSerialNumber();
    }

    private android.hardware.usb.UsbDevice getUsbDevice() {
        // Locked because the open worker adds cameras while the UI thread may be asking for ids.
        synchronized (cameraDevices) {
            return cameraDevices.isEmpty() ? null : cameraDevices.get(0).getUsbDevice();
        }
    }

    /**
     * Applies to each running stream and does nothing while closed; openDevices applies the
     * suspended state itself at the next open.
     */
    private void setCallbackEnabled(boolean enabled) {
        UvcFunc[] devs = devices;
        if (devs != null) {
            for (UvcFunc d : devs) {
                d.setCallbackEnabled(enabled);
            }
        }
    }

    /**
     * Worker side of openDevice: closes what is open, opens one camera (two in dual screen,
     * the next one on a camera switch) and starts streaming.
     */
    private void openDevices(boolean reconfig) throws UsbException {
        // Runs on a worker that holds openLock. Any earlier session is closed first, so
        // cameraDevices starts empty and index 0 is the camera picked next.
        closeDevices();
        CameraActionListener l = listener;
        if (manager == null) {
            manager = UsbDeviceManager.getInstance(l.getAppContext());
        }
        // Each open while switching moves on to the next camera in name order.
        if (cameraSwitching) {
            cameraIndex++;
        }
        CameraDevice first = manager.openDevice(l.getContextWrapper(), OPEN_TIMEOUT_MS, new IndexSelector(0));
        synchronized (cameraDevices) {
            cameraDevices.add(first);
        }
        // deviceCount was set by the first selection just above. Example: with three cameras and
        // cameraIndex 2, the first pick is index 2 and the second is (2 + 1) % 3 = 0.
        if (dualScreen && deviceCount >= 2) {
            CameraDevice second = manager.openDevice(l.getContextWrapper(), OPEN_TIMEOUT_MS, new IndexSelector(1));
            synchronized (cameraDevices) {
                cameraDevices.add(second);
            }
        }
        // Decided once, from the first camera's product id, and used for every stream of this
        // open.
        boolean thermal = isThermalDevice();
        if (thermal) {
            renderer.onDeviceAttached(first);
        }

        ArrayList<UvcFunc> opened = new ArrayList<UvcFunc>(2);
        UvcFunc.StreamFormat fmt = null;
        // Read without the list's monitor: every writer holds openLock, and this worker holds it
        // too.
        for (int i = 0; i < cameraDevices.size(); i++) {
            UvcFunc fn = cameraDevices.get(i).getVideoFunctions()[0];
            // Saved control values are put back before the format is chosen and the stream starts.
            restoreCamTerm(fn);
            fmt = chooseFormat(fn);
            fn.setFlipHorizontal(flipHorizontal);
            fn.setFlipVertical(flipVertical);
            // A camera opened while paused starts with its callbacks off.
            fn.setCallbackEnabled(!suspended);
            if (thermal) {
                startThermalPreview(fn, fmt);
            }
            // Set before the stream starts: the VarCam path decodes the first frames with it.
            currentFormat = new UvcFunc.VideoFormat(fmt.getPayloadType(), fmt.getWidth(), fmt.getHeight());
            // Thermal streams are never decoded by the stream; deliver renders their frames
            // through ThermalCameraRenderer instead.
            fn.startStreaming(fmt, fmt.getWidth(), fmt.getHeight(), decoding && !thermal, new StreamListener(i));
            opened.add(fn);
        }
        // Published only after all streams run, so isOpened and the posted onCameraStarted see a
        // complete session.
        devices = opened.toArray(new UvcFunc[opened.size()]);
        // fmt is the last stream's format. Thermal sizes were already reported, magnified, by
        // startThermalPreview.
        if (!thermal) {
            l.onImageSize(fmt.getWidth(), fmt.getHeight(), fmt.getWidth(), fmt.getHeight());
        }
        notifyCameraStarted(reconfig);
    }

    /**
     * Stops streaming and disconnects every open camera; the settings stay.
     */
    private void closeDevices() {
        Thread t = openThread;
        // The opening thread may be blocked in the permission wait while holding openLock, and
        // interrupting it lets this close get the lock. The current thread is skipped so a failing
        // open can close itself.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
        synchronized (openLock) {
            UvcFunc[] devs = devices;
            // Cleared before the streams stop, so readers already see the camera as closed while
            // it shuts down.
            devices = null;
            currentFormat = null;
            if (devs != null) {
                for (UvcFunc d : devs) {
                    d.stopStreaming();
                }
            }
            synchronized (cameraDevices) {
                for (CameraDevice c : cameraDevices) {
                    c.disconnect();
                }
                cameraDevices.clear();
            }
            renderer.releaseDevice();
        }
    }

    /**
     * Picks the camera at cameraIndex + offset among the listed ones, ordered by device name.
     */
    private class IndexSelector implements UsbDeviceManager.DeviceSelector {
        /**
         * 0 for the first camera, 1 for the second in dual screen.
         */
        private final int offset;

        IndexSelector(int offset) {
            this.offset = offset;
        }

        @Override
        public CameraDevice selectDevice(CameraDevice.DeviceList list) {
            // Sorted by device name so an index names the same camera on every open, whatever
            // order the list arrives in.
            ArrayList<CameraDevice> sorted = new ArrayList<CameraDevice>(list);
            Collections.sort(sorted, new Comparator<CameraDevice>() {
                @Override
                public int compare(CameraDevice a, CameraDevice b) {
                    return a.getUsbDevice().getDeviceName().compareTo(b.getUsbDevice().getDeviceName());
                }
            });
            // Records the count for the dual-screen check in openDevices.
            deviceCount = sorted.size();
            // Wraps around: with two cameras, cameraIndex 3 and offset 1 pick (3 + 1) % 2 = 0.
            return sorted.get((cameraIndex + offset) % sorted.size());
        }
    }

    /**
     * Hands the frames of device index to the listener.
     */
    private class StreamListener implements UvcFunc.FrameListener {
        /**
         * Position of this stream in devices; only stream 0 counts toward the recording's frame
         * count.
         */
        private final int index;

        StreamListener(int index) {
            this.index = index;
        }

        @Override
        public void onFrame(UvcFunc.Frame buf) throws UsbException {
            // Delivery holds frameLock, the same lock pause() takes, so a pause waits for the
            // frame that is in flight.
            synchronized (frameLock) {
                deliver(buf);
            }
        }

        private void deliver(UvcFunc.Frame buf) throws UsbException {
            CameraActionListener l = listener;
            // Frames are dropped while no listener is set, while closing and while paused.
            if (l == null || stopping || suspended) {
                return;
            }
            // Thermal frames are rendered to RGB565 bytes, written to a running recording here,
            // then shown.
            if (isThermalDevice()) {
                byte[] data = renderThermalFrame(buf);
                recordFrame(data);
                l.onFrameData(data);
            } else if (backgroundMode || (recording && index == 0)) {
                // Delay mode, and the first stream while recording, get an independent copy
                // trimmed to getLength().
                l.onFrameData(Arrays.copyOf(buf.getData(), buf.getLength()));
            } else if (varCamSender != null) {
                l.onFrameData(sendLiveFrame(buf, index));
            } else {
                l.onFrame(buf, index);
            }
            // Counted after delivery on every branch, thermal frames included.
            if (recording && index == 0) {
                frameCount++;
            }
        }

        @Override
        public void onError(Throwable ex) {
            notifyError(ex);
        }
    }

    /**
     * Posted to the main thread with the listener current at the call. It is skipped if the
     * cameras closed in the meantime, and a UsbException from the start callback goes to that
     * listener's onError.
     */
    private void notifyCameraStarted(final boolean reconfig) {
        final CameraActionListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isOpened()) {
                    return;
                }
                try {
                    l.onCameraStarted(reconfig);
                } catch (UsbException e) {
                    l.onError(e);
                }
            }
        });
    }

    /**
     * onError shows a dialog, so it runs on the main thread.
     */
    private void notifyError(final Throwable e) {
        // With no listener, the error is dropped without being logged.
        final CameraActionListener l = listener;
        if (l == null) {
            return;
        }
        logError("camera error", e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onError(e);
            }
        });
    }

    // ---- Preview / frame gating ----

    private volatile boolean suspended;
    /** Held by pause() and by a frame's delivery, so no frame reaches the preview once pause() returns. */
    private final Object frameLock = new Object();
    /**
     * Only handed out; the counting is done by whoever calls it.
     */
    private FpsCounter fpsCounter = new FpsCounter();

    /**
     * Switches the callbacks off without setting suspended, so resume() turns them on again.
     */
    public void stopPreview() {
        setCallbackEnabled(false);
        CameraActionListener l = listener;
        if (l != null) {
            l.onPreviewStopped();
        }
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isPreviewAlways() {
        return false;
    }

    public FpsCounter getFpsCounter() {
        return fpsCounter;
    }

    /**
     * The frames shown are counted by getFpsCounter; nothing else follows them.
     */
    public void onFrameDisplayed() {
    }

    /**
     * True while stopping and whenever delay mode is off.
     */
    public boolean shouldStopPreview() {
        return stopping || !delayMode;
    }

    // ---- Format selection and menu ids ----

    private static final int PAYLOAD_UNCOMPRESSED = 1;
    private static final int PAYLOAD_MJPEG = 2;
    /**
     * The sizes applyFormat assigns: HD formats get 1280 by 720, and every other id gets 640 by
     * 480.
     */
    private static final int VGA_WIDTH = 640;
    private static final int VGA_HEIGHT = 480;
    private static final int HD_WIDTH = 1280;
    private static final int HD_HEIGHT = 720;

    /**
     * An item id from the format menu, loaded from preferences (menu_mjpeg_vga3 by default) and
     * turned into formatType and a size by applyFormat.
     */
    private int formatId;
    private int payloadType = PAYLOAD_MJPEG;
    private int framerate = 30;
    /**
     * These three are what chooseFormat looks for at the next open; they change only through
     * applyFormat.
     */
    private UvcFunc.PayloadType formatType = UvcFunc.PayloadType.MJPEG;
    private int formatWidth = VGA_WIDTH;
    private int formatHeight = VGA_HEIGHT;

    /**
     * The stream format in the shape MainActivity compares (getFormat()).
     */
    public static final class StreamSpec {
        /**
         * Carries only the payload type of the running format.
         */
        private final UvcFunc.PayloadType format;

        StreamSpec(UvcFunc.PayloadType format) {
            this.format = format;
        }

        public UvcFunc.PayloadType getFormat() {
            return format;
        }
    }

    /**
     * null while closed and before the first stream starts.
     */
    public UvcFunc.VideoFormat getFormat() {
        return currentFormat;
    }

    public UvcFunc.VideoFormat getCurrentFormat() {
        return getFormat();
    }

    /**
     * Call only while a camera is open; otherwise getFormat() is null and this throws.
     */
    public StreamSpec getStreamSpec() {
        return new StreamSpec(getFormat().getType());
    }

    /**
     * Follows the chosen setting, not the running stream, until the next open applies it.
     */
    public boolean isCompressedFormat() {
        return formatType == UvcFunc.PayloadType.MJPEG;
    }

    public int getFormatId() {
        return formatId;
    }

    /**
     * Stored and saved, but formatType and size stay unchanged until applyFormat; selectFormat
     * does both. Either way, the running stream keeps its format until the camera is reopened.
     */
    public void setFormatId(int menuId) {
        formatId = menuId;
        saveSettings();
    }

    public int getSelectedFormat() {
        return getFormatId();
    }

    public void selectFormat(int menuId) {
        setFormatId(menuId);
        applyFormat();
    }

    /**
     * Maps the format id (a format menu id) to the payload and size used by the next open.
     */
    public void applyFormat() {
        // Examples: menu_uncomp_hd gives UNCOMPRESSED 1280x720, menu_mjpeg_hd3 gives MJPEG
        // 1280x720, and any other id, known or not, gives MJPEG 640x480.
        formatType = (formatId == R.id.menu_uncomp_vga || formatId == R.id.menu_uncomp_hd)
                ? UvcFunc.PayloadType.UNCOMPRESSED : UvcFunc.PayloadType.MJPEG;
        formatWidth = isHdFormat() ? HD_WIDTH : VGA_WIDTH;
        formatHeight = isHdFormat() ? HD_HEIGHT : VGA_HEIGHT;
    }

    /**
     * The device format of the chosen payload and size (the first of that payload when the size
     * is not offered), at the chosen frame rate.
     */
    private UvcFunc.StreamFormat chooseFormat(UvcFunc fn) throws UsbException {
        // Assumes the device lists at least one format; the first one is the fallback when the
        // wanted payload is absent.
        List<UvcFunc.StreamFormat> formats = fn.getAvailableFormats();
        UvcFunc.StreamFormat found = formats.get(0);
        boolean typeFound = false;
        for (UvcFunc.StreamFormat f : formats) {
            if (f.getPayloadType() != formatType) {
                continue;
            }
            // The first format of the wanted payload is taken at once, and a later one replaces it
            // only on an exact size match. Example, wanting MJPEG 1280x720 from [UNCOMPRESSED
            // 640x480, MJPEG 1920x1080, MJPEG 640x480, MJPEG 1280x720]: 1920x1080 is taken first,
            // 640x480 is skipped, and 1280x720 wins.
            if (!typeFound || (f.getWidth() == formatWidth && f.getHeight() == formatHeight)) {
                found = f;
                typeFound = true;
            }
        }
        // The last argument is 10000000 / framerate: 30 fps gives 333333, a frame interval in the
        // 100-nanosecond units of the UVC standard. A framerate of 0 throws ArithmeticException.
        return new UvcFunc.StreamFormat(found.getPayloadType(), found.getPixelFormat(),
                found.getWidth(), found.getHeight(), 10000000 / framerate);
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadPriority(int type) {
        payloadType = type;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int fps) {
        framerate = fps;
    }

    /**
     * Only the two MJPEG HD ids and menu_uncomp_hd count as HD.
     */
    public boolean isHdFormat() {
        return formatId == R.id.menu_mjpeg_hd2 || formatId == R.id.menu_mjpeg_hd3
                || formatId == R.id.menu_uncomp_hd;
    }

    public boolean isLocked2() {
        return false;
    }

    // ---- Recording / video encoder / storage ----

    public static final String DEFAULT_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(), "UsbCamera").getPath();
    /**
     * 10 MiB, or 10485760 bytes; hasEnoughCapacity needs strictly more free space than this.
     */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    private volatile boolean recording;
    private UsbDeviceManager.ColorFormat colorFormat = UsbDeviceManager.ColorFormat.YUV420SP;
    private String saveDirectory = DEFAULT_DIRECTORY;
    /**
     * Non-null only while recording; both the stream thread and the audio reader thread read it.
     */
    private volatile FrameRecorder recorder;
    /**
     * Reset at each start; counts the frames of stream 0 handed over while recording, on the
     * stream thread.
     */
    private volatile long frameCount;
    private String recordPath;
    private long recordStart;
    /**
     * Set by updateRecordingTime while recording and cleared when the recording stops.
     */
    private String statusText;

    public boolean isVideoSupported() {
        // True when VideoEncoder finds an encoder; the same lookup feeds getDefaultColorFormat.
        return VideoEncoder.findEncoder() != null;
    }

    /**
     * Records the first camera's stream (a thermal camera's rendered picture), with sound when
     * sound recording is on, into an MP4 file of the save directory. Up to API 23 the record
     * settings' colour format is the encoder's input format; above, the encoder's own.
     */
    public void startRecording() throws UsbException {
        UvcFunc[] devs = devices;
        // Does nothing while closed.
        if (devs == null) {
            return;
        }
        File file = newFile(saveDirectory, ".mp4");
        UsbDeviceManager.ColorFormat format = Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                ? getDefaultColorFormat() : colorFormat;
        // 0 is passed as the rate when sound recording is off.
        int rate = soundRecording ? sampleRate : 0;
        int m = ThermalCameraRenderer.MAGNIFY_FACTOR;
        try {
            // Thermal recordings use the magnified rendered size, because recordFrame writes the
            // rendered frames; other cameras hand the recorder the stream itself.
            recorder = isThermalDevice()
                    ? new FrameRecorder(devs[0], getImageWidth() * m, getImageHeight() * m, file.getPath(),
                            format, rate)
                    : new FrameRecorder(devs[0], file.getPath(), format, rate);
        } catch (IOException e) {
            throw new UsbException(UsbError.CANNOT_USE_CODEC, "cannot record", e);
        }
        recordPath = file.getPath();
        // Any running audio capture is stopped first, so the recording starts with a capture of
        // its own.
        stopAudioRecord();
        // The camera's USB audio input is tried first when the camera has one. startUacInStream
        // returns false when the system lists no such input, and then the phone's microphone is
        // used.
        if (soundRecording && (!isUacDevice() || !startUacInStream(0))) {
            prepareAudioRecord();
            startAudioRecord();
        }
        // Start time, frame count and recorder start all come before recording is set, so deliver
        // counts only frames that arrive after the start.
        recordStart = System.currentTimeMillis();
        frameCount = 0;
        recorder.start();
        recording = true;
    }

    /**
     * Finalises the file and hands it to the media scanner.
     */
    public void stopRecording() {
        FrameRecorder r = recorder;
        if (r == null) {
            return;
        }
        // recording and recorder are cleared before the recorder stops, so the stream and the
        // audio thread stop feeding it; stopAudioRecord joins the audio thread before r.stop().
        recording = false;
        recorder = null;
        stopAudioRecord();
        try {
            r.stop();
        } catch (RuntimeException e) {
            notifyError(e);
        }
        scanFile(recordPath);
        statusText = null;
        sendMessage(MainActivity.MSG_REFRESH);
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isLocked() {
        return isRecording();
    }

    public UsbDeviceManager.ColorFormat getColorFormat() {
        return colorFormat;
    }

    /**
     * The first of the planar and semi-planar layouts the H.264 encoder takes.
     */
    public UsbDeviceManager.ColorFormat getDefaultColorFormat() {
        // Returns whichever of the two layouts comes first in the encoder's own list; with
        // neither, or with no encoder, semi-planar is the default.
        MediaCodecInfo info = VideoEncoder.findEncoder();
        if (info != null) {
            for (int f : info.getCapabilitiesForType(VideoEncoder.MIME_VIDEO).colorFormats) {
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    return UsbDeviceManager.ColorFormat.YUV420P;
                } else if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return UsbDeviceManager.ColorFormat.YUV420SP;
                }
            }
        }
        return UsbDeviceManager.ColorFormat.YUV420SP;
    }

    public void setColorFormat(UsbDeviceManager.ColorFormat format) {
        colorFormat = format;
        saveSettings();
    }

    public String getSaveDirectory() {
        return saveDirectory;
    }

    public String getRecordDirectory() {
        return getSaveDirectory();
    }

    public void setSaveDirectory(String dir) {
        saveDirectory = dir;
    }

    /**
     * Frames handed to the activity since recording started.
     */
    public long getFrameCount() {
        return frameCount;
    }

    public boolean hasEnoughCapacity() {
        // Measured on the file system that holds the save directory.
        return new StatFs(saveDirectory).getAvailableBytes() > MIN_FREE_BYTES;
    }

    /**
     * The status text becomes the recording's elapsed time (m:ss).
     */
    public void updateRecordingTime() {
        if (recording) {
            // Whole seconds since startRecording. Example: 125 s gives 2:05; minutes are not
            // folded into hours, so 3725 s gives 62:05.
            long s = (System.currentTimeMillis() - recordStart) / 1000;
            statusText = String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        } else {
            statusText = null;
        }
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * A new file in dir named from the date and time; a number is added when the name is taken.
     */
    static File newFile(String dir, String ext) {
        // The mkdirs result is ignored; a missing directory only shows up when the file is
        // written.
        new File(dir).mkdirs();
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, base + ext);
        // Example: if base.mp4 is taken, base_1.mp4 is tried, then base_2.mp4. Nothing is created
        // here, so two calls in the same second, before either file exists, return the same name.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ext);
        }
        return file;
    }

    /**
     * Thermal frames are rendered here, so they are recorded here too.
     */
    private void recordFrame(byte[] rgb565) throws UsbException {
        // Called on the stream thread, for thermal frames only; with no recording running, the
        // frame is skipped.
        FrameRecorder r = recorder;
        if (r != null && r.writeFrame(rgb565, rgb565.length)) {
            r.flush();
        }
    }

    private void scanFile(String path) {
        CameraActionListener l = listener;
        if (l != null) {
            // Uses the listener's application context; with no listener, nothing is scanned.
            MediaScannerConnection.scanFile(l.getAppContext(), new String[] {path}, null, null);
        }
    }

    /**
     * Delivered directly on the calling thread, not through mainHandler.
     */
    private void sendMessage(int what) {
        CameraActionListener l = listener;
        if (l != null) {
            Message msg = Message.obtain();
            msg.what = what;
            l.onMessage(msg);
        }
    }

    // ---- Still picture ----

    private volatile boolean captureBusy;
    /**
     * Set after a still is written; getPicturePath throws until the first picture has been taken.
     */
    private File lastPicture;
    private boolean finishAfterPicture;
    /**
     * When set, every still goes to this name and overwrites the previous one; otherwise newFile
     * picks a fresh name.
     */
    private String pictureFileName;
    /**
     * When null, saveDirectory is used.
     */
    private String pictureFileDir;

    /**
     * Takes a still of the first camera and writes it as a JPEG: an MJPEG camera's own picture,
     * otherwise its decoded (or, thermal, rendered) frame compressed.
     */
    public void takePicture() {
        // Snapshots of devices and currentFormat, so a close during the call cannot swap them out
        // midway.
        UvcFunc[] devs = devices;
        UvcFunc.VideoFormat fmt = currentFormat;
        if (devs == null || fmt == null) {
            return;
        }
        boolean thermal = isThermalDevice();
        // Only an MJPEG stream from a non-thermal camera is written as it arrives; every other
        // frame goes through the RGB565 path in StillListener.
        boolean jpeg = fmt.getType() == UvcFunc.PayloadType.MJPEG && !thermal;
        // Set before the request. StillListener clears it on success or error, and a synchronous
        // failure clears it here.
        captureBusy = true;
        try {
            devs[0].prepareStillCapture(fmt.getWidth(), fmt.getHeight(), fmt.getWidth(), fmt.getHeight(),
                    !jpeg && !thermal, new StillListener(fmt, jpeg, thermal));
            devs[0].captureStill();
        } catch (UsbException e) {
            captureBusy = false;
            notifyError(e);
        }
    }

    private class StillListener implements UvcFunc.FrameListener {
        /**
         * The stream format captured at the request, so the picture keeps the size it asked for.
         */
        private final UvcFunc.VideoFormat fmt;
        private final boolean jpeg;
        private final boolean thermal;

        StillListener(UvcFunc.VideoFormat fmt, boolean jpeg, boolean thermal) {
            this.fmt = fmt;
            this.jpeg = jpeg;
            this.thermal = thermal;
        }

        @Override
        public void onFrame(UvcFunc.Frame buf) {
            // pictureFileDir, when set, overrides the save directory.
            String dir = pictureFileDir != null ? pictureFileDir : saveDirectory;
            new File(dir).mkdirs();
            File file = pictureFileName != null ? new File(dir, pictureFileName) : newFile(dir, ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    if (jpeg) {
                        out.write(buf.getData(), 0, buf.getLength());
                    } else {
                        int m = thermal ? ThermalCameraRenderer.MAGNIFY_FACTOR : 1;
                        byte[] rgb = buf.getData();
                        if (thermal) {
                            // The stream's thread renders into the same buffers.
                            synchronized (renderer) {
                                rgb = renderThermalFrame(buf).clone();
                            }
                        }
                        // One int per output pixel; thermal frames are MAGNIFY_FACTOR times larger
                        // in each direction.
                        int[] pixels = new int[fmt.getWidth() * m * fmt.getHeight() * m];
                        for (int i = 0; i < pixels.length; i++) {
                            // Each pixel is two little-endian bytes of RGB565, widened to
                            // ARGB_8888: red's and blue's 5 bits are shifted up 3 within their
                            // bytes, and green's 6 bits up 2. Example: bytes 0x1F, 0xF8 give p =
                            // 0xF81F, so red 0xF8, green 0, blue 0xF8, and the pixel is
                            // 0xFFF800F8.
                            int p = (rgb[2 * i] & 0xff) | ((rgb[2 * i + 1] & 0xff) << 8);
                            pixels[i] = 0xff000000 | ((p & 0xf800) << 8) | ((p & 0x7e0) << 5) | ((p & 0x1f) << 3);
                        }
                        // Compressed as JPEG at quality 95 straight into the open file.
                        Bitmap.createBitmap(pixels, fmt.getWidth() * m, fmt.getHeight() * m,
                                Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                } finally {
                    // The file is closed on every path, including a failed write.
                    out.close();
                }
            } catch (IOException e) {
                // A write failure goes through onError, which clears captureBusy and reports it;
                // no picture callback follows.
                onError(e);
                return;
            }
            // lastPicture changes and captureBusy clears only after the file is complete, and
            // before onPictureTaken.
            lastPicture = file;
            scanFile(file.getPath());
            captureBusy = false;
            CameraActionListener l = listener;
            if (l != null) {
                l.onPictureTaken();
            }
        }

        @Override
        public void onError(Throwable ex) {
            captureBusy = false;
            notifyError(ex);
        }
    }

    public boolean isCaptureBusy() {
        return captureBusy;
    }

    public File getLastPicture() {
        return lastPicture;
    }

    public String getPicturePath() {
        return lastPicture.getPath();
    }

    public boolean isFinishAfterPicture() {
        return finishAfterPicture;
    }

    public void setFinishAfterPicture(boolean b) {
        finishAfterPicture = b;
    }

    public void setPictureFileName(String name) {
        pictureFileName = name;
    }

    public void setPictureFileDir(String dir) {
        pictureFileDir = dir;
    }

    public void resetCapture() {
        captureBusy = false;
    }

    // ---- Delay / interval timer ----

    /**
     * Takes the frames of the delay mode, stamped with wall-clock milliseconds.
     */
    public interface FrameEncoder {
        void encode(byte[] data, int length, long timestampMs);
    }

    /**
     * On while delay mode runs; toggleDelayMode sets it on the calling thread before its worker
     * reopens the camera.
     */
    private volatile boolean delayMode;
    /**
     * Set together with delay mode; while it is set, deliver hands the listener raw frame copies.
     */
    private volatile boolean backgroundMode;
    /**
     * Requested from the stream at the next open; off in delay mode and during VarCam, so the
     * frames stay MJPEG.
     */
    private boolean decoding = true;
    /**
     * Cleared on the main thread each time a delay toggle finishes.
     */
    private boolean processing;
    private boolean delayEnabled;
    private int delaySeconds = 1;
    /**
     * Replaced at each start of delay mode and nulled by endDelayMode; each encoder writes only to
     * the buffer created with it.
     */
    private volatile FrameEncoder encoder;
    private volatile FrameBuffer frameBuffer;

    public boolean isDelayMode() {
        return delayMode;
    }

    public boolean isDelayRunning() {
        return isDelayMode();
    }

    public boolean isIntervalMode() {
        return false;
    }

    /**
     * Switches the delay mode on a worker thread. On, the camera is reopened undecoded and its
     * MJPEG frames wait in the frame buffer for the activity's render thread; off, it is reopened
     * decoded for the live preview. onCaptureStarted follows either way, processing cleared.
     */
    public void toggleDelayMode() {
        final CameraActionListener l = listener;
        final boolean on = !delayMode;
        // Turning delay mode off ends it on the calling thread first, so onCaptureStopped comes
        // before the reopen.
        if (!on) {
            endDelayMode();
        }
        delayMode = on;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (openLock) {
                    try {
                        closeDevices();
                        if (on) {
                            // The buffer and encoder are set up before the reopen, so the first
                            // frames find them; the encoder holds its own buffer reference, not
                            // the field.
                            final FrameBuffer buffer = new FrameBuffer();
                            frameBuffer = buffer;
                            encoder = new FrameEncoder() {
                                @Override
                                public void encode(byte[] data, int length, long timestampMs) {
                                    buffer.add(new Frame(data, length, timestampMs));
                                }
                            };
                            backgroundMode = true;
                            decoding = false;
                        }
                        // Reopened on every path: undecoded in delay mode, and decoded after
                        // endDelayMode has restored decoding.
                        openDevices(true);
                    } catch (Exception e) {
                        closeDevices();
                        notifyError(e);
                    } finally {
                        busy = false;
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processing = false;
                        l.onCaptureStarted();
                    }
                });
            }
        }).start();
    }

    /**
     * Only clears state and tells the listener; the cameras are not reopened here, because
     * toggleDelayMode and stop() do what follows.
     */
    private void endDelayMode() {
        delayMode = false;
        backgroundMode = false;
        encoder = null;
        frameBuffer = null;
        decoding = true;
        CameraActionListener l = listener;
        if (l != null) {
            l.onCaptureStopped();
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean b) {
        processing = b;
    }

    public boolean isDelayEnabled() {
        return delayEnabled;
    }

    public void setDelayEnabled(boolean b) {
        delayEnabled = b;
    }

    public boolean hasDelayRecord() {
        return isDelayEnabled();
    }

    public void setDelay(int seconds) {
        delaySeconds = seconds;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public FrameEncoder getEncoder() {
        return encoder;
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }

    /**
     * Also the mode passed to decodeJpeg for the VarCam preview.
     */
    public int getDecodeMode() {
        return renderer.getDeviceMode();
    }

    public long getDecodeFlags() {
        return renderer.getDecodeFlags();
    }

    // ---- Sound / UAC / AudioRecord ----

    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Candidate microphone rates; getSampleRates keeps those AudioRecord accepts for mono 16-bit.
     */
    private static final int[] SAMPLE_RATES = {8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000};

    private boolean soundRecording;
    private boolean noiseReduction;
    /**
     * In Hz; prepareAudioRecord uses it for every capture, whether UAC or microphone.
     */
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * Non-null while capturing; the reader thread runs only as long as this field still holds its
     * own record.
     */
    private volatile AudioRecord audioRecord;
    private NoiseSuppressor noiseSuppressor;
    /**
     * The reader thread of the current capture, joined in stopAudioRecord.
     */
    private Thread audioThread;
    /**
     * True only while the capture runs on the camera's USB input; cleared whenever the capture
     * stops.
     */
    private boolean uacInStream;

    /**
     * The camera's USB audio or the phone's microphone may be recorded.
     */
    public boolean isSoundAvailable() {
        // True when the camera has a USB audio interface or the app holds RECORD_AUDIO.
        CameraActionListener l = listener;
        return isUacDevice() || (l != null && l.getAppContext().checkCallingOrSelfPermission(
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isSoundRecording() {
        return soundRecording;
    }

    public void setSoundRecording(boolean b) {
        soundRecording = b;
        saveSettings();
    }

    public boolean isRecordSoundEnabled() {
        return isSoundRecording();
    }

    public boolean isStreamSoundEnabled() {
        return isRtspSoundEnabled();
    }

    public boolean isNoiseReduction() {
        return noiseReduction;
    }

    public void setNoiseReduction(boolean b) {
        noiseReduction = b;
    }

    /**
     * The rates of the camera's USB audio input, or those the microphone takes.
     */
    public Set<String> getSampleRates() {
        // A TreeSet of strings sorts by text, not by number: 8000, 44100 and 48000 come out as
        // 44100, 48000, 8000.
        Set<String> rates = new TreeSet<String>();
        AudioDeviceInfo uac = findUacInput(0);
        // The USB input's own rates win when it lists any; an empty list falls back to the
        // microphone test.
        if (uac != null && uac.getSampleRates().length > 0) {
            for (int rate : uac.getSampleRates()) {
                rates.add(String.valueOf(rate));
            }
        } else {
            for (int rate : SAMPLE_RATES) {
                // AudioRecord.getMinBufferSize returns a negative error code for a rate it cannot
                // take, so only positive sizes count.
                if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) > 0) {
                    rates.add(String.valueOf(rate));
                }
            }
        }
        return rates;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    /**
     * The open camera has a USB audio function.
     */
    public boolean isUacDevice() {
        // Looks for an audio-class interface on the first camera; false when none is open.
        android.hardware.usb.UsbDevice dev = getUsbDevice();
        if (dev != null) {
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUacInStreamRunning() {
        return uacInStream && audioRecord != null;
    }

    /**
     * Records from the index-th USB audio input the system offers for the camera.
     */
    public boolean startUacInStream(int index) throws UsbException {
        // The record is still built with the microphone source; setPreferredDevice then routes it
        // to the USB input.
        AudioDeviceInfo uac = findUacInput(index);
        if (uac == null) {
            return false;
        }
        prepareAudioRecord();
        audioRecord.setPreferredDevice(uac);
        startAudioRecord();
        uacInStream = true;
        return true;
    }

    private AudioDeviceInfo findUacInput(int index) {
        CameraActionListener l = listener;
        // AudioDeviceInfo and getDevices need API 23 (M), so older systems, and cameras without
        // audio, get null.
        if (l == null || !isUacDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        AudioManager am = (AudioManager) l.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo info : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            // index counts USB inputs only, since the post-decrement runs only for TYPE_USB_DEVICE
            // entries. Example: with index 1, the first USB input is passed over (1 becomes 0) and
            // the second is returned.
            if (info.getType() == AudioDeviceInfo.TYPE_USB_DEVICE && index-- == 0) {
                return info;
            }
        }
        return null;
    }

    public boolean isAudioRecordRunning() {
        return audioRecord != null;
    }

    /**
     * 16-bit mono at the sample rate set, noise-suppressed when noise reduction is on.
     */
    public void prepareAudioRecord() {
        // Any running capture is stopped first, so at most one AudioRecord exists at a time.
        stopAudioRecord();
        int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is twice the larger of the minimum size and 4096 bytes. Example: a minimum of
        // 3584 gives 8192, and a negative error code also gives 8192.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096) * 2);
        if (noiseReduction && NoiseSuppressor.isAvailable()) {
            // Attached to this record's session; create may return null, in which case the capture
            // runs unsuppressed.
            noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
    }

    /**
     * Starts the microphone; a reader thread passes the sound to the recording while one runs.
     */
    public void startAudioRecord() {
        // prepareAudioRecord must run first; with no record, this throws.
        final AudioRecord rec = audioRecord;
        rec.startRecording();
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                // Ends once stopAudioRecord, or a new prepare, has replaced the field; stopping
                // the record makes a blocked read return.
                while (audioRecord == rec) {
                    int n = rec.read(buf, 0, buf.length);
                    FrameRecorder r = recorder;
                    // Sound is read even when nothing is recording and is then dropped; only an
                    // active recording's encoder gets it.
                    if (n > 0 && r != null) {
                        r.getEncoder().encodeAudio(buf, n);
                    }
                }
            }
        });
        audioThread.start();
    }

    private void stopAudioRecord() {
        AudioRecord rec = audioRecord;
        if (rec == null) {
            return;
        }
        // The order matters: the field is nulled so the reader loop ends, the record stops so a
        // blocked read returns, the thread is joined, and only then is the record released, so it
        // is never released while being read.
        audioRecord = null;
        uacInStream = false;
        rec.stop();
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            logError("audio", e);
        }
        rec.release();
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    /**
     * The microphone is kept only while sound is recorded or streamed.
     */
    public void startOutput() throws UsbException {
        // Stops the capture when neither recording nor RTSP streaming wants sound; otherwise it is
        // left running.
        if (!soundRecording && !isStreamSoundEnabled()) {
            stopAudioRecord();
        }
    }

    // ---- Live / VarCam / network live ----

    private boolean varcamNetwork;
    /**
     * True from startLive until its worker has connected or failed.
     */
    private volatile boolean liveConnecting;
    /**
     * Non-null while a VarCam session runs; while it is set, deliver routes frames through
     * sendLiveFrame.
     */
    private volatile VarCamSender varCamSender;
    /**
     * The stream index whose frames are sent; compared with StreamListener's index.
     */
    private int liveCameraId;
    private String liveServerAddress;

    /**
     * A VarCam or RTSP session is running.
     */
    public boolean isLiveStreaming() {
        return varCamSender != null || rtspServer != null;
    }

    /**
     * The VarCam sender is connecting to the server.
     */
    public boolean isLiveConnecting() {
        return liveConnecting;
    }

    public boolean hasVarCam() {
        return isVarcamNetwork();
    }

    public boolean isVarCamEnabled() {
        return isVarcamNetwork();
    }

    public boolean isVarcamNetwork() {
        return varcamNetwork;
    }

    public void setVarcamNetwork(boolean b) {
        varcamNetwork = b;
    }

    public boolean isVarCamRunning() {
        return varCamSender != null;
    }

    /**
     * Connects to the VarCam server on a worker thread, then reopens the camera undecoded so its
     * MJPEG frames can be sent; a failed connection is reported through onError.
     */
    public void startLive(final String serverAddress, int cameraId) {
        liveServerAddress = serverAddress;
        liveCameraId = cameraId;
        // The address is saved before the connection is tried, whether or not it succeeds.
        saveSettings();
        liveConnecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built before the camera is touched, so on failure the running preview stays
                    // and the error is reported.
                    VarCamSender sender = new VarCamSender(serverAddress);
                    // closeDevice raises closeCount before openDevice takes its snapshot, so the
                    // reopen is not dropped. decoding and the sender are set in between, so the
                    // new stream starts undecoded and routes through sendLiveFrame.
                    closeDevice();
                    decoding = false;
                    varCamSender = sender;
                    openDevice(true);
                } catch (IOException e) {
                    notifyError(e);
                } finally {
                    liveConnecting = false;
                }
            }
        }).start();
    }

    /**
     * Ends the VarCam session and, unless the camera is stopping, reopens the decoded preview.
     */
    public void stopLive() {
        VarCamSender sender = varCamSender;
        if (sender == null) {
            return;
        }
        sender.close();
        // While stopping, stop() closes the cameras itself, so only the state is reset here.
        if (stopping) {
            varCamSender = null;
            decoding = true;
            return;
        }
        // The camera is closed before the state resets, then reopens decoded through a new open
        // worker.
        closeDevice();
        varCamSender = null;
        decoding = true;
        openDevice(true);
    }

    /**
     * Sends an undecoded frame of the live camera to the VarCam server and returns the frame
     * decoded for the preview. A failed send ends the session on the main thread and is reported.
     */
    private byte[] sendLiveFrame(UvcFunc.Frame buf, int index) throws UsbException {
        final VarCamSender sender = varCamSender;
        // Only the live camera's frames are sent; every stream's frame is still decoded below.
        if (sender != null && index == liveCameraId) {
            try {
                sender.send(buf.getData(), buf.getLength());
            } catch (final IOException e) {
                // The failure is handled on the main thread; the sender check there keeps several
                // failed frames from stopping the session more than once.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (varCamSender == sender) {
                            stopLive();
                            listener.onError(e);
                        }
                    }
                });
            }
        }
        UvcFunc.VideoFormat fmt = currentFormat;
        // Two bytes per pixel for RGB565: 640x480 needs 614400 bytes, allocated anew for each
        // frame.
        byte[] rgb = new byte[fmt.getWidth() * fmt.getHeight() * 2];
        UsbConfig.decodeJpeg(fmt.getWidth(), fmt.getHeight(), buf.getLength(), buf.getData(),
                fmt.getWidth(), getDecodeMode(), getDecodeFlags(), rgb, null);
        return rgb;
    }

    public void stopVarCam() {
        stopLive();
    }

    public String getLiveServerAddress() {
        return liveServerAddress;
    }

    public boolean isNetworkLiveEnabled() {
        return isRtspNetwork();
    }

    /**
     * Starts the RTSP server on the configured port, bitrate and sound.
     */
    public void startNetworkLive() {
        // Built with the current port, bitrate and sound flag; on failure the error is reported
        // and rtspServer stays as it was.
        try {
            rtspServer = new RtspServer(rtspPort, rtspBitrate, rtspSoundEnabled);
        } catch (IOException e) {
            notifyError(e);
        }
    }

    public void stopNetworkLive() {
        RtspServer server = rtspServer;
        if (server != null) {
            rtspServer = null;
            server.close();
        }
    }

    // ---- RTSP settings ----

    private boolean rtspNetwork;
    /**
     * Non-null while the server runs; cleared before close(), so isLiveStreaming turns false
     * first.
     */
    private volatile RtspServer rtspServer;
    /**
     * The defaults, 2000000 bits per second and port 11039, match those in loadSettings.
     */
    private int rtspBitrate = 2000000;
    private int rtspPort = 11039;
    private boolean rtspSoundEnabled;

    public boolean hasRtsp() {
        return isRtspNetwork();
    }

    public boolean isRtspNetwork() {
        return rtspNetwork;
    }

    public void setRtspNetwork(boolean b) {
        rtspNetwork = b;
    }

    /**
     * The RTSP server starts at once, so it has no starting phase.
     */
    public boolean isRtspRunning() {
        return false;
    }

    /**
     * A running server is started again with the changed port, bitrate or sound.
     */
    public void restartRtsp() {
        // Settings changed while no server runs take effect at the next startNetworkLive.
        if (rtspServer != null) {
            stopNetworkLive();
            startNetworkLive();
        }
    }

    public int getRtspBitrate() {
        return rtspBitrate;
    }

    public void setRtspBitrate(int bps) {
        rtspBitrate = bps;
        saveSettings();
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public void setRtspPort(int port) {
        rtspPort = port;
        saveSettings();
    }

    public boolean isRtspSoundEnabled() {
        return rtspSoundEnabled;
    }

    public void setRtspSoundEnabled(boolean b) {
        rtspSoundEnabled = b;
        saveSettings();
    }

    // ---- OWLIFT thermal settings (ThermalCameraRenderer) ----

    private ThermalCameraRenderer renderer = new ThermalCameraRenderer();

    private boolean isThermalDevice() {
        // Decided from the first camera's product id alone; with no camera open, the id is 0.
        int pid = getProductId();
        return pid == ThermalCameraRenderer.PID_9608 || pid == ThermalCameraRenderer.PID_8960
                || pid == ThermalCameraRenderer.PID_8961 || pid == ThermalCameraRenderer.PID_8962
                || pid == ThermalCameraRenderer.PID_8992;
    }

    /**
     * The format of the last thermal stream started; renderThermalFrame sizes every frame by it.
     */
    private UvcFunc.StreamFormat thermalFormat;

    /**
     * Before a thermal stream starts: the device gets the decode type's flags, the point marker
     * starts at the centre and the preview gets the magnified size.
     */
    private void startThermalPreview(UvcFunc fn, UvcFunc.StreamFormat fmt) {
        thermalFormat = fmt;
        fn.setFlags(renderer.getDecodeFlags());
        // Example: a 160x120 stream puts the marker at 80, 60, in stream coordinates, not
        // magnified ones.
        renderer.setPointCoords(fmt.getWidth() / 2, fmt.getHeight() / 2);
        int w = fmt.getWidth() * ThermalCameraRenderer.MAGNIFY_FACTOR;
        int h = fmt.getHeight() * ThermalCameraRenderer.MAGNIFY_FACTOR;
        // Reported here because openDevices skips onImageSize for thermal cameras.
        listener.onImageSize(w, h, w, h);
    }

    private byte[] renderThermalFrame(UvcFunc.Frame buf) {
        UvcFunc.StreamFormat fmt = thermalFormat;
        int w = fmt.getWidth();
        int h = fmt.getHeight();
        synchronized (renderer) {
            // Only the valid bytes are copied in; the renderer's lock is shared with
            // StillListener, which reads the result under it.
            return renderer.renderFrame(Arrays.copyOf(buf.getData(), buf.getLength()), w, h,
                    w * ThermalCameraRenderer.MAGNIFY_FACTOR, h * ThermalCameraRenderer.MAGNIFY_FACTOR);
        }
    }

    public DecodeType getDecodeType() {
        return renderer.getDecodeType();
    }

    public void setDecodeType(DecodeType type) {
        UvcFunc[] devs = devices;
        // With no camera open, only the renderer changes; the device gets its flags at the next
        // open, through startThermalPreview.
        renderer.applyDecodeType(type, devs == null ? null : devs[0]);
        saveSettings();
    }

    public int getRangeMinTemp() {
        return renderer.getMinTemp();
    }

    public void setRangeMinTemp(int t) {
        renderer.setMinTemp(t);
        saveSettings();
    }

    public int getRangeMaxTemp() {
        return renderer.getMaxTemp();
    }

    public void setRangeMaxTemp(int t) {
        renderer.setMaxTemp(t);
        saveSettings();
    }

    public int getMinTempRaw() {
        return getRangeMinTemp();
    }

    public int getMaxTempRaw() {
        return getRangeMaxTemp();
    }

    public int getTempUnit() {
        return renderer.getTempUnit();
    }

    public void setTempUnit(int unit) {
        renderer.setTempUnit(unit);
        saveSettings();
    }

    public boolean isTempIndicatorEnabled(int type) {
        return renderer.isOverlayEnabled(type);
    }

    public void setTempIndicatorEnabled(int type, boolean b) {
        renderer.setOverlayEnabled(type, b);
        saveSettings();
    }

    public boolean isDateDisplayed() {
        return renderer.isDateEnabled();
    }

    public void setDateDisplayed(boolean b) {
        renderer.setDateEnabled(b);
        saveSettings();
    }

    public double getEmissivity() {
        return renderer.getEmissivity();
    }

    public void setEmissivity(double e) {
        renderer.setEmissivity(e);
        saveSettings();
    }

    private void loadThermalSettings() {
        // Each key falls back to the renderer's current value, so a first run keeps the renderer's
        // defaults.
        renderer.setDecodeType(prefs.getInt("thermal_decode_type", renderer.getDecodeType().getValue()));
        int min = prefs.getInt("thermal_min", renderer.getMinTemp());
        int max = prefs.getInt("thermal_max", renderer.getMaxTemp());
        // The renderer keeps min < max at each step.
        renderer.setMaxTemp(Math.max(max, renderer.getMaxTemp()));
        renderer.setMinTemp(min);
        renderer.setMaxTemp(max);
        renderer.setTempUnit(prefs.getInt("thermal_unit", renderer.getTempUnit()));
        // Marker types are taken as the consecutive ints from MARKER_HIGHEST to MARKER_CENTER,
        // with one key each.
        for (int i = ThermalCameraRenderer.MARKER_HIGHEST; i <= ThermalCameraRenderer.MARKER_CENTER; i++) {
            renderer.setOverlayEnabled(i, prefs.getBoolean("thermal_marker_" + i, false));
        }
        renderer.setDateEnabled(prefs.getBoolean("thermal_date", false));
        // Emissivity is kept as a string because preferences hold no double; a malformed value
        // throws NumberFormatException.
        renderer.setEmissivity(Double.parseDouble(
                prefs.getString("thermal_emissivity", String.valueOf(renderer.getEmissivity()))));
    }

    private void saveThermalSettings() {
        // Written with apply(), so the values reach storage asynchronously; saveSettings calls
        // this after its own write.
        SharedPreferences.Editor e = prefs.edit()
                .putInt("thermal_decode_type", renderer.getDecodeType().getValue())
                .putInt("thermal_min", renderer.getMinTemp())
                .putInt("thermal_max", renderer.getMaxTemp())
                .putInt("thermal_unit", renderer.getTempUnit())
                .putBoolean("thermal_date", renderer.isDateEnabled())
                .putString("thermal_emissivity", String.valueOf(renderer.getEmissivity()));
        for (int i = ThermalCameraRenderer.MARKER_HIGHEST; i <= ThermalCameraRenderer.MARKER_CENTER; i++) {
            e.putBoolean("thermal_marker_" + i, renderer.isOverlayEnabled(i));
        }
        e.apply();
    }

    // ---- Camera-terminal settings dialog ----

    /**
     * Lists the settable controls of the camera's input terminal and processing unit in the
     * camterm container, one label and seek bar each; with init the seek bars write to the
     * camera as they move. Without init only the values are read again.
     */
    public void setupCamTermView(View root, boolean init) throws UsbException {
        ViewGroup group = (ViewGroup) root.findViewById(R.id.camterm);
        if (init) {
            int pos = 0;
            for (final UvcFunc.Control c : getCamTermControls()) {
                TextView label = new TextView(root.getContext());
                label.setText(c.getId().toString());
                // Labels and bars are inserted in pairs from position 0, ahead of whatever the
                // container already holds.
                group.addView(label, pos++);
                SeekBar bar = new SeekBar(root.getContext());
                bar.setTag(c);
                // The bar counts steps from the minimum. Example: a range of -64..64 with step 1
                // gives a maximum of 128; value 0 shows as 64, and progress 10 writes -54.
                bar.setMax((int) ((c.getMaximum() - c.getMinimum()) / controlStep(c)));
                bar.setProgress((int) ((c.readValue() - c.getMinimum()) / controlStep(c)));
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only moves made by the user write to the camera, so setProgress in the
                        // refresh path does not echo back.
                        if (fromUser) {
                            try {
                                c.setValue(c.getMinimum() + progress * controlStep(c));
                            } catch (UsbException e) {
                                notifyError(e);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                group.addView(bar, pos++);
            }
        } else {
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                // Bars are found by their Control tag; labels have no tag and are skipped.
                if (v.getTag() instanceof UvcFunc.Control) {
                    UvcFunc.Control c = (UvcFunc.Control) v.getTag();
                    ((SeekBar) v).setProgress((int) ((c.readValue() - c.getMinimum()) / controlStep(c)));
                }
            }
        }
    }

    /**
     * Stores the current control values for this camera model; they are set again at each open.
     */
    public void saveCamTerm() throws UsbException {
        // Needs an open camera. The keys name the vendor, product and control, so cameras of the
        // same model share values.
        SharedPreferences.Editor editor = prefs.edit();
        for (UvcFunc.Control c : getCamTermControls()) {
            editor.putLong(camTermKey(devices[0], c), c.readValue());
        }
        editor.apply();
    }

    /**
     * The defaults are written to the camera only; the saved values return at the next open unless
     * saveCamTerm runs again.
     */
    public void resetCamTerm() throws UsbException {
        for (UvcFunc.Control c : getCamTermControls()) {
            c.setValue(c.getDefaultValue());
        }
    }

    private List<UvcFunc.Control> getCamTermControls() {
        // devices must not be null; every caller needs an open camera.
        return getCamTermControls(devices[0]);
    }

    private static List<UvcFunc.Control> getCamTermControls(UvcFunc fn) {
        List<UvcFunc.Control> list = new ArrayList<UvcFunc.Control>();
        UvcFunc.VideoUnit[] units = {fn.getInputTerminal(), fn.getProcessingUnit()};
        for (UvcFunc.VideoUnit unit : units) {
            if (unit == null) {
                continue;
            }
            for (UvcFunc.Control c : unit.getControls()) {
                // Keeps only controls that have an id, can be read and written, and span more than
                // one value.
                if (c.getId() != null && c.isGetSupported() && c.isSetSupported()
                        && c.getMaximum() > c.getMinimum()) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    private void restoreCamTerm(UvcFunc fn) throws UsbException {
        // A restored value can make another control writable (FOCUS_AUTO off frees FOCUS_ABSOLUTE),
        // so the list is taken again until it holds no control that was not restored yet.
        List<UvcFunc.Control> done = new ArrayList<UvcFunc.Control>();
        // Controls with no saved value keep what the camera has. The loop relies on a fresh list's
        // controls being equal to those already in done; each pass moves every pending control
        // into done, so it ends once a pass finds nothing new.
        List<UvcFunc.Control> pending = getCamTermControls(fn);
        while (!pending.isEmpty()) {
            for (UvcFunc.Control c : pending) {
                String key = camTermKey(fn, c);
                if (prefs.contains(key)) {
                    c.setValue(prefs.getLong(key, c.getDefaultValue()));
                }
            }
            done.addAll(pending);
            pending = getCamTermControls(fn);
            pending.removeAll(done);
        }
    }

    private static long controlStep(UvcFunc.Control c) {
        // A step of 0 or less counts as 1, so the seek-bar arithmetic never divides by zero.
        return Math.max(c.getStep(), 1);
    }

    private static String camTermKey(UvcFunc fn, UvcFunc.Control c) {
        // Example: vendor 1, product 2 and a control whose id prints as ZOOM_ABSOLUTE give
        // camterm_1_2_ZOOM_ABSOLUTE.
        return "camterm_" + fn.getDevice().getVendorId() + "_" + fn.getDevice().getProductId()
                + "_" + c.getId();
    }

    // ---- Flip / mirror / zoom / autofocus / conversion gain / scan / stabilization / face ----

    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Scan range and adjacent scan, numbered as setScanRange documents; sent to the camera only
     * when set, not at open.
     */
    private int scanRange;
    private int adjacentScan;
    private boolean stabilizationEnabled;
    private boolean faceDetectionEnabled;

    /**
     * Mirroring of the stream spec (UsbDeviceManager), offered when the spec is enabled.
     */
    public boolean isMirrorSupported() {
        // A failed read counts as unsupported rather than as an error.
        try {
            return manager != null && manager.readStreamSpec().isEnabled();
        } catch (UsbException e) {
            return false;
        }
    }

    public boolean isMirrored() {
        try {
            return manager != null && manager.readStreamSpec().isMirrored();
        } catch (UsbException e) {
            return false;
        }
    }

    public void setMirrored(boolean b) throws UsbException {
        // Needs a manager. The whole spec is read, changed and written back, so its other fields
        // stay as they were.
        UsbDeviceManager.StreamSpec spec = manager.readStreamSpec();
        spec.setMirrored(b);
        manager.applyStreamSpec(spec);
    }

    public boolean isFlipSupported() {
        return isOpened();
    }

    public boolean isFlipped() {
        return flipHorizontal;
    }

    public void setFlipped(boolean b) {
        setFlip(b, flipVertical);
    }

    public boolean isFlipHorizontal() {
        return isFlipped();
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setFlip(boolean horizontal, boolean vertical) {
        // Stored for the next open as well as applied to every running stream, then saved.
        flipHorizontal = horizontal;
        flipVertical = vertical;
        UvcFunc[] devs = devices;
        if (devs != null) {
            for (UvcFunc d : devs) {
                d.setFlipHorizontal(horizontal);
                d.setFlipVertical(vertical);
            }
        }
        saveSettings();
    }

    public boolean isZoomSupported() {
        return getZoomControl() != null;
    }

    /**
     * One zoom step in or out, within the control's range.
     */
    public void zoom(boolean in) {
        UvcFunc.Control c = getZoomControl();
        if (c == null) {
            return;
        }
        try {
            // Moves by one step, then clamps. Example: with range 100..500 and step 10, zooming in
            // from 495 gives 505, which is written as 500.
            long value = c.readValue() + (in ? controlStep(c) : -controlStep(c));
            c.setValue(Math.max(c.getMinimum(), Math.min(c.getMaximum(), value)));
        } catch (UsbException e) {
            // A failed zoom is only logged, not shown.
            logError("zoom", e);
        }
    }

    private UvcFunc.Control getZoomControl() {
        UvcFunc[] devs = devices;
        // Zoom is looked for on the first stream's input terminal only.
        UvcFunc.VideoUnit unit = devs == null ? null : devs[0].getInputTerminal();
        return unit == null ? null : unit.findControl(UvcFunc.CameraControl.ZOOM_ABSOLUTE);
    }

    public boolean supportsAutoFocus() {
        UvcFunc[] devs = devices;
        return devs != null && devs[0].hasAutoFocus();
    }

    public void triggerAutoFocus() throws UsbException {
        // Needs an open camera.
        devices[0].setAutoFocus(true);
    }

    public boolean supportsConversionGain() {
        UvcFunc[] devs = devices;
        return devs != null && devs[0].hasGainControl();
    }

    /**
     * 0 low, 1 high, 2 none.
     */
    public int getConversionGain() {
        UvcFunc[] devs = devices;
        if (devs == null) {
            // 2, the none value, also stands for no open camera.
            return 2;
        }
        switch (devs[0].getConversionGain()) {
            case CONVERSIONGAIN_LOW:
                return 0;
            case CONVERSIONGAIN_HIGH:
                return 1;
            default:
                return 2;
        }
    }

    public int getConversionType() {
        return getConversionGain();
    }

    public void setConversionGain(int gain) {
        // Any value other than 0 or 1 selects none; needs an open camera.
        devices[0].setConversionGain(gain == 0 ? UvcFunc.ConversionGain.CONVERSIONGAIN_LOW
                : gain == 1 ? UvcFunc.ConversionGain.CONVERSIONGAIN_HIGH
                : UvcFunc.ConversionGain.CONVERSIONGAIN_NONE);
    }

    public boolean hasExtendedSettings() {
        UvcFunc[] devs = devices;
        return devs != null && devs[0].hasFaceDetection();
    }

    public boolean hasCameraSettings() {
        return hasExtendedSettings();
    }

    public int getScanRange() {
        return scanRange;
    }

    /**
     * Scan range (0 inf, 1 ent, 2 macro) and adjacent scan (0 off, 1 on, 2 auto) go to the
     * camera's face scan range.
     */
    public void setScanRange(int range) {
        // Not saved here; the values reach the preferences with the next saveSettings call from
        // any setter.
        scanRange = range;
        applyScanRange();
    }

    public int getAdjacentScan() {
        return adjacentScan;
    }

    public void setAdjacentScan(int scan) {
        adjacentScan = scan;
        applyScanRange();
    }

    private void applyScanRange() {
        // Sent only to the first stream, and only while open; a value changed while closed is not
        // sent at the next open.
        UvcFunc[] devs = devices;
        if (devs != null) {
            devs[0].setFaceScanRange(scanRange, adjacentScan);
        }
    }

    public boolean isStabilizationEnabled() {
        return stabilizationEnabled;
    }

    public boolean isStabilizationOn() {
        return isStabilizationEnabled();
    }

    public void setStabilizationEnabled(boolean b) {
        // Only stored; nothing here sends it to the camera.
        stabilizationEnabled = b;
    }

    /**
     * UvcFunc has no stabilization control; the setting is only kept.
     */
    public void applyStabilization(boolean b) {
    }

    public boolean isFaceDetectionEnabled() {
        return faceDetectionEnabled;
    }

    public boolean isFaceDetectionOn() {
        return isFaceDetectionEnabled();
    }

    public void setFaceDetectionEnabled(boolean b) {
        faceDetectionEnabled = b;
    }

    public void applyFaceDetection(boolean b) {
        UvcFunc[] devs = devices;
        // A closed camera, or one without face detection, is left alone.
        if (devs == null || !devs[0].hasFaceDetection()) {
            return;
        }
        if (b) {
            devs[0].startFaceDetection(false);
        } else {
            devs[0].stopFaceDetection(false);
        }
        try {
            // A failure to change the face display is only logged, after detection has already
            // been switched.
            devs[0].setFaceDisplay(b);
        } catch (UsbException e) {
            logError("face display", e);
        }
    }

    // ---- Full screen / dual screen / camera switch / menu type ----

    private boolean fullScreen;
    /**
     * Read at the next open; a second camera opens only when at least two are listed.
     */
    private boolean dualScreen;
    private boolean dualScreenSwitching;
    /**
     * While set, every open advances cameraIndex by one.
     */
    private boolean cameraSwitching;
    private int menuType;

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean b) {
        fullScreen = b;
        saveSettings();
    }

    public boolean isFullScreenBlocked() {
        return false;
    }

    public boolean isDualScreen() {
        return dualScreen;
    }

    public void setDualScreen(boolean b) {
        dualScreen = b;
    }

    public boolean isDualScreenSwitching() {
        return dualScreenSwitching;
    }

    public void setDualScreenSwitching(boolean b) {
        dualScreenSwitching = b;
    }

    /**
     * The number of streams running.
     */
    public int getStreamCount() {
        // 0 while closed, otherwise 1, or 2 in dual screen.
        UvcFunc[] devs = devices;
        return devs == null ? 0 : devs.length;
    }

    public boolean isCameraSwitching() {
        return cameraSwitching;
    }

    public void setCameraSwitching(boolean b) {
        cameraSwitching = b;
    }

    public int getMenuType() {
        return menuType;
    }

    public void setMenuType(int type) {
        menuType = type;
        saveSettings();
    }

    // ---- Touch / tap ----

    public boolean isTouchPointEnabled() {
        return isThermalDevice();
    }

    public boolean isDoubleTapEnabled() {
        return isTouchPointEnabled();
    }

    public void setTouchPoint(int x, int y) {
        // Uses the same coordinate space as the centre that startThermalPreview sets: the stream's
        // size, not the magnified one.
        renderer.setPointCoords(x, y);
    }

    public int getImageWidth() {
        // 0 while closed.
        UvcFunc.VideoFormat fmt = currentFormat;
        return fmt == null ? 0 : fmt.getWidth();
    }

    public int getImageHeight() {
        UvcFunc.VideoFormat fmt = currentFormat;
        return fmt == null ? 0 : fmt.getHeight();
    }

    public boolean isTapActionEnabled() {
        return false;
    }

    public void performTapAction() {
    }

    // ---- Trial / licence / billing ----

    private boolean regular;
    /**
     * Set by setInventoryLoaded and reported by hasTrialLeft.
     */
    private boolean inventoryLoaded;
    private long startTime;

    public boolean isRegular() {
        return regular;
    }

    /**
     * Set from the store's answer at every start; never stored, so no setting can grant it.
     */
    public void setRegular(boolean b) {
        regular = b;
    }

    public boolean isLicensed() {
        return isRegular();
    }

    public void setInventoryLoaded(boolean b) {
        inventoryLoaded = b;
    }

    /**
     * The store has answered, so the purchase can be offered.
     */
    public boolean hasTrialLeft() {
        return inventoryLoaded;
    }

    /**
     * Until the regular product is bought and verified, the app runs as a trial: 60 seconds
     * from getStartTime, without full screen.
     */
    public boolean isTrial() {
        return !regular;
    }

    public boolean isTrialMode() {
        return isTrial();
    }

    public void markStarted() {
        // Only the first call in the process sets the time, so reopening the activity does not
        // restart it.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean login(String id, String password) {
        return false;
    }

    // ---- Settings persistence / app info ----

    private static final String PREFS_NAME = "camera";
    /**
     * Kept out of loadSettings and saveSettings, so only isFirstStart touches it.
     */
    private static final String KEY_FIRST_START = "first_start";

    /**
     * null until getPrefs first runs; saveSettings does nothing before then.
     */
    private SharedPreferences prefs;
    private int titleId = R.string.app_name;

    private SharedPreferences getPrefs(Context context) {
        // Loaded once; later contexts neither reload nor replace the preferences.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            loadSettings();
        }
        return prefs;
    }

    private void loadSettings() {
        // The defaults match the field initialisers. applyFormat runs last, so formatType and size
        // follow the loaded id.
        formatId = prefs.getInt("format_id", R.id.menu_mjpeg_vga3);
        payloadType = prefs.getInt("payload", PAYLOAD_MJPEG);
        framerate = prefs.getInt("framerate", 30);
        flipHorizontal = prefs.getBoolean("flip_h", false);
        flipVertical = prefs.getBoolean("flip_v", false);
        scanRange = prefs.getInt("scan_range", 0);
        adjacentScan = prefs.getInt("adjacent_scan", 0);
        stabilizationEnabled = prefs.getBoolean("stabilization", false);
        faceDetectionEnabled = prefs.getBoolean("face_detection", false);
        fullScreen = prefs.getBoolean("full_screen", false);
        menuType = prefs.getInt("menu_type", 0);
        delayEnabled = prefs.getBoolean("delay_enabled", false);
        delaySeconds = prefs.getInt("delay_seconds", 1);
        varcamNetwork = prefs.getBoolean("varcam_network", false);
        rtspNetwork = prefs.getBoolean("rtsp_network", false);
        rtspBitrate = prefs.getInt("rtsp_bitrate", 2000000);
        rtspPort = prefs.getInt("rtsp_port", 11039);
        rtspSoundEnabled = prefs.getBoolean("rtsp_sound", false);
        liveServerAddress = prefs.getString("live_address", null);
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        colorFormat = UsbDeviceManager.ColorFormat.valueOf(
                prefs.getString("color_format", UsbDeviceManager.ColorFormat.YUV420SP.name()));
        saveDirectory = prefs.getString("save_directory", DEFAULT_DIRECTORY);
        soundRecording = prefs.getBoolean("sound_recording", false);
        sampleRate = prefs.getInt("sample_rate", DEFAULT_SAMPLE_RATE);
        noiseReduction = prefs.getBoolean("noise_reduction", false);
        loadThermalSettings();
        applyFormat();
    }

    public void saveSettings() {
        if (prefs == null) {
            return;
        }
        // Every setting is written each time, so a setter that saves also saves fields changed
        // without saving, such as framerate, scan range and stabilization. putString with null, as
        // for an unset live address, removes the key.
        prefs.edit()
                .putInt("format_id", formatId)
                .putInt("payload", payloadType)
                .putInt("framerate", framerate)
                .putBoolean("flip_h", flipHorizontal)
                .putBoolean("flip_v", flipVertical)
                .putInt("scan_range", scanRange)
                .putInt("adjacent_scan", adjacentScan)
                .putBoolean("stabilization", stabilizationEnabled)
                .putBoolean("face_detection", faceDetectionEnabled)
                .putBoolean("full_screen", fullScreen)
                .putInt("menu_type", menuType)
                .putBoolean("delay_enabled", delayEnabled)
                .putInt("delay_seconds", delaySeconds)
                .putBoolean("varcam_network", varcamNetwork)
                .putBoolean("rtsp_network", rtspNetwork)
                .putInt("rtsp_bitrate", rtspBitrate)
                .putInt("rtsp_port", rtspPort)
                .putBoolean("rtsp_sound", rtspSoundEnabled)
                .putString("live_address", liveServerAddress)
                .putString("color_format", colorFormat.name())
                .putString("save_directory", saveDirectory)
                .putBoolean("sound_recording", soundRecording)
                .putInt("sample_rate", sampleRate)
                .putBoolean("noise_reduction", noiseReduction)
                .apply();
        saveThermalSettings();
    }

    public boolean isFirstStart(Context context) {
        SharedPreferences p = getPrefs(context);
        // Only the very first call for these preferences returns true, and it records false at
        // once.
        boolean first = p.getBoolean(KEY_FIRST_START, true);
        if (first) {
            p.edit().putBoolean(KEY_FIRST_START, false).apply();
        }
        return first;
    }

    /**
     * The app title, chosen as the about dialog chooses its title; a null context keeps the last.
     */
    public int getTitleId(Context context) {
        // The checks run in order: the BIGC package, a trial build, the Cellwatch app, then the
        // default name. Any non-null context also loads the preferences as a side effect.
        if (context != null) {
            getPrefs(context);
            if (context.getPackageName().equals(MainActivity.BIGC_PACKAGE)) {
                titleId = R.string.title_bigc;
            } else if (MainActivity.isTrialBuild()) {
                titleId = R.string.app_name_owlift;
            } else if (MainActivity.isCellwatchApp()) {
                titleId = R.string.app_name_cellwatch;
            } else {
                titleId = R.string.app_name;
            }
        }
        return titleId;
    }

    // ---- Logging ----

    public static void log(String msg) {
        // All three helpers log under the CameraController tag.
        Log.d(TAG, msg);
    }

    public static void logError(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void reportError(String msg) {
        Log.e(TAG, msg);
    }
}
