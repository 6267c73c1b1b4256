/*
 * Drives the crop or resize box that the editor view shows over its image, using a RectView for
 * the box itself. begin() snapshots the image matrix and lays the box out inside the view's
 * display rect, according to whether the editor is in crop or scale mode. onTouch() feeds finger
 * events to the box, and updateMatrix() carries the box along when the image matrix changes.
 * draw() paints one of three things: the box, the bitmap stretched into the box with its size in
 * image pixels, or a stroked outline of the display rect in stroke mode.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Crop-box controller for the editor view. In crop mode the box is free with a grid shown. In
 * scale mode the box keeps the bitmap's aspect ratio and previews the bitmap inside it.
 */
public final class ImageAction
{
   private int actionType = 0;
   private RectView rectView = new RectView();
   private EditorView editorView = null;
   /**
    * Image matrix as of begin() or the last updateMatrix(); it is passed as the old matrix to the
    * box's transform, so begin() must run before updateMatrix().
    */
   private Matrix savedMatrix = null;
   
   private final static int TOUCH_NONE  = 0;
   private final static int TOUCH_PAN   = 1;
   private final static int TOUCH_ZOOM  = 2;
   
   /**
    * Pan while one finger is down, zoom once a second finger lands. Only pan lets moves reach the
    * box, and the state stays zoom until the last finger lifts, because a secondary finger lifting
    * is not handled.
    */
   private int touchState = 0;
   private PointF touchPoint = new PointF();
   
   private Paint textPaint   = null;
   private Paint strokePaint = null;

   public ImageAction
   (
      EditorView view
   )
   {
      editorView = view;
      touchState = TOUCH_NONE;
   
      rectView.setShape(0, false, true);
      rectView.setStyle(true, true);
      
      strokePaint = new Paint();
      strokePaint.setStrokeWidth(5.0f);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setAntiAlias(true);
      strokePaint.setColor(0xFFFFFFFF);
      
      textPaint = new Paint();
      textPaint.setColor(0xFFFFFFFF);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setAntiAlias(true);
      textPaint.setTextSize(26.0f);
   }
   
