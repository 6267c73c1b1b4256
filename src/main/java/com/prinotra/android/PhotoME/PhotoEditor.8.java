package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Gravity;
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Toasts use the static instance as their context, so it must point at a live activity whenever
 * these methods run.
 */
public class PhotoEditor extends Activity {
    public static PhotoEditor instance = null;
    public static boolean debugMode = false;
    private static String quickBarLocationKey = "QuickBar_Location";
    public static boolean smoothEnabled = true;
    private ViewGroup contentLayout;
    public Button menuButton;
    public ImageButton undoButton;
    public ImageButton redoButton;
    public ImageButton toolButton;
    private ViewGroup toolbarLayout;
    private ViewGroup optionLayout;
    public boolean isDirty = false;

    Bitmap photoBitmap = null;
    private Bitmap backupBitmap = null;
    private boolean autoShare = true;
    private String comment = "";

    public int currentMode = 1;
    public float[] cornerPoints = new float[8];

    private Button activeButton = null;

    EditorView editorView = null;
    private ImageView hintImage = null;

    //------------------------------------------------------------------------------------------------------------------
    // Edit state entry
    final class EditState {
        public int index;
        public String label;
        public String path;
        public Bitmap thumbnail;
    }

    // Output file name for saving
    private String outputFileName = null;
    
