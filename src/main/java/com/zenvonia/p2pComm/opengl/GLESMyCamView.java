/*
 * Turns touch gestures on a GL camera surface into view changes. Single-finger events go to a
 * GestureDetector and pinches go to a ScaleGestureDetector. Their listeners call native render
 * functions on the renderer handle, scroll or scale the renderer, update this view's own scale and
 * pan fields, or forward to the TouchCallback listener. The renderer's frontCamera flag picks the
 * path. A daemon Timer ticks every 20 ms after a 1 s delay and posts to a Handler, and
 * onFrameTimer then runs the stepped zoom-back that setScale starts and requests frames for a
 * front-camera renderer.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GLESMyCamView extends GLESMySurface {
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * The zoom of the non-front-camera pinch path, floored at 1.0. baseScale keeps the value
     * between pinches, so each new pinch multiplies from where the last one ended.
     */
    public float scale;
    /**
     * Pan and focus values are fractions of the view's width and height. A pan of -1 means no
     * pinch has set them yet; onScaleBegin tests panX < 0 for this.
     */
    public float panX;
    public float panY;
    public float focusX;
    public float focusY;
    public float baseScale;
    /**
     * The raw screen coordinates of the last ACTION_DOWN. They are only stored when a listener is
     * set.
     */
    private int lastTouchX;
    private int lastTouchY;
    private Timer timer;
    /**
     * These fields drive the stepped zoom-back. setScale sets zooming with a 10-tick delay, and
     * onFrameTimer counts the delay down before it steps the native scale factor.
     */
    private boolean zooming = false;
    private volatile int zoomFrames = 0;

    /**
     * onTouchAction gets the raw Y of each ACTION_DOWN. onSwipe gets the start and end points of a
     * scroll at native scale 1, or the same point twice on a single tap. onResetRequested is
     * called on a double tap when not in front-camera mode. This view ignores the return values.
     */
    public interface TouchCallback {
        boolean onTouchAction(int mousePosY);

        boolean onSwipe(int x1, int y1, int x2, int y2);

        boolean onResetRequested();
    }

    public TouchCallback listener = null;

    public GLESMyCamView(Context ctx) {
        super(ctx);
        this.initGestures();

    }

    public GLESMyCamView(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
        this.initGestures();
    }

    /**
     * The null check makes the setup run only once per view. The daemon timer does not keep the
     * process alive.
     */
    private void initGestures() {
        if (this.gestureDetector == null) {
            this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener());
            this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
            this.scale = 1.0f;
            this.baseScale = 1.0f;
            this.panX = -1.0f;
            this.panY = -1.0f;
            this.timer = new Timer(true);
            this.timer.schedule(this.frameTask, 1000L, 20L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is detached when its screen closes, so the frame timer ends with it.
        this.timer.cancel();
        super.onDetachedFromWindow();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A pinch goes to the scale detector. The gesture detector sees its fingers go down and up,
        // which cancels tap and long press, but not its moves, so it never scrolls.
        if( event.getPointerCount() != 1 )
            this.scaleDetector.onTouchEvent(event);
        if( event.getPointerCount() == 1 || event.getActionMasked() != MotionEvent.ACTION_MOVE )
            this.gestureDetector.onTouchEvent(event);
        // On ACTION_DOWN the raw screen coordinates are stored, and only Y goes to the listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.listener != null) {
            this.lastTouchX = (int) event.getRawX();
            this.lastTouchY = (int) event.getRawY();
            this.listener.onTouchAction(this.lastTouchY);
        }
        // Lifting the finger clears the axis mode that the lens-level scroll branch set.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.renderer.mode = 0;
        }
        // Consuming every event keeps the rest of each gesture coming to this view.
        return true;
    }



    final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GLESMyCamView view;

        GestureListener() {
            this.view = GLESMyCamView.this;
        }

        /**
         * While zoomed in past 1.0, the fling ends at once. Otherwise the horizontal-swipe test
         * has no effect, and the fling is consumed either way.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (view.scale > 1.0f) {
                return true;
            }
            if (e1.getPointerCount() == 1 && Math.abs(e1.getX() - e2.getX()) > 80.0f) {
                // horizontal swipe: no action
            }
            return true;
        }

        /**
         * In front-camera mode the tap position goes to the native renderer; otherwise the
         * listener is asked to reset, and its answer is not used.
         */
        public boolean onDoubleTap(MotionEvent e) {
            if(view.renderer.frontCamera) {
                nvcP2PComm.VRNDonDoubleTap(view.renderer.handle, (int) e.getX(), (int) e.getY());
            }else {
                if (this.view.listener == null || this.view.listener.onResetRequested()) {
                }
            }
            return true;
        }

        public void onLongPress(MotionEvent e) {
            nvcP2PComm.VRNDonLongPress(view.renderer.handle, (int) e.getX(), (int) e.getY());
        }

        /**
         * GestureDetector gives distances as the previous position minus the current one, so a
         * finger moving right gives a negative distanceX.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (view.renderer.frontCamera) {
                // In lens show mode 1, only the dominant axis scrolls, with the sign flipped and
                // divided by 5. For example, distanceX 10 and distanceY 3 set mode 1 and give
                // scroll(-2, 0).
                boolean lenShowLevelMode = nvcP2PComm.VRNDGetLenShowMode(view.renderer.handle) == 1;

                if (lenShowLevelMode) {
                    if ((distanceX * distanceX) > (distanceY * distanceY)) {
                        view.renderer.mode = 1;
                    }else{
                        view.renderer.mode = 2;
                    }

                    if( view.renderer.mode == 1){
                        view.renderer.scroll( -1.0f* (distanceX/5.0f), 0);
                    }else if(view.renderer.mode == 2){
                        view.renderer.scroll( 0, -1.0f*(distanceY/5.0f));
                    }
                } else if (nvcP2PComm.VRNDGetLenShowMode(view.renderer.handle) == 3) {
                    if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        distanceY = 0;
                    } else {
                        distanceX = 0;
                    }
                    float x = distanceX;
                    float y = -distanceY;
                    if ((x/5) > 10) {
                        x = 50;
                    }else if ((x/5) < -10) {
                        x = -50;
                    }
                    if (nvcP2PComm.VRNDGetCameraType(view.renderer.handle) == 3){
                        y = distanceY;
                    }
                    view.renderer.scroll( x / 5, y / 20);
                }  else {
                    // When the lens status is 0, x is clamped to ±50 and divided by 5, and y is
                    // divided by 50. y keeps its sign in show mode 2 and is negated otherwise. For
                    // example, distanceX -80 and distanceY 25 outside mode 2 give scroll(-10,
                    // -0.5).
                    boolean bLenShown = nvcP2PComm.VRNDGetLenShowStatus(view.renderer.handle) == 0;
                    if (bLenShown){
                        float x = distanceX;
                        if ((x/5) > 10) {
                            x = 50;
                        }else if ((x/5) < -10) {
                            x = -50;
                        }
                        float y = 0;
                        boolean lenShowMode = nvcP2PComm.VRNDGetLenShowMode(view.renderer.handle) == 2;
                        if (lenShowMode){
                            y = distanceY;
                        }else{
                            y = -distanceY;
                        }
                        view.renderer.scroll( x/5, y/50);
                    } else if (view.scale > 1.0f) {
                        float distX = distanceX;
                        float distY = distanceY;
                        LogUtil.logWarning("VR", "PanVideo X: " + distX + ", Y:" + distY);
                        distX = distX/ (float)view.getWidth() / view.scale;
                        distY = distY/ (float)view.getHeight() / view.scale;
                        view.panX += distX;
                        view.panY += distY;

                        float step = 1.0f / view.scale;
                        float minX = view.panX - view.focusX * step;
                        float maxX = minX + step;
                        float minY = view.panY - view.focusY * step;
                        float maxY = minY + step;
                        if (minX < 0.0f) {
                            view.panX = view.focusX * step;
                        }
                        if (maxX > 1.0f) {
                            view.panX = 1.0f - step + view.focusX * step;
                        }
                        if (minY < 0.0f) {
                            view.panY = view.focusY * step;
                        }
                        if (maxY > 1.0f) {
                            view.panY = 1.0f - step + view.focusY * step;
                        }
                    }
                }
            }else {
                // At native scale factor 1 the scroll is passed to the listener as a swipe.
                // Otherwise each axis moves by a fixed 0.015 in the direction of any distance over
                // 2 px, and smaller distances give 0. For example, distanceX 5 and distanceY -1
                // give scroll(0.015, 0).
                if (nvcP2PComm.VRNDgetScaleFactor(view.renderer.handle) == 1) {
                    if (view.listener == null || view.listener.onSwipe((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY())) {
                    }
                } else {
                    float x = 0;
                    if (distanceX > 2){
                        x = 0.015f;
                    }else if (distanceX < -2){
                        x = -0.015f;
                    }
                    float y = 0;
                    if (distanceY > 2){
                        y = 0.015f;
                    }else if (distanceY < -2){
                        y = -0.015f;
                    }
                    view.renderer.scroll(x, y);
                }
            }

            return true;
        }

        /**
         * The listener sees a tap as a zero-length swipe before the native renderer gets the tap.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            if (this.view.listener != null) {
                this.view.listener.onSwipe((int) e.getX(), (int) e.getY(), (int) e.getX(), (int) e.getY());
            }
            nvcP2PComm.VRNDonSingleTapUp(view.renderer.handle, (int) e.getX(), (int) e.getY());
            return true;
        }
    }

    public final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private GLESMyCamView view;

        public ScaleListener() {
            this.view = GLESMyCamView.this;
        }

        /**
         * Returning true makes ScaleGestureDetector restart its factor from each event, so the
         * renderer gets step factors. The false return below lets the factor build up from the
         * start of the pinch instead.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            if (view.renderer.frontCamera) {
                view.renderer.setScaleFactor(detector.getScaleFactor());
                return true;
            }else{
                // The cumulative factor times baseScale is floored at 1.0. For example, baseScale
                // 2 with factor 0.4 gives 0.8, so scale becomes 1.0.
                if( view.baseScale * detector.getScaleFactor() < 1.0f)
                    view.scale = 1.0f;
                else
                    view.scale = view.baseScale * detector.getScaleFactor();

                // setScale gets the cumulative factor. It steps the renderer by 0.05 on every
                // scale event, in the direction of that factor.
                view.setScale(detector.getScaleFactor());
            }
            return false;
        }

        /**
         * The focus is converted to fractions of the view size. On the first pinch, while panX is
         * still -1, pan is set to the focus; later pinches add focus/scale to it.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.view.focusX = detector.getFocusX();
            this.view.focusY = detector.getFocusY();
            view.focusX /= (float) view.getWidth();
            view.focusY /= (float) view.getHeight();
            if (this.view.panX < 0.0f) {
                view.panX = view.focusX;
                view.panY = view.focusY;
            } else {
                view.panX += view.focusX / view.scale;
                view.panY += view.focusY / view.scale;
            }

            return true;
        }

        /**
         * The scale reached is saved, so the next pinch's cumulative factor multiplies from it.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            view.baseScale = view.scale;
        }
    }

    /**
     * This Handler, made without a Looper, runs on the thread that creates the view. Timer ticks
     * posted as message 0 therefore run onFrameTimer there and not on the timer thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    onFrameTimer();
                    return;
                default:
                    return;
            }
        }
    };
    private TimerTask frameTask = new TimerTask() {
        public void run() {
            Message msg = Message.obtain();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    };

    /**
     * While zooming, the method waits zoomFrames ticks (10 ticks, about 200 ms). After that, each
     * tick reads the native factor: below 1 it applies 1 - rate capped at 0.015, and at 1 or more
     * it ends the zoom. For example, rate 0.7 applies 0.015, and rate 0.99 applies about 0.01.
     */
    public final void onFrameTimer() {
        if (this.zooming) {
            if (this.zoomFrames > 0) {
                this.zoomFrames--;
            } else {
                float rate = nvcP2PComm.VRNDgetScaleFactor(this.renderer.handle);
                if (rate < 1.0f) {
                    float zoom = 1.0f - rate;
                    if (zoom > 0.015f) {
                        zoom = 0.015f;
                    }
                    this.renderer.setScaleFactor(zoom);
                } else {
                    this.zooming = false;
                }
            }
        }
        // pendingFrames grows on every front-camera tick, and a frame is requested once it exceeds
        // 1.
        if (this.renderer.frontCamera) {
            this.renderer.pendingFrames++;
            if (this.renderer.pendingFrames > 1) {
                this.renderer.requestFrame();
            }
        }
    }

    /**
     * A rate below 1 steps the renderer by -0.05, unless a zoom-back is already running, in which
     * case the call returns. A rate of 1 or more steps it by +0.05. If the native factor then
     * drops under 0.6, the timed zoom-back starts after 10 ticks.
     */
    final void setScale(float rate) {
        if (rate < 1.0f) {
            if (!this.zooming) {
                this.renderer.setScaleFactor(-0.05f);
            } else {
                return;
            }
        } else {
            this.renderer.setScaleFactor(0.05f);
        }
        float newRate = nvcP2PComm.VRNDgetScaleFactor(this.renderer.handle);
        if (newRate < 0.6f && !this.zooming) {
            this.zooming = true;
            this.zoomFrames = 10;
        }
    }

}
