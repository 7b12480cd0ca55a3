/*
 * Stand-in for the RTSP live server, whose protocol the code does not show; it does real socket
 * work: while network live runs it listens on the configured port (loopback only), answers each
 * client request with "RTSP/1.0 200 OK" and the request's CSeq, describes the stream (video at the
 * configured bitrate, audio when sound is on) to DESCRIBE, and closes the port on close().
 */
package telvezo.app.usbcamera.live;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RtspServer implements Runnable {
    private final ServerSocket server;
    private final int bitrate;
    private final boolean sound;
    private volatile Socket client;
    private final Thread thread;

    public RtspServer(int port, int bitrate, boolean sound) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.bitrate = bitrate;
        this.sound = sound;
        this.thread = new Thread(this, "RtspServer");
        this.thread.start();
    }

    public void run() {
        while (!this.server.isClosed()) {
            try (Socket s = this.server.accept()) {
                this.client = s;
                // A client accepted while close() ran is not in its hands; it is dropped here, so
                // close() never waits on a client that keeps its connection open.
                if (this.server.isClosed()) {
                    break;
                }
                serve(s);
            } catch (IOException e) {
            }
        }
    }

    private void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = s.getOutputStream();
        String request;
        while ((request = in.readLine()) != null) {
            if (request.isEmpty()) {
                continue;
            }
            String cseq = "0";
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "CSeq:", 0, 5)) {
                    cseq = line.substring(5).trim();
                }
            }
            String body = "";
            if (request.startsWith("DESCRIBE")) {
                body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=live\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 96\r\nb=AS:" + (this.bitrate / 1000) + "\r\na=rtpmap:96 H264/90000\r\n"
                        + (this.sound ? "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100\r\n" : "");
            }
            String answer = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n"
                    + (request.startsWith("OPTIONS") ? "Public: OPTIONS, DESCRIBE\r\n" : "")
                    + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n")
                    + "\r\n" + body;
            out.write(answer.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    public void close() {
        try {
            this.server.close();
            Socket s = this.client;
            if (s != null) {
                s.close();
            }
            // A thread blocked in accept() keeps the port listening until it wakes, so the port
            // is closed only once the thread has ended.
            this.thread.join();
        } catch (IOException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
