package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Sample dab for the quick tool dialogs: a round brush of the given size, with its edge softened
 * by feather (percent of the radius, as QuickMask and QuickBrush blur it). Mode 2 is the colour
 * brush, which paints in the colour and opacity set here; the other modes paint white.
 */
public class BrushPreview extends View {

	private int mode = 0;
	private int brushSize = 60;
	private int feather = 0;
	private int color = Color.WHITE;
	private int opacity = 255;

	private Paint bgPaint = new Paint();
	private Paint brushPaint = new Paint();

	public BrushPreview(Context context) {
		super(context);

		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.parseColor("#454545"));

		brushPaint.setAntiAlias(true);
		brushPaint.setDither(true);
		brushPaint.setStyle(Paint.Style.STROKE);
		brushPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public final void setMode(int newMode) {
		mode = newMode;
		invalidate();
	}

	// Set brush size and feather (-1 keeps the current feather)
	public final void setBrush(int size, int newFeather) {
		brushSize = size;
		if (newFeather != -1) {
			feather = newFeather;
		}
		invalidate();
	}

	// Hardness 0..100 is the reverse of feather, as in QuickHeal
	public final void setHardness(int hardness) {
		feather = 100 - hardness;
		invalidate();
	}

	public final void setColor(int newColor) {
		color = newColor;
		invalidate();
	}

	public final int getColor() {
		return color;
	}

	public final void setOpacity(int value) {
		opacity = value;
		invalidate();
	}

	public final int getOpacity() {
		return opacity;
	}

	@Override protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);

		if (mode == 2) {
			brushPaint.setColor(color);
			brushPaint.setAlpha(opacity);
		} else {
			brushPaint.setColor(Color.WHITE);
		}

		brushPaint.setStrokeWidth(brushSize);
		int radius = (int)((brushSize / 2) * feather / 100.0f);
		brushPaint.setMaskFilter(radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null);

		canvas.drawPoint(getWidth() / 2.0f, getHeight() / 2.0f, brushPaint);
	}
}
