package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;

/**
 * Editor activity. The static instance is what the dialogs and dp2Px use for their context, so it
 * must be set before any of them runs.
 */
public class PhotoEditor extends Activity
{
	// Variables ......................................
	public static PhotoEditor instance = null;
	public static boolean debugMode = false;
	
	private static String quickBarLocationKey = "QuickBar_Location";
	private ViewGroup rootView;
	
	public Button toolButton;
	
	public ImageButton undoButton;
	public ImageButton redoButton;
	public ImageButton brushButton2;
	
	private ViewGroup cmdBar;
	private ViewGroup effectPanel;
	private ViewGroup decoLayout;
	private ViewGroup borderLayout;
	
	public boolean isDirty = false;
	private boolean autoShare = true;
	private String comment = "";
	
	public int currentMode = 1;
	/**
	 * Four corners stored as x,y pairs, eight floats in all.
	 */
	public float[] cornerPoints = new float[] { 0,0, 0,0, 0,0, 0,0 };

	private Button activeButton = null;
	private PhotoView photoView = null;
	EditorView editorView = null;
	private int brushColor = Color.WHITE;
	
	private Dialog dialog = null;
	private ProgressDialog progressDialog = null;
	
	// ============================================= UI =============================================
	

	protected final void showQuickEffectDialog() {
		try {
			// Any failure while building the dialog is only logged, and the dialog is then not
			// shown.
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.quick_effect_dialog);
			dialog.setCanceledOnTouchOutside(true);

			final QuickMask quickTool = editorView.getQuickAction().getMaskEraseTool();
			int brushSize = (int) quickTool.getBrushWidth();
			int blur = (int) quickTool.getFeather();

			final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
			preview.setBrush(brushSize, blur);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout vPreview = (LinearLayout) dialog.findViewById(R.id.vPreview);
			vPreview.addView(preview, lp);

			final CheckBox cbCursor = (CheckBox) dialog.findViewById(R.id.cbCursor);
			cbCursor.setChecked(quickTool.hasBrushCursor());

			final SeekBar sbMask = (SeekBar) dialog.findViewById(R.id.sbMask);
			final SeekBar sbFeather = (SeekBar) dialog.findViewById(R.id.sbFeather);
			
			sbMask.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Calls to setProgress from code arrive with fromUser false and leave the
					// preview as it is. The preview keeps the size and feather set at creation.
					if (!fromUser) return;
					// Both bars are read, not just the one that moved, so the preview always shows
					// the current size and feather together.
					int brushSize = sbMask.getProgress();
					// Brush size has a floor of 5. The same floor is applied on OK, so the preview
					// matches what gets stored.
					if (brushSize < 5) brushSize = 5;
					
					int feather = sbFeather.getProgress();
					preview.setBrush(brushSize, feather);
				}
			});
			// The listener is already attached here, but the fromUser guard stops this initial
			// value from being echoed into the preview.
			sbMask.setProgress(brushSize);
			
			sbFeather.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					int brushSize = sbMask.getProgress();
					if (brushSize < 5) brushSize = 5;
					
					int feather = sbFeather.getProgress();
					preview.setBrush(brushSize, feather);
				}
			});
			sbFeather.setProgress(blur);
		
			Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{ dialog.dismiss();	}
			});
			
			Button btOK = (Button) dialog.findViewById(R.id.btOK);
			btOK.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{ 
					// The bars keep their values after dismiss, so reading them afterwards still
					// works.
					dialog.dismiss();
					
					int brushSize = sbMask.getProgress();
					if (brushSize < 5) brushSize = 5;
					int feather = sbFeather.getProgress();
					quickTool.setBrushParams(brushSize, feather);
					quickTool.setBrushCursorEnabled(cbCursor.isChecked());
				}
			});
			
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected final void showQuickBrushDialog() {
		try {
			final Dialog dialog = new Dialog(PhotoEditor.this, R.style.dialog_style);
			dialog.setContentView(R.layout.quick_brush_dialog);
			dialog.setCanceledOnTouchOutside(true);

			final QuickBrush quickTool = editorView.getQuickAction().getBrushTool();
			int brushSize = (int) quickTool.getStrokeWidth();
			int blur = quickTool.getBlurPercent();

			final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
			preview.setMode(2);
			preview.setBrush(brushSize, blur);
			preview.setColor(brushColor);
			// A colour picked here only changes the preview. It reaches the brush tool only on OK,
			// and Cancel discards it.
			preview.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ColorPicker.OnColorChangedListener l = new ColorPicker.OnColorChangedListener() {
						@Override public void onColorChanged(int color) { preview.setColor(color); }
					};
					new ColorPicker(PhotoEditor.instance, l).showDialog(preview.getColor());
				}
			});

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout vPreview = (LinearLayout) dialog.findViewById(R.id.vPreview);
			vPreview.addView(preview, lp);

			final CheckBox cbCursor = (CheckBox) dialog.findViewById(R.id.cbCursor);
			cbCursor.setChecked(quickTool.hasCursor());

			final SeekBar sbBrush = (SeekBar) dialog.findViewById(R.id.sbBrush);
			final SeekBar sbFeather = (SeekBar) dialog.findViewById(R.id.sbFeather);
			final SeekBar sbOpacity = (SeekBar) dialog.findViewById(R.id.sbOpacity);
			
			sbBrush.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					int brushSize = sbBrush.getProgress();
					if (brushSize < 5) brushSize = 5;
					
					int feather = sbFeather.getProgress();
					preview.setBrush(brushSize, feather);
				}
			});
			sbBrush.setProgress(brushSize);
			
			sbFeather.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					int brushSize = sbBrush.getProgress();
					if (brushSize < 5) brushSize = 5;
					
					int feather = sbFeather.getProgress();
					preview.setBrush(brushSize, feather);
				}
			});
			sbFeather.setProgress(blur);
			
			sbOpacity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					preview.setOpacity(seekBar.getProgress());
				}
			});
			// The opacity bar starts from the preview's own opacity, not from the brush tool.
			sbOpacity.setProgress(preview.getOpacity());
			
			Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{ dialog.dismiss();	}
			});
			
			Button btOK = (Button) dialog.findViewById(R.id.btOK);
			btOK.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{ 
					dialog.dismiss();

					int brushSize = sbBrush.getProgress();
					if (brushSize < 5) brushSize = 5;
					int feather = sbFeather.getProgress();
					quickTool.setBrushSize(brushSize, feather);
					quickTool.setCursorVisible(cbCursor.isChecked());
					quickTool.setAlpha(sbOpacity.getProgress());
					quickTool.setColor(preview.getColor());
					
					// Keeping the colour lets the next dialog open with it. Using the colour as
					// both multiply and add tints the brush button with it.
					brushColor = preview.getColor();
					brushButton2.setColorFilter(new LightingColorFilter(brushColor, brushColor));
				}
			});
			
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected final void showQuickSelectDialog() {
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.quick_select_dialog);
			dialog.setCanceledOnTouchOutside(true);

			final QuickAction quickTool = editorView.getQuickAction();

			final EditText etFeather = (EditText) dialog.findViewById(R.id.etFeather);
			// The text field and the bar are filled before the listener is attached, so neither
			// overwrites the other here.
			etFeather.setText("" + quickTool.getBlurRadius());

			final CheckBox cbCursor = (CheckBox) dialog.findViewById(R.id.cbCursor);
			cbCursor.setChecked(quickTool.hasCursor());

			final CheckBox cbClipSel = (CheckBox) dialog.findViewById(R.id.cbClipSel);
			cbClipSel.setChecked(quickTool.isSelectionReady());

			final SeekBar sbFeather = (SeekBar) dialog.findViewById(R.id.sbFeather);
			sbFeather.setProgress(quickTool.getBlurRadius());
			sbFeather.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					etFeather.setText("" + seekBar.getProgress());
				}
			});
			
			Button btOK = (Button) dialog.findViewById(R.id.btOK);
			btOK.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{ 
					dialog.dismiss();
					try {
						int blur = AppUtil.parseInt(etFeather.getText().toString());
						// Feather is capped at 20 and has no lower bound. Text that cannot be
						// parsed is caught below, and then no setting changes.
						blur = blur > 20 ? 20 : blur;
						quickTool.setBlurRadius(blur);
						quickTool.setCursorVisible(cbCursor.isChecked());
						quickTool.setSelectionActive(cbClipSel.isChecked());
						
						editorView.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	protected final void showZoomDialog(int x, int y) {
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.zoom_dialog);
			dialog.setCanceledOnTouchOutside(true);
			
			Button btZoom25 = (Button) dialog.findViewById(R.id.btZoom25);
			btZoom25.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					editorView.setZoomPercent(25);
				}
			});
			
			Button btZoom50 = (Button) dialog.findViewById(R.id.btZoom50);
			btZoom50.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					editorView.setZoomPercent(50);
				}
			});
			
			Button btZoom1K = (Button) dialog.findViewById(R.id.btZoom1K);
			btZoom1K.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					editorView.setZoomPercent(100);
				}
			});

			Button btZoom2K = (Button) dialog.findViewById(R.id.btZoom2K);
			btZoom2K.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					editorView.setZoomPercent(200);
				}
			});
			
			final SeekBar sbZoom = (SeekBar) dialog.findViewById(R.id.sbZoomVal);
			sbZoom.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					// The bar maps to zoom at four percent per step, with a floor of step 5. Step
					// 50 gives 200%, and the floor gives 20%.
					int val = seekBar.getProgress() < 5 ? 5 : seekBar.getProgress();
					editorView.setZoomPercent(val * 4);
				}
			});
			// This is the reverse mapping, truncated. A zoom of 150% puts the bar at 37, which
			// would read back as 148% if dragged. Because fromUser is false, this call leaves the
			// zoom unchanged.
			sbZoom.setProgress((int)(editorView.getZoomPercent()/4f));
			
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wmlp = window.getAttributes();
			// With RIGHT gravity, wmlp.x is measured from the right edge of the screen, not the
			// left.
			wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
			wmlp.x = x; //x position
			wmlp.y = y; //y position

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
        }
	}

	protected final void showTipsDialog(String key, final boolean help) {
		Log.d("PhotoEditor", "## showTipsDialog ... ");
		// A stored value of 1 hides this tip for good. Help mode ignores it.
		int hideTip = PrefSave.getInt("Skip_Tip" + key, 0);
		if (!help && hideTip == 1) return;
		
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.photo_tips_dialog);
		final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		final ImageView ivTips = (ImageView) dialog.findViewById(R.id.ivTips);
		final CheckBox cbSkip = (CheckBox) dialog.findViewById(R.id.cbSkipMe);
		if (help) {
			cbSkip.setVisibility(View.VISIBLE);
			// Opening the tip as help clears any earlier "skip" choice for this key.
			PrefSave.setInt("Skip_Tip" + key, 0);
		} else {
			cbSkip.setVisibility(View.VISIBLE);
		}
		
		final String myKey = key;
		// Keys other than these two show the layout's default title and image.
		if (myKey.equals("SkewEyes")) {
			tvTitle.setText("Eyes Enlarger - Tips");
			ivTips.setImageResource(R.drawable.tips_help_eyes);
		} else if (myKey.equals("SkewSlim")) {
			tvTitle.setText("Free Slimming - Tips");
			ivTips.setImageResource(R.drawable.tips_help_thin);
		}
		
		Button btTopX = (Button) dialog.findViewById(R.id.btTopX);
		btTopX.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				// The skip choice is saved only outside help mode, on either close button.
				if (!help && cbSkip.isChecked())
					PrefSave.setInt("Skip_Tip" + myKey, 1);
			}
		});
		
		Button btOK = (Button) dialog.findViewById(R.id.btClose);
		btOK.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				if (!help && cbSkip.isChecked())
					PrefSave.setInt("Skip_Tip" + myKey, 1);
			}
		});
		
		dialog.show();
	}

	
	protected final void showShareAppDialog() {
		Log.d("PhotoEditor", "## showShareAppDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.share_app_dialog);
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { dialog.dismiss(); }
		});
		
		Button btFb = (Button) dialog.findViewById(R.id.btFacebook);
		btFb.setVisibility(View.VISIBLE);
		btFb.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Without internet the dialog stays open so the user can try again. It is
				// dismissed only after a share or sign-in is started.
				if (!SysHelper.hasInternet()) {
					Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				} else {
					if (FbMgr.isSignedIn()) {
						FbMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
					} else {
						// The flag is raised only on the path where sign-in is still needed.
						autoShare = true;
						FbMgr.signIn();
					}
					dialog.dismiss();
				}
			}
		});
		
		Button btGPlus = (Button) dialog.findViewById(R.id.btGPlus);
		btGPlus.setVisibility(View.VISIBLE);
		btGPlus.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				} else {
					if (GPlusMgr.isSignedIn()) {
						GPlusMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
					} else {
						autoShare = true;
						GPlusMgr.startAuthor();
					}
					dialog.dismiss();
				}
			}
		});
		
		dialog.show();
	}
	
	
	public final void handleMotionEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Coordinates are truncated to whole pixels before the hit test.
		editorView.getQuickAction().hitSelection(x, y);
	}
	
	
	public static int dp2Px(final float dp) {
		// Converts dp to pixels against a 160 dpi baseline, truncating the result. For example, 10
		// dp at 480 dpi gives 30 px. This requires instance to be set.
		return (int) (dp * (PhotoEditor.instance.getResources().getDisplayMetrics().densityDpi / 160f));
	}
	
	public final void showLoadingDialog() {
		// The loading dialog is built once and reused. It cannot be cancelled, so every show needs
		// a matching hideLoadingDialog.
		if (dialog == null) {
			dialog = new Dialog(PhotoEditor.instance, R.style.dialog_style);
			dialog.setContentView(R.layout.loading_dialog);
			dialog.setCancelable(false);
		}
		dialog.show();
	}
	
	public final void hideLoadingDialog() {
		if (dialog != null) dialog.dismiss();
	}
	
	public final void showProgressDialog(final String info) {
		// A dialog that is still showing is reused and only its message changes. Otherwise a new
		// one is built.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(info);
		progressDialog.show();
	}
	
	public final void hideProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();
		// Clearing the field makes the next show build a fresh dialog.
		progressDialog = null;
	}
	

	/**
	 * Holds one entry's thumbnail, path, label and index.
	 */
	final class EditState {
		public Bitmap thumbnail;
		public String path;
		public String label;
		public int index;
	}
}
