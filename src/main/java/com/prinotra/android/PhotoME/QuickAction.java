/*
 * Routes touch input and drawing for the quick editor by an integer mode. Modes 1–4 draw a new
 * rectangle, oval or hull-polygon selection into the shared Selection. Select and drag modes move
 * that selection and clone the pixels under it. The remaining modes hand events to the mask,
 * erase-mask, brush and heal tools, or pick or fill a colour. Whenever the selection, its blur or
 * its inside/outside setting changes, applySelect maps the selection from view to image
 * coordinates through the inverted image matrix, rasterises a feathered mask when blurRadius is
 * above zero, and passes both to NativeFunc in a background task behind a loading dialog.
 * updateMatrix moves the screen-space selection along with each new view matrix.
 */
package com.prinotra.android.PhotoME;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prinotra.android.libapi.AppUtil;

import java.nio.ByteBuffer;

public class QuickAction {
	
	/**
	 * Outline of the selection being drawn, in view coordinates; it is empty whenever no selection
	 * stroke is under way, which is what allowsZoom and draw test.
	 */
	private Path strokePath = null;
	/**
	 * The image's display rect; onSelectTouch clamps touch points to it, and setMode and
	 * updateMatrix refresh it.
	 */
	private RectF bounds = new RectF();
	Selection selection = new Selection();
	
	/**
	 * True keeps the inside of the shape, false the outside; it is sent to native code as 1 or 0
	 * and flipped by toggleInvert.
	 */
	boolean keepInside = true;
	/**
	 * Feather radius for the selection mask; at 0 no mask is drawn and native code gets a two-byte
	 * array and radius 0 instead.
	 */
	int blurRadius = 5;
	
	/**
	 * 0 idle, 1–4 selection drawing, 5 select, 6 drag, 7 heal, 10 mask tool, 11 colour pick, 12
	 * fill, 13 brush, 20–22 lasso, rect and oval erase-mask.
	 */
	private int mode = 0;
	
	EditorView editor;
	
	private QuickMask maskTool = null;
	private QuickMask maskEraseTool = null;
	private QuickBrush brushTool = null;
	private QuickHeal healTool = null;
	
	/**
	 * Matrix the selection points were last expressed in, used by updateMatrix as the "from" side
	 * of the transform; null until the first update or the first finished selection stroke.
	 */
	private Matrix prevMatrix = null;
	/**
	 * With the pen cursor shown, touch points are shifted up and left by this many pixels before
	 * use.
	 */
	private int cursorSize = 60;
	private Bitmap cursorBitmap = null;
	
	private PointF downPoint = new PointF();
	private PointF upPoint = new PointF();
	private float lastX;
	private float lastY;
	
    /**
     * 0 no touch, 1 one finger down, 2 a second pointer went down.
     */
    private int touchState = 0;
	
    private Dialog loadingDialog = null;
    
    private Paint dashedPaint;
    private Paint outlinePaint;
    Paint maskPaint;
    
    /**
     * Collects lasso points while drawing; its size and float array become the polygon selection
     * on finger up.
     */
    private ConvexHull hull;
    
	public QuickAction(EditorView view) {
		editor = view;
		
		touchState = 0;
		
		hull = new ConvexHull();
		
		strokePath = new Path();
		
		// maskTool serves mode 10 and maskEraseTool modes 20–22; setMode later sets
		// maskEraseTool's shape.
		maskTool = new QuickMask(editor, 0);
		maskEraseTool = new QuickMask(editor, 1);
		
		brushTool = new QuickBrush(editor, 0);
		healTool = new QuickHeal(editor);
		
		dashedPaint = new Paint();
		dashedPaint.setStrokeWidth(2.5f);
		dashedPaint.setStyle(Style.STROKE);
		dashedPaint.setAntiAlias(true);
		dashedPaint.setColor(0xFF797979);
		dashedPaint.setPathEffect(new DashPathEffect(new float[] {10, 5}, 0));
		
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(2.5f);
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(0xFF3E3E3E);
		
		maskPaint = new Paint();
		maskPaint.setColor(0xFFFFFFFF);	
		maskPaint.setAntiAlias(true);
		maskPaint.setDither(true);
		maskPaint.setStyle(Style.STROKE);
		maskPaint.setStrokeJoin(Join.ROUND);
		maskPaint.setStrokeCap(Cap.ROUND);
			
		// Replaces the default 60 with the size EditorHelper reports for the cursor bitmap.
		cursorSize = EditorHelper.getCursorSize();
	}
	
