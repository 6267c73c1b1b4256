package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;

/**
 * JNI bindings. The native library must be loaded in the process before the first call, or the
 * call throws UnsatisfiedLinkError. Every method is static, so no Java-side state is held here.
 */
public class NativeFunc
{
   public static native int  init(int width, int height);
   public static native void exit();
   
   public static native void setDebugMode(int value);

   public static native int  hasUndo();
   public static native int  hasRedo();
   public static native int  undoStep();
   public static native int  redoStep();

   public static native void setPhotoRowPixels(int index, int y, int[] pixels);
   public static native int  setPhotoPixels(int[] pixels);
   /**
    * An array returned from native code is freshly allocated by the native side.
    */
   public static native int[] getPhotoPixels(int nScale);
   public static native void getPhotoRowPixels(int index, int y, int[] pixels);

   public static native void resetEditor();
   public static native void startEditor(int mode);
   public static native void endEditor(int mode);
   public static native void reloadPhoto();
   public static native void reloadArea(int width, int height);
   public static native void mergeWithSelect();

   /**
    * Filters declared void return nothing in Java, so any output reaches Java code only through
    * the arrays passed in.
    */
   public static native void smoothFilter(int[] pixels, int width, int height, double sigma, int shadow);
   public static native void skewFilter(int[] pixels, int width, int height, int type, float warp_factor, int factor);
   public static native void pixelateFilter(int[] pixels, int width, int height, int size);
   public static native int[] sketchFilter(int[] pixels, int width, int height);
   public static native int[] lightFilter(int[] pixels, int width, int height, int nIndex, int nPos, int nType);
   public static native void blurFilter(int[] pixels, int width, int height, double degree);

   public static native void skewEye(int center_x, int center_y, int range_x, int range_y, float strength, int factor);
   public static native void skewSlim(int center_x, int center_y, int range_x, int range_y, int type, float strength, int factor);
   public static native void procBrushSkin(byte[] mask, int bright, int skin);
   public static native void procBrushAcne(int pos_x, int pos_y, int size, int sx, int sy);

   public static native void procCurve(float[] xarry, int size, int nColor);
   public static native void procPhotoEffect(int nEffect, int nTone, int opacity);
   public static native void procPhotoFilter(int nFilter, int opacity);

   public static native void initQuickEffect(int nType);
   public static native void clearSelect();
   public static native void setBrushPattern(int nPattern, int brush_size, int antialias_type);
   public static native void setBrushImage(int[] pixels, int width, int height);
   public static native void setQuickSelect(float[] vertices, int nCount, int brush_size, int antialias_type, byte[] mask, int opacity);
   public static native void procQckEraseByMask(byte[] mask);
   public static native void procQckEffectByMask(byte[] mask, int effect_id);
   public static native void procQckEraseBySelect(float[] vertices, int vertex_count, int opacity, int antialias, byte[] mask, int brush_size);
   public static native void procQckDrawByMask(byte[] mask, int color_rgb, int brush_type);
   public static native void procQckFillColor(int color_rgb, int mode, int gradient_angle);
   public static native void procQckHealRegion(int x0, int y0, int radius, int smooth, int pattern, int blend, byte[] mask);
   public static native void procQckCloneWithSelect(int src_x, int src_y, int dst_x, int dst_y, int radius);
   
   public static native void procAutoRetouch(double smooth_factor, double satur_factor);
   public static native void procAutoRetouchFace(double smooth_factor, double satur_factor, int left, int top, int right, int bottom);

   public static native void procBeautySmooth(int radius, int edge_level);
   public static native void procBeautyBrighten(int exposure, int contrast);

   public static native int  doDetectFaces(Bitmap bitmap);
}
