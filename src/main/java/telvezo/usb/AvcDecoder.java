package telvezo.usb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A H.264 video frames extractor.
 * This needs Android API >= 21.
 */
@SuppressLint("InlinedApi")
@TargetApi(21)
public class AvcDecoder {
	/**
	 * 10 ms, in microseconds, for the input and output dequeue calls.
	 */
	private static final int DEQUEUE_TIMEOUT_US = 10000;
	
	private UvcFunc uvcFunc;
	private int width, height;
	private UsbConfig.Conversion colorConversion;
	private boolean conversionReady;
	private MediaCodec codec;
	private FrameCallback callback;
	private long lastOutputTime = 0;
	private int frameInterval;
	private volatile boolean running = false;
	private volatile boolean stopping = false;
	/**
	 * stop() waits on this. The drain thread notifies it as it ends, and feedInput once it sees
	 * stopping set.
	 */
	private Object stopLock = new Object(); 

	private MediaCodec.BufferInfo bufferInfo;
	private byte[] rgbBuffer = null, yuvBuffer = null;
	private boolean convertToRgb = false;
	private int stride = 0, sliceHeight = 0;
	private int decoderColorFormat;
	private YuvFormat yuvFormat;

	/**
	 * An interface called by  {@link AvcDecoder}.
	 */
	public interface FrameCallback {
		/**
		 * A frame is decoded.
		 * @param buff The buffer grouping a YUV or RGB image. If {@code isConvertToRGB} parameter was {@code true}, The buffer holds a RGB image otherwise a YUV image.
		 * @param length The lengh of the buffer.
		 */
		public void onFrame(ByteBuffer buff, int length);
	}

	public enum YuvFormat {
		UNKNOWN,
		NV12,
		NV21,
		I420
	}

	/**
	 * Create an object.
	 * @param uvc The target instance to extract H.264 frames.
	 * @param callback A callback to receive extracted YUV or RGB frames.
	 * @param isConvertToRGB true to obtain RGB frames, false to obtain YUV frames. RGB565 is used for the RGB pixel format.
	 * @throws UsbException
	 */
	public AvcDecoder(UvcFunc uvc, FrameCallback callback, boolean isConvertToRGB) throws UsbException {
		// Checked here as well as in start, because getInputBuffer, getOutputBuffer and
		// getOutputImage need API 21.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new UsbException("The Android version is low.");
		}
		if (uvc == null || callback == null) {
			throw new IllegalArgumentException();
		}

