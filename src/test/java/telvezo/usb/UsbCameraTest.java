/*
 * Exercises the USB camera layer against simulated cameras plugged by TestCameras: format parsing,
 * reading and writing controls, and streaming as decoded frames, raw MJPEG and uncompressed YUY2.
 * It also covers an open refused at the permission prompt. Each test plugs a camera, opens it
 * through the shared UsbDeviceManager and works on its first video function.
 */
package telvezo.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private Application app;
    private UsbDeviceManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a shared instance, which is why tearDown releases it after every test.
        manager = UsbDeviceManager.getInstance(app);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private UvcFunc open() throws UsbException {
        // The selector always takes the first device found, and 1000 is the wait passed to
        // openDevice.
        CameraDevice dev = manager.openDevice(app, 1000, new UsbDeviceManager.DeviceSelector() {
            @Override
            public CameraDevice selectDevice(CameraDevice.DeviceList devices) { return devices.get(0); }
        });
        return dev.getVideoFunctions()[0];
    }

    private static UvcFunc.StreamFormat find(List<UvcFunc.StreamFormat> list, UvcFunc.PayloadType type, int w) {
        for (UvcFunc.StreamFormat f : list) if (f.getPayloadType() == type && f.getWidth() == w) return f;
        // The failure message lists every parsed format, so it shows what was found instead.
        throw new AssertionError(type + " " + w + " missing in " + list);
    }

    /** Frames copied out of the listener, which must not keep the recycled Frame. */
    private static final class Frames implements UvcFunc.FrameListener {
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        /**
         * getData may be longer than the frame, so only getLength bytes are copied.
         */
        @Override public void onFrame(UvcFunc.Frame f) { queue.add(Arrays.copyOf(f.getData(), f.getLength())); }
        @Override public void onError(Throwable ex) { error.set(ex); }
        byte[] next() throws InterruptedException {
            byte[] data = queue.poll(5, TimeUnit.SECONDS);
            // Five seconds without a frame is a failure, with the listener's last error as its
            // cause if there was one.
            if (data == null) throw new AssertionError("no frame", error.get());
            return data;
        }
    }

    @Test
    public void formatsOfTheCameraAreParsed() throws Exception {
        TestCameras.plug(UsbJNI.PRODUCT_ID);
        UvcFunc cam = open();
        assertEquals(UsbJNI.PRODUCT_ID, cam.getDevice().getProductId());
        List<UvcFunc.StreamFormat> all = cam.getAllFormats();
        // The four formats are uncompressed and MJPEG, each at 640 and at 1280 wide, as the
        // streaming test finds them.
        assertEquals(4, all.size());
        UvcFunc.StreamFormat yuy2 = find(all, UvcFunc.PayloadType.UNCOMPRESSED, 1280);
        assertEquals(UvcFunc.PixelFormat.YUY2, yuy2.getPixelFormat());
        assertEquals(720, yuy2.getHeight());
        assertEquals(333333, yuy2.getInterval());
        UvcFunc.StreamFormat mjpeg = find(all, UvcFunc.PayloadType.MJPEG, 640);
        // MJPEG frames have no raw pixel format, so it reads UNKNOWN.
        assertEquals(UvcFunc.PixelFormat.UNKNOWN, mjpeg.getPixelFormat());
        assertEquals(480, mjpeg.getHeight());
        // Nothing is filtered here, so the available and device formats are the full list.
        assertEquals(all, cam.getAvailableFormats());
        assertEquals(all, cam.getDeviceFormats());
    }

    @Test
    public void controlsSetAndReadBack() throws Exception {
        TestCameras.plug(UsbJNI.PRODUCT_ID);
        UvcFunc cam = open();
        UvcFunc.Control brightness = cam.getProcessingUnit().findControl(UvcFunc.ProcessingControl.BRIGHTNESS);
        assertTrue(brightness.getMinimum() < brightness.getDefaultValue());
        assertTrue(brightness.getDefaultValue() < brightness.getMaximum());
        // The default lies strictly inside the range, so setting the maximum is a real change to
        // read back.
        brightness.setValue(brightness.getMaximum());
        assertEquals(brightness.getMaximum(), brightness.readValue());

        // While auto focus is on, the camera drives the focus: setting it is offered once auto focus is off.
        assertTrue(cam.hasAutoFocus());
        assertTrue(cam.readAutoFocus());
        UvcFunc.Control focus = cam.getInputTerminal().findControl(UvcFunc.CameraControl.FOCUS_ABSOLUTE);
        assertFalse(focus.isSetSupported());
        cam.setAutoFocus(false);
        assertFalse(cam.readAutoFocus());
        // Switching auto focus off makes the absolute focus settable.
        assertTrue(focus.isSetSupported());
        focus.setValue(100);
        assertEquals(100, focus.readValue());
    }

    @Test
    public void streamingDeliversFramesUntilStopped() throws Exception {
        TestCameras.plug(UsbJNI.PRODUCT_ID);
        UvcFunc cam = open();
        List<UvcFunc.StreamFormat> formats = cam.getAllFormats();

        // Decoded MJPEG: RGB565 frames of the texture size, moving.
        Frames frames = new Frames();
        // true asks for decoded frames, which come at 640x480 with two bytes a pixel.
        cam.startStreaming(find(formats, UvcFunc.PayloadType.MJPEG, 640), 640, 480, true, frames);
        assertTrue(cam.isStreaming());
        byte[] first = frames.next();
        assertEquals(640 * 480 * 2, first.length);
        byte[] second = frames.next();
        // Consecutive frames differ, so the picture is moving rather than repeated.
        assertFalse(Arrays.equals(first, second));
        cam.stopStreaming();
        assertFalse(cam.isStreaming());
        frames.queue.clear();
        // Frames already in the queue are cleared first, and none may arrive in the 200 ms after
        // the stop.
        Thread.sleep(200);
        assertTrue(frames.queue.isEmpty());

        // Raw MJPEG: JPEG data that UsbConfig decodes; a corrupt frame is INVALID_JPEG_FORMAT.
        frames = new Frames();
        cam.startStreaming(find(formats, UvcFunc.PayloadType.MJPEG, 1280), 1280, 720, false, frames);
        byte[] jpeg = frames.next();
        cam.stopStreaming();
        // A JPEG stream begins with the bytes FF D8.
        assertArrayEquals(new byte[] {(byte)0xff, (byte)0xd8}, Arrays.copyOf(jpeg, 2));
        byte[] view = new byte[320 * 180 * 2];
        // Decodes into a 320x180 RGB565 buffer, and a buffer still all zero would mean nothing was
        // written.
        UsbConfig.decodeJpeg(1280, 720, jpeg.length, jpeg, 320, 0, 0, view, null);
        assertFalse(Arrays.equals(new byte[view.length], view));
        try {
            // A hundred zero bytes are not a JPEG, so the decoder must throw.
            UsbConfig.decodeJpeg(1280, 720, 100, new byte[100], 320, 0, 0, view, null);
            fail();
        } catch (UsbException e) {
            assertEquals(UsbError.INVALID_JPEG_FORMAT, e.getError());
        }

        // Raw uncompressed: YUY2, 2 bytes a pixel, with timestamps.
        frames = new Frames();
        cam.setTimestamped(true);
        cam.startStreaming(find(formats, UvcFunc.PayloadType.UNCOMPRESSED, 640), 640, 480, false, frames);
        assertEquals(640 * 480 * 2, frames.next().length);
        assertEquals(UvcFunc.PixelFormat.YUY2, cam.getPixelFormat());
        cam.stopStreaming();
        // the next stream reports its own pixel format
        cam.startStreaming(find(formats, UvcFunc.PayloadType.MJPEG, 640), 640, 480, false, frames);
        // A stale YUY2 here would mean the format was kept from the previous stream.
        assertEquals(UvcFunc.PixelFormat.UNKNOWN, cam.getPixelFormat());
        cam.stopStreaming();
        // No stream reported an error through onError.
        assertEquals(null, frames.error.get());
    }

    @Test
    public void refusedPermissionFailsTheOpen() throws Exception {
        // Plugged without permission, so the open raises the permission request and waits for the
        // answer.
        final UsbDevice raw = TestCameras.plug(UsbJNI.PRODUCT_ID, false);
        final AtomicReference<Throwable> result = new AtomicReference<Throwable>();
        final CountDownLatch done = new CountDownLatch(1);
        // open blocks until the answer arrives, so it runs on another thread while this one sends
        // the answer.
        new Thread() {
            @Override
            public void run() {
                try { open(); } catch (Throwable t) { result.set(t); }
                done.countDown();
            }
        }.start();
        while (shadowOf(app).getRegisteredReceivers().isEmpty()) Thread.sleep(10);
        // The answer is sent only once a receiver is registered, so the broadcast is not lost.
        TestCameras.answer(raw, false);
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A refusal fails the open with FAILED_OPEN_DEVICE.
        assertEquals(UsbError.FAILED_OPEN_DEVICE, ((UsbException)result.get()).getError());
    }
}
