/*
 * Stand-in for the VarCam live sender, whose protocol the code does not show; it does real socket
 * work: it connects to the server address typed in the live-mode dialog on PORT and writes each
 * live MJPEG frame as a 4-byte big-endian length followed by the frame's bytes.
 */
package telvezo.app.usbcamera.live;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class VarCamSender {
    public static final int PORT = 50712;

    private final Socket socket;
    private final DataOutputStream out;

    public VarCamSender(String address) throws IOException {
        this.socket = new Socket(address, PORT);
        this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
    }

    public synchronized void send(byte[] data, int length) throws IOException {
        this.out.writeInt(length);
        this.out.write(data, 0, length);
        this.out.flush();
    }

    public void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
        }
    }
}
