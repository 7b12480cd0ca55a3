/*
 * Static helpers that gate features on the Android API level, look up platform decoders and map
 * pixel-format choices to the integer ids that the UsbJNI conversion calls take. A ConvertPlan
 * holds a source and destination pair that find has already checked, and each convert overload
 * unpacks the plan's ids for its native call. The private constructor keeps the class from being
 * instantiated.
 */
package telvezo.usb;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Settings of the platform and the conversions that the native library does.
 */
public final class UsbConfig {
    private UsbConfig() {
    }

    /**
     * Colour formats of the encoder input (MediaCodecInfo.CodecCapabilities values).
     */
    public enum Format {
        YUV420P(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
        YUV420SP(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
        ;
        private int value;
        Format(int n) { value = n; }
        int getValue() { return value; }
    }

    /**
     * Pixel layouts the native converter writes. 0 stands for "none".
     */
    public enum ConvertFormat {
        /**
         * Ids start at 1, so setColorConversion can send 0 for a null format.
         */
        RGB565(1),
        BMP24(2),
        YUV420P(3),
        YUV420SP(4),
        ;
        private int id;
        ConvertFormat(int n) { id = n; }
        int getId() { return id; }
    }

    /**
     * Decoded YUV 4:2:0 layouts to RGB565: I420, NV12 and NV21.
     */
    public enum Conversion {
        /**
         * Only the ids reach native code. Reordering the constants changes nothing, but changing a
         * number changes which conversion runs.
         */
        YUV420P_TO_RGB565(1),
        YUV420SP_TO_RGB565(2),
        YVU420SP_TO_RGB565(3),
        ;
        private int id;
        Conversion(int n) { id = n; }
        int getId() { return id; }
    }

    /**
     * A supported pair of source and destination formats.
     */
    public static final class ConvertPlan {
        private ConvertFormat src;
        private ConvertFormat dst;

        private ConvertPlan(ConvertFormat src, ConvertFormat dst) {
            this.src = src;
            this.dst = dst;
        }

        /**
         * @return The plan, or null when the pair cannot be converted (only RGB565 sources can).
         */
        static ConvertPlan find(ConvertFormat src, ConvertFormat dst) {
            // Any non-null destination is accepted for an RGB565 source, including RGB565 itself.
            // A null destination or any other source gives null, which Frame.convertInternal turns
            // into UNSUPPORTED_OPERATION.
            return (src == ConvertFormat.RGB565 && dst != null) ? new ConvertPlan(src, dst) : null;
        }
    }

    /**
     * True when the native side consumes frames, preview size and processing itself.
     */
    static boolean isCameraDirect() {
        // Always false here, so the camera-direct branches in UvcFunc never run, and frames reach
        // the recorder from Java threads.
        return false;
    }

    /**
     * USB audio input needs Android 5.0.
     */
    static boolean supportsUac() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Streaming encodes through MediaCodec surfaces of Android 4.3.
     */
    static boolean supportsStreaming() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * @return A decoder for the mime type, or null.
     */
    static MediaCodecInfo findCodecInfo(String mime) {
        // REGULAR_CODECS and getCodecInfos need API 21. Encoders are skipped, and the first
        // decoder that lists the type, compared without regard to case, is returned, so list order
        // decides between several matches.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) return info;
            }
        }
        return null;
    }

    static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        // Each byte is masked to 0..255 and printed as two lowercase hex digits. For example,
        // {0x05, (byte)0xff} gives "05ff".
        for (byte b : data) builder.append(String.format("%02x", b & 0xff));
        return builder.toString();
    }

    /**
     * Converts an RGB565 image of w x h pixels (row stride srcStridePx) into the plan's format.
     */
    static void convert(ConvertPlan p, int w, int h, int srcStridePx, byte[] src, int dstStridePx, byte[] dst) throws UsbException {
        // Strides are counted in pixels, not bytes. The source stride may exceed w, as when a
        // device's texture rows are wider than its frames.
        UsbJNI.convert(p.src.getId(), p.dst.getId(), w, h, srcStridePx, src, dstStridePx, dst);
    }

    /**
     * Converts into native memory, which only the native library can write.
     */
    static void convert(ConvertPlan p, int w, int h, int srcStridePx, byte[] src, int dstStridePx, int dstSize, long dstAddr) throws UsbException {
        throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
    }

    /**
     * Converts a decoded YUV 4:2:0 image (luma stride, chroma after stride * sliceHeight) to RGB565
     * of the preview size.
     */
    static void convert(Conversion c, int w, int h, int stride, int sliceHeight, byte[] src,
                        int previewW, int previewH, byte[] dst, int displayW, int displayH) throws UsbException {
        UsbJNI.convertYuv(c.getId(), w, h, stride, sliceHeight, src, previewW, previewH, dst);
    }

    /**
     * Decodes an MJPEG frame into RGB565 that fills dst, dstWidthPx pixels a row.
     * @throws UsbException INVALID_JPEG_FORMAT for a corrupt frame.
     */
    public static void decodeJpeg(int w, int h, int size, byte[] jpeg, int dstWidthPx, int mode, long flags,
                                  byte[] dst, int[] extra) throws UsbException {
        UsbJNI.decodeJpeg(size, jpeg, dstWidthPx, mode, flags, dst);
    }
}
