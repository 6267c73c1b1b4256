/*
 * Shows a bitmap through its own Matrix, which draw installs on the canvas, so every move, zoom
 * and rotation is a change to that matrix. The mode field selects behavior: modes 0 and 1 are
 * framed and get padding and a border colour, and modes 5 and 6 count as decorations, 5 being a
 * sticker. handleTouch turns a one-finger drag into translation and a two-finger gesture into zoom
 * and rotation about their midpoint, each recomputed from a matrix saved at gesture start. The
 * contrast, brightness, saturation and hue fields are combined into one ColorMatrix filter, and a
 * control button is placed from the matrix and hidden during touches.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prinotra.android.libapi.SysHelper;

public final class PhotoView extends ImageView
{

    /**
     * Fields are reset and then given their working values: padding 2, a white border, and a draw
     * filter that adds antialiasing, bitmap filtering and dithering.
     */
    public PhotoView(Context ownerContext, Button controlButton)
    {
        super(ownerContext);
        overlayBitmap = null;
        context = null;
        bitmap = null;
        button = null;
        mode = 0;
        decoText = "";
        textColor = -1;
        borderColor = -1;
        padding = 0;
        label = null;
        caption = null;
        brightness = 0.0F;
        contrast = 0.0F;
        saturation = 1.0F;
        hue = 0.0F;
        anchorId = -1;
        viewId = -1;
        offsetX = 0;
        offsetY = 0;
        rotation = 0.0F;
        locked = false;
        drawFilter = null;
        matrixValues = new float[9];
        matrix = new Matrix();
        touchMode = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        oldDistance = 1.0F;
        oldRotation = 0.0F;
        savedMatrix = new Matrix();
        context = ownerContext;
        mode = 0;
        button = controlButton;
        viewId = -1;
        padding = 2;
        borderColor = Color.parseColor("#FFFFFF");
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * The pivot is the matrix translation plus half the display size times entries 0 and 4; with
     * translation (100, 50), those entries at 0.5 and a 1080x1920 display, the pivot is (370,
     * 530).
     */
    private void rotateAroundCenter(float angle)
    {
        try
        {
            int displayWidth = SysHelper.displayWidth;
            int displayHeight = SysHelper.displayHeight;
            matrix.getValues(matrixValues);
            float transX = matrixValues[2];
            float transY = matrixValues[5];
            int centerX = (int)(transX + ((float)displayWidth / 2.0F) * matrixValues[0]);
            int centerY = (int)(transY + ((float)displayHeight / 2.0F) * matrixValues[4]);
            rotation = rotation + angle;
            matrix.postRotate(angle, centerX, centerY);
            showButton();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The button's tag holds a ViewGroup whose own tag holds another; the first is hidden, the
     * second gets its state background back, and a failed cast is only logged.
     */
    private void hideButton()
    {
        if(button != null)
        {
            try
            {
                button.setVisibility(View.GONE);
                ((ViewGroup)button.getTag()).setVisibility(View.GONE);
                ((ViewGroup)((ViewGroup)button.getTag()).getTag()).setBackgroundResource(R.drawable.btn_item_state);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    private void showButton()
    {
        if(button != null)
        {
            try
            {
                // The button is a 20 dp square pinned to the parent's top.
                int size = SysHelper.dp2Px(20F);
                RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(size, size);
                // When viewId is -1 the margins follow the matrix
                // translation less 16 px. Otherwise they use a fixed 8 plus the stored offsets.
                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if(viewId == -1)
                {
                    matrix.getValues(matrixValues);
                    layoutparams.setMargins((int)matrixValues[2] - 16, (int)matrixValues[5] - 16, 0, 0);
                } else
                {
                    layoutparams.setMargins(8 + offsetX, 8 + offsetY, 0, 0);
                }
                button.setLayoutParams(layoutparams);
                button.setVisibility(View.VISIBLE);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Clamps into the range -180 to 180, so 200 becomes 180 and -250 becomes -180.
     */
    private static float cleanValue(float value, float unused)
    {
        return Math.min(180F, Math.max(-180F, value));
    }

    /**
     * Distance between the first two pointers; the event must carry at least two of them.
     */
    private static float spacing(MotionEvent motionevent)
    {
        float dx = motionevent.getX(0) - motionevent.getX(1);
        float dy = motionevent.getY(0) - motionevent.getY(1);
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    private static void midPoint(PointF pointf, MotionEvent motionevent)
    {
        pointf.set((motionevent.getX(0) + motionevent.getX(1)) / 2.0F, (motionevent.getY(0) + motionevent.getY(1)) / 2.0F);
    }

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, as returned by atan2.
     */
    private static float rotation(MotionEvent motionevent)
    {
        return (float)Math.toDegrees(Math.atan2(motionevent.getY(0) - motionevent.getY(1), motionevent.getX(0) - motionevent.getX(1)));
    }

    public final boolean isFramedMode()
    {
        return mode == 0 || mode == 1;
    }

    public final void recycleBitmap()
    {
        // A null bitmap makes recycle throw, which is only logged.
        try
        {
            bitmap.recycle();
            bitmap = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Only framed modes take the new padding and colour; other modes just lose their background
     * and keep the stored values.
     */
    public final void applyPadding(int newPadding, int color)
    {
        try
        {
            if(isFramedMode())
            {
                padding = newPadding;
                borderColor = color;
                int pad = padding;
                int sideCut;
                // Landscape bitmaps take half the padding off each side: padding 10 gives 5 left
                // and right and 10 top and bottom, while portrait gives 8 and 10.
                if(bitmap.getWidth() > bitmap.getHeight())
                    sideCut = pad / 2;
                else
                    sideCut = 2;
                setPadding(pad - sideCut, pad, pad - sideCut, pad);
                setBackgroundColor(borderColor);
            } else
            {
                setBackgroundDrawable(null);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Only stores the values; they take effect on the next applyPadding, such as the ones in
     * setFitImage or replaceBitmapKeepTransform.
     */
    public final void setPaddingAndColor(int newPadding, int color)
    {
        padding = newPadding;
        borderColor = color;
    }

    public final void setDecoText(String text, int color)
    {
        decoText = text;
        textColor = color;
    }

    public final void draw(Canvas canvas)
    {
        canvas.setDrawFilter(drawFilter);
        // setMatrix replaces the canvas transform instead of concatenating onto it, so this view's
        // matrix alone positions the image.
        canvas.setMatrix(matrix);
        super.draw(canvas);
    }

    public final void setColorAdjust(float contrastValue, float brightnessValue, float saturationValue, float hueValue)
    {
        contrast = contrastValue;
        brightness = brightnessValue;
        saturation = saturationValue;
        hue = hueValue;
        updateColorFilter();
    }

    /**
     * Builds one ColorMatrix by concatenating contrast, then brightness, then saturation, then
     * hue, and installs it as the view's colour filter.
     */
    private void updateColorFilter()
    {
        ColorMatrix colormatrix = new ColorMatrix();
        // The offset keeps mid grey fixed: contrast 50 gives scale 1.5 and offset -63.75, and
        // 127.5 * 1.5 - 63.75 is again 127.5.
        float scale = 1.0F + contrast / 100F;
        float offset = 255F * (0.5F - 0.5F * scale);
        float contrastValues[] = new float[20];
        contrastValues[1] = 0.0F;
        contrastValues[2] = 0.0F;
        contrastValues[3] = 0.0F;
        contrastValues[4] = offset;
        contrastValues[5] = 0.0F;
        contrastValues[6] = scale;
        contrastValues[7] = 0.0F;
        contrastValues[8] = 0.0F;
        contrastValues[9] = offset;
        contrastValues[10] = 0.0F;
        contrastValues[11] = 0.0F;
        contrastValues[12] = scale;
        contrastValues[13] = 0.0F;
        contrastValues[14] = offset;
        contrastValues[15] = 0.0F;
        contrastValues[16] = 0.0F;
        contrastValues[17] = 0.0F;
        contrastValues[18] = 1.0F;
        contrastValues[19] = 0.0F;
        contrastValues[0] = scale;
        colormatrix.set(contrastValues);
        ColorMatrix brightnessMatrix = new ColorMatrix();
        float brightnessValues[] = new float[20];
        brightnessValues[1] = 0.0F;
        brightnessValues[2] = 0.0F;
        brightnessValues[3] = 0.0F;
        // Brightness is added to red, green and blue (columns 4, 9 and 14), while alpha passes
        // through unchanged.
        brightnessValues[4] = brightness;
        brightnessValues[5] = 0.0F;
        brightnessValues[6] = 1.0F;
        brightnessValues[7] = 0.0F;
        brightnessValues[8] = 0.0F;
        brightnessValues[9] = brightness;
        brightnessValues[10] = 0.0F;
        brightnessValues[11] = 0.0F;
        brightnessValues[12] = 1.0F;
        brightnessValues[13] = 0.0F;
        brightnessValues[14] = brightness;
        brightnessValues[15] = 0.0F;
        brightnessValues[16] = 0.0F;
        brightnessValues[17] = 0.0F;
        brightnessValues[18] = 1.0F;
        brightnessValues[19] = 0.0F;
        brightnessValues[0] = 1.0F;
        brightnessMatrix.set(brightnessValues);
        colormatrix.postConcat(brightnessMatrix);
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturation);
        colormatrix.postConcat(saturationMatrix);
        ColorMatrix hueMatrix = new ColorMatrix();
        // Hue is clamped to the range -180 to 180 degrees and converted to radians; zero skips the
        // block, so hueMatrix stays identity.
        float radians = 3.1415927F * (Math.min(180F, Math.max(-180F, hue)) / 180F);
        if(radians != 0.0F)
        {
            float cos = (float)Math.cos(radians);
            float sin = (float)Math.sin(radians);
            float hueValues[] = new float[20];
            hueValues[0] = 0.787F * cos + 0.213F + -0.213F * sin;
            hueValues[1] = -0.715F * cos + 0.715F + -0.715F * sin;
            hueValues[2] = -0.072F * cos + 0.072F + 0.928F * sin;
            hueValues[3] = 0.0F;
            hueValues[4] = 0.0F;
            hueValues[5] = -0.213F * cos + 0.213F + 0.143F * sin;
            hueValues[6] = 0.28500003F * cos + 0.715F + 0.14F * sin;
            hueValues[7] = -0.072F * cos + 0.072F + -0.283F * sin;
            hueValues[8] = 0.0F;
            hueValues[9] = 0.0F;
            hueValues[10] = -0.213F * cos + 0.213F + -0.787F * sin;
            hueValues[11] = -0.715F * cos + 0.715F + 0.715F * sin;
            hueValues[12] = 0.072F * sin + (0.928F * cos + 0.072F);
            hueValues[13] = 0.0F;
            hueValues[14] = 0.0F;
            hueValues[15] = 0.0F;
            hueValues[16] = 0.0F;
            hueValues[17] = 0.0F;
            hueValues[18] = 1.0F;
            hueValues[19] = 0.0F;
            hueMatrix.postConcat(new ColorMatrix(hueValues));
        }
        colormatrix.postConcat(hueMatrix);
        clearColorFilter();
        setColorFilter(new ColorMatrixColorFilter(colormatrix));
    }

    public final void setContrast(float value)
    {
        contrast = value;
        updateColorFilter();
    }

    public final void setBrightness(float value)
    {
        brightness = value;
        updateColorFilter();
    }

    public final void setSaturation(float value)
    {
        saturation = value;
        updateColorFilter();
    }

    public final void setHue(float value)
    {
        hue = value;
        updateColorFilter();
    }

    /**
     * Returns the live matrix, not a copy, so changes to it move the image on the next draw.
     */
    public final Matrix getTransformMatrix()
    {
        return matrix;
    }

    public final Bitmap getBitmap()
    {
        return bitmap;
    }

    /**
     * Overrides View.getId to return viewId, which stays -1 except after setCenteredImage.
     */
    public final int getId()
    {
        return viewId;
    }

    public final int getMode()
    {
        return mode;
    }

    public final boolean isDecoration()
    {
        return mode == 5 || mode == 6;
    }

    public final boolean isSticker()
    {
        return mode == 5;
    }

    public final void setControlVisible(boolean visible)
    {
        if(visible)
            showButton();
        else
            hideButton();
    }

    /**
     * Scales by bitmap size over screen size about (x, 0). For example, a 540 px wide bitmap on a
     * 1080 screen gives 0.5. postScale compounds onto the existing matrix. rotateAroundCenter(0)
     * only repositions the button.
     */
    public final void setFitImage(Bitmap newBitmap, int newMode, int x, int y, int angle)
    {
        setScaleType(ScaleType.FIT_XY);
        bitmap = newBitmap;
        mode = newMode;
        viewId = -1;
        int screenWidth = AppMain.screenWidth;
        int screenHeight = AppMain.screenHeight;
        // Decorations get no padding or border.
        if(!isDecoration())
            applyPadding(padding, borderColor);
        try
        {
            float scaleX = (float)newBitmap.getWidth() / (float)screenWidth;
            float scaleY = (float)newBitmap.getHeight() / (float)screenHeight;
            matrix.postScale(scaleX, scaleY, x, 0.0F);
            rotateAroundCenter(0.0F);
            setImageBitmap(newBitmap);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    /**
     * Scales like setFitImage but about (x, y), then shrinks so the scaled height is at most 40%
     * of the screen height for landscape bitmaps or 80% otherwise.
     */
    public final void setFitImageWithOverlay(Bitmap newBitmap, int newMode, int x, int y, int angle)
    {
        setScaleType(ScaleType.FIT_XY);
        bitmap = newBitmap;
        mode = newMode;
        viewId = -1;
        int screenWidth = AppMain.screenWidth;
        int screenHeight = AppMain.screenHeight;
        if(!isDecoration())
            applyPadding(padding, borderColor);
        try
        {
            float scaleX = (float)newBitmap.getWidth() / (float)screenWidth;
            float scaleY = (float)newBitmap.getHeight() / (float)screenHeight;
            matrix.postScale(scaleX, scaleY, x, y);
            float maxHeightRatio;
            if(newBitmap.getWidth() > newBitmap.getHeight())
                maxHeightRatio = 0.4F;
            else
                maxHeightRatio = 0.8F;
            if((float)newBitmap.getHeight() * scaleY > maxHeightRatio * (float)screenHeight)
            {
                // A 2000x1500 bitmap on a 1080x1920 screen gives scaleY 0.78125 and height
                // 1171.875, which exceeds 768, so shrink is about 0.655.
                float shrink = maxHeightRatio * (float)screenHeight / ((float)newBitmap.getHeight() * scaleY);
                matrix.postScale(shrink, shrink, x, y);
            }
            if(overlayBitmap != null)
            {
                // The overlay is drawn straight into newBitmap, a 25 dp square centred at its top,
                // so the caller's bitmap changes and must be mutable or Canvas throws into the
                // catch.
                Canvas canvas = new Canvas(newBitmap);
                int overlaySize = SysHelper.dp2Px(25F);
                Rect dst = new Rect(newBitmap.getWidth() / 2 - overlaySize / 2, 0, overlaySize / 2 + newBitmap.getWidth() / 2, overlaySize + 0);
                Rect src = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
                canvas.drawBitmap(overlayBitmap, src, dst, null);
            }
            // Unlike setFitImage, this applies the requested angle, which is also added to
            // rotation.
            rotateAroundCenter(angle);
            setImageBitmap(newBitmap);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    public final void setCenteredImage(Bitmap newBitmap, int newMode, int id, int x, int y)
    {
        setScaleType(ScaleType.CENTER);
        bitmap = newBitmap;
        mode = newMode;
        viewId = id;
        try
        {
            offsetX = x;
            offsetY = y;
            // preTranslate shifts in the bitmap's own coordinates, before the existing transform;
            // the stored offsets let showButton place the button once viewId is not -1.
            matrix.preTranslate(x, y);
            setImageBitmap(newBitmap);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    /**
     * Rebuilds the matrix from scratch so the new bitmap stays where the display centre maps, at
     * the same x scale and rotation, with y scale adjusted for the change in aspect ratio.
     */
    public final void replaceBitmapKeepTransform(Bitmap newBitmap, int newMode)
    {
        try
        {
            int displayWidth = SysHelper.displayWidth;
            int displayHeight = SysHelper.displayHeight;
            // the point the display centre shows at, rotation included
            float centre[] = { (float)displayWidth / 2.0F, (float)displayHeight / 2.0F };
            matrix.mapPoints(centre);
            float centreX = centre[0];
            float centreY = centre[1];
            float widthRatio = (float)newBitmap.getWidth() / (float)displayWidth;
            float heightRatio = (float)newBitmap.getHeight() / (float)displayHeight;
            // Read from the old matrix before it is replaced on the next line.
            float scale = getScale();
            matrix = new Matrix();
            matrix.postTranslate(centreX - (float)displayWidth / 2.0F, centreY - (float)displayHeight / 2.0F);
            // Y scale is scale times heightRatio over widthRatio; a 540x960 bitmap on a 1080x1920
            // display gives 0.5 and 0.5, so both axes use scale.
            matrix.postScale(scale, heightRatio * scale / widthRatio, centreX, centreY);
            matrix.postRotate(rotation, centreX, centreY);
            if(bitmap != null)
                bitmap.recycle();
            bitmap = newBitmap;
            if(newMode != -1)
                mode = newMode;
            setImageBitmap(bitmap);
            applyPadding(padding, borderColor);
            showButton();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    /**
     * Swaps the bitmap but leaves the matrix untouched; a newMode of -1 keeps the current mode.
     */
    public final void replaceBitmap(Bitmap newBitmap, int newMode)
    {
        try
        {
            if(bitmap != null)
                bitmap.recycle();
            bitmap = newBitmap;
            if(newMode != -1)
                mode = newMode;
            setImageBitmap(newBitmap);
            showButton();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    /**
     * rotation is set to angle while the rotate and scale are added on top of the current matrix.
     */
    public final void rotateAndScale(float angle, float scale, int x, int y)
    {
        try
        {
            rotation = angle;
            matrix.postRotate(angle, x, y);
            matrix.postScale(scale, scale, x, y);
            showButton();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final float getRotationAngle()
    {
        return rotation;
    }

    public final int getTouchMode()
    {
        return touchMode;
    }

    /**
     * Entries 0 and 3 hold scale times cosine and sine, so this gives the x scale whatever the
     * rotation; scale 2 rotated 90 degrees gives 0 and 2, hence 2.
     */
    public final float getScale()
    {
        matrix.getValues(matrixValues);
        float scaleX = matrixValues[0];
        float skewY = matrixValues[3];
        return (float)Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    /**
     * Each move restores savedMatrix and applies the total change since the gesture began, so
     * repeated move events don't compound.
     */
    public final void handleTouch(MotionEvent motionevent)
    {
        switch(MotionEvent.ACTION_MASK & motionevent.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            startPoint.set(motionevent.getX(), motionevent.getY());
            touchMode = 1;
            hideButton();
            return;

        case MotionEvent.ACTION_POINTER_DOWN:
            // Fingers closer than 10 px don't start a pinch, but the rotation baseline is still
            // recorded.
            oldDistance = spacing(motionevent);
            if(oldDistance > 10F)
            {
                savedMatrix.set(matrix);
                midPoint(midPoint, motionevent);
                touchMode = 2;
            }
            oldRotation = rotation(motionevent);
            savedRotation = rotation;
            hideButton();
            return;

        case MotionEvent.ACTION_UP:
            // Ending a one-finger drag leaves touchMode 3, which getTouchMode exposes; any other
            // release returns it to 0.
            if(touchMode == 1)
                touchMode = 3;
            else
                touchMode = 0;
            showButton();
            return;

        case MotionEvent.ACTION_POINTER_UP:
            touchMode = 0;
            showButton();
            return;

        case MotionEvent.ACTION_MOVE:
            if(touchMode == 1)
            {
                matrix.set(savedMatrix);
                matrix.postTranslate(motionevent.getX() - startPoint.x, motionevent.getY() - startPoint.y);
                return;
            }
            if(touchMode == 2)
            {
                float distance = spacing(motionevent);
                matrix.set(savedMatrix);
                if(distance > 10F)
                {
                    float zoom = distance / oldDistance;
                    matrix.postScale(zoom, zoom, midPoint.x, midPoint.y);
                }
                // Rotation is applied only while two pointers remain; rotation becomes the angle
                // saved at pinch start plus the change.
                if(motionevent.getPointerCount() >= 2)
                {
                    float angle = rotation(motionevent) - oldRotation;
                    matrix.postRotate(angle, midPoint.x, midPoint.y);
                    rotation = savedRotation + angle;
                    return;
                }
            }
            // Other actions are ignored.
            break;
        }
    }

    /**
     * -1 makes showButton follow the matrix translation; any other value makes it use the stored
     * offsets.
     */
    public int viewId;
    public Context context;
    public Bitmap bitmap;
    /**
     * Its tag chain must hold two ViewGroups for hideButton to work.
     */
    public Button button;
    public Bitmap overlayBitmap;
    public int mode;
    public String decoText;
    public int textColor;
    public int borderColor;
    public int padding;
    public String label;
    public String caption;
    public float brightness;
    public float contrast;
    public float saturation;
    public float hue;
    public int anchorId;
    public int offsetX;
    public int offsetY;
    /**
     * Accumulated rotation in degrees, kept beside the matrix so replaceBitmapKeepTransform can
     * reapply it.
     */
    public float rotation;
    public boolean locked;
    public DrawFilter drawFilter;
    /**
     * Scratch array of nine values reused by each getValues call.
     */
    public float matrixValues[];
    public Matrix matrix;
    /**
     * Copy of the matrix taken when a gesture starts, the base for every move.
     */
    private Matrix savedMatrix;
    /**
     * 0 idle, 1 dragging, 2 pinching, 3 drag just ended.
     */
    private int touchMode;
    private PointF startPoint;
    private PointF midPoint;
    /**
     * Pointer spacing when the second finger went down; the base of the zoom ratio.
     */
    private float oldDistance;
    private float oldRotation;
    private float savedRotation;
}
