/*
 * Supplies a RecyclerView with one item per hour, from about seven days before creation to twelve
 * hours after it, each item being an EsnTimeLineItemView bound to its position. The item view
 * reads back through its adapter reference: getTimeAt gives the start of its hour and
 * colorProvider colors its bars. The zoom sets the pixel width of every hour through getHourWidth.
 * setZoomDelta and setItemHeight rebind all items so the new sizes take effect.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows the timeline as one item per hour.
 */
public class EsnTimeLineAdapter extends RecyclerView.Adapter {
    /**
     * Start of the first hour item, in epoch milliseconds. It is public, so callers may move the
     * range, and getItemCount and getTimeAt both read it.
     */
    public long startTime = 0;

    public long endTime = 0;

    /**
     * Null by default; the item views then paint every bar white, because their fallback color -1
     * equals Color.WHITE.
     */
    ColorProvider colorProvider = null;

    private int zoomDelta = 0;
    /**
     * Drawing height handed to each item view; 536/3 is integer division, giving 178 dp before
     * conversion to pixels.
     */
    private int itemHeight = TimeFormatter.dpToPx(536/3);

    private List items = new ArrayList();
    private Context context;

    private final AnimationSet fadeInUpAnimation;
    private final AnimationSet fadeOutDownAnimation;

    public EsnTimeLineAdapter(Context context) {
        this.context = context;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        TranslateAnimation moveUp = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -TimeFormatter.dpToPx(3.0f),
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f
        );
        fadeIn.setDuration(1000);
        fadeIn.setRepeatCount(30);
        fadeIn.setRepeatMode(Animation.REVERSE);

        moveUp.setDuration(1000);
        moveUp.setRepeatCount(30);
        moveUp.setRepeatMode(Animation.REVERSE);

        // Plays the fade and the 3 dp shift together, each with its own interpolator because
        // shareInterpolator is false, in one-second runs repeated 30 times.
        fadeInUpAnimation = new AnimationSet(false);
        fadeInUpAnimation.addAnimation(fadeIn);
        fadeInUpAnimation.addAnimation(moveUp);
        fadeInUpAnimation.setDuration(1000);
        fadeInUpAnimation.setRepeatCount(30);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        TranslateAnimation moveDown = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, TimeFormatter.dpToPx(3.0f),
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f
        );
        fadeOut.setDuration(1000);
        fadeOut.setRepeatCount(30);
        fadeOut.setRepeatMode(Animation.REVERSE);

        moveDown.setDuration(1000);
        moveDown.setRepeatCount(30);
        moveDown.setRepeatMode(Animation.REVERSE);

        fadeOutDownAnimation = new AnimationSet(false);
        fadeOutDownAnimation.addAnimation(fadeIn);
        fadeOutDownAnimation.addAnimation(moveDown);
        fadeOutDownAnimation.setDuration(1000);
        fadeOutDownAnimation.setDuration(1000);
        fadeOutDownAnimation.setRepeatCount(30);



        // from 7 days ago until 12 hours ahead
        startTime = roundUpToHour(System.currentTimeMillis() - 604800000L);
        // Both ends pass through roundUpToHour, so they are multiples of an hour; the raw span
        // between them is 7 days plus 12 hours, 180 hours.
        endTime = roundUpToHour(System.currentTimeMillis() + 43200000L);
    }


    @Override
    public int getItemCount() {
        long diff = endTime - startTime;
        // Counts whole hours between the ends; an inverted range gives zero items rather than a
        // negative count.
        long count = diff / 3600000L;
        return (int)(count >= 0 ? count : 0);
    }

    public final long getTimeAt(int position) {
        // Position 0 maps to startTime and each later position to one hour more, so position 3 is
        // startTime + 10800000.
        return startTime + (3600000 * position);
    }


    private static long roundUpToHour(long timestamp) {
        long roundedHours = timestamp / 3600000L;
        if (roundedHours % 3600000L > 0) {
            roundedHours++;
        }
        return roundedHours * 3600000L;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(new EsnTimeLineItemView(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        int itemWidth = getHourWidth();
        itemViewHolder.container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));

        EsnTimeLineItemView viewTimeLine = itemViewHolder.timelineView;
        // onDraw reads the hour and the colors back through these two fields, so they must be set
        // before the view draws.
        viewTimeLine.position = position;
        viewTimeLine.adapter = this;

        itemViewHolder.timelineView.setEntries(items);

        // Replaces the params set above, so the item's width follows the zoomed hour width. Its
        // drawn height reaches the view through setViewHeight instead.
        itemViewHolder.container.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemViewHolder.timelineView.postInvalidate();
        itemViewHolder.timelineView.setViewHeight(itemHeight);

    }

    public final int getHourWidth() {
        // Base of 4000 px per hour plus the zoom offset, so a delta of -3000 gives 1000 px; a
        // result of exactly zero becomes 1.
        int width = zoomDelta + 4000;
        return width == 0 ? 1 : width;
    }

    public final double getPixelsPerMillis() {
        // At the default 4000 px per hour this is about 0.00111 px per millisecond.
        return getHourWidth() / 3600000.0;
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private EsnTimeLineItemView timelineView;

        public ItemViewHolder(EsnTimeLineItemView viewTimeLine) {
            super(viewTimeLine);
            container = viewTimeLine;
            timelineView = viewTimeLine;
        }
    };

    public final void setZoomDelta(int delta) {
        zoomDelta = delta;
        // Rebinds every item so each one picks up the new hour width; setItemHeight does the same
        // for the height.
        notifyDataSetChanged();
    }

    public final int getZoomDelta() {
        return zoomDelta;
    }

    public final void setItemHeight(int height) {
        itemHeight = height;
        notifyDataSetChanged();
    }
}
