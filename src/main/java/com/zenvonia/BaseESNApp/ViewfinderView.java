/*
 * Draws a barcode-scanning overlay around the framing rectangle that CameraManager supplies.
 * Everything outside the rectangle is masked. Inside it, the view draws either a captured result
 * bitmap or a frame with a pulsing laser line and dots for candidate points. Points added through
 * addPossibleResult are drawn at full strength for one frame, then at half alpha and a smaller
 * radius for the next, and are then dropped. While no result bitmap is set, each draw schedules a
 * redraw of the frame area 100 ms later, and this drives the animation. Setting or clearing the
 * bitmap invalidates the view, so the mode switches on the next draw.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public final class ViewfinderView extends View {
  /**
   * The laser alpha steps through these values, one step per draw. With eight steps and a 100 ms
   * redraw, one pulse takes about 0.8 s.
   */
  private static final int[] scannerAlphas = { 0, 64, 128, 192, 255, 192, 128, 64 };
  private final Paint paint;
  private Bitmap resultBitmap;
  private final int maskColor;
  private final int resultColor;
  private final int frameColor;
  private final int laserColor;
  private final int possibleResultColor;
  private int scannerIndex;
  /**
   * Points collected since the last draw. The set is swapped for a new empty one each time it is
   * drawn.
   */
  private Collection possibleResults;
  /**
   * Points drawn on the previous frame, redrawn once more in faded form. It is null when the
   * previous frame had no points.
   */
  private Collection lastPossibleResults;
  
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    paint = new Paint();
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.viewfinder_mask);
    resultColor = resources.getColor(R.color.result_view);
    frameColor = resources.getColor(R.color.viewfinder_frame);
    laserColor = resources.getColor(R.color.viewfinder_laser);
    possibleResultColor = resources.getColor(R.color.possible_result_points);
    scannerIndex = 0;
    possibleResults = new HashSet(5);
  }


  @Override
  public final void onDraw(Canvas canvas) {
      Rect frame = CameraManager.get().getFramingRect();
      int width;
      int height;

      // With no framing rect nothing is drawn and no redraw is scheduled, so the animation stops
      // until something else invalidates the view.
      if (frame == null) {
          return;
      }
      width = canvas.getWidth();
      height = canvas.getHeight();

      if (resultBitmap != null) {
          paint.setColor(this.resultColor);
      } else {
          paint.setColor(this.maskColor);
      }

      // The four strips cover the areas above, left of, right of and below the frame. The +1
      // offsets keep the frame's right and bottom edge pixels inside the unmasked area.
      canvas.drawRect(0, 0, width, frame.top, paint);
      canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
      canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
      canvas.drawRect(0, frame.bottom + 1, width, height, paint);

     if (resultBitmap != null) {
          // Draw the opaque result bitmap over the scanning rectangle
          paint.setAlpha(255);
          canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
     } else {
          // Draw the frame and a "laser scanner" line through the middle to show decoding is active
          paint.setColor(frameColor);
          canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
          canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
          canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
          canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

          paint.setColor(laserColor);
          paint.setAlpha(scannerAlphas[scannerIndex]);
          // Wraps the index, e.g. after 7 comes 0.
          scannerIndex = (scannerIndex + 1) % scannerAlphas.length;
          // e.g. top 100 and height 200 give middle 200, so the line spans rows 199 to 201.
          int middle = frame.height() / 2 + frame.top;
          canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

          Collection currentPossible = possibleResults;
          Collection lastPossible = lastPossibleResults;
          if (currentPossible.isEmpty()) {
              lastPossibleResults = null;
          } else {
              // A new set is swapped in before drawing, so points added after this draw go to the
              // next frame. The set drawn here becomes next frame's faded set.
              possibleResults = new HashSet(5);
              lastPossibleResults = currentPossible;
              paint.setAlpha(255);
              paint.setColor(possibleResultColor);
              Iterator iterator = currentPossible.iterator();
              ResultPoint point;
              while (iterator.hasNext()) {
                  point = (ResultPoint) iterator.next();
                  canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0F, paint);
              }
          }
          if (lastPossible != null) {
              paint.setAlpha(127);
              paint.setColor(possibleResultColor);
              Iterator iterator = lastPossible.iterator();
              ResultPoint point;
              while (iterator.hasNext()) {
                  point = (ResultPoint) iterator.next();
                  canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0F, paint);
              }
          }

          // Request another update at the animation interval, only repainting the framing area
          postInvalidateDelayed(100L, frame.left, frame.top, frame.right, frame.bottom);
     }
  }

	  public final void clearResultBitmap() {
	    resultBitmap = null;
	    invalidate();
	  }
	  
	  public final void setResultBitmap(Bitmap bitmap) {
		    resultBitmap = bitmap;
		    invalidate();
	  }

	  public final void addPossibleResult(ResultPoint point) {
		    // Does not invalidate, so the point first appears on the next scheduled animation
		    // redraw.
		    possibleResults.add(point);
	  }

	
	}
