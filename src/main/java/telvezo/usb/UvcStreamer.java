package telvezo.usb;

/**
 * Reads video and audio bytes through a native streamer.
 */
@Deprecated
public final class UvcStreamer implements Streamable {
    private UvcFunc uvcFunc;
    private long nativeHandle;
    private int videoBufSize;
    private int audioBufSize;
    private StreamListener listener;
    private Thread thread;

    private volatile boolean running;

    /**
     * Create a UvcStreamer.
     * @param uvc The video function instance.
     * @param vidBufSize The size of the video buffer.
     * @param uac UacFunc instance.
     * @param audBufSize The size of the audio buffer.
     * @param callback A callback to receive captured frames.
     * @throws UsbException
     */
    public UvcStreamer(UvcFunc uvc, int vidBufSize, UacFunc uac, int audBufSize, StreamListener callback) throws UsbException {
        // Both public overloads pass the audio source to the private constructor as an AudioInput.
        this(uvc, vidBufSize, (AudioInput) uac, audBufSize, callback);
    }

    /**
     * Create a UvcStreamer.
     * @param uvc The video function instance.
     * @param vidBufSize The size of the video buffer.
     * @param mic Microphone instance.
     * @param audBufSize The size of the audio buffer.
     * @param callback A callback to receive captured frames.
     * @throws UsbException
     */
    public UvcStreamer(UvcFunc uvc, int vidBufSize, Microphone mic, int audBufSize, StreamListener callback) throws UsbException {
        this(uvc, vidBufSize, (AudioInput) mic, audBufSize, callback);
    }

    private UvcStreamer(UvcFunc uvc, int vidBufSize, AudioInput mic, int audBufSize, StreamListener callback) throws UsbException {
        if (uvc == null || callback == null) throw new IllegalArgumentException();
        if (!UsbConfig.supportsStreaming()) throw new UsbException("Unsupported Android version.");

        uvcFunc = uvc;

        // The native side returns the streamer handle in ptrs[0].
        long[] ptrs = new long[1];
        long uvcFuncPtr = uvc.getNativeHandle();
        long micPtr = 0;
        if (mic != null) micPtr = UsbJNI.micHandle(mic);
        UsbJNI.createStreamer(ptrs, uvcFuncPtr, micPtr, 0);
        nativeHandle = ptrs[0];
        videoBufSize = (uvc == null) ? 0 : vidBufSize;
        // Without an audio source the audio size is 0, so the stream thread never reads audio.
        audioBufSize = (mic == null) ? 0 : audBufSize;
        listener = callback;

        // The device holds this streamer until stop() clears it.
        uvc.setFrameWriter(this);
    }

    /**
     * Create a UvcStreamer which does not send audio data.
     * @param uvc The video function instance.
     * @param vidBufSize The size of the video buffer.
     * @param callback A callback to receive captured frames.
     * @throws UsbException
     */
    public UvcStreamer(UvcFunc uvc, int vidBufSize, StreamListener callback) throws UsbException {
        // The cast picks the UacFunc overload, because a bare null would fit both audio overloads.
        this(uvc, vidBufSize, (UacFunc) null, 0, callback);
    }

    /**
     * An interface called by {@link UvcStreamer}.
     */
    public interface StreamListener {
        abstract void onVideoBuffer(FrameBuffer buff) throws UsbException;
        abstract void onAudioBuffer(FrameBuffer buff) throws UsbException;
        abstract void onError(Throwable th);
    }

    /**
     * The data structure containing bytes read from the stream.
     */
    public final static class FrameBuffer {
        private int length;
        private byte[] data;

        private FrameBuffer(int bufSz) {
            data = new byte[bufSz];
        }

        public int getLength() { return length; }
        public byte[] getData() { return data; }
    }

    @Override
    protected void finalize() {
        // The native streamer is destroyed only here. Zeroing the handle prevents a second
        // destroy.
        if (nativeHandle != 0) {
            UsbJNI.destroyStreamer(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    public boolean isRunning() { return running; }

    /**
     * Settings may change only while a native streamer exists and is not running.
     */
    private void ensureIdle() throws UsbException {
        ensureNativeHandle();
        if (running) throw new UsbException(UsbError.ENCODING_STARTED);
    }

    private void ensureNativeHandle() throws UsbException {
        if (nativeHandle == 0) throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
    }

    /**
     * Start reading data from the stream.
     * @throws UsbException
     */
    public void start() throws UsbException {
        ensureIdle();

        if (!uvcFunc.isDecoding()) throw new UsbException(UsbError.DECODING_DISABLED);

        // The native stream starts before running is set and before the thread begins reading.
        UsbJNI.startStreamer(nativeHandle);
        running = true;
        thread = new StreamThread();
        thread.start();
    }

    /**
     * Stop reading data from the stream.
     */
    public void stop() {
        // Cleared first, so the read loop ends and errors raised after this point are not
        // reported.
        running = false;

        uvcFunc.setFrameWriter(null);
        // Interrupting and then stopping the native stream lets blocked reads return before join.
        if (thread != null) thread.interrupt();
        if (nativeHandle != 0) UsbJNI.stopStreamer(nativeHandle);
        if (thread != null) {
            try { thread.join(); }
            catch (InterruptedException e) { }
            thread = null;
        }
    }

    public void setFrameRate(int fr) throws UsbException {
        ensureIdle();

        // Accepted rates are 1 to 59.
        if (fr <= 0 || fr >= 60) {
            throw new UsbException(UsbError.INVALID_VALUE);
        }

        UsbJNI.setFrameRate(nativeHandle, fr);
    }

    public void setBitrate(int bps) throws UsbException {
        ensureIdle();

        if (bps <= 0) {
            throw new UsbException(UsbError.INVALID_VALUE);
        }

        UsbJNI.setBitrate(nativeHandle, bps);
    }

    public void setMuted(boolean b) throws UsbException {
        ensureIdle();
        UsbJNI.setMuted(nativeHandle, b);
    }

    private final class StreamThread extends Thread {
        @Override
        public void run() {
            // One-element arrays receive the byte counts from the native reads.
            int[] vidRSz = new int[1], audRSz = new int[1];
            FrameBuffer vidBuf = null, audBuf = null;

            if (videoBufSize > 0) vidBuf = new FrameBuffer(videoBufSize);
            if (audioBufSize > 0) audBuf = new FrameBuffer(audioBufSize);

            try {
                while (running) {
                    if (vidBuf != null) {
                        // Video and audio are read in turn, into FrameBuffers reused on every
                        // pass. Listeners must copy any data they keep.
                        UsbJNI.readVideo(nativeHandle, vidBuf.data, vidBuf.data.length, vidRSz);
                        vidBuf.length = vidRSz[0];
                        listener.onVideoBuffer(vidBuf);
                    }

                    if (audBuf != null) {
                        UsbJNI.readAudio(nativeHandle, audBuf.data, audBuf.data.length, audRSz);
                        audBuf.length = audRSz[0];
                        listener.onAudioBuffer(audBuf);
                    }
                }
            } catch (Throwable t) {
                // A failure after stop() has cleared running is dropped silently.
                if (running) listener.onError(t);
            }
        }
    }
}
