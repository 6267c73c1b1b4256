/*
 * Manages face decoration items drawn over an image. Some types use a single wholeItem; the others
 * use a left/right pair, where the left item shows a flipped copy of the bitmap from BitmapHelper.
 * A caller sets the type and bitmap, then either layout fits the items to face bounds or taps
 * place them. handleTouch runs a small state machine that presses, drags, places, resets scaling
 * items and commits on release. matrix holds the current image transform, and transform passes the
 * old and new matrices to the items before storing the new one.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.SysHelper;

/**
 * Places decoration items over a face. Types 13, 15 and 16 use the single wholeItem; all other
 * types use the mirrored leftItem/rightItem pair.
 */
public final class DecoFace 
{
	private Context context = null;
	
	private ItemView leftItem = new ItemView();
	private ItemView rightItem = new ItemView();
	
	//between wholeItem and leftItem/rightItem, only one of them can be used
	private ItemView wholeItem = new ItemView();
	/**
	 * Used only by type 12 layout, where its bounds define the two side rectangles; all its
	 * handles are hidden.
	 */
	private ItemView guideItem = new ItemView();

	private Bitmap flippedBitmap = null;
	private Bitmap sourceBitmap = null;
	private Bitmap singleBitmap = null;
	
	private RectF bounds = null;
	private Matrix matrix = null;
	private int faceType = 0;
	
	private int touchState = 0; //0: idle; 1: down; 2: control;
	
	/**
	 * Where the last first-pointer press landed; ACTION_UP compares against it to detect a tap.
	 */
	private PointF downPoint = new PointF();
	
	public DecoFace(Context context) 
	{ 
		this.context = context;
		
		// The default is type 11, a pair in edge mode (true, true) without fill, the same settings
		// setFaceType applies to non-14 pair types.
		faceType = 11;
		touchState = 0;
		
		leftItem.setHandleVisibility(true, true, true);
		leftItem.setEdgeMode(true, true);
		leftItem.setFillBitmap(false);
		
		rightItem.setHandleVisibility(true, true, true);
		rightItem.setEdgeMode(true, true);
		rightItem.setFillBitmap(false);
		
		wholeItem.setHandleVisibility(false, true, true);
		wholeItem.setEdgeMode(true, false);
		wholeItem.setFillBitmap(true);
		
		guideItem.setHandleVisibility(false, false, false);
		
	}
	
	public final void reset(Matrix matrixApply)
	{
		touchState = 0;
		
		leftItem.reset();
		rightItem.reset();
		wholeItem.reset();
		guideItem.reset();
		
		bounds=null;
		
		// A copy, so later changes to the caller's matrix do not reach this one.
		matrix = new Matrix(matrixApply);
	}
	
	public static void onEnd()
	{
	}
	
	public final void transform(Matrix matrixTransform)
	{
		if(isSingleType())
		{
			wholeItem.transformBounds(matrix, matrixTransform);
		}
		else
		{
			leftItem.transformBounds(matrix, matrixTransform);
			rightItem.transformBounds(matrix, matrixTransform);
		}
		
		// Stored so the next transform call can pass it as the previous matrix.
		matrix = new Matrix(matrixTransform);
	}
	
	public final void setFaceType(int type)
	{
		faceType = type;
		
		// Single types keep the wholeItem settings from the constructor. Type 14 switches the pair
		// to fill mode, and every other pair type restores the defaults.
		if(!isSingleType())
		{
			if(faceType == 14)
			{
				leftItem.setEdgeMode(true, false);
				leftItem.setFillBitmap(true);
				
				rightItem.setEdgeMode(true, false);
				rightItem.setFillBitmap(true);
			}
			else
			{
				leftItem.setEdgeMode(true, true);
				leftItem.setFillBitmap(false);
				
				rightItem.setEdgeMode(true, true);
				rightItem.setFillBitmap(false);
			}
		}
	}

