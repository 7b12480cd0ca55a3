package telvezo.usb;

/**
 * The phone's own microphone.
 */
public final class Microphone implements AudioInput {
}
