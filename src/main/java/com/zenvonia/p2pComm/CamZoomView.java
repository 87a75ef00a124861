/*
 * Lets an image view be dragged and pinch-zoomed by moving and resizing its own frame rather than
 * scaling its drawable. setImageBitmap records the bitmap size that limits zooming, and onLayout
 * remembers the laid-out bounds that a reset returns to. onTouchEvent runs a small touch-mode
 * state machine: one finger drags, a second finger switches to zooming through zoomBy, and a quick
 * double tap resets. The fitHorizontally and fitVertically flags, set by zoomBy, decide which axes
 * may be dragged and how a shrink is pinned. When a shrink leaves neither flag set, zoomBy marks a
 * reset as needed, and the next finger lift starts a ZoomAnimTask that steps the bounds outward
 * within the layout bounds.
 */
package com.zenvonia.p2pComm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CamZoomView extends ImageView {

    /**
     * Bounds from the last onLayout call, -1 until the first layout; zoomBy with a scale of 1 and
     * the clamping in ZoomAnimTask both read them.
     */
    private int layoutTop = -1;
    private int layoutRight = -1;
    private int layoutBottom = -1;
    private int layoutLeft = -1;

    private int imageWidth;
    private int imageHeight;
    /**
     * Zoom-in stops once the view is wider than this, five times the bitmap width; a 640-pixel
     * bitmap allows growth while the view is at most 3200 wide.
     */
    private int maxZoomWidth;
    /**
     * Zoom-out goes on only while the width or the height is still at least half the bitmap's; a
     * 640x480 bitmap stops shrinking once the view is under 320 wide and under 240 tall.
     */
    private int halfImageWidth;
    private int halfImageHeight;

    /**
     * Set on ACTION_DOWN to true when neither fit flag is set; double-tap detection runs only
     * while it is false.
     */
    private boolean dragged = false;

    private int touchMode = TouchMode.IDLE;
    /**
     * Finger position inside the view at ACTION_DOWN; the drag keeps this point under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Raw screen coordinates of the latest down or drag move.
     */
    private int downRawX;
    private int downRawY;
    /**
     * Position of the previous down; the next down must land within 12 pixels of it on each axis
     * to count as a double tap.
     */
    private int lastX;
    private int lastY;

    /**
     * Pointer spacing when the last zoom step was taken; a move zooms only once the spacing
     * differs from it by more than 5 pixels.
     */
    private float lastDistance;
    private float distance;
    private float scale;

    private int frameLeft;
    private int frameTop;
    private int frameRight;
    private int frameBottom;
    /**
     * Set by zoomBy when the frame spans 0 on that axis, with its near edge at or before 0 and its
     * far edge at or past 0; a drag moves the view only along axes whose flag is set.
     */
    private boolean fitVertically = false;
    private boolean fitHorizontally = false;
    /**
     * Set when a shrink leaves neither fit flag set; the next ACTION_POINTER_UP consumes it and
     * starts the restore animation.
     */
    private boolean needsReset = false;
    private ZoomListener listener = null;
    /**
     * Set together with needsReset and cleared when ZoomAnimTask finishes its loop; ACTION_UP
     * reads it in its tap condition.
     */
    private boolean pendingRestore = false;
    private ZoomAnimTask zoomTask;
    /**
     * Time of the first tap of a possible double tap, or 0 when none is pending.
     */
    private long lastTapTime = 0L;

    public interface ZoomListener {}

    public CamZoomView(Context context) {
        super(context);
    }

    /**
     * Records the bitmap size for the zoom limits; a null bitmap clears the image but keeps the
     * previous limits.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            this.imageWidth = bm.getWidth();
            this.imageHeight = bm.getHeight();
            this.maxZoomWidth = this.imageWidth * 5;
            this.halfImageWidth = this.imageWidth / 2;
            this.halfImageHeight = this.imageHeight / 2;
        }
    }

    /**
     * Remembers the bounds of each layout so a reset and the restore animation know where the view
     * belongs.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.layoutTop = top;
        this.layoutLeft = left;
        this.layoutBottom = bottom;
        this.layoutRight = right;
    }

    /**
     * Returns true for every event and does not pass any event to the superclass handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                if (this.touchMode == TouchMode.DRAGGING) {
                    // Builds the new frame from the latest raw point minus the grab offset,
                    // keeping the current size. On a fitted axis the frame snaps to 0..size once
                    // the near edge would reach 0, or to -size..0 once the far edge would; for
                    // example, with a width of 2000 and a computed left of 50, the frame becomes
                    // 0..2000. On an axis that is not fitted the current edges are kept.
                    int left = this.downRawX - this.touchOffsetX;
                    int right = this.downRawX + this.getWidth() -
                            this.touchOffsetX;
                    int top = this.downRawY - this.touchOffsetY;
                    int bottom = this.downRawY - this.touchOffsetY +
                            this.getHeight();
                    if (this.fitHorizontally) {
                        if (left >= 0) {
                            right = this.getWidth();
                            left = 0;
                        }

                        if (right <= 0) {
                            left = 0 - this.getWidth();
                            right = 0;
                        }
                    } else {
                        left = this.getLeft();
                        right = this.getRight();
                    }

                    if (this.fitVertically) {
                        if (top >= 0) {
                            bottom = this.getHeight();
                            top = 0;
                        }

                        if (bottom <= 0) {
                            top = 0 - this.getHeight();
                            bottom = 0;
                        }
                    } else {
                        top = this.getTop();
                        bottom = this.getBottom();
                    }

                    // With neither flag set the frame is not moved, so dragging is possible only
                    // while zoomed across an edge.
                    if (this.fitHorizontally || this.fitVertically) {
                        this.layout(left, top, right, bottom);
                    }
                    this.downRawX = (int) e.getRawX();
                    this.downRawY = (int) e.getRawY();
                } else if (this.touchMode == TouchMode.ZOOMING) {
                    // Zooms by the ratio of the new spacing to the base spacing only after a
                    // change of more than 5 pixels; 200 to 210 gives a scale of 1.05. Smaller
                    // changes build up against the unchanged lastDistance.
                    this.distance = pointerSpacing(e);
                    if (Math.abs(this.distance - this.lastDistance) > 5F) {
                        this.scale = this.distance / this.lastDistance;
                        this.zoomBy(this.scale);
                        this.lastDistance = this.distance;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                this.touchMode = TouchMode.DRAGGING;
                this.downRawX = (int) e.getRawX();
                this.downRawY = (int) e.getRawY();
                this.touchOffsetX = (int) e.getX();
                // The Y offset comes from the raw Y and the view's top rather than from getY.
                this.touchOffsetY = this.downRawY - this.getTop();
                this.dragged = !(this.fitHorizontally || this.fitVertically);
                // A second down within 400 ms of lastTapTime and less than 12 pixels from the
                // previous down on each axis resets the zoom through zoomBy(1) and clears
                // lastTapTime, so a third tap starts a new pair. A later down starts a new pair.
                if (!this.dragged && e.getPointerCount() == 1) {
                    long curTime = System.currentTimeMillis();
                    if (curTime - this.lastTapTime < 400) {
                        int distX = Math.abs((int) e.getX() - this.lastX);
                        int distY = Math.abs((int) e.getY() - this.lastY);
                        if (distX < 12 && distY < 12) {
                            this.lastTapTime = 0;
                            this.zoomBy(1F);
                        }
                    } else {
                        this.lastTapTime = curTime;
                    }
                } else {
                    // A down that is not a single-finger tap on a fitted view cancels any pending
                    // tap.
                    this.lastTapTime = 0;
                }
                this.lastX = (int) e.getX();
                this.lastY = (int) e.getY();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third or later finger leaves the mode
                // and the base spacing unchanged.
                if (e.getPointerCount() != 2) {
                    break;
                }
                this.touchMode = TouchMode.ZOOMING;
                this.lastDistance = pointerSpacing(e);
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting a finger that is not the last ends the gesture. If a shrink left the
                // view unfitted, a restore starts from the current bounds, using the current size
                // as its starting size.
                this.touchMode = TouchMode.IDLE;
                if (this.needsReset) {
                    this.zoomTask = new ZoomAnimTask(0, this.getWidth(), this
                            .getHeight());
                    this
                            .zoomTask
                            .setBounds(this.getLeft(), this.getTop(), this
                                    .getRight(), this.getBottom());
                    // An AsyncTask can run only once, so a fresh task is built for each restore.
                    this.zoomTask.execute(new Void[0]);
                    this.needsReset = false;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Because !dragged appears in both parts, the whole condition equals !dragged with
                // a single pointer. In that case the lift time overwrites lastTapTime, so the 400
                // ms double-tap window is measured from this lift.
                if ((!this.dragged || this.fitHorizontally ||
                        this.fitVertically || this.touchMode ==
                        TouchMode.ZOOMING || e.getPointerCount() != 1 ||
                        this.pendingRestore) && !this.dragged &&
                        e.getPointerCount() == 1) {
                    this.lastTapTime = System.currentTimeMillis();
                }
                this.touchMode = TouchMode.IDLE;
                break;
            }
        }

        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1, so it needs at least two pointers down; offsets
     * of 30 and 40 give 50.
     */
    private static float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Each side moves by (size times |1 - scale|) / 6, in integer division, and the fit flags are
     * then recomputed; a scale of exactly 1 restores the last layout bounds. With a width of 600
     * and a scale of 1.2, (int)(600 * 0.2) / 6 = 20 pixels are added at each side.
     */
    private void zoomBy(float scale) {
        int horizontalIncrement = (int) (this.getWidth() *
                Math.abs(1F - scale)) / 6;
        int verticalIncrement = (int) (this.getHeight() *
                Math.abs(1F - scale)) / 6;
        // Growth stops once the view is wider than maxZoomWidth; each fit flag becomes true when
        // the grown frame straddles 0 on its axis.
        if (scale > 1F && this.getWidth() <= this.maxZoomWidth) {
            this.frameLeft = this.getLeft() - horizontalIncrement;
            this.frameTop = this.getTop() - verticalIncrement;
            this.frameRight = this.getRight() + horizontalIncrement;
            this.frameBottom = this.getBottom() + verticalIncrement;
            this.setFrame(this.frameLeft, this.frameTop, this.frameRight,
                    this.frameBottom);
            if (this.frameTop <= 0 && this.frameBottom >= 0) {
                this.fitVertically = true;
            } else {
                this.fitVertically = false;
            }

            if (this.frameLeft <= 0 && this.frameRight >= 0) {
                this.fitHorizontally = true;
            } else {
                this.fitHorizontally = false;
            }
        } else if (scale < 1F && (this.getWidth() >= this.halfImageWidth ||
                this.getHeight() >= this.halfImageHeight)) {
            this.frameLeft = this.getLeft() + horizontalIncrement;
            this.frameTop = this.getTop() + verticalIncrement;
            this.frameRight = this.getRight() - horizontalIncrement;
            this.frameBottom = this.getBottom() - verticalIncrement;
            if (this.fitVertically && this.frameTop > 0) {
                this.frameTop = 0;
                this.frameBottom = this.getBottom() - verticalIncrement * 2;
                if (this.frameBottom < 0) {
                    this.frameBottom = 0;
                    this.fitVertically = false;
                }
            }

            if (this.fitVertically && this.frameBottom < 0) {
                this.frameBottom = 0;
                this.frameTop = this.getTop() + verticalIncrement * 2;
                if (this.frameTop > 0) {
                    this.frameTop = 0;
                    this.fitVertically = false;
                }
            }

            if (this.fitHorizontally && this.frameLeft >= 0) {
                this.frameLeft = 0;
                this.frameRight = this.getRight() - horizontalIncrement * 2;
                if (this.frameRight <= 0) {
                    this.frameRight = 0;
                    this.fitHorizontally = false;
                }
            }

            if (this.fitHorizontally && this.frameRight <= 0) {
                this.frameRight = 0;
                this.frameLeft = this.getLeft() + horizontalIncrement * 2;
                if (this.frameLeft >= 0) {
                    this.frameLeft = 0;
                    this.fitHorizontally = false;
                }
            }

            // Both branches set the same frame; only the unfitted one also queues the restore for
            // the next finger lift.
            if (this.fitHorizontally || this.fitVertically) {
                this.setFrame(this.frameLeft, this.frameTop, this.frameRight,
                        this.frameBottom);
            } else {
                this.setFrame(this.frameLeft, this.frameTop, this.frameRight,
                        this.frameBottom);
                this.needsReset = true;
                this.pendingRestore = true;
            }
        } else if (scale == 1F) {
            // A reset returns the frame to the bounds of the last layout.
            this.setFrame(this.layoutLeft, this.layoutTop, this.layoutRight, this.layoutBottom);
            // A reset clears both fit flags, which stops dragging until the next zoom-in.
            this.fitHorizontally = false;
            this.fitVertically = false;
        }
    }

    /**
     * Int constants for touchMode: IDLE between gestures, DRAGGING after one finger goes down,
     * ZOOMING once a second finger joins.
     */
    static final class TouchMode {
        public static final int IDLE = 1;
        public static final int DRAGGING = 2;
        public static final int ZOOMING = 3;
    }

    /**
     * Background task that widens the starting bounds step by step, clamps each edge inside the
     * layout bounds, passes each step to applyFrame, and clears pendingRestore when its loop ends.
     */
    final class ZoomAnimTask
            extends AsyncTask {
        /**
         * Per-step growth in pixels for left and right; top and bottom move by this times height
         * over width, so a 400x300 start moves them by 6.
         */
        private float easing = 8F;
        private int screenWidth;
        private int targetWidth;
        private int targetHeight;
        private float stepSize;
        private float stepScaled;
        private int left;
        private int top;
        private int right;
        private int bottom;
        private float aspectRatio;

        /**
         * Runs the animation loop on the background thread and returns null when it ends.
         */
        @Override
        protected final Object doInBackground(Object[] data) {
            return this.runAnimation();
        }

        @Override
        protected final void onProgressUpdate(Object[] data) {
            this.applyFrame((Integer[]) data);
        }

        /**
         * Must be called before execute; it supplies the starting frame that each step widens.
         */
        public final void setBounds(int l, int t, int r, int b) {
            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;
        }

        /**
         * w is the starting width; a w of 0 makes the float division give an infinite or NaN
         * ratio.
         */
        public ZoomAnimTask(int screenW, int w, int h) {
            this.screenWidth = screenW;
            this.targetWidth = w;
            this.targetHeight = h;
            this.aspectRatio = this.targetHeight / (float) this.targetWidth;
            this.stepSize = this.easing;
            this.stepScaled = this.easing * this.aspectRatio;
        }

        /**
         * Each pass moves every edge out by one step, adds two steps to the tracked size, clamps
         * the edges to the layout bounds, snaps any overshoot, and sleeps 10 ms. The loop runs
         * while the width is below screenWidth or the height is negative; a left of 100 with a
         * step of 8 becomes 92 unless layoutLeft is larger.
         */
        private Void runAnimation() {
            while (this.targetWidth < this.screenWidth ||
                    this.targetHeight < 0) {
                this.left = (int) (this.left - this.stepSize);
                this.top = (int) (this.top - this.stepScaled);
                this.right = (int) (this.right + this.stepSize);
                this.bottom = (int) (this.bottom + this.stepScaled);
                this.targetWidth = (int) (this.targetWidth + this.stepSize * 2F);
                this.targetHeight = (int) (this.targetHeight +
                        this.stepScaled * 2F);
                this.left = Math.max(this.left, layoutLeft);
                this.top = Math.max(this.top, layoutTop);
                this.right = Math.min(this.right, layoutRight);
                this.bottom = Math.min(this.bottom, layoutBottom);
                // A negative top or a positive tracked height sets top, bottom and height to 0
                // together, which ends the height condition.
                if (this.top < 0 || this.targetHeight > 0) {
                    this.top = this.bottom = this.targetHeight = 0;
                }

                // A negative left or a width past screenWidth pins the frame to 0..screenWidth,
                // which ends the width condition.
                if (this.left < 0 || this.targetWidth > this.screenWidth) {
                    this.left = 0;
                    this.right = this.left + this.screenWidth;
                    this.targetWidth = this.screenWidth;
                }
                Log.e("CamLiveActivity", "top=" + this.top + ",bottom=" + this.bottom + ",left=" + this.left + ",right=" + this.right + ",ScreenW=" + this.screenWidth + "/" + this.targetWidth + "H:" + this.targetHeight + "/" + 0);
                Integer[] args = new Integer[] {this.left,
                        this.top,
                        this.right,
                        this.bottom};
                this.applyFrame(args);

                // An interrupt is printed and the loop carries on.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Written on the background thread; ACTION_UP reads it on the UI thread.
            pendingRestore = false;
            return null;
        }

        /**
         * Values arrive as left, top, right, bottom, in that order.
         */
        private void applyFrame(final Integer... values) {
            super.onProgressUpdate(values);
            Activity app = null;
            if (app != null) {
                app.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        setFrame(values[0],
                                values[1],
                                values[2],
                                values[3]);
                    }
                });
            }
        }
    }
}
