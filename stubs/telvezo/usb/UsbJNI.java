/*
 * Stand-in for the native USB video library (the JNI bridge of telvezo.usb), which no package
 * registry serves. It simulates UVC cameras behind the android.hardware.usb.UsbDevice entries that
 * the UsbManager lists: every open handle is its own camera, bound to the device of the manager's
 * list that has permission, no open handle and its video-control interface at the opened number.
 * A camera has units and controls, MJPEG and YUY2 formats, a moving test pattern, stills and flips;
 * the conversions and JPEG decoding of the library are done with javax.imageio and plain Java.
 * The camera of FACE_DETECTION_PRODUCT_ID keeps the face-detection state; the gain camera
 * (GAIN_VENDOR_ID, GAIN_PRODUCT_ID) lists an extension unit holding the conversion gain.
 */
package telvezo.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.ImageIO;

public final class UsbJNI {
    /** Ids of a simulated camera whose Android device is not listed. */
    public static int VENDOR_ID = 0x1d6b;
    public static int PRODUCT_ID = 0x0102;
    /** A thermal camera's product id (ThermalCameraRenderer.PID_8960). */
    public static final int THERMAL_PRODUCT_ID = 8960;
    /** The product id of the simulated camera with face detection. */
    public static int FACE_DETECTION_PRODUCT_ID = 0x0103;
    /** The ids of the camera whose extension unit holds the conversion gain. */
    public static final int GAIN_VENDOR_ID = 0x2588, GAIN_PRODUCT_ID = 0xf111;

    static UsbError lastError;

    private static final int UVC_VERSION = 0x0110;
    private static final int UNCOMPRESSED = 1, MJPEG = 2;
    private static final int YUY2 = 1;
    private static final int INPUT_TERMINAL = 2, PROCESSING_UNIT = 5, EXTENSION_UNIT = 6;
    /** The gain camera's extension unit. */
    private static final byte[] EXTENSION_GUID = {
        0x0a, 0x3e, 0x18, 0x74, (byte)0x82, 0x54, 0x1a, 0x48,
        (byte)0xb4, 0x02, 0x48, (byte)0xb8, (byte)0xb8, (byte)0xc4, (byte)0x9c, (byte)0xc8};
    private static final int FOCUS_ABSOLUTE = 6, FOCUS_AUTO = 8;
    /** Stream formats: payload, pixel, width, height, interval (100 ns). */
    private static final int[][] FORMATS = {
        {MJPEG, 0, 640, 480, 333333}, {MJPEG, 0, 1280, 720, 333333},
        {UNCOMPRESSED, YUY2, 640, 480, 333333}, {UNCOMPRESSED, YUY2, 1280, 720, 333333},
    };
    /** A thermal camera's one format: its sensor's picture (telvezo.owlift.ThermalSensor), RGB565 80x60 at 9 fps. */
    private static final int[][] THERMAL_FORMATS = {{UNCOMPRESSED, 3, 80, 60, 1111111}};
    /** Controls: unit type, control code (= selector), length, min, max, step, default, target. */
    private static final int[][] CONTROLS = {
        {INPUT_TERMINAL, FOCUS_ABSOLUTE, 2, 0, 250, 5, 0, 0},
        {INPUT_TERMINAL, FOCUS_AUTO, 1, 0, 1, 1, 1, FOCUS_ABSOLUTE},
        {INPUT_TERMINAL, 11, 2, 100, 400, 1, 100, 0},       // zoom absolute
        {PROCESSING_UNIT, 2, 2, -64, 64, 1, 0, 0},          // brightness
        {PROCESSING_UNIT, 3, 2, 0, 64, 1, 32, 0},           // contrast
        {PROCESSING_UNIT, 7, 2, 0, 128, 1, 64, 0},          // saturation
        {EXTENSION_UNIT, 11, 1, 0, 1, 1, 0, 0},             // conversion gain: 0 low, 1 high
    };

    private static Context context;
    private static long nextHandle = 0x1000;
    private static final Map<Long, Camera> cameras = new HashMap<Long, Camera>();
    private static boolean started;
    private static byte[] spec;
    private static byte[] guid;

    private UsbJNI() {
    }

