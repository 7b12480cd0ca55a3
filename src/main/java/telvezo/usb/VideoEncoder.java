/*
 * Turns camera frames and optional PCM sound into an MP4 file. The constructor configures and
 * starts an H.264 encoder, adds an AAC encoder when a sample rate is given, and opens the muxer.
 * Callers feed frames with encodeFrame and pull encoded output with drainVideo, while encodeAudio
 * feeds and drains sound in one step under audioLock. Both streams meet in drain, which registers
 * each codec's output format as a muxer track and hands samples to writeSample. The muxer cannot
 * start until every expected track exists, so earlier samples are copied into pending and written
 * once it starts. finish must come last: it ends both streams, stops the muxer if it started and
 * releases everything.
 */
package telvezo.usb;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes YUV frames to H.264 and, when sound is recorded, 16-bit mono PCM to AAC, and writes
 * both into an MP4 file through MediaMuxer.
 */
public class VideoEncoder {
    public static final String MIME_VIDEO = "video/avc";
    private static final String MIME_AUDIO = "audio/mp4a-latm";
    private static final long TIMEOUT_US = 10000;

    private final MediaMuxer muxer;
    private final MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private final Object audioLock = new Object();
    /**
     * Muxer track indices stay -1 until the matching codec reports its output format; addTrack
     * checks them to decide when the muxer can start.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    // Samples that arrive before every track has its format are kept until the muxer starts.
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private final long startTime = System.nanoTime();
    private final int sampleRate;
    /**
     * Counts the PCM bytes actually queued to the audio encoder; audio presentation times are
     * derived from it, not from the clock, so sound timestamps advance only by what was encoded.
     */
    private long audioBytes;

    /**
     * @param colorFormat the encoder's input colour format (MediaCodecInfo.CodecCapabilities)
     * @param sampleRate the sound's sample rate, or 0 for a video without sound
     */
    public VideoEncoder(String path, int width, int height, int frameRate, int colorFormat,
                        int sampleRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_VIDEO, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // The bit rate is one eighth of a bit per pixel per frame; for example, 640 x 480 at 30
        // fps gives 640*480*30/8 = 1,152,000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoCodec = MediaCodec.createEncoderByType(MIME_VIDEO);
        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.sampleRate = sampleRate;
        if (sampleRate > 0) {
            MediaFormat audio = MediaFormat.createAudioFormat(MIME_AUDIO, sampleRate, 1);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            audioCodec = MediaCodec.createEncoderByType(MIME_AUDIO);
            audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoCodec.start();
        if (audioCodec != null) {
            audioCodec.start();
        }
    }

    /** The device's H.264 encoder, or null when it has none (or is older than Lollipop). */
    public static MediaCodecInfo findEncoder() {
        // MediaCodecList's instance constructor and getCodecInfos need Lollipop (API 21).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (MIME_VIDEO.equalsIgnoreCase(type)) return info;
                }
            }
        }
        return null;
    }

    /**
     * Queue one frame in the constructor's colour format. False when the encoder has no free
     * input buffer; the frame is then dropped.
     */
    public boolean encodeFrame(byte[] data, int length) {
        int index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return false;
        ByteBuffer buf = videoCodec.getInputBuffer(index);
        buf.clear();
        buf.put(data, 0, length);
        // The presentation time is wall-clock microseconds since construction, so gaps between
        // calls show up as gaps in the video.
        videoCodec.queueInputBuffer(index, 0, length, (System.nanoTime() - startTime) / 1000, 0);
        return true;
    }

    /** Write the encoded video that is ready into the file. */
    public void drainVideo() {
        drain(videoCodec, false);
    }

    /** Encode 16-bit mono PCM at the sample rate given to the constructor. */
    public void encodeAudio(byte[] pcm, int length) {
        synchronized (audioLock) {
            if (audioCodec == null) return;
            int offset = 0;
            while (offset < length) {
                // A chunk larger than one input buffer is split over several buffers; if no buffer
                // frees within TIMEOUT_US, the rest of this chunk is dropped and not counted in
                // audioBytes.
                int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) break;
                ByteBuffer buf = audioCodec.getInputBuffer(index);
                buf.clear();
                int n = Math.min(buf.remaining(), length - offset);
                buf.put(pcm, offset, n);
                // 16-bit mono is 2 bytes per sample, so the time in microseconds is bytes / 2 /
                // sampleRate * 1,000,000; for example, at 44100 Hz, 88200 bytes queued gives
                // 88200*500000/44100 = 1,000,000 us (1 s).
                audioCodec.queueInputBuffer(index, 0, n, audioBytes * 500000L / sampleRate, 0);
                audioBytes += n;
                offset += n;
            }
            drain(audioCodec, false);
        }
    }

    /** End both streams and finalise the file. */
    public void finish() {
        try {
            // Video is ended first; the audio codec is ended, released and set to null under
            // audioLock, so a concurrent encodeAudio either completes before this or returns at
            // its null check.
            endStream(videoCodec);
            synchronized (audioLock) {
                if (audioCodec != null) {
                    endStream(audioCodec);
                    audioCodec.release();
                    audioCodec = null;
                }
            }
            if (muxerStarted) {
                muxer.stop();
            }
        } finally {
            videoCodec.release();
            muxer.release();
        }
    }

    private void endStream(MediaCodec codec) {
        drain(codec, false);
        int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startTime) / 1000,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // With endOfStream true, drain keeps polling through empty results until the end-of-stream
        // buffer comes out, so everything queued reaches the muxer before stop.
        drain(codec, true);
        codec.stop();
    }

    private void drain(MediaCodec codec, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(codec, codec.getOutputFormat());
            } else if (index >= 0) {
                // Codec-config buffers are not written as samples, because the muxer takes that
                // data from the output format passed to addTrack; empty buffers are skipped too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer buf = codec.getOutputBuffer(index);
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    // The output buffer is released right after this call, so writeSample must be
                    // done with buf before it returns.
                    writeSample(codec == videoCodec, buf, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                return;
            }
        }
    }

    private void addTrack(MediaCodec codec, MediaFormat format) {
        synchronized (muxer) {
            if (codec == videoCodec) {
                videoTrack = muxer.addTrack(format);
            } else {
                audioTrack = muxer.addTrack(format);
            }
            // Without sound (sampleRate 0), the video track alone starts the muxer; with sound,
            // both tracks must exist.
            if (videoTrack >= 0 && (sampleRate == 0 || audioTrack >= 0)) {
                muxer.start();
                muxerStarted = true;
                for (Object[] sample : pending) {
                    muxer.writeSampleData((Boolean) sample[0] ? videoTrack : audioTrack,
                            (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
                }
                pending.clear();
            }
        }
    }

    private void writeSample(boolean video, ByteBuffer buf, MediaCodec.BufferInfo info) {
        synchronized (muxer) {
            if (muxerStarted) {
                muxer.writeSampleData(video ? videoTrack : audioTrack, buf, info);
            } else {
                // The codec reuses its buffer once it is released, so a sample kept for later is
                // copied into its own buffer, with offset 0 in the copied info.
                ByteBuffer copy = ByteBuffer.allocate(info.size);
                copy.put(buf);
                copy.flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                pending.add(new Object[] {video, copy, copyInfo});
            }
        }
    }
}
