/*
 * Drives the whole app inside Robolectric and captures what its window would show. run sets up the
 * simulated camera from system properties, launches the package's launcher activity and grants
 * whatever permissions it last asked for. It then lets the main looper and the camera's real
 * threads run side by side and draws the window into a bitmap. GLView frames are not drawn by
 * View.draw here, so compose paints each one from the view's private fields and redraws the views
 * stacked above it.
 */
package telvezo.app.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;

import telvezo.usb.TestCameras;
import telvezo.usb.UsbJNI;

/**
 * The start: runs the app in its host, Robolectric, as a user would on a phone. Plugs the simulated
 * USB camera in (permission granted; -Dvendor= and -Dproduct= plug another, as -Dproduct=0x0103 the
 * face-detection camera or -Dvendor=0x2588 -Dproduct=0xf111 the gain camera), starts the manifest's
 * launcher activity (answering its permission dialog with yes), keeps the main looper running for
 * -Dseconds (default 10) and saves a PNG of the window to -Dscreenshot (default target/app-window.png).
 * Run it with: mvn test -Dtest=AppStart -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Integer.decode accepts hex such as 0x2588 as well as decimal; the vendor id is assigned
        // before the camera is plugged.
        UsbJNI.VENDOR_ID = Integer.decode(System.getProperty("vendor", String.valueOf(UsbJNI.VENDOR_ID)));
        TestCameras.plug(Integer.decode(System.getProperty("product", String.valueOf(UsbJNI.PRODUCT_ID))));
        MediaPlatform.install();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume before the permission request
        // is read.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // The user answers the app's permission dialog with yes.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            // Each round advances the looper clock by 20 ms and sleeps 20 ms of real time, so
            // posted work and camera threads keep roughly the same pace; the loop ends early once
            // the activity is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a window that has not been laid out still
        // gives a 1 x 1 image.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        window.draw(canvas);
        compose(window, canvas);
        File file = new File(System.getProperty("screenshot", "target/app-window.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App window saved to " + file + (activity.isFinishing() ? " (the app has closed)" : ""));
    }

    /**
     * The host's compositor and GL renderer: draws the first camera's frame (RGB565) that each GLView
     * holds in the place its renderer would, under the views drawn over it.
     */
    private static void compose(View view, Canvas canvas) throws Exception {
        // Children are composed before the view's own check, so GLViews nested anywhere in the
        // tree are found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                compose(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
        if (!(view instanceof GLView) || view.getWidth() == 0) {
            return;
        }
        byte[][] frames = (byte[][]) field(view, "frames");
        int w = (Integer) field(view, "imageWidth");
        int h = (Integer) field(view, "imageHeight");
        int stride = (Integer) field(view, "textureWidth");
        if (frames == null || w == 0 || h == 0) {
            return;
        }
        // The bitmap is textureWidth wide because the frame rows are laid out at that stride, and
        // RGB565 takes 2 bytes a pixel; for example, stride 1024 and height 480 read 1024*480*2 =
        // 983,040 bytes of the first frame.
        Bitmap frame = Bitmap.createBitmap(stride, h, Bitmap.Config.RGB_565);
        frame.copyPixelsFromBuffer(ByteBuffer.wrap(frames[0], 0, stride * h * 2));
        Method rect = GLView.class.getDeclaredMethod("imageRect", int.class, int.class, int.class, int.class);
        rect.setAccessible(true);
        int[] r = (int[]) rect.invoke(view, view.getWidth(), view.getHeight(), 0, 1);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The source rectangle keeps only the w x h image and leaves out the columns past w; the
        // destination is imageRect's result (x, y, width, height) shifted by the view's place in
        // the window.
        canvas.drawBitmap(frame, new Rect(0, 0, w, h), new Rect(at[0] + r[0], at[1] + r[1], at[0] + r[0] + r[2],
                at[1] + r[1] + r[3]), null);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Siblings after the GLView are drawn on top of it, so each is drawn again over the frame,
        // translated to its own place in the window.
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            View above = parent.getChildAt(i);
            above.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            above.draw(canvas);
            canvas.restore();
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // Looked up on GLView itself, because getDeclaredField does not search superclasses.
        Field f = GLView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
