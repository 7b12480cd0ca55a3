/*
 * Supplies working host versions of the Android media services the app uses, so that a recording
 * becomes a real file. install registers each piece with its Robolectric shadow: one fixed
 * MediaInfo for any sound clip, the host temp directory's free space as the root's StatFs, a
 * silent Microphone for each AudioRecord, and an AVC encoder both in the codec list and behind
 * ShadowMediaCodec. AvcEncoder turns each raw frame into an SPS, a PPS and one IDR slice of I_PCM
 * macroblocks, written with Bits. Mp4Muxer gathers those Annex B samples per muxer handle into a
 * Movie, and at stop the Movie lays them out with Box as an MP4 that goes through the base
 * shadow's write path.
 */
package telvezo.app.usbcamera;

import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's media platform, as a phone provides it: an H.264 encoder (lossless, every picture an
 * IDR of I_PCM macroblocks), an MP4 muxer, a microphone, the sound clips' media info and the
 * storage's free space. Call install() once the Robolectric environment is up (each test, and the
 * start); Mp4Muxer is listed in robolectric.properties.
 */
public class MediaPlatform {
    /**
     * A 1280x720 frame in 4:2:0 takes 1,382,400 bytes; this is the input buffer size, and the
     * output gets twice that. I_PCM output is slightly larger than the input: 3600 macroblocks
     * times 386 bytes is 1,389,600.
     */
    private static final int MAX_FRAME = 1280 * 720 * 3 / 2;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        // The block count is capped at Integer.MAX_VALUE, so a very large host disk cannot
        // overflow the int.
        long free = new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
        int blocks = (int) Math.min(Integer.MAX_VALUE, free / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                // Each recorder gets a microphone running at its own sample rate.
                return new Microphone(record.getSampleRate());
            }
        });
        // The encoder is listed with both planar and semi-planar input, up to 1280x720, so the app
        // can choose either.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME * 2, new AvcEncoder()));
    }

    /** A microphone in a quiet room, read in real time. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;

        Microphone(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInByteArray(byte[] buf, int offset, int length, boolean blocking) {
            // Silence fills the buffer, and the sleep paces reads to real time for 16-bit mono:
            // 1920 bytes at 48000 Hz take 1920 * 500 / 48000 = 20 ms.
            java.util.Arrays.fill(buf, offset, offset + length, (byte) 0);
            try {
                Thread.sleep(length * 500L / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }
    }

    /** Writes the input frames (I420 or NV12 by the configured colour format) as H.264 Annex B. */
    static class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int width, height;
        /**
         * Set by onConfigured: true for I420 (planar) input, false for NV12.
         */
        private boolean planar;
        private int idrPicId;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface,
                                 android.media.MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            planar = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                    == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty input buffer, such as the end-of-stream one, produces no output.
            if (!in.hasRemaining()) return;
            byte[] f = new byte[in.remaining()];
            in.get(f);
            // Frame size in macroblocks, rounded up: 640x480 gives 40x30 with no cropping, while
            // 1920x1080 would give 68 rows of 1088 pixels.
            int mbw = (width + 15) / 16, mbh = (height + 15) / 16;
            boolean crop = mbw * 16 != width || mbh * 16 != height;
            Bits b = new Bits();
            // Writes the SPS fields in H.264 syntax order; the frame size goes in as macroblock
            // counts minus one.
            b.u(66, 8).u(0xC0, 8).u(51, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1)
                    .ue(mbw - 1).ue(mbh - 1).u(1, 1).u(1, 1).u(crop ? 1 : 0, 1);
            // Crops right and bottom by half the padding, because the 4:2:0 crop unit is two
            // pixels; for 1080 rows the bottom crop is 4.
            if (crop) b.ue(0).ue((mbw * 16 - width) / 2).ue(0).ue((mbh * 16 - height) / 2);
            b.u(0, 1);
            // The low five bits of 0x67, 0x68 and 0x65 are NAL types 7, 8 and 5; Movie.add uses
            // types 7 and 8 to pick out the parameter sets.
            nal(out, 0x67, b.trailing());
            b = new Bits().ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2)
                    .se(0).se(0).se(0).u(0, 1).u(0, 1).u(0, 1);
            nal(out, 0x68, b.trailing());
            // slice header and the first mb_type (I_PCM), then per macroblock its samples and the
            // next mb_type (0x0D 0x00: ue(25) and alignment), then the stop bit
            byte[] head = new Bits().ue(0).ue(7).ue(0).u(0, 4).ue(idrPicId).u(0, 1).u(0, 1).se(0)
                    .ue(25).align().bytes();
            // Alternates 0 and 1, so that back-to-back IDR pictures differ in idr_pic_id.
            idrPicId ^= 1;
            int cw = width / 2, ch = height / 2, ysz = width * height, n = head.length;
            // Reserves 386 bytes per macroblock (384 samples plus the next mb_type pair) and one
            // stop byte; the first macroblock has no pair, so copyOf trims the array to n.
            byte[] rbsp = new byte[n + mbw * mbh * 386 + 1];
            System.arraycopy(head, 0, rbsp, 0, n);
            for (int my = 0; my < mbh; my++) {
                for (int mx = 0; mx < mbw; mx++) {
                    // Only macroblocks after the first get the pair here, because the first one's
                    // mb_type is already in head.
                    if (n > head.length) {
                        rbsp[n++] = 0x0D;
                        rbsp[n++] = 0;
                    }
                    for (int y = 0; y < 16; y++)
                        for (int x = 0; x < 16; x++)
                            rbsp[n++] = f[Math.min(my * 16 + y, height - 1) * width + Math.min(mx * 16 + x, width - 1)];
                    for (int c = 0; c < 2; c++)
                        for (int y = 0; y < 8; y++)
                            for (int x = 0; x < 8; x++) {
                                int cy = Math.min(my * 8 + y, ch - 1), cx = Math.min(mx * 8 + x, cw - 1);
                                // I420 keeps U then V as separate planes, each cw by ch, after the
                                // luma; NV12 interleaves them, so Cb at chroma (cx, cy) sits at
                                // ysz + cy * width + 2 * cx.
                                rbsp[n++] = f[planar ? ysz + c * cw * ch + cy * cw + cx : ysz + cy * width + cx * 2 + c];
                            }
                }
            }
            // The stop bit, followed by zero alignment bits, ends the slice data.
            rbsp[n++] = (byte) 0x80;
            nal(out, 0x65, java.util.Arrays.copyOf(rbsp, n));
        }

        private static void nal(ByteBuffer out, int header, byte[] rbsp) {
            // One escape byte per two input bytes is the worst case, so 3/2 of the length plus the
            // 4-byte start code 00 00 00 01 and the header always fits.
            byte[] nal = new byte[rbsp.length * 3 / 2 + 5];
            nal[3] = 1;
            nal[4] = (byte) header;
            int n = 5, zeros = 0;
            for (byte v : rbsp) {
                // Any byte of 3 or less after two zeros gets a 3 inserted before it, so no start
                // code can appear inside the NAL.
                if (zeros >= 2 && (v & 0xFF) <= 3) {
                    nal[n++] = 3;
                    zeros = 0;
                }
                nal[n++] = v;
                zeros = v == 0 ? zeros + 1 : 0;
            }
            out.put(nal, 0, n);
        }
    }

    static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * cur collects pending bits MSB first, and n counts them up to 8.
         */
        private int cur, n;

        Bits u(int v, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // Writing u(5, 3) adds the bits 1, 0, 1, and every eighth bit flushes a byte.
                cur = (cur << 1) | ((v >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            // For v = 7, v + 1 = 8 has 4 significant bits, so the output is three zeros followed
            // by 1000.
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(0, len - 1).u(v + 1, len);
        }

        Bits se(int v) {
            // Maps 0, 1, -1, 2 and -2 to 0, 1, 2, 3 and 4.
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        Bits align() {
            while (n != 0) u(0, 1);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        byte[] trailing() {
            // The RBSP trailing bits: a 1, then zeros up to the byte boundary.
            return u(1, 1).align().bytes();
        }
    }

    /** MediaMuxer writing an MP4 file (ftyp, moov, mdat) of the video track. */
    @Implements(MediaMuxer.class)
    public static class Mp4Muxer extends ShadowMediaMuxer {
        /**
         * Keyed by the native muxer handle, so each muxer builds its own movie.
         */
        private static final Map<Long, Movie> movies = new ConcurrentHashMap<Long, Movie>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // The base shadow assigns the track index; only the video track's index and size are
            // remembered.
            int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
            Movie m = movies.computeIfAbsent(muxer, k -> new Movie());
            for (int i = 0; i < keys.length; i++) {
                if ("mime".equals(keys[i]) && String.valueOf(values[i]).startsWith("video/")) m.track = track;
                if ("width".equals(keys[i])) m.width = (Integer) values[i];
                if ("height".equals(keys[i])) m.height = (Integer) values[i];
            }
            return track;
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buf, int offset,
                                                    int size, long timeUs, int flags) {
            Movie m = movies.get(muxer);
            // Samples for unknown muxers or other tracks, such as audio, are dropped, so the file
            // holds video only.
            if (m == null || track != m.track) return;
            byte[] data = new byte[size];
            // Moves buf's position while copying size bytes from offset.
            buf.position(offset);
            buf.get(data);
            m.add(data, timeUs);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            Movie m = movies.remove(muxer);
            // With no SPS seen nothing was encoded and no file is built, since toMp4 needs both
            // parameter sets.
            if (m != null && m.sps != null) {
                byte[] file = m.toMp4();
                // The whole file goes as one sample on track 0 through the base shadow before its
                // own stop.
                ShadowMediaMuxer.nativeWriteSampleData(muxer, 0, ByteBuffer.wrap(file), 0, file.length, 0, 0);
            }
            ShadowMediaMuxer.nativeStop(muxer);
        }
    }

    static class Movie {
        /**
         * track stays -1 until a video track is added, so earlier writes are dropped.
         */
        int track = -1, width, height;
        byte[] sps, pps;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Integer> sizes = new ArrayList<Integer>();
        final List<Long> times = new ArrayList<Long>();

        /** Annex B to 4-byte lengths; parameter sets go to avcC. */
        void add(byte[] s, long timeUs) {
            int size = 0;
            int start = -1;
            for (int i = 0; i <= s.length; i++) {
                // A start code is 00 00 01; reaching i == s.length flushes the last NAL.
                boolean code = i + 3 <= s.length && s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1;
                if (code || i == s.length) {
                    if (start >= 0) {
                        int end = i;
                        while (code && end > start && s[end - 1] == 0) end--;
                        byte[] nal = java.util.Arrays.copyOfRange(s, start, end);
                        int type = nal[0] & 0x1F;
                        // Every frame carries parameter sets, so the latest ones replace the
                        // earlier ones.
                        if (type == 7) sps = nal;
                        else if (type == 8) pps = nal;
                        else {
                            data.write(nal.length >>> 24);
                            data.write(nal.length >>> 16);
                            data.write(nal.length >>> 8);
                            data.write(nal.length);
                            data.write(nal, 0, nal.length);
                            // A sample's size is the sum of its length prefixes and NAL bytes.
                            size += 4 + nal.length;
                        }
                    }
                    if (code) {
                        start = i + 3;
                        i += 2;
                    }
                }
            }
            sizes.add(size);
            // Converts to the 90 kHz timescale: 33,333 µs becomes 2,999.
            times.add(timeUs * 9 / 100);
        }

        byte[] toMp4() {
            Box ftyp = new Box("ftyp").str("isom").i(512).str("isom").str("iso2").str("avc1").str("mp41");
            int n = sizes.size();
            long duration = 0;
            Box stts = new Box("stts").i(0).i(n);
            for (int i = 0; i < n; i++) {
                // Each delta is the gap to the next sample. The last sample gets the average of
                // the earlier deltas, or 3000 when it is the only one; times 0, 3000, 6000 give
                // 3000, 3000, 3000.
                long delta = i + 1 < n ? times.get(i + 1) - times.get(i) : (n > 1 ? duration / (n - 1) : 3000);
                stts.i(1).i((int) delta);
                duration += delta;
            }
            // A sample size of 0 means a per-sample table follows the count.
            Box stsz = new Box("stsz").i(0).i(0).i(n);
            for (int s : sizes) stsz.i(s);
            // Profile, compatibility and level are copied from SPS bytes 1 to 3; 0xFF sets 4-byte
            // NAL lengths and 0xE1 declares one SPS.
            Box avcC = new Box("avcC").b(1).b(sps[1]).b(sps[2]).b(sps[3]).b(0xFF).b(0xE1)
                    .s(sps.length).bytes(sps).b(1).s(pps.length).bytes(pps);
            // Width and height sit 24 bytes into the body, the offset MediaCaptureTest's reader
            // expects.
            Box avc1 = new Box("avc1").i(0).s(0).s(1).i(0).i(0).i(0).i(0).s(width).s(height)
                    .i(0x480000).i(0x480000).i(0).s(1).bytes(new byte[32]).s(24).s(-1).box(avcC);
            int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            // mvhd and tkhd use milliseconds, while mdhd keeps the 90 kHz duration.
            long ms = duration / 90;
            Box mvhd = new Box("mvhd").i(0).i(0).i(0).i(1000).i((int) ms).i(0x10000).s(0x100).s(0).i(0).i(0);
            for (int v : matrix) mvhd.i(v);
            mvhd.bytes(new byte[24]).i(2);
            Box tkhd = new Box("tkhd").i(3).i(0).i(0).i(1).i(0).i((int) ms).i(0).i(0).s(0).s(0).s(0).s(0);
            for (int v : matrix) tkhd.i(v);
            tkhd.i(width << 16).i(height << 16);
            Box stbl = new Box("stbl").box(new Box("stsd").i(0).i(1).box(avc1)).box(stts)
                    .box(new Box("stsc").i(0).i(1).i(1).i(n).i(1)).box(stsz);
            Box minf = new Box("minf").box(new Box("vmhd").i(1).s(0).s(0).s(0).s(0))
                    .box(new Box("dinf").box(new Box("dref").i(0).i(1).box(new Box("url ").i(1))));
            Box mdia = new Box("mdia").box(new Box("mdhd").i(0).i(0).i(0).i(90000).i((int) duration).s(0x55C4).s(0))
                    .box(new Box("hdlr").i(0).i(0).str("vide").i(0).i(0).i(0).bytes("VideoHandler\0".getBytes()));
            byte[] mdat = data.toByteArray();
            // The first pass builds moov with offset 0 only to measure it; because the offset
            // field has a fixed width, the second pass's moov is the same size. The offset is ftyp
            // plus moov plus the 8-byte mdat header. Copying mdia, minf and stbl keeps the appends
            // from piling up across passes.
            for (int pass = 0, offset = 0; ; pass++) {
                Box moov = new Box("moov").box(mvhd).box(new Box("trak").box(tkhd).box(new Box(mdia)
                        .box(new Box(minf).box(new Box(stbl).box(new Box("stco").i(0).i(1).i(offset))))));
                if (pass == 1) {
                    // Only the body of this untyped root box is used, and the mdat header is
                    // written by hand.
                    return new Box((String) null).box(ftyp).box(moov).i(mdat.length + 8).str("mdat").bytes(mdat).body();
                }
                offset = ftyp.size() + moov.size() + 8;
            }
        }
    }

    /**
     * Writes big-endian fields; size counts the 8-byte header that box adds around the body.
     */
    static class Box {
        private final String type;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Box(String type) {
            this.type = type;
        }

        /**
         * Starts a new box with the same type and a copy of the bytes written so far.
         */
        Box(Box copy) {
            this(copy.type);
            bytes(copy.out.toByteArray());
        }

        Box b(int v) {
            out.write(v);
            return this;
        }

        Box s(int v) {
            // Writes the low 16 bits, high byte first; i writes 32 bits the same way.
            return b(v >> 8).b(v);
        }

        Box i(int v) {
            return s(v >> 16).s(v);
        }

        Box str(String v) {
            return bytes(v.getBytes());
        }

        Box bytes(byte[] v) {
            out.write(v, 0, v.length);
            return this;
        }

        Box box(Box child) {
            // Writes the child's size, its four-character type and its body.
            return i(child.size()).str(child.type).bytes(child.body());
        }

        int size() {
            return out.size() + 8;
        }

        byte[] body() {
            return out.toByteArray();
        }
    }
}
