package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;
import java.util.ArrayList;
import java.util.List;

// Photo editing activity: the thumbnail bar, the tool setup for each editing mode,
// and the commit, cancel and exit handling.
public class PhotoEditor extends Activity
{
    /**
     * buildThumbnailBar and showAds use this field as the Context for new views and ads.
     */
    public static PhotoEditor instance = null;
    public static boolean debugMode = false;
    private static String quickBarLocationKey = "QuickBar_Location";
    public static boolean smoothEnabled = true;

    private ViewGroup quickBar;
    private ViewGroup quickCmdBar;
    private ViewGroup compareLayout;
    private ViewGroup bottomBar;
    private ViewGroup editorLayout;

    private ViewGroup headerBar;
    private ViewGroup sideBar;
    private ViewGroup sliderBottomLayout;
    private ViewGroup brushBottomLayout;
    private TextView labelOne;
    private TextView labelTwo;
    private TextView sliderLabel1;
    private TextView sliderLabel2;
    private SeekBar seekBarOne;
    private SeekBar midSeekBar;
    private SeekBar seekBar;

    private Button btnAspect;
    private Button btnCustom;
    private Button brushSizeButton;
    private Button brushButton;
    private Button brushColorButton;
    private Button btnSix;

    private ViewGroup autoPanel;
    private ViewGroup brushPanel;
    private ViewGroup brushTypeLayout;
    private ViewGroup adjustBar;
    private ViewGroup cropBar;


    private EditText inputText;

    public Button toolButton;

    private ImageButton btnQuickUndo;

    public ImageButton undoButton;
    public ImageButton redoButton;
    public ImageButton applyButton;
    public ImageButton brushButton2;

    public boolean isDirty = false;

    Bitmap photoBitmap = null;

    public int currentMode = 1;

    public float[] cornerPoints = new float[8];

    EditorView editorView = null;

    public RectF selectionRect = null;

    public boolean faceDetectionDone = false;

    private ViewGroup activeBar = null;

    /**
     * One entry of the thumbnail bar. The thumbnail is shown as the icon, and the path is where
     * the deco overlay is loaded from.
     */
    final class EditState
    {
        public Bitmap thumbnail;
        public String path;
        public String label;
        public int index;
    }

    // The editor's working set of Deco items.
    List<EditState> decoItems = new ArrayList<EditState>();