		uvcFunc = uvc;
		this.callback = callback;
		decoderColorFormat = 0;
		convertToRgb = isConvertToRGB;
		yuvFormat = YuvFormat.UNKNOWN;
	}

	/**
	 * Begin to extract and decode H.264 frames.
	 * @throws UsbException
	 * @throws IOException
	 */
	public void start() throws UsbException, IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new UsbException("The Android version is low.");
		}
		if (uvcFunc == null) {
			throw new UsbException("Please set UvcFunc instance.");
		}
		// The device interval is divided by 10000 and compared with millisecond clocks. For
		// example, 333333 gives 33.
		frameInterval = uvcFunc.getFormatInterval() / 10000;
		colorConversion = null;
		conversionReady = false;
		lastOutputTime = 0;
		sliceHeight = 0;
		stride = 0;
		rgbBuffer = null;
		yuvBuffer = null;
		// Order matters. The codec is configured and started before the drain thread starts, so
		// the thread never sees a null or unstarted codec.
		configureCodec();
		running = true;
		stopping = false;
		codec.start();
		// Each decoder has its own baseTimeUs. Resetting it makes presentation times restart near
		// 0.
		baseTimeUs = -1;
		new Thread(new DrainRunnable()).start();
	}

	/**
	 * Stop decoding.
	 */
	@SuppressLint("NewApi")
	public void stop() {
		// Cleared first so that feedInput stops queuing and the drain loop winds down.
		running = false;
		if (codec != null) {
			stopping = true;
			baseTimeUs = -1;
			synchronized (stopLock) {
				try {
					// Waits at most 1 s for an acknowledgement, then stops and releases the codec
					// anyway.
					stopLock.wait(1000);
				}
				catch (InterruptedException e) {}
			}

			codec.stop();
			codec.release();
			codec = null;
			colorConversion = null;
			frameInterval = 0;
			lastOutputTime = 0;
			rgbBuffer = null;
			yuvBuffer = null;
			sliceHeight = 0;
			stride = 0;
		}
	}

	private long baseTimeUs = -1;
	/**
	 * The first call after a reset sets the base and returns 0. Later calls return microseconds
	 * since then.
	 */
	private long elapsedMicros() {
		if (baseTimeUs < 0) baseTimeUs = System.nanoTime() / 1000;
		long result = System.nanoTime() / 1000 - baseTimeUs;
		return result;
	}

	private void configureCodec() throws UsbException, IOException {
		MediaCodecInfo info = UsbConfig.findCodecInfo(MediaFormat.MIMETYPE_VIDEO_AVC);
		if (info == null) throw new UsbException("Error: can not get video codec info.");

		codec = MediaCodec.createByCodecName(info.getName());
		width = uvcFunc.getPreviewWidth();
		height = uvcFunc.getPreviewHeight();
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		int colorFormat = 0;
		// A requested format must appear in the codec capabilities or start fails. A value of 0
		// means no request and falls back to Flexible.
		if (decoderColorFormat != 0)
		{
			// Find a color profile that the codec supports
			MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
			for (int i = 0; i < caps.colorFormats.length; i++) {
				int cf = caps.colorFormats[i];
				if (cf == decoderColorFormat) {
					colorFormat = cf;
					break;
				}
			}
			if (colorFormat == 0)
			{
				throw new UsbException("Decoder color format is invalid.");
			}
		}

		// Default color format: YUV420 Flexible
		if (colorFormat == 0)
		{
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
		}

		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		codec.configure(format, null, null, 0);
		bufferInfo = new MediaCodec.BufferInfo();

		MediaFormat outFmt = codec.getOutputFormat();
		try {
			stride = outFmt.getInteger(MediaFormat.KEY_STRIDE);
			sliceHeight = outFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
		}
		catch (Throwable t) {
			// KEY_STRIDE / KEY_SLICE_HEIGHT may be missing; fall back below
		}

		// A missing slice height means a tightly packed layout is assumed: stride = width and
		// sliceHeight = height.
		if (sliceHeight == 0) {
			stride = width;
			sliceHeight = height;
		}
	}

	/**
	 * Get video codec capabilities.
	 * @return codec capabilities.
	 */
	public static MediaCodecInfo.CodecCapabilities getAvcCapabilities()
	{
		MediaCodecInfo info = UsbConfig.findCodecInfo(MediaFormat.MIMETYPE_VIDEO_AVC);
		if (info == null) return null;

		MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
		return caps;
	}

	/**
	 * Unknown formats reset only yuvFormat. colorConversion and conversionReady stay unchanged, so
	 * detectOutputLayout falls back to probing.
	 */
	private void selectConversion() {
		YuvFormat cf = mapColorFormat(decoderColorFormat);

		switch (cf)
		{
			case I420:
				yuvFormat = YuvFormat.I420;
				colorConversion = UsbConfig.Conversion.YUV420P_TO_RGB565;
				conversionReady = true;
				break;

			case NV21:
				yuvFormat = YuvFormat.NV21;
				colorConversion = UsbConfig.Conversion.YVU420SP_TO_RGB565;
				conversionReady = true;
				break;

			case NV12:
				yuvFormat = YuvFormat.NV12;
				colorConversion = UsbConfig.Conversion.YUV420SP_TO_RGB565;
				conversionReady = true;
				break;

			default:
				yuvFormat = YuvFormat.UNKNOWN;
				break;
		}
	}

	/**
	 * Semi-planar formats map to NV12, except TI packed semi-planar, which maps to NV21.
	 */
	public static YuvFormat mapColorFormat(int decoderColorFormat)
	{
		YuvFormat decFmt;

		switch (decoderColorFormat)
		{
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				decFmt = YuvFormat.I420;
				break;

			// SP could either be NV12 or NV21.
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
				decFmt = YuvFormat.NV12;
				break;

			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				decFmt = YuvFormat.NV21;
				break;

			default:
				decFmt = YuvFormat.UNKNOWN;
				break;
		}

		return decFmt;
	}

	/**
	 * Set the color format of the decoder to produce output in.
	 * @param colorFormat A MediaCodecInfo.CodecCapabilities color format.
	 */
	public void setDecoderColorFormat(int colorFormat)
	{
		decoderColorFormat = colorFormat;
		selectConversion();
	}

	/**
	 * Gets the raw YUV format
	 */
	public YuvFormat getYuvFormat() { return yuvFormat; }

	/**
	 * Feed bytes into the decoder input.
	 * @param buffer bytes to be fed. 
	 * @param sz buffer size. 0 or less to signal the end of stream.
	 * @return {@code true} on success.
	 */
	public boolean feedInput(byte[] buffer, int sz) {
		boolean accepted = false;
		int index;

		// While stopping, every call wakes stop() and returns false without queuing anything.
		if (stopping) {
			// Inform immediately
			synchronized (stopLock)
			{
				stopLock.notifyAll();
			}
		}
		else {
			if (running) {
				index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
				// No free input buffer within 10 ms gives false. Nothing is queued, so the caller
				// must resend.
				if (index < 0) return false;

				long pts = elapsedMicros();
				// A size of 0 or less queues an empty buffer flagged end of stream.
				if (sz <= 0) {
					codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
				else {
					ByteBuffer inputBuffer = codec.getInputBuffer(index);
					((Buffer) inputBuffer).clear();
					inputBuffer.put(buffer, 0, sz);
					codec.queueInputBuffer(index, 0, sz, pts, 0);
				}
			}

			accepted = running;
		}
		return accepted;
	}

	@SuppressLint("InlinedApi")
	private void detectOutputLayout(int status) {
		// The configured decoder format is trusted first. Probing happens only when it gave no
		// conversion.
		selectConversion();
		if (colorConversion != null && conversionReady) {
			return;
		}

		Image img = codec.getOutputImage(status);
		int pixelStride = img.getPlanes()[1].getPixelStride();
		// Chroma pixel stride 1 means separate U and V planes, so the layout is I420.
		if (pixelStride == 1) {
			colorConversion = UsbConfig.Conversion.YUV420P_TO_RGB565;
			yuvFormat = YuvFormat.I420;
			conversionReady = true;
		}
		else {
			MediaFormat format = codec.getOutputFormat(status);
			if (format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) sliceHeight = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
			if (format.containsKey(MediaFormat.KEY_STRIDE)) stride = format.getInteger(MediaFormat.KEY_STRIDE);
			{
				ByteBuffer outBuffer = codec.getOutputBuffer(status);
				// Semi-planar chroma starts right after luma at stride * sliceHeight; with 1280 x
				// 720 that is offset 921600. If the U plane starts with the first of those bytes
				// the layout is NV12; if the V plane does, NV21.
				byte uv1 = outBuffer.get(stride * sliceHeight), uv2 = outBuffer.get(stride * sliceHeight + 1);
				img = codec.getOutputImage(status);
				ByteBuffer ubuffer = img.getPlanes()[1].getBuffer();
				ByteBuffer vbuffer = img.getPlanes()[2].getBuffer();
				if (ubuffer.get(0) == uv1 && vbuffer.get(0) == uv2) {
					colorConversion = UsbConfig.Conversion.YUV420SP_TO_RGB565;
					yuvFormat = YuvFormat.NV12;
					conversionReady = true;
				}
				else if (ubuffer.get(0) == uv2 && vbuffer.get(0) == uv1) {
					colorConversion = UsbConfig.Conversion.YVU420SP_TO_RGB565;
					yuvFormat = YuvFormat.NV21;
					conversionReady = true;
				}
				else {
					// Ambiguous bytes, such as equal U and V, give a provisional NV12.
					// conversionReady stays false, so the next frame probes again.
					colorConversion = UsbConfig.Conversion.YUV420SP_TO_RGB565;
					yuvFormat = YuvFormat.NV12;
				}
			}
		}
	}

	private boolean convertFrame(int status, byte[] src, byte[] dst) {
		boolean converted;
		try {
			UsbConfig.convert(
				colorConversion,
				width, height,
				stride, sliceHeight,
				src,
				uvcFunc.getPreviewWidth(), uvcFunc.getPreviewHeight(),
				dst,
				uvcFunc.getOutputWidth(), uvcFunc.getOutputHeight()
			);
			converted = true;
		} catch (UsbException e) {
			e.printStackTrace();
			converted = false;
		}

		return converted;
	}

	/**
	 * Handles at most one output buffer per call. A negative return makes the drain thread sleep 1
	 * ms.
	 */
	private int drainOutput(MediaCodec decoder, MediaCodec.BufferInfo info) {
		int status = 0;
		ByteBuffer outBuffer;
		int outLength;

		if (decoder == null) return -1;

		while (running) {
			status = decoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
			if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
				try {
					Thread.sleep(1);
				}
				catch (InterruptedException e) {}
				break;
			}
			else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat outFmt = decoder.getOutputFormat();
				// New stride and slice height; the loop dequeues again in the same call.
				// A missing key keeps the layout in use.
				if (outFmt.containsKey(MediaFormat.KEY_STRIDE)) stride = outFmt.getInteger(MediaFormat.KEY_STRIDE);
				if (outFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) sliceHeight = outFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
				rgbBuffer = null;
				yuvBuffer = null;
				continue;
			}
			else if (status >= 0) {
				boolean ignore = false;
				long curtime = System.currentTimeMillis();
				if (curtime - lastOutputTime < frameInterval) ignore = true;

				if (colorConversion == null || !conversionReady) {
					detectOutputLayout(status);
				}

				if (convertToRgb) {
					if (rgbBuffer == null) {
						// Allocated once, until rgbBuffer is cleared. YUV is stride * sliceHeight
						// * 3 / 2, so 1280 x 720 needs 1382400 bytes. RGB565 takes 2 bytes per
						// preview pixel, so 640 x 480 needs 614400.
						yuvBuffer = new byte[stride * sliceHeight * 3 / 2];
						rgbBuffer = new byte[uvcFunc.getPreviewWidth() * uvcFunc.getPreviewHeight() * 2];
					}

					ByteBuffer recvBuff = decoder.getOutputBuffer(status);
					// An empty buffer, such as end of stream, has nothing to copy.
					if (info.size != 0) recvBuff.get(yuvBuffer, 0, stride * sliceHeight * 3 / 2);
					// A failed conversion still releases the buffer before returning -1.
					if (!ignore&& !convertFrame(status, yuvBuffer, rgbBuffer)) {
						decoder.releaseOutputBuffer(status, DEQUEUE_TIMEOUT_US);
						return -1;
					}

					// The same rgbBuffer is reused for every frame, so a callback must copy any
					// data it keeps.
					outBuffer = ByteBuffer.wrap(rgbBuffer);
					outLength = rgbBuffer.length;
				}
				else {
					// The callback gets the codec buffer itself, and it is valid only until the
					// release below.
					outBuffer = decoder.getOutputBuffer(status);
					outLength = stride * sliceHeight * 3 / 2;
				}
				// Empty buffers, such as end of stream, and skipped frames are not delivered, but
				// the buffer is still released.
				if (info.size != 0 && !ignore) callback.onFrame(outBuffer, outLength);

				decoder.releaseOutputBuffer(status, DEQUEUE_TIMEOUT_US);
				if (!ignore) lastOutputTime = System.currentTimeMillis();
			}
			break;
		}
		return status;
	}

	/**
	 * Get channel line stride of output.
	 * @return Get channel line stride of output.
	 */
	public int getStride() { return stride; }

	/**
	 * Get slice height of output.
	 * @return Get slice height of output.
	 */
	public int getSliceHeight() { return sliceHeight; }

	private class DrainRunnable implements Runnable {
		@Override
		public void run() {
			if (codec == null) return;

			int ret;
			while (running && !Thread.interrupted()) {
				// Ends the thread; stop() is acknowledged below.
				if (stopping)  {
					break;
				}

				ret = drainOutput(codec, bufferInfo);

				if (ret < 0) {
					try {
						Thread.sleep(1);
					}
					catch (InterruptedException e) {
						break;
					}
				}
			}
			// Acknowledges stop() however the loop ended, also on running cleared by stop().
			synchronized (stopLock) {
				stopLock.notifyAll();
			}
		}

	}
}
