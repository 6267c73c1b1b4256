/*
 * An activity where the user picks text, color, font, shadow and a background box, then returns
 * them to the caller. onCreate reads the starting values from the intent, keeps the layout hidden
 * and loads font names and box bitmaps on a background task behind a progress dialog. When loading
 * ends, initViews and initBoxes build the controls on the UI thread. The controls write the shared
 * fields text, textColor, fontIndex and selectedBoxIndex, and each change redraws the preview
 * through updatePreview. Done packs those fields as string extras into the result intent.
 * onDestroy recycles the box bitmaps.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;

import java.util.ArrayList;
import java.util.List;

public class TextAdder extends Activity
{
    /**
     * Static pointer to the live activity; showProgress and onResume use it as the context, and
     * onDestroy clears it only if it still points at this activity.
     */
    public static TextAdder instance = null;

    public ViewGroup mainLayout;
    private TextView previewView;
    private EditText textInput;
    private CheckBox shadowCheck;
    public ViewGroup boxLayout;
    /**
     * Index 0 is always the "NONE" entry. boxBitmaps, the button tags and selectedBoxIndex all use
     * the same indexes.
     */
    public List<String> boxFiles = new ArrayList<String>();
    /**
     * Font file names from assets/fonts with the last four characters cut off; createTypeface and
     * getFontFileName add ".ttf" back.
     */
    public List<String> fontNames = new ArrayList<String>();

    public String decoMode = "Edit";
    public Bitmap[] boxBitmaps;
    public ImageButton selectedBoxButton = null;
    public int selectedBoxIndex = 0;
    public String text = null;
    /**
     * -1 means no font has been picked. createTypeface then falls back to the default typeface,
     * and getFontFileName returns "Advert.ttf".
     */
    public int fontIndex = -1;
    public int textColor = 0xFF000000;

    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.text_adder);
        instance = this;

        mainLayout = (ViewGroup)findViewById(R.id.mainLayout);
        // Hidden until initViews runs after the assets load, so controls that depend on fontNames
        // and boxBitmaps cannot be used early.
        mainLayout.setVisibility(View.GONE);

        try
        {
            Bundle bundle = this.getIntent().getExtras();
            decoMode = (String)bundle.get("DecoMode");
            if (decoMode != null && decoMode.equals("Edit"))
            {
                text = (String)bundle.get("DecoText");
                // The color travels as a decimal string, matching String.valueOf(textColor) in the
                // Done handler.
                textColor = Integer.parseInt((String)bundle.get("TextColor"));
            }

            // 创建异步任务
            Log.d("TextAdder", "## doLoadAssetFiles() ...");
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected final Boolean doInBackground(Void... params)
                {
                    return loadAssets();
                }

                @Override
                protected final void onPostExecute(Boolean result)
                {
                    // This runs on the UI thread after loadAssets, so the view setup here can use
                    // fontNames, boxFiles and boxBitmaps. A failed load is told, and whatever
                    // loaded is still offered.
                    hideProgress();
                    if (!result)
                        Toast.makeText(TextAdder.this, "Error occurred!", Toast.LENGTH_LONG).show();
                    initViews();
                    initBoxes();

                    if ("Edit".equals(decoMode))
                        updatePreview();
                }

                @Override
                protected final void onPreExecute()
                {
                    showProgress();
                }

                private Boolean loadAssets()
                {
                    try
                    {
                        // 取字体列表
                        String[] fileNames = getAssets().list("fonts");
                        for (int i = 0; i < fileNames.length; i++)
                            fontNames.add(fileNames[i].substring(0, fileNames[i].length() - 4));

                        // 取箱子列表
                        boxFiles.add("NONE");
                        ResMgr.getFolderFiles("text_picsays", boxFiles);
                        boxBitmaps = new Bitmap[boxFiles.size()];

                        for (int i = 1; i < boxFiles.size(); i++)
                            boxBitmaps[i] = ResMgr.getBitmapPath(boxFiles.get(i), 4);
                        // Slot 0 is set to null on purpose because "NONE" has no image; initBoxes
                        // shows a drawable resource for it instead.
                        boxBitmaps[0] = null;

                        return true;
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return false;
                }
            }.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }// end onCreate

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        hideProgress();
        // A newer TextAdder may already have replaced instance, and its pointer must not be
        // cleared.
        if (instance == this)
            instance = null;

        try
        {
            // Loops over boxFiles.size() because boxBitmaps was sized from that list, so the two
            // lengths match.
            for (int i = 0; i < boxFiles.size(); i++)
            {
                // 第一个箱子("NONE")没有位图
                if (boxBitmaps[i] != null)
                    boxBitmaps[i].recycle();
                boxBitmaps[i] = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void initViews()
    {
        mainLayout.setVisibility(View.VISIBLE);
        previewView = (TextView)findViewById(R.id.tvPreview);
        shadowCheck = (CheckBox)findViewById(R.id.cbShadow);

        // Text Input
        textInput = (EditText)findViewById(R.id.etText);
        textInput.addTextChangedListener(new TextWatcher()
        {
            public final void afterTextChanged(Editable s)
            {
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public final void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                String newText = s.toString();

                // Blank input and unchanged text are skipped. Clearing the field keeps the last
                // non-blank text, which is what Done returns.
                if (newText.trim().length() > 0 && !newText.equals(text))
                {
                    text = newText;
                    updatePreview();
                }
            }
        });
        // This fires onTextChanged, but the new text equals text, so the preview is not redrawn
        // twice. If text is null the field is shown empty and is also skipped as blank.
        textInput.setText(text);

        // Color Table
        ColorView view = new ColorView(TextAdder.this, 0xFF000000);
        view.setOnColorSelectedListener(new ColorView.OnColorSelectedListener()
        {
            public final void onColorSelected(int selectedColor)
            {
                // Stored as a full ARGB int; Done sends it as a decimal string.
                textColor = selectedColor;
                updatePreview();
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup)findViewById(R.id.vColor)).addView(view, params);

        // Back
        ((ViewGroup)findViewById(R.id.vBack)).setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                finish();
            }
        });

        // Done
        Button btDone = (Button)findViewById(R.id.btDone);
        btDone.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                try
                {
                    // With nothing ever typed, the result carries the fallback text.
                    if (text == null)
                        text = "PhotoME";

                    Intent retData = new Intent();
                    retData.putExtra("DecoMode", decoMode);
                    retData.putExtra("DecoText", text);
                    retData.putExtra("FontName", getFontFileName());
                    retData.putExtra("TextColor", String.valueOf(textColor));
                    // selectedBoxIndex starts at 0, so with no box clicked the result carries
                    // "NONE".
                    retData.putExtra("BoxFile", boxFiles.get(selectedBoxIndex));
                    if (shadowCheck.isChecked())
                        retData.putExtra("TextShadow", "1");
                    else
                        retData.putExtra("TextShadow", "0");

                    TextAdder.this.setResult(Activity.RESULT_OK, retData);
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Font
        final Spinner spinner = (Spinner)findViewById(R.id.spFont);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < fontNames.size(); i++)
            adapter.add(fontNames.get(i));

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // The position indexes fontNames directly because the adapter was filled in the
                // same order.
                fontIndex = spinner.getSelectedItemPosition();
                updatePreview();
                TextView spText = (TextView)spinner.getSelectedView();
                if (spText != null)
                {
                    spText.setTextColor(Color.BLUE);
                }
            }

            public final void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // getSelectedView can be null before the spinner is laid out, hence the check. The
        // listener above colors the view again on each selection.
        TextView spText = (TextView)spinner.getSelectedView();
        if (spText != null)
        {
            spText.setTextColor(Color.BLUE);
        }
    }

    public final void initBoxes()
    {
        boxLayout = (ViewGroup)findViewById(R.id.boxLayout);

        try
        {
            // Each thumbnail is 60 by 40 dp with a 5 px left margin; all buttons share one
            // LayoutParams object.
            int w = SysHelper.dp2Px(60);
            int h = SysHelper.dp2Px(40);

            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    w, h);
            layParams.setMargins(5, 0, 0, 0);

            for (int i = 0; i < boxFiles.size(); i++)
            {
                ImageButton imgBtn = new ImageButton(this);
                imgBtn.setLayoutParams(layParams);
                // The tag holds the button's index into boxFiles and boxBitmaps; the click handler
                // reads it back as an Integer.
                imgBtn.setTag(i);
                imgBtn.setScaleType(ImageView.ScaleType.FIT_XY);

                if (boxFiles.get(i).equals("NONE"))
                {
                    imgBtn.setImageResource(R.drawable.image_none);
                }
                else
                {
                    imgBtn.setImageBitmap(boxBitmaps[i]);
                }

                imgBtn.setBackgroundResource(R.drawable.btn_light);
                imgBtn.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(View btn)
                    {
                        // Only one button is highlighted at a time: the previous one gets its
                        // light background back before the new one turns active.
                        if (selectedBoxButton != null)
                            selectedBoxButton.setBackgroundResource(R.drawable.btn_light);
                        selectedBoxButton = (ImageButton)btn;
                        selectedBoxButton.setBackgroundResource(R.drawable.btn_active);
                        selectedBoxIndex = (Integer)btn.getTag();

                        // The preview shows the chosen box behind the text; index 0 ("NONE")
                        // passes a null bitmap.
                        previewView.setBackgroundDrawable(new BitmapDrawable(boxBitmaps[selectedBoxIndex]));
                    }
                });

                boxLayout.addView(imgBtn);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AdsMgr.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ViewGroup adsLay = ((ViewGroup)findViewById(R.id.adsLayout));
        // Ads are attached again on each resume; onPause tells AdsMgr the activity is paused.
        AdsMgr.showAdsBanner(instance, adsLay);
        AdsMgr.showAdsInsters(instance);
    }

    public final void updatePreview()
    {
        // With no text yet, the preview keeps what it shows, and only the font and color change.
        if (text != null)
        {
            previewView.setText(text);
        }

        previewView.setTypeface(createTypeface());
        previewView.setTextColor(textColor);
    }

    private Typeface createTypeface()
    {
        Typeface typeface;
        try
        {
            AssetManager amgr = getAssets();
            // With fontIndex -1 or any out-of-range index, fontNames.get throws. The catch then
            // uses the default typeface, so the preview still draws.
            typeface = Typeface.createFromAsset(amgr, "fonts/"
                    + this.fontNames.get(fontIndex) + ".ttf");
        }
        catch (Exception e)
        {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        return typeface;
    }

    public final String getFontFileName()
    {
        // Returns the name with ".ttf" added back, for example "Bold.ttf"; this file name is what
        // the caller receives as FontName.
        if (fontIndex >= 0 && fontIndex < fontNames.size())
            return (fontNames.get(fontIndex) + ".ttf");
        else
            return "Advert.ttf";
    }

    public final void showProgress()
    {
        // Dismisses any dialog that is still showing, so repeated calls never stack two spinners.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        dialog = new Dialog(TextAdder.instance, R.style.dialog_style);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(new ProgressBar(TextAdder.instance), params);
        // The user can dismiss the spinner by cancelling; this does not stop the loading task.
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void hideProgress()
    {
        // Safe to call when no dialog exists; onPostExecute and onDestroy both rely on this.
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }
}
