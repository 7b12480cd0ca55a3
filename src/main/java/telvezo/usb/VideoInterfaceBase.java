/*
 * Ties a camera device's video-control interface to a native handle and leaves the native calls to
 * subclasses. open hands openControl a one-element array to receive the handle and stores it. Only
 * then does it call loadUnits, so the handle is already set when units load. closeHandle passes
 * the handle to closeNative once and resets it to 0.
 */
package telvezo.usb;

/**
 * A video function of a camera device: its video-control interface, opened through the native
 * library.
 */
public abstract class VideoInterfaceBase {
    private CameraDevice parent;
    private int vcIfNum;
    private long handle;

    VideoInterfaceBase(CameraDevice parent, int vcIfNum) {
        this.parent = parent;
        this.vcIfNum = vcIfNum;
    }

    public abstract UsbClass getUsbClass();

    /**
     * Stops everything and closes the native handle. The owner calls it on close and disconnect.
     */
    abstract void clearState();

    protected abstract void openControl(long[] handle, long fd, int index) throws UsbException;

    protected abstract void closeNative(long handle);

    protected abstract void loadUnits() throws UsbException;

    /**
     * Opens the video-control interface on the device file and loads its units.
     */
    void open(long fd) throws UsbException {
        long[] h = new long[1];
        // If openControl throws, handle keeps its earlier value and loadUnits is not called.
        openControl(h, fd, vcIfNum);
        handle = h[0];
        loadUnits();
    }

    /**
     * @return The native handle, or 0 when closed.
     */
    long getNativeHandle() {
        return handle;
    }

    void closeHandle() {
        // The 0 check makes every close after the first do nothing.
        if (handle != 0) {
            closeNative(handle);
            handle = 0;
        }
    }

    public android.hardware.usb.UsbDevice getDevice() {
        return parent.getUsbDevice();
    }

    /**
     * Sets the decode flags (thermal palette and range) that the native decoder applies.
     */
    public void setFlags(long flags) {
        // The flags go to whatever handle is current, which is 0 after closeHandle.
        UsbJNI.setFlags(handle, flags);
    }

    /**
     * Type and size of a video stream.
     */
    public static final class VideoFormat {
        private UvcFunc.PayloadType type;
        private int width;
        private int height;

        public VideoFormat(UvcFunc.PayloadType type, int width, int height) {
            this.type = type;
            this.width = width;
            this.height = height;
        }

        public UvcFunc.PayloadType getType() { return type; }

        public int getWidth() { return width; }

        public int getHeight() { return height; }
    }
}
