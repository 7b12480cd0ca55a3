/*
 * Feeds RGB565 frames into a VideoEncoder. Each frame is converted into a reused YUV 4:2:0 buffer,
 * its chroma bytes are optionally swapped, and the result is passed to encodeFrame. The
 * device-frame constructor makes start and stop register and unregister this object as the
 * UvcFunc's frame writer, so UvcFunc.deliverFrame calls writeFrame and then flush. The
 * caller-frame constructor leaves the writing to the caller. writeFrame and flush do work only
 * between start and stop, and stop finishes the encoder.
 */
package telvezo.usb;

import android.media.MediaCodecInfo;

import java.io.IOException;

/**
 * The frame writer of a UvcFunc while a video is recorded: each delivered RGB565 frame is
 * converted to the encoder's YUV layout and encoded into the MP4 file.
 */
public class FrameRecorder implements Streamable {
    private final UvcFunc device;
    private final VideoEncoder encoder;
    private final UsbConfig.ConvertPlan plan;
    private final boolean swapChroma;
    private final int width;
    private final int height;
    private final int stride;
    private final byte[] yuv;
    private final boolean deviceFrames;
    private volatile boolean running;

    /**
     * Records the device's own frames: start() makes it the device's frame writer.
     * @param colorFormat the encoder's input layout
     * @param sampleRate the sound's sample rate, or 0 for a video without sound
     */
    public FrameRecorder(UvcFunc device, String path, UsbDeviceManager.ColorFormat colorFormat,
                         int sampleRate) throws IOException {
        // Device frames use the preview size for the picture and the device's output width as the
        // source row stride in pixels, because the device buffer's rows can be wider than the
        // picture.
        this(device, device.getPreviewWidth(), device.getPreviewHeight(), device.getOutputWidth(), true,
                path, colorFormat, sampleRate);
    }

    /**
     * Records RGB565 frames of the given size that the caller writes (a rendered picture of the
     * device's stream).
     */
    public FrameRecorder(UvcFunc device, int width, int height, String path,
                         UsbDeviceManager.ColorFormat colorFormat, int sampleRate) throws IOException {
        // Caller frames are packed, so the stride equals the width.
        this(device, width, height, width, false, path, colorFormat, sampleRate);
    }

    private FrameRecorder(UvcFunc device, int width, int height, int stride, boolean deviceFrames,
                          String path, UsbDeviceManager.ColorFormat colorFormat, int sampleRate)
            throws IOException {
        this.device = device;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.deviceFrames = deviceFrames;
        // Only YUV420P selects the planar layout. YUV420SP and YVU420SP both convert to
        // semi-planar and differ only by the byte swap in writeFrame.
        boolean planar = colorFormat == UsbDeviceManager.ColorFormat.YUV420P;
        plan = UsbConfig.ConvertPlan.find(UsbConfig.ConvertFormat.RGB565,
                planar ? UsbConfig.ConvertFormat.YUV420P : UsbConfig.ConvertFormat.YUV420SP);
        swapChroma = colorFormat == UsbDeviceManager.ColorFormat.YVU420SP;
        // 4:2:0 takes 1.5 bytes per pixel. For example, 1280x720 gives 921600 luma bytes plus
        // 460800 chroma bytes, 1382400 in all.
        yuv = new byte[width * height * 3 / 2];
        encoder = new VideoEncoder(path, width, height, device.getFrameRate(),
                planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                sampleRate);
    }

    public VideoEncoder getEncoder() {
        return encoder;
    }

    /** Take frames from now on. */
    public void start() {
        running = true;
        // A caller-frame recorder is never registered, so the device's threads never write into
        // it.
        if (deviceFrames) {
            device.setFrameWriter(this);
        }
    }

    /** Stop taking frames and finalise the file. */
    public synchronized void stop() {
        // Cleared first. A writeFrame waiting for this object's lock then returns false instead of
        // encoding after finish.
        running = false;
        if (deviceFrames) {
            device.setFrameWriter(null);
        }
        encoder.finish();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public synchronized boolean writeFrame(byte[] data, int length) throws UsbException {
        if (!running) return false;
        UsbConfig.convert(plan, width, height, stride, data, width, yuv);
        if (swapChroma) {
            // Interleaved chroma starts after width * height luma bytes. Swapping each pair turns
            // U,V order into V,U. For a 4x2 picture the luma is bytes 0 to 7, and the pairs 8-9
            // and 10-11 are swapped.
            for (int i = width * height; i + 1 < yuv.length; i += 2) {
                byte b = yuv[i];
                yuv[i] = yuv[i + 1];
                yuv[i + 1] = b;
            }
        }
        // This result decides whether UvcFunc.deliverFrame goes on to call flush.
        return encoder.encodeFrame(yuv, yuv.length);
    }

    public synchronized void flush() throws UsbException {
        if (running) {
            // Drains only while running, because after stop the encoder has already been finished.
            encoder.drainVideo();
        }
    }
}
