/*
 * Stand-in for the OWLIFT thermal camera's vendor library (telvezo.owlift): a session on one
 * thermal camera, opened on the simulated sensor of the USB device's product id (ThermalSensor).
 */
package telvezo.owlift;

import android.hardware.usb.UsbDevice;

import telvezo.usb.CameraDevice;

public class DeviceSession {
    private long handle;
    private int productId;
    private int deviceId;

    public DeviceSession() {
    }

    /** A device that is not a thermal camera leaves the handle at 0. */
    public void open(CameraDevice device) {
        UsbDevice usbDevice = device.getUsbDevice();
        productId = usbDevice.getProductId();
        deviceId = usbDevice.getDeviceId();
        handle = ThermalSensor.open(productId);
    }

    public void close() {
        if (handle != 0L) {
            ThermalSensor.close(handle);
            handle = 0L;
        }
    }

    public int getProductId() {
        return productId;
    }

    public long getHandle() {
        return handle;
    }

    /** 1 while open: the camera sends raw temperatures; 0 when unknown. */
    public int getDeviceMode() {
        return handle != 0L ? 1 : 0;
    }

    /** The camera's serial: its product id and its address on the bus, as 16-bit groups. */
    public int[] getSerialNumbers() {
        return handle != 0L ? new int[] {productId & 0xffff, deviceId & 0xffff} : null;
    }

    /** Raw units per kelvin, 0 when not open. */
    public int readTempScale() {
        return handle != 0L ? ThermalSensor.SCALE : 0;
    }
}
