package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * ImageView that shows one bitmap through two matrices: baseMatrix fits the bitmap into the view,
 * and suppMatrix holds the user's zoom and pan on top of it. The display matrix is base then supp.
 */
public class ZoomImageView extends ImageView {

    // fits and centres the bitmap in the view
    protected Matrix baseMatrix = new Matrix();
    // the user's zoom and pan, applied after baseMatrix
    protected Matrix suppMatrix = new Matrix();

    protected Bitmap displayBitmap = null;
    protected EditorView.ToolListener listener = null;

    private final float[] matrixValues = new float[9];

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * A fresh matrix each call: callers keep it or invert it.
     */
    public Matrix getDisplayMatrix() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        return m;
    }

    /**
     * The tools map between view and bitmap through this, so it is the display matrix, also
     * before the view has its first layout.
     */
    @Override public Matrix getImageMatrix() {
        return getDisplayMatrix();
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        displayBitmap = bitmap;
        if (bitmap != null) {
            // drawn at its own pixel size, so the display matrix maps bitmap pixels
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setTargetDensity(bitmap.getDensity());
            super.setImageDrawable(drawable);
        } else {
            super.setImageDrawable(null);
        }

        fitBaseMatrix();
        if (reset) {
            suppMatrix.reset();
        }
        setImageMatrix(getDisplayMatrix());
    }

    // scale the bitmap to fit the view, keeping its aspect ratio, and centre it
    private void fitBaseMatrix() {
        baseMatrix.reset();

        float viewWidth  = getWidth();
        float viewHeight = getHeight();
        if (displayBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float w = displayBitmap.getWidth();
        float h = displayBitmap.getHeight();
        float scale = Math.min(viewWidth / w, viewHeight / h);

        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2.0f, (viewHeight - h * scale) / 2.0f);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bitmap is usually set before the view has a size, so the fit is made again here.
        if (changed && displayBitmap != null) {
            fitBaseMatrix();
            setImageMatrix(getDisplayMatrix());
        }
    }

    public float getScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    // the user's zoom; 1 is the fitted size
    public float getScale() {
        return getScale(suppMatrix);
    }

    /**
     * Sets the user zoom to scale, around the view centre.
     */
    public void setScale(float scale) {
        if (displayBitmap == null) {
            return;
        }

        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, getWidth() / 2.0f, getHeight() / 2.0f);
        setImageMatrix(getDisplayMatrix());
    }

    /**
     * Centres the bitmap on each axis where it is smaller than the view; where it is larger, pulls
     * its edges back to the view's edges.
     */
    public void center(boolean horizontal, boolean vertical) {
        if (displayBitmap == null) {
            return;
        }

        RectF rect = new RectF(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());
        getDisplayMatrix().mapRect(rect);

        float deltaX = horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0;
        float deltaY = vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0;

        suppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getDisplayMatrix());
    }

    // the shift along one axis, for the bitmap from start to end in a view of the given length
    private static float centerDelta(float start, float end, int viewLength) {
        if (end - start < viewLength) {
            return (viewLength - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewLength) {
            return viewLength - end;
        }
        return 0;
    }
}
