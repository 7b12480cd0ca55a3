/*
 * Tracks USB devices reported by the system UsbManager and opens one for the caller. getInstance
 * initialises the native layer and creates the single shared manager, and refreshDevices rebuilds
 * the device list by matching system device names against known CameraDevice objects. openDevice
 * waits for devices, lets a DeviceSelector choose one, requests permission and blocks until the
 * permission broadcast arrives, then claims the device under lock. Stream settings travel to and
 * from the native layer as a StreamSpec serialised into a StreamIo buffer.
 */
package telvezo.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Manages USB devices.
 */
public final class UsbDeviceManager {
    /**
     * Capacity given to each StreamIo that carries a StreamSpec to or from the native layer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 256;

    /**
     * Shared manager; release clears it only while it still refers to the releasing object.
     */
    private static UsbDeviceManager instance;
    private HashSet<UsbClass> usbClasses;
    private Context context;
    private UsbManager usbManager;
    private DeviceMonitor monitor;

    private Object lock;
    /**
     * List stored by waitForDevices; refreshDevices compares against it but does not store its own
     * result.
     */
    private CameraDevice.DeviceList devices;
    /**
     * Filled by addPendingDevice; release disconnects every device still in it.
     */
    private CameraDevice.DeviceList pendingDevices;

    private static final String USB_PERMISSION_ACTION = "telvezo.usb.USB_PERMISSION";
    private Object permissionLock;
    /**
     * Guarded by permissionLock; set by the receiver in openDevice once a broadcast names the
     * selected device.
     */
    private boolean permissionAnswered;
    /**
     * Set by addPendingDevice; release calls UsbJNI.release only while it is true, then clears it.
     */
    private boolean needsNativeRelease;

    private UsbDeviceManager(Context c, UsbManager um, boolean disableUac) {
        usbClasses = new HashSet<UsbClass>();
        lock = new Object();
        devices = new CameraDevice.DeviceList(2);
        pendingDevices = new CameraDevice.DeviceList(2);
        permissionLock = new Object();
        permissionAnswered = false;
        needsNativeRelease = false;

        context = c;
        usbManager = um;
        monitor = new DeviceMonitor();
        // AUDIO is registered only when disableUac is false and UsbConfig reports UAC support.
        if (!disableUac && UsbConfig.supportsUac()) { registerUsbClass(UsbClass.AUDIO); }
        // The result is discarded and devices is still empty here, so every attached device
        // becomes a new CameraDevice that is dropped; devices stays empty until waitForDevices
        // stores a list.
        refreshDevices();
    }

    @Override
    protected void finalize() {
        // Runs release when the collector finalizes a manager that was never released.
        release();
    }

    public static UsbDeviceManager getInstance(Context c) throws UsbException {
        return getInstance(c, false);
    }

    public static UsbDeviceManager getInstance(Context c, boolean disableUac) throws UsbException {
        // An existing instance is returned as is, and the new context and disableUac arguments are
        // ignored.
        if (instance != null) return instance;

        // The native layer is initialised before the service lookup, so a missing USB service
        // throws after init with no instance stored, and the next call runs init again.
        UsbJNI.init(c);
        UsbManager um = (UsbManager)c.getSystemService(Context.USB_SERVICE);
        if (um == null) throw new UsbException(UsbError.USB_SERVICE_NOT_AVAILABLE);
        instance = new UsbDeviceManager(c, um, disableUac);
        return instance;
    }

    public void startNative() {
        UsbJNI.start(context);
    }

    public void stopNative() {
        UsbJNI.stop(context);
    }

    public DeviceMonitor getMonitor() {
        return monitor;
    }

    UsbManager getUsbManager() {
        return usbManager;
    }

    /**
     * For example, with system names A and B and devices holding A and C: A is matched and removed
     * from devMap, C is disconnected, and B is left in devMap and wrapped as a new CameraDevice,
     * giving the list A, B.
     */
    public CameraDevice.DeviceList refreshDevices() {
        CameraDevice.DeviceList ret = new CameraDevice.DeviceList(3);
        ArrayList<CameraDevice> foundDevs = new ArrayList<CameraDevice>(3);

        // find already added devices.
        HashMap<String, UsbDevice> devMap = usbManager.getDeviceList();
        Iterator<String> ite = devMap.keySet().iterator();
        while (ite.hasNext()) {
            String key = ite.next();
            for (CameraDevice dev : devices) {
                if (dev.getUsbDevice().getDeviceName().equals(key)) {
                    // Removing through the key iterator removes the entry from devMap itself, so
                    // the loop over devMap.values() below sees only devices without an existing
                    // CameraDevice.
                    ite.remove();
                    foundDevs.add(dev);
                    break;
                }
            }
        }
        // disconnect devices which are gone.
        for (CameraDevice dev : devices) {
            if (foundDevs.contains(dev)) ret.add(dev);
            else dev.disconnect();
        }
        // add new devices.
        for (android.hardware.usb.UsbDevice rawDev : devMap.values()) {
            CameraDevice dev = new CameraDevice(this, rawDev);
            ret.add(dev);
        }
        return ret;
    }

