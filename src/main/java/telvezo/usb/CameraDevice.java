/*
 * Wraps one attached USB device as a camera. It opens a connection once the platform has granted
 * permission, claims each video-control interface and opens a UvcFunc on it, and later tears all
 * of that down again. The calls run in this order: requestPermission, then isOpen to create the
 * connection, then claim, which needs that connection. disconnect clears every function and closes
 * the connection. The manager passed in supplies the UsbManager and keeps a pending list, which
 * claim adds to and disconnect removes from.
 */
package telvezo.usb;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * A USB camera: the Android device, its connection and its video functions.
 */
public class CameraDevice {
    private static final int SUBCLASS_VIDEO_CONTROL = 1;

    private UsbDeviceManager manager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    /**
     * Starts as an empty array rather than null, so getVideoFunctions and disconnect can loop over
     * it before any claim has run.
     */
    private UvcFunc[] videoFunctions = new UvcFunc[0];

    CameraDevice(UsbDeviceManager mgr, UsbDevice dev) {
        manager = mgr;
        usbDevice = dev;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * @return The video functions opened by the claim, empty before it and after disconnect.
     */
    public UvcFunc[] getVideoFunctions() {
        return videoFunctions;
    }

    /**
     * Opens the connection as soon as the permission is there.
     */
    public boolean isOpen() {
        UsbManager um = manager.getUsbManager();
        // The connection opens lazily on the first call after permission has been granted and is
        // reused afterwards. Without permission, or when openDevice returns null, the method
        // returns false and tries again on the next call.
        if (connection == null && um.hasPermission(usbDevice)) connection = um.openDevice(usbDevice);
        return connection != null;
    }

    public void requestPermission(PendingIntent pi) {
        manager.getUsbManager().requestPermission(usbDevice, pi);
    }

    /**
     * Claims every video-control interface and opens a video function on each.
     */
    void claim() throws UsbException {
        ArrayList<UvcFunc> funcs = new ArrayList<UvcFunc>(1);
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_VIDEO
                    || intf.getInterfaceSubclass() != SUBCLASS_VIDEO_CONTROL) continue;
            // A refused claim throws FAILED_OPEN_DEVICE at once. videoFunctions is only replaced
            // after the loop, so it keeps its previous value.
            if (!connection.claimInterface(intf, true)) throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
            UvcFunc func = new UvcFunc(this, intf.getId());
            func.open(connection.getFileDescriptor());
            funcs.add(func);
        }
        // A device without any video-control interface fails here, so a successful claim always
        // leaves at least one function.
        if (funcs.isEmpty()) throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
        videoFunctions = funcs.toArray(new UvcFunc[funcs.size()]);
        manager.addPendingDevice(this);
    }

    public void disconnect() {
        // Each function stops its stream and releases its native state before the connection it
        // uses is closed below.
        for (UvcFunc func : videoFunctions) func.clearState();
        videoFunctions = new UvcFunc[0];
        if (connection != null) {
            connection.close();
            connection = null;
        }
        manager.removePendingDevice(this);
    }

    public static class DeviceList extends ArrayList<CameraDevice> {
        public DeviceList(int capacity) {
            super(capacity);
        }
    }
}
