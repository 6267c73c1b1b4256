/*
 * Static random helpers with particle size and bounds fields: rndInt truncates to an integer from
 * low through high when low is non-negative; rndDbl spans [low, high).
 */
package com.prinotra.android.PhotoME;

import android.graphics.Rect;

public class ExplosionAnim {
    class Particle {
        private int    size;
    }
    
    private Rect   bounds;
	public static int particleWidth  = 40;
	public static int particleHeight = 40;

    public static int rndInt(int low, int high) {
    	return (int)(low + ((Math.random() * (high - low + 1))));
    }
    
    public static double rndDbl(double low, double high) {
    	return ((high - low) * Math.random() + low);
    }
}