	// the lips (13) are one item, as layout and placeItem place them
	private boolean isSingleType()
	{
		return (faceType==13||faceType==15||faceType==16);
	}
	
	public final void setItemAlpha(int alpha)
	{
		// Type 13 uses the value as alpha, while types 15 and 16 use it as brightness.
		if(faceType==13)
		{
			wholeItem.setAlpha(alpha);
		}
		else if(isSingleType())
		{
			wholeItem.setBrightness(alpha);
		}
		else
		{
			leftItem.setAlpha(alpha);
			rightItem.setAlpha(alpha);
		}
	}
	
	public final void setBitmap(Bitmap bitmap)
	{
		try
		{
			if(isSingleType())
			{
				// The new bitmap is installed in the item before the old one is recycled, so the
				// item is moved off it first. Bitmaps passed in are recycled on the next setBitmap
				// call.
				Bitmap oldSingleBitmap = singleBitmap;
				singleBitmap = bitmap;
				
				wholeItem.setBitmap(singleBitmap, true, true);
				
				if(oldSingleBitmap!=null)
				{
					oldSingleBitmap.recycle();
				}
			}
			else
			{
				Bitmap oldFlippedBitmap = flippedBitmap;
				Bitmap oldSourceBitmap = sourceBitmap;
				
				// The right item shows the bitmap as passed and the left item shows the flipped
				// copy. Both are kept so the next call can recycle them.
				flippedBitmap = BitmapHelper.getFlipBitmap(bitmap, 1);
				
				sourceBitmap = bitmap;
				
				leftItem.setBitmap(flippedBitmap, true, false);
				rightItem.setBitmap(sourceBitmap, true, false);
				
				if(oldFlippedBitmap!=null)
				{
					oldFlippedBitmap.recycle();
				}
				
				if(oldSourceBitmap!=null)
				{
					oldSourceBitmap.recycle();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void draw(Canvas canvas, Matrix mapMatrix) 
	{
		try
		{
			if(isSingleType())
			{
				// Idle items are skipped here; handleTouch places an idle item when the user taps.
				if(!wholeItem.isIdle())
				{
					wholeItem.drawTransformed(canvas, mapMatrix);
				}
			}
			else
			{
				if(!leftItem.isIdle())
				{
					leftItem.drawTransformed(canvas, mapMatrix);
				}
				
				if(!rightItem.isIdle())
				{
					rightItem.drawTransformed(canvas, mapMatrix);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void layout(Matrix matrixForce, RectF boundsApply)
	{
		RectF boundsMapped = null;
		float width;
		float height;
		float itemWidth;
		float itemHeight;
		float centerX;
		float centerY;
		
		matrix = new Matrix(matrixForce);
		
		bounds = new RectF(boundsApply.left, boundsApply.top, boundsApply.right, boundsApply.bottom);
		
		width = boundsApply.width();
		height = boundsApply.height();
		centerX = boundsApply.left + width / 2f;
		// The item row sits 1/1.8 (about 56%) of the way down. For 300 x 360 bounds, centerY = top
		// + 200, and each item is 120 x 80, flush with the left or right edge.
		centerY = boundsApply.top + height / 1.8f;
		
		itemWidth = width / 2.5f;
		itemHeight = itemWidth / 1.5f;
		
		//item bounds
		if(faceType == 11||faceType == 14)
		{
			leftItem.setBounds(boundsApply.left, centerY-itemHeight/2f, boundsApply.left+itemWidth, centerY+itemHeight/2f);
			rightItem.setBounds(boundsApply.right-itemWidth, centerY-itemHeight/2f, boundsApply.right, centerY+itemHeight/2f);
		}
		else if(faceType == 12)
		{
			// For type 12, a 300-wide face gets a 150 x 50 guide centred on the bottom edge. It
			// must be set before getSideRect, which reads its bounds.
			itemWidth = width / 2.f;
			itemHeight = itemWidth / 3.f;
			
			guideItem.setBounds(centerX-itemWidth/2f, boundsApply.bottom-itemHeight/2f, centerX+itemWidth/2f, boundsApply.bottom+itemHeight/2f);
			
			boundsMapped = getSideRect(0);
			leftItem.setBounds(boundsMapped.left, boundsMapped.top, boundsMapped.right, boundsMapped.bottom);
			
			boundsMapped = getSideRect(1);
			rightItem.setBounds(boundsMapped.left, boundsMapped.top, boundsMapped.right, boundsMapped.bottom);
		}
		else
		{
			// Every other type, including 13, 15 and 16, fills the whole face bounds.
			wholeItem.setBounds(boundsApply.left, boundsApply.top, boundsApply.right, boundsApply.bottom);
		}
	}
	
	/**
	 * Centres a fixed dp-sized box on the tap point. The box is 80 x 40 dp for types 11 and 14,
	 * 120 x 240 dp for type 12 and 300 x 450 dp otherwise. side is ignored outside the pair
	 * branches.
	 */
	private void placeItem(int side, PointF ptPlace)
	{
		if(faceType == 11||faceType == 14)
		{
			int halfWidth = SysHelper.dp2Px(40.f);
			int halfHeight = (int)(halfWidth/2.f);
			
			if(side==0)
			{
				leftItem.setBounds(ptPlace.x-halfWidth, ptPlace.y-halfHeight, ptPlace.x+halfWidth, ptPlace.y+halfHeight);
			}
			else
			{
				rightItem.setBounds(ptPlace.x-halfWidth, ptPlace.y-halfHeight, ptPlace.x+halfWidth, ptPlace.y+halfHeight);
			}
		}
		else if(faceType == 12)
		{
			int halfWidth = SysHelper.dp2Px(60.f);
			int halfHeight = (int)(halfWidth*2.f);
			
			if(side==0)
			{
				leftItem.setBounds(ptPlace.x-halfWidth, ptPlace.y-halfHeight, ptPlace.x+halfWidth, ptPlace.y+halfHeight);
			}
			else
			{
				rightItem.setBounds(ptPlace.x-halfWidth, ptPlace.y-halfHeight, ptPlace.x+halfWidth, ptPlace.y+halfHeight);
			}
		}
		else
		{
			int halfWidth = SysHelper.dp2Px(150.f);
			int halfHeight = (int)(halfWidth*1.5f);
			
			wholeItem.setBounds(ptPlace.x-halfWidth, ptPlace.y-halfHeight, ptPlace.x+halfWidth, ptPlace.y+halfHeight);
		}
	}
	
	/**
	 * True while any item in use for the current type is transforming.
	 */
	public final boolean isActive()
	{
		boolean bRet=false;
		
		if(isSingleType())
		{
			bRet = wholeItem.isTransforming();
		}
		else
		{
			bRet = leftItem.isTransforming()||rightItem.isTransforming();
		}
		
		return bRet;
	}
	
	/**
	 * Returns a rectangle 0.95 guide-widths wide and 1 guide-width tall, centred vertically a
	 * sixth of the guide's height below its top. For a 150 wide guide, the left rect spans centerX
	 * - 180 to centerX - 37.5; the right one mirrors it.
	 */
	private RectF getSideRect(int side)
	{
		RectF rect = null;
		float width = guideItem.getBounds().width();
		float height = guideItem.getBounds().height();
		float centerX = guideItem.getLeft() + width / 2f;
		float top = guideItem.getTop()+ height / 6f;
		
		if(side==0)
		{
			rect = new RectF(centerX-width*1.2f, top-width/2f, centerX-width/4f, top+width/2f);
		}
		else
		{
			rect = new RectF(centerX+width/4f, top-width/2f, centerX+width*1.2f, top+width/2f);
		}
		
		return rect;
	}
	
	/**
	 * Unlike draw, this draws every item of the current type, including idle ones, without the
	 * mapping matrix.
	 */
	public final void drawItems(Canvas canvas)
	{
		try
		{
			if(isSingleType())
			{
				wholeItem.draw(canvas);
			}
			else
			{
				leftItem.draw(canvas);
				rightItem.draw(canvas);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void handleTouch(MotionEvent event) 
	{
		try
		{
			// Masking the action lets pointer events for any pointer index match the cases below.
			switch(event.getAction() & MotionEvent.ACTION_MASK) 
			{
		    	case MotionEvent.ACTION_DOWN:
		    	{
		    		downPoint.set(event.getX(), event.getY());
		    		
		    		if(isSingleType())
		    		{
		    			if(!wholeItem.isIdle())
		    			{
		    				wholeItem.press(downPoint.x, downPoint.y);
		    			}
		    		}
		    		else
		    		{
		    			if(!leftItem.isIdle())
		    			{
		    				leftItem.press(downPoint.x, downPoint.y);
		    			}
		    			
		    			// A press goes to the left item first, and the right item is pressed only
		    			// if the left did not start transforming.
		    			if(!leftItem.isTransforming())
		    			{
		    				if(!rightItem.isIdle())
			    			{
			    				rightItem.press(downPoint.x, downPoint.y);
			    			}
		    			}
		    		}
		    		
		    		touchState=1;
		    		
		    		break;
		    	}
		    	
		    	case MotionEvent.ACTION_UP:
		    	{
		    		// A tap is recognised only when no second pointer came down (state 2 skips
		    		// this block) and the finger moved less than 15 px on both axes.
		    		if(touchState==1)
		    		{
		    			PointF ptUp = new PointF(event.getX(), event.getY());
		    			
		    			if(Math.abs(ptUp.x-downPoint.x)<15.f&&Math.abs(ptUp.y-downPoint.y)<15.f)
		    			{
		    				if(isSingleType())
				    		{
		    					if(wholeItem.isIdle()&&!wholeItem.isTransforming())
		    					{
		    						placeItem(-1, ptUp);
		    					}
				    		}
		    				else if(leftItem.isIdle()&&!rightItem.isTransforming())
			    			{
			    				placeItem(0, ptUp);
			    			}
		    				else if(rightItem.isIdle()&&!leftItem.isTransforming())
			    			{
			    				placeItem(1, ptUp);
			    			}
		    			}
		    			
		    			// After a one-finger gesture, items left in the scaling state are reset
		    			// before the commit below.
		    			if(isSingleType())
			    		{
		    				if(wholeItem.isScaling())
	    					{
		    					wholeItem.reset();
	    					}
			    		}
		    			else
		    			{
		    				if(leftItem.isScaling())
		    				{
		    					leftItem.reset();
		    				}
		    				
		    				if(rightItem.isScaling())
		    				{
		    					rightItem.reset();
		    				}
		    			}
		    		}
		    		
		    		// Commit runs on every release, whatever the touch state.
		    		if(isSingleType())
		    		{
		    			wholeItem.commit();
		    		}
		    		else
		    		{
		    			leftItem.commit();
		    			rightItem.commit();
		    		}
		    		
		    		touchState=0;
		    		break;
		    	}
		    	
		    	case MotionEvent.ACTION_POINTER_DOWN:
		    	{
		    		// A second pointer moves to state 2, which stops dragging on move and skips
		    		// tap and scaling handling on release.
		    		touchState=2;
		    		break;
		    	}
		    	
		    	case MotionEvent.ACTION_MOVE:
		    	{
		    		if(touchState==1)
		    		{
		    			if(isSingleType())
			    		{
		    				wholeItem.drag(event.getX(), event.getY());
			    		}
		    			else
		    			{
		    				// The move is forwarded to both pair items.
		    				leftItem.drag(event.getX(), event.getY());
			    			rightItem.drag(event.getX(), event.getY());
		    			}
		    		}
		    		
		    		break;
		    	}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
