/*
 * Draws camera frames as OpenGL ES 2 textures, one slot per camera side by side, scaled to keep
 * the image aspect unless full screen. Setters run on any thread and only copy data into the
 * shared frame arrays under lock, then request a render. The renderer's onDrawFrame reads the same
 * arrays under that lock, uploads each frame that has data and draws it into its slot.
 * setImageSize (or setNumCams after it) must run before frames are kept, because the buffers exist
 * only once the texture size is known.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera frames (RGB565, 2 bytes per pixel, rows of the texture width) with OpenGL ES 2.
 * Frames are handed over from any thread; they are copied and drawn at the next render. With two
 * valid textures the two cameras are shown side by side.
 */
public class GLView extends GLSurfaceView {
    /**
     * Passes each vertex's position straight through and hands its texture coordinate to the
     * fragment stage.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n"
            + "attribute vec2 aTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "  vTex = aTex;\n"
            + "}\n";
    /**
     * Colours each pixel from the bound texture at the interpolated coordinate.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTex, vTex);\n"
            + "}\n";

    /**
     * Guards the frame arrays and sizes shared between the setters and the GL thread.
     */
    private final Object lock = new Object();
    private int numCams = 1;
    private int validTextureLength = 1;
    private boolean fullScreen;
    private int imageWidth;
    private int imageHeight;
    private int textureWidth;
    private int textureHeight;
    /**
     * Volatile so isReady can read it without taking the lock.
     */
    private volatile byte[][] frames;
    private boolean[] hasFrame;

    public GLView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new FrameRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setNumCams(int n) {
        synchronized (lock) {
            numCams = n;
            allocate();
        }
    }

    public void setValidTextureLength(int n) {
        validTextureLength = n;
        requestRender();
    }

    public void setFullScreen(boolean b) {
        fullScreen = b;
        requestRender();
    }

    /**
     * Clears the frames shown; the activity only ever passes null.
     */
    public void setImage(Bitmap img) {
        setFrameBuffer(null, 0);
    }

    public void setFrame(byte[] data) {
        setFrameBuffer(data, 0);
    }

    /**
     * Takes a copy of the frame of camera camIndex; null clears all frames.
     */
    public void setFrameBuffer(byte[] data, int camIndex) {
        synchronized (lock) {
            if (data == null) {
                clearFrames();
            } else if (frames != null) {
                // Copies at most the buffer's length; shorter data leaves the rest of the previous
                // frame in place. camIndex must be below numCams.
                System.arraycopy(data, 0, frames[camIndex], 0, Math.min(data.length, frames[camIndex].length));
                hasFrame[camIndex] = true;
            }
        }
        // The view renders only when asked, so every change must request a render to be seen.
        requestRender();
    }

    public void setImageSize(int wx, int wy, int txwx, int txwy) {
        synchronized (lock) {
            imageWidth = wx;
            imageHeight = wy;
            textureWidth = txwx;
            textureHeight = txwy;
            allocate();
        }
    }

