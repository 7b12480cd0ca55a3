/*
 * Stand-in for the OWLIFT thermal camera's vendor library (telvezo.owlift): bilinear scaling of an
 * RGB_565 picture (2 bytes a pixel, low byte first).
 */
package telvezo.owlift;

public final class ImageMagnifier {
    private ImageMagnifier() {
    }

    /** Returns 0 on success, -1 on bad arguments. */
    public static int magnify(int srcW, int srcH, int dstW, int dstH, byte[] src, byte[] dst) {
        if (src == null || dst == null || srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0
                || src.length < srcW * srcH * 2 || dst.length < dstW * dstH * 2) {
            return -1;
        }
        for (int y = 0; y < dstH; y++) {
            double sy = Math.max(0.0, Math.min(srcH - 1, (y + 0.5) * srcH / dstH - 0.5));
            int y0 = (int) sy;
            int y1 = Math.min(srcH - 1, y0 + 1);
            double fy = sy - y0;
            for (int x = 0; x < dstW; x++) {
                double sx = Math.max(0.0, Math.min(srcW - 1, (x + 0.5) * srcW / dstW - 0.5));
                int x0 = (int) sx;
                int x1 = Math.min(srcW - 1, x0 + 1);
                double fx = sx - x0;
                int p00 = pixel(src, y0 * srcW + x0);
                int p01 = pixel(src, y0 * srcW + x1);
                int p10 = pixel(src, y1 * srcW + x0);
                int p11 = pixel(src, y1 * srcW + x1);
                int v = 0;
                // red 5 bits at 11, green 6 bits at 5, blue 5 bits at 0
                for (int shift = 0; shift <= 11; shift += shift == 0 ? 5 : 6) {
                    int mask = shift == 5 ? 0x3f : 0x1f;
                    double top = (p00 >> shift & mask) * (1 - fx) + (p01 >> shift & mask) * fx;
                    double bottom = (p10 >> shift & mask) * (1 - fx) + (p11 >> shift & mask) * fx;
                    v |= (int) Math.round(top * (1 - fy) + bottom * fy) << shift;
                }
                dst[2 * (y * dstW + x)] = (byte) v;
                dst[2 * (y * dstW + x) + 1] = (byte) (v >> 8);
            }
        }
        return 0;
    }

    private static int pixel(byte[] src, int i) {
        return (src[2 * i] & 0xff) | (src[2 * i + 1] & 0xff) << 8;
    }
}
