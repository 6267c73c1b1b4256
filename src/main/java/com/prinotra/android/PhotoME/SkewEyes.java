/*
 * Manages two oval outlines with close marks that can be moved, resized at a fixed ratio, closed
 * by tapping their top-right corner and placed again by tapping elsewhere. setRegion lays both at
 * the sides of a region, applyMatrix carries them through view changes, and getEyeRect reports the
 * committed bounds of the visible ones. The stored matrix has to be the one the outlines were last
 * mapped with, since applyMatrix inverts it.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.SysHelper;

public final class SkewEyes
{
	private Context context; // 환경변수집합
	private RectView leftEye = new RectView();
	private RectView rightEye = new RectView();
	private RectF region = null; // 대상주위직사각형
	private Matrix matrix = null;
	
	private int touchState = 0;
	private PointF touchPoint = new PointF();
	
	public SkewEyes(Context context)
	{
		this.context = context;		
		touchState = 0;

		leftEye.setShape(3, true, true);
		leftEye.setResizeMode(true, true);
		
		rightEye.setShape(3, true, true);		
		rightEye.setResizeMode(true, true);
	}
	
	public final void reset(Matrix mm)
	{		
		touchState = 0;

		leftEye.reset();
		rightEye.reset();

		matrix = new Matrix(mm);
	}
	
	public final static void onEnd()
	{
	}
	
	/**
	 * Each call starts from the matrix stored by the previous call or by setRegion or reset.
	 */
	public final void applyMatrix(Matrix newMatrix) {		
		leftEye.transform(matrix, newMatrix);		
		rightEye.transform(matrix, newMatrix);
		matrix = new Matrix(newMatrix);
	}

	public final void setRegion(Matrix mm, RectF rc)
	{		
		matrix = new Matrix(mm);
		region = new RectF(rc.left, rc.top, rc.right, rc.bottom);
		
		float w = rc.width(), h = rc.height();
		float cx = rc.left + w / 2, cy = rc.top + h / 2;
		
		// Each eye is a third of the region width at 1.5:1, flush with a side and centred
		// vertically: a 300x200 region at the origin gives (0,66.7,100,133.3) and
		// (200,66.7,300,133.3).
		float width = w / 3, height = width / 1.5f;
		
		leftEye.setRect(rc.left, cy - height / 2, rc.left + width, cy + height / 2);
		rightEye.setRect(rc.right - width, cy - height / 2, rc.right, cy + height / 2);
	}
	
	/**
	 * 처리상태를 되돌린다.
	 */
	public final boolean isActive()
	{
		return (leftEye.isDragging() || rightEye.isDragging());
	}
	
	/**
	 * RectView를 계산한다.
	 */
	public final RectF getEyeRect(int eyeIndex) {
		// Index 0 gives the first visible eye, left preferred, and index 1 only the right eye when
		// both are visible; with only the right eye shown, index 0 returns it and index 1 returns
		// null.
		int visibleCount = 0;
		if (!leftEye.isIdle())
			visibleCount++;
		if (!rightEye.isIdle()) 
			visibleCount++;
		
		if (visibleCount == 0)
			return null;
		else {
			if (eyeIndex == 0) {
				if (!leftEye.isIdle())
					return leftEye.getRect();
				else if (!rightEye.isIdle())
					return rightEye.getRect();
			}
			else if (eyeIndex == 1 && visibleCount == 2)
				return rightEye.getRect();
			
			return null;
		}
	}
	
	/**
	 * 그림을 뿌린다.
	 */
	public final void draw(Canvas canvas)
	{
		try {
			leftEye.draw(canvas);
			rightEye.draw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 터치처리
	 */
	public final void onTouchEvent(MotionEvent event)
	{
		try
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				touchPoint.set(event.getX(), event.getY());
				
				// Only visible eyes get touch down, because onTouchDown would make an idle eye
				// visible.
				if (!leftEye.isIdle())
					leftEye.onTouchDown(touchPoint.x, touchPoint.y);
				
				if (!leftEye.isDragging()) {
					if (!rightEye.isIdle())
						rightEye.onTouchDown(touchPoint.x, touchPoint.y);
				}
				
				touchState = 1;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				touchState = 2;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				break;

			case MotionEvent.ACTION_UP:
				
				if (touchState == 1) {					
					float px = event.getX(), py = event.getY();
					// New eyes get half-width dx and half-height dx/1.5, but placeRect keeps an
					// earlier size if the eye had one.
					int dx = SysHelper.dp2Px(35.0f);
					int dy = (int)(dx / 1.5f);					
																	
					// 짧게 누르면 비어있는 눈 사각형을 그 위치에 놓는다.
					if (Math.abs(px - touchPoint.x) < 15.0f && 
							Math.abs(py - touchPoint.y) < 15.0f) {
						// The left eye is filled first, and neither while the other eye is
						// grabbed, so tapping an eye's handle or close mark does not also place a
						// new eye.
						if (leftEye.isIdle() && !rightEye.isDragging())
							leftEye.placeRect(px - dx, py - dy, px + dx, py + dy);
						else if (rightEye.isIdle() && !leftEye.isDragging())
							rightEye.placeRect(px - dx, py - dy, px + dx, py + dy);
					}
					
					// Releasing on the close corner hides that eye; doing it before applyChanges
					// makes that call return early and drop the pending offset.
					if (leftEye.isAtCorner())
						leftEye.reset();
					if (rightEye.isAtCorner())
						rightEye.reset();
				}
				
				leftEye.applyChanges();
				rightEye.applyChanges();								
								
				touchState = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchState == 1) {
					leftEye.onTouchMove(event.getX(), event.getY());
					rightEye.onTouchMove(event.getX(), event.getY());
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
