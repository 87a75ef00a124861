/*
 * A RecyclerView timeline that lays out one-hour cells from the adapter and maps between a time
 * and a scroll position. setCurrentTime moves a time under the centre line. The scroll-state and
 * scroll callbacks turn user drags back into times for the listener. The userScrolling flag,
 * shared by all three, keeps the two directions from running at once.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal strip of EsnTimeLineAdapter's hour cells with a fixed centre line. The time under
 * the centre line is the current time; user scrolls are reported to the TimeLineListener.
 */
public class EsnTimeLineView extends RecyclerView {

    private final EsnTimeLineAdapter adapter;
    private final LinearLayoutManager layoutManager;
    private final Paint centrePaint = new Paint();
    private TimeLineListener listener = null;
    /**
     * True from the start of a user drag until the scroll, fling included, is at rest.
     */
    private boolean userScrolling = false;

    public EsnTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new EsnTimeLineAdapter(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        centrePaint.setColor(0xFF6E9FFF);
        // The line is 2 dp wide, converted with the system density.
        centrePaint.setStrokeWidth(TimeFormatter.dpToPx(2));
    }

    public final void setTimeLineListener(TimeLineListener listener) {
        this.listener = listener;
    }

    public final void setColorProvider(ColorProvider colorProvider) {
        adapter.colorProvider = colorProvider;
        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls ms under the centre line. Ignored while the user scrolls.
     */
    public final void setCurrentTime(long ms) {
        // While the user holds or flings the strip, outside updates would move it from under the
        // finger, so they are dropped until the scroll is at rest.
        if (userScrolling)
            return;
        // Each adapter position covers one hour from adapter.startTime. An offset of 90 minutes
        // gives position 1, and px is the remaining 30 minutes in pixels. Shifting that cell's
        // left edge to half the width minus px puts the time on the centre line.
        long offset = ms - adapter.startTime;
        int position = (int) (offset / 3600000L);
        int px = (int) ((offset % 3600000L) * adapter.getPixelsPerMillis());
        layoutManager.scrollToPositionWithOffset(position, getWidth() / 2 - px);
    }

    /**
     * The time under the centre line, from the first visible cell and its left edge.
     */
    private long getCentreTime() {
        int position = layoutManager.findFirstVisibleItemPosition();
        View cell = layoutManager.findViewByPosition(position);
        // This is the inverse of setCurrentTime: the centre's distance from the first visible
        // cell's left edge, turned back into milliseconds and added to that cell's time.
        return adapter.getTimeAt(position) + (long) ((getWidth() / 2 - cell.getLeft()) / adapter.getPixelsPerMillis());
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only a drag sets the flag. The settling state of a fling leaves it set, so seeks keep
        // being reported until the strip comes to rest.
        if (state == SCROLL_STATE_DRAGGING) {
            userScrolling = true;
        } else if (state == SCROLL_STATE_IDLE && userScrolling) {
            userScrolling = false;
            if (listener != null)
                listener.onCloudResume(getCentreTime());
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // onScrolled also fires for scrolls made by setCurrentTime. The flag lets only user-driven
        // movement through as seeks.
        if (userScrolling && listener != null)
            listener.onCloudSeek(getCentreTime());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The line is drawn after super.draw, so it lies over the cells.
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), centrePaint);
    }
}
