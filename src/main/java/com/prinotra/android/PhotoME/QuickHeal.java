/*
 * Implements a clone-style heal brush: touch-down fixes a source point, dragging moves a
 * destination point, and lifting the finger copies a soft round patch from source to destination.
 * handleTouchEvent records touchOrigin and lastX/lastY in screen coordinates. draw previews the
 * patch by rendering a feathered disc into regionBitmap and masking the image into it. healRegion
 * maps both points into image coordinates, reads that disc's alpha into alphaMask and hands
 * everything to NativeFunc. healRegion reads regionBitmap as draw last filled it, so a preview
 * draw must come before it.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class QuickHeal {
	
	private static final float[] tmpVec3A = new float[3]; 
	private static final float[] tmpVec3B = new float[3];
	
	private int mode = 0; 
	private int brushAlpha = 255;
	/**
	 * Passed unchanged to the native heal call.
	 */
	private int healType = 0;
	private Path strokePath = new Path();
	private Bitmap regionBitmap = null;
	/**
	 * Brush diameter in screen pixels; draw and healRegion convert it to image pixels through the
	 * inverse image matrix.
	 */
	private int brushSize = 120;
	/**
	 * Reused across heals; it is only regrown when a larger brush needs more than ir*ir bytes.
	 */
	private byte[] alphaMask = null;
	private Paint brushPaint = new Paint();
	/**
	 * Softness as a percentage of the brush radius: 0 gives a hard edge, 100 blurs across the
	 * whole radius.
	 */
	private int feather = 50;
	private Paint maskPaint = new Paint();
	private Paint cursorRingPaint = new Paint();
	private Paint guideLinePaint = new Paint();
	/**
	 * Subtracted from both touch coordinates while the brush cursor bitmap is shown, so the brush
	 * point sits up and to the left of the finger rather than under it.
	 */
	private int cursorSize = 60;
	private Bitmap brushCursorBitmap = null;
	EditorView editorView;
	/**
	 * Current destination point in screen coordinates, updated during moves.
	 */
	private float lastX, lastY;
	/**
	 * Source point fixed at touch-down; the patch is sampled around it.
	 */
	private PointF touchOrigin = new PointF();	// screen coordinate
	/**
	 * 0 is idle, 1 is an active single-finger stroke, and 2 means a second finger went down, which
	 * cancels the heal on release.
	 */
	private int touchState = 0;

	public QuickHeal(EditorView editorView) {
		this.editorView = editorView;
		
		try {
			// Initialize variables
			touchState = 0;
			
			// Initialize brush
			brushPaint.setColor(Color.WHITE);
			brushPaint.setAntiAlias(true);
			brushPaint.setDither(true);
			brushPaint.setAlpha(brushAlpha);
			brushPaint.setStrokeWidth(60f);
			brushPaint.setStyle(Paint.Style.STROKE);
			brushPaint.setStrokeJoin(Paint.Join.ROUND);
			brushPaint.setStrokeCap(Paint.Cap.ROUND);
			
			// Update soft
			int strokeWidth = (int)brushPaint.getStrokeWidth();
			// The blur radius is the feather share of half the stroke width: width 60 with feather
			// 50 gives 30*50/100 = 15.
			int radius = (int)((strokeWidth / 2) * feather / 100.0f);
			if(radius > 0) {
				brushPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
			} else {
				brushPaint.setMaskFilter(null);
			}
			
			// Initialize mask editing paint
			maskPaint.setColor(Color.WHITE);
			maskPaint.setAntiAlias(true);
			maskPaint.setDither(true);
			maskPaint.setFilterBitmap(true);
			maskPaint.setStyle(Paint.Style.STROKE);
			maskPaint.setStrokeCap(Paint.Cap.ROUND);
			
			// Initialize cursor ring paint
			cursorRingPaint = new Paint();
			cursorRingPaint.setColor(Color.parseColor("#4c4c4c"));
			cursorRingPaint.setAntiAlias(true);
			cursorRingPaint.setDither(true);
			cursorRingPaint.setStrokeWidth(1.5f);
			cursorRingPaint.setStyle(Paint.Style.STROKE);
			
			// Guide line
			guideLinePaint = new Paint();
			guideLinePaint.setStrokeWidth(1.5f);
			guideLinePaint.setStyle(Paint.Style.STROKE);
			guideLinePaint.setAntiAlias(true);
			guideLinePaint.setColor(Color.parseColor("#a7a7a7"));
			guideLinePaint.setPathEffect(new DashPathEffect(new float []{10, 5}, 0));
			
			cursorSize = EditorHelper.getCursorSize();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Frees the preview bitmap and the mask buffer; draw and healRegion allocate them again on
	 * next use.
	 */
	public final void release() {
		try {
			if(regionBitmap != null) {
				regionBitmap.recycle();
			}
			regionBitmap = null;
			alphaMask = null;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Draw heal path
	public final void draw(Canvas canvas) {
		try {
			if(strokePath.isEmpty() == false) {
				// Draw source point marker
				canvas.drawCircle(touchOrigin.x, touchOrigin.y, brushSize / 2, cursorRingPaint);
				
				try {
					// Draw source point
					Bitmap bitmap = editorView.getBitmap();
					int bmpWidth = bitmap.getWidth();
					int bmpHeight = bitmap.getHeight();
					
					Matrix matInv = new Matrix();
					editorView.getImageMatrix().invert(matInv);
					
					// Get focal point of source
					float[] src = { touchOrigin.x, touchOrigin.y };
					// Only the source point is mapped; the preview is placed at the destination in
					// screen coordinates.
					matInv.mapPoints(src); // map screen coord to image coord
					int sx = (int)src[0];
					int sy = (int)src[1];
					// mapRadius turns the screen brush diameter into image pixels, e.g. 120 on
					// screen at a 2x zoom becomes 60.
					int sr = (int)matInv.mapRadius(brushSize);
					int viewRadius = brushSize / 2;
					int sRadius = sr / 2;
					
					// Allocate source bitmap
					if(regionBitmap == null) {
						regionBitmap = Bitmap.createBitmap(sr, sr, Bitmap.Config.ARGB_8888);
					} else if(regionBitmap.getWidth() < sr) {
						regionBitmap.recycle();
						regionBitmap = Bitmap.createBitmap(sr, sr, Bitmap.Config.ARGB_8888);
					}
					
					// Clear
					regionBitmap.eraseColor(Color.argb(0, 0, 0, 0));
					
					// Get soft radius and stroke width
					maskPaint.setMaskFilter(null);
					maskPaint.setXfermode(null);
					int strokeWidth = sRadius;
					// Same feather rule as the brush, but at image scale. With sr 240, sRadius is
					// 120 and radius is 60*50/100 = 30, so the stroke width is (120-30)*2 = 180: a
					// disc of radius 90 whose 30-pixel blur spreads its edge out to about 120.
					int radius = (int)(strokeWidth / 2 * feather / 100.0f);
					maskPaint.setStrokeWidth((strokeWidth - radius) * 2);
					if(radius > 0) {
						maskPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
					}
					
					// Draw alpha mask into alphaCanvas
					Canvas alphaCanvas = new Canvas(regionBitmap);
					// A round-capped point draws a filled disc as wide as the stroke, centred in
					// the square.
					alphaCanvas.drawPoint(sRadius, sRadius, maskPaint);
					
					// Get bitmap pixels where alpha channel is not 0
					maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					Rect src2 = new Rect(sx - sRadius, sy - sRadius, sx + sRadius, sy + sRadius);
					Rect dst2 = new Rect(0, 0, sr, sr);
					alphaCanvas.drawBitmap(bitmap, src2, dst2, maskPaint);
					
					// Draw source bitmap
					RectF dstRect = new RectF(lastX - viewRadius, lastY - viewRadius, lastX + viewRadius, lastY + viewRadius);
					// Scales the image-sized patch back down to the screen brush size at the
					// destination.
					canvas.drawBitmap(regionBitmap, dst2, dstRect, null);
					
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				
				// Draw gesture line
				canvas.drawLine(touchOrigin.x, touchOrigin.y, lastX, lastY, guideLinePaint);
				canvas.drawCircle(lastX, lastY, brushSize / 2, cursorRingPaint);
				
				if(brushCursorBitmap != null) {
					canvas.drawBitmap(brushCursorBitmap, lastX, lastY, null);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Set heal type
	public final void setHealType(int healType) {
		this.healType = healType;
	}
	
	// Get heal type
	public final int getHealType() {
		return this.healType;
	}
	
	// Set brush size
	public final void setBrushSize(int brushSize) {
		this.brushSize = brushSize;
	}
	
	// Get brush size
	public final int getBrushSize() {
		return brushSize;
	}
	
	// Set cursor visible
	public final void setCursorVisible(boolean on) {
		// Cursor visibility is held as whether the bitmap is set; handleTouchEvent also reads it
		// to apply the finger offset.
		brushCursorBitmap = (on)?(EditorHelper.getBrushCursor()):(null);
	}
	
	public final boolean isCursorVisible() {
		return brushCursorBitmap != null;
	}
	
	// Set brush hardness
	public final void setHardness(int hardness) {
		// Convert [0 - 100] scale to [100 - 0] scale
		feather = 100 - hardness;
	}
	
	// Get brush hardness
	public final int getHardness() {
		// Convert [100 - 0] scale to [0 - 100] scale
		return 100 - feather;
	}
	
	// Fill heal region
	public final void healRegion() {
		try {
			// Calculate alpha mask
			Matrix matInv = new Matrix();
			editorView.getImageMatrix().invert(matInv);
			
			// ir is computed the same way as sr in draw, so the mask read below matches the
			// preview square as long as the brush and zoom are unchanged since that draw.
			int ir = (int)matInv.mapRadius(brushSize);
			int irHalf = ir / 2;
			float[] srcPoints = new float[4];
			srcPoints[0] = touchOrigin.x;
			srcPoints[1] = touchOrigin.y;
			srcPoints[2] = lastX;
			srcPoints[3] = lastY;
			matInv.mapPoints(srcPoints); // map screen coord to image coord
			
			// srcLeft, srcTop and dstLeft, dstTop are the top-left corners of the source and target
			// squares, not their centres.
			int srcLeft = (int)srcPoints[0] - irHalf;
			int srcTop = (int)srcPoints[1] - irHalf;
			int dstLeft = (int)srcPoints[2] - irHalf;
			int dstTop = (int)srcPoints[3] - irHalf;
			
			// Allocate alpha mask buffer
			int len = ir * ir;
			if(alphaMask == null || alphaMask.length < len) {
				alphaMask = new byte[len];
			}
			
			// Get heal region alpha mask
			int idx = 0;
			// Copies the preview alpha row by row at index y*ir+x, so the native side gets an ir
			// by ir mask: 0 outside the disc, up to 255 at its centre.
			for(int y = 0; y < ir; ++y) {
				for(int x = 0; x < ir; ++x, ++idx) {
					int pixel = regionBitmap.getPixel(x, y);
					alphaMask[idx] = (byte)Color.alpha(pixel);
				}
			}
			
			// Send alpha mask to native lib
			NativeFunc.procQckHealRegion(srcLeft, srcTop, dstLeft, dstTop, ir, healType, alphaMask);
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
            // Masking strips the pointer index from the action, so ACTION_POINTER_DOWN matches for
            // any finger.
            switch (action & MotionEvent.ACTION_MASK) {
            	case MotionEvent.ACTION_DOWN: {
            		// The touch-down point becomes both the fixed source and the starting
            		// destination.
            		touchOrigin.set(ex, ey);
	            	strokePath.reset();
	            	strokePath.moveTo(ex, ey);
	            	lastX = ex;
	            	lastY = ey;
	            	touchState = 1;
	            	break;
            	} case MotionEvent.ACTION_UP: {
            		// touchState 1 means no second finger joined; after a pinch it is 2 and
            		// nothing is healed.
            		if(strokePath.isEmpty() == false && touchState == 1) {
	            		// Touch events arrive on the UI thread, where runOnUiThread runs the
	            		// action at once, so healRegion sees touchOrigin and lastX/lastY before
	            		// the reset below.
	            		final Runnable commitAction = new Runnable() {
							@Override
							public void run() {
								healRegion();
								
								((PhotoEditor)editorView.context).commitEdit();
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
		                // Moves under 4 pixels on both axes are ignored to cut jitter; otherwise
		                // the curve goes to the midpoint, with the previous point as control,
		                // which smooths the stroke.
		                if (diffX >= 4f || diffY >= 4f) {	// enough movement
			                strokePath.quadTo(lastX, lastY, (ex + lastX)/2, (ey + lastY)/2);
			                lastX = ex;
			                lastY = ey;
		                }
	                }
	            	break;
            	} case MotionEvent.ACTION_POINTER_DOWN: {
	            	// Clearing the path makes later moves do nothing until a new touch-down.
	            	strokePath.reset();
	            	touchState = 2;
            		break;
            	}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Averages two channel values equally, e.g. 100 and 201 give 150 after truncation.
	 */
	public static int normalHeal(int src, int dst) {
		return (int)(src * 0.5f + dst * 0.5f);
	}
	
	/**
	 * Limits a channel value to 0..255, e.g. -5 becomes 0 and 300 becomes 255.
	 */
	public static int clamp(int src) {
		if(src < 0) {
			src = 0;
		} else if(src > 255) {
			src = 255;
		}
		
		return src;
	}
}