	/**
	 * With performTool false only the selection is drawn. Otherwise the order is the stroke in
	 * progress with the pen cursor at its last point, then the selection, then the overlay of the
	 * one tool the mode selects, so tool strokes sit on top.
	 */
	public final void draw(Canvas canvas, boolean performTool) {
		try {
			if (!performTool) {
				selection.draw(canvas);
			}
			else {				
				if (!strokePath.isEmpty()) {
					dashedPaint.setColor(0xFF797979);				
					canvas.drawPath(strokePath, dashedPaint);
					
					if (cursorBitmap != null) {
						canvas.drawBitmap(cursorBitmap, lastX, lastY, null);
					}		
				}
		
				if (!selection.isEmpty()) {
					selection.draw(canvas);
				}
				
				if (isMaskToolMode()) {
					maskTool.draw(canvas);
				}
				else if (isMaskMode()) {
					maskEraseTool.draw(canvas);
				}
				else if (isBrushMode()) {
					brushTool.draw(canvas);
				}
				else if (isHealMode()) {
					healTool.draw(canvas);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public final QuickBrush getBrushTool() {
		return brushTool;
	}
	
	// The tool that takes the brush colour: brush and pencil paint with it.
	public final QuickBrush getColorItem() {
		return brushTool;
	}
	
	public final QuickMask getMaskTool() {
		return maskTool;
	}
	
	public final QuickMask getMaskEraseTool() {
		return maskEraseTool;
	}
	
	public final QuickHeal getHealTool() {
		return healTool;
	}
	
	public final void setMode(int newMode) {
		// isHealMode still reads the old mode here, so the heal tool is released only when heal
		// mode is being left or re-entered.
		if (isHealMode()) {
			healTool.release();
		}
		
		mode = newMode;
		bounds = editor.getDisplayRect();
		
		// Deactivated first; only select and drag modes turn it back on, and only when a selection
		// exists.
		selection.setActive(false);
		
		if (isSelectMode() || isDragMode()) {
			if (!selection.isEmpty()) {
				selection.setActive(true);
			}
		}
		else if (isFillMode() || isHealMode() || isBrushMode() || isMaskToolMode()) {
			// These tools clip to the selection, so it is pushed to native code on entry.
			applySelect();
		}
		else if (isMaskMode()) {
			// Maps the erase-mask mode onto maskEraseTool's shape: 21 gives 1, 22 gives 2, 20
			// gives 3.
			if (isRectMaskMode()) {
				maskEraseTool.setMode(1);
			}
			else if (isOvalMaskMode()) {
				maskEraseTool.setMode(2);
			}
			else if (isLassoMaskMode()) {
				maskEraseTool.setMode(3);
			}
			
			applySelect();
		}
	}
	
	public final int getBlurRadius() {
		return blurRadius;
	}
	
	private boolean isFillMode() {
		return mode == 12;
	}
	
	private boolean isBrushMode() {
		return mode == 13;
	}
	
	private boolean isMaskToolMode() {
		return mode == 10;
	}
	
	private boolean isMaskMode() {
		return isLassoMaskMode() || isRectMaskMode() || isOvalMaskMode();
	}
	
	private boolean isLassoMaskMode() {
		return mode == 20;
	}
	
	private boolean isRectMaskMode() {
		return mode == 21;
	}
	
	private boolean isOvalMaskMode() {
		return mode == 22;
	}
	
	public final boolean isSelectMode() {		
		return mode == 5;
	}
	
	private boolean isDragMode() {
		return mode == 6;
	}
	
	private boolean isHealMode() {
		return mode == 7;
	}
	
	/**
	 * Draws the selection in image coordinates on a mask canvas. Shapes 0 and 1 use points 0–1 and
	 * 4–5 as opposite corners; for example, {10,20, 110,20, 110,80, 10,80} gives the rect
	 * (10,20)–(110,80). Any other shape is a closed polygon through every point pair.
	 */
	private void drawShape(Canvas canvas, Paint paint) {
		try {
			int shape = selection.getShape();
			float[] points = selection.getPoints();		
			
			Matrix mtx = new Matrix();
			editor.getImageMatrix().invert(mtx);
			// getPoints are in view space; the inverse image matrix brings them to bitmap pixels
			// so they match the mask, which has the bitmap's size.
			mtx.mapPoints(points);
			
			Path path = new Path();
			if (shape == 0) {
				RectF r = new RectF(points[0], points[1], points[4], points[5]);
				path.addRect(r, Path.Direction.CW);				
			}
			else if (shape == 1) {
				RectF r = new RectF(points[0], points[1], points[4], points[5]);				
				path.addOval(r, Path.Direction.CW);			
			}
			else {
				path.moveTo(points[0], points[1]);
				for (int i = 2; i < points.length; i += 2)
					path.lineTo(points[i], points[i + 1]);
				path.lineTo(points[0], points[1]);
			}
			
			canvas.drawPath(path, paint);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public final boolean hitSelection(float x, float y) {		
		// An empty selection never hits, without asking the selection itself.
		return selection.isEmpty() ? false : selection.contains(x, y);
	}

	public final boolean hasSelection() {
		return !selection.isEmpty();
	}
	
	/**
	 * Before a tool opens: drops a selection stroke in progress. The selection itself stays and
	 * goes to native, because the tools clip to it (mergeWithSelect).
	 */
	public final void hide() {
		strokePath.reset();
		touchState = 0;
		applySelect();
	}
	
	// The command bar belongs to a standing selection.
	public final boolean isShowing() {
		return !selection.isEmpty();
	}
	
	public final void clearSelection() {
		// Clears both the native copy and the Java selection and redraws; with no selection
		// nothing happens.
		if (!selection.isEmpty()) {
			NativeFunc.clearSelect();
			selection.clear();
			
			editor.invalidate();
		}	
	}
	
	public final void setBlurRadius(int value) {
		// The radius is always stored, but it is re-sent to native code only in mask, erase-mask
		// and fill modes; other modes pick it up on their next applySelect.
		blurRadius = value;
		
		if (isMaskToolMode() || isMaskMode()) {
			applySelect();
		}
		else if (isFillMode()) {
			applySelect();
		}
	}
	
	public final void setSelectionVisible(boolean visible) {
		selection.setVisible(visible);
	}

	public final boolean isSelectionVisible() {
		return selection.isVisible();
	}
	
	public final void setCursorVisible(boolean visible) {
		cursorBitmap = visible ? EditorHelper.getPenCursor() : null;
	}
	
	public final boolean hasCursor() {
		return cursorBitmap != null;
	}
	
	/**
	 * Does nothing without a selection, so keepInside is never flipped for an empty one.
	 */
	public final void toggleInvert() {
		if (!selection.isEmpty()) {
			keepInside = !keepInside;			
			selection.setKeepInside(keepInside);
			
			// Inverting (keeping the outside) resets the selection rect to the whole display rect.
			if (!keepInside) {
				RectF r = editor.getDisplayRect();
				selection.setRect(r.left, r.top, r.right, r.bottom);
			}
			
			editor.invalidate();
	
			// Only the mask modes get the inverted selection pushed at once.
			if (isMaskToolMode() || isMaskMode()) {
				applySelect();
			}		
		}
	}
	
	/**
	 * Erases the selected area in native code on a background task, then commits the edit in
	 * onPostExecute on the UI thread. It builds the mask the same way as applySelect but calls
	 * procQckEraseBySelect.
	 */
	public final void applyErase() {
		if (!selection.isEmpty()) {
			new AsyncTask() {
				@Override
				protected final Object doInBackground(Object... params) {
					try {		
						int shape = selection.getShape();					
						int inside = keepInside ? 1 : 0;
						float[] points = selection.getPoints();
						
						Matrix mtx = new Matrix();
						editor.getImageMatrix().invert(mtx);
						mtx.mapPoints(points);
						
						if (blurRadius > 0) {
							maskPaint.setStrokeWidth(blurRadius * 2 + 2);
							maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, Blur.NORMAL));
							
							Bitmap foreBmp = editor.getBitmap();
							Bitmap mask = EditorHelper.getBitmapMask(foreBmp.getWidth(), foreBmp.getHeight());
							
							int bytes = mask.getByteCount();				
							ByteBuffer buffer = ByteBuffer.allocate(bytes);		
							byte[] array = buffer.array();
							
							for (int i = 0; i < bytes; i++)
								array[i] = 0;
							
							buffer.rewind();
							mask.copyPixelsFromBuffer(buffer);
							
							Canvas cv = new Canvas(mask);
							drawShape(cv, maskPaint);
							
							buffer.rewind();
							mask.copyPixelsToBuffer(buffer);
							byte[] arr = buffer.array();
							
							NativeFunc.procQckEraseBySelect(points, points.length, shape, inside, arr, blurRadius);
							
							buffer.clear();
							System.gc();
						}
						else {
							byte[] arr = new byte[2];
							
							NativeFunc.procQckEraseBySelect(points, points.length, shape, inside, arr, 0);
						}
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					return true;
				}
				
				@Override
				protected final void onPostExecute(Object res) {
					super.onPostExecute(res);
					
					hideLoading();
					
					((PhotoEditor)editor.context).commitEdit();
				}
				
				@Override
				protected final void onPreExecute() {
					super.onPreExecute();
	
					showLoading();
				}			
			}.execute();
		}
	}
	
	/**
	 * Pushes the current selection, with its shape, inside flag and feathered mask, to native
	 * code. It does nothing when the selection is empty and commits no edit.
	 */
	public final void applySelect() {
		if (!selection.isEmpty()) {
			new AsyncTask() {
				@Override
				protected final Object doInBackground(Object... params) {
					try {		
						int shape = selection.getShape();					
						int inside = keepInside ? 1 : 0;
						float[] points = selection.getPoints();
						
						Matrix mtx = new Matrix();
						editor.getImageMatrix().invert(mtx);
						mtx.mapPoints(points);
						
						if (blurRadius > 0) {
							// The stroke is 2r+2 wide with a blur of radius r; for example, r = 5
							// gives width 12. maskPaint has STROKE style, so drawShape leaves a
							// blurred band along the outline rather than a filled shape.
							maskPaint.setStrokeWidth(blurRadius * 2 + 2);
							maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, Blur.NORMAL));
							
							Bitmap foreBmp = editor.getBitmap();
							Bitmap mask = EditorHelper.getBitmapMask(foreBmp.getWidth(), foreBmp.getHeight());
							
							int bytes = mask.getByteCount();				
							ByteBuffer buffer = ByteBuffer.allocate(bytes);		
							byte[] array = buffer.array();
							
							// A zeroed buffer copied into the mask blanks it before the shape is
							// drawn.
							for (int i = 0; i < bytes; i++)
								array[i] = 0;
							
							buffer.rewind();
							mask.copyPixelsFromBuffer(buffer);
							
							Canvas cv = new Canvas(mask);
							drawShape(cv, maskPaint);
							
							// Rewinding before copyPixelsToBuffer makes the copy start at byte 0;
							// arr is the buffer's backing array, so it now holds the drawn mask.
							buffer.rewind();
							mask.copyPixelsToBuffer(buffer);
							byte[] arr = buffer.array();
							
							NativeFunc.setQuickSelect(points, points.length, shape, inside, arr, blurRadius);
							
							buffer.clear();
							System.gc();
						}
						else {
							// Without blur, a two-byte array and radius 0 are passed in place of a
							// mask.
							byte[] arr = new byte[2];
							
							NativeFunc.setQuickSelect(points, points.length, shape, inside, arr, 0);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					return true;
				}
				
				@Override
				protected final void onPostExecute(Object res) {
					super.onPostExecute(res);
					
					// Only the dialog closes here; unlike applyErase, no edit is committed.
					hideLoading();
				}
				
				@Override
				protected final void onPreExecute() {
					super.onPreExecute();
	
					showLoading();
				}			
			}.execute();		
		}
	}
	
	/**
	 * Transforms the selection from the previous matrix to mtx, then keeps a copy as the new
	 * reference, so later changes to the caller's matrix do not alter it.
	 */
	public final void updateMatrix(Matrix mtx) {		
		selection.transform(prevMatrix, mtx);
		prevMatrix = new Matrix(mtx);
		
		bounds = editor.getDisplayRect();
	}
	
	public final boolean isIdleMode() {
		return mode == 0;
	}
	
	/**
	 * Zoom is refused while a selection stroke is being drawn. Tool modes allow zoom only when
	 * their own path is empty. All other modes allow it only when idle, or during a two-finger
	 * gesture that is not dragging the selection.
	 */
	public final boolean allowsZoom() {
		boolean ret = false;
		
		if (strokePath.isEmpty()) {
			if (isHealMode()) 
				ret = healTool.isPathEmpty();
			else if (isMaskToolMode()) 
				ret = maskTool.isPathEmpty();
			else if (isMaskMode()) 
				ret = maskEraseTool.isPathEmpty();
			else if (isBrushMode()) 
				ret = brushTool.isPathEmpty();
			else if (mode == 0 || (!selection.isDragging() && touchState == 2)) 
				ret = true;
			else 
				ret = false;
		}
		else {
			ret = false;
		}		
	
		return ret;
	}
	
	public final void onTouch(MotionEvent event) {
		boolean isSelectionMode = mode == 1 ||
				  				  mode == 2 ||
				  				  mode == 3 ||
				  				  mode == 4;
		
		// Modes 1–4 always draw a new selection, even when one already exists.
		if (isSelectionMode) {
			onSelectTouch(event);
		}
		else if (isSelectMode() || isDragMode()) {
			if (!selection.isEmpty()) {
				try {
					float x = event.getX();
					float y = event.getY();
					
					switch (event.getAction() & MotionEvent.ACTION_MASK) {		
						case MotionEvent.ACTION_DOWN:
							// Selection decides whether the touch lands on it; only then does
							// isDragging become true for the moves and the up that follow.
							selection.startDrag(x, y);	
                            touchState = 1;
							break;
						
						case MotionEvent.ACTION_MOVE:
							if (selection.isDragging()) {					
								selection.drag(x, y);
							}
							break;
						
						case MotionEvent.ACTION_UP: 
							if (selection.isDragging()) {
								// The drag offset, in view pixels, is read on the UI thread before
								// the task starts; endDrag runs only after the native clone.
								final float anchorX = selection.getAnchorX();
								final float anchorY = selection.getAnchorY();
								
								new AsyncTask() {
									@Override
									protected final Object doInBackground(Object... params) {
										try {		
											int shape = selection.getShape();					
											int inside = keepInside ? 1 : 0;
											float[] points = selection.getPoints();
											
											Matrix mtx = new Matrix();
											editor.getImageMatrix().invert(mtx);
											mtx.mapPoints(points);
											
											// Same mask and setQuickSelect steps as applySelect,
											// so native code holds the moved selection before the
											// clone below.
											if (blurRadius > 0) {
												maskPaint.setStrokeWidth(blurRadius * 2 + 2);
												maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, Blur.NORMAL));
												
												Bitmap foreBmp = editor.getBitmap();
												Bitmap mask = EditorHelper.getBitmapMask(foreBmp.getWidth(), foreBmp.getHeight());
												
												int bytes = mask.getByteCount();				
												ByteBuffer buffer = ByteBuffer.allocate(bytes);		
												byte[] array = buffer.array();
												
												for (int i = 0; i < bytes; i++)
													array[i] = 0;
												
												buffer.rewind();
												mask.copyPixelsFromBuffer(buffer);
												
												Canvas cv = new Canvas(mask);
												drawShape(cv, maskPaint);
												
												buffer.rewind();
												mask.copyPixelsToBuffer(buffer);
												byte[] arr = buffer.array();
												
												NativeFunc.setQuickSelect(points, points.length, shape, inside, arr, blurRadius);
												
												buffer.clear();
												System.gc();
											}
											else {
												byte[] arr = new byte[2];
												
												NativeFunc.setQuickSelect(points, points.length, shape, inside, arr, 0);
											}								 
										} 	
										catch (Exception e) {
											e.printStackTrace();
										}								
									
										// Map the drag offset from view space into image space, keeping its sign
										Matrix inv = new Matrix();
										editor.getImageMatrix().invert(inv);
										// mapRadius takes a length, so the absolute offset is
										// scaled and its sign restored afterwards. For example,
										// with an inverse scale of 0.5, anchorX = -40 gives 20 ×
										// -1 = -20 image pixels.
										float offsetX = inv.mapRadius(Math.abs(anchorX)) * AppUtil.signOf(anchorX);
										float radiusY = inv.mapRadius(Math.abs(anchorY));
										
										// The third argument is 0 in select mode and 1 in drag
										// mode.
										NativeFunc.procQckCloneWithSelect((int)offsetX, (int)(AppUtil.signOf(anchorY) * radiusY), isSelectMode() ? 0 : 1, 0, 255);
										return true;
									}
									
									@Override
									protected final void onPostExecute(Object res) {
										super.onPostExecute(res);
										
										hideLoading();
										
										selection.endDrag();	
										
										((PhotoEditor)editor.context).commitEdit();
									}
									
									@Override
									protected final void onPreExecute() {
										super.onPreExecute();
						
										showLoading();
									}			
								}.execute();
							}
							else {				
								// A finger lifted without having started a drag on the selection
								// only shows this hint.
								Toast.makeText(editor.context, "Please choose selection", Toast.LENGTH_SHORT).show();
							}	
                            touchState = 0;
							break;
	
						case MotionEvent.ACTION_POINTER_DOWN:
                            // State 2 lets allowsZoom permit a pinch while the selection is not
                            // being dragged.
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
			else {
				// With no selection yet, select and drag modes draw one; onSelectTouch treats any
				// mode other than 1 and 2 as lasso.
				onSelectTouch(event);
			}
		}
		else if (isMaskToolMode()) {
			maskTool.handleTouchEvent(event);
		}
		else if (isMaskMode()) {
			maskEraseTool.handleTouchEvent(event);
		}
		else if (isBrushMode()) {
			brushTool.onTouch(event);
		}
		else if (mode == 11) {
			// Colour pick: on down and move, the bitmap pixel under the finger becomes the brush
			// colour. Touches outside the bitmap make getPixel throw, and the catch absorbs that.
			final int action = event.getAction();
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ||
				(action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
				float x = event.getX();
				float y = event.getY();
				
				try {
					float[] coords = new float[] { x, y };
					Matrix mat = new Matrix();
					editor.getImageMatrix().invert(mat);
					mat.mapPoints(coords);
		
					Bitmap bmp = editor.getBitmap();
					int c = bmp.getPixel((int)coords[0], (int)coords[1]);
					((PhotoEditor)editor.context).setBrushColor(c);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}				
			}						
		}
		else if (isFillMode()) {
			// Only the down event fills. The colour and touch point are captured as finals before
			// the task runs, then mapped to image pixels for the native fill.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				final int color = ((PhotoEditor)editor.context).getBrushColor();
				
				final float x = event.getX();
				final float y = event.getY();
				
				new AsyncTask() {
					@Override
					protected final Object doInBackground(Object... params) {
						try {
							float[] points = new float[] { x, y };
		
							Matrix mtx = new Matrix();
							editor.getImageMatrix().invert(mtx);
							
							mtx.mapPoints(points);
		
							NativeFunc.procQckFillColor((int)points[0], (int)points[1], color);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						
						return true;
					}						
					@Override
					protected final void onPostExecute(Object res) {
						super.onPostExecute(res);
						
						hideLoading();
						
						((PhotoEditor)editor.context).commitEdit();
					}						
					@Override
					protected final void onPreExecute() {
						super.onPreExecute();
		
						showLoading();
					}				
				}.execute();
			}						
		}
		else if (isHealMode()) {
			healTool.handleTouchEvent(event);
		}
	}
	
	/**
	 * Builds a rect, oval or lasso selection from one finger. A touch that starts on the existing
	 * selection drags it instead.
	 */
	private void onSelectTouch(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			
			// Shifts the point to match the offset pen cursor drawn in draw.
			if (cursorBitmap != null) {
				x -= cursorSize;
				y -= cursorSize;
			}
			
			// Clamps to the display rect; a point at or past the right or bottom edge lands
			// exactly on that edge.
			if (x < bounds.left) x = bounds.left;
			if (x >= bounds.right) x = bounds.right;
			
			if (y < bounds.top) y = bounds.top;
			if (y >= bounds.bottom) y = bounds.bottom;	
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {	
				case MotionEvent.ACTION_DOWN:
					downPoint.set(x, y);

					// Uses the raw touch point, not the shifted and clamped one, to test for a hit
					// on the existing selection.
					selection.startDrag(event.getX(), event.getY());
					if (!selection.isDragging()) {
						hull.clear();
						hull.addPoint(x, y);

						strokePath.reset();
						strokePath.moveTo(x, y);
						
						lastX = x;
						lastY = y;
					}
                    touchState = 1;
					break;
				
				case MotionEvent.ACTION_MOVE:			
					if (selection.isDragging()) {					
						selection.drag(event.getX(), event.getY());
					}
					else if (touchState == 1) {
						// Rect and oval are rebuilt from the down point on every move; lasso
						// appends points to both the hull and the path.
						if (mode == 1) {
							strokePath.reset();
							
							RectF r = new RectF(downPoint.x, downPoint.y, x, y);								
							strokePath.addRect(r, Path.Direction.CW);							
						}
						else if (mode == 2) {
							strokePath.reset();
							
							RectF r = new RectF(downPoint.x, downPoint.y, x, y);								
							strokePath.addOval(r, Path.Direction.CW);							
						}
						else {
							hull.addPoint(x, y);
							
							strokePath.lineTo(x, y);
						}
						
						lastX = x;
						lastY = y;
					}
					break;
				
				case MotionEvent.ACTION_UP: 
					// The preview stroke is cleared on every up, whether or not a shape is kept.
					strokePath.reset();
					
					upPoint.set(x, y);

					if (selection.isDragging()) {
						selection.endDrag();
					}            
					else if (touchState == 1){
						if (mode == 1 || mode == 2) {
							float dw = Math.abs(downPoint.x - upPoint.x);
							float dh = Math.abs(downPoint.y - upPoint.y);							
							// Both sides must exceed 30 px; for example, a 100 × 20 drag is
							// discarded.
							if (dw > 30 && dh > 30) {
								RectF r = new RectF(downPoint.x, downPoint.y, upPoint.x, upPoint.y);
								
								// Corners run clockwise from the down corner, so indices 4–5 hold
								// the corner opposite 0–1, which drawShape needs for rect and
								// oval.
								float[] points = new float[] {
									r.left, r.top,
									r.right, r.top,
									r.right, r.bottom,
									r.left, r.bottom
								};
								
								if (mode == 2)
									selection.setPoints(points, points.length, 1);
								else 
									selection.setPoints(points, points.length, 0);
							}							
						}
						else {
							// A lasso needs more than 10 hull points to become a selection.
							if (hull.size() > 10) {
								float[] points = hull.toFloatArray();
								
								selection.setPoints(points, points.length, 2);
							}						
						}		
						// the new points belong to the matrix on screen now, which a zoom fit
						// may have changed without updateMatrix
						prevMatrix = editor.getDisplayMatrix();
						
						((PhotoEditor)editor.context).showQuickCmdBar(true);
						
						if (isSelectMode() || isDragMode()) {
							selection.setActive(true);
						}
					}
					
                    touchState = 0;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger cancels the stroke; touchState 2 then blocks the ACTION_UP
					// branch from storing a shape.
					strokePath.reset();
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


	/**
	 * Built once on first use and reused. It cannot be cancelled, so it stays up until the task's
	 * onPostExecute hides it.
	 */
	public final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(editor.context, R.style.dialog_style);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public final void hideLoading() {
        // Before the first showLoading there is no dialog, and nothing happens.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
