package pelsadex.android.state;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Extendable base class for a specific View Implementation containing a separate
 * rendering thread.
 *
 */
public abstract class GameView extends SurfaceView implements SurfaceHolder.Callback {

    // used to store the last event that happened on a touch event
    private float touchLastX;
    private float touchLastY;

    private float scale = 1;
    private int screenWidth = 0;
    private int screenHeight = 0;

    private volatile boolean paused = false;

    /**
     * -1 means no touch has been received yet.
     */
    private int touchLastEvent = -1;

    public class GameThread extends Thread {
        private SurfaceHolder surfaceHolder;
        private volatile boolean isRunning = false;
        private long lastTime = 0;
        private volatile boolean surfaceAvailable = false;

        public GameThread(Context context, SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        public void setRunning(boolean running) {
            isRunning = running;
        }

        private void setSurfaceAvailable(boolean available) {
            surfaceAvailable = available;
        }


        @Override
        public void run() {
            Canvas c;
            surfaceHolder = holder;
            // The thread reads the view's holder field instead of the one passed in, because the
            // constructor builds the thread while that field is still unset.
            synchronized (surfaceHolder) {
                loadResources();
            }
            // The first elapsed time is measured from here, so time spent in loadResources is not
            // counted.
            lastTime = System.currentTimeMillis();
            while (isRunning) {
                if (surfaceAvailable) {
                    c = null;
                    try {
                        c = surfaceHolder.lockCanvas();
                        // lockCanvas gives null while the surface is not valid; the update then
                        // waits for a canvas to draw it on.
                        if (c != null && updateThread()) {
                            synchronized (surfaceHolder) {
                                drawThread(c);
                            }
                        }
                    } finally {
                        // Posting in finally returns the canvas even if update or draw throws, and
                        // only when lockCanvas actually gave one.
                        if (c != null) {
                            surfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                } else {
                    try {
                        sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }

        private boolean updateThread() {
            long now = System.currentTimeMillis();
            long elapsedTime = now - lastTime;
            lastTime = now;
            // Time is taken on every pass, even while paused, so resuming does not report one
            // large elapsed time.
            return paused ? updatePaused(elapsedTime) : update(elapsedTime);
        }

        private void drawThread(Canvas c) {
            // save and restore keep the scale to drawScaled, so drawFull still draws in raw
            // surface pixels.
            c.save();
            c.scale(scale, scale);
            drawScaled(c);
            c.restore();
            drawFull(c);
        }

    }

    private SurfaceHolder holder;
    protected GameThread gameThread;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gameThread = new GameThread(context, holder);
        holder = getHolder();
        holder.addCallback(this);
        setFocusableInTouchMode(true);
    }

    public abstract void loadResources();

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This only stops drawing; the loop keeps running and checks for the surface again about
        // once a second.
        gameThread.setSurfaceAvailable(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        screenWidth = holder.getSurfaceFrame().width();
        screenHeight = holder.getSurfaceFrame().height();
        gameThread.setSurfaceAvailable(true);
        gameThread.setRunning(true);
        // surfaceCreated runs again after each surfaceDestroyed, and a Java Thread can be started
        // only once, so start is called only while the thread is still NEW.
        if (gameThread.getState() == Thread.State.NEW) {
            gameThread.start();
        }
    }

    /**
     * Updates the positions and size of all objects.
     *
     * @return true if a screen update is necessary false otherwise.
     */
    public abstract boolean update(long elapsedTime);

    /**
     * Updates the position and size of all objects that should be updated when
     * the game is paused.
     *
     * @param elapsedTime milliseconds since the previous update
     * @return true if a screen update is necessary false otherwise.
     */
    public abstract boolean updatePaused(long elapsedTime);

    /*
     * Set the touch event action so that it will not be processed again
     */
    public void clearTouchLastEvent() {
        // ACTION_CANCEL marks the stored touch as already handled.
        touchLastEvent = MotionEvent.ACTION_CANCEL;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchLastX = event.getX();
        touchLastY = event.getY();
        // Only the latest touch is kept, and an earlier one not yet read is overwritten.
        touchLastEvent = event.getAction();
        return true;
    }

    public int getTouchLastEvent() {
        return touchLastEvent;
    }

    public float getTouchLastX() {
        return touchLastX;
    }

    public float getTouchLastY() {
        return touchLastY;
    }

    /**
     * get the screen width with the scale applied
     */
    public int getScreenWidth() {
        // For example, a 1080 pixel wide surface at scale 2 gives 540 scaled units, with the
        // fraction dropped.
        return (int) (screenWidth / scale);
    }

    public int getScreenHeight() {
        return (int) (screenHeight / scale);
    }


    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean getPaused() {
        return this.paused;
    }

    /**
     * Draw the screen content using screen coordinates.
     * <p>
     * Does this by using the Canvas, which is the class used to get information
     * on how to draw. This particular canvas is initialized in the thread in
     * order to allow for the repaint that is necessary for the animations of
     * this view.
     * <p>
     * drawFull is not affected by the scale set via
     * {@link GameView#getScale() getScale()} and {@link GameView#setScale(float) setScale(float)}.
     * </p>
     *
     * @param canvas the canvas which is the surface
     */
    public abstract void drawFull(Canvas canvas);

    /**
     * Draw the screen content using the scale set with {@link GameView#setScale(float) setScale(float)}
     *
     * @param canvas
     */
    public abstract void drawScaled(Canvas canvas);

}