    /**
     * A timeout of 0 or less means a single refresh; otherwise the list is refreshed every 100 ms
     * until it is non-empty or the timeout has passed.
     */
    public CameraDevice.DeviceList waitForDevices(long timeoutMSec) {
        CameraDevice.DeviceList tmpdevs = refreshDevices();
        if (timeoutMSec > 0) {
            long tm0 = System.currentTimeMillis();
            while (tmpdevs.isEmpty() && (System.currentTimeMillis() - tm0 < timeoutMSec)) {
                try { Thread.sleep(100); }
                catch (InterruptedException e) { break; }
                tmpdevs = refreshDevices();
            }
        }
        // Storing the list makes the next refresh reuse these CameraDevice objects and disconnect
        // the ones that are gone.
        devices = tmpdevs;
        return devices;
    }

    void addPendingDevice(CameraDevice dev) {
        pendingDevices.add(dev);
        needsNativeRelease = true;
    }

    void removePendingDevice(CameraDevice dev) {
        pendingDevices.remove(dev);
    }

    /**
     * Release all the resources.
     */
    public void release() {
        // Disconnecting iterates over a copy, so pendingDevices may change during each disconnect
        // without disturbing the loop.
        synchronized (lock) {
            if (!pendingDevices.isEmpty()) {
                ArrayList<CameraDevice> devs = new ArrayList<CameraDevice>(pendingDevices.size());
                devs.addAll(pendingDevices);
                for (CameraDevice dev : devs) dev.disconnect();
            }
            if (needsNativeRelease) {
                needsNativeRelease = false;
                UsbJNI.release();
            }
        }
        // An old manager's finalize() must not drop the manager that replaced it.
        if (instance == this) instance = null;
    }

