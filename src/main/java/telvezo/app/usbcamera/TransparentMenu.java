/*
 * Rebuilds its buttons from two of the activity's menu items per page and routes a click to the
 * activity's options handler, so it acts just like the action bar. switchMenu turns the page and
 * shows the row again. In full screen every showing schedules a hide after three seconds; outside
 * full screen the row stays up.
 */
package telvezo.app.usbcamera;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A translucent row of buttons over the preview (lite build) mirroring the activity's action
 * icons: page 0 holds video and picture, page 1 the settings icons. In full screen it hides itself
 * a few seconds after it was last shown.
 */
public class TransparentMenu extends LinearLayout {
    private static final int PAGE_COUNT = 2;
    private static final long HIDE_DELAY_MS = 3000;

    private final MainActivity activity;
    private int menuType;
    private boolean fullScreen;
    /**
     * Posted on this view and removed again before each new post, so at most one hide is pending.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public TransparentMenu(MainActivity activity, CameraController camera) {
        super(activity);
        this.activity = activity;
        setAlpha(0.5f);
        menuType = camera.getMenuType();
        refresh();
    }

    /**
     * Rebuilds the buttons of the current page from the visible menu items.
     */
    public void refresh() {
        removeAllViews();
        MenuItem[] items = menuType == 0
                ? new MenuItem[] {activity.getVideoMenuItem(), activity.getTakePictureMenuItem()}
                : new MenuItem[] {activity.getOtherSettingsIconItem(), activity.getOwliftSettingsIconItem()};
        for (final MenuItem item : items) {
            // Hidden or missing items get no button, so a page can end up empty.
            if (item == null || !item.isVisible()) {
                continue;
            }
            ImageButton button = new ImageButton(getContext());
            button.setImageDrawable(item.getIcon());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onOptionsItemSelected(item);
                }
            });
            addView(button);
        }
    }

    /**
     * Shows the row and restarts the hide timer, despite the name.
     */
    public void cancelHide() {
        removeCallbacks(hideRunnable);
        setVisibility(View.VISIBLE);
        if (fullScreen) {
            postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    public void switchMenu(boolean next) {
        // Adding PAGE_COUNT - 1 steps back one page while keeping the sum non-negative: from page
        // 0 back gives (0 + 1) % 2 = 1.
        menuType = (menuType + (next ? 1 : PAGE_COUNT - 1)) % PAGE_COUNT;
        refresh();
        cancelHide();
    }

    public int getMenuType() {
        return menuType;
    }

    /**
     * Turns the page without showing the row or restarting the timer.
     */
    public void setMenuType(int type) {
        menuType = type;
        refresh();
    }

    public void setFullScreen(boolean b) {
        fullScreen = b;
        cancelHide();
    }
}
