/*
 * Draws one hour of the timeline across its own width: a row of colored bars, two border lines,
 * and tick marks with time labels that get denser as the view gets wider. It holds no time of its
 * own. The adapter sets position and adapter when binding, and onDraw reads the hour start from
 * adapter.getTimeAt(position) and the colors from adapter.colorProvider, so the view must be bound
 * before it draws. A bottom strip twice the label text size tall holds the labels below the lower
 * border line.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawing one hour of the timeline.
 */
public class EsnTimeLineItemView extends View {

    private static final int labelPadding = TimeFormatter.dpToPx(12);

    private Paint tickPaint = new Paint();
    private int tickColor = 0xFF7A7571;
    private int tickWidth = TimeFormatter.dpToPx(1);
    private int tickLength = TimeFormatter.dpToPx(10);

    private Paint majorTickPaint = new Paint();
    private int majorTickWidth = TimeFormatter.dpToPx(2.4f);

    private Paint borderPaint = new Paint();
    private int borderWidth = TimeFormatter.dpToPx(1);
    private int borderColor = tickColor;

    private TextPaint labelPaint = new TextPaint();
    private int labelColor = 0xFF444242;
    private int labelTextSize = TimeFormatter.dpToPx(12);

    private Paint indicatorPaint = new Paint();
    private int indicatorColor = 0xFF6E9FFF;
    private int indicatorWidth = TimeFormatter.dpToPx(2);

    private Paint fillPaint = new Paint();
    private int fillColor = 0x336E9FFF;

    private RectF barRect = new RectF();
    private Paint handlePaint = new Paint();
    private int handleColor = 0xFFFABB64;
    private Paint selectionPaint = new Paint();
    private int selectionColor = 0x33FABB64;
    private float handleWidth = TimeFormatter.dpToPx(8);

    /**
     * All vertical positions in onDraw use this value rather than getHeight(), and the adapter
     * overrides it through setViewHeight.
     */
    private int viewHeight = TimeFormatter.dpToPx(536/3);

    private List entries = new ArrayList();

    {
        // Runs before each constructor body, so every paint takes the field values above once at
        // construction; changing a color field later does not update its paint.
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(tickColor);
        tickPaint.setStrokeWidth(tickWidth);

        majorTickPaint.setAntiAlias(true);
        majorTickPaint.setColor(tickColor);
        majorTickPaint.setStrokeWidth(majorTickWidth);

        labelPaint.setAntiAlias(true);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(labelTextSize);

        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStrokeWidth(indicatorWidth);
        indicatorPaint.setColor(indicatorColor);

        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        handlePaint.setColor(handleColor);
        handlePaint.setAntiAlias(true);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(handleWidth);
        selectionPaint.setColor(selectionColor);
        selectionPaint.setAntiAlias(true);
    }

    EsnTimeLineAdapter adapter = null;
    /**
     * Adapter position of the hour this view draws, turned into a time through adapter.getTimeAt.
     */
    int position = 0;

    public EsnTimeLineItemView(Context context) {
        this(context, null);
    }

    public EsnTimeLineItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EsnTimeLineItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Copies the given entries into the view's own list, so later changes to the caller's list are
     * not seen. postInvalidate queues the redraw and may be called off the UI thread.
     */
    public final void setEntries(List entries) {

        this.entries.clear();
        this.entries.addAll(entries);
        postInvalidate();
    }

    public final void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float timeLineWidth = getWidth();
        float timeLineHeight = getHeight();

        float timePerPixel;
        long time = this.adapter.getTimeAt(position);
        int timeMillis;
        // Chooses the bar size. Above 3600 px each bar spans one second and timePerPixel is pixels
        // per bar; otherwise each bar is one pixel wide and timeMillis is the time it covers. For
        // example, 4000 px gives 3600 bars of about 1.11 px, while 1000 px gives 1000 bars of 3600
        // ms.
        if (timeLineWidth > 3600.0f) {
            timePerPixel = timeLineWidth / 3600.0f;
            timeMillis = 1000;
        } else {
            timePerPixel = 1;
            timeMillis = (int)(3600000.0f / timeLineWidth);
        }

        // Starts as white, matching the -1 fallback, so setColor runs only when a bar's color
        // differs from the one before it.
        int fillColor = Color.WHITE;
        fillPaint.setColor(Color.WHITE);
        for (float pixel = 0; pixel < timeLineWidth; pixel += timePerPixel) {
            // Passes the bar's duration to the provider in whole seconds, at least 1, so 3600 ms
            // becomes 3.
            int seconds = timeMillis / 1000;
            if (seconds <= 0) seconds = 1;

            int color = -1;
            if (adapter.colorProvider != null) {
                color = adapter.colorProvider.getTimeColor(time, seconds);
            }
            if (color != fillColor) {
                fillColor = color;
                fillPaint.setColor(fillColor);
            }
            // Bars run from the top edge down to the lower border line, leaving a strip twice
            // labelTextSize tall for labels. borderWidth / 2 is integer division, so 3 px gives 1.
            barRect.set(pixel, 0, pixel + timePerPixel, viewHeight - (labelTextSize << 1) - borderWidth / 2);
            canvas.drawRect(barRect, fillPaint);
            // Advances the time in step with pixel, so bar n covers getTimeAt(position) + n *
            // timeMillis.
            time += timeMillis;
        }

        // draw the main horizontal lines
        float lineLeft = 0;
        float lineRight = getWidth();
        canvas.drawLine(lineLeft, borderWidth / 2, lineRight, borderWidth / 2, borderPaint);
        // The lower line sits at the same y as the bottom edge of the bars.
        canvas.drawLine(lineLeft, viewHeight - (labelTextSize << 1) - borderWidth / 2, lineRight, viewHeight - (labelTextSize << 1) - borderWidth / 2, borderPaint);

