/*
 * Draws a hue ring from a SweepGradient around a filled center circle in the current color. A
 * press or drag on the ring turns the touch angle into a color interpolated between adjacent
 * hueColors entries. That color goes to the optional listener, becomes the center color and
 * triggers a redraw. A press inside the center leaves the color unchanged, and moves are ignored
 * until the next press. The view's size is fixed at twice the dp-based half sizes.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

import com.prinotra.android.libapi.SysHelper;

public final class ColorView extends View 
{
	private Paint ringPaint;
	private Paint centerPaint;
	private int halfWidth = 100;
	private int halfHeight = 100;
	private int ringWidth = 30;
	private boolean touchingCenter = true;
	private ColorView.OnColorSelectedListener listener = null;
	
	/**
	 * Nine stops spread evenly round the ring, with matching first and last entries so the sweep
	 * closes without a seam. onTouchEvent interpolates over the same array, both measured from the
	 * positive x axis toward positive y.
	 */
	private final int[] hueColors =
    {
		0xFFFF0000, 0xFFFF00FF, 0xFF000000, 0xFF0000FF, 0xFF00FFFF,
        0xFFFFFFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };
	
	public ColorView(Context context, int color) 
	{
		super(context);
		
		// The gradient is centred at (0, 0) because onDraw translates the canvas to the view
		// center.
		SweepGradient s = new SweepGradient(0, 0, hueColors, null);
		
		// onDraw translates by halfWidth on both axes, which relies on the two half sizes being
		// equal.
		halfWidth = SysHelper.dp2Px(60.f);
		halfHeight = SysHelper.dp2Px(60.f);
		ringWidth = SysHelper.dp2Px(35.f);
		
		listener = null;
		
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(s);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(color);
        centerPaint.setStrokeWidth(5);
        
        invalidate();
	}
	
	public interface OnColorSelectedListener 
	{
		void onColorSelected(int color);
	}
	
	public final void setOnColorSelectedListener(ColorView.OnColorSelectedListener listener)
	{
		this.listener = listener;
	}
	
	@Override
    protected final void onDraw(Canvas canvas) 
	{
        // r is the radius of the stroke's middle, so the ring's outer edge meets the view bounds.
        // With halfWidth 60 dp and ringWidth 35 dp, r = 42.5 dp and the ring covers 25 to 60 dp
        // from the center.
        float r = halfWidth - ringPaint.getStrokeWidth() * 0.5f;
        
        canvas.translate(halfWidth, halfWidth);
        canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
        
        // The center circle is drawn only while touchingCenter is true: initially, and after a
        // press inside it. After a ring press it stays hidden until the next center press.
        if(touchingCenter) 
        {
            canvas.drawCircle(0, 0, halfWidth - ringWidth, centerPaint);
            int cacheColor = centerPaint.getColor();
            centerPaint.setStyle(Paint.Style.STROKE);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(cacheColor);
        }
    }
	
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // The measure specs are ignored; the size is always 2 x halfWidth by 2 x halfHeight.
        setMeasuredDimension(halfWidth * 2, halfHeight * 2);
    }

    public final int getColor() 
    {
        return centerPaint.getColor();
    }

    /**
     * Linear interpolation rounded to an int. For example, ave(255, 0, 0.25) = round(-63.75) + 255
     * = 191.
     */
    private static int ave(int start, int stop, float fraction)
    {
        return Math.round((stop - start) * fraction) + start;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) 
    {
    	float x = event.getX() - halfWidth;
        float y = event.getY() - halfHeight;
        int color;
        float angle;
        // True when the touch lies inside the ring's inner edge, halfWidth - ringWidth from the
        // center. Such a press sets touchingCenter, and later moves are then ignored until the next
        // press.
        boolean inCenter = Math.sqrt(x * x + y * y) <= halfWidth - ringWidth;

        switch (event.getAction()) 
        {
	        case MotionEvent.ACTION_DOWN:
	            touchingCenter = inCenter;
	
	            if(inCenter) 
	            {
	                invalidate();
	                break;
	            }
	            
	            // a press outside the center falls through and picks a color
	        case MotionEvent.ACTION_MOVE:
	            if(!touchingCenter) 
	            {
	                // The angle becomes a fraction of a full turn, and negative results are
	                // shifted into [0, 1). For a touch straight below the center, atan2 gives
	                // pi/2, so angle = 0.25; times 8 this is 2.0, which selects hueColors[2] with
	                // p = 0.
	                angle = (float) Math.atan2(y, x) / 6.283185f;
	
	                if(angle < 0)
	                {
	                    angle = 1 + angle;
	                }
	                
	                // These end guards keep index + 1 inside the array.
	                if(angle <= 0) 
	                {
	                    color = hueColors[0];
	                } 
	                else if (angle >= 1) 
	                {
	                    color = hueColors[hueColors.length - 1];
	                } 
	                else 
	                {
	                    angle = angle * (hueColors.length - 1);
	                    int index = (int) angle;
	                    float p = angle - index;
	                    int c0 = hueColors[index];
	                    int c1 = hueColors[index + 1];
	                    int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	                    int r = ave(Color.red(c0), Color.red(c1), p);
	                    int g = ave(Color.green(c0), Color.green(c1), p);
	                    int b = ave(Color.blue(c0), Color.blue(c1), p);
	                    color = Color.argb(a, r, g, b);
	                }
	
	                if(listener != null) 
	                {
	                    listener.onColorSelected(color);
	                }
	
	                centerPaint.setColor(color);
	                invalidate();
	            }
	            
	            break;
	
	        case MotionEvent.ACTION_UP:
	            if(touchingCenter) 
	            {
	                invalidate();
	            }
	            
	            break;
        }
        
        // Returning true for every action keeps move and up events coming to this view.
        return true;
    }
}
