/*
 * Stand-in for the OWLIFT thermal camera's vendor library (telvezo.owlift): one raw temperature
 * frame and its conversion to kelvin.
 */
package telvezo.owlift;

public class TempTable {
    final int width;
    final int height;
    final int[] raw;
    private DeviceSession session;

    public TempTable(int width, int height) {
        this.width = width;
        this.height = height;
        this.raw = new int[width * height];
    }

    public void attachSession(DeviceSession session) {
        this.session = session;
    }

    /** Kelvin at column x, row y, corrected by the emissivity factor; 0 outside the frame. */
    public double getTemperature(int x, int y, double emissivityFactor) {
        if (x < 0 || y < 0 || x >= width || y >= height || session == null) {
            return 0.0;
        }
        int scale = session.readTempScale();
        return scale == 0 ? 0.0 : raw[y * width + x] * emissivityFactor / scale;
    }

    /** Grey body: the radiated power goes with emissivity times T^4. */
    public static double toEmissivityFactor(double emissivity) {
        return Math.pow(emissivity, -0.25);
    }
}
