/*
 * Models one movable, resizable, rotatable box with an optional bitmap, and paints it with a
 * dashed selection border and handles. A touch runs press(), then drag() for each move, then
 * commit(). press() hit-tests the stored bounds and records the grabbed part in handleMask. drag()
 * only records provisional offsets or a pending rotation, getBounds() returns the stored bounds
 * with those offsets applied for drawing, and commit() folds them into bounds and rotation.
 * transformBounds() moves the box when the surrounding view matrix changes.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ItemView
{
   /**
    * Committed box in view coordinates; in-progress changes live in dragDx, dragDy and
    * pendingRotation until commit().
    */
   private RectF bounds = new RectF();
   /**
    * Range that a body move or an edge drag may reach; the constructor sets it to plus or minus
    * 5000 on both axes and nothing here changes it afterwards.
    */
   private RectF limits = new RectF();
   /**
    * Cleared by a press that hits nothing and set again by reset(). The border and handles are
    * drawn only while it is true; the bitmap is drawn either way.
    */
   private boolean selected = true;
   private Bitmap bitmap = null;
   /**
    * True stretches the bitmap to the box; false fits it by aspect, as getBitmapRect works out.
    */
   private boolean fillBitmap = true;
   private float rotation = 0.0f;
   private float pendingRotation = 0.0f;
   private boolean showEdgeHandles = true;
   private boolean showDeleteHandle = true;
   private boolean showResizeHandle = true;
   /**
    * Touch state. -1 (0xFFFFFFFF) is idle and draws nothing, 1 is pressed with nothing hit, and 2
    * is a body move. Bits 4, 8, 0x10 and 0x20 mark the left, right, top and bottom edges as
    * grabbed; left plus top is the scaling corner and right plus bottom the rotation corner.
    */
   private int handleMask = -1;
   private PointF downPoint = new PointF();
   private PointF movePoint = new PointF();
   private boolean allowEdgeDrag = true;
   private boolean centerAnchored = false;
   /**
    * Offsets since press(), applied by getBounds() and folded into bounds by commit(); drag()
    * leaves an offset at its last accepted value when a new one breaks a limit.
    */
   private float dragDx = 0.0f, dragDy = 0.0f;
   
   private Paint labelPaint = new Paint();
   private Paint borderPaint = null;
   private Paint handlePaint = null;
   private Paint bitmapPaint = null;

   public ItemView()
   {
      labelPaint.setAntiAlias(true);
      
      borderPaint = new Paint();
      borderPaint.setStrokeWidth(2.5f);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setAntiAlias(true);
      borderPaint.setColor(0xFFFFFFFF);
      borderPaint.setPathEffect(new DashPathEffect(new float[] {10.0f, 5.0f }, 0.0f));
      
      handlePaint = new Paint();
      handlePaint.setStyle(Paint.Style.FILL);
      handlePaint.setAntiAlias(true);
      handlePaint.setColor(0xFFFFFFFF);

      bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      
      limits = new RectF(-5000, -5000, 5000, 5000);
      setHandleVisibility(true, true, true);
      
      handleMask = 0xFFFFFFFF;
   }
   
   public final void draw
   (
      Canvas canvas
   )
   {
      // An idle item, or one whose top-left corner is held, draws nothing at all, bitmap included,
      // so an item shows only after setBounds() or press().
      if (!isIdle() && !isScaling())
      {
         try
         {
            if (isTransforming() || isRotating())
               borderPaint.setColor(Color.parseColor("#1FA9EE"));
            else
               borderPaint.setColor(0xFFFFFFFF);
   
            RectF rect = getBounds();
   
            float w    = rect.width(), h = rect.height();
            float ox   = rect.left + w / 2.0f, oy = rect.top + h / 2.0f;
            
            // Border, edge dots and the X handle are hidden while rotating, leaving the rotation
            // guides below.
            if (!isRotating() && selected)
            {
               Path path = new Path();
               path.addRect(rect, Path.Direction.CW);
               canvas.drawPath(path, borderPaint);
               
               if (showEdgeHandles)
               {
                  canvas.drawCircle(rect.left           , rect.top + h / 2.0f, 7.0f, handlePaint);
                  canvas.drawCircle(rect.right          , rect.top + h / 2.0f, 7.0f, handlePaint);
                  canvas.drawCircle(rect.left + w / 2.0f, rect.top           , 7.0f, handlePaint);
                  canvas.drawCircle(rect.left + w / 2.0f, rect.bottom        , 7.0f, handlePaint);
               }
               
               if (showDeleteHandle)
               {
                  canvas.drawCircle(rect.left, rect.top, 16.0f, handlePaint);
               
                  labelPaint.setColor(0xFFFF0000);
                  labelPaint.setTextSize(20.0f);
                  canvas.drawText("X" , rect.left - 7.0f, rect.top + 7.0f, labelPaint);
               }
            }
            
            if (showResizeHandle && selected)
            {
               canvas.drawCircle(rect.right, rect.bottom, 16.0f, handlePaint);
            
               labelPaint.setColor(0xFF0000FF);
               labelPaint.setTextSize(20.0f);
               canvas.drawText("R", rect.right - 7.0f, rect.bottom + 7.0f, labelPaint);
            }
   
            // Rotates about the centre of the live bounds by the committed plus pending angle, so
            // a rotation previews before commit().
            if (bitmap != null)
            {
               Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
               RectF dst = getBitmapRect();
   
               canvas.save();
   
               canvas.rotate(rotation + pendingRotation, ox, oy);
               canvas.drawBitmap(bitmap, src, dst, bitmapPaint);
               
               canvas.restore();
            }
            
            if (isRotating())
            {
               // Rotation guides: one line from the centre to the bottom-right corner and one to
               // the finger, with a ring at the finger.
               canvas.drawLine(ox, oy, rect.right, rect.bottom, borderPaint);
               canvas.drawLine(ox, oy, movePoint.x, movePoint.y, borderPaint);
               
               canvas.drawCircle(movePoint.x, movePoint.y, 25.0f, borderPaint);
            }
         }
         catch (Exception e) { e.printStackTrace(); }
      }
   }
   
   public final void drawTransformed
   (
      Canvas canvas, Matrix matrix
   )
   {
      if (bitmap != null)
      {
         try
         {
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF dst = getBitmapRect();

            // Maps the box into the target canvas's space and then rotates about its new centre.
            // Unlike draw(), this ignores selection and touch state and paints only the bitmap.
            matrix.mapRect(dst);            
            
            float ox = dst.left + dst.width() / 2.0f, oy = dst.top + dst.height() / 2.0f;
            
            canvas.save();
   
            canvas.rotate(rotation + pendingRotation, ox, oy);
            canvas.drawBitmap(bitmap, src, dst, bitmapPaint);
            
            canvas.restore();
         }
         catch (Exception e) { e.printStackTrace(); }
      }
   }
   
   public final void setBounds(float left, float top, float right, float bottom)
   {
      bounds = new RectF(left, top, right, bottom);
      // Mask 1 takes the item out of the idle state, so draw() paints it from now on.
      handleMask = 1;
      dragDx = dragDy = 0.0f;
   }
   
   public final void setHandleVisibility(boolean showDeleteHandle, boolean showEdgeHandles, boolean showResizeHandle)
   {
      this.showDeleteHandle = showDeleteHandle;
      this.showEdgeHandles  = showEdgeHandles;
      this.showResizeHandle = showResizeHandle;
   }
   
   // edge dragging is always enabled, regardless of the first argument
   public final void setEdgeMode(boolean allowEdgeDrag, boolean centerAnchored)
   {
      this.allowEdgeDrag   = true;
      this.centerAnchored  = centerAnchored;
   }
   
   public final void setAlpha(int alpha)
   {
      bitmapPaint.setAlpha(alpha);
   }
   
   public final void setBrightness(int level)
   {
      // Shifts red, green and blue by level minus 128 and leaves alpha alone: 128 is neutral, 200
      // adds 72 to each channel and 0 subtracts 128.
      level -= 128;
      
      ColorMatrix matrix = new ColorMatrix();

      matrix.set
      (
         new float[]
         {
            1, 0, 0, 0, level,
            0, 1, 0, 0, level,
            0, 0, 1, 0, level,
            0, 0, 0, 1, 0
         }
      );
      
      ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
      bitmapPaint.setColorFilter(cf);
   }
   
   public final void setFillBitmap(boolean fill)
   {
      fillBitmap = fill;
   }
   
   public final void setBitmap
   (
      Bitmap bitmap, boolean keepView, boolean fitToBounds
   )
   {
      try
      {
         this.bitmap = bitmap;
         showResizeHandle = true;
      
         if (fitToBounds)
         {
            float w = this.bitmap.getWidth(), h = this.bitmap.getHeight();
            RectF rect = getBounds();
            
            float tx = rect.left + rect.width() / 2.0f, ty = rect.top + rect.height() / 2.0f;
            // Keeps the box width and centre and takes the height from the bitmap's aspect: a 200
            // wide box with a 400 by 100 bitmap becomes 50 tall.
            float width = rect.width(), height = width * h / w;
            
            bounds = new RectF(tx - width / 2.0f, ty - height / 2.0f, tx + width / 2.0f, ty + height / 2.0f);
         }
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   public final void reset()
   {
      try
      {
         // Back to idle, so draw() paints nothing until setBounds() or press() runs again.
         handleMask = 0xFFFFFFFF;
         dragDx = dragDy = 0.0f;
         
         // The item owns its bitmap: it is recycled here, so the caller must not draw the Bitmap
         // it passed to setBitmap after a reset.
         if (bitmap != null) bitmap.recycle();
         bitmap = null;
         
         bitmapPaint.setAlpha(255);
         bitmapPaint.setColorFilter(null);
         
         selected = true;
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   public final void transformBounds
   (
      Matrix oldMatrix, Matrix newMatrix
   )
   {
      try
      {
         Matrix inverse = new Matrix();
         // Undoes the old matrix and applies the new one, rewriting bounds in place; mapRect keeps
         // the axis-aligned box around the mapped corners.
         oldMatrix.invert(inverse);
         
         inverse.mapRect(bounds);
         newMatrix.mapRect(bounds);
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   public final float getLeft()
   {
      return bounds.left;
   }
   
   public final float getTop()
   {
      return bounds.top;
   }
   
   private RectF getBitmapRect()
   {
      RectF rect = null;
      
      try
      {
         rect = getBounds();
         
         if (fillBitmap)
            rect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
         else
         {
            float tx = rect.left + rect.width() / 2.0f, ty = rect.top + rect.height() / 2.0f;

            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float width, height;
            
            // Fits the bitmap by the box's shorter side and the bitmap's aspect, centred: a 300 by
            // 200 box with a 100 by 100 bitmap gives a 200 by 200 rect.
            if (rect.width() < rect.height())
            {
               width  = rect.width();
               height = width * h / w;
            }
            else
            {
               height = rect.height();
               width = height * w / h;
            }

            rect = new RectF(tx - width / 2.0f, ty - height / 2.0f, tx + width / 2.0f, ty + height / 2.0f);
         }
      }
      catch (Exception e) { e.printStackTrace(); rect = null; }
      
      return rect;
   }

   public final RectF getBounds()
   {
      float left = bounds.left, top = bounds.top, right = bounds.right, bottom = bounds.bottom;

      // A body move shifts all four sides; otherwise each grabbed edge moves alone. commit()
      // repeats this arithmetic on bounds, so the two must change together or the committed box
      // will differ from the preview.
      if ((handleMask & 2) != 0)
      {
         left += dragDx; right += dragDx;
         top += dragDy; bottom += dragDy;
      }
      else
      if (allowEdgeDrag)
      {
         if ((handleMask & 4) != 0)
            left += dragDx;
         if ((handleMask & 8) != 0)
            right += dragDx;
         if ((handleMask & 0x10) != 0)
            top += dragDy;
         if ((handleMask & 0x20) != 0)
            bottom += dragDy;

         // Centre-anchored edges also resize the other axis symmetrically by the same amount.
         // Pulling the left edge right by 20 moves top down 10 and bottom up 10, so width and
         // height both shrink by 20.
         if (centerAnchored)
         {
            if ((handleMask & 4) != 0)
            {
               top    = top + dragDx / 2.0f;
               bottom = bottom - dragDx / 2.0f;
            }

            if ((handleMask & 8) != 0)
            {
               top    = top - dragDx / 2.0f;
               bottom = bottom + dragDx / 2.0f;
            }

            if ((handleMask & 0x10) != 0)
            {
               left  = left + dragDy / 2.0f;
               right = right - dragDy / 2.0f;
            }
            
            if ((handleMask & 0x20) != 0)
            {
               left  = left - dragDy / 2.0f;
               right = right + dragDy / 2.0f;
            }
         }
      }
      
      return new RectF(left, top, right, bottom);
   }
   
   public final boolean isTransforming()
   {
      // True for a body move and for any edge or corner grab; false when idle or pressed on empty
      // space.
      return (handleMask != 1 && handleMask != 0xFFFFFFFF);
   }
   
   public final boolean isScaling()
   {
      // With the delete handle hidden, a top-left grab is not scaling and instead resizes the left
      // and top edges.
      return showDeleteHandle && (handleMask & 4) != 0 && (handleMask & 0x10) != 0;
   }
   
   private boolean isRotating()
   {
      // With the resize handle hidden, a bottom-right grab is not rotation and instead resizes the
      // right and bottom edges.
      return showResizeHandle && (handleMask & 8) != 0 && (handleMask & 0x20) != 0;
   }
   
   public final boolean isIdle()
   {
      return handleMask == 0xFFFFFFFF;
   }
   
   public final void commit()
   {
      if (!isIdle())
      {
         if ((handleMask & 2) != 0)
         {
            bounds.left += dragDx; bounds.right += dragDx;
            bounds.top += dragDy; bounds.bottom += dragDy;
         }
         else
         if (allowEdgeDrag)
         {
            if ((handleMask & 4) != 0)
               bounds.left += dragDx;
            if ((handleMask & 8) != 0)
               bounds.right += dragDx;
            if ((handleMask & 0x10) != 0)
               bounds.top += dragDy;
            if ((handleMask & 0x20) != 0)
               bounds.bottom += dragDy;
            
            if (centerAnchored)
            {
               if ((handleMask & 4) != 0)
               {
                  bounds.top    = bounds.top + dragDx / 2.0f;
                  bounds.bottom = bounds.bottom - dragDx / 2.0f;
               }

               if ((handleMask & 8) != 0)
               {
                  bounds.top    = bounds.top - dragDx / 2.0f;
                  bounds.bottom = bounds.bottom + dragDx / 2.0f;
               }

               if ((handleMask & 0x10) != 0)
               {
                  bounds.left  = bounds.left + dragDy / 2.0f;
                  bounds.right = bounds.right - dragDy / 2.0f;
               }
               
               if ((handleMask & 0x20) != 0)
               {
                  bounds.left  = bounds.left - dragDy / 2.0f;
                  bounds.right = bounds.right + dragDy / 2.0f;
               }
            }
         }
         
         rotation += pendingRotation;
         
         // Mask 1 rather than idle, so the item stays drawn after the gesture.
         handleMask = 1;
         dragDx = dragDy = 0.0f;
         pendingRotation = 0.0f;
      }
   }
   
   public final void press(float x, float y)
   {
      handleMask = 1;
      dragDx = dragDy = 0.0f;
      downPoint.x = x; downPoint.y = y;
      
      if (allowEdgeDrag)
      {
         // Edge hits use a 15 pixel band around each side, limited to that side's span plus the
         // same margin. On bounds 100 to 300 by 100 to 200, a press at (102, 150) sets mask 1 | 4
         // = 5. Near a corner two bits are set, and a box narrower than 30 pixels can set both
         // left and right.
         boolean valid_row = (y >= bounds.top - 15.0f && y < bounds.bottom + 15.0f);
         boolean valid_col = (x >= bounds.left - 15.0f && x < bounds.right + 15.0f);
         
         if (Math.abs(bounds.left - x) < 15.0f && valid_row)
            handleMask |= 4;
         if (Math.abs(bounds.right - x) < 15.0f && valid_row)
            handleMask |= 8;
         if (Math.abs(bounds.top - y) < 15.0f && valid_col)
            handleMask |= 0x10;
         if (Math.abs(bounds.bottom - y) < 15.0f && valid_col)
            handleMask |= 0x20;
      }
      
      // A body move is chosen only when no edge was hit and the point lies inside the box.
      if (handleMask == 1 && bounds.contains(x, y))
         handleMask = 2;
      
      // A press that hits neither an edge nor the body deselects the item.
      selected = (handleMask != 1);
   }
   
   public final void drag(float x, float y)
   {
      if (!isIdle() && !isScaling())
      {
         movePoint.x = x; movePoint.y = y;
         
         if (isRotating())
         {
            try
            {
               RectF rect = getBounds();
               float w = rect.width(), h = rect.height();

               PointF pt = new PointF(rect.left + w / 2.0f, rect.top + h / 2.0f);
               // The pending angle is the sweep around the live centre from the press point to the
               // finger. With the centre at (0,0), a press at (10,0) and the finger at (0,10), it
               // is -90 minus 180 = -270, the same turn as 90 degrees clockwise on a y-down
               // canvas.
               float startAngle = calcDegree(pt, downPoint), endAngle = calcDegree(pt, movePoint);
   
               pendingRotation = endAngle - startAngle;
            }
            catch (Exception e) { e.printStackTrace(); }
         }
         else
         {
            float dx = movePoint.x - downPoint.x;
            float dy = movePoint.y - downPoint.y;
   
            //공통 드래그 처리
            if (handleMask == 2)
            {
               // Body moves are checked per axis against limits, so a move blocked on one axis
               // still slides on the other.
               if (bounds.left + dx >= limits.left && bounds.right + dx < limits.right)
                  dragDx = dx;
               if (bounds.top + dy >= limits.top && bounds.bottom + dy < limits.bottom)
                  dragDy = dy;
            }
            
            //인디비듀얼 드래그 처리
            if ((handleMask & 4) != 0 && bounds.right - bounds.left - dx > 50)
            {
               // Edge drags keep the box at least 50 wide and 30 tall before the limit check. With
               // left 100 and right 200, dragging the left edge by 60 would leave 40 and is
               // refused; dragging it by 40 leaves 60 and is taken.
               if (bounds.left + dx >= limits.left) dragDx = dx;
            }
            
            if ((handleMask & 8) != 0 && bounds.right - bounds.left + dx > 50)
            {
               if (bounds.right + dx <= limits.right) dragDx = dx;
            }
            
            if ((handleMask & 0x10) != 0 && bounds.bottom - bounds.top - dy > 30)
            {
               if (bounds.top + dy >= limits.top) dragDy = dy;
            }
            
            if ((handleMask & 0x20) != 0 && bounds.bottom - bounds.top + dy > 30)
            {
               if (bounds.bottom + dy <= limits.bottom) dragDy = dy;
            }
         }
      }
   }
   
   private static float calcDegree(PointF start, PointF end)
   {
      // atan2 of start minus end gives the direction from end to start, from -180 to 180 degrees;
      // only differences of two such angles are used.
      double radians = Math.atan2(start.y - end.y, start.x - end.x);
      double degrees = Math.toDegrees(radians);
      
      return (float)degrees;
   }
}
