/*
 * Freehand drawing tool that builds a smoothed Path from a single-finger drag, draws it live with
 * strokePaint and hands the finished path to the listener's onPathDrawn on lift. setStroke and
 * setColor change the shared Paint, and getPaint returns that same object, so changes made through
 * it also affect the live stroke. A preview square with a sample dot appears after setStroke with
 * a hardness of 0 or more, and it is hidden by hideCursor or any touch.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

public final class BrushDraw {

	private Context			context		= null;
	private EditorView.ToolListener	listener	= null;
	/**
	 * The stroke in progress, non-null only between ACTION_DOWN and lift or a second finger.
	 */
	private Path			path		= null;
	private Paint	strokePaint		= new Paint();

	private boolean	cursorVisible	= false;
	private RectF	cursorBounds;
	private Paint	cursorPaint		= new Paint();	
	private int		touchState		= 0;
	private float   strokeWidth;
	private float	hardness;
	/**
	 * End point of the last segment added. Moves are measured from here and it acts as the next
	 * curve's control point.
	 */
	private float	lastX;
	private float	lastY;

	public BrushDraw(Context ctx) {
		context = ctx;

		try {
			touchState = 0;
			strokeWidth = 5;
			hardness = 0;
			strokePaint.setColor(Color.WHITE);
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(true);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);

			cursorPaint.setStyle(Paint.Style.FILL);
			cursorPaint.setAntiAlias(true);
			cursorPaint.setColor(Color.parseColor("#454545"));
			cursorBounds = new RectF(1, 1, 100, 100);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void reset() {
		touchState = 0;
		// Drops any unfinished stroke without notifying the listener.
		path = null;
	}

	public static void onEnd() {
	}

	public final void setListener(EditorView.ToolListener lis) {
		listener = lis;
	}

	public final void draw(Canvas canvas) {
		try {
			if (cursorVisible) {
				canvas.drawRect(cursorBounds, cursorPaint);
				// Sample dot drawn inside the 1 to 100 preview square.
				canvas.drawPoint(50, 50, strokePaint);
			}
			if (path != null)
				canvas.drawPath(path, strokePaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Paint getPaint() {
		return strokePaint;
	}

	public final float getStrokeWidth() {
		return strokeWidth;
	}

	public final void hideCursor() {
		cursorVisible = false;
	}

	/**
	 * A negative hardness keeps the current one and does not show the preview. Blur is width /
	 * hardness for hardness above 0 and below 20: width 20 with hardness 4 gives 5. Hardness of 0,
	 * or 20 and above, draws hard edges.
	 */
	public final void setStroke(float width, float newHardness) {
		try {
			if (newHardness >= 0) {
				cursorVisible = true;
			}
			strokeWidth = width;
			if (newHardness >= 0) {
				hardness = newHardness;
			}
			strokePaint.setStrokeWidth(strokeWidth);
			if ((hardness > 0) && (hardness < 20)) {
				float blur = strokeWidth / hardness;
				if (blur > 0) {
					strokePaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
				} else {
					strokePaint.setMaskFilter(null);
				}
			} else {
				strokePaint.setMaskFilter(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setColor(int color) {
		// Clearing the shader makes the plain color take effect even if a shader was set through
		// getPaint.
		strokePaint.setColor(color);
		strokePaint.setShader(null);
	}

	public final void onTouchEvent(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			// Any touch hides the preview square.
			cursorVisible = false;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				path = new Path();
				path.moveTo(x, y);
				lastX = x;
				lastY = y;
				touchState = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (path != null) {
					float deltaX = Math.abs(x - lastX);
					float deltaY = Math.abs(y - lastY);
					// Moves under 4 pixels on both axes are skipped. A larger move adds a curve
					// with the previous point as control, ending at the midpoint. For example,
					// last (10,10) and now (20,14) gives control (10,10) and end (15,12), which
					// smooths the corners.
					if (deltaX >= 4 || deltaY >= 4) {
						path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
						lastX = x;
						lastY = y;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (path != null) {
					// Joins the last midpoint to the lift point so the stroke ends where the
					// finger left.
					path.lineTo(x, y);
					if (listener != null){
						// The listener receives this Path object. The field is cleared next, so
						// the tool stops drawing it itself.
						listener.onPathDrawn(path);
					}
				}
				path = null;
				touchState = 0;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger abandons the stroke without calling the listener.
				path = null;
				touchState = 2;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
