/*
 * Declares the callbacks CameraController uses to reach the screen that shows the camera: the
 * contexts it needs, frames, image size, start and error reports, toasts, and changes in capture,
 * picture and preview state.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Message;

import telvezo.usb.UvcFunc;
import telvezo.usb.UsbException;

/**
 * Callbacks from CameraController to the activity that shows the camera.
 */
public interface CameraActionListener {
    Context getAppContext();

    ContextWrapper getContextWrapper();

    /**
     * index is the stream's position: 0 for the first camera, 1 for the second in dual screen.
     */
    void onFrame(UvcFunc.Frame buf, int index);

    void onFrameData(byte[] data);

    void onImageSize(int wx, int wy, int txwx, int txwy);

    void onCameraStarted(boolean reconfig) throws UsbException;

    void onError(Throwable e);

    void requestToast(String message, int length);

    void onCaptureStarted();

    void onCaptureStopped();

    void onMessage(Message msg);

    void onPictureTaken();

    void onPreviewPaused();

    void onPreviewStopped();

    void onNotify();
}
