/*
 * Collects a finger stroke as a smoothed path in view coordinates and draws it live. On finger up
 * it transforms the path into image space, rasterises it into a blank mask the size of the bitmap,
 * and passes the mask with colour and alpha to NativeFunc before the edit is committed. The
 * on-screen stroke width is in view pixels; applyBrush rescales it through the inverse image
 * matrix for the mask and restores it afterwards.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

/**
 * Freehand brush for the quick editor. Mode 0 paints with a soft round stroke and mode 1 draws a
 * thin pencil line. Each stroke is drawn into a mask in image coordinates and passed to NativeFunc
 * together with its color and alpha.
 */
public class QuickBrush {
	
	EditorView editor;
	
	private int mode = 0;
	private int alpha = 255;
	
	Path path = new Path();
	
	private Paint brushPaint = new Paint();
	/**
	 * Blur radius as a percent of half the stroke width.
	 */
	private int blurPercent = 30;
	
	private Paint pencilPaint = new Paint();
	private Paint circlePaint = new Paint();
	
	private int cursorSize = 60;
	private Bitmap cursorBitmap = null;
	
	private float cursorX;
	private float cursorY;
	
	private int touchState = 0;
		
	public QuickBrush(EditorView view, int newMode) {
		editor = view;
		mode = newMode;
		
		try {
			touchState = 0;
			
			brushPaint.setColor(0xFFFFFFFF);	
			brushPaint.setAntiAlias(true);
			brushPaint.setDither(true);
			brushPaint.setAlpha(alpha);
			brushPaint.setStrokeWidth(20);
			brushPaint.setStyle(Style.STROKE);
			brushPaint.setStrokeJoin(Join.ROUND);
			brushPaint.setStrokeCap(Cap.ROUND);
			
			updateBlurMask();
			
			pencilPaint.setColor(0xFF888888);	
			pencilPaint.setAntiAlias(true);
			pencilPaint.setDither(true);
			pencilPaint.setStrokeWidth(1.5f);
			pencilPaint.setStyle(Style.STROKE);
			pencilPaint.setStrokeJoin(Join.ROUND);
			pencilPaint.setStrokeCap(Cap.ROUND);
			
			circlePaint.setColor(0xFF888888);	
			circlePaint.setAntiAlias(true);
			circlePaint.setDither(true);
			circlePaint.setStrokeWidth(1.5f);
			circlePaint.setStyle(Style.STROKE);			
			
			cursorSize = EditorHelper.getCursorSize();		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateBlurMask() {
		int value = (int)brushPaint.getStrokeWidth();
		
		// The integer halving comes first: width 20 gives 10 × 30 / 100 = 3, while width 5 gives 2
		// × 30 / 100 = 0.6, which truncates to 0 and removes the filter.
		value = (int)(value / 2 * blurPercent / 100.0f);
		
		if (value > 0)
			brushPaint.setMaskFilter(new BlurMaskFilter(value, Blur.NORMAL));
		else
			brushPaint.setMaskFilter(null);
	}
	
	/**
	 * Pencil draws only the path. Brush also draws a ring the stroke's width across at the last
	 * point, plus the cursor bitmap.
	 */
	public final void draw(Canvas canvas) {
		try {
			if (!path.isEmpty()) {
				if (mode == 1) { 
					canvas.drawPath(path, pencilPaint);
				}
				else {
					canvas.drawPath(path, brushPaint);
					canvas.drawCircle(cursorX, cursorY, brushPaint.getStrokeWidth() / 2, circlePaint);
							
					if (cursorBitmap != null) {
						canvas.drawBitmap(cursorBitmap, cursorX, cursorY, null);
					}	
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void setMode(int m) {
		mode = m;
	}
	
	/**
	 * Only the paint of the current mode changes; other mode values ignore the call.
	 */
	public final void setColor(int color) {
		if (mode == 1) {
			pencilPaint.setColor(color);
		}
		else if (mode == 0) {
			brushPaint.setColor(color);
		}
	}
	
	public final void setAlpha(int value) {
		alpha = value;
		brushPaint.setAlpha(alpha);
	}
	
	public final void setCursorVisible(boolean visible) {
		cursorBitmap = visible ? EditorHelper.getBrushCursor() : null;
	}
	
	public final boolean hasCursor() {
		return cursorBitmap != null;
	}
	
	public final float getStrokeWidth() {
		return brushPaint.getStrokeWidth();
	}
	
	public final int getBlurPercent() {
		return blurPercent;
	}
	
	/**
	 * A percent of -1 keeps the current blurPercent; the blur is recomputed from the new width
	 * either way.
	 */
	public final void setBrushSize(float width, int percent) {
		try {
			brushPaint.setStrokeWidth(width);
			
			if (percent != -1) 
				blurPercent = percent;
			
			updateBlurMask();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void applyBrush(Path path) {
		try {
			// Stays -1 for a mode other than 0 or 1, in which case no path is drawn into the mask.
			int color = -1;
			
			Bitmap foreBmp = editor.getBitmap();
			
			Bitmap mask = EditorHelper.getBitmapMask(foreBmp.getWidth(), foreBmp.getHeight());
	
			int bytes = mask.getByteCount();				
			ByteBuffer buffer = ByteBuffer.allocate(bytes);		
			byte[] array = buffer.array();
			
			// Zeroing the buffer and copying it in blanks the mask before the stroke is drawn.
			for (int i = 0; i < bytes; i++)
				array[i] = 0;
			
			buffer.rewind();
			mask.copyPixelsFromBuffer(buffer);	
			
			Matrix mat = new Matrix();
			editor.getImageMatrix().invert(mat);

			// A copy is transformed so the caller's view-space path is not changed.
			Path p = new Path(path);
			p.transform(mat);

			Canvas cv = new Canvas(mask);
			
			if (mode == 1) {
				color = pencilPaint.getColor();
				// Pencil is 2.5 image pixels wide in the mask; onTouch maps the same 2.5 into view
				// pixels for display.
				pencilPaint.setStrokeWidth(2.5f);
				
				cv.drawPath(p, pencilPaint);
			}
			else if (mode == 0) {
				color = brushPaint.getColor();
				float width = brushPaint.getStrokeWidth();				
				// The width is mapped to image pixels and the blur recomputed for it, then
				// restored for display. For example, at 2× zoom width 20 becomes 10, with blur (10
				// / 2) × 30 / 100 = 1.5, truncated to 1.
				setBrushSize(mat.mapRadius(width), -1);
				
				cv.drawPath(p, brushPaint);
				
				setBrushSize(width, -1);
			}

			buffer.rewind();
			mask.copyPixelsToBuffer(buffer);
			byte[] arr = buffer.array();			
			
			NativeFunc.procQckDrawByMask(arr, color, alpha);
			
			buffer.clear();
			System.gc();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final boolean isPathEmpty() {
		return path.isEmpty();
	}
	
	public final void onTouch(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();

			// Shifts the stroke up and left to match the offset brush cursor.
			if (cursorBitmap != null) {
				x -= cursorSize;
				y -= cursorSize;
			}		
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					path.reset();		
					path.moveTo(x, y);
					
					if (mode == 1) {
						float width = editor.getImageMatrix().mapRadius(2.5f);
						pencilPaint.setStrokeWidth(width);
					}
							
					cursorX = x;
					cursorY = y;	
	                touchState = 1;
					break;
					
				case MotionEvent.ACTION_MOVE:		
					if (!path.isEmpty()) {
						float dx = Math.abs(x - cursorX);
						float dy = Math.abs(y - cursorY);
						
						// Moves under 4 px on both axes are skipped. Each kept move curves to the
						// midpoint, with the last point as control, which smooths the line.
						if (dx >= 4 || dy >= 4) {							
							path.quadTo(cursorX, cursorY, (cursorX + x) / 2, (cursorY + y) / 2);
							
							cursorX = x;
							cursorY = y;						
						}	
					}
					
					break;
					
				case MotionEvent.ACTION_UP:
					if (!path.isEmpty()) {
						// The runnable reads this shared path field, so it has to run before
						// path.reset below clears it.
						path.lineTo(x, y);

						((PhotoEditor)editor.context).runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								applyBrush(path);
								
								((PhotoEditor)editor.context).commitEdit();
							}				
						});
					}
					
					path.reset();
                    touchState = 0;
					
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger discards the stroke, so nothing is applied on the following
					// up.
					path.reset();
                    touchState = 2;
					break;
						
				default:
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();						
		}	 
	}	
}