        // draw one tick and one label per 10 minutes
        int tickTimeMillis = 10 * 60000;
        float usedViewWidth = getWidth() - 0;
        // 3600000 / 600000 gives 6 ticks per hour, so at 4000 px the ticks are about 666.7 px
        // apart.
        float tickWidth = usedViewWidth / (float)(3600000 / tickTimeMillis);
        // Milliseconds since midnight UTC at the start of the hour, since epoch days begin at UTC
        // midnight; the labels are formatted from this value.
        long startTime = this.adapter.getTimeAt(position) % 86400000L;

        float tickPosition = 0;
        for (int i = 0; i < 3600000 / tickTimeMillis; i++, tickPosition += tickWidth) {
            // longer ticks at the full hour and at 30 min
            boolean major = i == 0 || i == 3;
            // The hour tick is twice tickLength and uses the wider major paint, the 30-minute tick
            // is 1.5 times, and the rest are plain, so 30 px gives 60, 45 and 30.
            int tickLength2 = !major ? tickLength : (i == 0 ? tickLength << 1 : tickLength + (tickLength / 2));
            Paint paint = major && i == 0 ? majorTickPaint : tickPaint;
            // Each tick is drawn twice: down from the top edge and up from just above the label
            // strip.
            canvas.drawLine(tickPosition, 0, tickPosition, tickLength2, paint);
            canvas.drawLine(tickPosition, viewHeight - (labelTextSize << 1) - borderWidth, tickPosition, viewHeight - tickLength2 - (labelTextSize << 1) - borderWidth, paint);

            // label at the full hour, at 30 min if wide enough, or every tick if there's enough space
            if (i == 0 || (i == 3 && getWidth() > 160) || tickWidth > 100) {
                // With tickWidth over 100, which means a view wider than 600 px, every 10-minute
                // tick gets a label.
                long time2 = startTime + i * tickTimeMillis;
                String text = TimeFormatter.formatMinuteLabel(time2);
                // The text baseline sits one text size above the bottom, inside the label strip,
                // with the text starting at the tick.
                canvas.drawText(text, tickPosition, viewHeight - labelTextSize, labelPaint);
            }

            // draw one tick and one label per minute if there's enough space
             if (tickWidth > 100) {
                long startTime2 = startTime + i * tickTimeMillis;
                int tickTimeMillis2 = tickTimeMillis / 10;
                float tickWidth2 = tickWidth / 10;

                float tickPosition2 = tickPosition;
                // Splits each 10-minute step into ten 1-minute ticks; the fifth, at 5 minutes, is
                // full tickLength and the others are half.
                for (int j = 0; j < 10; j++, tickPosition2 += tickWidth2) {
                    int tickLength3;
                    Paint paint2 = tickPaint;
                    if (j == 5) {
                        tickLength3 = tickLength;
                    } else {
                        tickLength3 = tickLength / 2;
                    }
                    canvas.drawLine(tickPosition2, 0, tickPosition2, tickLength3, paint2);
                    canvas.drawLine(tickPosition2, viewHeight - (labelTextSize << 1) - borderWidth, tickPosition2, viewHeight - tickLength3 - (labelTextSize << 1) - borderWidth, paint2);

                    // Labels the 5-minute tick once tickWidth passes 240 (a view over 1440 px) and
                    // every minute tick past 700 (over 4200 px), so the default 4000 px labels
                    // only the 5-minute mark.
                    if ((j == 5 && tickWidth > 240) || tickWidth > 700) {
                        long time3 = startTime2 + j * tickTimeMillis2;
                        String text = TimeFormatter.formatMinuteLabel(time3);
                        canvas.drawText(text, tickPosition2, viewHeight - labelTextSize, labelPaint);
                    }

                    // draw twelve finer ticks per minute if there's enough space
                    if (tickWidth2 > 100) {
                        long startTime3 = startTime2 + j * tickTimeMillis2;
                        int tickTimeMillis3 = 1000;
                        float tickWidth3 = tickWidth2 / 12;

                        float tickPosition3 = tickPosition2;
                        // This level appears only when a minute is over 100 px wide, a view over
                        // 6000 px. It draws twelve ticks per minute: the middle one, i2 == 6, is
                        // half tickLength and the rest are a quarter.
                        for (int i2 = 0; i2 < 60 / 5; i2++, tickPosition3 += tickWidth3) {
                            Paint paint3 = tickPaint;
                            int tickLength4;

                                if (i2 == 60 / 10) {
                                    tickLength4 = tickLength / 2;
                                } else {
                                    tickLength4 = tickLength / 4;
                                }

                                canvas.drawLine(tickPosition3, 0, tickPosition3, tickLength4, paint3);
                                canvas.drawLine(tickPosition3, viewHeight - (labelTextSize << 1) - borderWidth, tickPosition3, viewHeight - tickLength4 - (labelTextSize << 1) - borderWidth, paint3);


                            // label with seconds if there's enough space
                            if ((i2 == 60 / 10 && tickWidth2 > 240) || tickWidth2 > 700) {
                                // Labels the middle tick once a minute is over 240 px wide, and
                                // every tick past 700 px.
                                long time6 = startTime3 + i2 * tickTimeMillis3;
                                String text = TimeFormatter.formatSecondLabel(time6);
                                canvas.drawText(text, tickPosition3, viewHeight - labelTextSize, labelPaint);
                            }
                        }
                    }
                }
            }
        }
    }

}
