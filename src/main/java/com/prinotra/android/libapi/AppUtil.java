/*
 * Static helpers: init stores a Context, which showToast casts to Activity to reach its UI thread,
 * and the parse helpers return 0 instead of throwing.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class AppUtil {
	public static Context context = null;

    // Singleton accessor
    public static AppUtil instance = null;

    public static void init (Context cxt) {
    	context = cxt;
    }
    
    public static AppUtil getInstance () { // Singleton Access
		if (instance == null) {
			instance = new AppUtil();
		}
		return instance;
	}    
 
    private static Toast toast = null;
    public static void showToast(final String msg, final int duration) {
    	((Activity) context).runOnUiThread(new  Runnable() {
				@Override
				public void run() {
					try {
						// One Toast is reused; show() runs only when its view is absent or off
						// screen, so a visible toast just takes the new text.
						if(toast==null) {
							toast = Toast.makeText(context, msg, duration);
						}
						toast.setText(msg);
						toast.setDuration(duration);
						View vw = toast.getView();
						if(vw==null || !vw.isShown()) {
							toast.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
 
    }

    // Get sign of a value
	public static float signOf (float a) {
		return (a < 0.0f) ? -1.0f : 1f;
	}
	
	public static int clamp (int a, int min, int max) {
		// Returns min when a is below it, else the smaller of a and max: clamp(-3,0,10) is 0 and
		// clamp(15,0,10) is 10.
		if (a >= min) {
			if (a > max) min = max;
			else min = a;
		}
		return min;
	}

	public static int parseInt(String s) {
    	int val=0;
    	try {
    		// Null or bad input such as "12a" gives 0, the same as "0".
    		val = Integer.parseInt(s);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return val;
    }
    
    public static float parseFloat(String s) {
    	float val=0;
    	try {
    		val = Float.parseFloat(s);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return val;
    }    
}
