/*
 * Declares static entry points into a native library. The Java side holds no state; each call goes
 * straight through JNI and fails with UnsatisfiedLinkError if no loaded library provides the
 * symbol. Going by the declarations, the groups are: session calls (init, exit, editor start and
 * end), undo and redo, pixel transfer in and out, filters on whole pixel arrays, rectangle- and
 * mask-based retouch tools, and face detection on a Bitmap.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;

public class NativeFunc
{
   public static native int  init(int width, int height);
   public static native void exit();
   
   public static native void setDebugMode(int value);

   /**
    * Yes or no values cross as ints here: hasUndo and hasRedo return int, and endEditor takes its
    * commit argument as an int.
    */
   public static native int  hasUndo();
   public static native int  hasRedo();
   public static native int  undoStep();
   public static native int  redoStep();

   /**
    * Row transfer takes an index, a y coordinate and a caller-supplied array and returns nothing,
    * whereas getPhotoPixels takes a scale and returns a new array.
    */
   public static native void setPhotoRowPixels(int index, int y, int[] pixels);
   public static native int  setPhotoPixels(int[] pixels);
   public static native int[] getPhotoPixels(int nScale);
   public static native void getPhotoRowPixels(int index, int y, int[] pixels);

   public static native void resetEditor();
   public static native void startEditor(int tool);
   public static native void endEditor(int commit);
   public static native void reloadPhoto();
   public static native void reloadArea(int firstRow, int lastRow);
   public static native void mergeWithSelect();

   /**
    * Filters take a pixel array with its width and height; sketchFilter and lightFilter return an
    * int array, the others return nothing.
    */
   public static native void smoothFilter(int[] pixels, int width, int height, double sigma, int shadow);
   public static native void skewFilter(int[] pixels, int width, int height, int type, float warp_factor, int factor);
   public static native void pixelateFilter(int[] pixels, int width, int height, int size);
   public static native int[] sketchFilter(int[] pixels, int width, int height);
   public static native int[] lightFilter(int[] pixels, int width, int height, int nIndex, int nPos, int nType);
   public static native void blurFilter(int[] pixels, int width, int height, double degree);

   public static native void skewEye(int left, int top, int right, int bottom, float strength, int smooth);
   public static native void skewSlim(int left, int top, int right, int bottom, int type, float strength, int smooth);
   /**
    * Brush and selection tools pass masks as byte arrays, and polygons as float vertex arrays with
    * a separate count.
    */
   public static native void procBrushSkin(byte[] mask, int type, int faces);
   public static native void procBrushAcne(int pos_x, int pos_y, int passes, int radius, int strength);

   public static native void procCurve(float[] curve, int channels, int perChannel);
   public static native void procPhotoEffect(int nEffect, int nItem, int strength);
   public static native void procPhotoFilter(int nFilter, int opacity);

   public static native void initQuickEffect(int nType);
   public static native void clearSelect();
   public static native void setBrushPattern(int nPattern, int brush_size, int antialias_type);
   public static native void setBrushImage(int[] pixels, int width, int height);
   public static native void setQuickSelect(float[] vertices, int nCount, int shape, int inside, byte[] mask, int radius);
   public static native void procQckEraseByMask(byte[] mask);
   public static native void procQckEffectByMask(byte[] mask, int effect_id);
   public static native void procQckEraseBySelect(float[] vertices, int vertex_count, int shape, int inside, byte[] mask, int radius);
   public static native void procQckDrawByMask(byte[] mask, int color_rgb, int alpha);
   public static native void procQckFillColor(int x, int y, int color_rgb);
   public static native void procQckHealRegion(int src_x, int src_y, int dst_x, int dst_y, int size, int type, byte[] mask);
   public static native void procQckCloneWithSelect(int dx, int dy, int clone, int reserved, int opacity);
   
   public static native void procAutoRetouch(double smooth_factor, double satur_factor);
   public static native void procAutoRetouchFace(double smooth_factor, double satur_factor, int left, int top, int right, int bottom);

   public static native void procBeautySmooth(int item, int level);
   public static native void procBeautyBrighten(int item, int level);

   /**
    * Takes an Android Bitmap directly instead of a pixel array, and returns an int.
    */
   public static native int  doDetectFaces(Bitmap bitmap);
}