    /**
     * Fails with NO_DEVICE_FOUND on an empty list, and on a null selection with the last native
     * error if one is set, else NO_DEVICE_SELECTED.
     */
    public CameraDevice openDevice(ContextWrapper contextWrapper, long timeoutMSecWaitUntilDeviceFound, DeviceSelector cb) throws UsbException {
        if (cb == null) throw new IllegalArgumentException();

        CameraDevice.DeviceList devs = waitForDevices(timeoutMSecWaitUntilDeviceFound);
        if (devs.isEmpty()) throw new UsbException(UsbError.NO_DEVICE_FOUND);
        final CameraDevice dev = cb.selectDevice(devs);
        if (dev == null) {
            if (UsbJNI.hasError()) throw new UsbException(UsbJNI.lastError);
            throw new UsbException(UsbError.NO_DEVICE_SELECTED);
        }

        if (!dev.isOpen()) {
            // Reset before the receiver is registered, so an answer from an earlier call cannot
            // end this wait.
            permissionAnswered = false;
            BroadcastReceiver usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (!USB_PERMISSION_ACTION.equals(action)) return;
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null
                            && usbDevice.getDeviceName().equals(dev.getUsbDevice().getDeviceName())) {
                        synchronized (permissionLock) {
                            permissionAnswered = true;
                            permissionLock.notify();
                        }
                    }
                }
            };

            // The receiver is registered before requestPermission so the answer broadcast cannot
            // arrive unobserved.
            contextWrapper.registerReceiver(usbReceiver, new IntentFilter(USB_PERMISSION_ACTION));
            Intent permissionIntent = new Intent(USB_PERMISSION_ACTION);
            // Limiting the intent to this package keeps the permission answer within this app.
            permissionIntent.setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);

            dev.requestPermission(pendingIntent);

            synchronized (permissionLock) {
                // The loop repeats the wait until the flag is set, so a wakeup without an answer
                // waits again.
                while (!permissionAnswered) {
                    try { permissionLock.wait(); }
                    catch (InterruptedException e) {
                        contextWrapper.unregisterReceiver(usbReceiver);
                        throw new UsbException(UsbError.INTERRUPTED);
                    }
                }
            }

            // A broadcast arrives for a denial as well, so an answer does not mean permission was
            // granted.
            if (!usbManager.hasPermission(dev.getUsbDevice())) {
                contextWrapper.unregisterReceiver(usbReceiver);
                throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
            }

            // Polls isOpen up to 20 times at 100 ms, about two seconds, and unregisters the
            // receiver on every exit from the loop, including an interrupt.
            int waited = 0;
            try {
                while ((waited < 20) && !dev.isOpen()) {
                    // sleep for a while
                    try { Thread.sleep(100); }
                    catch (InterruptedException e) { throw new UsbException(UsbError.INTERRUPTED); }
                    waited++;
                }
            } finally {
                contextWrapper.unregisterReceiver(usbReceiver);
            }

            if (!dev.isOpen()) throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
        }
        // Uses the same lock as release, so claiming and releasing do not interleave.
        synchronized (lock) {
            dev.claim();
        }
        return dev;
    }

    boolean authenticate(String name, String pass) {
        return UsbJNI.authenticate(context, name, pass);
    }

    /**
     * Read config.
     * @return An object which has the configuration.
     */
    public StreamSpec readStreamSpec() throws UsbException {
        StreamIo io = new StreamIo(DEFAULT_BUFFER_SIZE);
        UsbJNI.readSpec(io.getBuffer());
        return new StreamSpec(io);
    }

    public ColorFormat getColorFormat() {
        return ColorFormat.fromValue(UsbJNI.getColorFormat());
    }

    public void setGuid(byte[] guid) {
        // A null or shorter than 16 byte guid is ignored without error; a longer array is passed
        // whole.
        if (guid == null || guid.length < 16) return;
        UsbJNI.setGuid(guid);
    }

    /**
     * Apply new config.
     * @param spec The configuration to apply.
     */
    public void applyStreamSpec(StreamSpec spec) throws UsbException {
        // writeTo throws INVALID_VALUE for a missing input format before anything reaches the
        // native layer; the write position is passed as the byte count.
        StreamIo io = new StreamIo(DEFAULT_BUFFER_SIZE);
        spec.writeTo(io);
        UsbJNI.applySpec(io.getPosition(), io.getBuffer());
    }

    public void registerUsbClass(UsbClass usbClass) {
        usbClasses.add(usbClass);
    }

    public boolean supportsUsbClass(UsbClass usbClass) {
        return usbClasses.contains(usbClass);
    }

    public interface DeviceSelector {
        CameraDevice selectDevice(CameraDevice.DeviceList devices);
    }

    /**
     * Each constant carries the numeric code used by the native layer; fromValue searches them in
     * order and returns null for an unknown code, so getColorFormat and StreamSpec formats can be
     * null.
     */
    public enum ColorFormat {
        YUV420P(UsbConfig.Format.YUV420P),
        YUV420SP(UsbConfig.Format.YUV420SP),
        YVU420SP(22),
        TI_YVU420PSP(100),
        QCOM_YVU420SP(101),
        ;
        private int value;
        ColorFormat(int n) { value = n; }
        ColorFormat(UsbConfig.Format c) { value = c.getValue(); }
        private int getValue() { return value; }
        private static ColorFormat fromValue(int n) {
            for (ColorFormat e : ColorFormat.values()) {
                if (e.value == n) return e;
            }
            return null;
        }
    }

    /**
     * A stream configuration.
     */
    public static final class StreamSpec {
        private boolean enabled;
        private boolean mirrored;
        private ColorFormat inputFormat;
        private ColorFormat outputFormat;

        /**
         * Fields are read in the same order writeTo writes them: enabled, mirrored, input format,
         * output format.
         */
        private StreamSpec(StreamIo io) {
            enabled = io.readBoolean();
            mirrored = io.readBoolean();
            inputFormat = ColorFormat.fromValue(io.readInt());
            outputFormat = ColorFormat.fromValue(io.readInt());
        }

        private void writeTo(StreamIo io) throws UsbException {
            if (inputFormat == null) throw new UsbException(UsbError.INVALID_VALUE);
            io.writeBoolean(enabled);
            io.writeBoolean(mirrored);
            io.writeInt(inputFormat.getValue());
            // A null output format is written as 0, which reads back as null only if no
            // ColorFormat has the value 0.
            io.writeInt((outputFormat != null) ? outputFormat.getValue() : 0);
        }

        /**
         * @return True if enabled.
         */
        public boolean isEnabled() { return enabled; }
        /**
         * @param b True to enable.
         */
        public void setEnabled(boolean b) { enabled = b; }

        public boolean isMirrored() { return mirrored; }
        public void setMirrored(boolean b) {
            mirrored = b;
        }

        public ColorFormat getInputFormat() { return inputFormat; }
        public void setInputFormat(ColorFormat colorFormat) { inputFormat = colorFormat; }
        public ColorFormat getOutputFormat() { return outputFormat; }
        public void setOutputFormat(ColorFormat colorFormat) { outputFormat = colorFormat; }
    }
}
