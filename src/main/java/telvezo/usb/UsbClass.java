/*
 * Tells which class of function an interface object represents. UvcFunc reports VIDEO.
 */
package telvezo.usb;

/**
 * USB device classes the manager can handle.
 */
public enum UsbClass {
    VIDEO,
    AUDIO,
}
