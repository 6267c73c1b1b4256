/*
 * Touch tool that tracks a single finger and draws a soft white dot of the brush size where it
 * rests. On lift it reports that point through the listener's onToolMove. The host must forward
 * touch events to onTouchEvent and call draw on each redraw. setBrushSize also turns on a preview
 * square with a sample dot, which stays until hideCursor.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public final class BrushAcne {

	private Context			context		= null;
	private EditorView.ToolListener	listener	= null;
	private PointF			touchPoint	= null;
	
	/**
	 * Round, anti-aliased stroke whose width is the brush size and whose edge is blurred by an
	 * eighth of it.
	 */
	private Paint	strokePaint		= new Paint();

	private boolean	cursorVisible	= false;
	private RectF	cursorBounds;
	private Paint	cursorPaint		= new Paint();	
	/**
	 * 0 when idle, 1 during a single-finger touch, 2 after a second finger lands.
	 */
	private int		touchState		= 0;
	private float   brushSize;

	public BrushAcne(Context ctx) {
		context = ctx;

		try {
			touchState = 0;
			brushSize = 70;
			strokePaint.setColor(Color.WHITE);
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(true);
			strokePaint.setStrokeWidth(brushSize);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			// The starting blur radius is 70 / 8 = 8.75.
			strokePaint.setMaskFilter(new BlurMaskFilter( brushSize / 8, BlurMaskFilter.Blur.NORMAL));

			cursorPaint.setStyle(Paint.Style.FILL);
			cursorPaint.setAntiAlias(true);
			cursorPaint.setColor(Color.parseColor("#454545"));
			// The preview square sits in the top-left corner of the canvas, and draw puts the
			// sample dot at (100, 100).
			cursorBounds = new RectF(1, 1, 200, 200);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void reset() {
		touchState = 0;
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
				canvas.drawPoint(100, 100, strokePaint);
			}
			if (touchPoint != null)
				canvas.drawPoint(touchPoint.x, touchPoint.y, strokePaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void hideCursor() {
		cursorVisible = false;
	}

	public final float getBrushSize() {
		return brushSize;
	}

	public final void setBrushSize(float size) {
		try {
			cursorVisible = true;
			brushSize = size;
			strokePaint.setStrokeWidth(brushSize);
			// The softness is an eighth of the size, so 40 gives 5. A size of 0 or less clears the
			// mask because a blur radius must be positive.
			float softness = brushSize / 8;
			if (softness > 0) {
				strokePaint.setMaskFilter(new BlurMaskFilter(softness, BlurMaskFilter.Blur.NORMAL));
			} else {
				strokePaint.setMaskFilter(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onTouchEvent(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();

			// Masking removes the pointer index bits, so multi-touch actions match the cases
			// below.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchPoint = new PointF(x, y);
				touchState = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchPoint != null) {
					// Moves update the same PointF, so the dot follows the finger.
					touchPoint.x = event.getX();
					touchPoint.y = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchPoint != null) {
					if (listener != null){
						// Only a drag that started with ACTION_DOWN and was not cut off by a
						// second finger reports its lift point.
						listener.onToolMove(x, y);
					}
				}
				touchPoint = null;
				touchState = 0;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger drops the tracked point, so the later lift reports nothing.
				touchPoint = null;
				touchState = 2;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
