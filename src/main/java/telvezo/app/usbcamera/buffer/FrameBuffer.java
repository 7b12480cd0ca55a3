/*
 * Wraps a lock-free queue: add appends, poll takes the oldest, clear drops all. Nothing bounds its
 * length, so the caller must keep polling.
 */
package telvezo.app.usbcamera.buffer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The frames waiting out the delay, oldest first. Safe between the encoder and the render thread.
 */
public class FrameBuffer {
    private final ConcurrentLinkedQueue<Frame> frames = new ConcurrentLinkedQueue<Frame>();

    public void add(Frame frame) {
        frames.add(frame);
    }

    /**
     * @return the oldest frame, or null when there is none.
     */
    public Frame poll() {
        return frames.poll();
    }

    public void clear() {
        frames.clear();
    }
}
