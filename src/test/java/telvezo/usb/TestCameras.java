/*
 * Builds simulated UVC devices, each with a video control interface and a video streaming
 * interface, a unique device path and a serial. It adds them to Robolectric's UsbManager with or
 * without permission. answer() then delivers the user's permission result as a broadcast.
 */
package telvezo.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

/**
 * Plugs simulated UVC cameras into Robolectric's UsbManager, as a user would.
 */
public final class TestCameras {
    /**
     * Counts the cameras plugged so far, and makes paths, serials and interface numbers differ
     * from one device to the next.
     */
    private static int count;

    private TestCameras() {
    }

    /** Plugs a camera of the stand-in's vendor with the product id, permission granted. */
    public static UsbDevice plug(int productId) {
        return plug(productId, true);
    }

    /** Plugs a camera; without permission, opening it asks the user (see {@link #answer}). */
    public static UsbDevice plug(int productId, boolean permitted) {
        // Each camera has its interfaces at other numbers: the stand-in tells the cameras apart by them.
        int first = 2 * (count++ % 100);
        // Subclass 1 marks video control and 2 marks video streaming, as USB video class devices
        // declare them.
        UsbInterface control = new UsbInterface(first, 0, "Video Control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbInterface streaming = new UsbInterface(first + 1, 0, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        control.setEndpoints(new Parcelable[0]);
        streaming.setEndpoints(new Parcelable[0]);
        UsbConfiguration config = new UsbConfiguration(1, "UVC", 0x80, 250);
        config.setInterfaces(new Parcelable[] {control, streaming});
        // count has already been incremented, so the first camera is /dev/bus/usb/001/001 with
        // serial 00000001.
        String name = String.format("/dev/bus/usb/001/%03d", count);
        final String serial = String.format("%08d", count);
        UsbDevice dev = new UsbDevice.Builder(name, UsbJNI.VENDOR_ID, productId, 0xef, 2, 1, "Simulated",
                "UVC Camera", "1.00", new UsbConfiguration[] {config}, serial, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) { return serial; }
                });
        // permitted decides whether the manager reports permission for this device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(dev, permitted);
        return dev;
    }

    /**
     * The user's answer to the permission dialog that UsbDeviceManager.openDevice raised: the
     * broadcast its receiver waits for. Run the main looper afterwards to deliver it.
     */
    public static void answer(UsbDevice dev, boolean granted) {
        // A grant is also recorded in the manager, so the open that follows the broadcast finds
        // permission.
        if (granted) shadowOf(usbManager()).addOrUpdateUsbDevice(dev, true);
        Intent intent = new Intent("telvezo.usb.USB_PERMISSION");
        intent.putExtra(UsbManager.EXTRA_DEVICE, dev);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static UsbManager usbManager() {
        return (UsbManager)RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
