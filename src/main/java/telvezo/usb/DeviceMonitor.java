package telvezo.usb;

/**
 * Watches USB attach and detach for the manager.
 */
public final class DeviceMonitor {
}
