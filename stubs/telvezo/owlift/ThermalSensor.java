/*
 * Stand-in for the OWLIFT thermal camera itself (its sensor and firmware), part of the stand-in
 * for the vendor library telvezo.owlift. One simulated sensor per thermal product id; its raw
 * values are hundredths of a kelvin and form a scene at about 22 C with a warm spot (about 36 C)
 * and a cold spot (about 9 C). The simulated USB camera (telvezo.usb.UsbJNI) takes its thermal
 * picture from readImage.
 */
package telvezo.owlift;

import java.util.HashMap;
import java.util.Map;

public final class ThermalSensor {
    /** Raw units per kelvin. */
    static final int SCALE = 100;
    /** Without auto range the sensor stays in its low range, which ends at 150 C. */
    static final int LOW_RANGE_LIMIT_RAW = 42315;

    private static final int[] PRODUCT_IDS = {9608, 8960, 8961, 8962, 8992};
    private static final Map<Integer, ThermalSensor> sensors = new HashMap<Integer, ThermalSensor>();
    private static final Map<Long, ThermalSensor> handles = new HashMap<Long, ThermalSensor>();
    private static long nextHandle = 1;

    private volatile int minRaw = 28914;
    private volatile int maxRaw = 32114;
    private volatile boolean autoRange = true;

    private ThermalSensor() {
    }

    public static boolean isThermal(int productId) {
        for (int pid : PRODUCT_IDS) {
            if (pid == productId) {
                return true;
            }
        }
        return false;
    }

    private static synchronized ThermalSensor get(int productId) {
        ThermalSensor sensor = sensors.get(productId);
        if (sensor == null) {
            sensor = new ThermalSensor();
            sensors.put(productId, sensor);
        }
        return sensor;
    }

    /** Opens a session on the sensor of a thermal product; 0 for any other product. */
    static synchronized long open(int productId) {
        if (!isThermal(productId)) {
            return 0L;
        }
        long handle = nextHandle++;
        handles.put(handle, get(productId));
        return handle;
    }

    static synchronized void close(long handle) {
        handles.remove(handle);
    }

    static synchronized ThermalSensor forHandle(long handle) {
        return handles.get(handle);
    }

    void setRange(int minRaw, int maxRaw) {
        this.minRaw = minRaw;
        this.maxRaw = maxRaw;
    }

    void setAutoRange(boolean autoRange) {
        this.autoRange = autoRange;
    }

    /** Samples the scene onto a width x height grid, row-major. */
    void read(int width, int height, int[] raw) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double u = (x + 0.5) / width;
                double v = (y + 0.5) / height;
                double k100 = 29515 + 60 * v
                        + 1400 * Math.exp(-(sq(u - 0.3) + sq(v - 0.4)) / 0.01)
                        - 1500 * Math.exp(-(sq(u - 0.72) + sq(v - 0.68)) / 0.008);
                int value = (int) Math.round(k100);
                raw[y * width + x] = autoRange ? value : Math.min(value, LOW_RANGE_LIMIT_RAW);
            }
        }
    }

    private static double sq(double d) {
        return d * d;
    }

    /**
     * The camera's picture: the scene, width x height, coloured by the decode flags the device was
     * given (DecodeUtil.flagsOf; 0 gives blue-orange with a fixed range) within the range last set
     * on the sensor, as RGB_565 (2 bytes a pixel, low byte first) into dst. Returns false for a
     * product that is not a thermal camera.
     */
    public static boolean readImage(int productId, long flags, int width, int height, byte[] dst) {
        if (!isThermal(productId)) {
            return false;
        }
        ThermalSensor sensor = get(productId);
        int[] raw = new int[width * height];
        sensor.read(width, height, raw);
        DecodeUtil.decode(raw, raw.length, flags, sensor.minRaw, sensor.maxRaw, dst);
        return true;
    }
}
