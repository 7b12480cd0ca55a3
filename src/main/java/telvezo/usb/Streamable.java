/*
 * Lets a frame producer ask a consumer whether to write to it. isReady falls back to isRunning
 * unless a consumer overrides it.
 */
package telvezo.usb;

/**
 * A consumer of the frames of a video function (a recorder or a streamer).
 */
public interface Streamable {
    boolean isRunning();

    /**
     * True when frames may be written to it.
     */
    default boolean isReady() { return isRunning(); }
}
