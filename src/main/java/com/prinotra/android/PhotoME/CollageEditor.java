/*
 * Builds a photo collage in one of three layouts chosen from the launching intent. In free style,
 * photos float at random positions over a background. In a grid, cells come from the fractions in
 * gridLayouts. In picture-in-picture, one photo sits under a style bitmap and a masked background.
 * Photos and assets come back from picker activities through onActivityResult; addNewPhoto decodes
 * them off the UI thread and routes them to replacePhotos, addFloatingPhoto or addPhotoToCell by
 * pipMode and gridType. onTouchEvent hit-tests decorations first and then photos or cells, keeps
 * the hit item in selectedPhoto and forwards every later event to it; in a grid, a drag onto
 * another cell ends in swapCells. changeCollageRatio sets canvasWidth, canvasHeight and the
 * margins that GridCell multiplies its fractions against, so it must run before cells are built,
 * and it rebuilds them when called later; saving renders collageLayout to a bitmap, crops the
 * margins and writes the file from an AsyncTask.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.cloud.InstaMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class CollageEditor extends Activity {
    /**
     * Set in onCreate. The anonymous listeners, sign-in callbacks and AsyncTask callbacks use it
     * as the Context for toasts, dialogs and intents.
     */
    public static CollageEditor instance = null;

    /**
     * collageLayout is the view that saveCollageImage renders. photoLayout holds free-style
     * photos, the PIP photo and every grid cell container. decoLayout holds decorations and text
     * items, mirrored in decoViews.
     */
    private ViewGroup collageLayout = null, photoLayout = null, decoLayout = null, controlsLayout = null;
    /**
     * Tone panel holding effectSeekBar. It is hidden by the back handling, by a touch that leaves
     * nothing selected, and by setEditing(false) before a save.
     */
    ViewGroup toneLayout = null;
    /**
     * Views covering the areas above and below the canvas. changeCollageRatio resizes them so each
     * covers exactly one margin.
     */
    private ViewGroup marginTopLayout = null, marginBotLayout = null;
    /**
     * Shown instead of botLayout in PIP mode. Both open the same layouts menu; only the popup
     * offset differs.
     */
    private ViewGroup botPipLayout;
    /**
     * Bottom tool bar. setEditing(false) hides it while a save runs, and setEditing(true) shows it
     * again afterwards.
     */
    private ViewGroup botToolsLayout;
    /**
     * Layout bar used outside PIP mode; onCreate hides it when a PIP style is given.
     */
    ViewGroup botLayout;
    /**
     * Shows the frame bitmap as its image and the overlay bitmap as its background. Its top and
     * bottom margins match the canvas margins.
     */
    private ImageView frameView = null;
    /**
     * Its tag always holds the tone Button that is highlighted, starting with the brightness
     * button set at the end of onCreate.
     */
    SeekBar effectSeekBar;

    // Collage variables
    public int canvasWidth, canvasHeight;
    /**
     * Starts true. The save dialog's share buttons set it to false just before starting a sign-in,
     * so the sign-in listeners then post the saved file with shareComment instead of the default
     * text.
     */
    private boolean useDefaultText = true;
    /**
     * Share comment taken from the save dialog's comment field; an empty field is replaced with a
     * default text before posting.
     */
    private String shareComment = "";

    /**
     * cropFilePath receives the crop activity's output and is decoded in the REQ_CROP branch.
     * camFilePath is deleted before every capture and decoded in the REQ_CAPTURE_PHOTO branch.
     */
    private String cropFilePath = null, camFilePath = null;    // temporary files for cropping and taking photos
    /**
     * x,y pairs for the four corners of an untransformed screen-sized rectangle, filled in
     * onCreate. onTouchEvent maps them through each item's matrix to get the polygon that item
     * covers on screen.
     */
    public float[] corners = new float[8];
    /**
     * Fills photoLayout behind the grid cells and the backing of cells that lie over other cells.
     * applyBorderStyle changes it.
     */
    public int bgColor =  Color.WHITE;
    /**
     * Inset around grid cells, in pixels; outer edges get it twice. createCell and
     * applyBorderStyle apply it.
     */
    public int borderWidth = 0;
    /**
     * Padding color given to each new photo. setPhotoBorder with applyToAll makes the chosen color
     * the new default.
     */
    public int borderColor = Color.WHITE;
    /**
     * Padding size given to each new photo. setPhotoBorder with applyToAll replaces it.
     */
    public int gapSize = 0;
    /**
     * Paths of the assets now in use, or null. setBackgroundBitmap compares bgFile with a
     * requested path to skip reloading, and the PIP code reuses bgFile when the style changes.
     */
    private String bgFile = null, frameFile = null, overlayFile = null, pipStyleFile = null;
    /**
     * Bitmaps owned by this activity and recycled when replaced. pipMaskBitmap is loaded with
     * pipBitmap from the matching pips_mask path and cuts the PIP background to the style's shape.
     */
    private Bitmap bgBitmap = null, frameBitmap = null, overlayBitmap = null, pipBitmap = null, pipMaskBitmap = null;
    public Bitmap scratchBitmap = null;
    /**
     * Set only in onCreate, when the intent carries a PIPStyle extra. It routes added photos to
     * replacePhotos and background choices to setBlurBackground.
     */
    boolean pipMode = false; // picture-in-picture editing
    /**
     * Shows the PIP style bitmap as its image and the masked background as its background
     * drawable.
     */
    private ImageView pipStyleView = null;

    private TextView headerText = null;
    private ImageView barIcon = null;
    /**
     * Handed to each PhotoView constructor. It is hidden here whenever the selection is cleared.
     */
    Button closeButton = null; // removes the selected item
    /**
     * Set by almost every edit and cleared only after a successful save. While it is true,
     * handleBack offers to save and the save dialog hides its share row.
     */
    private boolean modified = false; // unsaved changes

    // Free2Grid Engine
    int toneMode = 1; // active tone adjustment (1: brightness)
    /**
     * Fed every touch from onTouchEvent. Its listener opens the edit menu on a long press and the
     * text editor on a double tap.
     */
    public GestureDetector gestureDetector = null;
    public int ratioMode = 1;  // 0 Square / 1 Fit screen / 2 Expanded / 3 4x3
    /**
     * Pixels above and below the canvas. GridCell adds them to each cell's top and bottom,
     * onTouchEvent treats touches inside them as outside the canvas, and saveCollageImage crops
     * them off.
     */
    public int topMargin = 0, botMargin = 0;
    /**
     * Otherwise gridType is an index into gridLayouts. A value of -1 with pipMode true is the PIP
     * layout rather than free style.
     */
    public int gridType = -1; // -1: free style
    /**
     * selectedGrid is the focused cell index and dragTarget the cell highlighted as a drop target
     * during a drag; each is -1 when there is none.
     */
    public int selectedGrid = -1, dragTarget = -1;
    /**
     * Keyed by cell index from 0 to n-1 for the current gridType, and cleared and refilled on
     * every layout change. Several methods loop with get(i) for i below size(), which needs the
     * keys to be contiguous from 0.
     */
    public HashMap<Integer, GridCell> gridCells = new HashMap<Integer, GridCell>();

    // Photo Editor Engine
    PhotoView selectedPhoto = null;
    /**
     * The selection as it was before the latest touch-down; removeSelectedItem clears it together
     * with the selection. The current selection, selectedPhoto, is what tone changes, shapes,
     * crops and removal act on, and null means nothing is selected.
     */
    private PhotoView previousPhoto = null;
    /**
     * Back-to-front order of decorations. A touched decoration is moved to the end, so the
     * selected one is the last element, which removeSelectedItem relies on.
     */
    private List<PhotoView> decoViews = new ArrayList<PhotoView>();
    /**
     * In free style and PIP, list order matches drawing order and the selected photo is moved to
     * the end. In a grid, each placed photo is found by comparing getId() with a cell index.
     * Photos that fit no cell stay in the list without a parent view.
     */
    List<PhotoView> photoViews = new ArrayList<PhotoView>();
    /**
     * Maps each removed photo's label to its locked flag; deleteTempFiles reads the flag to choose
     * which item files to delete.
     */
    public HashMap<String, Boolean> photoFileNames = new HashMap<String, Boolean>(); // item files of removed photos

    /**
     * Relative to SysHelper.appFolder. It is set from the intent in EDIT mode or generated in the
     * save dialog; null means a new collage without a name yet.
     */
    public String fileName = null; // file name of the saved collage
    /**
     * When true, unfocused cell overlays show grid_border; when false they have no background.
     * Every place that takes focus off a cell applies this rule.
     */
    public boolean showShadow = false;
    /**
     * Limit passed as a string to CloudPhotos. It starts at -1, a long press on an empty
     * free-style canvas sets it to 5, and showAddPhotosMenu recounts it as the number of empty
     * cells in a grid.
     */
    public int maxPhotos = -1;

    // general var
    public Random random = new Random();
    /**
     * Incremented at the end of each onResume.
     */
    public int resumeCount = 0;
    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
     * must stay distinct from the others and from the code handed to FbMgr there.
     */
    public final int REQ_PICK_PHOTO = 1001,
            REQ_CAPTURE_PHOTO = 1002,
            REQ_MULTI_PICK = 1003,
            REQ_CLOUD_PICK = 1004;
    /**
     * Requests for the crop activity, the asset and shape pickers, and the text editor.
     */
    public final int REQ_CROP = 2001,
            REQ_ASSET = 2003,
            REQ_TEXT = 2004;

    /**
     * Wires views and listeners, then reads the intent. EDIT mode only records the file name,
     * PIPStyle selects the PIP layout, GridType selects a grid, and otherwise free style is used;
     * each path in the PhotoFiles extra is then added by its own AsyncTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collage_editor);
        instance = this;

        // Example on a 720x1280 screen: the corners become (0,0), (720,0), (720,1280) and
        // (0,1280).
        corners[0] = 0.0f;
        corners[1] = 0.0f;
        corners[2] = AppMain.screenWidth / 1.0f;
        corners[3] = 0.0f;
        corners[4] = AppMain.screenWidth / 1.0f;
        corners[5] = AppMain.screenHeight / 1.0f;
        corners[6] = 0.0f;
        corners[7] = AppMain.screenHeight / 1.0f;

        // Fixed paths, so each new capture or crop overwrites the previous one.
        camFilePath = SysHelper.appFolder + "files/CamPhoto";
        cropFilePath = SysHelper.appFolder + "files/CropPhoto";

        // Free2Grid Engine
        bgColor = Color.parseColor("#FFFFFF");
        // Sizes are converted from density-independent units. At density 2 the border is 6 px and
        // the gap 14 px.
        borderWidth = SysHelper.dp2Px(3.0F);
        borderColor = Color.parseColor("#FFFFFF");
        gapSize = SysHelper.dp2Px(7.0F);

        // The detector needs this activity's listener set before any touch arrives.
        gestureDetector = new GestureDetector(this, gestureListener);
        gestureDetector.setIsLongpressEnabled(true);

        headerText = (TextView) findViewById(R.id.tvHeader);
        barIcon = (ImageView) findViewById(R.id.ivBarIcon);

        collageLayout = (ViewGroup) findViewById(R.id.vCollageLayout);
        photoLayout = (ViewGroup) findViewById(R.id.vPhotoLayout);
        decoLayout = (ViewGroup) findViewById(R.id.vDecoLayout);
        controlsLayout = (ViewGroup) findViewById(R.id.vControlsLayout);
        botToolsLayout = (ViewGroup) findViewById(R.id.vBotTools);
        toneLayout = (ViewGroup) findViewById(R.id.vToneLayout);

        // photoLayout starts white; the grid and free-style setup later replace this background.
        photoLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        frameView = (ImageView) findViewById(R.id.ivCoFrame);
        // adding margin
        marginTopLayout = (ViewGroup) findViewById(R.id.vMarginTop);
        marginBotLayout = (ViewGroup) findViewById(R.id.vMarginBot);
        // topMargin and botMargin are still 0 here; changeCollageRatio sets the real margins once
        // a layout is chosen.
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
        rlParams.setMargins(0, topMargin, 0, botMargin);
        frameView.setLayoutParams(rlParams);

        pipStyleView = (ImageView) findViewById(R.id.ivPIPStyle);
        rlParams = (RelativeLayout.LayoutParams) pipStyleView.getLayoutParams();
        rlParams.setMargins(0, topMargin, 0, botMargin);
        pipStyleView.setLayoutParams(rlParams);
        // adding action
        closeButton = (Button) findViewById(R.id.btX);
        // Hidden until an item is selected.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes at once, unlike the text item menu, which asks for confirmation first.
                removeSelectedItem();
            }
        });

        ((ViewGroup) findViewById(R.id.vBack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });
        ((ImageButton) findViewById(R.id.btSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing 0 keeps the activity open after a save, so the dialog can show the share
                // row.
                showSaveAsDialog(0);
            }
        });
        // Bot PIP
        botPipLayout = (ViewGroup) findViewById(R.id.vBotPIP);
        botPipLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is anchored at the tapped bar item and shifted right and upward by
                // fixed dp offsets, so it opens above the bottom bar.
                showLayoutsMenu((int) v.getX() + SysHelper.dp2Px(20), (int) v.getY() - SysHelper.dp2Px(80));
            }
        });

        // Bot Tools
        botLayout = (ViewGroup) findViewById(R.id.vBotLayout);
        botLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLayoutsMenu((int) v.getX() + SysHelper.dp2Px(25), (int) v.getY() - SysHelper.dp2Px(80));
            }
        });
        ViewGroup botLayer = (ViewGroup) findViewById(R.id.vBotPhotos);
        botLayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The last argument, 2, makes showAddPhotosMenu anchor the popup by its top-left
                // corner.
                showAddPhotosMenu((int) v.getX() + SysHelper.dp2Px(100), (int) v.getY() - SysHelper.dp2Px(80), 2);
            }
        });
        ViewGroup botdeco = (ViewGroup) findViewById(R.id.vBotDeco);
        botdeco.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opened 120 dp above the tapped item, higher than the other menus.
                showDecorateMenu((int) v.getX() + SysHelper.dp2Px(50), (int) v.getY() - SysHelper.dp2Px(120));
            }
        });
        // Tone Adjust
        effectSeekBar = (SeekBar) findViewById(R.id.sbEffect);
        effectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves apply to the selected photo and are ignored with nothing selected.
                // toneMode picks the adjustment: 0 contrast, 1 brightness, 2 saturation, 3 hue.
                if (selectedPhoto != null) {
                    switch (toneMode) {
                        case 3: // hue
                            selectedPhoto.setHue(progress);
                            break;
                        case 0: // contrast
                            selectedPhoto.setContrast(progress);
                            break;
                        case 1: // brightness
                            selectedPhoto.setBrightness(progress);
                            break;
                        case 2: // saturation
                            selectedPhoto.setSaturation(progress);
                            break;
                        default:
                            break;
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button contrastButton = (Button) findViewById(R.id.btContrast);
        // Each tone button sets toneMode even when nothing is selected. The seek bar value and the
        // highlight move only when a photo is selected.
        contrastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toneMode = 0;
                if(selectedPhoto != null) {
                    // The bar starts at the photo's stored value; the tag remembers the active
                    // button, whose highlight is cleared when another one takes over.
                    effectSeekBar.setProgress((int) selectedPhoto.contrast);
                    ((Button) effectSeekBar.getTag()).setBackgroundResource(R.drawable.btn_normal);
                    effectSeekBar.setTag(v);
                    ((Button)v).setBackgroundResource(R.drawable.btn_active);
                }
            }
        });

        final Button brightnessButton = (Button) findViewById(R.id.btBrightness);
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toneMode = 1;
                if(selectedPhoto != null) {
                    effectSeekBar.setProgress((int) selectedPhoto.brightness);
                    ((Button) effectSeekBar.getTag()).setBackgroundResource(R.drawable.btn_normal);
                    effectSeekBar.setTag(v);
                    ((Button)v).setBackgroundResource(R.drawable.btn_active);
                }
            }
        });
        Button saturationButton = (Button) findViewById(R.id.btSaturation);
        saturationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toneMode = 2;
                if(selectedPhoto != null) {
                    effectSeekBar.setProgress((int) selectedPhoto.saturation);
                    ((Button) effectSeekBar.getTag()).setBackgroundResource(R.drawable.btn_normal);
                    effectSeekBar.setTag(v);
                    ((Button)v).setBackgroundResource(R.drawable.btn_active);
                }
            }
        });
        Button hueButton = (Button) findViewById(R.id.btHueColor);
        hueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toneMode = 3;
                if(selectedPhoto != null) {
                    effectSeekBar.setProgress((int) selectedPhoto.hue);
                    ((Button) effectSeekBar.getTag()).setBackgroundResource(R.drawable.btn_normal);
                    effectSeekBar.setTag(v);
                    ((Button)v).setBackgroundResource(R.drawable.btn_active);
                }
            }
        });

        // Brightness starts active. The tag must hold a Button before the first tone click, since
        // each click casts the tag to Button to clear its highlight.
        toneMode = 1;
        effectSeekBar.setTag(brightnessButton);
        brightnessButton.setBackgroundResource(R.drawable.btn_active);

        // If the intent has no extras, getExtras() returns null and the first get throws. The
        // catch below logs it and the rest of the intent handling is skipped.
        Intent intent = getIntent();
        try {
            Bundle dataBundle = intent.getExtras();
            String coMode = (String) dataBundle.get("CoMode");

            // EDIT mode only records the name used when saving; no layout or photos are loaded
            // here.
            if (coMode != null && coMode.equals("EDIT")) {
                fileName = (String)dataBundle.get("FileName");
            } else {
                fileName = null;

                String pipStyle = (String)dataBundle.get("PIPStyle");
                if (pipStyle != null) {
                    pipMode = true;

                    // PIP shows the style view and the PIP bar in place of the layout bar.
                    pipStyleView.setVisibility(View.VISIBLE);

                    botPipLayout.setVisibility(View.VISIBLE);
                    botLayout.setVisibility(View.GONE);

                    // The square ratio is set first, so the margins and canvas size are known when
                    // the style and its mask load.
                    changeCollageRatio(0);
                    setPipStyle(pipStyle);
                } else {
                    String sType = (String)dataBundle.get("GridType");

                    // GridType arrives as a string and is parsed; a non-numeric value throws and
                    // is caught below.
                    if (sType != null)
                        gridType = Integer.parseInt(sType);

                    if (gridType >= 0) {
                        // gridType is already set, so changeCollageRatio builds the cells through
                        // changeCollageGridType. changeCollageFree2Grid then clears and rebuilds
                        // them for the same type.
                        changeCollageRatio(0);
                        changeCollageFree2Grid(gridType);
                    } else {
                        // Free style uses the expanded ratio with the default background.
                        changeCollageRatio(2);
                        setBackgroundBitmap("collage_bgs/bas_01.png"); // default background for free style
                    }
                }

                // create collage with selected photos
                String[] photoFiles = intent.getStringArrayExtra("PhotoFiles");
                // Each path starts its own AsyncTask in addNewPhoto, so each photo appears when
                // its decode finishes.
                if (photoFiles != null) {
                    for(String path : photoFiles)
                        addNewPhoto(null, path);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("CollageEditor", "### onPause().....");
        // The ads manager is told about the pause on every onPause.
        AdsMgr.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("CollageEditor", "### onResume().....");

        // requires initialization in onResume()
        InstaMgr.setContext(this);
        InstaMgr.setAuthListener(new InstaMgr.AuthListener() {
            // After sign-in, opens CloudPhotos for this CloudType with the current maxPhotos. Its
            // result returns as REQ_CLOUD_PICK and is added like a multi pick.
            public void onSignedIn(String userName) {
                Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();

                Intent photos = new Intent(instance, CloudPhotos.class);

                photos.putExtra("ActionNext", "Finish");
                photos.putExtra("CloudType", "Instagram");
                photos.putExtra("MaxPhotos", String.valueOf(maxPhotos));

                startActivityForResult(photos, REQ_CLOUD_PICK);
            }
            public void onSignInFailed() {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }
        });

        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            public void onSignedIn(String name) {
                Toast.makeText(instance, "Welcome " + name, Toast.LENGTH_SHORT).show();

                // With useDefaultText true, the default text and link are shared. With it false,
                // as set by the save dialog's share button, the saved file at SysHelper.appFolder
                // plus fileName is posted with shareComment.
                if (useDefaultText)
                    FbMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
                else
                    FbMgr.postPhotoToWall(SysHelper.appFolder + fileName, shareComment);
            }

            public void onShareResult(boolean succeeded, String message) {
                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
            }

            public void onSignInFailed() {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }
        });

        GPlusMgr.setContext(instance);
        GPlusMgr.setAuthListener(new GPlusMgr.AuthListener() {
            public void onSignedIn(String token) {
                // Same choice as in the FbMgr listener: the default text unless a share button
                // asked for the saved photo.
                if (useDefaultText)
                    GPlusMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
                else
                    GPlusMgr.sharePhotoOnWall(SysHelper.appFolder + fileName, shareComment);
            }

            public void onSignInFailed() {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            public void onShareResult(boolean succeeded, String message) {
            }
        });

        // init native Ads and onResume
        ViewGroup vAdsLayout = (ViewGroup)findViewById(R.id.adsLayout);
        // The banner and interstitial are requested on every resume, not only the first.
        AdsMgr.showAdsBanner(instance, vAdsLayout);
        AdsMgr.showAdsInsters(instance);

        resumeCount++;
    }

    /**
     * Back handling in three steps. An open tone panel closes first, then unsaved changes prompt a
     * dialog, and only otherwise does the activity finish.
     */
    public void handleBack() {
        if (toneLayout.getVisibility() == View.VISIBLE) {
            toneLayout.setVisibility(View.GONE);
        } else if (modified) {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.app_dialog);

            ((ImageView) dlg.findViewById(R.id.ivIcon)).setImageResource(R.drawable.btn_save);
            ((TextView) dlg.findViewById(R.id.tvTitle)).setText("Save collage?");
            ((TextView) dlg.findViewById(R.id.tvMessage)).setText(" Do you want to save the changes? ");

            ((Button) dlg.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closing the prompt keeps the editor open with its changes.
                    dlg.dismiss();
                }
            });

            Button btOK = (Button) dlg.findViewById(R.id.btOK);
            btOK.setText("Yes");
            btOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    // Passing 1 makes the save dialog finish the activity after a successful save,
                    // or when Cancel is pressed.
                    showSaveAsDialog(1);
                }
            });

            Button btNo = (Button) dlg.findViewById(R.id.btNo);
            btNo.setText("No");
            btNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    // Item files are deleted by the rules in deleteTempFiles before finishing.
                    deleteTempFiles();
                    finish();
                }
            });

            dlg.show();
        } else {
            finish();
        }
    }

    // Deletes the item files of removed photos and, for a new collage, of all photos
    final void deleteTempFiles() {
        try {
            // For an edited collage, only labels whose stored locked flag is true are deleted; for
            // a new collage (fileName null), every removed photo's file is deleted. Example: with
            // fileName set, an entry mapped to false is kept.
            for (String name : photoFileNames.keySet()) {
                if (fileName != null && !photoFileNames.get(name))
                    continue;
                new File(SysHelper.appFolder + "items/" + name).delete();
            }
            // Cleared so a later call does not try the same files again.
            photoFileNames.clear();

            for (int i = 0; i < photoViews.size(); i++) {
                PhotoView photo = photoViews.get(i);
                // Photos still in the collage also lose their item files when the collage is new
                // or the photo is locked; null labels are skipped.
                if ((fileName == null || photo.locked) && photo.label != null)
                    new File(SysHelper.appFolder + "items/" + photo.label).delete();
            }

            // Same rule for decorations and text items.
            for (int i = 0; i < decoViews.size(); i++) {
                PhotoView photo = decoViews.get(i);
                if ((fileName == null || photo.locked) && photo.label != null)
                    new File(SysHelper.appFolder + "items/" + photo.label).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handling events (onTouchEvent, onKeyDown, onActivityResult)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Selection is decided only on ACTION_DOWN. Every event, including this one, then goes to
        // the gesture detector and to the selected item, which handles its own moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(),
                    y = event.getY();

            // Remembered before the selection can change below.
            if (selectedPhoto != null)
                previousPhoto = selectedPhoto;

            // select nothing if user touches outside the canvas
            if (y < topMargin || y > (AppMain.screenHeight - botMargin)) {
                // Touches in the margins clear the selection and cell focus, then return before
                // the gesture detector or any item sees the event.
                if (selectedPhoto != null)
                    selectedPhoto.setControlVisible(false);
                selectedPhoto = null;
                closeButton.setVisibility(View.GONE);
                // remove cell focus
                if (gridType >= 0 && selectedGrid != -1)
                    gridCells.get(selectedGrid).getOverlay().setBackgroundDrawable(null);
                invalidateLayout();

                return super.onTouchEvent(event);
            }

            boolean hit = false;
            // One buffer, reused for each candidate's mapped corners.
            float pts[] = new float[8];

            Log.d("CollageEditor", "Checking mouse poinnt: " + x + ", " + y);

            // Searched from the end of the list, the item drawn last and so on top, down to the
            // first, so overlapping items resolve to the top-most one.
            for(int i = decoViews.size() - 1; i >= 0; i--) {
                PhotoView photo = decoViews.get(i);

                // Transform the corners of the image with the
                // matrix to determine the touched image.
                photo.getTransformMatrix().mapPoints(pts, corners);
                Polygon poly = new Polygon(pts, 4);
                // Check which image has been touched.
                if (poly.contains(x, y)) {
                    // Moving the hit decoration to the end keeps it top-most in the list and makes
                    // it the last element, the one removeSelectedItem removes.
                    selectedPhoto = photo;
                    decoViews.remove(i);
                    decoViews.add(selectedPhoto);
                    hit = true;
                    break;
                }
            }
            // Photos and cells are tested only when no decoration was hit.
            if (!hit) {
                if (gridType < 0) {    // free style and PIP
                    // We look for the touched image. It also brings it to the front.
                    int id = -1;

                    // Search the image with the highest id.
                    for(int i = photoViews.size() - 1; i >= 0; i--) {
                        PhotoView photo = photoViews.get(i);

                        // Transform the corners of the image with the
                        // matrix to determine the touched image.
                        photo.getTransformMatrix().mapPoints(pts, corners);

                        Polygon poly = new Polygon(pts, 4);

                        // Check which image has been touched.
                        if (poly.contains(x, y)) {
                            id = i;
                            break;
                        }
                    }

                    if (selectedPhoto != null)
                        selectedPhoto.setControlVisible(false);

                    // The hit photo moves to the end of photoViews and its view to the front,
                    // keeping list order and drawing order the same. A touch on empty canvas
                    // leaves nothing selected.
                    if (id != -1) {
                        selectedPhoto = photoViews.get(id);
                        photoViews.remove(id);
                        selectedPhoto.bringToFront();
                        selectedPhoto.setControlVisible(true);
                        photoViews.add(selectedPhoto);
                    } else {
                        selectedPhoto = null;
                        closeButton.setVisibility(View.GONE);
                    }
                } else {    // grid mode
                    // Grid hits use the cell rectangles from findCellAt, not photo matrices, so a
                    // photo zoomed past its cell's edge is selected only through its own cell.
                    if (selectedPhoto != null)
                        selectedPhoto.setControlVisible(false);
                    selectedPhoto = null;

                    int id = findCellAt((int) x, (int) y);
                    if (id >= 0) {
                        // select the photo of the cell
                        for(int i = 0; i < photoViews.size(); i++) {
                            PhotoView photo = photoViews.get(i);
                            if (photo.getId() == id) {
                                selectedPhoto = photo;
                                selectedPhoto.setControlVisible(true);
                                break;
                            }
                        }

                        // A second tap on the focused cell changes nothing, so the picker below
                        // opens only when an empty cell first gets focus. Example: tapping empty
                        // cell 2 focuses it and opens the picker; tapping it again does nothing
                        // here.
                        if (id != selectedGrid) {
                            // clear old selected cell
                            if (selectedGrid != -1) {
                                ViewGroup overlay = gridCells.get(selectedGrid).getOverlay();
                                if (showShadow == false)
                                    overlay.setBackgroundDrawable(null);
                                else
                                    overlay.setBackgroundResource(R.drawable.grid_border);
                            }

                            selectedGrid = id;
                            // The focused cell's overlay gets border_focus; it loses it by the
                            // showShadow rule when another cell or nothing takes focus.
                            gridCells.get(id).getOverlay().setBackgroundResource(R.drawable.border_focus);

                            if (selectedPhoto == null) {
                                // User touches an empty grid cell
                                pickPhoto();
                            }
                        }
                    } else {
                        // clear old selected cell
                        if (selectedGrid != -1) {
                            ViewGroup overlay = gridCells.get(selectedGrid).getOverlay();
                            if (showShadow == false)
                                overlay.setBackgroundDrawable(null);
                            else
                                overlay.setBackgroundResource(R.drawable.grid_border);
                        }

                        // Touching the canvas outside every cell leaves no cell focused.
                        selectedGrid = -1;
                    }
                }
            }

            invalidateLayout();
        }

        // The detector sees the same events as the selected item, so a long press or double tap
        // acts on the selection just made.
        gestureDetector.onTouchEvent(event);

        if (selectedPhoto != null) {
            selectedPhoto.handleTouch(event);

            // in grid mode a photo dragged onto another cell is swapped with that cell's photo
            if (selectedPhoto.isDecoration() == false && gridType >= 0) {
                float x = event.getX(),
                        y = event.getY();
                // Only touch modes 1 and 3 are handled. Mode 1 moves the drop-target highlight to
                // the cell under the finger, and mode 3 swaps with that target if there is one.
                int move = selectedPhoto.getTouchMode();

                if (move == 1) {
                    int id = findCellAt((int) x, (int) y);
                    // A position outside every cell leaves dragTarget and its highlight as they
                    // were. The photo's own cell is never made the target.
                    if (id >= 0) {
                        if (dragTarget != -1) {
                            ViewGroup overlay = gridCells.get(dragTarget).getOverlay();
                            if (showShadow == false)
                                overlay.setBackgroundDrawable(null);
                            else
                                overlay.setBackgroundResource(R.drawable.grid_border);
                        }

                        if (id != selectedGrid) {
                            dragTarget = id;
                            // The drop target gets border_focus_move, so it differs from the
                            // focused cell's border_focus.
                            gridCells.get(id).getOverlay().setBackgroundResource(R.drawable.border_focus_move);
                        } else {
                            dragTarget = -1;
                        }
                    }
                } else if (move == 3) {
                    // The old cell's highlight is cleared by the showShadow rule before the swap.
                    // swapCells keeps the moved photo selected, and focus follows it to the target
                    // cell.
                    if (dragTarget != -1) {
                        ViewGroup overlay = gridCells.get(selectedGrid).getOverlay();
                        if (showShadow == false)
                            overlay.setBackgroundDrawable(null);
                        else
                            overlay.setBackgroundResource(R.drawable.grid_border);

                        swapCells(selectedGrid, dragTarget);

                        selectedGrid = dragTarget;
                        gridCells.get(dragTarget).getOverlay().setBackgroundResource(R.drawable.border_focus);
                        dragTarget = -1;
                    }
                }
            }

            // Any event that reaches a selected item marks the collage modified and redraws;
            // returning true consumes the event.
            modified = true;
            invalidateLayout();

            return true;
        } else {
            // A touch that leaves nothing selected also hides the tone panel.
            toneLayout.setVisibility(View.GONE);
        }

        return super.onTouchEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the header's back button and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CollageEditor", "# onActivityResult");
        // GPlusMgr sees every result before the switch, whatever the request code.
        GPlusMgr.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_PICK_PHOTO:
                // The gallery picker returns a content URI, which addNewPhoto decodes.
                if (resultCode == RESULT_OK)
                    addNewPhoto(data.getData(), null);
                break;
            case REQ_CAPTURE_PHOTO:
                // The camera wrote to camFilePath, given as EXTRA_OUTPUT in takePhoto.
                if (resultCode == RESULT_OK)
                    addNewPhoto(null, camFilePath);
                break;
            case REQ_CROP:
                // The crop activity wrote to cropFilePath; with nothing selected the result is
                // ignored.
                if (resultCode == RESULT_OK) {
                    if (selectedPhoto != null) {
                        // Bounds of 0, 0 are passed here, unlike the screen-based bounds in
                        // addNewPhoto.
                        Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(cropFilePath, 0, 0);
                        if (bitmap != null) {
                            // Free style keeps the photo's position, angle and scale; in a grid
                            // the new bitmap is fitted to the cell again. Mode 1 is passed with
                            // cropped bitmaps.
                            if (gridType == -1) {
                                selectedPhoto.replaceBitmapKeepTransform(bitmap, 1);
                            } else {
                                selectedPhoto.replaceBitmap(bitmap, 1);
                            }

                            modified = true;
                        } else {
                            Toast.makeText(instance, "Error occurred. Try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case REQ_ASSET:
                if (resultCode == RESULT_OK) {
                    try {
                        // AssetType picks the branch and AssetPath names the chosen asset. A
                        // missing AssetType throws, and the catch at the end shows an error toast.
                        Bundle dataBundle = data.getExtras();
                        String assetType = (String) dataBundle.get("AssetType");
                        String asset = (String) dataBundle.get("AssetPath");

                        if (assetType.equals("Backgrounds")) {
                            // In PIP the background is cut by the style mask; elsewhere it is
                            // shown directly or tiled.
                            if (pipMode)
                                setBlurBackground(asset);
                            else
                                setBackgroundBitmap(asset);
                        } else if (assetType.equals("Frames")) {
                            try {
                                // "NONE" removes the frame and frees its bitmap.
                                if (asset.equals("NONE")) {
                                    frameView.setImageBitmap(null);
                                    if (frameBitmap != null)
                                        frameBitmap.recycle();
                                    frameBitmap = null;
                                    frameFile = null;
                                } else {
                                    Bitmap bitmap = null;
                                    // Paths under SysHelper.appFolder are read as files; any other
                                    // path goes through ResMgr.
                                    if (asset.startsWith(SysHelper.appFolder))
                                        bitmap = BitmapHelper.decodeBitmapFromFile(asset, 1);
                                    else
                                        bitmap = ResMgr.getBitmapPath(asset, 1);

                                    if (bitmap != null) {
                                        if (frameBitmap != null)
                                            frameBitmap.recycle();
                                        frameBitmap = bitmap;
                                        frameFile = asset;

                                        // Frames at least 480 px wide are shown as they are.
                                        // Narrower ones are tried as nine-patch drawables, falling
                                        // back to the plain bitmap when get9PatchDrawable returns
                                        // null. Example: a 300 px frame is shown as a nine-patch
                                        // if it decodes as one.
                                        if (frameBitmap.getWidth() >= 480) {
                                            frameView.setImageBitmap(frameBitmap);
                                        } else {
                                            Drawable nds = BitmapHelper.get9PatchDrawable(frameBitmap);
                                            if (nds != null)
                                                frameView.setImageDrawable(nds);
                                            else
                                                frameView.setImageBitmap(frameBitmap);
                                        }
                                    } else {
                                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                                    }
                                }

                                modified = true;
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (assetType.equals("Decos")) {
                            try {
                                // Decorations fill decoLayout and are placed by their own matrix,
                                // not by layout margins.
                                RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                Bitmap bitmap = ResMgr.getBitmapPath(asset, 1);
                                if (bitmap == null) {
                                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                                } else {
                                    if (selectedPhoto != null)
                                        selectedPhoto.setControlVisible(false);

                                    // tx runs from canvasWidth/4 to just under 3*canvasWidth/4,
                                    // e.g. 180 to 539 on a 720 px canvas. ty runs from topMargin
                                    // up to the canvas height less the bitmap height; a bitmap at
                                    // least as tall as the canvas makes nextInt throw, which the
                                    // catch below logs.
                                    int tx = canvasWidth / 4 + random.nextInt(canvasWidth / 2),
                                            ty = topMargin + random.nextInt(canvasHeight - bitmap.getHeight());
                                    int tAngle = random.nextInt();
                                    tAngle = 0;

                                    // The new decoration takes the selection after the previous
                                    // item's controls are hidden.
                                    selectedPhoto = new PhotoView(this, closeButton);
                                    selectedPhoto.setFitImageWithOverlay(bitmap, 5, tx, ty, tAngle);
                                    selectedPhoto.label = asset;
                                    // Added to decoLayout, so decorations stay above every photo
                                    // in photoLayout.
                                    decoLayout.addView(selectedPhoto, rllParams);
                                    decoViews.add(selectedPhoto);
                                    selectedPhoto.setControlVisible(true);

                                    modified = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (assetType.equals("Overlays")) {
                            try {
                                if (asset.equals("NONE")) {
                                    // The overlay is kept as frameView's background, so clearing
                                    // it leaves the frame image in place.
                                    frameView.setBackgroundDrawable(null);
                                    if (overlayBitmap != null)
                                        overlayBitmap.recycle();
                                    overlayBitmap = null;
                                    overlayFile = null;
                                } else {
                                    Bitmap bitmap = null;
                                    if (asset.startsWith(SysHelper.appFolder))
                                        bitmap = BitmapHelper.decodeBitmapFromFile(asset, 1);
                                    else
                                        bitmap = ResMgr.getBitmapPath(asset, 1);

                                    if (bitmap != null) {
                                        if (overlayBitmap != null)
                                            overlayBitmap.recycle();
                                        overlayFile = asset;
                                        overlayBitmap = bitmap;

                                        // An alpha of 64 out of 255 draws the overlay at about a
                                        // quarter opacity.
                                        frameView.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
                                        frameView.getBackground().setAlpha(64);
                                    } else
                                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                                }

                                modified = true;
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (assetType.equals("Shapes")) {
                            // The mask comes from the asset and cuts the selected photo. With
                            // nothing selected the dereference throws, and the outer catch shows
                            // an error toast.
                            Bitmap maskBitmap = ResMgr.getBitmapPath(asset, 1);
                            Bitmap bitmap = BitmapHelper.getShapeBitmap(selectedPhoto.bitmap, maskBitmap);

                            // Free style adds a glowing border when possible and keeps the
                            // transform; in a grid the shaped bitmap is refitted to the cell. Mode
                            // 4 is passed for shaped bitmaps.
                            if (gridType == -1) {
                                Bitmap glowedBitmap = BitmapHelper.getGlowingBorderBitmap(bitmap);
                                if (glowedBitmap != null) {
                                    selectedPhoto.replaceBitmapKeepTransform(glowedBitmap, 4);
                                    // The glowing copy replaced the shaped bitmap, which is freed
                                    // here; in the other branch the shaped bitmap itself stays in
                                    // use.
                                    bitmap.recycle();
                                } else {
                                    selectedPhoto.replaceBitmapKeepTransform(bitmap, 4);
                                }
                            } else {
                                selectedPhoto.replaceBitmap(bitmap, 4);
                            }

                            maskBitmap.recycle();
                        } else if (assetType.equals("Grids")) {
                            // -1 returns to free style, but only from a grid. Valid indices are
                            // below gridLayouts.length, and choosing the current type does
                            // nothing.
                            int gt = Integer.parseInt((String)dataBundle.get("GridType"));

                            if (gt == -1) {
                                // back to free style from a grid
                                if (gridType >= 0) {
                                    changeCollageGridType(gt);
                                }
                            } else if (gt >= 0 && gt < gridLayouts.length) {
                                if (gt != gridType) {
                                    if (gridType == -1) {
                                        // From free style, photos fill the new cells in list
                                        // order; from another grid, changeCollageGridType keeps
                                        // each photo in the cell with the same index where it can.
                                        changeCollageFree2Grid(gt);
                                    } else {
                                        changeCollageGridType(gt);
                                    }
                                }
                            }
                        } else if (assetType.equals("Pips")) {
                            // A new style brings a new mask, so the background is rebuilt: from
                            // the chosen background file if one is set, otherwise from a blurred
                            // copy of the first photo.
                            setPipStyle(asset);

                            if (bgFile == null)
                                setBlurBackground("NONE");
                            else
                                setBlurBackground(bgFile);
                        }

                        // Requests a garbage collection after the bitmap swaps above.
                        System.gc();
                    } catch (Exception e) {
                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQ_TEXT:
                if (resultCode == RESULT_OK) {
                    try {
                        // TextColor is a decimal int string and TextShadow is "1" for a shadow. A
                        // missing or unparseable value throws and is caught by the outer handler,
                        // which shows an error toast.
                        Bundle dataBundle = data.getExtras();

                        String dMode = (String) dataBundle.get("DecoMode");
                        String dText = (String) dataBundle.get("DecoText");
                        String dFont = (String) dataBundle.get("FontName");
                        String dBox = (String) dataBundle.get("BoxFile");
                        String dColor = (String) dataBundle.get("TextColor");
                        String dShadow = (String) dataBundle.get("TextShadow");

                        int tx, ty;
                        int tColor = Integer.parseInt(dColor);
                        boolean tShadow = dShadow.equals("1");

                        // 0: edit the selected text, 1: add a new text
                        int action = "Edit".equals(dMode) ? 0 : 1;
                        try {
                            RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                            // A box of null or "NONE" renders bare text. The box bitmap is freed
                            // once it has been drawn into the text bitmap.
                            Bitmap boxBitmap = (dBox == null || dBox.equals("NONE")) ? null : ResMgr.getBitmapPath(dBox, 1);
                            // The font is loaded from the assets folder fonts/ using the returned
                            // FontName.
                            Bitmap bitmap = BitmapHelper.text2Bitmap(dText, Typeface.createFromAsset(instance.getAssets(), "fonts/" + dFont), tColor, boxBitmap, tShadow);
                            if (boxBitmap != null)
                                boxBitmap.recycle();

                            if (bitmap != null) {
                                // editDecoText sends decoText and textColor as the text and
                                // color, so the values stored here are what the next edit starts
                                // from.
                                if (action == 0 && selectedPhoto != null) {
                                    selectedPhoto.setDecoText(dText, tColor);
                                    selectedPhoto.replaceBitmapKeepTransform(bitmap, 6);
                                } else {
                                    if (selectedPhoto != null)
                                        selectedPhoto.setControlVisible(false);

                                    // Same horizontal range as decorations, with ty in the upper
                                    // half of the canvas. The sign is +1 when nextInt() % 2 is 0
                                    // and -1 otherwise, including negative odd values, so the
                                    // angle is one of -30, -15, 0, 15 or 30. Example: nextInt(3) =
                                    // 2 with sign -1 gives -30.
                                    tx = canvasWidth / 4 + random.nextInt(canvasWidth / 2);
                                    ty = topMargin + random.nextInt(canvasHeight / 2);
                                    int tSign = random.nextInt() % 2 == 0 ? 1 : -1;
                                    int tAngleRandom = random.nextInt(3) * 15 * tSign;

                                    selectedPhoto = new PhotoView(this, closeButton);
                                    selectedPhoto.setFitImageWithOverlay(bitmap, 6, tx, ty, tAngleRandom);
                                    selectedPhoto.setDecoText(dText, tColor);
                                    decoLayout.addView(selectedPhoto, rllParams);
                                    decoViews.add(selectedPhoto);
                                    selectedPhoto.setControlVisible(true);
                                }

                                modified = true;
                            } else {
                                Toast.makeText(instance, "Error occurred. Try again!", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case REQ_MULTI_PICK:
            case REQ_CLOUD_PICK:
                if (resultCode == RESULT_OK) {
                    try {
                        // Both pickers return paths in PhotoFiles. A result without that extra
                        // throws in the loop, and the catch logs it.
                        String[] photoFiles = data.getStringArrayExtra("PhotoFiles");

                        for(String path : photoFiles)
                            addNewPhoto(null, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 64206: // Facebook login
                // FbMgr gets its result only under its own request code, unlike GPlusMgr above.
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // Redraws after every result, whatever the request.
        invalidateLayout();
    }

    /**
     * Long press opens the edit menu, and double tap opens the text editor for a selected text
     * item. onDown and onSingleTapUp both return true.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            showEditMenu(e);
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            editDecoText();
            return true;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    };

    /**
     * Chooses a menu from the current selection. With nothing or a decoration selected, a text
     * item gets a remove and edit-text menu, and an empty free-style canvas gets the add-photos
     * menu. A selected photo gets the full photo menu at the touch point.
     */
    public void showEditMenu(MotionEvent e) {
        int x = (int) e.getX(),
                y = (int) e.getY();

        if(selectedPhoto == null || selectedPhoto.isDecoration() ) {
            // Mode 6 is what the REQ_TEXT handler gives text items, so only those get this menu;
            // other decorations get no menu on a long press.
            if(selectedPhoto != null && selectedPhoto.getMode() == 6) {
                // make x a bit more to the left
                x -= SysHelper.dp2Px(50);

                Log.d("CollageEditor", "## showMenuOnDecoText() ...");

                try {
                    final Dialog dlg = new Dialog(this, R.style.dialog_style);
                    dlg.setContentView(R.layout.menu_items);
                    // A touch outside the menu dismisses it without action.
                    dlg.setCanceledOnTouchOutside(true);

                    // remove item
                    ImageView ivItem1 = (ImageView)dlg.findViewById(R.id.ivItem1);
                    ivItem1.setBackgroundResource(R.drawable.item_delete);
                    TextView tvItem1 = (TextView)dlg.findViewById(R.id.tvItem1);
                    tvItem1.setText("Remove item");
                    ViewGroup vItem1 = (ViewGroup)dlg.findViewById(R.id.vItem1);
                    vItem1.setVisibility(View.VISIBLE);
                    vItem1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dlg.dismiss();

                            // The confirm dialog opens at a fixed offset of 100,100 from the
                            // top-left.
                            showRemoveConfirm(100, 100);
                        }
                    });
                    // edit text of deco
                    ImageView ivItem2 = (ImageView)dlg.findViewById(R.id.ivItem2);
                    ivItem2.setBackgroundResource(R.drawable.item_picker);
                    TextView tvItem2 = (TextView)dlg.findViewById(R.id.tvItem2);
                    tvItem2.setText("Edit text");
                    ViewGroup vItem2 = (ViewGroup)dlg.findViewById(R.id.vItem2);
                    vItem2.setVisibility(View.VISIBLE);
                    vItem2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dlg.dismiss();

                            editDecoText();
                        }
                    });

                    // With RIGHT gravity, x counts from the right screen edge, so screenWidth
                    // minus x puts the menu's right edge at x. Example: on a 720 px screen with x
                    // at 400, the offset is 320.
                    WindowManager.LayoutParams xcfg = dlg.getWindow().getAttributes();
                    xcfg.gravity = Gravity.TOP | Gravity.RIGHT;
                    xcfg.x = AppMain.screenWidth - x;
                    xcfg.y = y;
                    dlg.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // A long press with nothing selected offers adding photos only in free style
                // outside PIP, allowing up to five.
                if(gridType == -1 && pipMode == false) {
                    maxPhotos = 5;
                    showAddPhotosMenu(x, y, 2);
                }
            }

            return ;
        }

        try {
            final Dialog dlg;
            Button btClose;

            dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.menu_edit_photo);
            dlg.setCanceledOnTouchOutside(true);

            btClose = (Button) dlg.findViewById(R.id.btClose);
            btClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            ViewGroup vRemove = (ViewGroup)dlg.findViewById(R.id.vRemove);
            vRemove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    removeSelectedItem();
                }
            });

            ViewGroup vEditor = (ViewGroup)dlg.findViewById(R.id.vEditor);
            vEditor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    // The tone panel then works on the selected photo through effectSeekBar.
                    toneLayout.setVisibility(View.VISIBLE);
                }
            });

            ViewGroup vCrop = (ViewGroup)dlg.findViewById(R.id.vCrop);
            vCrop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    cropPhoto();
                }
            });

            ViewGroup vSetBg = (ViewGroup)dlg.findViewById(R.id.vSetBg);
            vSetBg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    setBlurBackgroundFromPhoto();
                }
            });
            // Setting the background from a photo is offered only in free style, and only when the
            // photo reports isFramedMode().
            if (gridType >= 0 || !selectedPhoto.isFramedMode())
                vSetBg.setVisibility(View.GONE);

            ViewGroup vCircle = (ViewGroup)dlg.findViewById(R.id.vCircle);
            vCircle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    setCircleShape();
                }
            });

            ViewGroup vRounded = (ViewGroup)dlg.findViewById(R.id.vRounded);
            vRounded.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    setRoundedShape();
                }
            });

            ViewGroup vShapes = (ViewGroup)dlg.findViewById(R.id.vShapes);
            vShapes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    // The shape picker's result returns as REQ_ASSET with AssetType "Shapes".
                    Intent ain = new Intent(instance, AssetPicker.class);
                    ain.putExtra("AssetType", "Shapes");
                    startActivityForResult(ain, REQ_ASSET);
                }
            });

            WindowManager.LayoutParams wcfg = dlg.getWindow().getAttributes();
            // The photo menu opens with its top-left corner at the long-press point.
            wcfg.gravity = Gravity.TOP | Gravity.LEFT;
            wcfg.x = x;
            wcfg.y = y;
            dlg.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void editDecoText() {
        // Only text items can be edited. The current text and color are sent, and the result
        // returns as REQ_TEXT with DecoMode "Edit", replacing the bitmap in place. FontName and
        // BoxFile are not sent.
        if (selectedPhoto != null && selectedPhoto.getMode() == 6) {
            Intent ain = new Intent(instance, TextAdder.class);
            ain.putExtra("DecoText", selectedPhoto.decoText);
            ain.putExtra("TextColor", String.valueOf(selectedPhoto.textColor));
            ain.putExtra("DecoMode", "Edit");
            instance.startActivityForResult(ain, REQ_TEXT);
        }
    }

    public void pickPhoto() {
        try {
            // ACTION_GET_CONTENT through a chooser; the chosen URI returns as REQ_PICK_PHOTO. In a
            // grid, it goes to the focused cell.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Photo"), REQ_PICK_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }

    public void cropPhoto() {
        try {
            String picPath;

            // An unlabelled photo is first written as a PNG to items/ under a timestamp label down
            // to milliseconds, ending in _CRP. Storing the label lets later crops reuse the file
            // and lets deleteTempFiles remove it.
            if (selectedPhoto.label == null) {
                // copy selected photo to items folder
                String tid = new SimpleDateFormat("yyyyMMddHHmmssSSS'_CRP'").format(new Date());
                selectedPhoto.label = tid;
                picPath = SysHelper.appFolder + "items/" + selectedPhoto.label;

                BitmapHelper.saveBitmapPNG(selectedPhoto.bitmap, picPath, 100);
            } else {
                // use exist label file
                picPath = SysHelper.appFolder + "items/" + selectedPhoto.label;
            }

            try {
                //call the standard crop action intent (the user device may not support it)
                Intent cIntent = new Intent("com.android.camera.action.CROP");

                File file = new File(picPath);
                // The input is a file URI pointing at the item file.
                cIntent.setDataAndType(Uri.fromFile(file), "image/*");

                cIntent.putExtra("crop", "true");
                cIntent.putExtra("scale", true);

                Uri outUri = Uri.fromFile(new File(cropFilePath));

                // return-data false with EXTRA_OUTPUT makes the result come back as the file at
                // cropFilePath, read in the REQ_CROP branch, rather than as intent data.
                cIntent.putExtra("return-data", false);
                cIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
                //start the activity - we handle returning in onActivityResult
                startActivityForResult(cIntent, REQ_CROP);
            } catch (ActivityNotFoundException anfe) {
                //display an error message
                String errorMessage = "Whoops - your device doesn't support the crop photo!";
                // Shown when no activity handles the crop action; the editor then stays as it was.
                Toast toast = Toast.makeText(instance, errorMessage, Toast.LENGTH_LONG);
                toast.show();

                anfe.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();

                e.printStackTrace();
            }
        } catch (Exception e) {
            Toast.makeText(instance, "Error occurred. Try again!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public void takePhoto() {
        try {
            // The old capture is deleted first, so the REQ_CAPTURE_PHOTO branch decodes only what
            // this capture wrote.
            File photoFile = new File(camFilePath);
            if (photoFile.exists())
                photoFile.delete();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(camFilePath)));
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the camera
            // activity forward instead of starting another.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQ_CAPTURE_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the pixels into an int array, lets NativeFunc.blurFilter change that array with the
     * given radius, and writes it into a new bitmap of the same size and config. The input bitmap
     * is left untouched, and null is returned on failure. Example: a 1000x800 bitmap needs an
     * array of 800,000 ints, about 3.2 MB.
     */
    private static Bitmap nativeBlurFilter(Bitmap bitmap, double radius) {
        Bitmap rst = null;

        try {
            int w = bitmap.getWidth(),
                    h = bitmap.getHeight();

            int[] pixels = new int[w * h];

            // read input pixel[] array from bitmap object
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            NativeFunc.blurFilter(pixels, w, h, radius);

            // write output pixel[] array to bitmap object
            rst = Bitmap.createBitmap(w, h, bitmap.getConfig());
            // setPixels uses w as the row stride, matching the layout getPixels produced.
            rst.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     * Removes the currently selected item.
     */
    public void removeSelectedItem() {
        // Removal differs by kind. A decoration leaves decoLayout and the last decoViews entry; a
        // grid photo empties its cell and leaves photoViews by matching getId(); a free-style
        // photo leaves photoLayout and the last photoViews entry. The last-entry removals depend
        // on onTouchEvent having moved the selection to the end.
        if (selectedPhoto != null) {
            try {
                selectedPhoto.setControlVisible(false);

                if (selectedPhoto.isDecoration()) {
                    decoLayout.removeView(selectedPhoto);
                    int index = decoViews.size() - 1;
                    decoViews.remove(index);
                } else {
                    if (gridType != -1) {
                        // empty the grid cell
                        int id = selectedPhoto.getId();
                        // The photo's id is its cell index, so the cell's container is emptied
                        // whole.
                        ViewGroup container = gridCells.get(id).container;

                        container.removeAllViews();

                        // clear photo view
                        for(int i = 0; i < photoViews.size(); i++) {
                            PhotoView v = photoViews.get(i);
                            if (v.getId() == id) {
                                photoViews.remove(i);
                                break;
                            }
                        }
                    } else {
                        photoLayout.removeView(selectedPhoto);
                        int index = photoViews.size() - 1;  // the selected photo is the last item
                        photoViews.remove(index);
                    }
                }

                // The bitmap is freed once the view is out of every list and layout.
                selectedPhoto.recycleBitmap();
                // Non-sticker labels are mapped to the locked flag, which deleteTempFiles reads
                // later.
                if (selectedPhoto.label != null && !selectedPhoto.isSticker()) {
                    photoFileNames.put(selectedPhoto.label, selectedPhoto.locked);
                }

                // Both references are dropped, so no later step touches the freed bitmap through
                // them.
                selectedPhoto = null;
                previousPhoto = null;

                modified = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks before calling removeSelectedItem. x and y are offsets from the top-left of the screen.
     */
    public void showRemoveConfirm(int x, int y) {
        final Dialog dlg = new Dialog(this, R.style.dialog_style);
        dlg.setContentView(R.layout.confirm_dlg);
        dlg.setCanceledOnTouchOutside(true);

        TextView tvMsg = (TextView)dlg.findViewById(R.id.tvMessage);
        tvMsg.setText("Remove this item?");

        Button btOK = (Button)dlg.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeSelectedItem();

                dlg.dismiss();
            }
        });

        Button btCancel = (Button)dlg.findViewById(R.id.btCancel);
        btCancel.setText("No");
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        WindowManager.LayoutParams xcfg = dlg.getWindow().getAttributes();
        xcfg.gravity = Gravity.TOP | Gravity.LEFT;
        xcfg.x = x;
        xcfg.y = y;
        dlg.show();
    }

    /**
     * Renders collageLayout at its current size, crops off the margins and writes the file.
     * imgType 0 gives JPEG and any other value PNG; quality indexes {100, 85, 70}, so only 0 to 2
     * are valid, and PNG output ignores it. Returns false on out-of-memory or any exception,
     * including an index outside that range.
     */
    public boolean saveCollageImage(String filePath, int imgType, int quality) {
        int[] jpgQuality = {100, 85, 70};
        Bitmap.CompressFormat imgFormat = (imgType == 0) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

        try {
            View v = collageLayout;
            // A full-size ARGB_8888 render; a 720x1280 view takes about 3.7 MB.
            Bitmap photo = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            Drawable bgDrawable = v.getBackground();

            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);

            v.draw(canvas); // render background and our collage

            File file = new File(filePath);
            // An existing file with the same name is replaced.
            if (file.exists())
                file.delete();

            // cut off the top and bottom margins
            Bitmap resultBitmap = Bitmap.createBitmap(
                    photo,                      // source bitmap
                    0,                          // int x : The x coordinate of the first pixel in source
                    topMargin,                  // int y : The y coordinate of the first pixel in source
                    v.getWidth(),               // int width : The number of pixels in each row
                    v.getHeight() - (topMargin + botMargin)
            );
            // The full-size render is freed once the cropped copy exists. Example: a 720x1280 view
            // with 280 px margins gives a 720x720 result.
            photo.recycle();
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                // compress on a given format and quality and output to a stream
                resultBitmap.compress(imgFormat, jpgQuality[quality], fOut);
                // flush OutputStream to write any buffered data to file
                fOut.flush();
            } finally {
                // The stream is closed even when compress or flush throws.
                fOut.close();
            }
            resultBitmap.recycle();

            System.gc();
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Saves on a background thread. The UI leaves edit mode first, doInBackground writes and scans
     * the image, and the UI and dialog are updated afterwards. gotoAction 1 finishes the activity
     * after a successful save.
     */
    public void saveAsync(final int gotoAction, final int imgType, final int quality, final boolean saveGallery, final Button saveButton) {
        new AsyncTask<Void, Void, Boolean>() {
            protected void onPreExecute() {
                showProgress("Saving...   ");
                // Clears the selection and cell focus and hides the tool bar before the render.
                setEditing(false);
            }

            protected Boolean doInBackground(Void... v) {
                return saveImage();
            }

            protected void onPostExecute(Boolean ok) {
                try {
                    hideProgress();
                    setEditing(true);

                    if (ok) {
                        // A successful save is the only place where modified becomes false.
                        modified = false;
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
                        if (gotoAction == 1)
                            finish();
                        else
                            if (saveButton != null) {
                                // The close and cancel handlers check the "Saved" label to keep a
                                // generated name. The button's tag is the share row, shown now
                                // that the file exists.
                                saveButton.setText("Saved");
                                ((ViewGroup) saveButton.getTag()).setVisibility(View.VISIBLE);
                            }
                    } else {
                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            private Boolean saveImage() {
                boolean ok = false;

                try {
                    // Written to SysHelper.appFolder plus fileName, the same path the share
                    // buttons use.
                    String savePath = SysHelper.appFolder + fileName;

                    if (saveCollageImage(savePath, imgType, quality)) {
                        ok = true;

                        try {
                            // Every successful save is media-scanned. insertImage adds a gallery
                            // entry only when one is requested and no content URI exists for the
                            // file yet. Failures here are logged and do not change the result.
                            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{ savePath }, null, null);

                            if (saveGallery && !BitmapHelper.isExistContentUri(instance, new File(savePath)))
                                MediaStore.Images.Media.insertImage(getContentResolver(), savePath, "", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch(Exception e) {
                    ok = false;
                    e.printStackTrace();
                }

                return ok;
            }
        }.execute();
    }

    /**
     * Adds new photos.
     *
     * @param fileURI
     *            The photo URI
     */
    private void addNewPhoto(final Uri fileURI, final String path) {
        // Exactly one of fileURI and path is expected: a URI from the gallery picker, or a file
        // path from the camera, the intent or a multi pick.
        Log.d("CollageEditor", "# addNewPhoto  fileURI = " + fileURI);

        // The bitmap is decoded off the UI thread while a loading dialog shows, then placed on the
        // UI thread according to pipMode and gridType.
        new AsyncTask<Void, Void, Bitmap>() {
            protected void onPreExecute() {
                super.onPreExecute();

                showLoading();
            }

            protected Bitmap doInBackground(Void... params) {
                return decodePhoto();
            }

            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                hideLoading();

                try {
                    PhotoView photo = null;

                    if(bitmap != null) {
                        // PIP replaces every photo, free style adds a floating one, and a grid
                        // uses a cell.
                        if(pipMode) {
                            photo = replacePhotos(bitmap, 0);
                        } else if(gridType == -1) {
                            photo = addFloatingPhoto(bitmap, 0);
                        } else {
                            // grid mode: a picked or captured photo goes to the selected cell,
                            // other photos go to the first empty cell
                            if (fileURI != null || path.equals(camFilePath) ) {
                                photo = addPhotoToCell(bitmap, 0, selectedGrid);
                                // addPhotoToCell returns null when the cell already had a photo
                                // and only its bitmap changed, so no padding is applied then.
                                if (photo != null)
                                    photo.setPaddingAndColor(gapSize, borderColor);
                            } else {
                                // When no cell is empty, the decoded photo is not placed.
                                int id = findEmptyCell();
                                if (id != -1) {
                                    photo = addPhotoToCell(bitmap, 0, id);
                                    photo.setPaddingAndColor(gapSize, borderColor);
                                }
                            }
                        }

                        if(photo != null) {
                            // The caption records the source path, resolved from the URI when
                            // there is one.
                            photo.caption = fileURI != null ? BitmapHelper.getAbsolutePathFromUri(fileURI) : path;
                            selectedPhoto = photo;
                            selectedPhoto.setControlVisible(true);
                        }

                        modified = true;
                    } else {
                        // A null bitmap means the decode failed or threw.
                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            private Bitmap decodePhoto() {
                Bitmap photo = null;

                try {
                    // Decode bounds are half the screen width by a quarter of the screen height,
                    // capped at 300 dp and 400 dp; PIP uses screenHeight for both. Example: on
                    // 720x1280 at density 2 the bounds are 360x320, below both caps. These locals
                    // shadow the canvas fields.
                    int canvasWidth = AppMain.screenWidth / 2;
                    int canvasHeight = AppMain.screenHeight / 4;
                    if (pipMode) {
                        canvasWidth = AppMain.screenHeight;
                        canvasHeight = AppMain.screenHeight;
                    } else {
                        if (canvasWidth > SysHelper.dp2Px(300))
                            canvasWidth = SysHelper.dp2Px(300);
                        if (canvasHeight > SysHelper.dp2Px(400))
                            canvasHeight = SysHelper.dp2Px(400);
                    }

                    if(fileURI != null)
                        photo = BitmapHelper.decodeBitmapFromURI(fileURI, canvasWidth, canvasHeight);
                    else
                        photo = BitmapHelper.decodeBitmapFromFile(path, canvasWidth, canvasHeight);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                return photo;
            }
        }.execute();
    }

    // PIP only: the new photo replaces all others
    public PhotoView replacePhotos(Bitmap photo, int image_type) {
        try {
            // Every view is removed, and each old photo's item file deleted and bitmap freed,
            // before the new photo is added, so the PIP layout holds one photo.
            photoLayout.removeAllViews();
            for (int i = 0; i < photoViews.size(); i++) {
                PhotoView p = photoViews.get(i);
                if (p.label != null)
                    new File(SysHelper.appFolder + "items/" + p.label).delete();
                p.bitmap.recycle();
                p.bitmap = null;
            }
            photoViews.clear();

            RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            PhotoView photoView = new PhotoView(this, closeButton);
            photoView.setPaddingAndColor(gapSize, borderColor);
            // The photo is fitted at topMargin. With no background chosen,
            // setBlurBackground("NONE") then builds one from this photo, now the first in the
            // list.
            photoView.setFitImage(photo, 0, topMargin, 0, 0);
            photoLayout.addView(photoView, rllParams);
            photoViews.add(photoView);

            if (bgFile == null)
                setBlurBackground("NONE");
            modified = true;
            invalidateLayout();
            return photoView;
        } catch(OutOfMemoryError oe) {
            oe.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // free style: the photo is placed at a random position and angle
    public PhotoView addFloatingPhoto(Bitmap photo, int image_type) {
        try {
            // tx runs from canvasWidth/4 to just under 3*canvasWidth/4, and ty needs the photo
            // shorter than the canvas, otherwise nextInt throws and null is returned. The sign is
            // -1 for any odd nextInt(), negative ones included, so the angle is one of -30, -15,
            // 0, 15 or 30. Example: a 720x720 canvas and a 320 px tall photo give ty from
            // topMargin to topMargin + 399.
            int tx = canvasWidth / 4 + random.nextInt(canvasWidth / 2),
                    ty = topMargin + random.nextInt(canvasHeight - photo.getHeight());
            int tSign = random.nextInt() % 2 != 0 ? -1 : 1;
            int tAngle = random.nextInt(3) * 15 * tSign;

            RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            PhotoView photoView = new PhotoView(this, closeButton);
            // New photos take the current default padding and color.
            photoView.setPaddingAndColor(gapSize, borderColor);
            photoView.setFitImageWithOverlay(photo, image_type, tx, ty, tAngle);
            photoLayout.addView(photoView, rllParams);
            photoViews.add(photoView);

            modified = true;
            invalidateLayout();
            return photoView;
        } catch(OutOfMemoryError oe) {
            oe.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // swaps the photos of two grid cells
    private void swapCells(int cell1, int cell2) {
        try {
            // deselect selected cell
            if (selectedPhoto != null)
                selectedPhoto.setControlVisible(false);

            // States are taken from the live views, which then leave photoViews, so addPhotoToCell
            // finds both cells empty and builds new views. The bitmaps move as they are.
            PhotoState state1 = null, state2 = null;
            PhotoView pv;
            GridCell gc1 = gridCells.get(cell1);
            // Both containers are emptied first, so neither old view stays on screen.
            gc1.container.removeAllViews();

            GridCell gc2 = gridCells.get(cell2);
            gc2.container.removeAllViews();

            for(int i = 0; i < photoViews.size(); i++) {
                pv = photoViews.get(i);
                if (pv.getId() == cell1) {
                    state1 = new PhotoState(pv);
                    photoViews.remove(i);
                    break;
                }
            }

            for(int i = 0; i < photoViews.size(); i++) {
                pv = photoViews.get(i);
                if (pv.getId() == cell2) {
                    state2 = new PhotoState(pv);
                    photoViews.remove(i);
                    break;
                }
            }

            if (state1 != null) {
                PhotoView photo = addPhotoToCell(state1.bitmap, state1.imageType, cell2);
                if (photo != null) {
                    // tx and ty are the cell's centre: its left edge plus half its width, and its
                    // top plus half the height above the bottom margin. Example: screen 720x1280,
                    // margins 280, cell {0.5, 0.5, 0, 0}: x = 360 and tx = 540; y = 640, bottom =
                    // 280, and ty = 640 + (1280 - 920) / 2 = 820.
                    int tx = gc2.getCellX() + (canvasWidth - (gc2.getCellX() + gc2.getRightMargin())) / 2;
                    int ty = gc2.getCellY() + (AppMain.screenHeight - (gc2.getCellY() + gc2.getBottomMargin())) / 2;

                    // Rotation, scale, color adjustments and padding carry over, so the photo
                    // looks the same in its new cell.
                    photo.rotateAndScale(state1.angle, state1.scale, tx, ty);
                    photo.setColorAdjust(state1.contrast, state1.brightness, state1.saturation, state1.hue);
                    photo.setPaddingAndColor(state1.padding, state1.paddingColor);

                    // keep the moved photo selected
                    selectedPhoto = photo;
                    selectedPhoto.setControlVisible(true);
                }
            }

            if (state2 != null) {
                // The photo from cell2 goes to cell1 the same way, but the selection stays with
                // the photo moved above.
                PhotoView photo = addPhotoToCell(state2.bitmap, state2.imageType, cell1);
                if (photo != null) {
                    int tx = gc1.getCellX() + (canvasWidth - (gc1.getCellX() + gc1.getRightMargin())) / 2;
                    int ty = gc1.getCellY() + (AppMain.screenHeight - (gc1.getCellY() + gc1.getBottomMargin())) / 2;

                    photo.rotateAndScale(state2.angle, state2.scale, tx, ty);
                    photo.setColorAdjust(state2.contrast, state2.brightness, state2.saturation, state2.hue);
                    photo.setPaddingAndColor(state2.padding, state2.paddingColor);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * false clears the selection, cell focus and tone panel and hides the tool bar. true only
     * shows the tool bar again; the selection stays empty.
     */
    public void setEditing(boolean on) {
        try {
            if (!on) {
                selectedPhoto = null;
                closeButton.setVisibility(View.GONE);
                toneLayout.setVisibility(View.GONE);

                if (gridType >= 0 && selectedGrid != -1) {
                    ViewGroup v = gridCells.get(selectedGrid).getOverlay();
                    if (!showShadow)
                        v.setBackgroundDrawable(null);
                    else
                        v.setBackgroundResource(R.drawable.grid_border);
                }

                botToolsLayout.setVisibility(View.GONE);
            } else {
                botToolsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same clearing as setEditing(false), without touching the tool bar.
     */
    private void clearSelection() {
        try {
            selectedPhoto = null;
            closeButton.setVisibility(View.GONE);
            toneLayout.setVisibility(View.GONE);

            if (gridType >= 0 && selectedGrid != -1) {
                ViewGroup v = gridCells.get(selectedGrid).getOverlay();
                if (!showShadow)
                    v.setBackgroundDrawable(null);
                else
                    v.setBackgroundResource(R.drawable.grid_border);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Redraws the photo layer and the collage container after a change.
     */
    private void invalidateLayout() {
        photoLayout.invalidate();
        collageLayout.invalidate();
    }

    /**
     * Sets ratioMode, the margins and the canvas size from the screen size, moves the frame, PIP
     * and margin views to match, and rebuilds a grid. Examples on 720x1280: square gives margins
     * of 280 and a 720x720 canvas, expanded gives 140 and 720x1000, and 4x3 gives a 540 px tall
     * canvas with margins of 370.
     */
    public void changeCollageRatio(int mode) {
        Log.d("CollageEditor", "# changeCollageRatio mode = " + mode);

        switch (mode) {
            case 0: // Collage ratio: square
                ratioMode = 0;
                topMargin = (AppMain.screenHeight - AppMain.screenWidth) / 2;
                botMargin = topMargin;
                canvasWidth = AppMain.screenWidth;
                canvasHeight = AppMain.screenWidth;
                break;
            case 1: // Collage ratio: fit screen
                ratioMode = 1;
                // Fit screen uses fixed 40 dp and 50 dp margins; at density 2 on a 1280 px screen
                // that leaves a 1100 px tall canvas.
                topMargin = SysHelper.dp2Px(40);
                botMargin = SysHelper.dp2Px(50);
                canvasWidth = AppMain.screenWidth;
                canvasHeight = AppMain.screenHeight - (topMargin + botMargin);
                break;
            case 2: // Collage ratio: expanded
                ratioMode = 2;
                topMargin = (AppMain.screenHeight - AppMain.screenWidth) / 4;
                botMargin = topMargin;
                canvasWidth = AppMain.screenWidth;
                canvasHeight = AppMain.screenHeight - (topMargin * 2);
                break;
            case 3: // Collage ratio: 4x3
                ratioMode = 3;
                canvasWidth = AppMain.screenWidth;
                canvasHeight = canvasWidth * 3 / 4;
                topMargin = (AppMain.screenHeight - canvasHeight) / 2;
                botMargin = topMargin;
                break;
            default: // square
                ratioMode = 0;
                topMargin = (AppMain.screenHeight - AppMain.screenWidth) / 2;
                botMargin = topMargin;
                canvasWidth = AppMain.screenWidth;
                canvasHeight = AppMain.screenWidth;
                break;
        }

        // set photo-frame margin, top, bottom
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
        // The frame and PIP views are inset to the canvas, so their images cover only the canvas
        // area.
        rlParams.setMargins(0, topMargin, 0, botMargin);
        frameView.setLayoutParams(rlParams);

        rlParams = (RelativeLayout.LayoutParams) pipStyleView.getLayoutParams();
        rlParams.setMargins(0, topMargin, 0, botMargin);
        pipStyleView.setLayoutParams(rlParams);

        // margin areas above and below the canvas
        rlParams = (RelativeLayout.LayoutParams) marginTopLayout.getLayoutParams();
        // The top view's bottom margin spans the canvas and the bottom margin, so it covers just
        // the top margin area; the bottom view is the mirror case.
        rlParams.setMargins(0, 0, 0, botMargin + canvasHeight);
        marginTopLayout.setLayoutParams(rlParams);

        rlParams = (RelativeLayout.LayoutParams) marginBotLayout.getLayoutParams();
        rlParams.setMargins(0, topMargin + canvasHeight, 0, 0);
        marginBotLayout.setLayoutParams(rlParams);

        // Cells hold pixel positions, so a grid is rebuilt with the same type after the change.
        if (gridType >= 0)
            changeCollageGridType(gridType);
    }

    // changes a free style collage to a grid, filling the cells in order
    private void changeCollageFree2Grid(int gt) {
        Log.d("CollageEditor", "# changeCollageFree2Grid ...");

        // Drops every view and cell, keeps the photos as PhotoState snapshots, builds the cells of
        // gt in order and puts photo i into cell i. Rotation and scale are not restored here; only
        // color adjustments and padding carry over. Photos beyond the cell count stay in
        // photoViews with no parent view.
        try {
            // deselect selected cell
            if (selectedPhoto != null) {
                selectedPhoto.setControlVisible(false);
                selectedPhoto = null;
            }

            // Removing every view from photoLayout drops the free photos, old cells, overlays and
            // backings together.
            photoLayout.removeAllViews();
            for(int key : gridCells.keySet())
                gridCells.get(key).container.removeAllViews();
            gridCells.clear();

            gridType = gt;
            selectedGrid = -1;

            PhotoState[] tempoPhotoViews = new PhotoState[photoViews.size()];
            for(int i = 0; i < photoViews.size(); i++) {
                PhotoView photo = photoViews.get(i);
                tempoPhotoViews[i] = new PhotoState(photo);
            }
            photoViews.clear();

            if (gridType >= 0) {
                // create grid frames
                int i = 0;  // next photo to place
                for(int n = 0; n < gridLayouts[gridType].length; n++) {
                    // Each cell goes into gridCells only after createCell, so startsInsideCell
                    // compares it only with the cells before it.
                    GridCell cell = new GridCell(n, gridType);

                    cell.container = createCell(
                            cell.getCellX(),
                            cell.getCellY(),
                            cell.getRightMargin(),
                            cell.getBottomMargin(),
                            cell.startsInsideCell()
                    );
                    gridCells.put(n, cell);

                    // One photo per cell while photos remain; cells past the last photo stay
                    // empty.
                    if (i < tempoPhotoViews.length) {
                        // add photo to cell
                        PhotoView pv = addPhotoToCell(tempoPhotoViews[i].bitmap, tempoPhotoViews[i].imageType, n);
                        // photoViews was cleared above, so addPhotoToCell builds a new view here.
                        pv.setColorAdjust(tempoPhotoViews[i].contrast, tempoPhotoViews[i].brightness, tempoPhotoViews[i].saturation, tempoPhotoViews[i].hue);
                        pv.setPaddingAndColor(tempoPhotoViews[i].padding, tempoPhotoViews[i].paddingColor);

                        i++;
                    }
                }

                // photos that do not fit are kept outside the cells
                for(; i < tempoPhotoViews.length; i++) {
                    // These views get no close button, and -1 is passed as the id, the value
                    // changeCollageGridType treats as a photo without a cell.
                    PhotoView photo = new PhotoView(this, null);
                    photo.setCenteredImage(tempoPhotoViews[i].bitmap, tempoPhotoViews[i].imageType, -1, 0, 0);
                    photo.setColorAdjust(tempoPhotoViews[i].contrast, tempoPhotoViews[i].brightness, tempoPhotoViews[i].saturation, tempoPhotoViews[i].hue);
                    photo.setPaddingAndColor(tempoPhotoViews[i].padding, tempoPhotoViews[i].paddingColor);
                    photoViews.add(photo);
                }

                modified = true;
                // The grid background is the plain bgColor; a free-style background drawable is
                // replaced.
                photoLayout.setBackgroundColor(bgColor);

                clearSelection();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the layout for gt, or returns to free style when gt is -1. In a grid, photos are
     * placed in three passes: each keeps the cell with its old index if it still exists, photos
     * without a cell fill empty cells in list order, and the rest stay outside.
     */
    public void changeCollageGridType(int gt) {
        Log.d("CollageEditor", "# changeCollageGridType ...");

        try {
            // deselect selected cell
            if (selectedPhoto != null) {
                selectedPhoto.setControlVisible(false);
                selectedPhoto = null;
            }

            photoLayout.removeAllViews();
            for(int key : gridCells.keySet())
                gridCells.get(key).container.removeAllViews();
            gridCells.clear();

            gridType = gt;
            selectedGrid = -1;

            // The snapshots keep bitmaps, settings and old cell indices; the views themselves are
            // dropped.
            PhotoState[] tempoPhotoViews = new PhotoState[photoViews.size()];
            for(int i = 0; i < photoViews.size(); i++) {
                PhotoView photo = photoViews.get(i);
                tempoPhotoViews[i] = new PhotoState(photo);
            }
            photoViews.clear();

            if (gridType >= 0) {
                // create grid frames
                int gridLength = gridLayouts[gridType].length;
                // All cells are built before any photo is placed, so the first pass can address
                // any index.
                for(int i = 0; i < gridLength; i++) {
                    GridCell cell = new GridCell(i, gridType);

                    cell.container = createCell(
                            cell.getCellX(),
                            cell.getCellY(),
                            cell.getRightMargin(),
                            cell.getBottomMargin(),
                            cell.startsInsideCell()
                    );
                    gridCells.put(i, cell);
                }

                // photos keep their cell if it still exists
                for(int tempoID = 0; tempoID < tempoPhotoViews.length; tempoID++) {
                    // Outcomes by index: -1 waits for the empty-cell pass; an index past the new
                    // cell count stays as it is, so the second pass skips it and the last pass
                    // keeps it outside; any other index is placed and marked -2. Example: going
                    // from five cells to three, the photos of cells 3 and 4 end up outside.
                    int index = tempoPhotoViews[tempoID].cellId;
                    if (index == -1) {
                        // pass
                    } else if (index >= gridLength) {
                        // pass
                    } else {
                        // add photo to cell
                        PhotoView pv = addPhotoToCell(tempoPhotoViews[tempoID].bitmap, tempoPhotoViews[tempoID].imageType, index);
                        if (pv != null) {
                            GridCell gc = gridCells.get(index);
                            int tx = gc.getCellX() + (canvasWidth - (gc.getCellX() + gc.getRightMargin())) / 2;
                            int ty = gc.getCellY() + (AppMain.screenHeight - (gc.getCellY() + gc.getBottomMargin())) / 2;
                            pv.rotateAndScale(tempoPhotoViews[tempoID].angle, tempoPhotoViews[tempoID].scale, tx, ty);
                            pv.setColorAdjust(tempoPhotoViews[tempoID].contrast, tempoPhotoViews[tempoID].brightness, tempoPhotoViews[tempoID].saturation, tempoPhotoViews[tempoID].hue);
                            pv.setPaddingAndColor(tempoPhotoViews[tempoID].padding, tempoPhotoViews[tempoID].paddingColor);
                        }
                        tempoPhotoViews[tempoID].cellId = -2; // mark as placed
                    }
                }

                // add photos without a cell to empty cells
                for(int i = 0; i < gridLength; i++) {
                    GridCell gc = gridCells.get(i);

                    // Cells filled in the first pass have a child view and are skipped.
                    if (gc.container.getChildCount() == 0) {
                        // find next photo without a cell
                        for(int x = 0; x < tempoPhotoViews.length; x++) {
                            if (tempoPhotoViews[x].cellId == -1) {
                                // add photo to cell
                                PhotoView pv = addPhotoToCell(tempoPhotoViews[x].bitmap, tempoPhotoViews[x].imageType, i);
                                if (pv != null) {
                                    int tx = gc.getCellX() + (canvasWidth - (gc.getCellX() + gc.getRightMargin())) / 2;
                                    int ty = gc.getCellY() + (AppMain.screenHeight - (gc.getCellY() + gc.getBottomMargin())) / 2;

                                    pv.rotateAndScale(tempoPhotoViews[x].angle, tempoPhotoViews[x].scale, tx, ty);
                                    pv.setColorAdjust(tempoPhotoViews[x].contrast, tempoPhotoViews[x].brightness, tempoPhotoViews[x].saturation, tempoPhotoViews[x].hue);
                                    pv.setPaddingAndColor(tempoPhotoViews[x].padding, tempoPhotoViews[x].paddingColor);
                                }

                                tempoPhotoViews[x].cellId = -2; // mark as placed

                                break;
                            }
                        }
                    }
                }

                // photos that were not placed are kept outside the cells
                for(int i = 0; i < tempoPhotoViews.length; i++) {
                    // -2 marks placed photos; every other photo is kept without a parent view.
                    if (tempoPhotoViews[i].cellId != -2) {
                        PhotoView photo = new PhotoView(this, null);
                        photo.setCenteredImage(tempoPhotoViews[i].bitmap, tempoPhotoViews[i].imageType, -1, 0, 0);
                        photo.setColorAdjust(tempoPhotoViews[i].contrast, tempoPhotoViews[i].brightness, tempoPhotoViews[i].saturation, tempoPhotoViews[i].hue);
                        photo.setPaddingAndColor(tempoPhotoViews[i].padding, tempoPhotoViews[i].paddingColor);
                        photoViews.add(photo);
                    }
                }

                photoLayout.setBackgroundColor(bgColor);
            } else {
                // free style: photos are placed at random positions
                if (bgFile != null)
                    setBackgroundBitmap(bgFile);
                else
                    setBackgroundBitmap("collage_bgs/bas_01.png"); // default background for free style

                // In free style the saved or default background is set again first;
                // setBackgroundBitmap reuses the loaded bitmap when the path is unchanged. Every
                // photo then gets a new random position, so grid positions are not kept.
                for(int i = 0; i < tempoPhotoViews.length; i++) {
                    PhotoView photo = addFloatingPhoto(
                            tempoPhotoViews[i].bitmap,
                            tempoPhotoViews[i].imageType
                    );
                    if (photo != null) {
                        photo.setColorAdjust(tempoPhotoViews[i].contrast, tempoPhotoViews[i].brightness, tempoPhotoViews[i].saturation, tempoPhotoViews[i].hue);
                        photo.applyPadding(tempoPhotoViews[i].padding, tempoPhotoViews[i].paddingColor);
                    }
                }
            }

            modified = true;
            invalidateLayout();

            // Selection and cell focus are cleared after every layout change.
            clearSelection();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // returns null when the cell already had a photo and only its bitmap was replaced
    public PhotoView addPhotoToCell(Bitmap photo, int image_type, int id) {
        PhotoView photoView = null;

        try {
            // A photo already matched to this cell only has its bitmap replaced, and the caller
            // gets null.
            for(int i = 0; i < photoViews.size(); i++) {
                PhotoView p = photoViews.get(i);
                if (p.getId() == id) {
                    p.replaceBitmap(photo, image_type);
                    return null;
                }
            }

            // A missing cell leaves gc null and the next use throws; the catch then returns null
            // too.
            GridCell gc = gridCells.get(id);

            RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            photoView = new PhotoView(this, closeButton);
            // The photo is centred on the cell's top-left position, with the cell index as its id.
            photoView.setCenteredImage(photo, image_type, id, gc.getCellX(), gc.getCellY());
            photoViews.add(photoView);
            // Added to the cell's container, under the overlay that createCell placed above it.
            gc.container.addView(photoView, rllParams);
        } catch(Exception e) {
            e.printStackTrace();
            photoView = null;
        }

        return photoView;
    }

    // Render/Decorate Configuration: Border, Background, Frame, Colors

    public void setPhotoBorder(int gap, int clr, boolean applyToAll) {
        try {
            // applyToAll also makes gap and color the defaults for photos added later.
            if (applyToAll) {
                // apply for all photos
                gapSize = gap;
                borderColor = clr;
                for(int i = 0; i < photoViews.size(); i++) {
                    PhotoView photo = photoViews.get(i);
                    photo.applyPadding(gap, clr);
                }
            } else {
                // apply for selected photo
                if (selectedPhoto != null)
                    selectedPhoto.applyPadding(gap, clr);
            }

            invalidateLayout();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the cell inset and background color, then recomputes every cell's margins by the same
     * rules as createCell. Each cell is inset by width on every side and by twice that on outer
     * edges, so the gap between neighbours, width from each side, matches the outer border.
     * Example: width 6 gives 12 px at the canvas edges and 6 + 6 = 12 px between cells.
     */
    public void applyBorderStyle(int width, int color) {
        try {
            borderWidth = width;
            bgColor = color;
            photoLayout.setBackgroundColor(bgColor);

            // Loops by index, which needs gridCells keys from 0 to size()-1. In free style the map
            // is empty and only the background color changes.
            for(int i = 0; i < gridCells.size(); i++) {
                GridCell gc = gridCells.get(i);
                RelativeLayout rl = (RelativeLayout) gc.container,
                        glow = (RelativeLayout) gc.getOverlay();

                RelativeLayout.LayoutParams rllParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();

                int x = gc.getCellX(),
                        y = gc.getCellY(),
                        right = gc.getRightMargin(),
                        bottom = gc.getBottomMargin();
                int l = borderWidth, t = borderWidth, b = borderWidth, r = borderWidth;

                // getCellY adds topMargin, so y equals topMargin only for a top fraction of 0; in
                // the same way, bottom equals botMargin only for a bottom fraction of 0.
                if (y == topMargin)
                    t += borderWidth; // add border-top for 1st row
                if (x == 0)
                    l += borderWidth; // add border-left for 1st col

                if (bottom == botMargin) {
                    b += borderWidth;
                }

                if (right == 0)
                    r += borderWidth;

                // A tag on the overlay means createCell gave this cell a backing. Such cells use
                // twice the width on every side, and the backing takes the new color.
                if (glow.getTag() != null) {    // cell drawn over other cells
                    b = t = l = r = borderWidth * 2;
                    ((ViewGroup) glow.getTag()).setBackgroundColor(bgColor);
                }

                rllParams.setMargins(x + l, y + t, right + r, bottom + b);
                rl.setLayoutParams(rllParams);
                // The overlay shares the container's margins, so its border follows the photo
                // area.
                glow.setLayoutParams(rllParams);

                if (!showShadow)
                    glow.setBackgroundDrawable(null);
                else
                    glow.setBackgroundResource(R.drawable.grid_border);
            }

            invalidateLayout();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds one grid cell from stacked layouts: an optional bgColor backing for cells that cover
     * others, the photo container (returned), and an overlay for borders. The overlay is added
     * after the container so it draws on top. The container's tag points to the overlay, and the
     * overlay's tag points to the backing.
     */
    private ViewGroup createCell(int x, int y, int right, int bottom, boolean drawMask) {
        ViewGroup vg = new RelativeLayout(this);
        RelativeLayout glow = new RelativeLayout(this);

        try {
            // Grey background of the container, seen wherever no photo covers it.
            vg.setBackgroundColor(Color.parseColor("#d6d5d5"));

            if (!showShadow)
                glow.setBackgroundDrawable(null);
            else
                glow.setBackgroundResource(R.drawable.grid_border);
            // GridCell.getOverlay reads this tag, so the overlay must be stored before the cell is
            // used.
            vg.setTag(glow);

            RelativeLayout.LayoutParams rllParamsLeft;

            // Same inset rules as applyBorderStyle; the two must change together.
            int l = borderWidth, t = borderWidth, b = borderWidth, r = borderWidth;

            // add frame for grid
            rllParamsLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            rllParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rllParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            if (y == topMargin)
                t += borderWidth; // add border-top for 1st row
            if (x == 0)
                l += borderWidth; // add border-left for 1st col

            // bottom equals botMargin only for cells whose bottom fraction is 0, the last row. In
            // the same way, right == 0 marks the right column.
            if (bottom == botMargin) {
                b += borderWidth;
            }

            if (right == 0)
                r += borderWidth;

            if (drawMask) { // the cell lies over other cells: draw a border to hide them
                b = t = l = r = borderWidth * 2;

                // The backing covers the cell's full rectangle with no inset and is added before
                // the container, so it hides the cells underneath. The photo is inset by twice the
                // border width on every side, which leaves a bgColor frame around it.
                RelativeLayout borders = new RelativeLayout(this);
                borders.setBackgroundColor(bgColor);
                glow.setTag(borders);
                RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rllParams.setMargins(x, y, right, bottom);
                photoLayout.addView(borders, rllParams);
            }

            // Example: borderWidth 6 and a top-left cell at x 0, y topMargin give left and top
            // insets of 12 and right and bottom insets of 6.
            rllParamsLeft.setMargins(x + l, y + t, right + r, bottom + b);
            photoLayout.addView(vg, rllParamsLeft);
            photoLayout.addView(glow, rllParamsLeft);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The container is returned even if a step above threw, and the caller stores it in
        // cell.container.
        return vg;
    }

    /**
     * Returns the lowest cell index whose container has no child view, or -1 when every cell is
     * filled or there are no cells.
     */
    public int findEmptyCell() {
        try {
            for(int i = 0; i < gridCells.size(); i++) {
                GridCell gc = gridCells.get(i);
                if (gc.container.getChildCount() == 0)
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }
    /**
     * Tests cells from the highest index down, so a cell laid over others and listed later wins.
     * Bounds are exclusive, and the right edge uses screenWidth, equal to canvasWidth in every
     * ratio mode. Example on 720x1280 square with type 0: cell 1 covers x 1 to 719 and y 641 to
     * 999, so a touch at x 0 misses every cell.
     */
    public int findCellAt(int x, int y) {
        int id = -1;

        try {
            for(int i = gridCells.size() - 1; i >= 0; i--) {
                GridCell gc = gridCells.get(i);
                if (x > gc.getCellX() && x < (AppMain.screenWidth - gc.getRightMargin()) && y > gc.getCellY() && y < (AppMain.screenHeight - gc.getBottomMargin())) {
                    id = i;
                    break;
                }
            }
        } catch(Exception e) {
            id = -1;
            e.printStackTrace();
        }

        return id;
    }

    /**
     * corner picks the popup's anchor: 2 for top-left, 4 for bottom-right, anything else for
     * bottom-left. In free style maxPhotos keeps its earlier value.
     */
    protected void showAddPhotosMenu(int x, int y, int corner) {
        try {
            // In a grid the pickers may bring as many photos as there are empty cells.
            if (gridType >= 0) {
                maxPhotos = 0;
                for (int i = 0; i < gridCells.size(); i++)
                    if (gridCells.get(i).container.getChildCount() == 0)
                        maxPhotos++;
            }

            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.menu_add_photos);
            dlg.setCanceledOnTouchOutside(true);

            ((ViewGroup) dlg.findViewById(R.id.vPicker)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    // In a grid the single picker fills the focused cell, so a cell must be
                    // focused first; PIP skips this check.
                    if (!pipMode && gridType >= 0 && selectedGrid == -1)
                        Toast.makeText(instance, "Choose a grid to add photo!", Toast.LENGTH_SHORT).show();
                    else
                        pickPhoto();
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vCamera)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    // In PIP the camera entry opens the gallery picker instead.
                    if (pipMode)
                        pickPhoto();
                    else if (gridType >= 0 && selectedGrid == -1)
                        Toast.makeText(instance, "Choose a grid to add photo!", Toast.LENGTH_SHORT).show();
                    else
                        takePhoto();
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vGallery)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    // In grid mode these pickers need an empty cell, so maxPhotos above zero.
                    if (gridType >= 0 && maxPhotos <= 0) {
                        Toast.makeText(instance, "The photos is Full. You can not add more!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Gallery, Google and Clouds open CloudPhotos with different CloudType
                        // values and the same maxPhotos; results return as REQ_CLOUD_PICK.
                        Intent photos = new Intent(instance, CloudPhotos.class);
                        photos.putExtra("ActionNext", "Finish");
                        photos.putExtra("CloudType", "Gallery");
                        photos.putExtra("MaxPhotos", String.valueOf(maxPhotos));
                        startActivityForResult(photos, REQ_CLOUD_PICK);
                    }
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vGoogle)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    if (gridType >= 0 && maxPhotos <= 0) {
                        Toast.makeText(instance, "The photos is Full. You can not add more!", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent photos = new Intent(instance, CloudPhotos.class);
                        photos.putExtra("ActionNext", "Finish");
                        photos.putExtra("CloudType", "Google");
                        photos.putExtra("MaxPhotos", String.valueOf(maxPhotos));
                        startActivityForResult(photos, REQ_CLOUD_PICK);
                    }
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vClouds)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    if (gridType >= 0 && maxPhotos <= 0) {
                        Toast.makeText(instance, "The photos is Full. You can not add more!", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent photos = new Intent(instance, CloudPhotos.class);
                        photos.putExtra("ActionNext", "Finish");
                        photos.putExtra("CloudType", "Clouds");
                        photos.putExtra("MaxPhotos", String.valueOf(maxPhotos));
                        startActivityForResult(photos, REQ_CLOUD_PICK);
                    }
                }
            });

            WindowManager.LayoutParams wcfg = dlg.getWindow().getAttributes();
            if (corner == 2)
                wcfg.gravity = Gravity.TOP | Gravity.LEFT;
            else if (corner == 4)
                wcfg.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            else
                wcfg.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wcfg.x = x;
            wcfg.y = y;
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry starts a picker whose result returns to onActivityResult under the matching
     * request. The Background entry is shown only in free style or PIP.
     */
    protected void showDecorateMenu(int x, int y) {
        try {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.menu_decorate_vert);
            dlg.setCanceledOnTouchOutside(true);

            ViewGroup vBackground = (ViewGroup) dlg.findViewById(R.id.vBackground);
            vBackground.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent ain = new Intent(instance, AssetPicker.class);
                    ain.putExtra("AssetType", "Backgrounds");
                    ain.putExtra("ActionNext", "Finish");
                    startActivityForResult(ain, REQ_ASSET);
                }
            });
            if (gridType != -1 && !pipMode)
                vBackground.setVisibility(View.GONE);
            else
                vBackground.setVisibility(View.VISIBLE);

            ((ViewGroup) dlg.findViewById(R.id.vFrame)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent ain = new Intent(instance, AssetPicker.class);
                    ain.putExtra("AssetType", "Frames");
                    ain.putExtra("ActionNext", "Finish");
                    startActivityForResult(ain, REQ_ASSET);
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vOverlay)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent ain = new Intent(instance, AssetPicker.class);
                    ain.putExtra("AssetType", "Overlays");
                    ain.putExtra("ActionNext", "Finish");
                    startActivityForResult(ain, REQ_ASSET);
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vText)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent ain = new Intent(instance, TextAdder.class);
                    // AddNew mode makes the REQ_TEXT handler create a new text item instead of
                    // editing the selected one.
                    ain.putExtra("DecoMode", "AddNew");
                    ain.putExtra("DecoText", "");
                    startActivityForResult(ain, REQ_TEXT);
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vDeco)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent ain = new Intent(instance, AssetPicker.class);
                    ain.putExtra("AssetType", "Decos");
                    ain.putExtra("ActionNext", "Finish");
                    startActivityForResult(ain, REQ_ASSET);
                }
            });

            WindowManager.LayoutParams wcfg = dlg.getWindow().getAttributes();
            wcfg.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wcfg.x = x;
            wcfg.y = y;
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers square, expanded and fit screen. Choosing the current mode only closes the dialog.
     */
    public void showRatioDialog() {
        final Dialog dlg = new Dialog(this, R.style.dialog_style);
        dlg.setContentView(R.layout.collage_ratio_dialog);

        ((Button) dlg.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        ((RadioGroup) dlg.findViewById(R.id.rdGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.optSquare:
                        if (ratioMode != 0)
                            changeCollageRatio(0);
                        break;
                    case R.id.optExpand:
                        if (ratioMode != 2)
                            changeCollageRatio(2);
                        break;
                    case R.id.optFitScr:
                        if (ratioMode != 1)
                            changeCollageRatio(1);
                        break;
                    default:
                        break;
                }
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * The free-style and border entries appear only in a grid outside PIP. The grid entry picks
     * grid types, or PIP styles in PIP mode.
     */
    protected void showLayoutsMenu(int x, int y) {
        try {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.menu_layouts);
            dlg.setCanceledOnTouchOutside(true);

            ((Button) dlg.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            ((ViewGroup) dlg.findViewById(R.id.vRatio)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    showRatioDialog();
                }
            });

            ViewGroup vFreeStyle = (ViewGroup) dlg.findViewById(R.id.vFreeStyle);
            vFreeStyle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    if (gridType != -1)
                        changeCollageGridType(-1);
                }
            });
            if (!pipMode && gridType != -1)
                vFreeStyle.setVisibility(View.VISIBLE);
            else
                vFreeStyle.setVisibility(View.GONE);

            ((ViewGroup) dlg.findViewById(R.id.vGridStyle)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent ain = new Intent(instance, AssetPicker.class);
                    // In PIP the entry picks the PIP style that REQ_ASSET "Pips" applies.
                    ain.putExtra("AssetType", pipMode ? "Pips" : "Grids");
                    ain.putExtra("ActionNext", "Finish");
                    instance.startActivityForResult(ain, REQ_ASSET);
                }
            });

            ViewGroup vBorder = (ViewGroup) dlg.findViewById(R.id.vBorder);
            vBorder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    // The dialog opens with the current cell inset and bgColor.
                    showPhotoBorderDialog(borderWidth, bgColor, 2.0F, true);
                }
            });
            if (!pipMode && gridType != -1)
                vBorder.setVisibility(View.VISIBLE);
            else
                vBorder.setVisibility(View.GONE);

            WindowManager.LayoutParams wcfg = dlg.getWindow().getAttributes();
            wcfg.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wcfg.x = x;
            wcfg.y = y;
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gotoAction 1 is the back path: a save then finishes the activity, and Cancel finishes
     * without saving. The share row is visible only when a saved file exists with no changes
     * since.
     */
    public void showSaveAsDialog(final int gotoAction) {
        final Dialog dlg = new Dialog(this, R.style.dialog_style);
        dlg.setContentView(R.layout.saveas_dialog);
        // Outside taps do not close the dialog, so the close and cancel handlers that restore
        // fileName always run.
        dlg.setCanceledOnTouchOutside(false);

        final Button btSave = (Button) dlg.findViewById(R.id.btSave);
        ViewGroup shareLayout = (ViewGroup) dlg.findViewById(R.id.shareLayout);
        if (!modified && fileName != null)
            shareLayout.setVisibility(View.VISIBLE);
        else
            shareLayout.setVisibility(View.GONE);

        // A new collage gets a name built from the current time with a .jpg extension. Closing or
        // cancelling before any save sets fileName back to null.
        final boolean newFile = fileName == null;
        if (newFile)
            fileName = "Photo_" + new SimpleDateFormat("yyMMddhhmmss'.jpg'").format(new Date());

        final EditText etFName = (EditText) dlg.findViewById(R.id.etFName);
        etFName.setText(fileName);
        final CheckBox cbGallery = (CheckBox) dlg.findViewById(R.id.cbGallery);
        final Spinner spFType = (Spinner) dlg.findViewById(R.id.spFType);
        final Spinner spQuality = (Spinner) dlg.findViewById(R.id.spQuality);

        spFType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is JPEG and anything else PNG, matching saveCollageImage's
                    // imgType; the part after the last dot is swapped. Example: "Photo_x.jpg"
                    // becomes "Photo_x.png", while ".hidden" keeps its leading dot and becomes
                    // ".hidden.png". An empty field gets fileName back.
                    String ext = spFType.getSelectedItemPosition() == 0 ? ".jpg" : ".png";
                    String name = etFName.getText().toString().trim();
                    if (name.length() <= 0) {
                        etFName.setText(fileName);
                    } else {
                        // replace the extension
                        int dot = name.lastIndexOf('.');
                        String base = dot > 0 ? name.substring(0, dot) : name;
                        etFName.setText(base + ext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Button) dlg.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                String label = btSave.getText().toString();
                // Only a successful save in saveAsync sets "Saved", so a generated name survives
                // only after a save.
                if (newFile && !label.equals("Saved"))
                    fileName = null;
            }
        });
        ((Button) dlg.findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                // Cancel on the back path leaves without saving, and any unsaved changes are lost.
                if (gotoAction == 1) {
                    finish();
                } else {
                    String label = btSave.getText().toString();
                    if (newFile && !label.equals("Saved"))
                        fileName = null;
                }
            }
        });
        btSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String name = etFName.getText().toString().trim();
                    if (name.length() <= 0) {
                        Toast.makeText(instance, "Invalid file name!", Toast.LENGTH_LONG).show();
                    } else {
                        // The edited name replaces fileName before saving. The spinner positions
                        // become imgType and the quality index.
                        fileName = name;
                        int imgType = spFType.getSelectedItemPosition();
                        int quality = spQuality.getSelectedItemPosition();
                        boolean saveGallery = cbGallery.isChecked();
                        saveAsync(gotoAction, imgType, quality, saveGallery, btSave);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // saveAsync shows this row through the button's tag after a successful save.
        btSave.setTag(shareLayout);

        final EditText etComment = (EditText) dlg.findViewById(R.id.etComment);
        etComment.setText(shareComment);

        Button btFacebook = (Button) dlg.findViewById(R.id.btFacebook);
        btFacebook.setVisibility(View.VISIBLE);
        btFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        shareComment = etComment.getText().toString();
                        // An empty comment is replaced by a default text.
                        if (shareComment.length() <= 0)
                            shareComment = "PhotoME - Photo Editor Pro!";

                        // When already signed in, the file is posted now. Otherwise sign-in
                        // starts, and the listener set in onResume posts the file afterwards,
                        // since useDefaultText is now false.
                        if (FbMgr.isSignedIn()) {
                            FbMgr.postPhotoToWall(SysHelper.appFolder + fileName, shareComment);
                        } else {
                            useDefaultText = false;
                            FbMgr.signIn();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button btGPlus = (Button) dlg.findViewById(R.id.btGPlus);
        btGPlus.setVisibility(View.VISIBLE);
        btGPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        shareComment = etComment.getText().toString();
                        if (shareComment.length() <= 0)
                            shareComment = "PhotoME - Photo Editor Pro!";

                        // Same flow through GPlusMgr, whose sign-in starts with startAuthor.
                        if (GPlusMgr.isSignedIn()) {
                            GPlusMgr.sharePhotoOnWall(SysHelper.appFolder + fileName, shareComment);
                        } else {
                            useDefaultText = false;
                            GPlusMgr.startAuthor();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button btInsta = (Button) dlg.findViewById(R.id.btInsta);
        btInsta.setVisibility(View.VISIBLE);
        btInsta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This entry passes the full path under SysHelper.appFolder, while the chooser
                // below gets fileName alone.
                SysHelper.shareToInstagram(instance, SysHelper.appFolder + fileName);
            }
        });

        ((Button) dlg.findViewById(R.id.btShmore)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SysHelper.sharePhotoChooser(instance, fileName);
            }
        });

        // The dialog is as wide as the screen less 10 dp on each side. Example: 720 px at density
        // 2 gives a 680 px dialog offset 20 px from the left.
        int margin = SysHelper.dp2Px(10.0F);
        WindowManager.LayoutParams wcfg = dlg.getWindow().getAttributes();
        wcfg.gravity = Gravity.LEFT;
        wcfg.x = margin;
        wcfg.width = AppMain.screenWidth - margin * 2;
        dlg.getWindow().setAttributes(wcfg);
        dlg.show();
    }

    // uses a blurred copy of the selected photo as background
    public void setBlurBackgroundFromPhoto() {
        try {
            // Saved as a JPEG under items/, named by the current time in milliseconds; the
            // unblurred photo is used when blurring fails. The path lies under
            // SysHelper.appFolder, so setBackgroundBitmap decodes it from file and never tiles it.
            String path = SysHelper.appFolder + "items/BG_" + System.currentTimeMillis();
            Bitmap bitmap = nativeBlurFilter(selectedPhoto.bitmap, 6.0);
            if (bitmap != null) {
                BitmapHelper.saveBitmapJPG(bitmap, path, 100);
                bitmap.recycle();
            } else {
                BitmapHelper.saveBitmapJPG(selectedPhoto.bitmap, path, 100);
            }

            // PIP cuts it with the style mask; free style shows it as the background.
            if (pipMode)
                setBlurBackground(path);
            else
                setBackgroundBitmap(path);
        } catch (Exception e) {
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 is passed for circle bitmaps; free style keeps the transform, and a grid refits the
     * photo to its cell. With nothing selected the dereference throws and an error toast is shown.
     */
    public void setCircleShape() {
        try {
            Bitmap circleBitmap = BitmapHelper.getCircleBitmap(selectedPhoto.bitmap, 7.0F);
            if (circleBitmap != null) {
                if (gridType == -1)
                    selectedPhoto.replaceBitmapKeepTransform(circleBitmap, 2);
                else
                    selectedPhoto.replaceBitmap(circleBitmap, 2);

                modified = true;
            } else {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void setRoundedShape() {
        try {
            int width = selectedPhoto.bitmap.getWidth();
            // The corner radius is a sixth of the width, so a 600 px wide photo gets 100. Mode 3
            // marks rounded bitmaps.
            Bitmap roundedBitmap = BitmapHelper.getRoundedBitmap(selectedPhoto.bitmap, width / 6, 7.0F);
            if (roundedBitmap != null) {
                if (gridType == -1)
                    selectedPhoto.replaceBitmapKeepTransform(roundedBitmap, 3);
                else
                    selectedPhoto.replaceBitmap(roundedBitmap, 3);

                modified = true;
            } else {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Shows a preview bar twice the chosen width and applies the choice only on OK. In free style,
     * setPhotoBorder pads every photo; in a grid, applyBorderStyle insets the cells and the color
     * becomes bgColor.
     */
    public void showPhotoBorderDialog(int width, int color, float scale, boolean allFlag) {
        Log.d("CollageEditor", "# showPhotoBorderDialog ...");

        final Dialog dlg = new Dialog(this, R.style.dialog_style);
        ViewGroup content = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.photo_border_dialog, null);
        // 260x300 dp, converted with rounding; at density 2 this gives 520x600.
        int dlgWidth = (int) (260.0F * AppMain.density + 0.5F);
        int dlgHeight = (int) (300.0F * AppMain.density + 0.5F);
        dlg.addContentView(content, new ViewGroup.LayoutParams(dlgWidth, dlgHeight));

        ((TextView) dlg.findViewById(R.id.tvTitle)).setText("Grid border");

        final ImageView ivBorder = (ImageView) dlg.findViewById(R.id.ivBorder);
        ivBorder.setBackgroundColor(color);
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) ivBorder.getLayoutParams();
        // The preview is twice the width value, the same factor the seek listener uses below.
        llParams.width = (int) (width * 2.0F);
        ivBorder.setLayoutParams(llParams);

        ((Button) dlg.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        final CheckBox cbShadow = (CheckBox) dlg.findViewById(R.id.cbShadow);
        cbShadow.setChecked(showShadow);

        final ColorView colorView = new ColorView(this, color);
        colorView.setOnColorSelectedListener(new ColorView.OnColorSelectedListener() {
            public void onColorSelected(int newColor) {
                // The color is only previewed here; OK reads it from colorView.
                ivBorder.setBackgroundColor(newColor);
            }
        });
        ViewGroup.LayoutParams vgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup) dlg.findViewById(R.id.vColor)).addView(colorView, vgParams);

        final SeekBar sbWidth = (SeekBar) dlg.findViewById(R.id.sbWidth);
        sbWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves resize the preview; setProgress below leaves it at the width set
                // above.
                if (fromUser) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivBorder.getLayoutParams();
                    lp.width = (int) (progress * 2.0F);
                    ivBorder.setLayoutParams(lp);
                }
            }
        });
        // Free style allows up to 50 and a grid up to 20.
        if (gridType == -1)
            sbWidth.setMax(50);
        else
            sbWidth.setMax(20);
        sbWidth.setProgress(width);
        sbWidth.invalidate();

        ((Button) dlg.findViewById(R.id.btOK)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                // showShadow is set before the apply call, so the cell overlays are redrawn with
                // the new choice.
                showShadow = cbShadow.isChecked();
                int progress = sbWidth.getProgress();
                int newColor = colorView.getColor();
                if (gridType == -1)
                    setPhotoBorder(progress, newColor, true);
                else
                    applyBorderStyle(progress, newColor);
                modified = true;
            }
        });
        dlg.show();
    }

    // PIP background: the background bitmap cut by the PIP mask
    private boolean setBlurBackground(String path) {
        // Returns whether a background was set; success also marks the collage modified. "NONE"
        // blurs the first photo with radius 10 and cuts it by the PIP mask, leaving no background
        // when there is no photo. A path is loaded, cut by the mask and remembered in bgFile.
        boolean ok = false;

        try {
            if (path.equals("NONE")) {
                // The view lets go of the old bitmap first, as no photo may be left to replace it.
                pipStyleView.setBackgroundDrawable(null);
                if (bgBitmap != null)
                    bgBitmap.recycle();
                bgBitmap = null;
                bgFile = null;

                // without a background the blurred first photo is used
                if (photoViews.size() > 0) {
                    PhotoView photo = photoViews.get(0);
                    Bitmap blurred = nativeBlurFilter(photo.bitmap, 10.0);
                    if (blurred != null) {
                        // getShapeSquareBitmap cuts the blurred photo and getShapeBitmap cuts
                        // chosen files. Both take pipMaskBitmap, which setPipStyle loads.
                        bgBitmap = BitmapHelper.getShapeSquareBitmap(blurred, pipMaskBitmap);
                        blurred.recycle();
                    } else {
                        bgBitmap = BitmapHelper.getShapeSquareBitmap(photo.bitmap, pipMaskBitmap);
                    }
                    bgFile = null;
                    pipStyleView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                }
                ok = true;
            } else {
                Bitmap bitmap;
                if (path.startsWith(SysHelper.appFolder))
                    bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
                else
                    bitmap = ResMgr.getBitmapPath(path, 1);

                if (bitmap != null) {
                    if (bgBitmap != null)
                        bgBitmap.recycle();
                    bgBitmap = BitmapHelper.getShapeBitmap(bitmap, pipMaskBitmap);
                    bgFile = path;
                    // The unmasked source is freed once the masked copy exists.
                    bitmap.recycle();
                }

                if (bgBitmap != null) {
                    pipStyleView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                    ok = true;
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    ok = false;
                }
            }

            System.gc();
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        modified |= ok;
        return ok;
    }

    /**
     * Sets the free-style background. "NONE" frees the bitmap and, in free style, loads the
     * default background instead. A path equal to bgFile reuses the loaded bitmap. The drawable
     * goes on photoLayout only in free style; in a grid the bitmap is kept for a later return to
     * free style.
     */
    private boolean setBackgroundBitmap(String path) {
        boolean ok = true;

        try {
            if (path.equals("NONE")) {
                if (bgBitmap != null)
                    bgBitmap.recycle();
                bgBitmap = null;
                bgFile = null;

                // The default path differs from "NONE", so this recursion runs only once.
                if (gridType == -1)
                    setBackgroundBitmap("collage_bgs/bas_01.png");
            } else {
                if (bgFile == null || !bgFile.equals(path)) {
                    Bitmap bitmap;
                    if (path.startsWith(SysHelper.appFolder))
                        bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
                    else
                        bitmap = ResMgr.getBitmapPath(path, 1);

                    if (bitmap != null) {
                        if (bgBitmap != null)
                            bgBitmap.recycle();
                        bgBitmap = bitmap;
                        bgFile = path;
                    }
                }

                if (bgBitmap != null) {
                    BitmapDrawable drawable;
                    // small built-in backgrounds are tiled
                    if (!bgFile.startsWith(SysHelper.appFolder) && bgBitmap.getWidth() < canvasWidth / 2) {
                        drawable = new BitmapDrawable(getResources(), bgBitmap);
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        drawable.setFilterBitmap(true);
                        drawable.setAntiAlias(true);
                        drawable.setDither(true);
                    } else {
                        drawable = new BitmapDrawable(bgBitmap);
                    }

                    if (gridType == -1)
                        photoLayout.setBackgroundDrawable(drawable);
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    ok = false;
                }
            }
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            ok = false;
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        // modified is OR-ed with the result, so a failed call never clears it.
        modified |= ok;
        return ok;
    }

    /**
     * Loads the style as pipStyleView's image, and its mask from the same path with "pips/"
     * replaced by "pips_mask/". "NONE" clears the view's background and frees the style bitmap.
     * The REQ_ASSET branch rebuilds the background afterwards, since the mask changed.
     */
    private void setPipStyle(String path) {
        try {
            if (path.equals("NONE")) {
                pipStyleView.setBackgroundDrawable(null);
                if (pipBitmap != null)
                    pipBitmap.recycle();
                pipBitmap = null;
                pipStyleFile = null;
            } else {
                Bitmap bitmap;
                if (path.startsWith(SysHelper.appFolder))
                    bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
                else
                    bitmap = ResMgr.getBitmapPath(path, 1);

                if (bitmap != null) {
                    if (pipBitmap != null)
                        pipBitmap.recycle();
                    pipStyleFile = path;
                    pipBitmap = bitmap;
                    pipStyleView.setImageBitmap(pipBitmap);

                    // the mask has the same name in the pips_mask folder
                    String maskPath = path.replace("pips/", "pips_mask/");
                    if (maskPath.startsWith(SysHelper.appFolder))
                        pipMaskBitmap = BitmapHelper.decodeBitmapFromFile(maskPath, 1);
                    else
                        pipMaskBitmap = ResMgr.getBitmapPath(maskPath, 1);
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }

            modified = true;
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * At most one progress dialog is referenced; hideProgress dismisses it and forgets it.
     */
    private ProgressDialog progressDialog = null;
    private Dialog loadingDialog = null;

    public void showProgress(String message) {
        // A dialog that is already showing is reused with the new message.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Any showing loading dialog is replaced. With several photos decoding, the last one started
     * is shown, and the first hideLoading closes it.
     */
    public void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        loadingDialog = new Dialog(instance, R.style.dialog_style);
        loadingDialog.addContentView(new ProgressBar(instance), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    /**
     * One cell of gridLayouts[gridType]. Pixel positions are computed on every call from the
     * current canvas size and margins, so they follow ratio changes while the object stays the
     * same. Example: grid 2, cell 1 is {0.3, 0, 0, 0.5}; on a 720x720 canvas with margins of 280
     * it gives x 216, y 280, right 0 and bottom 640.
     */
    final class GridCell {
        public int index = -1;
        /**
         * Stored per cell rather than read from the activity's gridType, which may change while
         * the cell exists.
         */
        public int gridType = -1;
        // set after the cell is created
        public ViewGroup container = null;

        public GridCell(int id, int gt) {
            index = id;
            gridType = gt;
        }

        /**
         * createCell stores the overlay as the container's tag.
         */
        public final ViewGroup getOverlay() {
            return (ViewGroup)container.getTag();
        }

        public final int getCellX() {
            // left and right are margins from the canvas edges, not a width: the cell spans from
            // getCellX() to canvasWidth minus getRightMargin().
            return (int)(gridLayouts[gridType][index][0] * canvasWidth);
        }

        public final int getCellY() {
            // topMargin is added, so y is a screen position.
            return (int)(gridLayouts[gridType][index][1] * canvasHeight) + topMargin;
        }

        public final int getRightMargin() {
            return (int)(gridLayouts[gridType][index][2] * canvasWidth);
        }

        public final int getBottomMargin() {
            // botMargin is added, so the value is measured from the screen's bottom edge.
            return (int)(gridLayouts[gridType][index][3] * canvasHeight) + botMargin;
        }

        /**
         * True when the cell's top-left corner falls strictly inside a cell already in gridCells.
         * Cells are added after creation, so only earlier cells count. Example: grid 23, cell 2
         * {0.2,0.2,0.2,0.2} on a 720 square canvas has its corner at (144, 424) inside cell 0, so
         * it gets a backing. A corner on x 0 or on a shared edge never counts, as bounds are
         * exclusive.
         */
        public final boolean startsInsideCell() {
            GridCell gc = new GridCell(index, gridType);
            int x = gc.getCellX(),
                    y = gc.getCellY();
            if (findCellAt(x, y) >= 0)
                return true;
            return false;
        }
    }

    /**
     * A photo's bitmap and settings, kept while its view is dropped and a new view is built for
     * another cell or layout. The bitmap is taken over as it is, neither copied nor recycled.
     */
    final class PhotoState {
        public Bitmap bitmap;
        public int imageType;
        public float contrast, brightness, saturation, hue;
        public int padding, paddingColor;
        public float angle, scale;
        // the photo's cell index, -1 for a photo without a cell
        public int cellId;

        /**
         * Reads the view's bitmap and settings. The bitmap reference is shared with the view being
         * dropped.
         */
        public PhotoState(PhotoView photo) {
            bitmap = photo.bitmap;
            imageType = photo.getMode();
            contrast = photo.contrast;
            brightness = photo.brightness;
            saturation = photo.saturation;
            hue = photo.hue;
            padding = photo.padding;
            // paddingColor comes from the view's borderColor.
            paddingColor = photo.borderColor;
            // Only swapCells and changeCollageGridType restore angle and scale, through
            // rotateAndScale.
            angle = photo.getRotationAngle();
            scale = photo.getScale();
            cellId = photo.getId();
        }
    }

    /* for each grid type, each cell is {left, top, right, bottom}:
       the cell's margins as fractions of the canvas width and height
    */
    public static float[][][] gridLayouts = {
            { {0.000f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.500f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.300f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.300f,0.500f}, {0.700f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.400f,0.000f}, {0.600f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.600f,0.000f}, {0.400f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.700f}, {0.000f,0.300f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.300f}, {0.000f,0.700f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.000f,0.300f,0.700f,0.000f}, {0.300f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.500f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.700f}, {0.500f,0.300f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.300f}, {0.500f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.300f,0.000f}, {0.700f,0.000f,0.000f,0.500f}, {0.700f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.500f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.300f,0.000f,0.300f,0.500f}, {0.700f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.300f,0.000f,0.300f,0.500f}, {0.700f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.000f,0.000f}, {0.200f,0.200f,0.200f,0.200f} },
            { {0.000f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.000f}, {0.200f,0.200f,0.200f,0.200f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.500f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.500f,0.000f,0.000f}, {0.200f,0.200f,0.200f,0.200f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.500f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.700f}, {0.000f,0.300f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.500f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.300f}, {0.000f,0.700f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.500f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.700f}, {0.500f,0.300f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.000f,0.000f,0.300f}, {0.500f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.600f,0.700f}, {0.000f,0.300f,0.600f,0.300f}, {0.000f,0.700f,0.600f,0.000f}, {0.400f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.600f,0.700f}, {0.000f,0.300f,0.600f,0.300f}, {0.000f,0.700f,0.600f,0.000f}, {0.400f,0.000f,0.000f,0.500f}, {0.400f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.400f,0.000f}, {0.600f,0.000f,0.000f,0.700f}, {0.600f,0.300f,0.000f,0.300f}, {0.600f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.400f,0.500f}, {0.000f,0.500f,0.400f,0.000f}, {0.600f,0.000f,0.000f,0.700f}, {0.600f,0.300f,0.000f,0.300f}, {0.600f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.000f}, {0.700f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.750f,0.000f}, {0.250f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.250f,0.000f}, {0.750f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.300f}, {0.500f,0.000f,0.000f,0.700f}, {0.500f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.700f}, {0.000f,0.300f,0.500f,0.300f}, {0.500f,0.000f,0.000f,0.300f}, {0.000f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.300f,0.300f}, {0.700f,0.000f,0.000f,0.700f}, {0.700f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.700f,0.300f,0.000f}, {0.700f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.000f,0.300f,0.700f,0.300f}, {0.300f,0.000f,0.000f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.700f,0.300f,0.000f}, {0.700f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.300f,0.000f,0.300f,0.700f}, {0.700f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.300f,0.000f}, {0.700f,0.300f,0.000f,0.300f}, {0.700f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.300f,0.000f,0.300f,0.700f}, {0.700f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.700f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.300f,0.000f,0.000f} },
            { {0.000f,0.000f,0.750f,0.000f}, {0.250f,0.000f,0.500f,0.000f}, {0.500f,0.000f,0.250f,0.500f}, {0.750f,0.000f,0.000f,0.500f}, {0.500f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.750f,0.000f}, {0.250f,0.000f,0.500f,0.000f}, {0.500f,0.500f,0.250f,0.000f}, {0.750f,0.500f,0.000f,0.000f}, {0.500f,0.000f,0.000f,0.500f} },
            { {0.000f,0.000f,0.750f,0.500f}, {0.250f,0.000f,0.500f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.000f,0.250f,0.000f}, {0.750f,0.000f,0.000f,0.000f} },
            { {0.000f,0.500f,0.750f,0.000f}, {0.250f,0.500f,0.500f,0.000f}, {0.000f,0.000f,0.500f,0.500f}, {0.500f,0.000f,0.250f,0.000f}, {0.750f,0.000f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.000f}, {0.300f,0.000f,0.470f,0.500f}, {0.530f,0.000f,0.230f,0.500f}, {0.770f,0.000f,0.000f,0.500f}, {0.300f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.000f}, {0.300f,0.500f,0.470f,0.000f}, {0.530f,0.500f,0.230f,0.000f}, {0.770f,0.500f,0.000f,0.000f}, {0.300f,0.000f,0.000f,0.500f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f}, {0.700f,0.000f,0.000f,0.500f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.000f,0.300f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.000f}, {0.700f,0.700f,0.000f,0.000f}, {0.700f,0.000f,0.000f,0.300f} },
            { {0.000f,0.000f,0.700f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.000f}, {0.700f,0.300f,0.000f,0.000f}, {0.700f,0.000f,0.000f,0.700f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.500f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f}, {0.700f,0.000f,0.000f,0.500f}, },
            { {0.000f,0.000f,0.700f,0.700f}, {0.000f,0.300f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.500f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.700f,0.000f,0.000f}, {0.700f,0.000f,0.000f,0.300f} },
            { {0.000f,0.000f,0.700f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.000f,0.300f,0.500f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.300f,0.000f,0.000f}, {0.700f,0.000f,0.000f,0.700f} },
            { {0.000f,0.000f,0.500f,0.700f}, {0.500f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.500f,0.300f}, {0.500f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.500f,0.000f}, {0.500f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.300f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.500f,0.300f}, {0.500f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.300f,0.000f}, {0.700f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.300f,0.700f}, {0.700f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.500f,0.300f}, {0.500f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.700f}, {0.500f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.500f,0.000f}, {0.500f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.700f}, {0.300f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.300f,0.000f}, {0.700f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.300f,0.700f}, {0.700f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.700f,0.000f}, {0.300f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.700f}, {0.500f,0.000f,0.000f,0.700f}, {0.000f,0.300f,0.500f,0.300f}, {0.500f,0.300f,0.000f,0.300f}, {0.000f,0.700f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.500f}, {0.500f,0.000f,0.000f,0.750f}, {0.500f,0.250f,0.000f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.500f,0.750f}, {0.000f,0.250f,0.500f,0.500f}, {0.500f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.700f,0.000f}, {0.300f,0.500f,0.300f,0.000f}, {0.700f,0.500f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.300f,0.000f,0.300f,0.500f}, {0.700f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.500f,0.000f}, {0.500f,0.500f,0.000f,0.250f}, {0.500f,0.750f,0.000f,0.000f} },
            { {0.000f,0.000f,0.700f,0.500f}, {0.300f,0.000f,0.300f,0.500f}, {0.700f,0.000f,0.000f,0.500f}, {0.000f,0.500f,0.500f,0.250f}, {0.000f,0.750f,0.500f,0.000f}, {0.500f,0.500f,0.000f,0.000f} },
    };
}