    /**
     * True once the frame size is known and the frame buffers exist.
     */
    public boolean isReady() {
        return frames != null;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /**
     * Maps a point of this view to the pixel of an imgW x imgH image shown in it.
     */
    public void toImageCoordinates(float x, float y, int imgW, int imgH, int[] out) {
        // Always maps against slot 0 of one slot, so the image is taken to fill the single-camera
        // layout.
        int[] rect = imageRect(getWidth(), getHeight(), 0, 1);
        // Example: a 1000x500 view showing a 640x480 image gives a rect of left 167, width 666, so
        // x 500 maps to (500-167)*640/666 = 320. Points outside the image are clamped to its edge
        // pixels.
        out[0] = Math.max(0, Math.min(imgW - 1, (int) ((x - rect[0]) * imgW / rect[2])));
        out[1] = Math.max(0, Math.min(imgH - 1, (int) ((y - rect[1]) * imgH / rect[3])));
    }

    private void allocate() {
        if (textureWidth > 0 && textureHeight > 0) {
            // Two bytes per RGB565 pixel: a 1024x512 texture needs 1048576 bytes per camera. New
            // arrays start with no frame, so nothing is drawn until frames arrive again.
            frames = new byte[numCams][textureWidth * textureHeight * 2];
            hasFrame = new boolean[numCams];
        }
    }

    private void clearFrames() {
        if (hasFrame != null) {
            for (int i = 0; i < hasFrame.length; i++) {
                hasFrame[i] = false;
            }
        }
    }

    /**
     * The area (left, top, width, height, from the top left) where image slot of slots is drawn
     * in a viewW x viewH view: the whole slot in full screen, else the image's aspect kept.
     */
    private int[] imageRect(int viewW, int viewH, int slot, int slots) {
        int slotW = viewW / slots;
        int left = slotW * slot;
        // A zero image size would divide by zero below, so it falls back to filling the slot.
        if (fullScreen || imageWidth == 0 || imageHeight == 0) {
            return new int[] {left, 0, slotW, viewH};
        }
        int w = slotW;
        // Fits the width first; if the height then overflows, fits the height instead. Example: a
        // 1000x500 slot and a 640x480 image give h 750, too tall, so h 500 and w 666, centred at
        // left 167.
        int h = slotW * imageHeight / imageWidth;
        if (h > viewH) {
            h = viewH;
            w = viewH * imageWidth / imageHeight;
        }
        return new int[] {left + (slotW - w) / 2, (viewH - h) / 2, w, h};
    }

    private class FrameRenderer implements GLSurfaceView.Renderer {
        private int program;
        private int posLoc;
        private int texLoc;
        private int[] textures = new int[2];
        private int surfaceWidth;
        private int surfaceHeight;
        /**
         * Four vertices of x, y, s, t floats at 4 bytes each, in a direct buffer in native order
         * as GL reads it.
         */
        private FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            posLoc = GLES20.glGetAttribLocation(program, "aPos");
            texLoc = GLES20.glGetAttribLocation(program, "aTex");
            GLES20.glGenTextures(textures.length, textures, 0);
            for (int t : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            // Rows of 2-byte pixels are only 2-byte aligned; the default of 4 would skew rows of
            // odd widths.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 2);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Restores the full surface before clearing, since draw leaves the viewport set to the
            // last slot.
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            synchronized (lock) {
                if (frames == null) {
                    // The screen stays cleared to black until buffers exist.
                    return;
                }
                // A slot whose camera has no frame yet is skipped but keeps its place, so the
                // other image does not move.
                int slots = Math.min(validTextureLength, frames.length);
                for (int i = 0; i < slots; i++) {
                    if (!hasFrame[i]) {
                        continue;
                    }
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                    // Uploads the whole texture, padding included, on every draw.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, textureWidth, textureHeight, 0,
                            GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(frames[i]));
                    // The image fills only part of the texture: 640x480 in a 1024x512 texture
                    // gives u 0.625 and v 0.9375.
                    draw(i, slots, (float) imageWidth / textureWidth, (float) imageHeight / textureHeight);
                }
            }
        }

        /**
         * Draws the bound texture, up to (u, v), into image slot of slots.
         */
        private void draw(int slot, int slots, float u, float v) {
            int[] r = imageRect(surfaceWidth, surfaceHeight, slot, slots);
            // GL counts viewport y from the bottom, so the top-down rect is flipped: y =
            // surfaceHeight - top - height.
            GLES20.glViewport(r[0], surfaceHeight - r[1] - r[3], r[2], r[3]);
            quad.clear();
            // The top of the quad takes t 0 because frame rows start at the top; u and v cut off
            // the texture padding.
            quad.put(new float[] {-1, -1, 0, v, 1, -1, u, v, -1, 1, 0, 0, 1, 1, u, 0});
            quad.position(0);
            // The stride of 16 bytes skips each vertex's texture pair; the next pointer starts 2
            // floats in.
            GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(posLoc);
            quad.position(2);
            GLES20.glVertexAttribPointer(texLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(texLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }
}
