/*
 * Places two circular cheek outlines and a chin outline over a face region and lets one finger
 * move them without resizing. After setRegion, applyMatrix and each release, updateLayout rebuilds
 * every outline's limits from the others' committed positions, so neither cheek can move past the
 * other's centre and the chin stays below both cheeks. Touch down is offered to the left cheek,
 * then the right, then the chin, stopping at the first that starts a move; getCheekRect and
 * getFeatureRect read the results.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public final class SkewFace
{
	private Context context; // 환경변수집합
	
	private RectView leftRect = new RectView(); // 볼류형(원)
	private RectView rightRect = new RectView(); // 볼류형(원)
	private RectView chinRect = new RectView(); // 턱
	
	private RectF region = null; // 대상주위직사각형
	private Matrix matrix = null;
	
	private boolean enabled = true;
	
	private int touchState = 0;
	private PointF touchPoint = new PointF();
		
	public SkewFace(Context context)
	{
		this.context = context;		
		touchState = 0;

		// With no close mark, handles or resizing, a touch either moves an outline or does
		// nothing.
		leftRect.setShape(2, false, false);
		leftRect.setResizeMode(false, false);
		
		rightRect.setShape(2, false, false);
		rightRect.setResizeMode(false, false);
		
		chinRect.setShape(4, false, false);
		chinRect.setResizeMode(false, false);
	}
	
	public final void reset(Matrix mm)
	{		
		touchState = 0;

		leftRect.reset();
		rightRect.reset();
		chinRect.reset();

		region = null;
		matrix = new Matrix(mm);
	}
	
	public final static void onEnd()
	{
	}
	
	public final void applyMatrix(Matrix newMatrix) {		
		leftRect.transform(matrix, newMatrix);		
		rightRect.transform(matrix, newMatrix);
		chinRect.transform(matrix, newMatrix);
		
		matrix = new Matrix(newMatrix);
		updateLayout();
	}

	public final void setEnabled(boolean b) {
		enabled = b;
	}
	
	public final void setRegion(Matrix mm, RectF rc)
	{		
		matrix = new Matrix(mm);
		region = new RectF(rc.left, rc.top, rc.right, rc.bottom);
		
		float w = rc.width(), h = rc.height();
		float cx = rc.left + w / 2, cy = rc.top + h / 2;
		
		// Cheeks are a third of the width at 1.5:1, flush with the sides and centred vertically;
		// the chin is half the width at 3:1, centred on the bottom edge. A 300x300 region at the
		// origin gives cheeks (0,116.7,100,183.3) and (200,116.7,300,183.3) and chin
		// (75,275,225,325).
		float cw = w / 3, ch = cw / 1.5f;
		float ew = w / 2, eh = ew / 3f;
		
		leftRect.setRect(rc.left, cy - ch / 2, rc.left + cw, cy + ch / 2);
		rightRect.setRect(rc.right - cw, cy - ch / 2, rc.right, cy + ch / 2);

		chinRect.setRect(cx - ew / 2, rc.bottom - eh / 2, cx + ew / 2, rc.bottom + eh / 2);
		
		updateLayout();
	}
	
	/**
	 * 처리상태를 되돌린다.
	 */
	public final boolean isActive()
	{
		return (leftRect.isDragging() || rightRect.isDragging() 
				|| chinRect.isDragging());
	}

	/**
	 * 볼특징점을 얻는다.
	 */
	public final RectF getCheekRect(int index) {
		if (index == 0)
			return leftRect.getRect();
		else if (index == 1)
			return rightRect.getRect();
		else return null;
	}
	
	/**
	 * 턱사각형 좌우의 특징직사각형을 얻는다.
	 */
	public final RectF getFeatureRect(int index) {
		float ew = chinRect.getWidth();
		float eh = chinRect.getHeight();
		
		float cx = chinRect.getLeft() + ew / 2;
		float cy = chinRect.getTop() + eh / 2;
		
		// Each side box is ew tall, centred on the chin's middle row, and reaches from ew/3 to
		// 1.2ew out from its centre: a chin 150 wide centred at (150,300) gives (-30,225,100,375)
		// and (200,225,330,375). Any index other than 0 returns the right box.
		RectF leftSideRect = new RectF(cx - 1.2f * ew, cy - ew / 2, cx - ew / 3, cy + ew / 2);
		RectF rightSideRect = new RectF(cx + ew / 3, cy - ew / 2, cx + 1.2f * ew, cy + ew / 2);
		
		if (index == 0)
			return leftSideRect;
		else 
			return rightSideRect;
	}
	
	private void updateLayout() {
		int screenWidth = AppMain.screenWidth;
		int screenHeight = AppMain.screenHeight;
		
		float cw = leftRect.getWidth();
		
		// The left cheek's right edge stops at the right cheek's left plus half a cheek width, and
		// the right cheek's left edge at the left cheek's right minus half; both stay above the
		// chin's top.
		leftRect.setLimitRect(0, 0, rightRect.getLeft() + cw / 2, chinRect.getTop());
		rightRect.setLimitRect(leftRect.getRight() - cw / 2, 0, screenWidth, chinRect.getTop());
		
		// The chin's top limit is the lower of the two cheek bottoms.
		float topY = Math.max(leftRect.getBottom(), rightRect.getBottom());
		chinRect.setLimitRect(0, topY, screenWidth, screenHeight);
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
			chinRect.draw(canvas);			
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
				
				// The chin is tried only when neither cheek started a move, so overlapping
				// outlines favour the cheeks.
				if (!leftRect.isDragging() && !rightRect.isDragging())
					chinRect.onTouchDown(touchPoint.x, touchPoint.y);
				
				touchState = 1;				
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchState = 2;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
	
			case MotionEvent.ACTION_UP:
				leftRect.applyChanges();
				rightRect.applyChanges();
				chinRect.applyChanges();
				
				// Limits use committed positions, so they are rebuilt only after applyChanges.
				updateLayout();
							
				touchState = 0;
				break;
	
			case MotionEvent.ACTION_MOVE:
				if (touchState == 1) {
					leftRect.onTouchMove(event.getX(), event.getY());
					rightRect.onTouchMove(event.getX(), event.getY());
					chinRect.onTouchMove(event.getX(), event.getY());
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