   public final void draw(Canvas canvas)
   {
      try
      {
         if (editorView.isCropMode())
         {
            rectView.draw(canvas);
         }
         else
         if (editorView.isScaleMode())
         {
            RectF rect = rectView.getCurrentRect();
            
            Bitmap bitmap = editorView.getBitmap();
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, null);

            // The centre is taken before mapping because mapRect below overwrites rect in place
            // with image coordinates, while the label belongs at the on-screen centre.
            float tx = rect.left + rect.width() / 2.0f;
            float ty = rect.top  + rect.height() / 2.0f;

            Matrix inv = new Matrix();
            editorView.getImageMatrix().invert(inv);
            
            // Mapping the on-screen box through the inverted image matrix gives its size in bitmap
            // pixels: with the image shown at 2x, a 400 by 300 box is labelled (200 x 150).
            inv.mapRect(rect);
            canvas.drawText(String.format("(%d x %d)", (int)rect.width(), (int)rect.height()), tx, ty, textPaint);
            rectView.draw(canvas);
         }
         else
         if (editorView.isStrokeMode())
         {
            RectF rect = editorView.getDisplayRect();
            canvas.drawRect(rect, strokePaint);
         }
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   public final void setFixedRatio(boolean fixed)
   {
      try
      {
         if (editorView.isCropMode())
         {
            if (fixed)
            {
               RectF rect = rectView.getRect();
               // Squares the box on its shorter side, anchored at the top-left corner: a 300 by
               // 200 box becomes 200 by 200.
               float dist = Math.min(rect.width(), rect.height());
               rectView.setRect(rect.left, rect.top, rect.left + dist, rect.top + dist);
               rectView.setResizeMode(true, true);
            }
            else
               rectView.setResizeMode(true, false);
         }
         else
         if (editorView.isScaleMode())
         {
            if (fixed)
            {
               RectF rect = rectView.getRect();
               Bitmap bitmap = editorView.getBitmap();
               // Keeps the width and takes the height from the bitmap's aspect: a 600 wide box
               // with a 400 by 300 bitmap becomes 450 tall.
               float height = rect.width() * bitmap.getHeight() / bitmap.getWidth();
               
               rectView.setRect(rect.left, rect.top, rect.right, rect.top + height);
               rectView.setResizeMode(true, true);
            }
            else
               rectView.setResizeMode(true, false);
         }

         editorView.invalidate();
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   public final void setStrokeColor(int color)
   {
      strokePaint.setColor(color);
      editorView.invalidate();
   }
   
   public final void setStrokeWidth(float width)
   {
      strokePaint.setStrokeWidth(width);
      editorView.invalidate();
   }
   
   public final float getStrokeWidth()
   {
      return strokePaint.getStrokeWidth();
   }
   
   public final Paint getStrokePaint()
   {
      return strokePaint;
   }
   
   public final void begin(int type)
   {
      actionType = type;
      // Copied so later updateMatrix calls can work out the change since this moment.
      savedMatrix = new Matrix(editorView.getImageMatrix());
      touchState = TOUCH_NONE;

      RectF rect = editorView.getDisplayRect();

      // The box is reset and limited to the image's on-screen rect before it is sized, so each
      // session starts from the current display rect.
      rectView.reset();
      rectView.setLimitRect(rect.left, rect.top, rect.right, rect.bottom);
      
      if (editorView.isCropMode())
      {
         // Crop starts 100 pixels inside each edge of the display rect, freely resizable, movable
         // and with a grid.
         rectView.setRect(rect.left + 100.0f, rect.top + 100.0f, rect.right - 100.0f, rect.bottom - 100.0f);
         rectView.setResizeMode(true, false);
         rectView.setMovable(true);
         rectView.setGridVisible(true);
      }
      else
      if (editorView.isScaleMode())
      {
         Bitmap bitmap = editorView.getBitmap();
         
         // Scale starts 100 pixels narrower than the display rect, at the bitmap's aspect and
         // centred: an 800 by 600 display rect with a 400 by 300 bitmap gives a 700 by 525 box.
         float width  = rect.width() - 100.0f;
         float height = width * bitmap.getHeight() / bitmap.getWidth();
         
         float x = rect.left + rect.width() / 2.0f;
         float y = rect.top  + rect.height() / 2.0f;
         
         rectView.setRect(x - width / 2.0f, y - height / 2.0f, x + width / 2.0f, y + height / 2.0f);
         rectView.setResizeMode(true, true);
         rectView.setGridVisible(false);
      }
   }
   
   public static final void onEnd()
   {
   }
   
   public final void updateMatrix(Matrix newMatrix)
   {
      rectView.transform(savedMatrix, newMatrix);
      // A copy is stored so the next call measures from this matrix and not from an object the
      // caller may keep changing.
      savedMatrix = new Matrix(newMatrix);

      editorView.invalidate();
   }
   
   public final boolean isActive()
   {
      return rectView.isDragging();
   }
   
   public final RectF getCropRect()
   {
      return rectView.getRect();
   }
   
   public final void onTouch
   (
      MotionEvent event
   )
   {
      if (editorView.isCropMode() || editorView.isScaleMode())
      {
         try
         {
            // Masking drops the pointer index bits so secondary-finger actions match their
            // constants.
            switch(event.getAction() & MotionEvent.ACTION_MASK)
            {
               case MotionEvent.ACTION_DOWN:
                  touchPoint.set(event.getX(), event.getY());
                  rectView.onTouchDown(touchPoint.x, touchPoint.y);
                  
                  touchState = TOUCH_PAN;
                  break;
               
               case MotionEvent.ACTION_POINTER_DOWN:
                  touchState = TOUCH_ZOOM;
                  break;
               
               case MotionEvent.ACTION_UP:
                  // Lifting the last finger asks the box to apply its changes and ends the
                  // gesture.
                  rectView.applyChanges();
                  
                  touchState = TOUCH_NONE;
                  break;

               case MotionEvent.ACTION_MOVE:
                  if (touchState == TOUCH_PAN)
                     rectView.onTouchMove(event.getX(), event.getY());
                  break;
            }
         }
         catch (Exception e) { e.printStackTrace(); }
      }
   }
}
