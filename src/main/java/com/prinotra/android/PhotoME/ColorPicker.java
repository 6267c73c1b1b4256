/*
 * Shows a modal HSV color dialog. showDialog seeds the shared hsv array from the given color,
 * inflates the layout and adds a SaturationView. Touch listeners on the hue strip and on that
 * square each rewrite part of hsv, move their cursor image and repaint the new-color swatch.
 * Cursor placement waits for a one-shot layout pass, because it reads measured sizes and view
 * positions. OK dismisses and then reports Color.HSVToColor(hsv) to the listener; Cancel only
 * dismisses.
 */
package com.prinotra.android.PhotoME;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ColorPicker
{
	public ColorPicker(Context context, OnColorChangedListener listener)
	{
		this.context = context;
		// Each construction overwrites this static reference, so it points at the most recently
		// built picker.
		instance = this;
		
		this.listener = listener;
	}
	
	public final void showDialog(int color) 
	{
		final AlertDialog dialog= new AlertDialog.Builder(this.context).create();
		
		// An outside touch does not close the dialog; the OK and Cancel buttons both dismiss it.
		dialog.setCanceledOnTouchOutside(false);

		// hsv is filled before any view is wired, so setHue and both cursor updates start from the
		// caller's color.
		Color.colorToHSV(color, hsv);
		
		View layout = LayoutInflater.from(this.context).inflate(R.layout.color_picker, null);
		hueView = (ImageView) layout.findViewById(R.id.ivHue);
	
        // The saturation square is built in code and stretched to fill colorLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        satView = new SaturationView(this.context);
        ((LinearLayout)layout.findViewById(R.id.colorLayout)).addView(satView, params);
        
        hueCursor = (ImageView) layout.findViewById(R.id.ivCursor);
    	oldColorView = layout.findViewById(R.id.vOldColor);
    	newColorView = layout.findViewById(R.id.vNewColor);
    	satTarget = (ImageView)layout.findViewById(R.id.ivTarget);
    	container = (ViewGroup)layout.findViewById(R.id.vContainer);
    	
    	// At this point the square has not drawn yet and its paint is null, so this only stores
    	// the hue; the gradient is built on the first onDraw.
    	satView.setHue(hsv[0]);
    	oldColorView.setBackgroundColor(color);
    	newColorView.setBackgroundColor(color);
    	
    	hueView.setOnTouchListener(new View.OnTouchListener() 
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean bRet = false;

				// Down, move and up all update the hue; any other action returns false.
				if(event.getAction()==MotionEvent.ACTION_MOVE||
						event.getAction()==MotionEvent.ACTION_DOWN||
						event.getAction()==MotionEvent.ACTION_UP)
				{
					float y = event.getY();
					
					if(y<0.f) y=0.f;
					
					// Touches below the strip are pinned just inside its height.
					if(y>hueView.getMeasuredHeight()) 
					{
						y=hueView.getMeasuredHeight()-.001f;
					}
					
					// Hue runs from 360 at the top to 0 at the bottom. For a 360 px strip, y = 90
					// gives 270.
					float hue=360.f-y*(360.f/hueView.getMeasuredHeight());
					
					// The top edge (y = 0) yields exactly 360, which is folded to 0 so hsv[0]
					// stays in [0, 360).
					if(hue==360.f) hue = 0.f;
					
					hsv[0]=hue;
					satView.setHue(hsv[0]);
					
					updateHueCursor();
					newColorView.setBackgroundColor(Color.HSVToColor(hsv));
					
					bRet=true;
				}
				
				return bRet;
			}
    		
    	});
    	
    	satView.setOnTouchListener(new View.OnTouchListener() 
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean bRet = false;
				
				if(event.getAction()==MotionEvent.ACTION_MOVE||
						event.getAction()==MotionEvent.ACTION_DOWN||
						event.getAction()==MotionEvent.ACTION_UP)
				{
					// Clamped x maps to saturation from 0 at the left to 1 at the right, and y
					// maps to value from 1 at the top to 0 at the bottom. On a 200 x 200 square,
					// (50, 150) gives s = 0.25 and v = 0.25.
					float x = event.getX();
					float y = event.getY();
					
					if(x<0.f) x=0.f;
					if(x>satView.getMeasuredWidth()) x=satView.getMeasuredWidth();
					if(y<0.f) y=0.f;
					if(y>satView.getMeasuredHeight()) y=satView.getMeasuredHeight();
					
					hsv[1]=x*(1.f/satView.getMeasuredWidth());
					hsv[2]=1.f-y*(1.f/satView.getMeasuredHeight());
					
					updateSatCursor();
					newColorView.setBackgroundColor(Color.HSVToColor(hsv));
					
					bRet=true;
				}
				
				return bRet;
			}
    	});
    	
    	// Cursor placement needs measured sizes and getLeft/getTop, which are only valid after
    	// layout. The listener removes itself after its first run, so later layout passes do not
    	// move the cursors.
    	layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    	{
			@Override
			public void onGlobalLayout() 
			{
				updateHueCursor();
				updateSatCursor();
				
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
    	});
		
    	((Button)layout.findViewById(R.id.btOK)).setOnClickListener(new View.OnClickListener()                                                                                                                                                                                                        
    	{
            @Override
            public void onClick(View v) 
            {
                // The listener receives the color from hsv as the last touch left it, not the
                // color passed to showDialog.
                dialog.dismiss();

                if (listener != null) {
                	listener.onColorChanged(Color.HSVToColor(hsv));
                }
            }                                                                                                                                                                 
        });
		
		((Button)layout.findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener()                                                                                                                                                                                                        
		{
	        @Override
	        public void onClick(View v) 
	        {
	            dialog.dismiss();                                                                                                                              
	        }                                                                                                                                                                 
	    });
    	
    	dialog.setView(layout, 0, 0, 0, 0);
    	dialog.show();

    	
	}
	
	/**
	 * Inverse of the hue touch mapping: for a 360 px strip, hue 270 gives y = 90. Subtracting half
	 * the cursor size centres the cursor on the strip's left edge at height y, and subtracting the
	 * container padding turns that into margins inside the container.
	 */
	protected final void updateHueCursor() 
	{
		float y=hueView.getMeasuredHeight()-hsv[0]*hueView.getMeasuredHeight()/360.f;
		
		// Hue 0 maps to the bottom by the formula but is drawn at the top, matching the touch
		// code, where the top edge produced 0.
		if(y==hueView.getMeasuredHeight()) y=0;
		
		// The cast requires the cursor's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)hueCursor.getLayoutParams();
		
		rParams.leftMargin = (int)(hueView.getLeft()-Math.floor(hueCursor.getMeasuredWidth()/2)-container.getPaddingLeft());
        rParams.topMargin = (int)(y+hueView.getTop()-Math.floor(hueCursor.getMeasuredHeight()/2)-container.getPaddingTop());
        
        hueCursor.setLayoutParams(rParams);
	}
	
	protected final void updateSatCursor() 
	{
		// Inverse of the saturation touch mapping: s = 0.25 and v = 0.25 on a 200 px square give
		// (50, 150).
		float x=hsv[1]*satView.getMeasuredWidth();
		float y=(1.f-hsv[2])*satView.getMeasuredHeight();
		
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)satTarget.getLayoutParams();
		
		rParams.leftMargin = (int)(x+satView.getLeft()-Math.floor(satTarget.getMeasuredWidth()/2)-container.getPaddingLeft());
        rParams.topMargin = (int)(satView.getTop()+y-Math.floor(satTarget.getMeasuredHeight()/2)-container.getPaddingTop());
        
        satTarget.setLayoutParams(rParams);
	}

	public static ColorPicker instance = null;
	public Context context;
	
	public interface OnColorChangedListener 
	{
		void onColorChanged(int color);
    }
	
    OnColorChangedListener listener = null;
    
    private View oldColorView;
    private View newColorView;
	
	private ImageView hueView;
	private ImageView hueCursor;
	
	private ImageView satTarget;
	
	private SaturationView satView;
	
	/**
	 * Shared picker state: hue in [0, 360), saturation and value in [0, 1].
	 */
	private float[] hsv = new float[3];
	
	private ViewGroup container;
	
	/**
	 * Draws the saturation/value square as a vertical white-to-black gradient multiplied by a
	 * horizontal white-to-pure-hue gradient. The result is white at the top left, the pure hue at
	 * the top right and black along the bottom.
	 */
	final class SaturationView extends View 
    {
		private Shader shader;
        private Paint paint = null;
        /**
         * A separate array from the picker's hsv. Saturation and value stay 1, so HSVToColor gives
         * the pure hue used at the gradient's right end.
         */
        final float[] hsv = { 1.f, 1.f, 1.f };
        
        public SaturationView(Context context) 
        {
            super(context);
        }
        
        @Override
        protected final void onDraw(Canvas canvas) 
        {
        	super.onDraw(canvas);
            
        	// Both gradients are built on the first draw and use the size measured then. The
        	// vertical one is kept in shader for setHue to reuse.
        	if(paint == null) 
        	{
                paint = new Paint();
                shader = new LinearGradient(0, 0, 0, this.getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
                
                int rgb = Color.HSVToColor(hsv);
                
                LinearGradient satgrad = new LinearGradient(0, 0, this.getMeasuredWidth(), 0,
                        0xFFFFFFFF, rgb,
                        Shader.TileMode.CLAMP);
                ComposeShader shader2 = new ComposeShader(shader, satgrad, PorterDuff.Mode.MULTIPLY);
                paint.setShader(shader2);
            }
            canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), paint);
        }
        
        final void setHue(float hue) 
        {
            hsv[0] = hue;
            
            // Before the first draw, only the hue is stored; onDraw reads it when it builds the
            // paint.
            if(paint != null) 
            {
                int rgb = Color.HSVToColor(hsv);
                
                LinearGradient satgrad = new LinearGradient(0, 0, this.getMeasuredWidth(), 0,
                        0xFFFFFFFF, rgb,
                        Shader.TileMode.CLAMP);
                ComposeShader shader2 = new ComposeShader(shader, satgrad, PorterDuff.Mode.MULTIPLY);
                paint.setShader(shader2);
            }
            
            invalidate();
        }
    }
}
