package telvezo.usb;

/**
 * The USB audio class function of a device.
 */
public final class UacFunc implements AudioInput {
}
