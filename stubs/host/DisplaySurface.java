/*
 * Stand-in for the display surface that a device gives a SurfaceView, which Robolectric lacks.
 * Its frame is the view's size, and lockCanvas() lends a Canvas over a Bitmap, paced like a
 * display's vsync: about 16 ms a frame between one post and the next lock. The tests and the
 * start hand it to the view's surfaceCreated, as Android would, and to surfaceDestroyed when done.
 * Built for the tests and the start only.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

public class DisplaySurface implements SurfaceHolder {
    private static final long FRAME_MILLIS = 16;

    private final View view;
    private Bitmap bitmap;
    private long lastPost;
    private volatile int frames;

    public DisplaySurface(View view) {
        this.view = view;
    }

    /** Frames posted so far. */
    public int frames() {
        return frames;
    }

    /** What the last frame drew. */
    public Bitmap bitmap() {
        return bitmap;
    }

    @Override
    public Canvas lockCanvas() {
        long wait = lastPost + FRAME_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Rect frame = getSurfaceFrame();
        int width = Math.max(1, frame.width());
        int height = Math.max(1, frame.height());
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        lastPost = System.currentTimeMillis();
        frames++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, view.getWidth(), view.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
