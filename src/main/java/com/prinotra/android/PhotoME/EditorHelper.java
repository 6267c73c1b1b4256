/*
 * Applies sketch, border and fashion looks to a mutable photo bitmap by blending asset textures
 * over it with Porter-Duff modes and named tone curves, and keeps a row-by-row copy of the result
 * in native photo 2. Each effect draws on a Canvas that wraps the bitmap and then calls
 * nativeSetPhoto. When a curve is used, nativeProcCurve parses it and passes it to NativeFunc
 * before nativeReloadPhoto copies the native rows back into the bitmap, so that order must be
 * kept. Static state holds the Context from init, which the cursor getters use, and one shared
 * mask bitmap that init releases.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EditorHelper {
	/**
	 * Created on the first call to Instance; none of the static helpers below use it.
	 */
	public static EditorHelper instance = null;
	static public EditorHelper Instance() {
		if (instance == null)
			instance = new EditorHelper();
		return instance;
	}
	
	public static Context context = null;
	/**
	 * Must run before any cursor getter, since those decode through context; it also recycles the
	 * shared mask so the next getBitmapMask call allocates a fresh one.
	 */
	static public void init(Context ctx) {
		context = ctx;
		
		if (maskBitmap != null) maskBitmap.recycle();
		maskBitmap = null;
	}
	
	//------------------------------------------------------------------------------------------
	static private Bitmap maskBitmap = null;
	
	/**
	 * Returns one shared ALPHA_8 bitmap, reused while the requested size matches; asking for
	 * 800x600 after 640x480 recycles the old one, so any reference a caller still holds to it
	 * becomes unusable.
	 */
	static public Bitmap getBitmapMask(int width, int height) {
		if (maskBitmap == null) {				
			maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);	
		}
		else if (maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
			maskBitmap.recycle();
			maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);	
		}

		return maskBitmap;
	}
	
	//------------------------------------------------------------------------------------------
	public static int getCursorSize() {
		return SysHelper.dp2Px(40.0f);
	}
	static private Bitmap penCursor = null;
	static private Bitmap mouseCursor = null;
	static private Bitmap brushCursor = null;
	
	/**
	 * Each cursor is decoded once on first request and kept for later calls.
	 */
	static public Bitmap getPenCursor() {
		if (penCursor == null) {
			penCursor = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_cursor_pen);
		}
		return penCursor;
	}
	
	static public Bitmap getMouseCursor() {
		if (mouseCursor == null) {
			mouseCursor = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_cursor_mouse);
		}
		
		return mouseCursor;
	}
	
	static public Bitmap getBrushCursor() {
		if (brushCursor == null) {
			brushCursor = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_cursor_brush);
		}
		
		return brushCursor;
	}
	
	//------------------------------------------------------------------------------------------
	public static void drawSketchEffect(Bitmap bitmap, int mode, int alpha) {
		Log.d("EditorHelper", "# drawSketchEffect... ");
		// Modes 1, 2 and 3 select drawLifeSketch, drawClassicSketch and drawColorSketch; any other
		// mode leaves the bitmap untouched.
		switch(mode) {
		case 1:
			drawLifeSketch(bitmap, alpha);
			break;
		case 2:
			drawClassicSketch(bitmap, alpha);
			break;
		case 3:
			drawColorSketch(bitmap, alpha);
			break;
		}
	}
	
	//------------------------------------------------------------------------------------------	
	public static void drawBorderEffect(Bitmap bitmap, int borderIndex, int alpha) {
		Log.d("EditorHelper", "# drawBorderEffect... ");
		
		try {
			// The Canvas draws straight into bitmap, which must be mutable; rectDraw covers the
			// whole bitmap, so the texture is stretched to fit whatever its own size.
			Canvas cv = new Canvas(bitmap);
			Rect rectDraw = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			Paint paint = new Paint();
			paint.setAlpha(alpha);	
			Bitmap overlay = null;
			Rect rectSrc = null;
			
			// the border bar's item: the textures as initDecoTools lists them
			List<String> paths = new ArrayList<String>();
			// borderIndex picks a file by its position in the list ResMgr fills; an index past the
			// end throws before anything is drawn and is caught below.
			ResMgr.getFolderFiles("deco_textures", paths);
			overlay = ResMgr.getBitmapPath(paths.get(borderIndex), 1);	
			rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			overlay.recycle();

			// Mirrors the blended result into native photo 2, as every effect here does after its
			// final draw.
			nativeSetPhoto(bitmap, 2);
			
			System.gc();
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void drawFashionEffect(Bitmap bitmap, int fashionIndex, int alpha) {
		Log.d("EditorHelper", "# drawFashionEffect... ");
		
		try {
			Canvas cv = new Canvas(bitmap);
			Rect rectDraw = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			Paint paint = new Paint();
			paint.setAlpha(alpha);	
			Bitmap overlay = null;
			Rect rectSrc = null;
			
			// Indices 0 to 6 each choose a texture and blend mode; 3, 4 and 5 first process a
			// named curve from effect_curves and copy native photo 2 back into bitmap, so the
			// overlay lands on whatever photo 2 holds after that step.
			if (fashionIndex == 0) {
				overlay = ResMgr.getBitmapPath("effect_textures/christmas-eve.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			} else if (fashionIndex == 1) {
				overlay = ResMgr.getBitmapPath("effect_textures/astral.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
			} else if (fashionIndex == 2) {
				overlay = ResMgr.getBitmapPath("effect_textures/glass-drops.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			} else if (fashionIndex == 3) {
				nativeProcCurve("effect_curves", "Colorful_glow");
				nativeReloadPhoto(bitmap, 2);
				
				overlay = ResMgr.getBitmapPath("effect_textures/colorful-glow.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			} else if (fashionIndex == 4) {
				nativeProcCurve("effect_curves", "Night_view");
				nativeReloadPhoto(bitmap, 2);
				
				overlay = ResMgr.getBitmapPath("effect_textures/night-view.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			} else if (fashionIndex == 5) {
				nativeProcCurve("effect_curves", "Rainbow_gradient");
				nativeReloadPhoto(bitmap, 2);
				
				overlay = ResMgr.getBitmapPath("effect_textures/rainbow-gradient.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			} else if (fashionIndex == 6) {
				overlay = ResMgr.getBitmapPath("effect_textures/sunset-gradient.jpg", 1);	
				rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			}
			
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			overlay.recycle();

			nativeSetPhoto(bitmap, 2);
			
			System.gc();
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Blends the same color pencil texture twice at the caller's alpha, first with SCREEN and then
	 * with OVERLAY.
	 */
	public static void drawColorSketch(Bitmap bitmap, int alpha) {
		Log.d("EditorHelper", "# drawColorSketch... ");
		
		try {
			Canvas cv = new Canvas(bitmap);
			Rect rectDraw = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			Bitmap overlay = ResMgr.getBitmapPath("effect_textures/color-pencil.jpg", 1);	
			Rect rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			
			Paint paint = new Paint();
			paint.setAlpha(alpha);	
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			
			overlay.recycle();
			nativeSetPhoto(bitmap, 2);
			
			System.gc();
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void drawLifeSketch(Bitmap bitmap, int alpha) {
		Log.d("EditorHelper", "# drawLifeSketch... ");
		
        try {
        	Canvas cv = new Canvas(bitmap);
			Rect rectDraw = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			Paint paint = new Paint();
			
			// Saturation falls as alpha rises: alpha 0 keeps full color, 255 gives grey, and 128
			// gives 127/255, about 0.5.
			ColorMatrix colorMatrix = new ColorMatrix();
			//grey = 1.0 - saturation
			colorMatrix.setSaturation((255-alpha)/255.0f*1.0f);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			
			// The bitmap is drawn onto its own canvas through the filter, which replaces its
			// pixels with the desaturated version in place.
			cv.drawBitmap(bitmap, 0, 0 , paint);
			
			// Textures use at least alpha 50, so an alpha of 10 still blends them at 50, while 200
			// stays 200.
			paint.setAlpha(Math.max(alpha, 50));
			// Clearing the filter keeps the textures from being desaturated as well.
			paint.setColorFilter(null);
			
			Bitmap overlay = ResMgr.getBitmapPath("effect_textures/life-sketch-1.jpg", 1);	
			Rect rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			
			overlay.recycle();
			
			overlay = ResMgr.getBitmapPath("effect_textures/life-sketch-2.jpg", 1);	
			rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			
			overlay.recycle();			
			
			// The blended bitmap is pushed to native photo 2, the Life_sketch curve is processed,
			// and photo 2 is read back, overwriting every row of bitmap.
			nativeSetPhoto(bitmap, 2);
			nativeProcCurve("effect_curves", "Life_sketch");
			nativeReloadPhoto(bitmap, 2);
        	System.gc();
        } catch(OutOfMemoryError ex) {
        	ex.printStackTrace();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	
	public static void drawClassicSketch(Bitmap bitmap, int alpha) {
		Log.d("EditorHelper", "# drawClassicSketch... ");

		try {
			Canvas cv = new Canvas(bitmap);
			Rect rectDraw = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			//grey = 1.0 - saturation
			colorMatrix.setSaturation((255-alpha)/255.0f*1.0f);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			
			cv.drawBitmap(bitmap, 0, 0 , paint);
			
			// A fresh Paint drops the saturation filter before the textures are drawn.
			paint = new Paint();
			paint.setAlpha(Math.max(alpha, 50));
			
			Bitmap overlay = ResMgr.getBitmapPath("effect_textures/classic-sketch-1.jpg", 1);	
			Rect rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			
			overlay.recycle();
			
			overlay = ResMgr.getBitmapPath("effect_textures/classic-sketch-2.jpg", 1);	
			rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			
			overlay.recycle();			
			
			// Same push, curve and reload sequence as drawLifeSketch, followed by a MULTIPLY
			// texture that is pushed to native photo 2 again so the native copy matches the final
			// bitmap.
			nativeSetPhoto(bitmap, 2);
			nativeProcCurve("effect_curves", "Classic_sketch");
			nativeReloadPhoto(bitmap, 2);
			// The third texture ignores the caller's alpha and is always applied at full opacity.
			paint.setAlpha(255);
			overlay = ResMgr.getBitmapPath("effect_textures/classic-sketch-3.jpg", 1);	
			rectSrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			cv.drawBitmap(overlay, rectSrc, rectDraw, paint);
			
			overlay.recycle();
			nativeSetPhoto(bitmap, 2);
			
        	System.gc();
        } catch(OutOfMemoryError ex) {
        	ex.printStackTrace();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	
	//------------------------------------------------------------------------------------------
	public static boolean nativeProcCurve(String foldername, String filename) {
		Log.d("EditorHelper", "# nativeProcCurve  fileName = " + filename);

		try {
			// Reads a JSON curve file whose value, red, green and blue fields hold space-separated
			// numbers; any read, parse or native failure returns false.
			byte[] buffer = ResMgr.getDataPath(foldername, filename);
			
			String json = new String(buffer);
			JSONObject jobj = new JSONObject(json);
			String name = jobj.optString("name");
			String value = jobj.optString("value");
			String redLine = jobj.optString("red");
			String greenLine = jobj.optString("green");
			String blueLine = jobj.optString("blue");
		
			String[] aryValue = value.split(" ");
			String[] aryRedLine = redLine.split(" ");
			String[] aryGreenLine = greenLine.split(" ");
			String[] aryBlueLine = blueLine.split(" ");
			
			// format
			int compNum = 3;
			// Only every fourth token of value is tested: compNum becomes 4 once a positive one
			// appears, and a negative one stops the scan at 3.
			for (int i = 0; i < aryValue.length-1; i+=4) {
				float f = Float.parseFloat(aryValue[i]);
				if (f > 0) compNum = 4;
				else if (f < 0) {
					compNum = 3;
					break;
				}
			}
			
			// Sized from the red line: with 8 red tokens it holds (8/2+1)*3 = 15 floats, or 20
			// when compNum is 4.
			float[] curve = new float[(aryRedLine.length/2+1)*compNum];
			
			int idx = 0;
			// The value line's pairs come first only for four components, then red, green and
			// blue; each loop takes tokens i and i+1 and skips the next two.
			if (compNum == 4) {
				for (int i = 0; i < aryValue.length-1; i+=4) {
					curve[idx++] = Float.parseFloat(aryValue[i]);
					curve[idx++] = Float.parseFloat(aryValue[i+1]);
				}
			}
			
			for (int i = 0; i < aryRedLine.length-1; i+=4) {
				curve[idx++] = Float.parseFloat(aryRedLine[i]);
				curve[idx++] = Float.parseFloat(aryRedLine[i+1]);
			}
			for (int i = 0; i < aryGreenLine.length-1; i+=4) {
				curve[idx++] = Float.parseFloat(aryGreenLine[i]);
				curve[idx++] = Float.parseFloat(aryGreenLine[i+1]);
			}
			for (int i = 0; i < aryBlueLine.length-1; i+=4) {
				curve[idx++] = Float.parseFloat(aryBlueLine[i]);
				curve[idx++] = Float.parseFloat(aryBlueLine[i+1]);
			}
				
			// The last argument counts points: with 8 tokens per line and compNum 3, idx ends at
			// 12, and 12/3 gives 4.
			NativeFunc.procCurve(curve, compNum, idx/compNum);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------
	public static void nativeSetPhoto(Bitmap bitmap, int photoIndex) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			// One row-sized buffer is reused, so only width ints are held at a time rather than
			// the whole image; row y is sent as row y of native photo photoIndex.
			int[] pixels = new int[width];
	
			for (int y=0; y<height; y++) {
				bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
				NativeFunc.setPhotoRowPixels(photoIndex, y, pixels);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void nativeReloadPhoto(Bitmap bitmap, int photoIndex) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			int[] pixels = new int[width];
	
			for (int y=0; y<height; y++) {
				// The reverse of nativeSetPhoto: setPixels needs a mutable bitmap, and a failure
				// partway leaves the earlier rows already overwritten.
				NativeFunc.getPhotoRowPixels(photoIndex, y, pixels);
				bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
