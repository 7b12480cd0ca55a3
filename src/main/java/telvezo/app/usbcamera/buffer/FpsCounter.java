/*
 * Counts frames over wall-clock windows of one second or more and logs the count as the window
 * closes.
 */
package telvezo.app.usbcamera.buffer;

import telvezo.app.usbcamera.CameraController;

/**
 * Counts the frames shown and logs the rate once a second.
 */
public class FpsCounter {
    private long secondStart;
    private int count;

    public synchronized void tick() {
        long now = System.currentTimeMillis();
        // The first tick starts from 0, so it logs "fps 0" and opens the first window. The closing
        // tick counts toward the new window.
        if (now - secondStart >= 1000) {
            CameraController.log("fps " + count);
            count = 0;
            secondStart = now;
        }
        count++;
    }
}
