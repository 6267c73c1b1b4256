package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

/**
 * Skin/teeth brush (tool 21). A BrushDraw makes the stroke; each stroke is added, in image
 * coordinates, to a mask that lives from showTool (resetMask) to hideTool (releaseMask). On lift
 * the whole mask goes to NativeFunc.procBrushSkin with the brush type and EditorView.numFaces, and
 * the result is pulled from buffer 2.
 */
public final class BrushSkin {

	private EditorView	editor		= null;
	// the stroke: paint, width, hardness and the smoothed path, handed over on lift
	private BrushDraw	brush;

	// its own size preview, a 200-pixel square: the skin brush is up to 100 wide, BrushDraw's 20
	private boolean	cursorVisible	= false;
	private RectF	cursorBounds;
	private Paint	cursorPaint		= new Paint();
	private int		brushType		= 1;
	private Bitmap	maskBitmap		= null;

	public BrushSkin(EditorView view) {
		editor = view;
		brush = new BrushDraw(view.context);
		brush.getPaint().setAlpha(150);
		brush.setListener(new EditorView.ToolListener() {
			public void onPathDrawn(Path p) { applyMask(p); }
			public void onRectChanged(RectF rect, float angle, float scale) {}
			public void onToolApply() {}
			public void onToolReset() {}
			public void onToolMove(float dx, float dy) {}
		});

		// the tool panel's defaults: size step 12 and feather step 5
		setBrushWidth(60, 15);
		cursorVisible = false;

		cursorPaint.setStyle(Paint.Style.FILL);
		cursorPaint.setAntiAlias(true);
		cursorPaint.setColor(Color.parseColor("#454545"));
		cursorBounds = new RectF(1, 1, 200, 200);
	}

	public final void setBrushType(int type) {
		brushType = type;
	}

	/**
	 * Hardness 2..20 as the sliders give it: blur is width / hardness, and 20 or more is a hard
	 * edge. A negative hardness keeps the current one and does not show the preview.
	 */
	public final void setBrushWidth(float size, float hard) {
		brush.setStroke(size, hard);
		brush.hideCursor();
		if (hard >= 0)
			cursorVisible = true;
	}

	public final Paint getStrokePaint() {
		return brush.getPaint();
	}

	public final float getStrokeWidth() {
		return brush.getStrokeWidth();
	}

	public final void resetMask() {
		brush.reset();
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
		brush.reset();
		if (maskBitmap != null) {
			maskBitmap.recycle();
		}
		maskBitmap = null;
	}

	public final void draw(Canvas canvas) {
		try {
			if (cursorVisible) {
				canvas.drawRect(cursorBounds, cursorPaint);
				canvas.drawPoint(100, 100, brush.getPaint());
			}
			brush.draw(canvas);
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
			float width = brush.getStrokeWidth();
			setBrushWidth(mat.mapRadius(width), -1);
			brush.getPaint().setAlpha(255);
			new Canvas(maskBitmap).drawPath(p, brush.getPaint());
			brush.getPaint().setAlpha(150);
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
		// Any touch hides the size preview.
		cursorVisible = false;
		brush.onTouchEvent(event);
	}

}
