/*
 * Reads the save directory once when created, sorts it newest first and keeps the names with .JPG
 * or .MP4, showing them in a simple list. A tap hands the file to the media scanner with a type
 * guessed from its name. When the scan yields a content uri, a view intent with read permission
 * opens it. The list is not refreshed while the activity lives.
 */
package telvezo.app.usbcamera;

import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the pictures and videos of the save directory, newest first. A tapped entry opens in the
 * viewer the system offers for it.
 */
public class SaveFileListActivity extends ListActivity {
    /**
     * Same order as the adapter's names, so a list position indexes this list directly.
     */
    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listFiles gives null when the directory is missing or unreadable; the list then stays
        // empty.
        File[] fileList = new File(CameraController.getInstance().getSaveDirectory()).listFiles();
        if (fileList != null) {
            Arrays.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Arguments swapped so larger times sort first, newest at the top.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : fileList) {
                // The same filter as the menu's check: the name contains .JPG or .MP4 in any case.
                String name = file.getName().toUpperCase(Locale.getDefault());
                if (name.contains(".JPG") || name.contains(".MP4")) {
                    files.add(file);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Any name without .MP4 is treated as a JPEG.
        final String mime = files.get(position).getName().toUpperCase(Locale.getDefault()).contains(".MP4")
                ? "video/mp4" : "image/jpeg";
        // Another app may only open the file through the media store's content uri.
        MediaScannerConnection.scanFile(this, new String[] {files.get(position).getPath()},
                new String[] {mime}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // A failed scan gives a null uri, and then nothing is opened.
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, mime);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
    }
}
