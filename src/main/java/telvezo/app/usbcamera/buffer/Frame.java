/*
 * Holds one kept frame unchanged after construction.
 */
package telvezo.app.usbcamera.buffer;

/**
 * One frame kept for the delay mode: its bytes, the valid length and the wall-clock time (ms)
 * it was taken.
 */
public class Frame {
    private final byte[] data;
    /**
     * Bytes of data that hold the frame; data may be longer.
     */
    private final int size;
    private final long timestamp;

    public Frame(byte[] data, int size, long timestamp) {
        this.data = data;
        this.size = size;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
