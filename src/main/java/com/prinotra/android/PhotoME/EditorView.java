/*
 * Hosts the photo editor's canvas: it shows a bitmap through the zoom base class, keeps one
 * instance of each editing tool, and uses the integer mode to pick which tool receives touches,
 * draws its overlay and follows the display matrix. Pan and pinch-zoom in onTouchEvent change
 * suppMatrix from a snapshot taken at ACTION_DOWN, then push the new display matrix and call
 * updateToolMatrix so the active tool stays aligned. Contrast, brightness, saturation and hue are
 * combined into one ColorMatrix filter, rebuilt on every change. setMode and showTool reset the
 * zoom, so a tool always starts on a centred photo at scale 1.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.prinotra.android.libapi.Log;

public class EditorView extends ZoomImageView {


	public static interface ToolListener {
        void onPathDrawn(Path p);
        void onRectChanged(RectF rect, float angle, float scale);
        void onToolApply();
        void onToolReset();
        void onToolMove(float dx, float dy);
    }

    /**
     * Set by the constructor, so it refers to the most recently constructed view; the skin brush,
     * image action and quick action tools receive this reference when they are built.
     */
    public static EditorView instance = null;

    /**
     * Faces found for the skin brush: -1 when none was found (the region is brushed by hand).
     */
    public static int numFaces = 0;
    public static String imagePath = null;

    public Context  		context   	= null;
    public ImageView        imageView   = null;
    Animation	    	    hintAnim    = null;

    public TwinkleAnim 	    twinkleAnim = null;
    /**
     * Frames passed to each new TwinkleAnim in startTwinkle; when null the animation is spawned
     * without them.
     */
    public Bitmap[]		    bitmaps 	= null;

    public Bitmap   origBitmap = null;
    public Bitmap   procBitmap = null;

    public Paint    bgPaint  = new Paint();

    public int alpha = 128;

    // image color filters
    public float        contrast        = 0;
    public float        brightness      = 0;
    public float        saturation      = 1;
    public float        hue             = 0;


    private float[] savedValues = new float[4]; // contrast, brightness, saturation, hue
    /**
     * Selects the active tool: 0 idle, 1 eyes, 2 slim, 3 face, 4 breast, 11 to 16 deco, 20 acne,
     * 21 skin, 30 to 34 image action, 35 and 36 frame, 50 to 55 brush, 70 to 80 action, 90 draw,
     * 91 to 93 text and sticker; the is...Mode tests below read it.
     */
    public int		mode		= 0;

    // active focus region
    public RectF 	focusRect = null;

    /**
     * Copy of suppMatrix taken when a gesture starts, so each move rebuilds the transform from the
     * start instead of adding up small steps.
     */
    private Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Gesture state: DRAG after the first finger goes down, ZOOM once a second finger lands more
     * than 10 pixels away, NONE after any finger lifts.
     */
    private int 	mode_touch 	= NONE;
    private PointF  start 		= new PointF();
    private PointF	mid 		= new PointF();
    /**
     * Finger spacing when the second finger went down; the pinch factor is the current spacing
     * divided by this value.
     */
    private float   oldDist 	= 1f;
    private float	oldAngle	= 0;

    // tiled background drawn behind the photo
    public BitmapDrawable background;

    private SkewEyes    skewEyesTool;
    private SkewSlim    skewSlimTool;
    private SkewFace    skewFaceTool;
    private SkewBreast  skewBreastTool;
    private DecoFace	decoFaceTool;
    private BrushAcne   brushAcneTool;
    private BrushSkin   brushSkinTool;
    private BrushDraw   brushDrawTool;
    private TextSticker	textStickerTool;
    private ImageAction imageActionTool;
    private QuickAction quickActionTool;


    // constructor
    public EditorView(Context context) {
        super(context);
        mode = 0;
        this.context = context;
        // Assigned before the tools are built so that the three tools given EditorView.instance
        // receive this view and not null or an older view.
        EditorView.instance = this;

        background = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_tile_bg);
        // Repeat tiling lets the small tile fill whatever rectangle onDraw gives it as bounds.
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        skewEyesTool    = new SkewEyes(context);
        skewSlimTool    = new SkewSlim(context);
        skewFaceTool    = new SkewFace(context);
        skewBreastTool  = new SkewBreast(context);
        decoFaceTool    = new DecoFace(context);
        brushAcneTool   = new BrushAcne(context);
        brushSkinTool   = new BrushSkin(EditorView.instance);
        brushDrawTool   = new BrushDraw(context);
        textStickerTool = new TextSticker(context);
        imageActionTool = new ImageAction(EditorView.instance);
        quickActionTool = new QuickAction(EditorView.instance);

        hintAnim = AnimationUtils.loadAnimation(this.context, R.anim.twinkle);
    }


    public final void setBitmap(Bitmap bitmap) {
        super.setImageBitmapReset(bitmap, true);
    }    

    // the bitmap on display, the same object as the editor's photo
    public final Bitmap getBitmap() {
        return displayBitmap;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The base class fits the photo to the new size; the active tool follows it.
        if (changed && displayBitmap != null) {
            updateToolMatrix();
        }
    }
    
    /**
     * Only the slim, acne and draw tools get the listener; it is also kept for updateToolMatrix,
     * which calls onToolApply after each matrix change.
     */
    public final void setListener(EditorView.ToolListener handler) {
    	try {
	        listener = handler;
	
	        skewSlimTool.setListener(handler); 
	        brushAcneTool.setListener(handler);
            brushDrawTool.setListener(handler);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public final void setImageView(ImageView iv) {
        imageView = iv;
    }

    public final void setBitmaps(Bitmap[] images) {
    	bitmaps = images;
    }

    /**
     * Every mode change goes through refreshView, so switching tools resets the zoom to scale 1
     * and centres the photo.
     */
    public final void setMode(int newMode) {
        mode = newMode;
        refreshView();
    }

    public final int getMode() {
        return mode;
    }

    public final QuickAction getQuickAction() {
        return quickActionTool;
    }

    public final BrushSkin getSkinBrush() {
        return brushSkinTool;
    }

    public final TextSticker getTextSticker() {
        return textStickerTool;
    }

    /**
     * The matrix is pushed and the tools realigned only when the quick action tool has a
     * selection; otherwise the scale and centring calls alone update the view.
     */
    public final void refreshView() {
        setScale(1.0f);
        center(true, true);
        if (quickActionTool.hasSelection()) {
            super.setImageMatrix(getDisplayMatrix());
            updateToolMatrix();
        }
    }

    public final int getZoomPercent() {
    	// The shown zoom is the product of the two matrix scales; for example a base scale of 0.5
    	// and a supplementary scale of 3 give 150.
    	float scale = getScale(baseMatrix) * getScale(suppMatrix) * 100.0f;
        return Math.round(scale);
    }

    /**
     * Reaches the target by scaling suppMatrix about the view centre by newPercent over the
     * current percent: at 50% a request for 100 posts a factor of 2.
     */
    public final void setZoomPercent(int newPercent) {
        try {
            float curScale = getScale(baseMatrix) * getScale(suppMatrix) * 100.0f;
            float scale    = newPercent / curScale;
            center(true, true);
            suppMatrix.postScale( scale, scale, getWidth()/2.0f, getHeight()/2.0f);
            super.setImageMatrix(getDisplayMatrix());
            updateToolMatrix();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for eyes, slim, face, breast, deco, acne and skin; onDraw and the drag test in
     * onTouchEvent treat these modes as tools that own the canvas.
     */
    private boolean hasActiveTool() {
        return (isSkewEyesMode() || isSlimMode() || isFaceMode() || isBreastMode())
               || isDecoMode() || isAcneMode() || isSkinMode();
    }

    public final boolean isSkewEyesMode() {
        return (mode == 1);
    }

    public final boolean isSlimMode() { return (mode == 2); }
    public final boolean isFaceMode() { return (mode == 3); }
    public final boolean isBreastMode() { return (mode == 4); }

    public final boolean isDecoMode() {
        return (mode == 11 || mode == 12 || mode == 13
                || mode == 14 || mode == 15 || mode == 16);

    }
    public final boolean isBrushMode() {
        return ((mode == 50) || (mode == 51) || (mode == 52)) ||
               ((mode == 53) || (mode == 54) || (mode == 55));
    }

    public final boolean isActionMode() {
        return ((mode == 73 || mode == 71 || mode == 70) ||
               (mode == 74 || mode == 75 || mode == 76) ||
               (mode == 77 || mode == 78 || mode == 72) ||
               (mode == 79 || mode == 80));
    }

    public final boolean isDrawOrTextMode() {
        return isDrawMode() || isTextStickerMode() || isStickerMode();
    }
    /**
     * True for 91 and 92 only; mode 93 passes isDrawOrTextMode through isStickerMode but is not
     * routed to the text sticker tool here.
     */
    private boolean isTextStickerMode() {
        return (mode == 91) || isTextMode();
    }
    public final boolean isDrawMode() {
        return (mode == 90);
    }
    // the text sticker's tools: text (91) and sticker (92)
    public final boolean isTextMode() {
        return (mode == 91 || mode == 92);
    }
    public final boolean isStickerMode() {
        return (mode == 93);
    }
    public final boolean isAcneMode() {
        return (mode == 20);
    }
    public final boolean isSkinMode() {
        return (mode == 21);
    }

    private boolean isIdleMode() {
        return (mode == 0);
    }
    public final boolean isImageActionMode() {
        // Covers crop (30), scale (31), stroke (32), rotate (33) and flip (34).
        return (isCropMode() || isScaleMode() || isStrokeMode() ||
                mode == 33 || mode == 34);
    }

    public final boolean isStrokeMode() {
        return (mode == 32);
    }

    public final boolean isCropMode() {
        return (mode == 30);
    }
    public final boolean isScaleMode() {
        return (mode == 31);
    }

    public final boolean isFrameMode() {
        return (isLeftFrameMode() || isRightFrameMode());
    }
    public final boolean isLeftFrameMode() {
        return (mode == 35);
    }
    public final boolean isRightFrameMode() {
        return (mode == 36);
    }




    // bounds of the displayed bitmap in view coordinates
    public final RectF getDisplayRect() {
        int width  = displayBitmap.getWidth();
        int height = displayBitmap.getHeight();

        Matrix m = getDisplayMatrix();
        RectF viewRect = new RectF(new Rect(0, 0, width, height));
        m.mapRect(viewRect);

        return viewRect;
    }
    /**
     * The item bitmap goes to the deco tool in modes 11 to 16 and to the text sticker in 91 and
     * 92; in other modes only the view is redrawn.
     */
    public final void setDecoBitmap(Bitmap bitmap) {
        if (isDecoMode()) {
            decoFaceTool.setBitmap(bitmap); }
        else if (isTextStickerMode()) {
            textStickerTool.setBitmap(bitmap);
        }

        invalidate();
    }


    public final void setFixedRatio(boolean fixed) {
        if (isImageActionMode()) {
            // The flag is passed to setFixedRatio in every image-action mode, not only in crop mode.
            imageActionTool.setFixedRatio(fixed);
        }
    }
    // This is for changing the item alpha
    public final void setDecoAlpha(int alpha) {
        if (isDecoMode()) {
            decoFaceTool.setItemAlpha(alpha); }
        else if (isTextStickerMode()) {
            textStickerTool.setItemAlpha(alpha);
        }

        invalidate();
    }
    // This is for changing Color
    public final void setToolColor(int color) {
        if (isDrawMode()) {
            brushDrawTool.setColor(color);}
        else if (isImageActionMode()) {
            imageActionTool.setStrokeColor(color);
        }
    }
    // This is for changing Tool Width
    public final void setToolSize(float size, float hardness) {
        if (isAcneMode()) {
            brushAcneTool.setBrushSize(size); }
        else if (isSkinMode()) {
            brushSkinTool.setBrushWidth(size, hardness); }
        else if (isDrawMode()) {
            brushDrawTool.setStroke(size, hardness);}
        else if (isImageActionMode()) {
            imageActionTool.setStrokeWidth(size);
        }
    }
    /**
     * Returns null when the current mode has no stroke paint, so callers must check the result.
     */
    public final Paint getToolPaint() {
        Paint sp = null;
        if (isSkinMode()){
            sp = brushSkinTool.getStrokePaint();
        }
        else if (isDrawMode()){
            sp = brushDrawTool.getPaint();
        }
        else if (isImageActionMode()) {
            sp = imageActionTool.getStrokePaint();
        }
        return sp;
    }

    /**
     * Returns 0 when the current mode has no sizable tool.
     */
    public final float getToolSize() {
        float result = 0f;
        if (isAcneMode()) {
            result = brushAcneTool.getBrushSize();	}
        else if (isSkinMode()) {
            result = brushSkinTool.getStrokeWidth(); }
        else if (isDrawMode()) {
            result = brushDrawTool.getStrokeWidth();}
        else if (isImageActionMode()) {
            result = imageActionTool.getStrokeWidth();
        }
        return result;
    }
    public final void hideAcneCursor() {
        if (isAcneMode() == true) {
            brushAcneTool.hideCursor();
        }
        invalidate();
    }

    /**
     * Draws the deco or sticker items onto a canvas in bitmap pixel space: the inverse of the
     * display matrix carries their on-screen positions back to bitmap coordinates so they land
     * where the user placed them.
     */
    public final void drawDecoOnPhoto(Canvas canvas) {
        Log.d("EditorView", "# drawDecoOnPhoto... ");

        Matrix orig = new Matrix();
        Matrix curr = getDisplayMatrix();

        curr.invert(orig);

        if (isDecoMode() == true) {
            decoFaceTool.draw(canvas, orig); }
        else if (isTextStickerMode() == true) {
            textStickerTool.drawStickerWithMatrix(canvas, orig);
        }
    }
    
    
    /**
     * The work runs 500 ms later on a Handler bound to the calling thread's looper, so focusRect
     * changes at once while the zoom and region setup follow later.
     */
    public final void zoomToRect(final RectF rect, final boolean animate) {
        focusRect = animate ? rect : null;

        // map the region to display coordinates and hand it to the active tool
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // The extra zoom is 1.2 times about the region's centre in view coordinates: a
                    // region mapped to (100, 100, 300, 200) is scaled about (200, 150); breast
                    // mode is never zoomed.
                    if (animate && !isBreastMode()) {
                        RectF r = new RectF(rect);
                        getDisplayMatrix().mapRect(r);
                        float pix = r.left+r.width()/2;
                        float piy = r.top+r.height()/2;

                        suppMatrix.postScale(1.2f, 1.2f, pix, piy);
                        setImageMatrix(getDisplayMatrix());
                    }

                    // The region is mapped again after the zoom, so the tool receives the rect and
                    // matrix of the view as it now appears.
                    RectF dr = new RectF(rect);
                    Matrix m = getDisplayMatrix();

                    m.mapRect(dr);

                    if (isSkewEyesMode()==true) {
                        skewEyesTool.setRegion(m, dr); }
                    else if (isFaceMode()==true) {
                        skewFaceTool.setRegion(m, dr); }
                    else if (isBreastMode()==true) {
                        skewBreastTool.setRegion(m, dr); }
                    else if (isDecoMode()==true) {
                        decoFaceTool.layout(m, dr); }

                    invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Pushes the current display matrix to the tool of the current mode; any mode without its own
     * branch, idle included, updates the quick action tool instead.
     */
    private void updateToolMatrix() {
        final Matrix m = getDisplayMatrix();

        if (isSkewEyesMode()) { skewEyesTool.applyMatrix(m); }
        else if (isFaceMode()) { skewFaceTool.applyMatrix(m); }
        else if (isImageActionMode()) {
            imageActionTool.updateMatrix(m); }
        else if (isDecoMode()) {
            decoFaceTool.transform(m); }
        else if (isTextStickerMode()) {
            textStickerTool.transform(m);
        } else {quickActionTool.updateMatrix(m); }
        
        if (listener != null) {
	        listener.onToolApply();
        }
	    
        invalidate();
    }

    
    /**
     * The tool keeps its rects in view coordinates; the inverted display matrix turns them back
     * into bitmap pixels, rounded to whole numbers. Returns null outside eyes and face mode, when
     * the tool has no rect for that index, or when an exception is caught.
     */
    public final Rect getEyeRect(int index) {
    	Rect r = null;
    	
    	try {
	    	if (isSkewEyesMode()==true) {
		        RectF rf = skewEyesTool.getEyeRect(index);
		        if (rf != null) {
		            Matrix m = new Matrix();
		        	getDisplayMatrix().invert(m);
		        	m.mapRect(rf);
            		r  =  new Rect(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom));
		        }
	    	} else if (isFaceMode()==true) {
                RectF rf = skewFaceTool.getCheekRect(index);
                if (rf != null) {

                    Matrix m = new Matrix();
                    getDisplayMatrix().invert(m);
                    m.mapRect(rf);
                    r  =  new Rect(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom));
                }
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return r;
    }
    
    public final Rect getFaceRect(int index) {
        Rect r = null;

        try {
            if (isFaceMode()==true) {

                RectF rf = skewFaceTool.getFeatureRect(index);
                if (rf != null) {
                    Matrix m = new Matrix();
                    getDisplayMatrix().invert(m);
                    m.mapRect(rf);
                    r  =  new Rect(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    public final Rect getBreastRect(int index) {
        Rect r = null;

        try {
            if (isBreastMode()==true) {

                RectF rf = skewBreastTool.getBreastRect(index);
                if (rf != null) {
                    Matrix m = new Matrix();
                    getDisplayMatrix().invert(m);
                    m.mapRect(rf);
                    r  =  new Rect(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Unlike the other rect getters it has no null check or exception handling, so the crop rect
     * must exist whenever an image action mode is active.
     */
    public final Rect getActionRect() {
        Rect r = null;
    	
    	if (isImageActionMode()) {
    		RectF rf = imageActionTool.getCropRect();
            Matrix m = new Matrix();
        	getDisplayMatrix().invert(m);
        	m.mapRect(rf);
    		r  =  new Rect(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom));
    	}
    	
    	return r;
    }

    public final void showTool(int newMode) {
        setMode(newMode);

        // Read after setMode has reset the zoom, so cx and cy are the centre of the freshly
        // centred photo; only the text sticker start uses them.
        Matrix m = getDisplayMatrix();
        RectF vr = getDisplayRect();
        float cx = vr.left + vr.width()/2;
        float cy = vr.top + vr.height()/2;

        if (isSlimMode()==true) {
            skewSlimTool.reset();

            // The hint image is shown with the twinkle animation until the first touch in this
            // mode hides it.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.hints_slim);
            imageView.startAnimation(hintAnim);
        }
        else if (isSkewEyesMode()==true) {
            skewEyesTool.reset(m);

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.hints_skeweye);
            imageView.startAnimation(hintAnim);
        }
        else if (isBreastMode()==true) 	{ skewBreastTool.reset(m); }
        else if (isFaceMode() == true) {
            skewFaceTool.reset(m);
            skewFaceTool.setEnabled(true);
        }
        else if (isDecoMode()==true) {
            decoFaceTool.setFaceType(newMode);
            decoFaceTool.reset(m);

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.hints_decoface);
            imageView.startAnimation(hintAnim);
        }
        else if (isAcneMode()==true) 	{ brushAcneTool.reset(); }
        else if (isSkinMode()==true)	{ brushSkinTool.resetMask(); }
        else if (isDrawMode() ==true) { brushDrawTool.reset(); }
        else if (isImageActionMode()==true) {
            imageActionTool.begin(newMode); }
        else if (isTextStickerMode() == true) {
            textStickerTool.start(newMode, m, cx, cy); }

        invalidate();
    }

    public final void hideTool()
    {
        try {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setAnimation(null);
                imageView.setVisibility(View.GONE);
            }

            // Of all tool modes only skin mode releases something here, its mask; the other
            // branches leave their tools as they are before the mode returns to idle.
            if (isSlimMode()==true)              { }
            else if (isSkewEyesMode()==true)     { }
            else if (isBreastMode()==true)       { }
            else if (isFaceMode()==true)         { }
            else if (isDecoMode() ==true) 	     { }
            else if (isAcneMode()==true)         { }
            else if (isSkinMode()==true)	     { brushSkinTool.releaseMask(); }
            else if (isDrawMode() ==true) 	     { }
            else if (isImageActionMode()==true)  { }
            else if (isTextStickerMode() == true) { }

            setMode(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideFaceTool() {
        if (isFaceMode()) {
            skewFaceTool.setEnabled(false);
        }

        invalidate();
    }
    // image levels control
    public final void setContrast(float newValue) {
        contrast = newValue;
        applyColorFilter();
    }

    public final void setBrightness(float newValue) {
        brightness = newValue;
        applyColorFilter();
    }

    public final void setSaturation(float newValue) {
        saturation = newValue;
        applyColorFilter();
    }

    public final void setHue(float newValue) {
        hue = newValue;
        applyColorFilter();
    }

    /**
     * Clamps value into [-limit, limit]; a hue of 270 with a limit of 180 becomes 180.
     */
    private static float cleanValue(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }


    /**
     * Restoring before any save sets all four values to 0, and a saturation of 0 removes all
     * colour.
     */
    public final void restoreColorValues() {
        contrast 	= savedValues[0];
        brightness 	= savedValues[1];
        saturation 	= savedValues[2];
        hue 		= savedValues[3];
        applyColorFilter();
    }

    public final void saveColorValues() {
        savedValues[0] = contrast;
        savedValues[1] = brightness;
        savedValues[2] = saturation;
        savedValues[3] = hue;
    }

    /**
     * Postconcat applies each later matrix after the earlier ones, so the chain runs contrast,
     * brightness, saturation, then hue.
     */
    public final ColorMatrix buildColorMatrix() {
        // Create contrast matrix
        ColorMatrix cm = new ColorMatrix();
        // Contrast scales each channel about mid grey: at contrast 50 the scale is 1.5 and
        // translate is (-0.75 + 0.5) × 255 = -63.75, so 127.5 maps to 191.25 - 63.75 = 127.5 while
        // darker and lighter values move apart; at -100 every channel becomes 127.5.
        float scale = contrast / 100.0f + 1.f;
        float translate = (-.5f * scale + .5f) * 255f;
        cm.set(new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0 });

        // Create brightness matrix
        ColorMatrix tmpMat = new ColorMatrix();
        // Brightness is added directly in 0 to 255 channel units, so 10 lifts every channel by 10
        // after the contrast step.
        tmpMat.set(new float[] {
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0 });

        cm.postConcat(tmpMat);

        // A saturation of 1 leaves colours as they are; lower values move them towards grey.
        tmpMat.setSaturation(saturation);
        cm.postConcat(tmpMat);


        // Create hue matrix
        tmpMat.reset();
        // For example a hue of 90 becomes 90 / 180 × π = π/2 radians.
        float degree = cleanValue(hue, 180.0f) / 180.0f * (float) Math.PI;	// hue clamped to [-180, 180], in radians
        // At 0 the reset identity matrix is left in tmpMat, so the final postConcat changes
        // nothing.
        if (degree != 0) {
            float cosVal = (float) Math.cos(degree);
            float sinVal = (float) Math.sin(degree);
            // Luminance weights of the usual hue rotation matrix, which turns colours about the
            // grey axis while keeping their luminance.
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = new float[] {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1 };
            tmpMat.set(mat);
        }
        cm.postConcat(tmpMat);

        return cm;
    }

    private void applyColorFilter() {
        // reset color filter first
        clearColorFilter();
        ColorMatrix cm = buildColorMatrix();
        this.setColorFilter(new ColorMatrixColorFilter(cm));
    }
    
    public final void startTwinkle(int interval) {
    	try{
    		// Each call replaces any running animation with a new one spread over the photo's
    		// current on-screen bounds.
    		twinkleAnim = new TwinkleAnim(this.context);
    		if (bitmaps != null) {
    			twinkleAnim.setBitmaps(bitmaps);
    		}
    		
    		RectF vr = getDisplayRect();
        	
        	twinkleAnim.spawn(15, vr);
    	} catch (Exception e) {
    		// a half-built animation would throw on every draw, before the tool overlays
    		twinkleAnim = null;
    		e.printStackTrace();
    	}
    }

    @Override protected void onDraw(Canvas canvas) {
        Matrix m = getDisplayMatrix();
        // The tile background is bounded by the mapped bitmap rect, truncated to ints, so the
        // checkerboard shows only under the photo drawn next by super.onDraw.
        RectF r = new RectF(new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight()));
        m.mapRect(r);

        background.setBounds(new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom));
        background.draw(canvas);


        super.onDraw(canvas);


        try {
            if (twinkleAnim != null && !twinkleAnim.isFinished()) {
                twinkleAnim.drawSparkles(canvas);

                // Requesting another frame while the animation is unfinished keeps the sparkles
                // moving without a separate timer.
                invalidate();
            }

            if (hasActiveTool() == true) {
                if (isSkewEyesMode() == true	) { skewEyesTool.draw(canvas); }
                else if (isSlimMode() == true	) { skewSlimTool.drawSkew(canvas); }
                else if (isFaceMode() == true	) { skewFaceTool.draw(canvas);	 }
                else if (isBreastMode() == true ) { skewBreastTool.draw(canvas); }
                else if (isDecoMode() == true ) { decoFaceTool.drawItems(canvas); }
                else if (isAcneMode()==true 	) { brushAcneTool.draw(canvas); }
                else if (isSkinMode()==true 	) { brushSkinTool.draw(canvas); }
            } else if (isDrawOrTextMode()==true) {
                if (isDrawMode() == true) { brushDrawTool.draw(canvas); }
                else if (isTextStickerMode() == true) { textStickerTool.drawSticker(canvas); }
            } else if (isImageActionMode()==true) {
                imageActionTool.draw(canvas);
            } else if (isIdleMode()==true) {
                // Idle mode draws the quick action overlay with true; modes without their own
                // overlay, such as brush, action, frame and 93, draw it with false.
                quickActionTool.draw(canvas, true);
            } else {
            	quickActionTool.draw(canvas, false);
	        }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // while idle, let the editor handle the drag first
        if (this.isIdleMode() == true) {
            // The cast needs the view's context to be a PhotoEditor; when it consumes the event,
            // no tool and no pan or zoom sees it.
            if (((PhotoEditor)this.context).onDragTouch(event)) {
                return true;
            }
        }


        if (this.isSkewEyesMode()==true) {
            // The first touch in eyes, slim or deco mode hides the hint image that showTool
            // started.
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setAnimation(null);
                imageView.setVisibility(View.GONE);
            }

            skewEyesTool.onTouchEvent(event);
        } else if (this.isSlimMode()==true) {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setAnimation(null);
                imageView.setVisibility(View.GONE);
            }

            skewSlimTool.onTouch(event);
        }
        else if (this.isFaceMode()==true) {
            // Each touch re-enables the face tool after hideFaceTool disabled it.
            skewFaceTool.setEnabled(true);
            skewFaceTool.onTouchEvent(event);
        }
        else if (this.isBreastMode()==true) {
            skewBreastTool.setEnabled(true);
            skewBreastTool.onTouchEvent(event);
        }
        else if (this.isDecoMode()==true) {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setAnimation(null);
                imageView.setVisibility(View.GONE);
            }

            decoFaceTool.handleTouch(event);
        }
        else if (this.isAcneMode()==true) {
            brushAcneTool.onTouchEvent(event);
        }
        else if (this.isSkinMode()==true) {
            brushSkinTool.handleTouch(event);
        }
        else if (this.isImageActionMode()==true) {
            imageActionTool.onTouch(event);
        }
        else if (this.isDrawMode()==true) {
            brushDrawTool.onTouchEvent(event);
        }
        else if (this.isTextStickerMode()==true) {
            textStickerTool.onTouch(event);
        }
        else if (this.isIdleMode()==true) {
            quickActionTool.onTouch(event);
        }


        try {
            // Pan and zoom tracking runs after the tool has seen the event; the tests below decide
            // whether the view may also move.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(suppMatrix);
                    start.set(event.getX(), event.getY() );
                    mode_touch = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Fingers 10 pixels apart or closer stay in DRAG, so a divisor near zero never
                    // enters the pinch factor.
                    if (oldDist > 10f) {
                        savedMatrix.set(suppMatrix);
                        midPoint(mid, event);
                        mode_touch = ZOOM;
                    }
                    oldAngle = rotation(event);

                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Letting go at scale 1 or below recentres the photo and realigns the tool.
                    if (super.getScale() <= 1.0f) {
                        center(true, true);
                        updateToolMatrix();
                    }

                    mode_touch = NONE;

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode_touch == DRAG) {
                        // Drags belong to the tool in tool, draw, text and image action modes, and
                        // in idle mode while the quick action tool is not idle; only otherwise
                        // does the photo pan.
                        if (hasActiveTool() ||
                            isDrawOrTextMode() == true || isImageActionMode()==true ||
                           (isIdleMode()==true && !quickActionTool.isIdleMode())) { ; }
                        else {
                            // Offset is measured from the ACTION_DOWN point and applied to the
                            // saved matrix: a finger moved from (50, 50) to (80, 70) translates
                            // the view by (30, 20).
                            float deltaX = (event.getX() - start.x);
                            float deltaY = (event.getY() - start.y);

                            suppMatrix.set(savedMatrix);
                            suppMatrix.postTranslate(deltaX, deltaY);

                            super.setImageMatrix(getDisplayMatrix());
                            updateToolMatrix();
                        }
                    }
                    else if (mode_touch == ZOOM) {
                        float newDist = spacing(event);

                        if (newDist > 10f) {
                            // The photo is not zoomed while the current tool reports itself active
                            // or while the idle quick action tool refuses zoom.
                            if ((isSkewEyesMode()==true && skewEyesTool.isActive()) ||
                                (isFaceMode()==true && skewFaceTool.isActive()) ||
                                (isBreastMode()==true && skewBreastTool.isActive()) ||
                                 (isDecoMode()==true && decoFaceTool.isActive()) ||
                                (isImageActionMode()==true && imageActionTool.isActive()) ||
                                (isTextStickerMode()==true && textStickerTool.isActive()) ||
                                (isIdleMode()==true && !quickActionTool.allowsZoom())) { ;
                            }
                            else {
                                // Fingers moving from 100 to 150 pixels apart give a factor of
                                // 1.5, applied about the midpoint saved at the second finger's
                                // down, after the first finger's move since ACTION_DOWN has been
                                // added as a pan.
                                float scale = (newDist / oldDist);

                                suppMatrix.set(savedMatrix);

                                float dx = (event.getX(0) - start.x);
                                float dy = (event.getY(0) - start.y);
                                suppMatrix.postTranslate(dx, dy);

                                suppMatrix.postScale(scale, scale, mid.x, mid.y);

                                    super.setImageMatrix(getDisplayMatrix());
                                    updateToolMatrix();

                            }
                        }
                    }
                    break;
            }

            invalidate();
	        if (getParent() != null) {
	            ViewGroup vg = (ViewGroup) getParent();
	            // The parent is redrawn too, so anything it draws around this view follows the new
	            // transform.
	            vg.invalidate();
	        }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every event is consumed, so the view keeps getting the rest of each gesture.
        return true;
    }

    /** Determine the space between the first two fingers */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        // For pointers at (0, 0) and (30, 40) this gives 50.
        return FloatMath.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private static void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /** Calculate the angle of the line between the first two fingers, in degrees. */
    private static float rotation(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double rad     = Math.atan2(delta_y, delta_x);
        // Range -180 to 180; pointer 0 at (10, 10) and pointer 1 at (0, 0) give 45.
        return (float) Math.toDegrees(rad);
    }
}
