/*
 * Shows the licence string resource in a text view built in code, wrapped in a scroll view so a
 * long text can be scrolled.
 */
package telvezo.app.usbcamera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;
import telvezo.bigc.usbcamera.R;

/**
 * Shows the licence text, opened from the link in the about dialog.
 */
public class LicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.license_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
