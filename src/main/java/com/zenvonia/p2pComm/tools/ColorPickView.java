package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvonia.BaseESNApp.StyleableAttrs;
import com.zenvonia.myp2pcam.R;

/**
 * An object where we can drag around a pointer and get a color hue based on the position of that pointer
 */
public class ColorPickView extends View {

	/**
	 * The callback when observing this ColorPickView
	 */
	public interface ColorListener {
		/**
		 * The callback which is triggered by this class to create a color message
		 * the color would be an integer with every part of ARGB denoted as unsigned 8 bits
		 * @param color the equivalent value of the pixel touched by the pointer
		 */
		public void onColorPicked(int color);
	}

	public ColorPickView(Context context) {
		super(context);
	}

	public ColorPickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		readAttributes(attrs);
	}

	public ColorPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		readAttributes(attrs);
	}

	/**
	 * Sets listener to this color pick view class whenever a color is picked
	 * @param listener the callback to get a color should it be touched by the pointer
	 */
	public final void setListener(ColorListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the two attribute constructors call this. It sizes the palette as a square of side 2 *
	 * radius (radius 100 gives 200x200) and starts the pointer at the center.
	 */
	private void readAttributes(AttributeSet attrs) {
		// indices 0..2 are the declared attributes: radius, pointer radius and pointer color
		final TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.COLOR_PICK_VIEW);
		try {
			radius = ta.getDimensionPixelOffset(0, 100);
			pointerRadius = ta.getDimensionPixelOffset(1, 10);
			pickColor = ta.getColor(2, Color.WHITE);
		} finally {
			ta.recycle();
		}

		// get Bitmap to paint and create pointers
		colorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor);
		// The bitmap is scaled without filtering, so getPixel returns unblended palette colors.
		// Its size must match the measured view size.
		colorBitmap = Bitmap.createScaledBitmap(colorBitmap, radius << 1, radius << 1, false);
		center = new Point(radius, radius);
		pointer = new Point(center);

		// create paint and brush
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		pointerPaint = new Paint();
		pointerPaint.setColor(pickColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// paint the color palette and draw the pointer
		canvas.drawBitmap(colorBitmap, 0, 0, bitmapPaint);
		canvas.drawCircle(pointer.x, pointer.y, pointerRadius, pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// once generated a new position of the pointer, ask the colorBitmap for the pixel at this position
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// user has touched the pointer on a palette
				distance = distance(event.getX(), event.getY(), center.x, center.y);
				// The whole pointer circle must stay inside the palette, so its center may be at
				// most radius - pointerRadius away (100 - 10 = 90). A press beyond that returns
				// early without invalidate.
				if (distance <= radius - pointerRadius) {
					;
				} else {
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// getting the length of two dots
				distance = distance(event.getX(), event.getY(), center.x, center.y);
				// if user is using the pointer on the palette
				if (distance <= radius - pointerRadius) {
					// Coordinates are truncated to int so they can be used directly as pixel
					// indices for getPixel.
					pointer.set((int)event.getX(), (int)event.getY());
				}
				else {
					// find position for a new pointer
					pointer = getNewPosition(center,
							                 (int) event.getX(), (int) event.getY(),
							                 radius - pointerRadius);
				}
				// lookup for new pixel position and get the pixel color
				listener.onColorPicked(colorBitmap.getPixel(
						pointer.x,
						pointer.y));

				break;
			default:
				break;
		}
		invalidate();

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view always asks for exactly the palette size and ignores the parent's measure
		// specs.
		setMeasuredDimension(radius << 1, radius << 1);
	}

	/**
	 * Moves the touch onto the circle of the given radius around center, keeping its direction.
	 * acos only yields 0..π, so a touch above the center (smaller y) negates the angle. A touch
	 * straight above gives -π/2 and the point (center.x, center.y - radius).
	 */
	private static Point getNewPosition(Point center, int x, int y, int radius) {
		final Point touch = new Point(x, y);

		float cosA = ((float)(touch.x - center.x)) / (float) Math.sqrt(
				(float)(touch.x - center.x) * (touch.x - center.x) + (float)(touch.y - center.y) * (touch.y - center.y));
		int sign = 1;
		if (touch.y < center.y) sign = -1;
		final float angle = sign * (float) Math.acos(cosA);

		// cosA and sign are reused here to hold the resulting x and y.
		cosA = center.x + (int) (radius * Math.cos(angle));
		sign = center.y + (int) (radius * Math.sin(angle));
		return new Point((int) cosA, sign);
	}

	/**
	 * The result is truncated to whole pixels: points 3 and 4 apart give 5, and 4.9 gives 4.
	 */
	private static int distance(float x1, float y1, float x2, float y2) {
		return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	private Context context;
	private ColorListener listener;
	private Bitmap colorBitmap;
	private Paint bitmapPaint;
	private Paint pointerPaint;
	private Point center, pointer;
	private int pickColor, radius, pointerRadius, distance;
}