    /** One simulated camera. */
    private static final class Camera {
        final int vendorId, productId;
        final String deviceName;
        final int[][] formats;
        final int[] units;
        final long[] values = new long[CONTROLS.length];
        // face detection: scan ranges, running, display option
        int scanH, scanV, faceOptions;
        boolean detecting;
        long flags;
        // stream
        boolean streaming;
        int payload, pixel, width, height, txWidth, txHeight, interval, convId;
        boolean decode, timestamps, flipH, flipV;
        int divider;
        long frameNo, nextFrameAt, timestamp;
        // still
        int stillPayload, stillWidth, stillHeight, stillTxWidth;
        boolean stillDecode;

        Camera(UsbDevice dev) {
            vendorId = (dev != null) ? dev.getVendorId() : VENDOR_ID;
            productId = (dev != null) ? dev.getProductId() : PRODUCT_ID;
            deviceName = (dev != null) ? dev.getDeviceName() : null;
            formats = telvezo.owlift.ThermalSensor.isThermal(productId) ? THERMAL_FORMATS : FORMATS;
            units = (vendorId == GAIN_VENDOR_ID && productId == GAIN_PRODUCT_ID)
                    ? new int[] {INPUT_TERMINAL, PROCESSING_UNIT, EXTENSION_UNIT} : new int[] {INPUT_TERMINAL, PROCESSING_UNIT};
            for (int i = 0; i < CONTROLS.length; i++) values[i] = CONTROLS[i][6];
        }

        long value(int code) {
            for (int i = 0; i < CONTROLS.length; i++) if (CONTROLS[i][1] == code) return values[i];
            return 0;
        }

        int capabilities(int i) {
            // Focus follows the auto focus while it is on: readable and updated by the camera.
            if (CONTROLS[i][1] == FOCUS_ABSOLUTE && value(FOCUS_AUTO) != 0) return 0x09;
            return 0x03;
        }

        int control(long unitId, long selector) throws UsbException {
            for (int i = 0; i < CONTROLS.length; i++) {
                if (CONTROLS[i][0] == unitId && CONTROLS[i][1] == selector && hasUnit(unitId)) return i;
            }
            throw fail(UsbError.INVALID_VALUE);
        }

        boolean hasUnit(long unitId) {
            for (int unit : units) if (unit == unitId) return true;
            return false;
        }

        boolean hasFaceDetection() {
            return productId == FACE_DETECTION_PRODUCT_ID;
        }
    }

    private static UsbException fail(UsbError e) {
        lastError = e;
        return new UsbException(e);
    }

    private static synchronized Camera camera(long h) throws UsbException {
        Camera cam = cameras.get(h);
        if (cam == null) throw fail(UsbError.INVALID_CALLING_SEQUENCE);
        return cam;
    }

    private static synchronized Camera cameraOrNull(long h) {
        return cameras.get(h);
    }

    //------------------------------------------------------
    // Manager level
    //------------------------------------------------------

    static boolean hasError() { return lastError != null; }

    static void init(Context c) { context = c.getApplicationContext(); }

    static void start(Context c) { started = true; }

    static void stop(Context c) { started = false; }

    static synchronized void release() {
        cameras.clear();
        lastError = null;
    }

    /** No credential is valid without the vendor's service. */
    static boolean authenticate(Context c, String name, String pass) { return false; }

