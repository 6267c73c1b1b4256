/*
 * Holds one sticker item, a text label or a bitmap, and routes drawing, placement and one-finger
 * touches to an ItemView. start must come first: it sets the mode, copies the view matrix and
 * places a square of side 2 x 60 dp around the given center. transform then passes the old and new
 * matrices to the item. In mode 91 the text is drawn centered on the item's bounds, both on screen
 * and in drawStickerWithMatrix. A second finger stops dragging until the last finger lifts.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.SysHelper;

/*
 * 文字贴纸控制类，控制编辑此类时贴纸的状态和移动以及文字添加等功能
*/

public final class TextSticker
{
    private ItemView item = new ItemView();
    private String text = "PhotoME";
    private String defaultText = "PhotoME";
    private Bitmap bitmap = null;
    /**
     * The view matrix from the last start or transform call; transform needs the old value, so it
     * stays null until start runs.
     */
    private Matrix matrix = null;
    /**
     * 91 draws the text over the item; 92 switches the item to edge mode (true, true) without
     * bitmap fill.
     */
    private int mode = 0;

    private Paint paint;
    private Context context;

    private int touchState = 0;
    private PointF touchPoint = new PointF();

    // Constructor
    public TextSticker(Context _context)
    { // 设置相关背景图状态
        context = _context;
        touchState = 0;

        item.setHandleVisibility(false, true, true);
        item.setEdgeMode(true, false);
        item.setFillBitmap(true);

        paint = new Paint(); //获取画笔
        paint.setColor(0xffffffff); //设置画笔颜色
        paint.setTextAlign(Paint.Align.CENTER); //设置画笔对齐方式
        paint.setAntiAlias(true);
        // 60 px white text. Center alignment makes the x passed to drawText the middle of the
        // string; y is the baseline.
        paint.setTextSize(60);
    }

    public final void drawSticker(Canvas canvas)
    {
        try
        {
            //绘制贴纸
            item.draw(canvas); 
            if (mode == 91)
            { // 模式91时在贴纸中心绘制文字
                RectF rect = item.getBounds();
                float x = rect.left + rect.width() / 2;
                float y = rect.top + rect.height() / 2;
                // The text is not wrapped or shrunk, so a long string can spread past the item's
                // bounds.
                canvas.drawText(text, x, y, paint);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
    * 设置模式 <br>
    * @param _mode 模式
    * @param mat 矩阵
    * @param x 中心x值
    * @param y 中心y值
    */
    public final void start(int _mode, Matrix mat, float x, float y)
    {
        mode = _mode;
        // Copied so that later changes to the caller's matrix do not alter the stored one.
        matrix = new Matrix(mat);
        touchState = 0;
        item.reset();

        // With 60 dp equal to 120 px, a center at (400, 300) gives bounds from (280, 180) to (520,
        // 420).
        int halfSide = SysHelper.dp2Px(60);
        if (mode == 92)
        {
            item.setEdgeMode(true, true);
            item.setFillBitmap(false);
        }
        else
        {
            item.setEdgeMode(true, false);
            item.setFillBitmap(true);
        }
        item.setBounds(x - halfSide, y - halfSide, x + halfSide, y + halfSide);
    }

    public static void onEnd()
    {

    }

    /**
     * @param mat 矩阵
     */
    public final void transform(Matrix mat)
    {
        // The old matrix must be passed before it is replaced on the next line.
        item.transformBounds(matrix, mat);
        matrix = new Matrix(mat);
    }

    // the typed text; none gives the default
    public final void setText(String s)
    {
        // Null, empty or all-space input falls back to "PhotoME".
        text = (s == null || s.trim().length() <= 0) ? defaultText : s;
    }

    /**
     * @param alpha
     *            透明的度
     */
    public final void setItemAlpha(int alpha)
    {
        item.setAlpha(alpha);
    }

    /**
     * @param bmp
     *            位图
     */
    public final void setBitmap(Bitmap bmp)
    {
        try
        {
            Bitmap oldBitmap = bitmap;
            bitmap = bmp;
            item.setBitmap(bitmap, true, true);

            // The old bitmap is recycled only after the item has been given the new one.
            if (oldBitmap != null)
                oldBitmap.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @param c 画布
     * @param mat 矩阵
     */
    public final void drawStickerWithMatrix(Canvas c, Matrix mat)
    {
        try
        {
            item.drawTransformed(c, mat);
            // the text as drawSticker shows it, mapped the same way
            if (mode == 91)
            {
                RectF rect = item.getBounds();
                float[] pt = { rect.left + rect.width() / 2, rect.top + rect.height() / 2 };
                mat.mapPoints(pt);
                // The paint is copied so the shared paint keeps its 60 px size. A matrix that
                // halves distances draws the text at 30 px.
                Paint p = new Paint(paint);
                p.setTextSize(mat.mapRadius(paint.getTextSize()));
                c.drawText(text, pt[0], pt[1], p);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return 活动
     */
    public final boolean isActive()
    {
        return item.isTransforming();
    }

    /**
     * @param event 触摸事件
     */
    public final void onTouch(MotionEvent event)
    {
        try
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    // touchPoint is reused on every press rather than creating a new point.
                    touchPoint.set(event.getX(), event.getY());
                    item.press(touchPoint.x, touchPoint.y);
                    touchState = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Set to 2 so that later moves are ignored until ACTION_UP sets the state back
                    // to 0.
                    touchState = 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1)
                        item.drag(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    // Only the last finger lifting commits the item; a second finger lifting does
                    // not.
                    item.commit();
                    touchState = 0;
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
