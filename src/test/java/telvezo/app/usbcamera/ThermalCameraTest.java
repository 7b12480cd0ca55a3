/*
 * Starts the app's preview with a thermal camera plugged in and checks what the user would see,
 * using the pixels the GL view holds: the 80x60 frame tripled to 240x180, the high, low and point
 * marks and the date the settings dialog switches on, the point following a touch, and the range,
 * colour and decode choices changing the picture and surviving a restart. A second dialog sets the
 * temperature unit and emissivity, which redraw the marker labels and outlast the app. Two tests
 * call private renderer and activity methods by reflection to check label text and temperature
 * formatting. Every frame check goes through next(), which polls copies of the view's first frame
 * buffer until a predicate holds.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telvezo.app.usbcamera.AppTestSupport.glView;
import static telvezo.app.usbcamera.AppTestSupport.openDialog;
import static telvezo.app.usbcamera.AppTestSupport.text;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import telvezo.bigc.usbcamera.R;
import telvezo.owlift.DecodeUtil.DecodeType;
import telvezo.owlift.TempTable;
import telvezo.usb.UsbJNI;

/**
 * A thermal camera (OWLIFT) plugged in: its 80x60 frames reach the preview magnified three
 * times, with the markers the thermal dialogs switch on. The overlays are drawn on an RGB_565
 * bitmap, which needs Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalCameraTest {
    /**
     * The texture size is the camera's 80x60 frame magnified three times, and pixel() and the
     * scans below index frame bytes with it.
     */
    private static final int W = 240;
    private static final int H = 180;
    // The renderer's marker paints in RGB_565: high 0xFF6232, low 0xA76BDF, point white.
    private static final int HIGH = 0xFB06;
    private static final int LOW = 0xA35B;
    private static final int POINT = 0xFFFF;

    /**
     * Runs after every test, failing ones included, to end what AppTestSupport started.
     */
    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void thermalCameraFramesAreMagnifiedWithMarkersDateAndTouchPoint() {
        // Starting with the thermal product id gives 80-pixel-wide camera frames and a 240x180
        // texture in the view.
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.THERMAL_PRODUCT_ID);
        CameraController camera = CameraController.getInstance();
        GLView view = glView(activity);
        assertEquals(80, camera.getImageWidth());
        assertEquals(W, view.getTextureWidth());
        assertEquals(H, view.getTextureHeight());
        // This frame is taken before any marker is switched on, so it is the baseline for the mark
        // counts and the date check below.
        final byte[] plain = frame(view);
        // None of the three marker colours may appear yet, because a stray pixel of one would also
        // spoil the exact counts of 16 later.
        assertEquals(0, count(plain, HIGH) + count(plain, LOW) + count(plain, POINT));
        // the warm spot, bright, at three times its place in the camera's frame
        assertTrue(pixel(plain, 70, 73) >> 11 > (pixel(plain, 23, 24) >> 11) + 10);

        // The settings menu is hidden in this build; its handler opens the dialog all the same.
        assertFalse(activity.shouldShowMenuItem(R.id.menu_owliftsettings));
        // The handler runs even though shouldShowMenuItem hides the item.
        Dialog settings = openDialog(activity, R.id.menu_owliftsettings, "owlift");
        for (int id : new int[] {R.id.switch_temp_indicator_high, R.id.switch_temp_indicator_low,
                R.id.switch_temp_indicator_point, R.id.switch_display_date}) {
            ((CompoundButton) settings.findViewById(id)).setChecked(true);
        }
        // Waits for a frame with all three marks drawn, 4x4 = 16 pixels each, and with the date
        // shown. The date is the only switched item expected to change pixel (6, 20), so that
        // pixel differing from the plain frame stands for it.
        byte[] marked = next(view, f -> count(f, HIGH) == 16 && count(f, LOW) == 16 && count(f, POINT) == 16
                && pixel(f, 6, 20) != pixel(plain, 6, 20));
        // The search finds the warm spot's peak (23, 24) and the cold spot's (57, 40), the point
        // starts at the centre; each mark is 4x4 around the magnified pixel.
        assertArrayEquals(new int[] {67, 70}, first(marked, HIGH));
        // first() scans row by row, so it returns a mark's top-left corner. The cold peak (57, 40)
        // times three is (171, 120), and two back is (169, 118). Likewise the warm peak goes from
        // (69, 72) to (67, 70), and the centre (40, 30) goes from (120, 90) to (118, 88).
        assertArrayEquals(new int[] {169, 118}, first(marked, LOW));
        assertArrayEquals(new int[] {118, 88}, first(marked, POINT));

        // A touch on the preview moves the point to the touched pixel.
        int x = view.getWidth() / 4;
        // The touch is a quarter across and half down the view, in view pixels, and
        // toImageCoordinates turns it into the camera pixel the app should pick.
        int y = view.getHeight() / 2;
        activity.onTouch(view, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        int[] touched = new int[2];
        view.toImageCoordinates(x, y, 80, 60, touched);
        // The point counts as moved once its top-left corner leaves column 118, its starting
        // place.
        byte[] moved = next(view, f -> count(f, POINT) == 16 && first(f, POINT)[0] != 118);
        // The same rule as for the first marks applies: the touched camera pixel times three,
        // minus two.
        assertArrayEquals(new int[] {touched[0] * 3 - 2, touched[1] * 3 - 2}, first(moved, POINT));
    }

    @Test
    public void settingsDialogChangesRangeAndColoursAndTheFramesFollow() {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.THERMAL_PRODUCT_ID);
        CameraController camera = CameraController.getInstance();
        GLView view = glView(activity);
        Dialog d = openDialog(activity, R.id.menu_owliftsettings, "owlift");
        // Temperatures are held in hundredths of a kelvin and the sliders in hundredths of a
        // degree Celsius. Progress 1599 is 15.99 C, shown rounded as 16.0C, and progress 1000
        // becomes 27315 + 1000 = 28315.
        assertEquals("16.0C", text(d, R.id.textView_min_range));
        assertEquals("48.0C", text(d, R.id.textView_max_range));
        SeekBar min = (SeekBar) d.findViewById(R.id.seekBar_input_min);
        SeekBar max = (SeekBar) d.findViewById(R.id.seekBar_input_max);
        assertEquals(1599, min.getProgress());

        // Each changed() waits for a frame that differs from the previous one, which proves the
        // picture follows every setting. The returned frame becomes the next baseline.
        byte[] before = frame(view);
        min.setProgress(1000);
        assertEquals(28315, camera.getRangeMinTemp());
        assertEquals("10.0C", text(d, R.id.textView_min_range));
        before = changed(view, before);
        // A max below the min is raised to it; the camera keeps max above min.
        max.setProgress(500);
        assertEquals(1000, max.getProgress());
        // The slider is pulled up to 1000 while the camera holds 28316, one hundredth above the
        // min of 28315.
        assertEquals(28316, camera.getRangeMaxTemp());
        before = changed(view, before);

        ((RadioGroup) d.findViewById(R.id.radioGroup_colorType)).check(R.id.radio_colorType_rainbow);
        assertEquals(DecodeType.OWDECODETYPE_RAINBOW_16, camera.getDecodeType());
        before = changed(view, before);
        ((CheckBox) d.findViewById(R.id.checkBox_AGC)).setChecked(true);
        // Ticking the AGC box turns the rainbow colour type into its linear AGC variant.
        assertEquals(DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16, camera.getDecodeType());
        // With AGC on, the fixed range no longer applies, so its min row is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.linearLayout_owliftRangeMin).getVisibility());
        before = changed(view, before);
        ((RadioGroup) d.findViewById(R.id.radioGroup_decodeType)).check(R.id.radio_decodeType_NLAGC);
        assertEquals(DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16, camera.getDecodeType());
        // This is the picture after the last change, and the restarted camera must show this same
        // frame.
        final byte[] shown = changed(view, before);
        d.cancel();

        // Reopened, the dialog shows the camera's state; after a restart too, and the camera
        // shows the same picture.
        for (int i = 0; i < 2; i++) {
            // Each pass reopens the dialog from the current activity, which must read the
            // checkbox, radio groups and min slider back from the camera rather than showing
            // defaults.
            d = openDialog(activity, R.id.menu_owliftsettings, "owlift");
            assertTrue(((CheckBox) d.findViewById(R.id.checkBox_AGC)).isChecked());
            assertEquals(R.id.radio_colorType_rainbow,
                    ((RadioGroup) d.findViewById(R.id.radioGroup_colorType)).getCheckedRadioButtonId());
            assertEquals(R.id.radio_decodeType_NLAGC,
                    ((RadioGroup) d.findViewById(R.id.radioGroup_decodeType)).getCheckedRadioButtonId());
            assertEquals(View.VISIBLE, d.findViewById(R.id.radioGroup_decodeType).getVisibility());
            assertEquals(1000, ((SeekBar) d.findViewById(R.id.seekBar_input_min)).getProgress());
            // The preview is restarted only after the first pass, so the second pass checks the
            // restored state.
            if (i == 0) {
                activity = AppTestSupport.startPreview(UsbJNI.THERMAL_PRODUCT_ID);
            }
        }
        // This passes only when a frame of the new view matches the saved one byte for byte.
        next(glView(activity), f -> Arrays.equals(f, shown));
    }

    @Test
    public void markerDialogChangesUnitAndEmissivityAndTheLabelsFollow() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.THERMAL_PRODUCT_ID);
        CameraController camera = CameraController.getInstance();
        // Only the high marker, index 0, is enabled, so its label is the one labelChanged watches.
        camera.setTempIndicatorEnabled(0, true);
        GLView view = glView(activity);
        byte[] celsius = next(view, f -> count(f, HIGH) == 16);

        assertFalse(activity.shouldShowMenuItem(R.id.menu_owlift_marker_settings));
        Dialog d = openDialog(activity, R.id.menu_owlift_marker_settings, "owlift_marker_settings");
        NumberPicker integer = (NumberPicker) d.findViewById(R.id.numberPicker_integer);
        NumberPicker tenths = (NumberPicker) d.findViewById(R.id.numberPicker_one);
        NumberPicker hundredths = (NumberPicker) d.findViewById(R.id.numberPicker_two);
        // The pickers split the emissivity into digits: 0, 9 and 5 is 0.95.
        assertEquals("0 9 5", integer.getValue() + " " + tenths.getValue() + " " + hundredths.getValue());
        RadioGroup unit = (RadioGroup) d.findViewById(R.id.radioGroup_tempUnit);
        assertEquals(R.id.radio_tempUnit_celsius, unit.getCheckedRadioButtonId());

        unit.check(R.id.radio_tempUnit_fahrenheit);
        // Unit 1 is Fahrenheit, as the formatTemp test shows.
        assertEquals(1, camera.getTempUnit());
        // Each labelChanged waits for the high label to redraw next to an unmoved mark, and hands
        // that frame on as the next baseline.
        byte[] fahrenheit = labelChanged(view, celsius);

        // The user turns the pickers: 0.75; then 1 clears the fractions (1.00); a fraction moved
        // off zero drops the 1 (0.30); 0.00 is not applied.
        turn(tenths, 7);
        assertEquals(0.75, camera.getEmissivity(), 0.0);
        byte[] emissive = labelChanged(view, fahrenheit);
        turn(integer, 1);
        assertEquals("1 0 0", integer.getValue() + " " + tenths.getValue() + " " + hundredths.getValue());
        assertEquals(1.0, camera.getEmissivity(), 0.0);
        labelChanged(view, emissive);
        turn(tenths, 3);
        assertEquals(0, integer.getValue());
        assertEquals(0.3, camera.getEmissivity(), 0.0);
        turn(tenths, 0);
        assertEquals(0.3, camera.getEmissivity(), 0.0);

        // Away and back, the camera reopens and the marker is found again.
        AppTestSupport.controller().pause().stop();
        AppTestSupport.controller().restart().start().resume();
        next(glView(activity), f -> count(f, HIGH) == 16);

        // The settings outlast the app.
        AppTestSupport.start(UsbJNI.THERMAL_PRODUCT_ID);
        // A fresh start reads back the unit and emissivity the dialog stored.
        assertEquals(1, CameraController.getInstance().getTempUnit());
        assertEquals(0.3, CameraController.getInstance().getEmissivity(), 0.0);
    }

    @Test
    public void markerLabelsShowEachTemperatureRoundedOnce() throws Exception {
        AppTestSupport.startPreview(UsbJNI.THERMAL_PRODUCT_ID);
        CameraController camera = CameraController.getInstance();
        // The renderer and its temperature table are private, so they are reached by reflection,
        // and drawTemperatureMarkers is called directly with the camera's 80x60 size.
        Field rendererField = CameraController.class.getDeclaredField("renderer");
        Field tableField = ThermalCameraRenderer.class.getDeclaredField("thermalTable");
        rendererField.setAccessible(true);
        tableField.setAccessible(true);
        ThermalCameraRenderer renderer = (ThermalCameraRenderer) rendererField.get(camera);
        Method draw = ThermalCameraRenderer.class.getDeclaredMethod("drawTemperatureMarkers",
                TempTable.class, int.class, int.class, Canvas.class);
        draw.setAccessible(true);
        // Indices 0, 1 and 2 switch on the high, low and point labels, which are drawn in that
        // order.
        for (int i = 0; i < 3; i++) {
            camera.setTempIndicatorEnabled(i, true);
        }
        // The scene's highest, lowest and centre: 40.08, 11.07 and 26.18 C, each fraction below .5.
        String[][] labels = {{" 40\u00B0C", " 11\u00B0C", " 26\u00B0C"}, {"104F", " 52F", " 79F"},
                {"313K", "284K", "299K"}};
        // Units 0, 1 and 2 are Celsius, Fahrenheit and kelvin, and each number is padded to three
        // characters. Traced: 40.08 C is 104.14 F and 313.23 K, 11.07 C is 51.93 F and 284.22 K,
        // and 26.18 C is 79.12 F and 299.33 K. These give 104, 52, 79 and 313, 284, 299.
        for (int unit = 0; unit < 3; unit++) {
            camera.setTempUnit(unit);
            final List<String> drawn = new ArrayList<String>();
            // This canvas records each string instead of drawing it, so the test sees exactly the
            // label texts in call order.
            Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add(text);
                }
            };
            draw.invoke(renderer, tableField.get(renderer), 80, 60, canvas);
            assertEquals(Arrays.asList(labels[unit]), drawn);
        }
    }

    @Test
    public void temperaturesAreShownInTheUnitRoundedHalfUpFromTheExactDouble() throws Exception {
        MainActivity activity = AppTestSupport.start();
        // formatTemp takes a temperature in hundredths of a kelvin and a unit index, and returns
        // one decimal with a unit letter.
        Method format = MainActivity.class.getDeclaredMethod("formatTemp", int.class, int.class);
        format.setAccessible(true);
        // 29815 is 298.15 K, which is 25.0 C and 25 * 1.8 + 32 = 77.0 F.
        assertEquals("25.0C", format.invoke(activity, 29815, 0));
        assertEquals("77.0F", format.invoke(activity, 29815, 1));
        // 298.15 is held as 298.1499999..., so it rounds down.
        assertEquals("298.1K", format.invoke(activity, 29815, 2));
        // Another unit is converted as kelvin and labelled C.
        assertEquals("298.1C", format.invoke(activity, 29815, 7));
        // 201 is 2.01 K, and 2.01 - 273.15 = -271.14 C, shown as -271.1C.
        assertEquals("-271.1C", format.invoke(activity, 201, 0));
        // 200 and below are not converted, in any unit.
        assertEquals("0.0F", format.invoke(activity, 200, 1));
        assertEquals("0.0K", format.invoke(activity, -5, 2));
    }

    /** What a user's turn of the wheel does: the new value, reported to the listener. */
    private static void turn(NumberPicker picker, int value) throws Exception {
        // setValueInternal is a hidden NumberPicker method. Passing true makes it call the
        // value-change listener as a user's scroll would, while the public setValue does not
        // notify.
        Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(picker, value, true);
    }

    /** Waits for a frame whose label box around the high mark differs from before's. */
    private static byte[] labelChanged(GLView view, final byte[] before) {
        // before must hold a high mark. The search box is 50x50 pixels centred on the mark's
        // top-left corner and clipped to the texture.
        final int[] mark = first(before, HIGH);
        return next(view, f -> {
            int[] at = first(f, HIGH);
            // A frame whose mark has moved or vanished is skipped, so only a label redraw at the
            // same spot counts.
            if (at == null || at[0] != mark[0] || at[1] != mark[1]) {
                return false;
            }
            for (int y = Math.max(0, mark[1] - 25); y < Math.min(H, mark[1] + 25); y++) {
                for (int x = Math.max(0, mark[0] - 25); x < Math.min(W, mark[0] + 25); x++) {
                    if (pixel(f, x, y) != pixel(before, x, y)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static byte[] changed(GLView view, final byte[] before) {
        // Any byte differing from before is enough.
        return next(view, f -> !Arrays.equals(f, before));
    }

    private static byte[] next(final GLView view, final Predicate<byte[]> cond) {
        // The one-element array lets the lambda keep the last frame it tested, which is the one
        // that met the condition when runUntil returns true.
        final byte[][] last = new byte[1][];
        // The test fails if no frame meets the condition within runUntil's limit of 4000.
        assertTrue(AppTestSupport.runUntil(4000, () -> cond.test(last[0] = frame(view))));
        return last[0];
    }

    private static byte[] frame(GLView view) {
        try {
            Field lock = GLView.class.getDeclaredField("lock");
            Field frames = GLView.class.getDeclaredField("frames");
            lock.setAccessible(true);
            frames.setAccessible(true);
            // The copy is taken while holding the view's own lock, so it is not made while another
            // holder of that lock changes the buffer. The clone keeps later frames from altering
            // it.
            synchronized (lock.get(view)) {
                return ((byte[][]) frames.get(view))[0].clone();
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    private static int pixel(byte[] f, int x, int y) {
        // Each pixel takes two bytes, rows are W pixels long, and the low byte comes first. Pixel
        // (1, 0) is bytes 2 and 3, and bytes 0x06 then 0xFB give HIGH, 0xFB06.
        return (f[2 * (y * W + x)] & 0xff) | (f[2 * (y * W + x) + 1] & 0xff) << 8;
    }

    private static int count(byte[] f, int colour) {
        int n = 0;
        for (int i = 0; i < W * H; i++) {
            // Scans all W*H pixels row by row, so the count covers the whole texture.
            n += pixel(f, i % W, i / W) == colour ? 1 : 0;
        }
        return n;
    }

    private static int[] first(byte[] f, int colour) {
        for (int i = 0; i < W * H; i++) {
            if (pixel(f, i % W, i / W) == colour) {
                // Rows are scanned top to bottom, so a square mark's first pixel is its top-left
                // corner, and null is returned when the colour is absent.
                return new int[] {i % W, i / W};
            }
        }
        return null;
    }
}