    //------------------------------------------------------------------------------------------------------------------
    // Crop a bitmap to the given rect
    public static Bitmap getCropBitmap(Bitmap originBMP, Rect rcSrc) {
        Bitmap rstBitmap = null;

        try {
            int rstW = rcSrc.width();
            int rstH = rcSrc.height();
            // A width or height of zero or less makes createBitmap throw. That and out-of-memory
            // are caught, and the method then returns null, so callers must check the result.
            rstBitmap = Bitmap.createBitmap(rstW, rstH, originBMP.getConfig());
            Canvas canvas = new Canvas(rstBitmap);
            Rect rcDest = new Rect(0, 0, rstW, rstH);
            Paint paint = null;

            // Source and destination are the same size, so this is a 1:1 copy of the rect; the
            // null paint draws without filtering.
            canvas.drawBitmap(originBMP, rcSrc, rcDest, paint);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rstBitmap;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Process eye skew operation.
    public final void processSkewEyes(Rect eyeRect_1, Rect eyeRect_2, int progress) {
        Log.d("PhotoEditor", "# processSkewEyes... ");
        // Either rect may be null. The task starts only if at least one is set, and only non-null
        // rects are processed.
        if (eyeRect_1 == null && eyeRect_2 == null)
            Toast.makeText(PhotoEditor.instance, "Touch to select eyes and try again!", Toast.LENGTH_LONG).show();
        else
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // success stays false if any native step throws. The UI then shows the error
                    // toast and leaves the dirty flag and undo button unchanged.
                    boolean success = false;
                    try {
                        int scale = smoothEnabled ? 1 : 0;
                        // Maps the slider linearly onto strength: progress 20 gives 4.5 and 10
                        // gives 2.25. scale is 1 when smoothing is on and 0 otherwise.
                        float smooth = (float) ((progress/20.f)*4.5f);
                        if (eyeRect_1 != null)
                            nativeSkewEye(eyeRect_1, smooth, scale);
                        if (eyeRect_2 != null)
                            nativeSkewEye(eyeRect_2, smooth, scale);

                        // native ==> java
                        pullPixelsFromNative(2);
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return success;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before doInBackground starts, so the loading dialog is
                    // up for the whole native call.
                    showLoadingDialog();
                }

                @Override
                protected void onPostExecute(Object result) {
                    // doInBackground always returns a Boolean, so this cast and the unboxing below
                    // never see null.
                    Boolean success = (Boolean) result;
                    super.onPostExecute(success);
                    hideLoadingDialog();
                    if (success) {
                        editorView.resetFaceTool();
                        isDirty = true;
                        undoButton.setBackgroundResource(R.drawable.btn_undo_state);
                    }
                    else
                        Toast.makeText(PhotoEditor.instance, "Error occurred! ", Toast.LENGTH_LONG).show();
                }
            }.execute();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Process Breast skew operation.
    public final void processSkewBreast(Rect faceRect_L, Rect faceRect_R) {
        Log.d("PhotoEditor", "# processSkewBreast... ");
        if (faceRect_L == null && faceRect_R == null)
            Toast.makeText(PhotoEditor.instance, "Touch to select breasts and try again!", Toast.LENGTH_LONG).show();
        else
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return false;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog();
                }

                @Override
                protected void onPostExecute(Object result) {
                    Boolean success = (Boolean) result;
                    super.onPostExecute(success);
                    hideLoadingDialog();
                    if (success) {
                        editorView.resetFaceTool();
                        isDirty = true;
                        undoButton.setBackgroundResource(R.drawable.btn_undo_state);
                    }
                    else
                        Toast.makeText(PhotoEditor.instance, "Error occurred! ", Toast.LENGTH_LONG).show();
                }
            }.execute();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Process Face skew operation.
    public final void processSkewFace(Rect faceRect_L, Rect faceRect_R, int progress) {
        Log.d("PhotoEditor", "# processSkewFace... ");
        if (faceRect_L == null && faceRect_R == null)
            Toast.makeText(PhotoEditor.instance, "No range selected!", Toast.LENGTH_LONG).show();
        else
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // success stays false if any step throws, and the error toast is shown instead
                    // of marking the photo dirty.
                    boolean success = false;
                    try {
                        int scale = smoothEnabled ? 1 : 0;
                        // Same mapping with a factor of 8: progress 20 gives 8 and 10 gives 4. The
                        // left rect is passed with 1 and the right with 0.
                        float smooth = (float) ((progress/20.f)*8.f);
                        if (faceRect_L != null)
                            skewSlim(faceRect_L, 1, smooth, scale);

                        if (faceRect_R != null)
                            skewSlim(faceRect_R, 0, smooth, scale);

                        // native ==> java
                        pullPixelsFromNative(2);
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return success;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog();
                }

                @Override
                protected void onPostExecute(Object result) {
                    Boolean success = (Boolean) result;
                    super.onPostExecute(success);
                    hideLoadingDialog();
                    if (success) {
                        editorView.resetFaceTool();
                        undoButton.setBackgroundResource(R.drawable.btn_undo_state);
                        isDirty = true;
                    }
                    else
                        Toast.makeText(PhotoEditor.instance, "Error occurred! ", Toast.LENGTH_LONG).show();
                }
            }.execute();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Apply snow effect bitmap
    public static Bitmap applySnowEffect(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // One int per pixel is held at once, on top of both bitmaps. A 4000 x 3000 photo needs 12
        // million ints, about 48 MB.
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        Random generator = new Random();
        for (int y=0; y<height; ++y) {
            for (int x=0; x<width; ++x) {
                int index = y*width + x;
                int red = Color.red(pixels[index]);
                int green = Color.green(pixels[index]);
                int blue = Color.blue(pixels[index]);
                // nextInt(255) gives a threshold from 0 to 254. A pixel turns white only when all
                // three channels exceed it, so brighter pixels are hit more often. For a pixel of
                // (200, 180, 220) the dimmest channel is 180, so 180 of the 255 thresholds pass,
                // about 71 percent. A channel of 0 never passes, so pure black is never changed.
                int randColor = generator.nextInt(255);
                if (red > randColor && green > randColor && blue > randColor) {
                    pixels[index] = Color.rgb(255, 255, 255);
                }
            }
        }
        // The result is RGB_565, so any alpha in the source pixels is dropped and colors are
        // reduced to 16 bits per pixel.
        Bitmap returnBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        returnBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return returnBmp;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Show confirm reload dialog
    public final void confirmReload() {

        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(false);
        ImageView iv = (ImageView) dialog.findViewById(R.id.ivIcon);
        iv.setImageResource(R.drawable.ic_restore);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Reload?");

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(" Are your sure to reload photo editor? ");

        Button btn = null;

        btn = (Button) dialog.findViewById(R.id.btClose);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn = (Button) dialog.findViewById(R.id.btOK);
        btn.setText("Yes");
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // reset QuickBar location
                PrefSave.setStr(quickBarLocationKey, "");
                pullPixelsFromNative(0);
                NativeFunc.resetEditor();
                editorView.invalidate();

                Toast.makeText(PhotoEditor.instance, "Reload done", Toast.LENGTH_LONG).show();
            }
        });

