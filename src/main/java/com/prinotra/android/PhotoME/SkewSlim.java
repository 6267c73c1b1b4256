/*
 * Turns a one-finger drag into a rectangle, a rotation angle and a scale, and passes them to an
 * EditorView.ToolListener. onTouch keeps the touch-down point in startPoint and the latest finger
 * position in endPoint, and drawSkew draws circles at both points joined by a line while the drag
 * lasts. On release, a drag longer than 40 px on either axis is measured by getRotate and then
 * reshaped in place by computeRect. computeRect also writes the shared scale field, which onTouch
 * reads right after. A second finger cancels the gesture, and every release clears both points.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.SysHelper;

// 瘦身
public final class SkewSlim
{
    private Context context;
    private PointF startPoint = null;
    private PointF endPoint = null;
    private Paint paint = new Paint();
    private EditorView.ToolListener listener = null;
    /**
     * Written by computeRect as the capped drag length divided by maxLength, so it lies in (0, 1].
     * onTouch reads it right after computing the rectangle; between gestures it keeps the last
     * value.
     */
    private float scale = 1.0f;

    /**
     * Set to 0 when idle, 1 after the first finger goes down and 2 after a second finger; only
     * reset and onTouch change it.
     */
    private int state = 0;

    // Constructor
    public SkewSlim(Context _context)
    {
        // 构造方法,设置相关信息
        context = _context;

        state = 0; // 设置状态为空闲
        paint.setStrokeWidth(2.5f); // 设置画笔宽度
        paint.setStyle(Paint.Style.STROKE); // 设置画笔样式
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff); // 设置画笔色值
    }

    /**
     * Call between gestures: with startPoint and endPoint null, drawSkew draws nothing and
     * computeRect returns null.
     */
    public final void reset()
    {
        // 重置Slim的状态为空闲,清空起止点
        state = 0;
        startPoint = null;
        endPoint = null;
    }

    public static void onEnd()
    {// 此方法为空

    }

    public final void setListener(EditorView.ToolListener _listener)
    {
        listener = _listener;
    }

    /**
     * atan2 takes (dx, dy), not (dy, dx), so the angle is measured from the downward y axis. A
     * drag straight down gives 0, straight right gives 90, straight left gives -90, and the result
     * stays within -180 to 180 degrees.
     */
    private static float getRotate(PointF p1, PointF p2)
    {
        // 获取旋转角度,通过角度的切线值计算出角度
        return (float)Math.toDegrees(Math.atan2((p2.x - p1.x), (p2.y - p1.y)));
    }

    // 计算一个矩形 
    private RectF computeRect()
    {
        // Rewrites startPoint and endPoint in place, so the caller must read any raw drag value
        // before calling this; null is returned when either point is missing.
        RectF rect = null; // 声明一个矩形

        if (startPoint == null || endPoint == null)
        {// 初始点为空,结束点为空,返回null
            rect = null;
        }
        else
        {
            try
            {
                // 最大长度与固定宽度(像素)
                float maxLength = SysHelper.dp2Px(120);
                float fixedWidth = SysHelper.dp2Px(100);
                // Only the sizes are taken here; the signs of the drag are checked again below
                // against the untouched coordinates.
                float w = Math.abs(endPoint.x - startPoint.x);
                float h = Math.abs(endPoint.y - startPoint.y);

                // Ties go to the vertical branch. The longer drag axis is capped at maxLength and
                // the other side is fixed at fixedWidth.
                if (w > h)
                {// 如果宽大于高
                    if (w > maxLength)
                        w = maxLength; // 如果x大于设定点值,则将x设置为设定点值

                    // scale runs from 0 to 1. For example, if maxLength is 240 px and the drag is
                    // 120 px, scale is 0.5.
                    scale = w / maxLength; // 比例 = 长度 / 最大长度
                    // Worked case with maxLength 240 px: a drag from x 100 to x 300 gives w 200
                    // and scale about 0.83. Start moves to x 50 and end becomes x 250, so the
                    // rectangle starts a quarter of its length behind the touch-down point.
                    if (endPoint.x > startPoint.x)
                    {// 结束点x大于初始点x,初始点x左移w/4,结束点x = 初始点x + w
                        startPoint.x -= w / 4;
                        endPoint.x = startPoint.x + w;
                    }
                    else
                    {// 结束点x小于等于初始点x,初始点x右移w/4,结束点x = 初始点x - w
                        startPoint.x += w / 4;
                        // For a leftward drag, left is greater than right in the RectF built
                        // below; the constructor does not sort the edges.
                        endPoint.x = startPoint.x - w;
                    }

                    // startPoint.y has not been moved yet, so this still compares the raw drag
                    // direction on y.
                    if (endPoint.y > startPoint.y)
                    {// 结束点y大于初始点y,以初始点y为中心取固定宽度
                        // The short side is fixedWidth wide and centered on the original start y.
                        startPoint.y -= fixedWidth / 2;
                        endPoint.y = startPoint.y + fixedWidth;
                    }
                    else
                    {// 结束点y小于等于初始点y,以初始点y为中心取固定宽度
                        startPoint.y += fixedWidth / 2;
                        endPoint.y = startPoint.y - fixedWidth;
                    }

                    // 在初始点和结束点之间建立一个矩形
                    rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                }
                else
                {// 否则高大于等于宽
                    if (h > maxLength)
                        h = maxLength; // 如果高大于设定点值,则将高设置为设定点值

                    scale = h / maxLength; // 比例 = 长度 / 最大长度
                    // Same as the horizontal case on y: a downward drag of 300 px with maxLength
                    // 240 px is capped to 240, scale becomes 1, and the rectangle runs from 60 px
                    // above the touch-down point to 180 px below it.
                    if (endPoint.y > startPoint.y)
                    {// 结束点y大于初始点y,初始点y上移h/4,结束点y = 初始点y + h
                        startPoint.y -= h / 4;
                        endPoint.y = startPoint.y + h;
                    }
                    else
                    {// 结束点y小于等于初始点y,初始点y下移h/4,结束点y = 初始点y - h
                        startPoint.y += h / 4;
                        endPoint.y = startPoint.y - h;
                    }

                    // With fixedWidth 200 px and touch-down x 500, the rectangle spans x 400 to
                    // 600 whichever way the drag leans.
                    if (endPoint.x > startPoint.x)
                    {// 结束点x大于初始点x,以初始点x为中心取固定宽度
                        startPoint.x -= fixedWidth / 2;
                        endPoint.x = startPoint.x + fixedWidth;
                    }
                    else
                    {// 结束点x小于等于初始点x,以初始点x为中心取固定宽度
                        startPoint.x += fixedWidth / 2;
                        endPoint.x = startPoint.x - fixedWidth;
                    }

                    // 在初始点和结束点之间建立一个矩形
                    rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                }
            }
            catch (Exception e)
            {// 捕获异常并打印
                e.printStackTrace();
            }
        }
        // 返回矩形
        return rect;
    }

    public final void drawSkew(Canvas canvas)
    {
        // 用于在画布上画内容
        try
        {
            // endPoint is only set by a move or a release, so right after touch-down nothing is
            // drawn.
            if (startPoint == null || endPoint == null)
                return; // 初始点或结束点为空则不做操作,直接返回

            Path path;
            path = new Path();
            // Both circles have a fixed 25 px radius in canvas pixels and use the white 2.5 px
            // stroke paint set up in the constructor.
            path.addCircle(startPoint.x, startPoint.y, 25, Path.Direction.CW); // 建立一个圆
            canvas.drawPath(path, paint); // 绘制一个圆
            path = new Path();
            path.addCircle(endPoint.x, endPoint.y, 25, Path.Direction.CW); // 建立一个圆
            canvas.drawPath(path, paint); // 绘制一个圆

            // 从初始点到结束点画线
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
        }
        catch (Exception e)
        {// 捕获异常并打印
            e.printStackTrace();
        }
    }

    /**
     * @param event
     *            事件
     */
    public final void onTouch(MotionEvent event)
    {
        // 当Touch事件发生时调用
        try
        {
            // Masking with ACTION_MASK strips the pointer index, so multi-touch down and up events
            // reach the pointer cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                // 对Touch事件执行基本操作
                case MotionEvent.ACTION_DOWN:
                {// 按下事件      
                    startPoint = new PointF(event.getX(), event.getY()); // 设置初始点
                    state = 1;
                }
                    break;

                // Clearing startPoint cancels the gesture: the later release finds it null and
                // reports nothing.
                case MotionEvent.ACTION_POINTER_DOWN:
                {// 第二点按下事件
                    state = 2;
                    startPoint = null;
                }
                    break;

                case MotionEvent.ACTION_MOVE:
                {// 移动事件,更新结束点
                    // Each move creates a new endPoint, so drawSkew always sees the latest finger
                    // position.
                    endPoint = new PointF(event.getX(), event.getY());
                }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                {// 抬起,第二点抬起
                    if (startPoint != null)
                    {// 初始点不为空
                        endPoint = new PointF(event.getX(), event.getY());

                        if (listener != null)
                        { // 将矩形、旋转角度和比例通知监听器
                            // The angle must be taken here, before computeRect moves the points;
                            // otherwise it would be measured from the reshaped rectangle.
                            float rotation = getRotate(startPoint, endPoint); // 旋转角度
                            float dx = Math.abs(endPoint.x - startPoint.x);
                            float dy = Math.abs(endPoint.y - startPoint.y);

                            // Drags of 40 px or less on both axes are ignored. For example, dx 30
                            // and dy 35 sends nothing, while dx 41 is enough.
                            if (dx > 40 || dy > 40)
                            {// 滑动范围不能过小
                                RectF rect = computeRect();
                                // Java evaluates arguments left to right and computeRect has
                                // already run on the line above, so scale holds this drag's value.
                                listener.onRectChanged(rect, rotation, scale);
                            }
                        }
                    }

                    // Every release, reported or not, returns the tool to idle so the next
                    // touch-down starts a new gesture.
                    startPoint = null;
                    endPoint = null;
                    state = 0;
                }
                    break;
            }// End of Switch
        }// End of try
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }// End of OnTouch()

}// end