    static synchronized void readSpec(byte[] buf) {
        if (spec == null) {
            ByteBuffer bb = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte)0).put((byte)0).putInt(UsbConfig.Format.YUV420SP.getValue()).putInt(0);
            spec = bb.array();
        }
        System.arraycopy(spec, 0, buf, 0, spec.length);
    }

    static synchronized void applySpec(int len, byte[] buf) throws UsbException {
        if (len < 10) throw fail(UsbError.INVALID_VALUE);
        spec = java.util.Arrays.copyOf(buf, 10);
    }

    /** The encoder input format of the stream spec. */
    static synchronized int getColorFormat() {
        byte[] b = new byte[10];
        readSpec(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(2);
    }

    static synchronized void setGuid(byte[] g) { guid = g.clone(); }

    //------------------------------------------------------
    // Control interface and units
    //------------------------------------------------------

    /** Opens the video-control interface: binds a new camera to the next free listed device. */
    static void a(long[] handle, long fd, int index) throws UsbException {
        UsbDevice dev = null;
        synchronized (UsbJNI.class) {
            if (context != null) {
                UsbManager um = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                HashSet<String> bound = new HashSet<String>();
                for (Camera c : cameras.values()) bound.add(c.deviceName);
                // The device file gives no name here, so the interface number picks the camera.
                for (UsbDevice d : um.getDeviceList().values()) {
                    if (!um.hasPermission(d) || bound.contains(d.getDeviceName())) continue;
                    if (dev == null) dev = d;
                    if (controlInterface(d) == index) {
                        dev = d;
                        break;
                    }
                }
            }
            handle[0] = ++nextHandle;
            cameras.put(handle[0], new Camera(dev));
        }
    }

    private static int controlInterface(UsbDevice d) {
        for (int n = 0; n < d.getInterfaceCount(); n++) {
            android.hardware.usb.UsbInterface intf = d.getInterface(n);
            if (intf.getInterfaceClass() == android.hardware.usb.UsbConstants.USB_CLASS_VIDEO
                    && intf.getInterfaceSubclass() == 1) return intf.getId();
        }
        return -1;
    }

    static synchronized void d(long h) {
        Camera cam = cameras.remove(h);
        if (cam != null) stopCamera(cam);
    }

    /** Unit list, as UvcFunc.loadUnits reads it. */
    static void b(long h, byte[] buf) throws UsbException {
        Camera cam = camera(h);
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte)cam.units.length);
        for (int unit : cam.units) {
            ArrayList<Integer> ctrls = new ArrayList<Integer>();
            for (int i = 0; i < CONTROLS.length; i++) if (CONTROLS[i][0] == unit) ctrls.add(i);
            bb.putLong(unit).put((byte)unit).put(unit == EXTENSION_UNIT ? EXTENSION_GUID : new byte[16])
                    .putShort((short)ctrls.size());
            for (int i : ctrls) {
                int[] c = CONTROLS[i];
                bb.putLong(c[1]).put((byte)c[1]).put((byte)c[2]).put((byte)cam.capabilities(i));
                bb.putLong(c[3]).putLong(c[4]).putLong(c[5]).putLong(c[6]);
                bb.put((byte)0).put((byte)c[7]).put((byte)0);
            }
        }
    }

    /** Face detection: only the camera of FACE_DETECTION_PRODUCT_ID has it. */
    static boolean i(long h) throws UsbException { return camera(h).hasFaceDetection(); }

    static int g(long h) { return UVC_VERSION; }

    /** SET_CUR. */
    static void a(long h, long unitId, long selector, long value) throws UsbException {
        Camera cam = camera(h);
        synchronized (cam) {
            int i = cam.control(unitId, selector);
            if ((cam.capabilities(i) & 0x02) == 0) throw fail(UsbError.UNSUPPORTED_OPERATION);
            if (value < CONTROLS[i][3] || value > CONTROLS[i][4]) throw fail(UsbError.INVALID_VALUE);
            cam.values[i] = value;
        }
    }

    /** GET_CUR. */
    static void a(long h, long unitId, long selector, long[] out) throws UsbException {
        Camera cam = camera(h);
        synchronized (cam) { out[0] = cam.values[cam.control(unitId, selector)]; }
    }

    /** Current capability bits. */
    static void a(long h, long unitId, long selector, int[] out) throws UsbException {
        Camera cam = camera(h);
        synchronized (cam) { out[0] = cam.capabilities(cam.control(unitId, selector)); }
    }

    /** SET_CUR of raw little-endian bytes. */
    static void a(long h, long unitId, long selector, byte[] data, int size) throws UsbException {
        long value = 0;
        for (int n = size - 1; n >= 0; n--) value = (value << 8) | (data[n] & 0xff);
        if (size < 8 && size > 0 && (data[size - 1] & 0x80) != 0) value |= -1L << (size * 8);
        a(h, unitId, selector, value);
    }

    /** GET_CUR into raw little-endian bytes. */
    static void b(long h, long unitId, long selector, byte[] data, int size) throws UsbException {
        long[] v = new long[1];
        a(h, unitId, selector, v);
        for (int n = 0; n < size && n < 8; n++) data[n] = (byte)(v[0] >> (n * 8));
    }

    //------------------------------------------------------
    // Streaming
    //------------------------------------------------------

    private static void putFormat(ByteBuffer bb, int[] f) {
        bb.put((byte)f[0]).put((byte)f[1]).putShort((short)f[2]).putShort((short)f[3]).putInt(f[4]);
    }

    /** Formats per streaming interface, as UvcFunc.getDeviceFormats and getAllFormats read them. */
    static void g(long h, byte[] buf) throws UsbException {
        f(h, buf);
    }

    static void f(long h, byte[] buf) throws UsbException {
        Camera cam = camera(h);
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte)1).putShort((short)cam.formats.length);
        for (int[] f : cam.formats) putFormat(bb, f);
        bb.put((byte)0);
    }

    /** Formats available now, as UvcFunc.getAvailableFormats reads them. */
    static void c(long h, byte[] buf) throws UsbException {
        Camera cam = camera(h);
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short)cam.formats.length);
        for (int[] f : cam.formats) putFormat(bb, f);
    }

    /** Starts the stream in one of the camera's formats (an uncompressed one is YUY2). */
    static void a(long h, int payload, int pixel, int w, int hgt, int txW, int txH, int interval, boolean decode) throws UsbException {
        Camera cam = camera(h);
        int[] found = null;
        for (int[] f : cam.formats) if (f[0] == payload && f[2] == w && f[3] == hgt) found = f;
        if (found == null) throw fail(UsbError.INVALID_VALUE);
        synchronized (cam) {
            if (cam.streaming) throw fail(UsbError.STREAMING_STARTED);
            cam.payload = payload;
            cam.pixel = found[1];
            cam.width = w;
            cam.height = hgt;
            cam.txWidth = txW;
            cam.txHeight = txH;
            cam.interval = Math.max(interval, found[4]);
            cam.decode = decode;
            cam.nextFrameAt = System.nanoTime();
            cam.streaming = true;
        }
    }

    /** Blocks until the next frame, paced at the frame interval, and writes it into buf. */
    static int a(long h, byte[] buf) throws UsbException {
        Camera cam = camera(h);
        long frameNo;
        synchronized (cam) {
            long wait;
            while (cam.streaming && (wait = cam.nextFrameAt - System.nanoTime()) > 0) {
                try { cam.wait(wait / 1000000, (int)(wait % 1000000)); }
                catch (InterruptedException e) { throw fail(UsbError.INTERRUPTED); }
            }
            if (!cam.streaming) throw fail(UsbError.STREAMING_NOT_STARTED);
            long period = (long)cam.interval * 100 * (cam.divider + 1);
            cam.nextFrameAt = Math.max(cam.nextFrameAt + period, System.nanoTime());
            cam.timestamp = System.currentTimeMillis();
            frameNo = ++cam.frameNo;
        }
        return capture(cam, frameNo, cam.payload, cam.width, cam.height, cam.decode, cam.convId, cam.txWidth, buf);
    }

    static long j(long h) throws UsbException {
        Camera cam = camera(h);
        return cam.timestamps ? cam.timestamp : -1;
    }

    /** Aborts the transfers and wakes a pending read. */
    static void h(long h) {
        Camera cam = cameraOrNull(h);
        if (cam != null) stopCamera(cam);
    }

    /** Stops the camera stream. */
    static void e(long h) {
        Camera cam = cameraOrNull(h);
        if (cam != null) stopCamera(cam);
    }

    private static void stopCamera(Camera cam) {
        synchronized (cam) {
            cam.streaming = false;
            cam.notifyAll();
        }
    }

    static int f(long h) {
        Camera cam = cameraOrNull(h);
        return (cam == null) ? -1 : cam.pixel;
    }

    static void i(long h, int convId) throws UsbException {
        camera(h).convId = convId;
    }

    static void g(long h, boolean on) {
        Camera cam = cameraOrNull(h);
        if (cam != null) cam.timestamps = on;
    }

    static void d(long h, int v) {
        Camera cam = cameraOrNull(h);
        if (cam != null) cam.divider = v;
    }

    static void c(long h, boolean on) {
        Camera cam = cameraOrNull(h);
        if (cam != null) cam.flipH = on;
    }

    static void d(long h, boolean on) {
        Camera cam = cameraOrNull(h);
        if (cam != null) cam.flipV = on;
    }

    /** Decode flags (thermal palette) that the decoder applies. */
    static void setFlags(long h, long flags) {
        Camera cam = cameraOrNull(h);
        if (cam != null) cam.flags = flags;
    }

    // Tuning of the native decoder and the camera-direct mode, which the simulation has not.
    static void b(long h, long decLib) { }
    static void a(long h, long decProc) { }
    static void b(long h, boolean enabled) { }
    static void a(long h, int w, int hgt, int displayW) { }
    static void b(long h, int[] v) { }
    static void e(long h, int n) { }
    static void h(long h, int n) { }
    static void f(long h, int n) { }

    static void d(long h, byte[] frame) throws UsbException {
        throw fail(UsbError.UNSUPPORTED_OPERATION);
    }

    /** Decoder YUV (I420 for the YUV420P id, NV12 otherwise) to RGB565 at texture size. */
    static void a(int convId, int frameW, int frameH, int stride, int sliceH, byte[] src, int texW, int texH, byte[] dst) throws UsbException {
        convertYuv(convId == UsbConfig.ConvertFormat.YUV420P.getId() ? 1 : 2, frameW, frameH, stride, sliceH, src, texW, texH, dst);
    }

    //------------------------------------------------------
    // Still image
    //------------------------------------------------------

    static boolean c(long h, int payload) {
        return payload == MJPEG || payload == UNCOMPRESSED;
    }

    static void a(long h, int payload, int stillW, int stillH, int txW, int txH, boolean decode, boolean viaCamera) throws UsbException {
        Camera cam = camera(h);
        synchronized (cam) {
            cam.stillPayload = payload;
            cam.stillWidth = stillW;
            cam.stillHeight = stillH;
            cam.stillTxWidth = txW;
            cam.stillDecode = decode;
        }
    }

    /** Takes a still one frame interval from now. */
    static int e(long h, byte[] buf) throws UsbException {
        Camera cam = camera(h);
        try { Thread.sleep(Math.max(1, cam.interval / 10000)); }
        catch (InterruptedException e) { throw fail(UsbError.INTERRUPTED); }
        return capture(cam, cam.frameNo, cam.stillPayload, cam.stillWidth, cam.stillHeight, cam.stillDecode, 0, cam.stillTxWidth, buf);
    }

    //------------------------------------------------------
    // Face detection (the face-detection camera's state)
    //------------------------------------------------------

    private static Camera faceCamera(long h) {
        Camera cam = cameraOrNull(h);
        return (cam != null && cam.hasFaceDetection()) ? cam : null;
    }

    /** Scan ranges; 0 when set, -1 without face detection. */
    static int a(long h, int hRange, int vRange) {
        Camera cam = faceCamera(h);
        if (cam == null) return -1;
        synchronized (cam) { cam.scanH = hRange; cam.scanV = vRange; }
        return 0;
    }

    /** Starts detection; false without face detection. */
    static boolean e(long h, boolean wait) { return setDetecting(h, true); }

    /** Stops detection; false without face detection. */
    static boolean f(long h, boolean wait) { return setDetecting(h, false); }

    private static boolean setDetecting(long h, boolean on) {
        Camera cam = faceCamera(h);
        if (cam == null) return false;
        synchronized (cam) { cam.detecting = on; }
        return true;
    }

    static void c(long h, int[] out) throws UsbException { throw fail(UsbError.UNSUPPORTED_OPERATION); }
    static void a(long h, int count, int[] out) throws UsbException { throw fail(UsbError.UNSUPPORTED_OPERATION); }

    /** The display option (the face-window flag or 0). */
    static void g(long h, int opt) throws UsbException {
        Camera cam = faceCamera(h);
        if (cam == null) throw fail(UsbError.UNSUPPORTED_OPERATION);
        synchronized (cam) { cam.faceOptions = opt; }
    }

    //------------------------------------------------------
    // Streamer: JPEG video of the camera and a tone from the audio source
    //------------------------------------------------------

    private static final class Streamer {
        long camera, mic;
        boolean running, muted;
        int fps = 30;
        long frameNo;
        double phase;
    }

    private static final Map<Long, Streamer> streamers = new HashMap<Long, Streamer>();
    static synchronized long micHandle(AudioInput in) {
        return ++nextHandle;
    }

    static synchronized void createStreamer(long[] out, long uvcHandle, long micHandle, int flags) throws UsbException {
        camera(uvcHandle);
        Streamer s = new Streamer();
        s.camera = uvcHandle;
        s.mic = micHandle;
        out[0] = ++nextHandle;
        streamers.put(out[0], s);
    }

    private static synchronized Streamer streamer(long h) throws UsbException {
        Streamer s = streamers.get(h);
        if (s == null) throw fail(UsbError.INVALID_CALLING_SEQUENCE);
        return s;
    }

    static synchronized void destroyStreamer(long h) { streamers.remove(h); }

    static void startStreamer(long h) throws UsbException { streamer(h).running = true; }

    static synchronized void stopStreamer(long h) {
        Streamer s = streamers.get(h);
        if (s != null) s.running = false;
    }

    static void setFrameRate(long h, int fps) throws UsbException { streamer(h).fps = fps; }

    static void setBitrate(long h, int bps) throws UsbException { streamer(h); }

    static void setMuted(long h, boolean muted) throws UsbException { streamer(h).muted = muted; }

    static void readVideo(long h, byte[] buf, int cap, int[] outLen) throws UsbException {
        Streamer s = streamer(h);
        try { Thread.sleep(1000 / s.fps); }
        catch (InterruptedException e) { throw fail(UsbError.INTERRUPTED); }
        if (!s.running) throw fail(UsbError.STREAMING_NOT_STARTED);
        Camera cam = camera(s.camera);
        int w = (cam.width > 0) ? cam.width : 640, hgt = (cam.height > 0) ? cam.height : 480;
        byte[] jpeg = encodeJpeg(render(cam, ++s.frameNo, w, hgt), w, hgt);
        outLen[0] = Math.min(cap, jpeg.length);
        System.arraycopy(jpeg, 0, buf, 0, outLen[0]);
    }

    /** 16-bit mono PCM at 8 kHz: a 440 Hz tone (silence while muted), 20 ms a read. */
    static void readAudio(long h, byte[] buf, int cap, int[] outLen) throws UsbException {
        Streamer s = streamer(h);
        try { Thread.sleep(20); }
        catch (InterruptedException e) { throw fail(UsbError.INTERRUPTED); }
        if (!s.running) throw fail(UsbError.STREAMING_NOT_STARTED);
        if (s.mic == 0) throw fail(UsbError.INVALID_CALLING_SEQUENCE);
        int n = Math.min(cap, 320) / 2;
        for (int k = 0; k < n; k++) {
            short v = s.muted ? 0 : (short)(Math.sin(s.phase) * 8000);
            s.phase += 2 * Math.PI * 440 / 8000;
            buf[2 * k] = (byte)v;
            buf[2 * k + 1] = (byte)(v >> 8);
        }
        outLen[0] = n * 2;
    }

    //------------------------------------------------------
    // Conversions (through UsbConfig)
    //------------------------------------------------------

    /** RGB565 (row stride srcStride) to the destination ConvertFormat id (row stride dstStride). */
    static void convert(int srcFormat, int dstFormat, int w, int h, int srcStride, byte[] src, int dstStride, byte[] dst) throws UsbException {
        if (srcFormat != UsbConfig.ConvertFormat.RGB565.getId()) throw fail(UsbError.UNSUPPORTED_OPERATION);
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = 2 * (y * srcStride + x);
                int p = (src[o] & 0xff) | ((src[o + 1] & 0xff) << 8);
                int r = (p >> 11) & 0x1f, g = (p >> 5) & 0x3f, b = p & 0x1f;
                rgb[y * w + x] = ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
            }
        }
        writeRgb(rgb, w, h, dstFormat, dstStride, dst);
    }

    /** Decoded YUV 4:2:0 (1 I420, 2 NV12, 3 NV21) to RGB565 scaled to dstW x dstH. */
    static void convertYuv(int layout, int w, int h, int stride, int sliceHeight, byte[] src, int dstW, int dstH, byte[] dst) throws UsbException {
        if (layout < 1 || layout > 3) throw fail(UsbError.UNSUPPORTED_OPERATION);
        int[] rgb = new int[w * h];
        int cbase = stride * sliceHeight;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int u, v;
                if (layout == 1) {
                    int o = (y / 2) * (stride / 2) + x / 2;
                    u = src[cbase + o] & 0xff;
                    v = src[cbase + cbase / 4 + o] & 0xff;
                } else {
                    int o = cbase + (y / 2) * stride + (x & ~1);
                    u = src[o + (layout == 2 ? 0 : 1)] & 0xff;
                    v = src[o + (layout == 2 ? 1 : 0)] & 0xff;
                }
                rgb[y * w + x] = yuvToRgb(src[y * stride + x] & 0xff, u, v);
            }
        }
        writeRgb565(scale(rgb, w, h, dstW, dstH), dstW, dstH, dstW, dst);
    }

    /** JPEG to RGB565 that fills dst, dstWidth pixels a row. */
    static void decodeJpeg(int size, byte[] jpeg, int dstWidth, int mode, long flags, byte[] dst) throws UsbException {
        BufferedImage img = decodeImage(jpeg, size);
        int w = img.getWidth(), h = img.getHeight();
        int dstH = dst.length / 2 / dstWidth;
        writeRgb565(scale(img.getRGB(0, 0, w, h, null, 0, w), w, h, dstWidth, dstH), dstWidth, dstH, dstWidth, dst);
    }

    //------------------------------------------------------
    // The camera: test pattern, payloads and the library's decoding
    //------------------------------------------------------

    /**
     * A frame of the camera as the library hands it over: the raw payload, or decoded into the
     * ConvertFormat id convId (RGB565 when 0), txWidth pixels a row.
     */
    private static int capture(Camera cam, long frameNo, int payload, int w, int h, boolean decode, int convId, int txWidth, byte[] buf) throws UsbException {
        int[] rgb = render(cam, frameNo, w, h);
        byte[] data;
        if (cam.formats == THERMAL_FORMATS) {
            data = new byte[w * h * 2];
            telvezo.owlift.ThermalSensor.readImage(cam.productId, cam.flags, w, h, data);
        } else if (payload == MJPEG) {
            data = encodeJpeg(rgb, w, h);
        } else {
            data = new byte[w * h * 2];
            for (int k = 0; k < w * h; k += 2) {
                int[] p0 = rgbToYuv(rgb[k]), p1 = rgbToYuv(rgb[k + 1]);
                data[2 * k] = (byte)p0[0];
                data[2 * k + 1] = (byte)((p0[1] + p1[1]) / 2);
                data[2 * k + 2] = (byte)p1[0];
                data[2 * k + 3] = (byte)((p0[2] + p1[2]) / 2);
            }
        }
        if (!decode || cam.formats == THERMAL_FORMATS) {
            int n = Math.min(buf.length, data.length);
            System.arraycopy(data, 0, buf, 0, n);
            return n;
        }
        int[] out;
        if (payload == MJPEG) {
            out = decodeImage(data, data.length).getRGB(0, 0, w, h, null, 0, w);
        } else {
            out = new int[w * h];
            for (int k = 0; k < w * h; k += 2) {
                int u = data[2 * k + 1] & 0xff, v = data[2 * k + 3] & 0xff;
                out[k] = yuvToRgb(data[2 * k] & 0xff, u, v);
                out[k + 1] = yuvToRgb(data[2 * k + 2] & 0xff, u, v);
            }
        }
        return writeRgb(out, w, h, (convId != 0) ? convId : UsbConfig.ConvertFormat.RGB565.getId(), txWidth, buf);
    }

    /**
     * Moving colour bars over a grey ramp, with brightness, contrast, saturation, zoom and flips
     * applied.
     */
    private static int[] render(Camera cam, long frameNo, int w, int h) {
        long bright, contrast, sat, zoom;
        boolean flipH, flipV;
        synchronized (cam) {
            bright = cam.value(2);
            contrast = cam.value(3);
            sat = cam.value(7);
            zoom = cam.value(11);
            flipH = cam.flipH;
            flipV = cam.flipV;
        }
        int[] rgb = new int[w * h];
        int shift = (int)(frameNo * 4 % w);
        for (int y = 0; y < h; y++) {
            int sy = h / 2 + (int)(((flipV ? h - 1 - y : y) - h / 2) * 100 / zoom);
            for (int x = 0; x < w; x++) {
                int sx = w / 2 + (int)(((flipH ? w - 1 - x : x) - w / 2) * 100 / zoom);
                int r, g, b;
                if (sy < h * 3 / 4) {
                    int bar = ((sx + shift) % w) * 8 / w;
                    r = (bar & 2) == 0 ? 235 : 16;
                    g = bar < 4 ? 235 : 16;
                    b = (bar & 1) == 0 ? 235 : 16;
                } else {
                    r = g = b = (int)((sx + frameNo * 2) % w * 255 / w);
                }
                int grey = (r + g + b) / 3;
                r = adjust(grey + (r - grey) * sat / 64, contrast, bright);
                g = adjust(grey + (g - grey) * sat / 64, contrast, bright);
                b = adjust(grey + (b - grey) * sat / 64, contrast, bright);
                rgb[y * w + x] = (r << 16) | (g << 8) | b;
            }
        }
        return rgb;
    }

    private static int adjust(long c, long contrast, long bright) {
        return clamp((c - 128) * contrast / 32 + 128 + bright);
    }

    private static int clamp(long c) {
        return (int)Math.max(0, Math.min(255, c));
    }

    private static int[] rgbToYuv(int p) {
        int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
        return new int[] {
            clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16),
            clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128),
            clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128)};
    }

    private static int yuvToRgb(int y, int u, int v) {
        int c = 298 * (y - 16), d = u - 128, e = v - 128;
        return (clamp(c + 409 * e + 128 >> 8) << 16) | (clamp(c - 100 * d - 208 * e + 128 >> 8) << 8)
                | clamp(c + 516 * d + 128 >> 8);
    }

    private static byte[] encodeJpeg(int[] rgb, int w, int h) throws UsbException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 4);
        try { ImageIO.write(img, "jpg", out); }
        catch (IOException e) { throw fail(UsbError.ERROR_DECODE); }
        return out.toByteArray();
    }

    private static BufferedImage decodeImage(byte[] jpeg, int size) throws UsbException {
        BufferedImage img = null;
        try { img = ImageIO.read(new ByteArrayInputStream(jpeg, 0, size)); }
        catch (IOException e) { }
        if (img == null) throw fail(UsbError.INVALID_JPEG_FORMAT);
        return img;
    }

    private static int[] scale(int[] rgb, int w, int h, int dw, int dh) {
        if (dw == w && dh == h) return rgb;
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) out[y * dw + x] = rgb[(y * h / dh) * w + x * w / dw];
        }
        return out;
    }

    private static int writeRgb565(int[] rgb, int w, int h, int stride, byte[] dst) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = rgb[y * w + x];
                int v = ((p >> 8) & 0xf800) | ((p >> 5) & 0x07e0) | ((p >> 3) & 0x1f);
                dst[2 * (y * stride + x)] = (byte)v;
                dst[2 * (y * stride + x) + 1] = (byte)(v >> 8);
            }
        }
        return stride * h * 2;
    }

    /** Writes w x h pixels in a ConvertFormat id; returns the byte count. */
    private static int writeRgb(int[] rgb, int w, int h, int format, int stride, byte[] dst) throws UsbException {
        if (format == UsbConfig.ConvertFormat.RGB565.getId()) return writeRgb565(rgb, w, h, stride, dst);
        if (format == UsbConfig.ConvertFormat.BMP24.getId()) {
            int line = w * 3 + w % 4, size = 54 + line * h;
            ByteBuffer bb = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte)'B').put((byte)'M').putInt(size).putInt(0).putInt(54);
            bb.putInt(40).putInt(w).putInt(h).putShort((short)1).putShort((short)24)
                    .putInt(0).putInt(line * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
            for (int y = 0; y < h; y++) {
                int o = 54 + (h - 1 - y) * line;
                for (int x = 0; x < w; x++) {
                    int p = rgb[y * w + x];
                    dst[o + 3 * x] = (byte)p;
                    dst[o + 3 * x + 1] = (byte)(p >> 8);
                    dst[o + 3 * x + 2] = (byte)(p >> 16);
                }
            }
            return size;
        }
        boolean planar = format == UsbConfig.ConvertFormat.YUV420P.getId();
        if (!planar && format != UsbConfig.ConvertFormat.YUV420SP.getId()) throw fail(UsbError.UNSUPPORTED_OPERATION);
        int ysize = stride * h, cw = stride / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] yuv = rgbToYuv(rgb[y * w + x]);
                dst[y * stride + x] = (byte)yuv[0];
                if ((y & 1) == 0 && (x & 1) == 0) {
                    if (planar) {
                        dst[ysize + (y / 2) * cw + x / 2] = (byte)yuv[1];
                        dst[ysize + ysize / 4 + (y / 2) * cw + x / 2] = (byte)yuv[2];
                    } else {
                        dst[ysize + (y / 2) * stride + x] = (byte)yuv[1];
                        dst[ysize + (y / 2) * stride + x + 1] = (byte)yuv[2];
                    }
                }
            }
        }
        return ysize * 3 / 2;
    }
}