        btn = (Button) dialog.findViewById(R.id.btNo);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn = (Button) dialog.findViewById(R.id.btCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Show save-as dialog
    public final void showSaveDialog(final int saveMode) {

        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.saveas_dialog);
        dialog.setCanceledOnTouchOutside(false);

        // DLG buttons
        final Button saveButton = (Button) dialog.findViewById(R.id.btSave);
        final ViewGroup shareLayout = (ViewGroup) dialog.findViewById(R.id.shareLayout);
        // Sharing is offered only when a name already exists and there are no edits since. The
        // share buttons send the file at filePath, not the bitmap in memory.
        shareLayout.setVisibility(isDirty || (outputFileName == null) ? View.GONE : View.VISIBLE);

        final boolean newTemp = (outputFileName == null);
        // A name is generated only when none exists. The pattern is "Photo_" plus two-digit year,
        // month, day, hour on a 12-hour clock, minute and second, with ".png" added as quoted
        // literal text.
        if (newTemp)
            outputFileName = ("Photo_" + (new SimpleDateFormat("yyMMddhhmmss'.png'").format(new Date())));
        // filePath is fixed from the name at the moment the dialog opens. A name typed or saved
        // later does not change the path the Facebook, G+ and Instagram buttons send; only the
        // last share button reads outputFileName.
        final String filePath = AppMain.appFolderPath + outputFileName;

        final EditText fileNameField = (EditText) dialog.findViewById(R.id.etFName);
        fileNameField.setText(outputFileName);

        final CheckBox galleryCheck = (CheckBox) dialog.findViewById(R.id.cbGallery);

        final Spinner fileTypeSpinner = (Spinner) dialog.findViewById(R.id.spFType);

        final Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.spQuality);

        // Init default to PNG
        fileTypeSpinner.setSelection(1);
        fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    int fileType = fileTypeSpinner.getSelectedItemPosition();
                    String ext = (fileType == 0) ? ".jpg" : ".png";
                    String name = fileNameField.getText().toString().trim();
                    int index = name.length();

