/*
 * Places two circular outlines below a region and lets one finger move or resize them at a fixed
 * aspect ratio; getBreastRect reports their committed bounds. reset leaves both idle and undrawn,
 * and setRegion makes them visible again. Touch down goes to the left outline first and reaches
 * the right one only if the left did not start a drag, while move and release go to both; this
 * does not disturb an untouched outline, which sits in state 1.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * 유방성형작업을 진행한다.
 */
public final class SkewBreast
{
	private Context context; // 환경변수집합;

	private RectView leftRect = new RectView(); // 왼쪽유방
	private RectView rightRect = new RectView(); // 오른쪽유방
	private RectF region = null; // 복합리스을 실현하는 주위직사각형
	private Matrix matrix = null;

	private boolean enabled = true;
	
	private int touchState = 0;
	private PointF touchPoint = new PointF();
		
	public SkewBreast(Context context)
	{
		this.context = context;		
		touchState = 0;

		leftRect.setShape(2, false, true);
		rightRect.setShape(2, false, true);
		
		leftRect.setResizeMode(true, true);
		rightRect.setResizeMode(true, true);
	}

	public final void reset(Matrix mm)
	{
		touchState = 0;

		leftRect.reset();
		rightRect.reset();

		region = null;
		matrix = new Matrix(mm);
	}

	public final static void onEnd()
	{
	}
	
	public final void setEnabled(boolean b) {
		enabled = b;
	}	

	/**
	 * 모든 좌표들을 적용한다.
	 */
	public final void setRegion(Matrix mm, RectF rc)
	{
		matrix = new Matrix(mm);
		region = new RectF(rc.left, rc.top, rc.right, rc.bottom);

		float w = rc.width(), h = rc.height();
		// Centres sit 1.25 region heights below the bottom, each diameter is 0.8 of the width and
		// inner edges sit w/8 from the centre line: a (0,0,100,100) region gives
		// (-42.5,185,37.5,265) and (62.5,185,142.5,265).
		float cx = rc.left + w / 2, cy = rc.bottom + h * 2.5f / 2;
		
		float L = 2 * w / 2.5f; 
		float dx = w / 8;
		
		leftRect.setRect(cx - dx - L, cy - L / 2, cx - dx, cy + L / 2);
		rightRect.setRect(cx + dx, cy - L / 2, cx + dx + L, cy + L / 2);

		updateLimitRect();
	}
	
	/**
	 * 처리상태를 되돌린다
	 */
	public final boolean isActive()
	{
		return (leftRect.isDragging() || rightRect.isDragging());
	}

	/**
	 * RectView를 계산한다.
	 */
	public final RectF getBreastRect(int index) {
		// A copy of the committed bounds, without any move in progress; other indices give null.
		if (index == 0)
			return leftRect.getRect();
		else if (index == 1)
			return rightRect.getRect();
		else return null;
	}
	
	private static void updateLimitRect() {
		int screenWidth = AppMain.screenWidth;
		int screenHeight = AppMain.screenHeight;
	}
	
	/**
	 * 그림을 뿌린다.
	 */
	public final void draw(Canvas canvas)
	{
		if (!enabled)
			return;
		
		try {
			leftRect.draw(canvas);
			rightRect.draw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 터치처리
	 */
	public final void onTouchEvent(MotionEvent event)
	{
		if (!enabled)
			return;
		
		try
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:			
				touchPoint.set(event.getX(), event.getY());
				
				leftRect.onTouchDown(touchPoint.x, touchPoint.y);
				if (!leftRect.isDragging())
					rightRect.onTouchDown(touchPoint.x, touchPoint.y);
				
				touchState = 1;				
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger sets state 2, so moves are ignored until release.
				touchState = 2;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				break;

			case MotionEvent.ACTION_UP:
				// Committing the untouched outline leaves it unchanged, since its offsets are
				// zero.
				leftRect.applyChanges();
				rightRect.applyChanges();
				
				updateLimitRect();
			
				touchState = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchState == 1) {
					leftRect.onTouchMove(event.getX(), event.getY());
					rightRect.onTouchMove(event.getX(), event.getY());
				}
								
				break;
				
			case MotionEvent.ACTION_CANCEL:
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