    /**
     * Adds one thumbnail per decoItems entry to headerBar, in list order. The bar's tag tracks the
     * highlighted thumbnail and is reset to null first, so no thumbnail starts highlighted. All
     * thumbnails share one LayoutParams with a 5 dp left margin.
     */
    public final void buildThumbnailBar()
    {
        try
        {
            headerBar.setVisibility(View.VISIBLE);
            headerBar.setTag(null);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lparam.setMargins(dp2Px(5), 0, 0, 0);

            for (int i = 0; i < decoItems.size(); i++)
            {
                EditState es = decoItems.get(i);

                final LinearLayout layout = new LinearLayout(PhotoEditor.instance);

                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(lparam);
                layout.setClickable(true);
                layout.setBackgroundResource(R.drawable.btn_bar_state);

                layout.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public final void onClick(View press) 
                    {
                        // Every thumbnail tap may show ads before the selection changes.
                        PhotoEditor.this.showAds();
                        try
                        {
                            // Remove highlight from the previously active thumb
                            if (PhotoEditor.this.headerBar.getTag() != null)
                                ((ViewGroup) PhotoEditor.this.headerBar.getTag())
                                        .setBackgroundResource(R.drawable.btn_bar_state);

                            PhotoEditor.this.headerBar.setTag(layout);
                            layout.setBackgroundResource(R.drawable.btn_active);

                            // show Overlay when in deco mode
                            if (editorView.isDecoMode()) {
                                // The item's overlay is loaded from its path, while the icon uses
                                // the stored thumbnail. A null result leaves the current deco
                                // bitmap in place.
                                Bitmap overlay = ResMgr.getBitmapPath(es.path, 1);
                                if (overlay != null)
                                    editorView.setDecoBitmap(overlay);
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });

                // Draw icon
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2Px(45), dp2Px(40));
                ImageView icon = new ImageView(PhotoEditor.instance);
                icon.setLayoutParams(lp);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int inset = SysHelper.dp2Px(5);
                icon.setPadding(inset, inset, inset, inset);
                icon.setImageBitmap(decoItems.get(i).thumbnail);
                // The thumbnail's tag holds its icon view.
                layout.setTag(icon);

                layout.addView(icon);

                headerBar.addView(layout);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts at 1, the same value that option 0 selects.
     */
    private int aspectIndex = 1;
    private int acneCount = 0;


    public double[][] aspectRatios = new double[][]
            {
                    {1.0, 2.0},
                    {2.0, 3.0},
                    {2.5, 4.0},
                    {3.5, 5.0},
                    {4.0, 6.0}
            };

    /**
     * Resets acneCount and maps options 0 to 3 onto brush types 1 to 4. Any other option keeps the
     * previous aspectIndex, and that value is still sent to the skin brush.
     */
    public final void setAspectRatio(int aspectOption) {

        acneCount = 0;
        switch (aspectOption)
        {
            case 0:

                aspectIndex = 1;
                break;
            case 1:
                aspectIndex = 2;
                break;
            case 2:
                aspectIndex = 3;
                break;
            case 3:
                aspectIndex = 4;
                break;
        }

        editorView.getSkinBrush().setBrushType(aspectIndex);
    }


    public final void openTool(int toolID) {
        try {
            // The overlay is cleared and pixels are pushed with 1 before any panel changes.
            // finishEditing pushes with 2, after it draws the deco items onto the bitmap.
            hideOverlay(null);

            pushPixelsToNative(1);

            // Hide QuickAction bar
            editorView.getQuickAction().hide();

            // Hide QuickBar
            quickBar.setVisibility(View.GONE);
            quickCmdBar.setVisibility(View.GONE);

            compareLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);

            editorLayout.setVisibility(View.VISIBLE);


            // activeBar is hidden here but not cleared. Only finishEditing and the back key clear
            // it and reset its button.
            if (activeBar != null)
            {
                activeBar.setVisibility(View.GONE);
            }

            undoButton.setBackgroundResource(R.drawable.btn_undo_gray);

            redoButton.setBackgroundResource(R.drawable.btn_redo_gray);


            sliderBottomLayout.setVisibility(View.GONE);
            brushBottomLayout.setVisibility(View.GONE);
            autoPanel.setVisibility(View.GONE);
            adjustBar.setVisibility(View.GONE);
            cropBar.setVisibility(View.GONE);

            brushPanel.setVisibility(View.GONE);
            brushTypeLayout.setVisibility(View.GONE);
            headerBar.setVisibility(View.GONE);
            btnSix.setVisibility(View.GONE);
            inputText.setVisibility(View.GONE);
            brushButton.setVisibility(View.GONE);
            brushColorButton.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);


            labelTwo.setText("Value: ");

            // deselect previously selected buttons
            if (adjustBar.getTag() != null) {
                ((Button) adjustBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
            }

            int defValue = -1;
            findViewById(R.id.ivEtIcon);
            // Every panel was hidden above, so each case turns on only the controls its tool uses.
            // labelTwo keeps "Value: " unless the case sets it.
            switch (toolID) {
                case 1:
                    defValue = 0;

                    sliderBottomLayout.setVisibility(View.VISIBLE);


                    labelOne.setText("Eyes Enlarger");

                    labelTwo.setText("Enlarge: ");

                    // Zooms to the stored face region when one exists. Tools 3 and 4 wait for face
                    // detection when it is missing; tool 1 does neither.
                    if (selectionRect != null) {
                        editorView.zoomToRect(selectionRect, true);
                    }
                    break;

                case 2:
                    defValue = 10;
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelOne.setText("Slimming MakeUp");

                    labelTwo.setText("Slim value: ");
                    break;

                case 3:
                    defValue = -1;

                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Face-V MakeUp");

                    sliderLabel1.setText("Large Eyes: ");
                    sliderLabel2.setText("Slim FaceV: ");
                    brushPanel.setVisibility(View.VISIBLE);

                    seekBarOne.setProgress(0);
                    midSeekBar.setProgress(0);

                    labelTwo.setText("Face-V MakeUp");

                    if (selectionRect != null) {
                        editorView.zoomToRect(selectionRect, true);
                    } else {
                        waitForFaceDetection();
                    }
                    break;

                case 4:
                    defValue = 0;
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Breast Adjustment");

                    if (selectionRect != null) {
                        editorView.zoomToRect(selectionRect, true);
                    } else {
                        waitForFaceDetection();
                    }
                    break;

                case 5:
                    labelOne.setText("Shape-legs");

                    defValue = 10;
                    break;
                case 6:
                    labelOne.setText("Shape-body");

                    defValue = 10;
                    break;

                case 11:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Eyeball - Makeover");
                    labelTwo.setText("Opacity: ");
                    defValue = 15;
                    initFaceTools(toolID);
                    break;

                case 12:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Blusher - Makeover");
                    labelTwo.setText("Opacity: ");
                    defValue = 15;
                    initFaceTools(toolID);
                    break;

                case 13:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Lip Gross - Makeover");
                    labelTwo.setText("Opacity: ");
                    defValue = 15;
                    initFaceTools(toolID);
                    break;

                case 14:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Eye-line - Makeover");
                    labelTwo.setText("Opacity: ");
                    defValue = 15;
                    initFaceTools(toolID);
                    break;

                case 15:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Hair - Makeover");
                    labelTwo.setText("Brightness: ");
                    defValue = 10;
                    initFaceTools(toolID);
                    break;

                case 16:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Face Mask - Makeover");
                    labelTwo.setText("Brightness: ");
                    defValue = 10;
                    initFaceTools(toolID);
                    break;


                case 20:
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Removing Acne");

                    defValue = 15;
                    labelTwo.setText("Acne Size: ");
                    Toast.makeText(PhotoEditor.instance, "Tap to remove acne!", Toast.LENGTH_LONG).show();

                    break;

                case 21: // brushing skin/teeth
                    labelOne.setText("Brushing Skin/Teeth");
                    sliderLabel1.setText("Brush size: ");
                    sliderLabel2.setText("Feather: ");

                    brushBottomLayout.setVisibility(View.VISIBLE);
                    brushSizeButton.setText("Brush size");


                    brushButton.setVisibility(View.VISIBLE);

                    seekBarOne.setProgress(12);
                    midSeekBar.setProgress(5);

                    Log.d("PhotoEditor", "# doInitBrushSkin... ");
                    // Face detection runs on a background thread. onPostExecute runs on the UI
                    // thread and calls showTool a second time once EditorView.numFaces is known;
                    // the immediate showTool call after the switch runs before detection finishes.
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {

                            // start to detect
                            Log.d("PhotoEditor", "# doDetectFaces ... ");
                            int resultCode = NativeFunc.doDetectFaces(photoBitmap);

                            return resultCode;
                        }

                        @Override
                        protected void onPostExecute(Integer resultCode) {
                            // A result of 0 means no face was found, so numFaces becomes -1 and
                            // the tool switches to manual selection. Any other result is stored as
                            // the face count.
                            if (resultCode == 0)
                            {
                                Log.d("PhotoEditor", "No Face !   Please, select Skin region manually.");

                                EditorView.numFaces = -1;      // selection mode
                            }
                            else {
                                Log.d("PhotoEditor", "# createSkinBrushMask ... Done!");
                                EditorView.numFaces = resultCode;
                            }

                            editorView.invalidate();
                            editorView.showTool(toolID);
                        }

                    }.execute(new Void[0]);

                    // This brush uses seekBarOne and midSeekBar, preset to 12 and 5 above, so the
                    // shared slider stays hidden.
                    defValue = -1;
                    break;



                case 30:
                    labelOne.setText("Photo Cropping");
                    adjustBar.setVisibility(View.VISIBLE);
                    btnAspect.setText("Ratio 1:1");
                    btnCustom.setText("Crop free");
                    adjustBar.setTag(btnCustom);
                    btnCustom.setBackgroundResource(R.drawable.btn_active);
                    break;

                case 31:
                    labelOne.setText("Photo Scaling");
                    adjustBar.setVisibility(View.VISIBLE);
                    btnAspect.setText("Keep X:Y");
                    btnCustom.setText("Scale free");
                    adjustBar.setTag(btnAspect);
                    btnAspect.setBackgroundResource(R.drawable.btn_active);
                    break;

                case 32:
                    labelOne.setText("Photo Stroke");
                    btnSix.setVisibility(View.VISIBLE);

                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("Size:");

                    defValue = 0;
                    break;

                case 33:        // rotate
                    cropBar.setVisibility(View.VISIBLE);
                    labelOne.setText("Rotate Photo");
                    break;
                case 34:        // flip
                    cropBar.setVisibility(View.VISIBLE);
                    labelOne.setText("Flip Photo");
                    break;

                case 35:        // color
                {
                    labelOne.setText("Brightness/Contrast");
                    sliderLabel1.setText("Brightness: ");
                    sliderLabel2.setText("Contrast: ");

                    brushPanel.setVisibility(View.VISIBLE);

                    // The current values are saved before the sliders are set, so finishEditing
                    // can restore them when editing is cancelled in frame mode.
                    editorView.saveColorValues();
                    // The sliders run 0 to 20, so the stored value is shifted by 128, scaled by
                    // 20/255 and truncated. Brightness 0 gives 128/255*20 = 10.04, so 10; -128
                    // gives 0 and 127 gives 20. Contrast uses the same mapping on the next line.
                    int _brightness = (int) (((editorView.brightness + 128) / 255.0f) * 20);
                    int _contrast = (int) (((editorView.contrast + 128) / 255.0f) * 20);

                    seekBarOne.setProgress(_brightness);
                    midSeekBar.setProgress(_contrast);

                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("Brightness/Contrast");
                    break;
                }

                case 36: // HSL
                {
                    labelOne.setText("HUE/Saturation");
                    sliderLabel1.setText("HUE Color: ");
                    sliderLabel2.setText("Saturation: ");

                    brushPanel.setVisibility(View.VISIBLE);

                    editorView.saveColorValues();
                    // Hue is scaled by 20/255 and saturation by 20/2, both truncated. Hue 128
                    // gives 10.04, so 10. Saturation 1.0 gives 10, and 2.0 fills the slider at 20.
                    int _hue = (int) ((editorView.hue / 255.0f) * 20);
                    int _saturation = (int) ((editorView.saturation / 2.0f) * 20);

                    seekBarOne.setProgress(_hue);
                    midSeekBar.setProgress(_saturation);

                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("HUE/Saturation");
                    break;
                }

                case 50:
                    labelOne.setText("Auto-Retouch Beauty");
                    autoPanel.setVisibility(View.VISIBLE);
                    break;

                case 51:    // Bright Skin
                    labelOne.setText("Brightening Skin");
                    defValue = 5;
                    initBeautyTools(toolID);
                    break;

                case 52:    // smoothSkin
                    labelOne.setText("Better skin - Smoothing");
                    defValue = 5;
                    initBeautyTools(toolID);
                    break;

                case 53:    // Whitening
                    labelOne.setText("Whitening Beauty");
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("Whitening Beauty Filter");
                    defValue = -1;
                    initBeautyTools(toolID);
                    break;

                case 54:    // Colorful filter
                    labelOne.setText("Colorful filtering");
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("Colorful Beauty Filter");
                    defValue = -1;
                    initBeautyTools(toolID);
                    break;

                case 55:    // Lomo filter
                    labelOne.setText("Beauty Filters");
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("Lomo Beauty Filter");
                    defValue = -1;
                    initBeautyTools(toolID);
                    break;

                case 70:    // Fashion
                    labelOne.setText("Effect Fashion");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    defValue = 16;
                    labelTwo.setText("Opacity: ");
                    initEffectTools(toolID);
                    break;

                case 71:    // Sketch
                    labelOne.setText("Effect Sketch");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    defValue = 16;
                    labelTwo.setText("Sketch: ");
                    initEffectTools(toolID);
                    break;

                case 72:    // Cartoon
                    labelOne.setText("Cartoon Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Cartoon: ");
                    defValue = 5;
                    // The effect is first computed at 5, the same value the slider starts at, so
                    // the preview matches the slider before the user moves it.
                    processEffectAction(toolID, 0, 5);
                    break;

                case 73:    // Blur
                    labelOne.setText("Blurring Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Blur value: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;

                case 74:    // Pixelate
                    labelOne.setText("Pixelate Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Pixelate: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;

                case 75:    // Oil - painting
                    labelOne.setText("Oil-Painting Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Oil value: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;

                case 76:    // diffuse
                    labelOne.setText("Diffuse Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Diffuse: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;

                case 77:    // dislace
                    labelOne.setText("Dislace Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Dislace: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;

                case 78:    // emboss
                    labelOne.setText("Emboss Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Emboss: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;

                case 79:    // segment
                    labelOne.setText("Segmentation Color");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Segment: ");
                    defValue = 5;
                    processEffectAction(toolID, 0, 5);
                    break;


                case 90:        // drawing
                    labelOne.setText("Decorate Drawing");
                    sliderLabel1.setText("Pen size: ");
                    sliderLabel2.setText("Feather: ");

                    brushBottomLayout.setVisibility(View.VISIBLE);
                    brushSizeButton.setText("Pen size");

                    brushColorButton.setVisibility(View.VISIBLE);

                    seekBarOne.setProgress(12);
                    midSeekBar.setProgress(5);
                    break;

                case 91:    // text
                    labelOne.setText("Add Deco Text");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Text: ");
                    inputText.setVisibility(View.VISIBLE);
                    initDecoTools(toolID);
                    break;

                case 92:    // sticker
                    labelOne.setText("Add Deco Sticker");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    initDecoTools(toolID);
                    labelTwo.setText("Opacity: ");
                    defValue = 0;
                    break;

                case 93:    // border
                    labelOne.setText("Border Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Deco Border");
                    initDecoTools(toolID);
                    defValue = -1;
                    break;

                default:
                    break;
            }

            // startEditor here is matched by endEditor in finishEditing, which passes 1 on commit
            // and 0 on cancel.
            editorView.showTool(toolID);
            NativeFunc.startEditor(toolID);
            // A negative defValue marks tools that keep their own controls or have none. Only a
            // value of 0 or more brings up the shared slider, at that starting value. Tools 5 and
            // 6 rely on this block to show the slider, because their cases do not show it.
            if (defValue >= 0) {

                sliderBottomLayout.setVisibility(View.VISIBLE);

                labelTwo.setVisibility(View.VISIBLE);

                seekBar.setVisibility(View.VISIBLE);

                seekBar.setProgress(defValue);
                // For deco tools the starting slider value is also sent as the deco parameter. 15
                // gives 255*0.75 = 191.25, truncated to 191, and the sticker default of 0 gives 0.
                if (editorView.isDecoMode()) {
                    // map slider range 0~20 to deco param 0~255
                    editorView.setDecoParam((int) (255.0f * (defValue / 20.0f)));
                }
            }

            updateZoomText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void finishEditing(boolean bCommit) {

        try {
            // Show QuickBar
            quickBar.setVisibility(View.VISIBLE);
            // The quick command bar comes back only if the quick action is still showing; openTool
            // hid both.
            if (editorView.getQuickAction().isShowing())
                quickCmdBar.setVisibility(View.VISIBLE);

            // A null tag on btnQuickUndo together with the gray image marks quick undo as
            // unavailable. commitEdit sets a non-null tag and the active image.
            btnQuickUndo.setTag(null);
            btnQuickUndo.setBackgroundResource(R.drawable.btn_undo_gray);

            compareLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            editorLayout.setVisibility(View.GONE);

            brushPanel.setVisibility(View.GONE);
            brushTypeLayout.setVisibility(View.GONE);

            // activeBar's tag holds the button that opened it. Its highlight is reset and the
            // field cleared, so the back key does not try to close it again.
            if (activeBar != null)
            {
                activeBar.setVisibility(View.GONE);
                ((ViewGroup) activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);

                activeBar = null;
            }

            if (bCommit) {
                // Until now, deco items and text exist only in the view. They are drawn into
                // photoBitmap, and then the bitmap is pushed with 2. If drawing throws, for
                // example because a Canvas cannot wrap an immutable bitmap, the push is skipped
                // but editing still ends.
                if (editorView.isDecoMode() || editorView.isTextMode()) {
                    Log.d("PhotoEditor", "# applyDecoOnPhoto... ");
                    try {
                        // Apply all Deco-items + text onto Photo bitmap
                        Canvas canvas = new Canvas(photoBitmap);
                        editorView.drawDecoOnPhoto(canvas);

                        // Update native pixels from Photo bitmap
                        pushPixelsToNative(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else { // update preview bitmap
                    if (editorView.isImageActionMode()) {
                        Log.d("PhotoEditor", "# applyImageAction... ");

                        runOnUiThread(new Runnable()
                        {
                            public void run() {
                            }
                        });
                    }
                }

                isDirty = true;
            } else {
                // On cancel, frame-mode tools only restore the saved color values. All other tools
                // reload the photo with 1, which drops the preview changes.
                if (editorView.isFrameMode())
                {
                    editorView.restoreColorValues();
                }
                else
                {
                    pullPixelsFromNative(1);  // restore original bitmap ("input image")
                }
            }
            // hideTool runs before endEditor on both commit and cancel.
            editorView.hideTool();

            NativeFunc.endEditor(bCommit ? 1 : 0);

            updateZoomText();

            System.gc(); // clean up any large elements we are not using anymore
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the photo as changed and enables quick undo. compareLayout is stored only so that the
     * tag is non-null. Pixels are pulled with 1, whereas cancelEdit pulls with 2.
     */
    public final void commitEdit()
    {
        try
        {
            isDirty = true;
            btnQuickUndo.setBackgroundResource(R.drawable.btn_undo_state);
            btnQuickUndo.setTag(compareLayout);

            pullPixelsFromNative(1);

            editorView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pulls pixels with 2 and leaves isDirty and the quick undo state as they are.
     */
    public final void cancelEdit()
    {
        try
        {
            pullPixelsFromNative(2);

            editorView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner in adsLayout, then the interstitial.
     */
    public final void showAds()
    {
        ViewGroup viewAds = (ViewGroup) findViewById(R.id.adsLayout);
        AdsMgr.showAdsBannerGame(instance, viewAds);
        AdsMgr.showClickAdsInsters(this);
    }

    /**
     * The back key works in this order. An open tool is cancelled, not committed; otherwise an
     * open bar is closed; otherwise unsaved changes raise the save dialog; otherwise the activity
     * finishes. The key is always consumed here, even when a step throws.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (editorLayout.getVisibility() == View.VISIBLE) {
                    finishEditing(false);
                }
                else if (activeBar != null)
                {
                    activeBar.setVisibility(View.GONE);
                    ((ViewGroup) activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);

                    activeBar = null;

                    hideOverlay(null);
                }
                else if (isDirty)
                {
                    final Dialog dialog = new Dialog(this, R.style.dialog_style);
                    dialog.setContentView(R.layout.app_dialog);
                    // Tapping outside cannot dismiss the dialog; only its buttons close it.
                    dialog.setCanceledOnTouchOutside(false);
                    ImageView iconImage = (ImageView) dialog.findViewById(R.id.ivIcon);
                    iconImage.setImageResource(R.drawable.btn_save);
                    TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                    tvTitle.setText("Save change?");
                    TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
                    tvMessage.setText(" Do you want to save the changes? ");

                    Button btnClose = (Button) dialog.findViewById(R.id.btClose);
                    btnClose.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public final void onClick(View press) 
                        {
                            dialog.dismiss();
                        }
                    });

                    Button btnOK = (Button) dialog.findViewById(R.id.btOK);
                    btnOK.setText("Yes");
                    btnOK.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public final void onClick(View press) 
                        {
                            dialog.dismiss();

                            // Yes returns RESULT_OK with EditorView.imagePath only when a photo
                            // bitmap exists. The activity finishes either way.
                            if (photoBitmap != null) {
                                Intent intent = new Intent();
                                intent.putExtra("path", EditorView.imagePath);

                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                        }
                    });


                    Button btnNo = (Button) dialog.findViewById(R.id.btNo);
                    btnNo.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public final void onClick(View press) 
                        {
                            // No finishes without setting a result, so the caller receives the
                            // default canceled result.
                            dialog.dismiss();
                            finish();
                        }
                    });

                    // Close and Cancel both only dismiss the dialog and leave the editor open.
                    Button btnCancel = (Button) dialog.findViewById(R.id.btCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public final void onClick(View press) 
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else
                {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("PhotoEditor", "### onStart().....");

        // Only start Google+ when internet is available
        if (SysHelper.hasInternet())
        {
            GPlusMgr.onStart();
        }

    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

}
