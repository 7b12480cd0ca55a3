package telvezo.usb;

/**
 * An audio source that a streamer can read: the camera's USB audio function or the phone's
 * microphone.
 */
public interface AudioInput {
}