                    // The do/while(false) is a block that break can leave; it runs exactly once.
                    do {
                        // An empty field is refilled with the current output name instead of
                        // getting a bare extension.
                        if (index <= 0) {
                            fileNameField.setText(outputFileName);
                            break;
                        }
                        
                        String outputName;
                        // Only the text after the last dot is replaced, and only when that dot is
                        // not the first character. "photo.v2.png" becomes "photo.v2.jpg", while
                        // ".png" becomes ".png.jpg".
                        index = name.lastIndexOf('.');
                        if (index > 0)
                            outputName = name.substring(0, index);
                        else
                            outputName = name;

                        fileNameField.setText(outputName + ext);
                    } while (false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        
        Button btn = null;

        btn = (Button) dialog.findViewById(R.id.btClose);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                String saveText = saveButton.getText().toString();
                // If this dialog generated the name and the save button does not read exactly
                // "Saved", the name is cleared. The next dialog then generates a new one and keeps
                // sharing hidden.
                if (newTemp && !saveText.equals("Saved"))
                    outputFileName = null;
            }
        });

        btn = (Button) dialog.findViewById(R.id.btCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // In save mode 1, Cancel finishes the activity without saving. Other modes only
                // close the dialog and apply the same name rule as Close.
                if (saveMode == 1) {
                    PhotoEditor.this.finish();
                } else {
                    String saveText = saveButton.getText().toString();
                    if (newTemp && !saveText.equals("Saved"))
                        outputFileName = null;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String name = fileNameField.getText().toString().trim();
                    if (name.length() <= 0) {
                        Toast.makeText(PhotoEditor.instance, "Invalid file name!", Toast.LENGTH_LONG).show();
                    } else {
                        // The trimmed name is stored before saveImage runs, so later dialogs and
                        // the last share button use it whatever the save does.
                        outputFileName = name;
                        int fileType = fileTypeSpinner.getSelectedItemPosition();
                        int prgQuality = qualitySpinner.getSelectedItemPosition();
                        boolean showInGallery = galleryCheck.isChecked();
                        saveImage(saveMode, fileType, prgQuality, showInGallery, saveButton);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The share layout is handed to the save button
        saveButton.setTag(shareLayout);
        final EditText commentField = (EditText) dialog.findViewById(R.id.etComment);
        commentField.setText(comment);
        Button fbBtn = (Button) dialog.findViewById(R.id.btFacebook);
        fbBtn.setVisibility(View.VISIBLE);
        fbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet())
                    Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    try {
                        comment = commentField.getText().toString();
                        // An empty comment is replaced by the default text. The result stays in
                        // the field, so the next save dialog starts with it.
                        comment = (comment.length() > 0) ? comment : "PhotoME - Photo Editor Pro!";
                        if (FbMgr.isSignedIn())
                            FbMgr.postPhotoToWall(filePath, comment);
                        else
                        {
                            // When not signed in, this tap only starts sign-in and posts nothing;
                            // autoShare is cleared first.
                            autoShare = false;
                            FbMgr.signIn();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button gPlusBtn = (Button) dialog.findViewById(R.id.btGPlus);
        gPlusBtn.setVisibility(View.VISIBLE);
        gPlusBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet())
                    Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    try {
                        comment = commentField.getText().toString();
                        comment = (comment.length() > 0) ? comment : "PhotoME - Photo Editor Pro!";
                        if (GPlusMgr.isSignedIn())
                            GPlusMgr.sharePhotoOnWall(filePath, comment);
                        else
                        {
                            // As with Facebook, this tap only starts authorization when not signed
                            // in, and shares nothing.
                            autoShare = false;
                            GPlusMgr.startAuthor();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button InstaBtn = (Button) dialog.findViewById(R.id.btInsta);
        InstaBtn.setVisibility(View.VISIBLE);
        InstaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet())
                    Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    SysHelper.shareToInstagram(PhotoEditor.instance, filePath);
                }
            }
        });

        Button MoreBtn = (Button) dialog.findViewById(R.id.btShmore);
        MoreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SysHelper.sharePhotoChooser(PhotoEditor.instance, outputFileName);
            }
        });

        {
            // The dialog is pinned to the left with a 10 dp gap and made 20 dp narrower than the
            // screen, so the gap is equal on both sides. At 3 px per dp on a 1080 px screen that
            // is x = 30 and width 1020.
            int marginLR = SysHelper.dp2Px(10);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.LEFT;
            params.x = marginLR;
            params.width = AppMain.screenWidth - marginLR * 2;

            dialog.getWindow().setAttributes(params);
        }

        dialog.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Show quick tool dialog: Heal options
    protected final void showQuickHealDialog() {
        try {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.quick_heal_dialog);
            // Touching outside dismisses the dialog like Cancel. Settings change only on OK.
            dlg.setCanceledOnTouchOutside(true);

            // set up init data
            final QuickHeal quickAction = editorView.getQuickAction().getQuickHeal();

            final int initHeal = quickAction.getBrushSize();
            final int initHardness = quickAction.getHardness();
            final int initHealType = quickAction.getHealType();

            // preview view
            final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
            preview.setBrush(initHeal, -1);
            preview.setHardness(initHardness);

            LinearLayout.LayoutParams pramsFF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            LinearLayout pv = (LinearLayout) dlg.findViewById(R.id.vPreview);
            pv.addView(preview, pramsFF);

            // Brush cursor view
            final CheckBox cursorCheck = (CheckBox) dlg.findViewById(R.id.cbCursor);
            cursorCheck.setChecked(quickAction.hasBrushCursor());

            // Heal Mode spinner
            final Spinner modeSpinner = (Spinner) dlg.findViewById(R.id.spMode);
            // The spinner position is used as the heal type both here and on OK, so the list order
            // must match the type values.
            modeSpinner.setSelection(initHealType);

            // Heal size and hardness seek bars
            final SeekBar healSeek = (SeekBar) dlg.findViewById(R.id.sbHeal);
            final SeekBar hardnessSeek = (SeekBar) dlg.findViewById(R.id.sbHardness);

            healSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int heal = Math.max(healSeek.getProgress(), 50);
                        int hardness = Math.max(hardnessSeek.getProgress(), 10);
                        preview.setBrush(heal, -1);
                        preview.setHardness(hardness);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // setProgress comes after the listener is set. The change is not from the user, so the
            // listener skips it and the preview keeps the values set above.
            healSeek.setProgress(initHeal);

            hardnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int heal = Math.max(healSeek.getProgress(), 30);
                        int hardness = Math.max(hardnessSeek.getProgress(), 5);
                        preview.setBrush(heal, -1);
                        preview.setHardness(hardness);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            hardnessSeek.setProgress(initHardness);

            // cancel button
            Button btn = (Button) dlg.findViewById(R.id.btCancel);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            // OK button
            btn = (Button) dlg.findViewById(R.id.btOK);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    // Values below the floors are raised: a size bar at 20 applies 50, and a
                    // hardness bar at 3 applies 10. The size bar's preview uses the same floors.
                    int heal = Math.max(healSeek.getProgress(), 50);
                    int hardness = Math.max(hardnessSeek.getProgress(), 10);

                    quickAction.setBrushSize(heal);
                    quickAction.setHardness(hardness);
                    quickAction.setBrushCursorEnabled(cursorCheck.isChecked());
                    quickAction.setHealType(modeSpinner.getSelectedItemPosition());
                }
            });

            dlg.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Show quick tool dialog: Eraser options
    protected final void showQuickEraserDialog() {
        try {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.quick_eraser_dialog);
            // Touching outside dismisses without applying anything; only OK writes the brush
            // settings.
            dlg.setCanceledOnTouchOutside(true);

            // set up init data
            final QuickMask quickAction = editorView.getQuickAction().getQuickMask();

            // Width and feather are truncated to whole numbers for the seek bars, e.g. 12.7
            // becomes 12. Pressing OK without moving a bar writes the whole value back.
            final int initWidth = (int) quickAction.getBrushWidth();
            final int initFeather = (int) quickAction.getFeather();

            // preview view
            final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
            preview.setBrush(initWidth, initFeather);

            LinearLayout.LayoutParams pramsFF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            LinearLayout pv = (LinearLayout) dlg.findViewById(R.id.vPreview);
            pv.addView(preview, pramsFF);

            // Brush cursor view
            final CheckBox cursorCheck = (CheckBox) dlg.findViewById(R.id.cbCursor);
            cursorCheck.setChecked(quickAction.hasBrushCursor());

            // Eraser width and feather seek bars
            final SeekBar eraserSeek = (SeekBar) dlg.findViewById(R.id.sbEraser);
            final SeekBar featherSeek = (SeekBar) dlg.findViewById(R.id.sbFeather);

            eraserSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int width = Math.max(eraserSeek.getProgress(), 5);
                        int feather = featherSeek.getProgress();
                        preview.setBrush(width, feather);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            eraserSeek.setProgress(initWidth);

            featherSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int width = Math.max(eraserSeek.getProgress(), 5);
                        int feather = featherSeek.getProgress();
                        preview.setBrush(width, feather);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            featherSeek.setProgress(initFeather);


            // cancel button
            Button btn = (Button) dlg.findViewById(R.id.btCancel);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            // OK button
            btn = (Button) dlg.findViewById(R.id.btOK);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();

                    // Width is raised to at least 5, here and in the preview. Feather is used as
                    // the bar gives it, 0 included.
                    int width = Math.max(eraserSeek.getProgress(), 5);
                    int feather = featherSeek.getProgress();

                    quickAction.setBrushParams(width, feather);
                    quickAction.setBrushCursorEnabled(cursorCheck.isChecked());
                }
            });

            dlg.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
