/*
 * Stand-in for the OWLIFT thermal camera's vendor library (telvezo.owlift): receives the raw
 * temperature frames of the session bound to it, from the simulated sensor (ThermalSensor).
 */
package telvezo.owlift;

public class ThermalDecoder {
    private ThermalSensor sensor;
    private boolean streaming;
    private boolean autoRange = true;

    public ThermalDecoder() {
    }

    /** 0 unbinds. */
    public void bindHandle(long handle) {
        sensor = ThermalSensor.forHandle(handle);
        if (sensor != null) {
            sensor.setAutoRange(autoRange);
        } else {
            streaming = false;
        }
    }

    public void setStreaming(boolean on) {
        streaming = on;
    }

    public void setRange(int minRaw, int maxRaw) {
        if (sensor != null) {
            sensor.setRange(minRaw, maxRaw);
        }
    }

    public void setAutoRange(boolean enabled) {
        autoRange = enabled;
        if (sensor != null) {
            sensor.setAutoRange(enabled);
        }
    }

    public void reset() {
        bindHandle(0L);
        autoRange = true;
    }

    /** Copies the latest raw frame into the table; non-zero when nothing is bound or streaming. */
    public int fillTable(TempTable table) {
        if (sensor == null || !streaming) {
            return -1;
        }
        sensor.read(table.width, table.height, table.raw);
        return 0;
    }
}
