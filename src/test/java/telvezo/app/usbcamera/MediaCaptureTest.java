/*
 * Checks, through MainActivity's menu, that pictures, recordings and the file list come out of
 * CameraController as real files in its save directory. Frames come from the preview that
 * AppTestSupport.startPreview opens. MediaPlatform's encoder and muxer shadows turn a recording
 * into an MP4 whose pictures hold raw I_PCM samples, so the nested Mp4 reader can find the sample
 * tables and pull sample values out of single frames. Each test starts with the default save
 * directory emptied and ends with AppTestSupport.finish. waitFor polls the main looper for up to 5
 * s, and onlyFile insists that exactly one file with a given ending was written.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvezo.app.usbcamera.AppTestSupport.camera;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbJNI;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureTest {

    @Before
    public void clearSaveDirectory() {
        // listFiles gives null when the directory does not exist yet; only the directory's direct
        // entries are deleted.
        File[] files = new File(CameraController.DEFAULT_DIRECTORY).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void takePictureWritesTheCameraFrameAsJpeg() throws IOException {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_take_picture);
        // Waiting for isCaptureBusy to clear, as well as for a file, keeps the read below from
        // racing the write.
        waitFor(() -> camera().getLastPicture() != null && !camera().isCaptureBusy());
        File file = camera().getLastPicture();
        assertEquals(new File(camera().getSaveDirectory()), file.getParentFile());
        waitFor(() -> activity.getString(R.string.finish_takepicture, file.getPath())
                .equals(ShadowToast.getTextOfLatestToast()));
        BufferedImage img = ImageIO.read(file);
        assertEquals(640, img.getWidth());
        assertEquals(480, img.getHeight());
        // Colour bars above (each channel 16 or 235), a grey ramp below, but at the edges.
        int fit = 0;
        // Samples every fourth column, 160 in all: row 100 lies in the bars and row 440 in the
        // ramp.
        for (int x = 0; x < 640; x += 4) {
            int bar = img.getRGB(x, 100), grey = img.getRGB(x, 440);
            boolean ok = true;
            // Shifts 0, 8 and 16 pick the blue, green and red bytes of the packed ARGB value.
            for (int shift = 0; shift < 24; shift += 8) {
                int c = (bar >> shift) & 0xff;
                // A bar channel must lie within 30 of 16 or of 235; for example, 30 passes being
                // 14 from 16, while 120 fails.
                ok &= Math.abs(c - 16) < 30 || Math.abs(c - 235) < 30;
                // A grey pixel must have every channel within 12 of its blue channel.
                ok &= Math.abs(((grey >> shift) & 0xff) - (grey & 0xff)) < 12;
            }
            fit += ok ? 1 : 0;
        }
        // More than 140 of the 160 columns must pass, which leaves room for JPEG blur at bar
        // borders and image edges.
        assertTrue(fit > 140);
    }

    @Test
    public void pictureNames() throws IOException {
        File dir = Files.createTempDirectory("names").toFile();
        File first = CameraController.newFile(dir.getPath(), ".jpg");
        // The name has eight digits, an underscore, six digits, then the extension.
        assertTrue(first.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(first.createNewFile());
        // Once the first file exists, newFile must pick another name: a _1 suffix within the same
        // second, or a later timestamp with no suffix.
        File second = CameraController.newFile(dir.getPath(), ".jpg");
        assertNotEquals(first, second);
        assertTrue(second.getName().matches("\\d{8}_\\d{6}(_1)?\\.jpg"));

        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // An explicit file name replaces the timestamped one for the next picture.
        camera().setPictureFileName("given.jpg");
        shadowOf(activity).clickMenuItem(R.id.menu_take_picture);
        waitFor(() -> camera().getLastPicture() != null && !camera().isCaptureBusy());
        assertEquals(new File(camera().getSaveDirectory(), "given.jpg"), camera().getLastPicture());
    }

    @Test
    public void recordOnOffLeavesMp4OfTheFrames() throws IOException {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_video);
        assertTrue(camera().isRecording());
        // Allows 20 s for 30 frames, since encoding every frame losslessly is slow on the host.
        assertTrue(AppTestSupport.runUntil(20000, () -> camera().getFrameCount() >= 30));
        long frames = camera().getFrameCount();
        shadowOf(activity).clickMenuItem(R.id.menu_video);
        assertFalse(camera().isRecording());
        waitFor(() -> activity.getString(R.string.stop_recording).equals(ShadowToast.getTextOfLatestToast()));

        Mp4 mp4 = new Mp4(onlyFile(".mp4"));
        assertEquals(640, mp4.width);
        assertEquals(480, mp4.height);
        // Frames can still be written between reading the count and stopping, so the MP4 may hold
        // more samples than were counted, never fewer.
        assertTrue(mp4.sizes.size() >= frames);
        assertCameraPicture(mp4, 0);
        assertCameraPicture(mp4, mp4.sizes.size() - 1);
        // The first and last pictures must differ, so the file holds changing frames rather than
        // one frame repeated.
        assertFalse(java.util.Arrays.equals(mp4.picture(0), mp4.picture(mp4.sizes.size() - 1)));
    }

    @Test
    public void soundSettingsTakeEffectOnTheNextRecording() throws Exception {
        // Grants the permission so that recording with sound can open the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        camera().setSoundRecording(true);
        camera().setSampleRate(48000);
        shadowOf(activity).clickMenuItem(R.id.menu_video);
        // Reads the private field audioRecord by reflection to check that the 48000 Hz set before
        // recording was used.
        Field microphone = CameraController.class.getDeclaredField("audioRecord");
        microphone.setAccessible(true);
        assertEquals(48000, ((AudioRecord) microphone.get(camera())).getSampleRate());
        waitFor(() -> camera().getFrameCount() >= 5);
        shadowOf(activity).clickMenuItem(R.id.menu_video);
        assertFalse(camera().isAudioRecordRunning());
        // The muxer keeps only the video track, so this checks that the video survived recording
        // with sound.
        assertFalse(new Mp4(onlyFile(".mp4")).sizes.isEmpty());
    }

    @Test
    public void recordingStopsWhenStorageRunsShort() throws Exception {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        // Registers 1000 blocks with 100 free and 100 available for the save directory, so the
        // space check fails at once.
        ShadowStatFs.registerStats(camera().getSaveDirectory(), 1000, 100, 100);
        shadowOf(activity).clickMenuItem(R.id.menu_video);
        // The first frame shown checks the space, but it and the next may be the two taken before
        // the start; the main thread stops the recording only once a frame has been recorded.
        long end = System.currentTimeMillis() + 5000;
        // Sleeping here, rather than running the looper, lets at least three frames be counted
        // before the main thread gets the chance to stop the recording.
        while (camera().getFrameCount() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        waitFor(() -> !camera().isRecording());
        waitFor(() -> activity.getString(R.string.stop_recording_capacity)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A recording stopped for lack of space must still leave a readable MP4 with samples.
        assertFalse(new Mp4(onlyFile(".mp4")).sizes.isEmpty());
    }

    @Test
    public void fileListShowsPicturesAndVideos() throws IOException {
        MainActivity activity = AppTestSupport.startPreview(UsbJNI.PRODUCT_ID);
        File dir = new File(camera().getSaveDirectory());
        dir.mkdirs();
        new File(dir, "notes.txt").createNewFile();
        // Clears any intent started earlier, so the next check sees only what the file-list click
        // starts.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.menu_filelist);
        // With only notes.txt present the click shows no_files and starts nothing.
        waitFor(() -> activity.getString(R.string.no_files).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Any name holding .jpg or .mp4, in any case, is listed.
        for (String name : new String[] {"a.jpg", "b.MP4", "c.jpg.bak"}) {
            new File(dir, name).createNewFile();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_filelist);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds SaveFileListActivity from the captured intent and reads its adapter entries.
        ListAdapter list = Robolectric.buildActivity(SaveFileListActivity.class, intent).setup().get()
                .getListAdapter();
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItem(i));
        }
        // Sorted, because the list order is not what is being checked.
        names.sort(null);
        assertEquals(java.util.Arrays.asList("a.jpg", "b.MP4", "c.jpg.bak"), names);
    }

    private void waitFor(BooleanSupplier cond) {
        assertTrue(AppTestSupport.runUntil(5000, cond));
    }

    private File onlyFile(String ext) {
        // The ending is matched case-sensitively, and exactly one file must have it.
        File[] files = new File(camera().getSaveDirectory()).listFiles((d, n) -> n.endsWith(ext));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Colour bars above, a grey ramp below: chroma far from and at 128. */
    private static void assertCameraPicture(Mp4 mp4, int sample) {
        // Checks every 40th column, 16 in all. Cb at row 100 must differ from 128 by more than 40
        // somewhere, and at row 440 it must stay within 8 of 128 everywhere.
        boolean coloured = false;
        for (int x = 0; x < 640; x += 40) {
            coloured |= Math.abs(mp4.chroma(sample, x, 100) - 128) > 40;
            assertTrue(Math.abs(mp4.chroma(sample, x, 440) - 128) < 8);
        }
        assertTrue(coloured);
    }

    /** Reads the MP4 of MediaPlatform's muxer and the I_PCM pictures of its encoder. */
    private static class Mp4 {
        /**
         * Holds the whole file; sizes comes from stsz, pictures caches unescaped samples, and
         * offset is the first chunk's file offset from stco.
         */
        final byte[] data;
        final List<Integer> sizes = new ArrayList<Integer>();
        final java.util.Map<Integer, byte[]> pictures = new java.util.HashMap<Integer, byte[]>();
        int width, height, offset;

        Mp4(File file) throws IOException {
            data = Files.readAllBytes(file.toPath());
            assertEquals("ftyp", new String(data, 4, 4));
            // The search for avc1 starts at stsd so that the avc1 brand in ftyp is skipped; width
            // sits 28 bytes past the start of the type, after 24 bytes of fixed sample-entry
            // fields.
            int avc1 = find("avc1", find("stsd", 0)) + 28, stsz = find("stsz", 0);
            // Past the type, the version/flags and the fixed sample size come 12 bytes in,
            // followed by the sample count and then the table.
            int n = ByteBuffer.wrap(data).getInt(stsz + 12);
            width = ByteBuffer.wrap(data).getShort(avc1) & 0xffff;
            height = ByteBuffer.wrap(data).getShort(avc1 + 2) & 0xffff;
            for (int i = 0; i < n; i++) {
                sizes.add(ByteBuffer.wrap(data).getInt(stsz + 16 + 4 * i));
            }
            // The single stco entry is the offset of the one chunk that holds every sample back to
            // back.
            offset = ByteBuffer.wrap(data).getInt(find("stco", 0) + 12);
        }

        int find(String type, int from) {
            // Scans byte by byte and throws an AssertionError naming the type when it is absent.
            for (int i = from; i + 4 <= data.length; i++) {
                if (new String(data, i, 4).equals(type)) return i;
            }
            throw new AssertionError(type);
        }

        /** The picture's bytes without the NAL header and emulation prevention. */
        byte[] picture(int sample) {
            return pictures.computeIfAbsent(sample, this::rbsp);
        }

        private byte[] rbsp(int sample) {
            int start = offset;
            // All samples sit in one chunk, so a sample starts after the sizes of every earlier
            // sample.
            for (int i = 0; i < sample; i++) start += sizes.get(i);
            ByteBuffer out = ByteBuffer.allocate(sizes.get(sample));
            int zeros = 0;
            // Skipping 5 bytes passes the 4-byte length and the NAL header byte; a 3 after two
            // zeros is an emulation prevention byte and is dropped. The output array keeps its
            // zero padding at the end.
            for (int i = start + 5; i < start + sizes.get(sample); i++) {
                if (zeros >= 2 && data[i] == 3) {
                    zeros = 0;
                    continue;
                }
                out.put(data[i]);
                zeros = data[i] == 0 ? zeros + 1 : 0;
            }
            return out.array();
        }

        int pcm(int sample, int x, int y, int inMb) {
            // The picture has a 4-byte slice header, and each macroblock takes 386 bytes counting
            // the two mb_type bytes before it. For x = y = 100 at width 640 that is macroblock 6 *
            // 40 + 6 = 246.
            return picture(sample)[4 + (y / 16 * ((width + 15) / 16) + x / 16) * 386 + inMb] & 0xff;
        }

        int chroma(int sample, int x, int y) {
            // Reads Cb, the first chroma block; for x = y = 100 the index in the macroblock is 256
            // + 2 * 8 + 2 = 274.
            return pcm(sample, x, y, 256 + (y / 2 % 8) * 8 + x / 2 % 8);
        }
    }
}
