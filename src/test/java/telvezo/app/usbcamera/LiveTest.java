/*
 * Drives MainActivity under Robolectric through Live on and Live off for the two network choices,
 * and checks what actually reaches loopback sockets. Each test starts a preview with
 * AppTestSupport and picks a network in the settings. It then opens the live-mode dialog through
 * liveOn, or clicks the menu item directly, and reads menu visibility from the activity's options
 * menu after each switch. VarCam is checked from the receiving side with a local ServerSocket, and
 * RTSP from the client side with a raw OPTIONS request. tearDown calls AppTestSupport.finish after
 * every test.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static telvezo.app.usbcamera.AppTestSupport.alertMessage;
import static telvezo.app.usbcamera.AppTestSupport.chooseNetwork;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import telvezo.app.usbcamera.live.VarCamSender;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbJNI;

/**
 * Live on / Live off with the network chosen in other settings; only the loopback address is used.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void varCamLiveSendsTheCameraFramesUntilLiveOff() throws Exception {
        final MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        chooseNetwork(activity, R.id.radio_network_varcam);
        // The server is listening before Live on, so the sender's connection finds it; the 5 s
        // accept timeout turns a sender that never connects into a failure instead of a hang.
        try (ServerSocket server = new ServerSocket(VarCamSender.PORT, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            liveOn(activity, "127.0.0.1");
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                for (int i = 0; i < 3; i++) {
                    // Each frame arrives as a 4-byte big-endian length, as DataInputStream.readInt
                    // reads it, followed by that many bytes of an image ImageIO can decode; three
                    // frames in a row must be 640 pixels wide.
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    assertEquals(640, ImageIO.read(new ByteArrayInputStream(frame)).getWidth());
                }
                // The menu state changes on the main looper, so runUntil runs it until the
                // activity reports Live off as shown.
                AppTestSupport.runUntil(5000, () -> activity.shouldShowMenuItem(R.id.menu_live_off));
                assertTrue(visible(activity, R.id.menu_live_off));
                assertFalse(visible(activity, R.id.menu_live_on));
                assertFalse(visible(activity, R.id.menu_video));

                // After Live off the loop drains frames still in flight; the sender closing the
                // socket ends it with EOFException, while a sender that keeps sending hits the 5 s
                // read timeout and fails the test with that IOException.
                shadowOf(activity).clickMenuItem(R.id.menu_live_off);
                try {
                    while (true) {
                        in.readFully(new byte[in.readInt()]);
                    }
                } catch (EOFException expected) {
                    // the sender closed the connection
                }
            }
        }
        AppTestSupport.runUntil(5000, () -> activity.shouldShowMenuItem(R.id.menu_live_on));
        assertTrue(visible(activity, R.id.menu_live_on));
        // Null means the normal stop raised no alert.
        assertNull(alertMessage(activity, "alert"));
    }

    @Test
    public void rtspLiveAnswersOnTheSetPortUntilLiveOff() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        chooseNetwork(activity, R.id.radio_network_rtsp);
        // The port comes from CameraController, so the test follows whatever port is currently
        // set.
        int port = CameraController.getInstance().getRtspPort();
        shadowOf(activity).clickMenuItem(R.id.menu_live_on);
        // The server must answer status 200 and echo back the CSeq 7 that options sends.
        assertEquals("RTSP/1.0 200 OK|CSeq: 7", options(port));
        assertTrue(visible(activity, R.id.menu_live_off));
        assertFalse(visible(activity, R.id.menu_rtspsettings));

        // The RTSP settings item is hidden while live; its dialog still moves a running server.
        shadowOf(activity).clickMenuItem(R.id.menu_rtspsettings);
        // The menu click still opens the RTSP dialog even though the item is hidden, and the
        // dialog is found by the tag "rtsp".
        AlertDialog dialog = AppTestSupport.dialog(activity, "rtsp");
        ((EditText) dialog.findViewById(R.id.edit_rtsp_port)).setText(String.valueOf(port + 1));
        // Confirming a new port while live restarts the listener: the old port must refuse
        // connections and the new one must answer.
        AppTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertRefused(port);
        assertEquals("RTSP/1.0 200 OK|CSeq: 7", options(port + 1));

        shadowOf(activity).clickMenuItem(R.id.menu_live_off);
        // Live off closes the listener on the moved port too.
        assertRefused(port + 1);
        assertTrue(visible(activity, R.id.menu_live_on));
    }

    @Test
    public void liveOnAlertsWithoutNetworkAndOnRefusedConnectionAndKeepsTheAddress() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_live_on);
        // No network has been chosen yet; runFor gives the main looper 100 ms to show the alert.
        AppTestSupport.runFor(100);
        assertEquals(activity.getString(R.string.network_alert_use), alertMessage(activity, "alert"));

        chooseNetwork(activity, R.id.radio_network_varcam);
        // Nothing listens on the VarCam port.
        assertEquals("192.168.0.1", liveOn(activity, "127.0.0.1"));
        // The connection failure reaches the alert later; String.valueOf turns a missing message
        // into "null", so contains can be polled before the alert exists.
        assertTrue(AppTestSupport.runUntil(5000, () -> String.valueOf(alertMessage(activity, "alert")).contains("refused")));
        assertFalse(CameraController.getInstance().isLiveStreaming());
        assertTrue(visible(activity, R.id.menu_live_on));

        // The live-mode dialog offers the address typed last, also after a restart.
        MainActivity restarted = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // A new activity must come up ready for Live on after the failed attempt.
        assertTrue(AppTestSupport.runUntil(5000, () -> restarted.shouldShowMenuItem(R.id.menu_live_on)));
        shadowOf(restarted).clickMenuItem(R.id.menu_live_on);
        Dialog live = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", AppTestSupport.text(live, R.id.editText_live_serveraddr));
        live.findViewById(R.id.button_cancel).performClick();
        assertFalse(live.isShowing());
    }

    /** Live on, the address typed into the live-mode dialog, OK; returns the address it offered. */
    private static String liveOn(MainActivity activity, String address) {
        // Reads the offered address before overwriting it, so callers can check what the dialog
        // remembered.
        shadowOf(activity).clickMenuItem(R.id.menu_live_on);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.editText_live_serveraddr);
        String offered = edit.getText().toString();
        edit.setText(address);
        dialog.findViewById(R.id.button_ok).performClick();
        return offered;
    }

    private static boolean visible(MainActivity activity, int id) {
        // Looks the item up in the options menu that AppTestSupport holds for the activity.
        return AppTestSupport.optionsMenu(activity).findItem(id).isVisible();
    }

    /** The status line and CSeq line of the answer to an OPTIONS request. */
    private static String options(int port) throws IOException {
        // Uses one connection per request with a 5 s read timeout, so a silent server fails the
        // test instead of blocking it.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("OPTIONS * RTSP/1.0\r\nCSeq: 7\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            // Joins the first two answer lines with "|", giving for example "RTSP/1.0 200 OK|CSeq:
            // 7"; a line missing because the stream ended shows as "null".
            return in.readLine() + "|" + in.readLine();
        }
    }

    private static void assertRefused(int port) throws IOException {
        // Only a ConnectException counts as closed; a successful connect fails with the port
        // number, and any other IOException propagates out of the test.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            fail("port " + port + " still open");
        } catch (ConnectException expected) {
            // closed
        }
    }
}
