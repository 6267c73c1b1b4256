/*
 * Paints a freehand mask stroke on screen and applies it to the image through native code, either
 * erasing (mode 0) or applying an effect (modes 1 to 3). handleTouchEvent builds strokePath in
 * screen coordinates, and draw previews it as a translucent stroke. On release, applyMask redraws
 * the path at image scale into a full-size mask bitmap and passes its bytes to NativeFunc. Erasing
 * runs synchronously and commits at once; effects run in an AsyncTask behind a loading dialog and
 * commit when done.
 */
package com.prinotra.android.PhotoME;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class QuickMask {
	
	// Mask edit mode: 0 erases, 1 to 3 apply effects
	private int mode = 0;
	Path strokePath = new Path();
	private Paint strokePaint = new Paint();
	/**
	 * Softness as a percentage of half the stroke width; updateSoftness turns it into a blur
	 * radius.
	 */
	private float feather = 8;
	private Paint cursorPaint = new Paint();
	/**
	 * Subtracted from both touch coordinates while the cursor bitmap is shown, moving the brush
	 * point off the finger.
	 */
	private int cursorSize = 60;
	private Bitmap brushCursorBitmap = null;
	private EditorView editorView;
	private float lastX, lastY;
	/**
	 * 0 is idle, 1 is stroking, and 2 follows a second finger, which empties the path.
	 */
	private int touchState = 0;
	private Dialog loadingDialog = null;

	public QuickMask(EditorView editorView, int mode) {
		this.editorView = editorView;
		this.mode = mode;
		
		try {
			// Initialize variables
			touchState = 0;
			
			// Initialize stroke
			updateStrokeColor();
			
			// Erasing starts hard-edged at 60 pixels; effects start soft at 100 pixels, where
			// updateSoftness gives a blur of 50*40/100 = 20.
			if(this.mode == 0) {
				feather = 0;
			} else {
				feather = 40;
			}
			
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(true);
			// Alpha 150 keeps the on-screen preview see-through; applyMask raises it to 255 only
			// while drawing the real mask.
			strokePaint.setAlpha(150);
			strokePaint.setStrokeWidth((mode == 0)?(60f):(100f));
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			
			// Update soft
			updateSoftness();
			
			// Initialize cursor paint
			cursorPaint.setColor(Color.GRAY);
			cursorPaint.setAntiAlias(true);
			cursorPaint.setStrokeWidth(1.5f);
			cursorPaint.setStyle(Paint.Style.STROKE);
			
			cursorSize = EditorHelper.getCursorSize();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Update soft
	private void updateSoftness() {
		// Integer division halves first: width 61 with feather 8 gives 30*8/100 = 2.4, truncated
		// to 2. A radius of 0 removes the blur, since BlurMaskFilter needs a positive radius.
		int strokeWidth = (int)strokePaint.getStrokeWidth();
		int radius = (int)((strokeWidth / 2) * feather / 100.0f);
		if(radius > 0) {
			strokePaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		} else {
			strokePaint.setMaskFilter(null);
		}
	}

	// Draw mask path
	public final void draw(Canvas canvas) {
		try {
			if(strokePath.isEmpty() == false) {
				canvas.drawPath(strokePath, strokePaint);
				
				// Draw cursor ring
				if(mode == 0) {
					// Only erase mode shows the outline ring at the brush tip.
					canvas.drawCircle(lastX, lastY, strokePaint.getStrokeWidth() / 2, cursorPaint);
				}
				
				if(brushCursorBitmap != null) {
					canvas.drawBitmap(brushCursorBitmap, lastX, lastY, null);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void updateStrokeColor() {
		if(mode == 0) {
			strokePaint.setColor(Color.WHITE);
		} else {
			strokePaint.setColor(Color.parseColor("#e2e2e2"));
		}
		// setColor replaces the alpha too, so the preview alpha is set again afterwards.
		strokePaint.setAlpha(150);
	}
	
	// Set mask edit mode
	public final void setMode(int mode) {
		this.mode = mode;
		
		// Only the colour follows the mode; the width and feather from the constructor stay.
		updateStrokeColor();
	}
	
	// Set cursor visible
	public final void setCursorVisible(boolean on) {
		brushCursorBitmap = (on)?(EditorHelper.getBrushCursor()):(null);
	}
	
	public final boolean isCursorVisible() {
		return brushCursorBitmap != null;
	}
	
	// Get brush size
	public final float getBrushSize() {
		return strokePaint.getStrokeWidth();
	}
	
	// Get brush feather
	public final float getFeather() {
		return feather;
	}
	
	// Set brush size and feather (-1 keeps the current feather)
	public final void setBrush(float brushSize, float brushFeather) {
		try {
			strokePaint.setStrokeWidth(brushSize);
			
			// -1 is the sentinel that keeps the current feather.
			if(brushFeather != -1f) {
				feather = brushFeather;
			}
			
			// Update soft
			updateSoftness();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Apply mask
	public final void applyMask(final Path path) {
		try {
			Bitmap bitmap = editorView.getBitmap();
			Bitmap bitmapMask = EditorHelper.getBitmapMask(bitmap.getWidth(), bitmap.getHeight());
			
			// Build buffer for bitmap pixels, and fill with 0s
			int len = bitmapMask.getByteCount();
			final ByteBuffer buffer = ByteBuffer.allocate(len);
			byte[] array = buffer.array();
			for(int i = 0; i < len; ++i) {
				array[i] = (byte)0;
			}
			
			// Clear mask bitmap with the zeroed buffer
			buffer.rewind();
			// copyPixelsFromBuffer reads from the buffer's position, hence the rewind before it;
			// the zeroed bytes leave the mask fully transparent whatever the bitmap held.
			bitmapMask.copyPixelsFromBuffer(buffer);
			
			// Calculate alpha mask
			Matrix matInv = new Matrix();
			editorView.getImageMatrix().invert(matInv);
			
			float strokeWidth = strokePaint.getStrokeWidth(); 
			// The brush is scaled to image pixels for this draw, and setBrush also rescales the
			// blur: a 100-pixel stroke at 2x zoom paints 50 image pixels with a 25*40/100 = 10
			// pixel blur.
			setBrush(matInv.mapRadius(strokeWidth), -1);
			
			// Map path from screen to canvas
			final Path maskPath = new Path(path);
			maskPath.transform(matInv);
			
			Canvas canvas = new Canvas(bitmapMask);
			strokePaint.setAlpha(255);
			canvas.drawPath(maskPath, strokePaint);
			
			// Restores the screen width and preview alpha so later previews look as before.
			setBrush(strokeWidth, -1);
			strokePaint.setAlpha(150);
			
			// Read mask pixels back into buffer
			buffer.rewind();
			bitmapMask.copyPixelsToBuffer(buffer);
			
			// The backing array now holds the mask in the bitmap's own pixel layout, zero wherever
			// the path did not paint.
			final byte[] maskBytes = buffer.array();
			
			// Use native lib
			if(mode == 0) {
				// Erasing runs on the calling thread and commits right away.
				NativeFunc.procQckEraseByMask(maskBytes);
				((PhotoEditor)editorView.context).commitEdit();
				
				// Release buffer
				buffer.clear();
				System.gc();
			} else {
				// Use async task
				AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
					
					@Override
					protected final Boolean doInBackground(Void... args) {
						// All three modes make the same call with the mode as argument; any other
						// value does nothing but still returns true.
						if(mode == 1) {
							NativeFunc.procQckEffectByMask(maskBytes, mode);
						} else if(mode == 2) {
							NativeFunc.procQckEffectByMask(maskBytes, mode);
						} else if(mode == 3) {
							NativeFunc.procQckEffectByMask(maskBytes, mode);
						}
						
						return true;
					}
					
					@Override
					protected final void onPreExecute() {
						super.onPreExecute();
						
						// Show notice dialog
						showLoadingDialog();
					}
					
					@Override
					protected final void onPostExecute(Boolean ret) {
						super.onPostExecute(ret);
						
						// Close notice dialog
						hideLoadingDialog();
						
						// Release buffer
						buffer.clear();
						System.gc();
						
						((PhotoEditor)editorView.context).commitEdit();
					}
				};
				task.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final boolean isPathEmpty() {
		return strokePath.isEmpty();
	}
	
	// Handle touch event
	public final void handleTouchEvent(MotionEvent event) {
		try {
            float ex = event.getX();
            float ey = event.getY();
            
            if(brushCursorBitmap != null) {
            	ex -= cursorSize;
            	ey -= cursorSize;
            }
            
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
            	case MotionEvent.ACTION_DOWN: {
	            	strokePath.reset();
	            	strokePath.moveTo(ex, ey);
	            	lastX = ex;
	            	lastY = ey;
	            	touchState = 1;
	            	break;
            	} case MotionEvent.ACTION_UP: {
            		if(strokePath.isEmpty() == false) {
	            		// Adding the end point makes the stroke end where the finger lifted, even
	            		// when the last move fell under the 4-pixel threshold.
	            		strokePath.lineTo(ex, ey);
	            		
	            		// runOnUiThread runs this at once on the UI thread, so applyMask receives
	            		// the path before the reset below clears it.
	            		final Runnable commitAction = new Runnable() {
							@Override
							public void run() {
								applyMask(strokePath);
							}
						};
	            		((PhotoEditor)editorView.context).runOnUiThread(commitAction);
            		}
            		
            		strokePath.reset();
            		touchState = 0;
            		break;
            	} case MotionEvent.ACTION_MOVE: {
	            	if(strokePath.isEmpty() == false) {
		                float diffX = Math.abs(ex - lastX);
		                float diffY = Math.abs(ey - lastY);
		                // Moves under 4 pixels on both axes are ignored; otherwise a quadratic
		                // segment goes to the midpoint, with the previous point as control.
		                if (diffX >= 4f || diffY >= 4f) {	// enough movement
			                strokePath.quadTo(lastX, lastY, (ex + lastX)/2, (ey + lastY)/2);
			                lastX = ex;
			                lastY = ey;
		                }
	                }
	            	break;
            	} case MotionEvent.ACTION_POINTER_DOWN: {
	            	// A second finger empties the path, so moves and the release are ignored until
	            	// the next touch-down.
	            	strokePath.reset();
	            	touchState = 2;
            		break;
            	}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Show, close loading dialog
	public final void showLoadingDialog() {
		// The dialog is built once, cannot be cancelled, and is reused by later calls.
		if(loadingDialog == null) {
			loadingDialog = new Dialog(editorView.context, R.style.dialog_style);
			loadingDialog.setContentView(R.layout.loading_dialog);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}
	public final void hideLoadingDialog() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
