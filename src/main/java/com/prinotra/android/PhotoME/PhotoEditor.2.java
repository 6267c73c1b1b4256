package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.prinotra.android.libapi.SysHelper;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditor extends Activity {
    public static PhotoEditor instance = null;

    public static boolean debugMode = false;

    private static String quickBarLocationKey = "QuickBar_Location";
    public static boolean smoothEnabled = true;
    private ImageButton btnQuickUndo;

    private ViewGroup cmdBar;
    private ViewGroup brushPanel;
    private ViewGroup brushTypeLayout;
    private ViewGroup sliderBottomLayout;
    private ViewGroup brushBottomLayout;
    private ViewGroup beautyBottomLayout;
    private ViewGroup cropBottomLayout;
    private ViewGroup imageBottomLayout;
    private TextView sliderLabel1;
    private TextView sliderLabel2;
    private SeekBar seekBarOne;
    private SeekBar midSeekBar;
    private SeekBar seekBar;
    private ViewGroup effectBar;
    ViewGroup headerBar;
    private Button brushSizeButton;
    private Button brushButton;
    private Button brushColorButton;
    private Button colorButton;
    private TextView labelOne;
    private TextView labelTwo;
    private EditText inputText;
    public Button toolButton;
    public ImageButton undoButton;
    public ImageButton redoButton;
    public ImageButton applyButton;
    public ImageButton brushButton2;
    private String photoPath = null;
    public boolean faceDetectionDone = false;
    Bitmap photoBitmap = null;
    private boolean firstStart = true;
    private String lastAction = "";
    public int currentMode = 1;
    public float[] quadPoints = new float[8];
    public double[][] aspectRatios = {{1.0, 2.0}, {2.0, 3.0}, {2.5, 4.0}, {3.5, 5.0}, {4.0, 6.0}};
    public RectF selectionRect = null;
    public boolean selectionShown = false;

    private Button activeButton = null;
    private ImageView hintImage = null;
    private ImageView overlayView = null;
    private TextView toolTipView = null;
    EditorView editorView = null;
    private PhotoView photoView = null;
    private List<PhotoView> photoViews = new ArrayList<>();
    /**
     * -1 as an Android colour int is opaque white; it is the first colour the picker shows.
     */
    private int brushColor = -1;
    private int lastEffectIndex = -1;
    private int lastBeautyIndex = -1;

    final class ItemEntry {
        public int id;
        public String name;
        public String value;
        public Bitmap bitmap;
    }

    /**
     * A null bar hides the overlay unconditionally. A given bar hides it only if it is the same
     * object stored as the overlay's tag. Exceptions are printed and swallowed.
     */
    public final void hideOverlay(ViewGroup currBar) {
        try {
            if (currBar!=null)
            {
                Object lastBar = overlayView.getTag();
                if (currBar==lastBar)
                    overlayView.setVisibility(View.GONE);
            }
            else
                overlayView.setVisibility(View.GONE);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public final void showTooltip(final View anchor, String tip) {
        toolTipView.setText(tip);
        toolTipView.setTag(anchor);
        toolTipView.setVisibility(View.VISIBLE);

        // Positioning waits 150 ms so the tooltip has been laid out after being made visible.
        // Before layout its width and height read 0, and it could not be centred or flipped.
        new Handler().postDelayed(new Runnable() {
            public final void run() {
            try {
                int height = anchor.getHeight();
                int tvh = toolTipView.getHeight();
                int tvw = toolTipView.getWidth();
                int width = anchor.getWidth();

                int top = 0;
                // If the tooltip still has no height, top stays at the anchor's top edge.
                // Otherwise it is centred vertically, e.g. anchor 40 px and tooltip 24 px give an
                // offset of 8.
                if (tvh>0) top = (height-tvh)/2;
                int[] coord = new int[2];
                anchor.getLocationOnScreen(coord);
                int left = coord[0] + width;
                top += coord[1];

                // If the tooltip would run past the right screen edge, it goes to the left of the
                // anchor instead.
                if (left+tvw>AppMain.screenWidth)
                    left = coord[0] - tvw;

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                params.setMargins(left, top, 0, 0);
                toolTipView.setLayoutParams(params);
                AnimLib.fadeHide(toolTipView, 3000L);
            } catch (Exception xx) {
                xx.printStackTrace();
            }
            }
        }, 150L);
    }

    /**
     * editorView must already be set before this runs; it is used directly to receive the hint
     * image.
     */
    public final void initViews() {
        labelOne = (TextView) this.findViewById(R.id.tvEtTitle);
        labelTwo = (TextView) this.findViewById(R.id.tvEtLabel);
        brushPanel = (ViewGroup) this.findViewById(R.id.vEtSeekBar);
        brushTypeLayout = (ViewGroup) this.findViewById(R.id.vEtItemsBar);
        headerBar = (ViewGroup) this.findViewById(R.id.vEtItemsBox);
        sliderBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotSb);
        brushBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotBrush);
        beautyBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotBeauty);
        cropBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotCrop);
        imageBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotImage);

        hintImage = (ImageView) this.findViewById(R.id.ivEtHint);
        editorView.setImageView(hintImage);

        toolButton = (Button) this.findViewById(R.id.btEtZoom);
        toolButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                // Fixed dp offsets are converted to pixels for the zoom dialog's position.
                int left = SysHelper.dp2Px(1.0f);
                int top = SysHelper.dp2Px(41.0f);
                showZoomDialog(left, top);
            }
        });

        Button tipsButton = (Button) this.findViewById(R.id.btEtTips);
        tipsButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                if (editorView.isSkewEyesMode())
                    showTipsDialog("SkewEyes", true);
                else if (editorView.isSlimMode())
                    showTipsDialog("SkewSlim", true);
            }
        });

        ImageButton cmpButton = (ImageButton) this.findViewById(R.id.btEtComp);
        // Returning true consumes the gesture, so this view keeps getting the ACTION_UP that calls
        // applyNativeFilter(2). Press passes 1, release passes 2, and no other action is acted on.
        cmpButton.setOnTouchListener(new View.OnTouchListener(){
            public final boolean onTouch(View v, MotionEvent e){
                if (e.getAction()==MotionEvent.ACTION_DOWN)
                    applyNativeFilter(1);
                else if (e.getAction()==MotionEvent.ACTION_UP)
                    applyNativeFilter(2);
                return true;
            };
        });

        undoButton = (ImageButton) this.findViewById(R.id.btEtUndo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                // In slim mode, undo steps back one native step. A return of 0 means nothing is
                // left to undo, so undo is greyed. Any undo makes redo available again.
                if (editorView.isSlimMode()) {
                    int ret = NativeFunc.undoStep();
                    pullPixelsFromNative(2);
                    redoButton.setBackgroundResource(R.drawable.btn_redo_state);
                    if (ret == 0) {
                        undoButton.setBackgroundResource(R.drawable.btn_undo_gray);
                    }
                } else {
                    NativeFunc.reloadPhoto();
                    pullPixelsFromNative(1);
                    undoButton.setBackgroundResource(R.drawable.btn_undo_gray);
                    redoButton.setBackgroundResource(R.drawable.btn_redo_gray);
                    seekBarOne.setProgress(0);
                    midSeekBar.setProgress(0);
                }
                editorView.invalidate();
            }
        });

        redoButton = (ImageButton) this.findViewById(R.id.btEtRedo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                // Redo acts only in slim mode; in other modes the click only redraws.
                if (editorView.isSlimMode()) {
                    int ret = NativeFunc.redoStep();
                    pullPixelsFromNative(2);
                    undoButton.setBackgroundResource(R.drawable.btn_undo_state);
                    if (ret == 0) {
                        redoButton.setBackgroundResource(R.drawable.btn_redo_gray);
                    }
                }
                editorView.invalidate();
            }
        });

        colorButton = (Button) this.findViewById(R.id.btEtColor);
        colorButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                // The chosen colour is stored in brushColor, so the next dialog opens on it. The
                // brush colour button below always opens on -1 and stores nothing.
                ColorPicker.OnColorChangedListener changedListener = new ColorPicker.OnColorChangedListener() {
                    public final void onColorChanged(int color) {
                        brushColor = color;
                        editorView.setToolParam(color);
                    }
                };
                // The static instance is passed as the dialog's Activity.
                ColorPicker cp = new ColorPicker(instance, changedListener);
                cp.showDialog(brushColor);
            }
        });

        inputText = (EditText) this.findViewById(R.id.etDcText);
        inputText.setOnKeyListener(new View.OnKeyListener() {
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // swallow the Enter key so the text stays on one line
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }

                return false;
            }
        });

        inputText.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() <= 0) {
                }
            }
        });

        brushSizeButton = (Button) this.findViewById(R.id.btEtBruSize);
        brushSizeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                // The brush size and brush type panels are exclusive. Opening one hides the other
                // and resets that button's background.
                if (brushPanel.getVisibility() == View.GONE) {
                    brushPanel.setVisibility(View.VISIBLE);
                    brushTypeLayout.setVisibility(View.GONE);
                    brushSizeButton.setBackgroundResource(R.drawable.btn_active);
                    brushButton.setBackgroundResource(R.drawable.btn_bar_state);
                } else {
                    brushPanel.setVisibility(View.GONE);
                    brushSizeButton.setBackgroundResource(R.drawable.btn_bar_state);
                }
            }
        });

        brushButton = (Button) this.findViewById(R.id.btEtBruType);
        brushButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                if (brushTypeLayout.getVisibility() == View.GONE) {
                    brushTypeLayout.setVisibility(View.VISIBLE);
                    brushPanel.setVisibility(View.GONE);
                    brushSizeButton.setBackgroundResource(R.drawable.btn_bar_state);
                    brushButton.setBackgroundResource(R.drawable.btn_active);
                } else {
                    brushTypeLayout.setVisibility(View.GONE);
                    brushButton.setBackgroundResource(R.drawable.btn_bar_state);
                }
            }
        });

        brushColorButton= (Button) this.findViewById(R.id.btEtBruColor);
        brushColorButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                ColorPicker.OnColorChangedListener changedListener = new ColorPicker.OnColorChangedListener() {
                    public final void onColorChanged(int color) {
                        editorView.setToolParam(color);
                    }
                };
                ColorPicker cp = new ColorPicker(instance, changedListener);
                cp.showDialog(-1);
            }
        });

        sliderLabel1 = (TextView) this.findViewById(R.id.tvEtSb1);
        sliderLabel2 = (TextView) this.findViewById(R.id.tvEtSb2);
        seekBarOne = (SeekBar) this.findViewById(R.id.sbEtTop);
        seekBarOne.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public final void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (editorView.isFaceMode()) {
                        // The +1 makes the gap at least 1, even at progress 0.
                        int gap = seekBar.getProgress() + 1;
                        Rect eyeRect1 = editorView.getEyeRect(0);
                        Rect eyeRect2 = editorView.getEyeRect(1);

                        Rect rect = eyeRect1;
                        // The eye rect with the larger bottom is used. Rows from 0 to a quarter of
                        // its height below it are reloaded before skewing, e.g. bottom 200 and
                        // height 40 reload up to row 210.
                        if (eyeRect1.bottom<=eyeRect2.bottom) rect = eyeRect2;
                        NativeFunc.reloadArea(0, rect.bottom + (rect.height()/4));
                        Bitmap bitmap = photoBitmap;
                        skewEyes(eyeRect1, eyeRect2, gap);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (editorView.isSkinMode() || editorView.isDrawMode()) {
                        // The size step never goes below 5 and the hardness step never above 18,
                        // so hardness stays between 2 and 20. In skin mode, progress 10 gives size
                        // 100 * 0.5 = 50. In draw mode, progress 2 is raised to 5 and gives 20 *
                        // 0.25 = 5.
                        int sizeStep = Math.max(seekBarOne.getProgress(), 5);
                        int hardStep = Math.min(midSeekBar.getProgress(), 18);

                        float size = (editorView.isSkinMode() ? 100.0f : 20.0f) * (sizeStep / 20.0f);
                        float hardness = 20 - hardStep;

                        editorView.applyToolPoint(size, hardness);
                        editorView.invalidate();
                    } else if (editorView.isLeftFrameMode()) {
                        // Progress 0..20 is scaled to 0..255, then 128 is subtracted to centre it
                        // near zero. For example, progress 10 gives 127.5 - 128 = -0.5.
                        float contrast = seekBar.getProgress() / 20.0f * 255.0f;
                        editorView.setContrast(contrast - 128.0f);
                        editorView.invalidate();
                    } else if (editorView.isRightFrameMode()) {
                        float hue = seekBar.getProgress() / 20.0f * 255.0f;
                        editorView.setHue(hue);
                        editorView.invalidate();
                    }
                }
            }
        });

        midSeekBar = (SeekBar) this.findViewById(R.id.sbEtMid);
        midSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public final void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = seekBar.getProgress();

                    if (editorView.isFaceMode()) {
                        // The +1 keeps the value at least 1. Only the left face rect sets the
                        // reloaded rows, padded by 10 above and below.
                        progress++;
                        Rect boxLeft = editorView.getFaceRect(0);
                        Rect boxRight = editorView.getFaceRect(1);

                        NativeFunc.reloadArea(boxLeft.top - 10, boxLeft.bottom + 10);
                        Bitmap bitmap = photoBitmap;
                        skewFace(boxLeft, boxRight, progress);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (editorView.isSkinMode() || editorView.isDrawMode()) {
                        // This reads both sliders just like the top bar's handler, so dragging
                        // either one reapplies both size and hardness.
                        int sizeStep = Math.max(seekBarOne.getProgress(), 5);
                        int hardStep = Math.min(midSeekBar.getProgress(), 18);

                        float size = (editorView.isSkinMode() ? 100.0f : 20.0f) * (sizeStep / 20.0f);
                        float hardness = 20 - hardStep;

                        editorView.applyToolPoint(size, hardness);
                        editorView.invalidate();
                    } else if (editorView.isLeftFrameMode()) {
                        float brightness = seekBar.getProgress() / 20.0f * 255.0f;
                        editorView.setBrightness(brightness - 128.0f);
                        editorView.invalidate();
                    } else if (editorView.isRightFrameMode()) {
                        // Progress 0..20 maps to saturation 0..2, so progress 10 gives 1.0.
                        float saturation = seekBar.getProgress() / 20.0f * 2.0f;
                        editorView.setSaturation(saturation);
                        editorView.invalidate();
                    }
                }
            }
        });

        seekBar = (SeekBar) this.findViewById(R.id.sbEtVal);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public final void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();

                // The photo is reloaded before each skew, so repeated drags replace the effect
                // instead of stacking it. Redo is greyed because that history no longer applies.
                if (editorView.isSkewEyesMode()) {
                    NativeFunc.reloadPhoto();
                    redoButton.setBackgroundResource(R.drawable.btn_redo_gray);
                    progress++;
                    Rect eyeRect1 = editorView.getEyeRect(0);
                    Rect eyeRect2 = editorView.getEyeRect(1);

                    Bitmap bitmap = photoBitmap;
                    skewEyes(eyeRect1, eyeRect2, progress);
                } else if (editorView.isBreastMode()) {
                    NativeFunc.reloadPhoto();
                    redoButton.setBackgroundResource(R.drawable.btn_redo_gray);

                    Rect boxLeft = editorView.getBreastRect(0);
                    Rect boxRight = editorView.getBreastRect(1);

                    Bitmap bitmap = photoBitmap;
                    skewBreasts(boxLeft, boxRight);
                } else if (editorView.isAcneMode()) {
                    editorView.undoAcne();
                } else if (editorView.isBrushMode()) {
                    // lastBeautyIndex and lastEffectIndex hold -1 until an item is chosen, and
                    // that value is passed through as is.
                    processBeautyAction(editorView.getMode(), lastBeautyIndex, progress);
                } else if (editorView.isActionMode()) {
                    processEffectAction(editorView.getMode(), lastEffectIndex, progress);
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                progress = seekBar.getProgress();
                if (editorView.isDecoMode() || editorView.isTextMode()) {
                    // Progress 0..20 maps to 0..255 here. Progress 10 gives 127, because the cast
                    // truncates 127.5.
                    progress = (int) (progress / 20.0f * 255.0f);
                    editorView.setDecoParam(progress);

                } else if (editorView.isAcneMode()) {
                    // Acne mode maps 0..20 to a size of 0..100; image-action mode below maps it to
                    // 0..50.
                    progress = (int) ((progress / 20.0f) * 100.0f);
                    editorView.applyToolPoint(progress, 0.0f);
                    editorView.invalidate();

                } else if (editorView.isImageActionMode()) {
                    progress = (int) ((progress / 20.0f) * 50.0f);
                    editorView.applyToolPoint(progress, 0.0f);
                    editorView.invalidate();
                }
            }
        });

        ImageButton okButton = (ImageButton) this.findViewById(R.id.btEtOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                // OK and Cancel both go through finishEditing; only the flag differs.
                finishEditing(true);
            }
        });

        ImageButton cancelButton = (ImageButton) this.findViewById(R.id.btEtCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                finishEditing(false);
            }
        });
    }
}
