/*
 * Stand-in for the OWLIFT thermal camera's vendor library (telvezo.owlift): the decode types and
 * the decode flags the app sends to the device.
 */
package telvezo.owlift;

public final class DecodeUtil {
    // Flag layout: bits 0-1 palette, bits 2-3 range mode, bit 4 set for every thermal decode type.
    static final long FLAG_THERMAL = 0x10;
    static final int PALETTE_BLUE_ORANGE = 0;
    static final int PALETTE_RAINBOW = 1;
    static final int PALETTE_GRAY = 2;
    static final int RANGE_FIXED = 0;
    static final int RANGE_LINEAR_AGC = 1;
    static final int RANGE_NON_LINEAR_AGC = 2;

    public enum DecodeType {
        OWDECODETYPE_BLUE_ORANGE_16(PALETTE_BLUE_ORANGE | RANGE_FIXED << 2),
        OWDECODETYPE_RAINBOW_16(PALETTE_RAINBOW | RANGE_FIXED << 2),
        OWDECODETYPE_GRAY_16(PALETTE_GRAY | RANGE_FIXED << 2),
        OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16(PALETTE_BLUE_ORANGE | RANGE_LINEAR_AGC << 2),
        OWDECODETYPE_LINEAR_AGC_RAINBOW_16(PALETTE_RAINBOW | RANGE_LINEAR_AGC << 2),
        OWDECODETYPE_LINEAR_AGC_GRAY_16(PALETTE_GRAY | RANGE_LINEAR_AGC << 2),
        OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16(PALETTE_BLUE_ORANGE | RANGE_NON_LINEAR_AGC << 2),
        OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16(PALETTE_RAINBOW | RANGE_NON_LINEAR_AGC << 2),
        OWDECODETYPE_NON_LINEAR_AGC_GRAY_16(PALETTE_GRAY | RANGE_NON_LINEAR_AGC << 2);

        private final int value;

        DecodeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown values give the default, blue-orange with a fixed range. */
        public static DecodeType fromValue(int value) {
            for (DecodeType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return OWDECODETYPE_BLUE_ORANGE_16;
        }
    }

    private DecodeUtil() {
    }

    public static long flagsOf(DecodeType type) {
        return type == null ? 0 : FLAG_THERMAL | type.value;
    }

    /**
     * What the camera does with the flags: colours the raw frame (hundredths of a kelvin) into
     * RGB_565, 2 bytes a pixel, low byte first. A fixed range maps minRaw..maxRaw onto the palette,
     * linear AGC the frame's own lowest..highest, non-linear AGC each value's rank in the frame.
     */
    static void decode(int[] raw, int count, long flags, int minRaw, int maxRaw, byte[] dst) {
        int palette = (int) (flags & 3);
        int mode = (int) (flags >> 2 & 3);
        int[] sorted = null;
        if (mode == RANGE_LINEAR_AGC) {
            minRaw = Integer.MAX_VALUE;
            maxRaw = Integer.MIN_VALUE;
            for (int i = 0; i < count; i++) {
                minRaw = Math.min(minRaw, raw[i]);
                maxRaw = Math.max(maxRaw, raw[i]);
            }
        } else if (mode == RANGE_NON_LINEAR_AGC) {
            sorted = java.util.Arrays.copyOf(raw, count);
            java.util.Arrays.sort(sorted);
        }
        for (int i = 0; i < count; i++) {
            double t;
            if (sorted != null) {
                t = java.util.Arrays.binarySearch(sorted, raw[i]) / (double) Math.max(1, count - 1);
            } else {
                t = (raw[i] - minRaw) / (double) Math.max(1, maxRaw - minRaw);
            }
            t = Math.max(0.0, Math.min(1.0, t));
            int r, g, b;
            if (palette == PALETTE_GRAY) {
                r = g = b = (int) (255 * t);
            } else if (palette == PALETTE_RAINBOW) {
                // hue from blue (240 degrees) down to red (0 degrees)
                double h = (1.0 - t) * 4.0;
                int k = Math.min(3, (int) h);
                int f = (int) (255 * (h - k));
                r = k == 0 ? 255 : k == 1 ? 255 - f : 0;
                g = k == 0 ? f : k == 1 || k == 2 ? 255 : 255 - f;
                b = k == 2 ? f : k == 3 ? 255 : 0;
            } else {
                // dark blue through violet and orange to light yellow
                r = (int) (255 * Math.min(1.0, t * 1.6));
                g = (int) (255 * Math.max(0.0, t * 1.4 - 0.4));
                b = (int) (255 * Math.abs(0.7 - t));
            }
            int v = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
            dst[2 * i] = (byte) v;
            dst[2 * i + 1] = (byte) (v >> 8);
        }
    }
}
