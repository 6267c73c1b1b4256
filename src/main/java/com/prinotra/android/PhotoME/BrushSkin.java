package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

/**
 * Skin/teeth brush (tool 21). Each stroke is added, in image coordinates, to a mask that lives
 * from showTool (resetMask) to hideTool (releaseMask). On lift the whole mask goes to
 * NativeFunc.procBrushSkin with the brush type and EditorView.numFaces, and the result is pulled
 * from buffer 2.
 */
public final class BrushSkin {

	private EditorView		editor		= null;
	private Path			path		= null;
	private Paint	strokePaint		= new Paint();

	private boolean	cursorVisible	= false;
	private RectF	cursorBounds;
	private Paint	cursorPaint		= new Paint();
	private int		touchState		= 0;
	private float   strokeWidth;
	private float	hardness;
	private float	lastX;
	private float	lastY;
	private int		brushType		= 1;
	private Bitmap	maskBitmap		= null;

	public BrushSkin(EditorView view) {
		editor = view;

		try {
			touchState = 0;
			strokePaint.setColor(Color.WHITE);
			strokePaint.setAlpha(150);
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			// the tool panel's defaults: size step 12 and feather step 5
			setBrushWidth(60, 15);
			cursorVisible = false;

			cursorPaint.setStyle(Paint.Style.FILL);
			cursorPaint.setAntiAlias(true);
			cursorPaint.setColor(Color.parseColor("#454545"));
			cursorBounds = new RectF(1, 1, 200, 200);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setBrushType(int type) {
		brushType = type;
	}

	/**
	 * Hardness 2..20 as the sliders give it: blur is width / hardness, and 20 or more is a hard
	 * edge. A negative hardness keeps the current one and does not show the preview.
	 */
	public final void setBrushWidth(float size, float hard) {
		try {
			if (hard >= 0) {
				cursorVisible = true;
				hardness = hard;
			}
			strokeWidth = size;
			strokePaint.setStrokeWidth(strokeWidth);
			if (hardness > 0 && hardness < 20) {
				strokePaint.setMaskFilter(new BlurMaskFilter(strokeWidth / hardness, BlurMaskFilter.Blur.NORMAL));
			} else {
				strokePaint.setMaskFilter(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Paint getStrokePaint() {
		return strokePaint;
	}

	public final float getStrokeWidth() {
		return strokeWidth;
	}

	public final void resetMask() {
		touchState = 0;
		path = null;
		cursorVisible = false;

		try {
			Bitmap bitmap = editor.getBitmap();
			if (maskBitmap == null || maskBitmap.getWidth() != bitmap.getWidth() || maskBitmap.getHeight() != bitmap.getHeight()) {
				releaseMask();
				maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
			}
			maskBitmap.eraseColor(Color.TRANSPARENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void releaseMask() {
		path = null;
		if (maskBitmap != null) {
			maskBitmap.recycle();
		}
		maskBitmap = null;
	}

	public final void draw(Canvas canvas) {
		try {
			if (cursorVisible) {
				canvas.drawRect(cursorBounds, cursorPaint);
				canvas.drawPoint(100, 100, strokePaint);
			}
			if (path != null)
				canvas.drawPath(path, strokePaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// adds the stroke to the mask in image coordinates and applies the whole mask
	private void applyMask(Path stroke) {
		try {
			if (maskBitmap == null)
				resetMask();

			Matrix mat = new Matrix();
			editor.getDisplayMatrix().invert(mat);
			Path p = new Path(stroke);
			p.transform(mat);

			// the width is mapped to image pixels for this draw only
			float width = strokeWidth;
			setBrushWidth(mat.mapRadius(width), -1);
			strokePaint.setAlpha(255);
			new Canvas(maskBitmap).drawPath(p, strokePaint);
			strokePaint.setAlpha(150);
			setBrushWidth(width, -1);

			ByteBuffer buffer = ByteBuffer.allocate(maskBitmap.getByteCount());
			maskBitmap.copyPixelsToBuffer(buffer);

			NativeFunc.procBrushSkin(buffer.array(), brushType, EditorView.numFaces);

			((PhotoEditor)editor.context).pullPixelsFromNative(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void handleTouch(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			// Any touch hides the size preview.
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
					if (Math.abs(x - lastX) >= 4 || Math.abs(y - lastY) >= 4) {
						path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
						lastX = x;
						lastY = y;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (path != null) {
					path.lineTo(x, y);
					applyMask(path);
				}
				path = null;
				touchState = 0;
				break;
			// A second finger discards the stroke.
			case MotionEvent.ACTION_POINTER_DOWN:
				path = null;
				touchState = 2;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
