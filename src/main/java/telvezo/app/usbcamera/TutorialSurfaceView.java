/*
 * Paints a centred page counter such as "2 / 3" on a black surface whenever the surface is
 * created, resized or a page is turned. The caller turns pages with showNext and checks isFinished
 * to end the tutorial.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The "getting started" pages over the preview (lite build, first start). Each showNext turns a
 * page; a page shows its number.
 */
public class TutorialSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int PAGE_COUNT = 3;

    private int page;
    private final Paint paint = new Paint();

    public TutorialSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
    }

    public void showNext() {
        page++;
        draw();
    }

    public boolean isFinished() {
        // True after showNext has been called PAGE_COUNT times.
        return page >= PAGE_COUNT;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void draw() {
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas gives null before the surface exists; surfaceCreated paints later.
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        // Pages past the last still show "3 / 3".
        canvas.drawText((Math.min(page, PAGE_COUNT - 1) + 1) + " / " + PAGE_COUNT,
                canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
        getHolder().unlockCanvasAndPost(canvas);
    }
}
