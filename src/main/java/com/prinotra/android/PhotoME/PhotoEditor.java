/*
 * Runs the editing screen for one photo. It decodes the image off the UI thread, copies its rows
 * into native buffer 0, and keeps a working bitmap, photoBitmap, that the EditorView draws. Bar
 * and menu taps call openTool with a numeric tool ID. That pushes the bitmap into native buffer 1,
 * starts the native editor, and shows the panels and sliders the tool needs. Slider releases and
 * item taps run native or canvas work in AsyncTasks and pull buffer 2 back into photoBitmap;
 * finishEditing keeps the result or, on cancel, pulls buffer 1 back, then ends the native session.
 * A movable quick bar drives the EditorView's QuickAction modes, and the save dialog writes the
 * bitmap and offers sharing through FbMgr, GPlusMgr and SysHelper.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

// Photo editing activity: the thumbnail bar, the tool setup for each editing mode,
// and the commit, cancel and exit handling.
/**
 * Editing screen for one photo. It holds the working bitmap, a backup bitmap and the toolbars that
 * drive the EditorView.
 * Toasts use the static instance as their context, so it must point at a live activity whenever
 * these methods run.
 * Editor activity. The static instance is what the dialogs and dp2Px use for their context, so it
 * must be set before any of them runs.
 */
public class PhotoEditor extends Activity {
	
	final class ItemInfo {
		public int id;
		public String name;
		public String path;
		public Bitmap bitmap;
	}
	
	/**
	 * Set in onCreate right after the layout is inflated. It is used wherever a Context is needed
	 * without one at hand: toasts, dialogs, the views built for the item bars, ColorPicker and
	 * dp2Px. dp2Px dereferences it, so that call throws if onCreate has not run yet.
	 */
	public static PhotoEditor instance = null; 
	
	/**
	 * Mirrors the cbDebug checkbox. Each toggle also passes 1 or 0 to NativeFunc.setDebugMode, so
	 * the Java flag and the native setting change together.
	 */
	static public boolean debugMode = false;
	
	/**
	 * Preference keys that hold a bar position as an x-y-w-h string. onDragTouch writes them on
	 * release with width and height stored as 0, initQuickBar reads them back, and confirmReload
	 * overwrites the quick bar key.
	 */
	static private String quickBarLocationKey = "QuickBar_Location"; 
	static private String quickCmdLocationKey = "QuickCmd_Location";
	
	/**
	 * Static switch toggled by the cbSmooth checkbox. processSkewEyes and processSkewFace read it
	 * and pass it to the native skew calls as smooth 1 or 0.
	 */
	public static boolean smoothEnabled = true; 
	
	
	private ImageButton btnZoomFit;
	private Button btnZoom;  
	private ImageButton btnQuickUndo;
	
	/**
	 * Holds the compare button. openTool hides it and finishEditing shows it again. commitEdit
	 * also stores it as btnQuickUndo's tag, where it serves only as a non-null marker that a quick
	 * undo is available.
	 */
	private ViewGroup compareLayout = null; 
	
	
	private ViewGroup editorLayout = null;
	
	private ViewGroup bottomBar = null;
	
	private ViewGroup makeUpBar = null;
	private ViewGroup imageBar = null;
	
	
	
	private ViewGroup beautyBar = null;
	private ViewGroup effectBar = null;
	private ViewGroup decorateBar = null;	 
	
	private ViewGroup quickBar = null;
	private ViewGroup quickCmdBar = null;
	
	private ViewGroup brushPanel = null;
	private ViewGroup itemsBar = null;
	private ViewGroup sliderBottomLayout = null;
	private ViewGroup brushBottomLayout = null;

	private ViewGroup autoPanel = null;
	
	private ViewGroup adjustBar = null;
	private ViewGroup rotateFlipBar = null;
	
	private TextView sliderLabel1 = null;
	private TextView sliderLabel2 = null;
	private SeekBar topSeekBar = null;
	private SeekBar midSeekBar = null; 
	private SeekBar seekBar = null;
	
	ViewGroup itemsBox = null;	
	private Button btnAspect = null;
	private Button btnCustom = null;
	
	private Button brushSizeButton = null;
	private Button brushButton = null;
	private Button brushColorButton = null;
	
	private Button toolColorButton = null;
	
	private TextView labelOne = null;
	private TextView labelTwo = null;
	
	private EditText inputText = null;
	
	
	public Button toolZoomButton = null;
	public ImageButton undoButton = null;
	public ImageButton redoButton = null;
	public ImageButton restoreButton = null;
	public ImageButton pickColorButton = null;
			
	private ViewGroup cmdBar = null;
	private ViewGroup effectPanel = null;
	private ViewGroup decoLayout = null;
	private ViewGroup borderLayout = null;
		
	
	private String currentPath = null;
	
	/**
	 * Set by a commit in finishEditing, by a successful retouch or skew, and by commitEdit;
	 * cleared after a successful save. The back key uses it to choose between the save prompt and
	 * finishing, and showSaveDialog hides the share buttons while it is set.
	 */
	public boolean isDirty = false;
	
	/**
	 * Working bitmap drawn by editorView. pushPixelsToNative and pullPixelsFromNative copy rows
	 * between it and the native buffers at its own width and height. setBitmap recycles the
	 * previous one before storing a new one.
	 */
	Bitmap photoBitmap = null;
	
	private Bitmap backupBitmap = null;
	
	// share to fb / google plus
	private boolean autoShare = true;
	/**
	 * Text posted with a shared photo. The save dialog's share buttons fill it from the comment
	 * field, falling back to a fixed caption when the field is empty. The auth listeners in
	 * onResume post it with the saved file when a sign-in completes while autoShare is false.
	 */
	private String comment = "";
	
	
	/**
	 * Layout mode from the CoMode intent extra: 1 for PH_PROEDIT or no extra, 2 for PH_SQUARE, 3
	 * for PH_PIPART. setupViews checks for 2 to give the collage area equal top and bottom
	 * margins.
	 */
	public int currentMode = 1;
	/**
	 * Screen corners as four x,y pairs, clockwise from the top-left, filled in onCreate. On a 1080
	 * by 1920 screen they read 0,0 then 1080,0 then 1080,1920 then 0,1920.
	 */
	public float[] cornerPoints = new float[8];
	
	private Button activeButton = null;
	
	private PhotoView photoView = null;
	private List<PhotoView> photoViews = new ArrayList<PhotoView>();
	
	EditorView editorView = null;
	
	private TextView compareLabel = null;
	private ImageView hintImage = null;
	// Result of FaceDetection
	public RectF detectedFaceRect = null;
	
	public boolean faceDetectionDone = false;
	
	
	private ImageView overlayView = null;
	
	private int cropIndex = 0;
	
	/**
	 * The toolbar that is open, or null. Each bar's tag is the bar button that opened it, so
	 * closing code resets that button's background through getTag. A locked bar is recorded here
	 * without being shown, which is how the share callbacks in onResume pick the feature to
	 * unlock.
	 */
	private ViewGroup activeBar = null;
	
	List<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
	
	/**
	 * Floating label placed and faded by showTooltip; its tag is the view it was last anchored to.
	 */
	private TextView toolTipView = null;
	
	/**
	 * -1 as an Android colour int is opaque white; it is the first colour the picker shows.
	 * Passed to the brush tool each time brush or pencil is selected, so whichever of the two is
	 * chosen next uses the current value.
	 */
	private int brushColor = Color.WHITE;
	/**
	 * Skin brush type from 1 to 4, chosen by setSkinBrushType from the tapped item index and
	 * passed on to the skin brush.
	 */
	private int skinBrushType = 1;
	
	/**
	 * Counts acne taps handled by doBrushAcne; setSkinBrushType resets it to 0.
	 */
	private int acneCount = 0;
	
	
	/**
	 * File name under SysHelper.appFolder. It is null until the save dialog opens; that dialog
	 * makes up a default name and clears it again if closed without saving. Share actions build
	 * their path from it, so they send the last saved file.
	 */
	private String outputFileName = null;

	
	/**
	 * Index into decoItems that the shared slider re-applies on release in effect modes. openTool
	 * resets it to 0 and picking a thumbnail updates it.
	 */
	private int lastEffectIndex = -1;
	
	/**
	 * Index into decoItems re-applied by the slider in beauty brush modes. It is -1 until
	 * populateItems preselects item 0 or the user picks one.
	 */
	private int lastBeautyIndex = -1;
	
	private Random random = new Random();
	
	private GestureDetector gestureDetector = null;
	
	/**
	 * Each entry is a {smoothing factor, saturation factor} pair. Level 1 selects {2, 3}.
	 * Pairs that processAutoRetouch passes as its two factor arguments, picked by level.
	 */
	public double[][] retouchFactors = new double[][] {{1, 2}, {2, 3}, {2.5, 4}, {3.5, 5}, {4, 6}};

	/**
	 * Last position computed while dragging a bar. On release onDragTouch stores it under the key
	 * of the bar that was being dragged.
	 */
	private int barX = 0;
	private int barY = 0;
	
	/**
	 * Set when a drag starts on a bar's handle and subtracted from each move position, so the bar
	 * keeps the same place relative to the finger.
	 */
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;

	/**
	 * Which bar a drag is moving. The handles' ACTION_DOWN listeners set them and onDragTouch
	 * clears them on release; while either is true onDragTouch reports the event as handled.
	 */
	private boolean draggingQuickBar = false;
	private boolean draggingQuickCmd = false;
	
					
	/**
	 * onDown returns true so the gesture is claimed from its first event. Single and double taps
	 * are consumed without doing anything, and a long press goes to handleMotionEvent, which
	 * hit-tests the quick selection.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
		
		@Override
	    public boolean onSingleTapUp(MotionEvent event){
			
			return true;
		}
		
		@Override
	    public boolean onDown(MotionEvent event) {
	        return true;
	    }

		@Override
	    public void onLongPress(MotionEvent event) {
			handleMotionEvent(event);
	    }
		
		@Override
	    public boolean onDoubleTap(MotionEvent event) {
	        return true;
	    }
		
	}; 
	
	
	/**
	 * Created on first use by showLoadingDialog and reused afterwards; it cannot be cancelled by
	 * the user.
	 */
	private Dialog loadingDialog = null;
	
	/**
	 * Recreated by showProgressDialog when absent or not showing, and set back to null by
	 * hideProgressDialog.
	 */
	private ProgressDialog progressDialog = null;
	
	
	// Lets the media scanner pick up the file and, if asked, adds it to the gallery when no content URI exists yet
	static void scanMediaFile(PhotoEditor editor, String path, boolean insertToGallery){
		// scanFile only requests a scan and returns; MIME types and callback are null. With
		// insertToGallery set, a gallery entry is inserted from the file unless BitmapHelper
		// already finds a content URI for it. Any exception is printed and swallowed, so the
		// caller still treats the save as done.
		try{
			MediaScannerConnection.scanFile(editor.getApplicationContext(), new String[]{path}, null, null);
			if (insertToGallery && !BitmapHelper.isExistContentUri(instance, new File(path))){
				MediaStore.Images.Media.insertImage(editor.getContentResolver(), path, "", "");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sets the layout and the static instance, seeds cornerPoints, prepares EditorHelper and the
	 * gesture detector, then picks the photo source. The intent's data URI is tried first, then
	 * the PhotoFile extra, else a system picker whose answer arrives in onActivityResult with code
	 * 1001. Views are not built here: loadPhoto's completion calls setupViews. Any exception, such
	 * as a non-String extra failing its cast, shows an error toast and finishes the activity.
	 */
	@Override
    public void onCreate(Bundle instanceState) {
		
        super.onCreate(instanceState);
        
        setContentView(R.layout.photo_editor);
        
        // Assigned before EditorHelper.init and the GestureDetector, which both receive it, and
        // before loadPhoto, whose loading dialog is built with it.
        instance = this;
        
        Intent intent = null;
        Bundle extras = null;
        String photoFile = null;
                
        // The int screen sizes from AppMain are divided by 1.0f to store them as floats.
        cornerPoints[0] = 0f;
        cornerPoints[1] = 0f;
        cornerPoints[2] = AppMain.screenWidth/1.0f;
        cornerPoints[3] = 0f;
        cornerPoints[4] = AppMain.screenWidth/1.0f;
        cornerPoints[5] = AppMain.screenHeight/1.0f;
        cornerPoints[6] = 0f;
        cornerPoints[7] = AppMain.screenHeight/1.0f;
        
        
        EditorHelper.Instance();
        EditorHelper.init(instance);
        
        gestureDetector = new GestureDetector(instance, gestureListener);
        
        try
        {
        	intent = getIntent();
        	extras = intent.getExtras();
        
	        // A missing extras bundle or an unrecognised CoMode string leaves currentMode at its
	        // default of 1.
	        String strMode = extras == null ? null : (String)extras.get("CoMode");
	        if (strMode != null){
	        	if (strMode.equals("PH_PROEDIT")){
	        		currentMode = 1;
	        	}
	        	else if (strMode.equals("PH_SQUARE")){
	        		currentMode = 2;
	        	}
	        	else if (strMode.equals("PH_PIPART")){
	        		currentMode = 3;
	        	}
	        }
        
	        photoFile = extras == null ? null : (String)extras.get("PhotoFile");
        
	        // A data URI takes precedence; the PhotoFile path is used only when the intent carries
	        // no URI.
	        Uri uri = intent.getData();
	        if (uri != null){
	    		loadPhoto(null, uri, null);
	    	}
	    	else if (photoFile != null) {
	    		loadPhoto(photoFile, null, null);
	    	}	    	        
	    	else
	    	{	    		    			
				// From API 19 the document picker is used with CATEGORY_OPENABLE, so the returned
				// URI can be opened as a stream; older versions pick from the external images
				// table. Both requests use code 1001, and a cancelled pick makes onActivityResult
				// finish the activity.
				if (Build.VERSION.SDK_INT >= 19)
				{
					Intent intent2 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    		intent2.addCategory(Intent.CATEGORY_OPENABLE);
		    		intent2.setType("image/*");
		    		startActivityForResult(intent2, 1001);		    		
				}else{					
					Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			        startActivityForResult(intent2, 1001);
				}
	    				    	    	
	    	} 	  
        }
        catch(Exception e){
        	e.printStackTrace();
        	Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        	finish();
        }
	              	     		      
	}
	
    
	
	/**
	 * The zoom button and toolZoomButton always show the same percentage. Any failure is only logged.
	 */
	public final void updateZoomText(){
		// Both zoom buttons get the same text, e.g. 150 becomes 150%. If this runs before
		// setupViews has created editorView and found the buttons, the null reference throws and
		// the catch only prints it.
		try{
			int zf = editorView.getZoomPercent();			
			String szf = zf +"%";
		
			btnZoom.setText(szf);		
			toolZoomButton.setText(szf);		
			editorView.invalidate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Runs once, from loadPhoto's completion on the UI thread. It creates the EditorView, connects
	 * its tool callbacks to the processing methods, attaches it to effectPanel and finds the bars.
	 * It then wires the top bar buttons and the compare, quick undo, save, debug and smooth
	 * controls. The bar and menu setup in the runnable further down needs the view fields found
	 * here.
	 */
	public final void setupViews(){
		
		editorView = new EditorView(instance);
		// Three star bitmaps are decoded from resources and handed to editorView, which starts in
		// mode 0.
		Bitmap[] extraBmps = new Bitmap[3];
		extraBmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue);
		extraBmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_red);
		extraBmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow);
		editorView.setBitmaps(extraBmps);
		editorView.setMode(0);
		
		
		// Connects EditorView events to this activity: reset and apply refresh the zoom text, a
		// changed rectangle runs applySkewSlim, a tool move runs doBrushAcne and a finished path
		// runs doBrushDrawing.
		editorView.setListener(new EditorView.ToolListener(){

			@Override
			public void onToolReset() {
			
				updateZoomText();
				
			}

			@Override
			public void onToolApply() {
				
				updateZoomText();
				
			}

			@Override
			public void onRectChanged(RectF rect, float angle, float scale) {
				
				applySkewSlim(rect, angle, scale);
				
			}

			@Override
			public void onToolMove(float x, float y) {
				
				doBrushAcne(x, y);
			}
			
			@Override
			public void onPathDrawn(Path path) {
				
				doBrushDrawing(path);
			}
			
    	});
			
				
        cmdBar = (ViewGroup)findViewById(R.id.vCollageLayout);
		
		effectPanel = (ViewGroup)findViewById(R.id.vPhotoLayout);
		decoLayout = (ViewGroup)findViewById(R.id.vDecoLayout);
		borderLayout = (ViewGroup)findViewById(R.id.vBorderLayout);  
		
		
		// square mode: center the collage area vertically
		if (currentMode == 2){
			// Equal top and bottom margins leave a square area as tall as the screen is wide. For
			// a 1080 by 1920 screen, (1920 - 1080) / 2 gives 420 px above and 420 px below.
			int sideTop = (AppMain.screenHeight  - AppMain.screenWidth)/2;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cmdBar.getLayoutParams();
			params.setMargins(0, sideTop + 0, 0, sideTop + 0);
			cmdBar.setLayoutParams(params);

		}
		
	
		toolTipView = (TextView)findViewById(R.id.tvToolTip);
		
		overlayView = (ImageView)findViewById(R.id.ivRedSign);
		
						
		// editorView fills effectPanel and is aligned to its top.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		effectPanel.addView(editorView, layoutParams);
			
		

		bottomBar = (ViewGroup)findViewById(R.id.vMainBar);
		
		makeUpBar = (ViewGroup)findViewById(R.id.vMakeUpBar);
		
		imageBar = (ViewGroup)findViewById(R.id.vImageBar);
		
		beautyBar = (ViewGroup)findViewById(R.id.vBeautyBar);
		
		effectBar = (ViewGroup)findViewById(R.id.vEffectBar);
		
		decorateBar = (ViewGroup)findViewById(R.id.vDecorateBar);
		 

		quickBar = (ViewGroup)findViewById(R.id.vQuickBar);
		quickCmdBar = (ViewGroup)findViewById(R.id.vQuickCmdBar);
						
		editorLayout = (ViewGroup)findViewById(R.id.vEditorLayout);			
		// Activity.runOnUiThread runs the action at once when called on the UI thread, as here
		// from onPostExecute, so the bars are set up before the lines below run. setupBars needs
		// the bar fields found above, and initViews finds the sliders that the tools opened from
		// the menus use. One shared try means a failure skips the remaining init calls.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
                try
				{
										
				setupBars();
				

				initQuickBar();
				
						
				initViews();
						
				initFaceMenu();
				
				initBeautyMenu();
							
				initEffectMenu();
				
				initDecorationMenu();
				
				initImageBar();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
								
			}
    	});
		   	
		
        // Zoom-to-fit calls refreshView and then updates both zoom labels to the new percentage.
        btnZoomFit = (ImageButton)findViewById(R.id.btZoomFit);
				
		btnZoomFit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showAds();	
				
				editorView.refreshView();
				updateZoomText();																																																									
			}
			
		});
		
		btnZoom = (Button)findViewById(R.id.btZoom);
			
		btnZoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    showAds();			

		    	// showZoomDialog uses TOP and RIGHT gravity, so these are offsets from the
		    	// top-right corner: 1 dp across and 41 dp down.
		    	int offX = SysHelper.dp2Px(1);

				int offY = SysHelper.dp2Px(41); 
								
			    showZoomDialog(offX, offY);
						
			}
			
		});
		
		activeButton = (Button)findViewById(R.id.btX);
		activeButton.setVisibility(View.GONE);
		
		activeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view){
				try
				{
					int[] activeLoc = new int[2];
					activeButton.getLocationOnScreen(activeLoc);
					SysHelper.dp2Px(20);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			
		});
		
		
		// Restore asks for confirmation first; confirmReload's Yes pulls native buffer 0 back into
		// the bitmap.
		restoreButton = (ImageButton)findViewById(R.id.btRestore);
		restoreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				showAds();
		
				confirmReload();
			}
			
		});
		
				
		pickColorButton = (ImageButton)findViewById(R.id.btSelColor);
		pickColorButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				showAds();				
				showColorPicker();					
			}
			
		});

		
		btnQuickUndo = (ImageButton)findViewById(R.id.btQckUndo);
		btnQuickUndo.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// A non-null tag, set by commitEdit, means one quick undo is available. The tap
				// pulls native buffer 2 into the bitmap, pushes that into buffer 1, then clears
				// the tag and greys the icon, so a second tap does nothing until the next
				// commitEdit.
				if (btnQuickUndo.getTag() != null){
					pullPixelsFromNative(2);
					pushPixelsToNative(1);
					btnQuickUndo.setTag(null);
					btnQuickUndo.setBackgroundResource(R.drawable.btn_undo_gray);
					editorView.invalidate();
				}				
			}
		});
							
							
		compareLayout = (ViewGroup)findViewById(R.id.vCompare);
		compareLabel = (TextView)findViewById(R.id.tvCompare);
		ImageButton btnCompare = (ImageButton)findViewById(R.id.btCompare);
		btnCompare.setOnTouchListener(new View.OnTouchListener(){
						
			@Override
			public boolean onTouch(View v, MotionEvent event){
				
				// Holding the button shows the label and native buffer 0. Releasing, or a
				// cancelled press, hides the label and shows native buffer 1.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					compareLabel.setVisibility(View.VISIBLE);		
					showNativeBuffer(0);				
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					compareLabel.setVisibility(View.GONE);
					showNativeBuffer(1);

				}
				
				return true;
			}
			
		});
			
		
		ViewGroup backLayout = (ViewGroup)findViewById(R.id.vBack);
		// The back area finishes at once, without the save prompt that the back key shows when
		// isDirty is set.
		backLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();				
			}
			
		});
		
		ImageButton saveButton = (ImageButton)findViewById(R.id.btSave);
		// Mode 0 keeps the editor open after the save; saveImage finishes the activity only when
		// quitEdit is 1.
		saveButton.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View view){
				showSaveDialog(0);
			}
		});		
		
			
		// Keeps the static debugMode and the native debug setting in step with the checkbox.
		final CheckBox debugCheck = (CheckBox)findViewById(R.id.cbDebug);
		debugCheck.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view){
				if (debugCheck.isChecked()){
					debugMode = true;
					NativeFunc.setDebugMode(1);
				}
				else{
					debugMode = false;
					NativeFunc.setDebugMode(0);
				}
			}
			
		});
		
		
		final CheckBox smoothCheck = (CheckBox)findViewById(R.id.cbSmooth);
		smoothCheck.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view){
				if (smoothCheck.isChecked()){
					smoothEnabled = true;
				}
				else{
					smoothEnabled = false;
				}
			}
			
		});
						
	} 
	
	
	/**
	 * Reads the three share locks once and wires the five bar buttons, which open and close their
	 * bars so at most one is visible, then places the red sign on one button. The lock flags are
	 * captured by the listeners, so a newly unlocked feature takes effect only when setupBars runs
	 * again, as the share callbacks in onResume do. Each bar's tag is set to its button here.
	 */
	public final void setupBars(){
		
		boolean lockMakeUp = AppShare.isFeaLockRate(AppShare.shareTypeMakeup);
	
		boolean lockBeauty = AppShare.isFeaLockRate(AppShare.shareTypeBeauty);
	
		boolean lockEffect = AppShare.isFeaLockRate(AppShare.shareTypeEffect);
	
		List<ViewGroup> barButtons = new ArrayList<ViewGroup>();
		
		final ViewGroup makeUpButton = (ViewGroup)findViewById(R.id.vMakeUp);
		makeUpBar.setTag(makeUpButton); 
		barButtons.add(makeUpButton);
		// Any open bar is hidden first and its button reset. A locked feature opens the share
		// dialog and records makeUpBar as active while it stays hidden. Unlocked, a tap on the
		// open bar's button closes it and any other tap shows the makeup bar.
		makeUpButton.setOnClickListener(new View.OnClickListener(){
									
			public void onClick(View view){
	
				showAds();		
				hideOverlay(makeUpButton);	
				
				if (activeBar != null){
					activeBar.setVisibility(View.GONE);
					((ViewGroup)activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
				}				
				
				if (lockMakeUp){
					showShareAppDialog();
					activeBar = makeUpBar;
					makeUpButton.setBackgroundResource(R.drawable.btn_active);

				}
				else{
					// activeBar still points at this bar from before the tap, and the bar was
					// hidden just above, so clearing the field closes it. This branch also hides
					// the red sign whichever button carries it.
					if (activeBar == makeUpBar){
						activeBar = null;
						hideOverlay(null);
					}
					else{
						activeBar = makeUpBar;
						makeUpBar.setVisibility(View.VISIBLE);
						makeUpButton.setBackgroundResource(R.drawable.btn_active);
					}
				}
							
			}
			
		});
							
		
		
		ImageView makeUpIcon = (ImageView)findViewById(R.id.ivMakeUp);
		// The icon shows the lock variant while sharing is needed to unlock the makeup tools.
		if (lockMakeUp){
			 
			makeUpIcon.setBackgroundResource(R.drawable.ic_bar_makeup_lock);	
			
		}
		else{
		
			makeUpIcon.setBackgroundResource(R.drawable.ic_bar_makeup);	
			
		}
				
		
		final ViewGroup imageActButton = (ViewGroup)findViewById(R.id.vImageAct);
		imageBar.setTag(imageActButton);
		barButtons.add(imageActButton);
		// Same open-or-close toggle as the makeup button, but with no lock check.
		imageActButton.setOnClickListener(new View.OnClickListener(){

											
			public void onClick(View view){
	
				showAds();			
				hideOverlay(imageActButton);
				
				
				if (activeBar != null){
					activeBar.setVisibility(View.GONE);
					((ViewGroup)activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
				}				
														
				if (activeBar == imageBar){
					activeBar = null; 
					
				}
				else{
					activeBar = imageBar;
					imageBar.setVisibility(View.VISIBLE);
					imageActButton.setBackgroundResource(R.drawable.btn_active);
				}

							
			}
			
		});
		
		
		final ViewGroup beautyButton = (ViewGroup)findViewById(R.id.vBeautify);
		beautyBar.setTag(beautyButton);
		barButtons.add(beautyButton);
		// Beauty follows the makeup pattern: when locked it opens the share dialog and marks
		// beautyBar active without showing it; when unlocked it toggles the bar.
		beautyButton.setOnClickListener(new View.OnClickListener(){
									
			public void onClick(View view){
	
				showAds();			
			
				hideOverlay(beautyButton);	
				
				
				if (activeBar != null){
					activeBar.setVisibility(View.GONE);
					((ViewGroup)activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
				}				

				if (lockBeauty){
					
					showShareAppDialog();
					activeBar = beautyBar;
					beautyButton.setBackgroundResource(R.drawable.btn_active);

				}
				else{
					if (activeBar == beautyBar){
						activeBar = null; 
						
					}
					else{
						activeBar = beautyBar;
						beautyBar.setVisibility(View.VISIBLE);
						beautyButton.setBackgroundResource(R.drawable.btn_active);
					}
				}

							
			}
			
		});
											
		
				
		ImageView beautyIcon = (ImageView)findViewById(R.id.ivBeautify);
		if (lockBeauty){
			 
			beautyIcon.setBackgroundResource(R.drawable.ic_bar_beauty_lock);	
			
		}
		else{
		
			beautyIcon.setBackgroundResource(R.drawable.ic_bar_beauty);	
			
		}
	
		final ViewGroup effectButton = (ViewGroup)findViewById(R.id.vEffect);
		effectBar.setTag(effectButton);
		barButtons.add(effectButton);
		// Effect uses the same lock-or-toggle pattern with its own lock flag.
		effectButton.setOnClickListener(new View.OnClickListener(){

										
			public void onClick(View view){
	
				showAds();			
				hideOverlay(effectButton);
				
																		
				if (activeBar != null){
					activeBar.setVisibility(View.GONE);
					((ViewGroup)activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
				}
				
				
				if (lockEffect){
					showShareAppDialog();
					activeBar = effectBar;
					effectButton.setBackgroundResource(R.drawable.btn_active);

				}
				else{
					if (activeBar == effectBar){
						activeBar = null; 
						
					}
					else{
						activeBar = effectBar;
						effectBar.setVisibility(View.VISIBLE);
						effectButton.setBackgroundResource(R.drawable.btn_active);
					}
				}
				
							
			}
		});
											
		
				
		ImageView effectIcon = (ImageView)findViewById(R.id.ivEffect);
		if (lockEffect){
			 
			effectIcon.setBackgroundResource(R.drawable.ic_bar_effect_lock);	
			
		}
		else{
		
			effectIcon.setBackgroundResource(R.drawable.ic_bar_effect);	
			
		}
	
		final ViewGroup decorateButton = (ViewGroup)findViewById(R.id.vDecorate);
		decorateBar.setTag(decorateButton);
		barButtons.add(decorateButton);
		// Decorate has no lock check and toggles like the image bar.
		decorateButton.setOnClickListener(new View.OnClickListener(){
									
			public void onClick(View view){
	
				showAds();			
				hideOverlay(decorateButton);
				
				
				if (activeBar != null){					
					activeBar.setVisibility(View.GONE);
					((ViewGroup)activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
				}				
																		
				if (activeBar == decorateBar){
					activeBar = null; 					
				}
				else{
					activeBar = decorateBar;
					decorateBar.setVisibility(View.VISIBLE);
					decorateButton.setBackgroundResource(R.drawable.btn_active);
				}

							
			}
			
		});
		
		
		// pick the bar button that gets the red sign, weighted towards the first ones
		int itemIndex = 0;
		
		// Until the stored count reaches 10 the sign goes to the first button. After that a roll
		// from 0 to 99 picks it: under 40 the makeup button, under 60 image, under 80 beauty,
		// under 95 effect, and the rest decorate. A roll of 72, for example, signs the beauty
		// button.
		int mainCount = PrefSave.getUpdateInt("RedMainCnt");
		
		if (mainCount < 10)
		{
			itemIndex = 0;
		}
		else
		{
			int randomVal = random.nextInt(100);
			if (randomVal < 40){
				itemIndex = 0;
			}
			else if (randomVal < 60){
				itemIndex = 1;
			}
			else if (randomVal < 80){
				itemIndex = 2;
			}
			else if (randomVal < 95){
				itemIndex = 3;
			}
			else{
				itemIndex = 4;
			}			
		}
				
		// Five buttons were added to barButtons above, so every itemIndex from 0 to 4 is valid. A
		// new button only gets a chance at the red sign if it is added to the list and the weights
		// below are changed.
		ViewGroup signedButton = barButtons.get(itemIndex);
		
		try{
            // Placement needs a laid-out button: before layout getWidth returns 0 and the sign is
            // left as it was. The sign is a 15 dp square whose right edge meets the button's right
            // edge and whose centre sits on the button's top edge. For a button at 200,900 that is
            // 120 px wide, with a 45 px sign, the margins come out as 275 and 878.
            if (signedButton.getWidth() > 0){				                
                int width = SysHelper.dp2Px(15);
                
                int[] loc = new int[2];                
                signedButton.getLocationOnScreen(loc);
               
               int offsetX = (loc[0] + signedButton.getWidth()) - width;
               int offsetY = loc[1] - (width/2);
                
               RelativeLayout.LayoutParams vparams = new RelativeLayout.LayoutParams(width, width);                
               vparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               vparams.setMargins(offsetX, offsetY, 0, 0);
               
               overlayView.setLayoutParams(vparams);
               overlayView.setVisibility(View.VISIBLE);
               // The tag records the signed button, so hideOverlay(button) hides the sign only
               // when that particular button is tapped.
               overlayView.setTag(signedButton);
               
            }  
  
        }catch (Exception ex)
        {
                ex.printStackTrace();
        }
		
	}
	

    /**
     * The three bottom layouts declared below are also reached as autoPanel, adjustBar and
     * rotateFlipBar, which initViews points at the same views.
     */
    private ViewGroup beautyBottomLayout;
    private ViewGroup cropBottomLayout;
    private ViewGroup imageBottomLayout;
    private Button colorButton;
    private String photoPath = null;
    private boolean firstStart = true;
    private String lastAction = "";
    public float[] quadPoints = new float[8];
    public boolean selectionShown = false;

    final class ItemEntry {
        public int id;
        public String name;
        public String value;
        public Bitmap bitmap;
    }

    /**
     * A null button hides the overlay unconditionally. A given button hides it only if it is the same
     * object stored as the overlay's tag. Exceptions are printed and swallowed.
     */
    public final void hideOverlay(ViewGroup barButton) {
        try {
            if (barButton!=null)
            {
                Object signedButton = overlayView.getTag();
                if (barButton==signedButton)
                    overlayView.setVisibility(View.GONE);
            }
            else
                overlayView.setVisibility(View.GONE);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Shows the text at once, then after 150 ms, when the label should have its measured size,
     * places it right of the anchor and centred on it vertically, then hands it to
     * AnimLib.fadeHide with 3000 ms. If it would pass the screen's right edge it goes left of the
     * anchor. With a 60 by 60 anchor at 900,300, a 200 by 40 label and a 1080 px screen, 960 + 200
     * overflows, so left becomes 700 and top 310.
     */
    public final void showTooltip(final View anchor, String tip) {
        toolTipView.setText(tip);
        toolTipView.setTag(anchor);
        toolTipView.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            public final void run() {
            try {
                int height = anchor.getHeight();
                int tvh = toolTipView.getHeight();
                int tvw = toolTipView.getWidth();
                int width = anchor.getWidth();

                int top = 0;
                // A label that has not been measured yet, height 0, is top-aligned with the
                // anchor.
                if (tvh>0) top = (height-tvh)/2;
                int[] coord = new int[2];
                anchor.getLocationOnScreen(coord);
                int left = coord[0] + width;
                top += coord[1];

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
     * Finds the editor panel views and wires the tool-level controls: zoom, tips, compare, undo
     * and redo, colour, text input, brush toggles, the three sliders and OK and Cancel. It needs
     * editorView from setupViews. The slider listeners decide what to do from editorView's mode at
     * the moment they fire.
     */
    public final void initViews() {
        labelOne = (TextView) this.findViewById(R.id.tvEtTitle);
        labelTwo = (TextView) this.findViewById(R.id.tvEtLabel);
        brushPanel = (ViewGroup) this.findViewById(R.id.vEtSeekBar);
        itemsBar = (ViewGroup) this.findViewById(R.id.vEtItemsBar);
        itemsBox = (ViewGroup) this.findViewById(R.id.vEtItemsBox);
        sliderBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotSb);
        brushBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotBrush);
        beautyBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotBeauty);
        cropBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotCrop);
        imageBottomLayout = (ViewGroup) this.findViewById(R.id.vEtBotImage);
        // openTool and the bar listeners use these aliases; each refers to the same view as the
        // bottom layout on its right.
        autoPanel = beautyBottomLayout;
        adjustBar = cropBottomLayout;
        rotateFlipBar = imageBottomLayout;

        hintImage = (ImageView) this.findViewById(R.id.ivEtHint);
        // editorView is given the hint image view so it can use it while tools are shown.
        editorView.setImageView(hintImage);

        toolZoomButton = (Button) this.findViewById(R.id.btEtZoom);
        toolZoomButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                int left = SysHelper.dp2Px(1.0f);
                int top = SysHelper.dp2Px(41.0f);
                showZoomDialog(left, top);
            }
        });

        Button tipsButton = (Button) this.findViewById(R.id.btEtTips);
        // Help is offered for the eye and slimming tools only; passing true shows the tips even
        // when the user chose to skip them.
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
        // showNativeBuffer(2). Press passes 1, release or cancel passes 2, and no other action is
        // acted on.
        cmpButton.setOnTouchListener(new View.OnTouchListener(){
            public final boolean onTouch(View v, MotionEvent e){
                if (e.getAction()==MotionEvent.ACTION_DOWN)
                    showNativeBuffer(1);
                else if (e.getAction()==MotionEvent.ACTION_UP || e.getAction()==MotionEvent.ACTION_CANCEL)
                    showNativeBuffer(2);
                return true;
            };
        });

        undoButton = (ImageButton) this.findViewById(R.id.btEtUndo);
        // In slim mode undo steps back through the native history, refreshes the bitmap from
        // buffer 2 and re-enables redo, greying undo when undoStep returns 0. In other modes undo
        // reverts the whole tool session: reloadPhoto, a pull of buffer 1, a cleared skin mask in
        // skin mode, both buttons greyed and topSeekBar and midSeekBar reset to 0.
        undoButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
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
                    // the skin brush applies its whole mask on each stroke, so the mask goes too
                    if (editorView.isSkinMode())
                        editorView.getSkinBrush().resetMask();
                    undoButton.setBackgroundResource(R.drawable.btn_undo_gray);
                    redoButton.setBackgroundResource(R.drawable.btn_redo_gray);
                    topSeekBar.setProgress(0);
                    midSeekBar.setProgress(0);
                }
                editorView.invalidate();
            }
        });

        redoButton = (ImageButton) this.findViewById(R.id.btEtRedo);
        // Redo has a native history in slim mode only; in other modes the tap just redraws.
        redoButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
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
        toolColorButton = colorButton;
        // This colour button stores the colour in brushColor as well as setting the tool colour,
        // and its picker opens at brushColor, so the choice carries over to the quick brush and
        // pencil. The brush colour button further down changes only the tool colour and its picker
        // opens at white.
        colorButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                ColorPicker.OnColorChangedListener changedListener = new ColorPicker.OnColorChangedListener() {
                    public final void onColorChanged(int color) {
                        brushColor = color;
                        editorView.setToolColor(color);
                    }
                };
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
                // the text tool draws what is typed (an empty field gives its default text)
                editorView.getTextSticker().setText(s.toString());
                editorView.invalidate();
            }
        });

        brushSizeButton = (Button) this.findViewById(R.id.btEtBruSize);
        // Brush size and brush type toggle two panels that exclude each other: opening one hides
        // the other and moves the active background to its button, and a second tap closes it.
        brushSizeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
                if (brushPanel.getVisibility() == View.GONE) {
                    brushPanel.setVisibility(View.VISIBLE);
                    itemsBar.setVisibility(View.GONE);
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
                if (itemsBar.getVisibility() == View.GONE) {
                    itemsBar.setVisibility(View.VISIBLE);
                    brushPanel.setVisibility(View.GONE);
                    brushSizeButton.setBackgroundResource(R.drawable.btn_bar_state);
                    brushButton.setBackgroundResource(R.drawable.btn_active);
                } else {
                    itemsBar.setVisibility(View.GONE);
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
                        editorView.setToolColor(color);
                    }
                };
                ColorPicker cp = new ColorPicker(instance, changedListener);
                cp.showDialog(-1);
            }
        });

        sliderLabel1 = (TextView) this.findViewById(R.id.tvEtSb1);
        sliderLabel2 = (TextView) this.findViewById(R.id.tvEtSb2);
        topSeekBar = (SeekBar) this.findViewById(R.id.sbEtTop);
        // Releasing the slider in face mode applies the eye part of the Face-V tool. gap is the
        // progress plus one, so 0 still gives a step of 1. The eye rectangle with the larger
        // bottom is chosen, and reloadArea is passed 0 and that bottom plus a quarter of its
        // height before the skew: for an eye spanning rows 280 to 320 that is 0 and 330.
        topSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public final void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (editorView.isFaceMode()) {
                        int gap = seekBar.getProgress() + 1;
                        Rect eyeRect1 = editorView.getEyeRect(0);
                        Rect eyeRect2 = editorView.getEyeRect(1);

                        Rect rect = eyeRect1;
                        if (eyeRect1.bottom<=eyeRect2.bottom) rect = eyeRect2;
                        NativeFunc.reloadArea(0, rect.bottom + (rect.height()/4));
                        processSkewEyes(eyeRect1, eyeRect2, gap);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser excludes the setProgress calls made by openTool and undo, so presets do
                // not trigger these updates.
                if (fromUser) {
                    if (editorView.isSkinMode() || editorView.isDrawMode()) {
                        // Skin and draw modes read both sliders together: the size step has a
                        // floor of 5 and the hardness step a cap of 18. In skin mode a size step
                        // of 12 and hardness step of 5 give size 100 * 12 / 20 = 60 and hardness
                        // 20 - 5 = 15; draw mode scales by 20 instead, giving 12.
                        int sizeStep = Math.max(topSeekBar.getProgress(), 5);
                        int hardStep = Math.min(midSeekBar.getProgress(), 18);

                        float size = (editorView.isSkinMode() ? 100.0f : 20.0f) * (sizeStep / 20.0f);
                        float hardness = 20 - hardStep;

                        editorView.setToolSize(size, hardness);
                        editorView.invalidate();
                    } else if (editorView.isLeftFrameMode()) {
                        // Brightness maps 0 to 20 onto -128 to 127: progress 10 gives 127.5 - 128
                        // = -0.5. openTool's case 35 applies the inverse, (b + 128) / 255 * 20, so
                        // -0.5 comes back as 10.
                        float brightness = seekBar.getProgress() / 20.0f * 255.0f;
                        editorView.setBrightness(brightness - 128.0f);
                        editorView.invalidate();
                    } else if (editorView.isRightFrameMode()) {
                        // Hue maps 0 to 20 onto 0 to 255 with no offset, so 8 gives 102.
                        float hue = seekBar.getProgress() / 20.0f * 255.0f;
                        editorView.setHue(hue);
                        editorView.invalidate();
                    }
                }
            }
        });

        midSeekBar = (SeekBar) this.findViewById(R.id.sbEtMid);
        midSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Releasing the slider in face mode applies the slimming part of Face-V: the progress
            // plus one, reloadArea passed the left face box's top minus 10 and bottom plus 10,
            // then processSkewFace on both boxes. Exceptions are printed.
            public final void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = seekBar.getProgress();

                    if (editorView.isFaceMode()) {
                        progress++;
                        Rect boxLeft = editorView.getFaceRect(0);
                        Rect boxRight = editorView.getFaceRect(1);

                        NativeFunc.reloadArea(boxLeft.top - 10, boxLeft.bottom + 10);
                        processSkewFace(boxLeft, boxRight, progress);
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
                        int sizeStep = Math.max(topSeekBar.getProgress(), 5);
                        int hardStep = Math.min(midSeekBar.getProgress(), 18);

                        float size = (editorView.isSkinMode() ? 100.0f : 20.0f) * (sizeStep / 20.0f);
                        float hardness = 20 - hardStep;

                        editorView.setToolSize(size, hardness);
                        editorView.invalidate();
                    } else if (editorView.isLeftFrameMode()) {
                        // Contrast uses the same -128 offset as brightness. Saturation maps 0 to
                        // 20 onto 0 to 2, so 10 gives 1.0.
                        float contrast = seekBar.getProgress() / 20.0f * 255.0f;
                        editorView.setContrast(contrast - 128.0f);
                        editorView.invalidate();
                    } else if (editorView.isRightFrameMode()) {
                        float saturation = seekBar.getProgress() / 20.0f * 2.0f;
                        editorView.setSaturation(saturation);
                        editorView.invalidate();
                    }
                }
            }
        });

        seekBar = (SeekBar) this.findViewById(R.id.sbEtVal);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Release re-runs the active tool from the slider value, and the first matching mode
            // wins. Eye and breast skews reload the photo in the native layer and grey redo before
            // applying, the eye strength using the progress plus one. Acne only hides its cursor,
            // and beauty and effect modes re-apply their last chosen item with the new value.
            public final void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();

                if (editorView.isSkewEyesMode()) {
                    NativeFunc.reloadPhoto();
                    redoButton.setBackgroundResource(R.drawable.btn_redo_gray);
                    progress++;
                    Rect eyeRect1 = editorView.getEyeRect(0);
                    Rect eyeRect2 = editorView.getEyeRect(1);

                    processSkewEyes(eyeRect1, eyeRect2, progress);
                } else if (editorView.isBreastMode()) {
                    NativeFunc.reloadPhoto();
                    redoButton.setBackgroundResource(R.drawable.btn_redo_gray);

                    Rect boxLeft = editorView.getBreastRect(0);
                    Rect boxRight = editorView.getBreastRect(1);

                    processSkewBreast(boxLeft, boxRight);
                } else if (editorView.isAcneMode()) {
                    editorView.hideAcneCursor();
                } else if (editorView.isBrushMode()) {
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

                // Live changes: deco and text set an alpha from 0 to 255 (15 gives 191), acne sets
                // a tool size up to 100 (15 gives 75), and image actions a size up to 50 (10 gives
                // 25). Other modes wait for the release.
                progress = seekBar.getProgress();
                if (editorView.isDecoMode() || editorView.isTextMode()) {
                    progress = (int) (progress / 20.0f * 255.0f);
                    editorView.setDecoAlpha(progress);

                } else if (editorView.isAcneMode()) {
                    progress = (int) ((progress / 20.0f) * 100.0f);
                    editorView.setToolSize(progress, 0.0f);
                    editorView.invalidate();

                } else if (editorView.isImageActionMode()) {
                    progress = (int) ((progress / 20.0f) * 50.0f);
                    editorView.setToolSize(progress, 0.0f);
                    editorView.invalidate();
                }
            }
        });

        ImageButton okButton = (ImageButton) this.findViewById(R.id.btEtOK);
        // OK and Cancel end the tool through finishEditing with commit true or false.
        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                showAds();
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


	private ViewGroup rootLayout;

	/**
	 * Beauty menu: the auto item opens tool 50 and runs level 1 at once, and the other items open
	 * tools 51 to 55. autoView's tag holds the highlighted level button so the next choice can
	 * reset it; the five level buttons run levels 0 to 4.
	 */
	public final void initBeautyMenu() {
		final ViewGroup autoView = (ViewGroup) findViewById(R.id.vBeAuto);
		autoView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(50);
				try {

					// Reset the previously selected level button
					if (autoView.getTag() != null) {
						ImageButton iBtn = (ImageButton) autoView.getTag();
						iBtn.setBackgroundResource(R.drawable.btn_bar_state);
					}

					ImageButton iBtn = (ImageButton) findViewById(R.id.btAutoAVG);
					iBtn.setBackgroundResource(R.drawable.btn_active);
					autoView.setTag(iBtn);

					processAutoRetouch(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ViewGroup brightView = (ViewGroup) findViewById(R.id.vBeBright);
		brightView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(51);
			}
		});
		ViewGroup smoothView = (ViewGroup) findViewById(R.id.vBeSmooth);
		smoothView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(52);
			}
		});
		ViewGroup whitenView = (ViewGroup) findViewById(R.id.vBeWhiten);
		whitenView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(53);
			}
		});
		ViewGroup curveView = (ViewGroup) findViewById(R.id.vBeCurve);
		curveView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(54);
			}
		});
		ViewGroup filterView = (ViewGroup) findViewById(R.id.vBeFilter);
		filterView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(55);
			}
		});

		// The level buttons share one pattern: reset the previous highlight from autoView's tag,
		// record and highlight themselves, then run the retouch at their level. This one uses
		// level 0 and the next four use 1 to 4.
		final ImageButton btAutoLittle = (ImageButton) findViewById(R.id.btAutoLittle);
		btAutoLittle.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showAds();

				try {

					if (autoView.getTag() != null) {
						ImageButton iBtn = (ImageButton) autoView.getTag();
						iBtn.setBackgroundResource(R.drawable.btn_bar_state);
					}
					autoView.setTag(btAutoLittle);
					btAutoLittle.setBackgroundResource(R.drawable.btn_active);
					processAutoRetouch(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final ImageButton btAutoAVG = (ImageButton) findViewById(R.id.btAutoAVG);
		btAutoAVG.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showAds();
				try {

					if (autoView.getTag() != null) {
						ImageButton iBtn = (ImageButton) autoView.getTag();
						iBtn.setBackgroundResource(R.drawable.btn_bar_state);
					}
					autoView.setTag(btAutoAVG);
					btAutoAVG.setBackgroundResource(R.drawable.btn_active);
					processAutoRetouch(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final ImageButton btAutoMedium = (ImageButton) findViewById(R.id.btAutoMedium);
		btAutoMedium.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showAds();
				try {

					if (autoView.getTag() != null) {
						ImageButton iBtn = (ImageButton) autoView.getTag();
						iBtn.setBackgroundResource(R.drawable.btn_bar_state);
					}
					autoView.setTag(btAutoMedium);
					btAutoMedium.setBackgroundResource(R.drawable.btn_active);
					processAutoRetouch(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final ImageButton btAutoHigh = (ImageButton) findViewById(R.id.btAutoHigh);
		btAutoHigh.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showAds();
				try {

					if (autoView.getTag() != null) {
						ImageButton iBtn = (ImageButton) autoView.getTag();
						iBtn.setBackgroundResource(R.drawable.btn_bar_state);
					}
					autoView.setTag(btAutoHigh);
					btAutoHigh.setBackgroundResource(R.drawable.btn_active);
					processAutoRetouch(3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final ImageButton btAutoSuper = (ImageButton) findViewById(R.id.btAutoSuper);
		btAutoSuper.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showAds();
				try {

					if (autoView.getTag() != null) {
						ImageButton iBtn = (ImageButton) autoView.getTag();
						iBtn.setBackgroundResource(R.drawable.btn_bar_state);
					}
					autoView.setTag(btAutoSuper);
					btAutoSuper.setBackgroundResource(R.drawable.btn_active);
					processAutoRetouch(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Effect menu: each item opens its tool ID from 70 to 79. The segmentation item opens 79
	 * although it is wired fifth.
	 */
	public final void initEffectMenu() {

		ViewGroup styleView = (ViewGroup) findViewById(R.id.vEffFashion);
		styleView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(70);
			}
		});
		ViewGroup sketchView = (ViewGroup) findViewById(R.id.vEffSketch);
		sketchView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(71);
			}
		});
		ViewGroup cartoonView = (ViewGroup) findViewById(R.id.vEffCartoon);
		cartoonView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(72);
			}
		});
		ViewGroup blurView = (ViewGroup) findViewById(R.id.vEffBlur);
		blurView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(73);
			}
		});
		ViewGroup segmView = (ViewGroup) findViewById(R.id.vEffSegm);
		segmView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(79);
			}
		});
		ViewGroup pixelView = (ViewGroup) findViewById(R.id.vEffPixel);
		pixelView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(74);
			}
		});
		ViewGroup oilView = (ViewGroup) findViewById(R.id.vEffOil);
		oilView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(75);
			}
		});
		ViewGroup diffuseView = (ViewGroup) findViewById(R.id.vEffDiffuse);
		diffuseView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(76);
			}
		});
		ViewGroup dislaceView = (ViewGroup) findViewById(R.id.vEffDislace);
		dislaceView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(77);
			}
		});
		ViewGroup embossView = (ViewGroup) findViewById(R.id.vEffEmboss);
		embossView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(78);
			}
		});
	}

	/**
	 * Decoration menu: drawing opens 90, text 91, stickers 92 and borders 93.
	 */
	public final void initDecorationMenu() {

		ViewGroup dcDraw = (ViewGroup) findViewById(R.id.vDcDraw);
		dcDraw.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(90);
			}
		});
		ViewGroup dcText = (ViewGroup) findViewById(R.id.vDcText);
		dcText.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(91);
			}
		});
		ViewGroup dcSticker = (ViewGroup) findViewById(R.id.vDcSticker);
		dcSticker.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(92);
			}
		});
		ViewGroup dcBorder = (ViewGroup) findViewById(R.id.vDcBorder);
		dcBorder.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(93);
			}
		});
	}

	/**
	 * Face menu: the skew tools use IDs 1 to 6, the acne and skin brushes 20 and 21, and the
	 * makeover items 11 to 16. The eye and slimming items show their tips first, which
	 * showTipsDialog skips once the user has ticked its skip box.
	 */
	public final void initFaceMenu() {

		ViewGroup mSkewEye = (ViewGroup) findViewById(R.id.vSkewEye);
		mSkewEye.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				showTipsDialog("SkewEyes",false);
				openTool(1);
			}
		});
		ViewGroup mSkewSlim = (ViewGroup) findViewById(R.id.vSkewSlim);
		mSkewSlim.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				showTipsDialog("SkewSlim",false);
				openTool(2);
			}
		});

		ViewGroup mSkewFace = (ViewGroup) findViewById(R.id.vSkewFace);
		mSkewFace.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(3);
			}
		});

		ViewGroup mSkewBreast = (ViewGroup) findViewById(R.id.vSkewBreast);
		mSkewBreast.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(4);
			}
		});

		ViewGroup mSkewTall = (ViewGroup) findViewById(R.id.vSkewTall);
		mSkewTall.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(5);
			}
		});

		ViewGroup mSkewThin = (ViewGroup) findViewById(R.id.vSkewThin);
		mSkewThin.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(6);
			}
		});

		ViewGroup mAcne = (ViewGroup) findViewById(R.id.vBrushAcne);
		mAcne.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(20);
			}
		});

		ViewGroup mBrushSkin = (ViewGroup) findViewById(R.id.vBrushSkin);
		mBrushSkin.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(21);
			}
		});

		ViewGroup mEyeBall = (ViewGroup) findViewById(R.id.vDecoEyeBall);
		mEyeBall.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(11);
			}
		});

		ViewGroup mBlush = (ViewGroup) findViewById(R.id.vDecoBlush);
		mBlush.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(12);
			}
		});

		ViewGroup mLips = (ViewGroup) findViewById(R.id.vDecoLips);
		mLips.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(13);
			}
		});

		ViewGroup mEyeLine = (ViewGroup) findViewById(R.id.vDecoEyeLine);
		mEyeLine.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(14);
			}
		});

		ViewGroup mHair = (ViewGroup) findViewById(R.id.vDecoHair);
		mHair.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(15);
			}
		});

		ViewGroup mMask = (ViewGroup) findViewById(R.id.vDecoMask);
		mMask.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				openTool(16);
			}
		});
	}

	// Positions the quick bar from a saved "x-y-width-height" string, or from the given defaults
	private void applyPanelPosition(String configs, int defaultX, int defaultY) {

		try {

			int left, top;
			if (configs != null) {
				// For 120-300-0-0 the left margin is 120 and the top 300; the width and height
				// parts are parsed but not applied. A string with fewer than four parts returns
				// without moving the bar.
				String[] tmp = configs.split("-");
				if (tmp == null || tmp.length < 4) {
					return;
				}
				left = AppUtil.parseInt(tmp[0]);
				top = AppUtil.parseInt(tmp[1]);
				AppUtil.parseInt(tmp[2]);
				AppUtil.parseInt(tmp[3]);
			} else {
				left = defaultX;
				top = defaultY;
			}

			int hdpi = AppMain.screenHeight;
			float adHeight = dp2Px(210);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// With ALIGN_PARENT_TOP, top is the distance from the top edge. The bottom
			// margin of 110 dp keeps that space clear below the bar.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			layoutParams.setMargins(left, top, 0, dp2Px(110));

			quickBar.setLayoutParams(layoutParams);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showQuickCmdBar(boolean show) {
		
		quickCmdBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Holds one entry of edit state: a thumbnail bitmap with its index, path and label.
	 * One entry of the thumbnail bar. The thumbnail is shown as the icon, and the path is where
	 * the deco overlay is loaded from.
	 */
	final class EditState {
		public Bitmap thumbnail;
		public int index;
		public String path;
		public String label;
	}


	private ViewGroup topBar;

	/**
	 * Restores both bars' saved positions, shows the quick bar and wires the tool buttons.
	 * quickBar's tag holds the selected tool button, starting with the hand. Tapping a different
	 * tool moves the highlight, usually shows a tooltip and sets the QuickAction mode; tapping the
	 * selected one again opens its options, a colour picker or its tooltip. The two handles start
	 * drags that onDragTouch carries out.
	 */
	public final void initQuickBar() {
		String locationCode = PrefSave.getStr(quickBarLocationKey);
		if (locationCode != null) {
			applyPanelPosition(locationCode, 0, 0);
		}
		// The command bar's place, saved by onDragTouch the same way
		String cmdCode = PrefSave.getStr(quickCmdLocationKey);
		// The command bar needs at least four parts, and only x and y are used, as top-left
		// margins.
		String[] cmdLocation = cmdCode == null ? null : cmdCode.split("-");
		if (cmdLocation != null && cmdLocation.length >= 4) {
			RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			pm.setMargins(AppUtil.parseInt(cmdLocation[0]), AppUtil.parseInt(cmdLocation[1]), 0, 0);
			quickCmdBar.setLayoutParams(pm);
		}

		quickBar.setVisibility(View.VISIBLE);

		final ImageView btSign = (ImageView) findViewById(R.id.btQckBarSign);
		btSign.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A down on the handle marks a quick-bar drag with offsets of the handle's width
				// and minus its height, so with a 48 px handle a touch at y 500 puts the bar top
				// at 548. Returning false lets the view's own touch handling run as well.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					draggingQuickBar = true;
					dragOffsetX = btSign.getWidth();
					dragOffsetY = -btSign.getHeight();
				}
				return false;
			}
		});

		// Tapping the already selected tool again opens its settings or shows its tooltip.
		final ImageButton qckHand = (ImageButton) findViewById(R.id.btQckHand);
		final View.OnClickListener handListener = new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				// The hand tool has no options, so tapping it again only repeats its tooltip.
				if (quickBar.getTag() == qckHand)
					showTooltip(qckHand, "Hand tool");
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(qckHand);
					qckHand.setBackgroundResource(R.drawable.box_selected);
					showTooltip(qckHand, "Hand tool");
					editorView.getQuickAction().setMode(0);
				}
			}
		};
		qckHand.setOnClickListener(handListener);
		// The hand tool starts selected. The other listeners cast this tag to reset the previous
		// highlight, so it must hold an ImageButton.
		quickBar.setTag(qckHand);
		qckHand.setBackgroundResource(R.drawable.box_selected);

		final ImageButton qckRect = (ImageButton) findViewById(R.id.btQckSelRect);
		qckRect.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == qckRect)
					showQuickSelectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(qckRect);
					qckRect.setBackgroundResource(R.drawable.box_selected);
					showTooltip(qckRect, "Rectangle select tool");
					editorView.getQuickAction().setMode(1);
				}
			}
		});

		final ImageButton qckOval = (ImageButton) findViewById(R.id.btQckSelOval);
		qckOval.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == qckOval)
					showQuickSelectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(qckOval);
					qckOval.setBackgroundResource(R.drawable.box_selected);
					showTooltip(qckOval, "Oval select tool");
					editorView.getQuickAction().setMode(2);
				}
			}
		});

		final ImageButton qckLasso = (ImageButton) findViewById(R.id.btQckSelLasso);
		qckLasso.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == qckLasso)
					showQuickSelectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(qckLasso);
					qckLasso.setBackgroundResource(R.drawable.box_selected);
					showTooltip(qckLasso, "Lasso select tool");
					editorView.getQuickAction().setMode(3);
				}
			}
		});

		// The polygon tool switches to mode 4 without a tooltip.
		final ImageButton qckPoly = (ImageButton) findViewById(R.id.btQckSelPoly);
		qckPoly.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == qckPoly)
					showQuickSelectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(qckPoly);
					qckPoly.setBackgroundResource(R.drawable.box_selected);
					editorView.getQuickAction().setMode(4);
				}
			}
		});

		final ImageButton btMove = (ImageButton) findViewById(R.id.btQckActMove);
		final View.OnClickListener moveListener = new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btMove)
					showTooltip(btMove, "Move tool");
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btMove);
					btMove.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btMove, "Move tool");
					editorView.getQuickAction().setMode(5);
				}
			}
		};
		btMove.setOnClickListener(moveListener);

		final ImageButton btClone = (ImageButton) findViewById(R.id.btQckActClone);
		btClone.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btClone)
					showTooltip(btClone, "Patch/Clone tool");
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btClone);
					btClone.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btClone, "Patch/Clone tool");
					editorView.getQuickAction().setMode(6);
				}
			}
		});

		final ImageButton btHeal = (ImageButton) findViewById(R.id.btQckActHeal);
		btHeal.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btHeal)
					showQuickHealDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btHeal);
					btHeal.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btHeal, "Heal brush tool");
					editorView.getQuickAction().setMode(7);
				}
			}
		});

		final ImageButton btPick = (ImageButton) findViewById(R.id.btQckActPick);
		btPick.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btPick)
					showColorPicker();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btPick);
					btPick.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btPick, "Color picker tool");
					editorView.getQuickAction().setMode(11);
				}
			}
		});

		final ImageButton btErase = (ImageButton) findViewById(R.id.btQckActErase);
		btErase.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btErase)
					showQuickEraserDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btErase);
					btErase.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btErase, "Eraser tool");
					editorView.getQuickAction().setMode(10);
				}
			}
		});

		final ImageButton btBucket = (ImageButton) findViewById(R.id.btQckActBucket);
		btBucket.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btBucket)
					showColorPicker();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btBucket);
					btBucket.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btBucket, "Fill color tool");
					editorView.getQuickAction().setMode(12);
				}
			}
		});

		final ImageButton btBrush = (ImageButton) findViewById(R.id.btQckActBrush);
		btBrush.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btBrush)
					showQuickBrushDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btBrush);
					btBrush.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btBrush, "Brush paint tool");
					// Brush and pencil share QuickAction mode 13 and differ by the QuickBrush mode
					// set just before it, 0 for brush and 1 for pencil.
					QuickAction action = editorView.getQuickAction();
					QuickBrush qb = action.getBrushTool();
					qb.setMode(0);
					qb.setColor(brushColor);
					action.setMode(13);
				}
			}
		});

		final ImageButton btPencil = (ImageButton) findViewById(R.id.btQckActPencil);
		btPencil.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btPencil)
					showColorPicker();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btPencil);
					btPencil.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btPencil, "Pencil tool");
					QuickAction action = editorView.getQuickAction();
					QuickBrush qb = action.getBrushTool();
					qb.setMode(1);
					qb.setColor(brushColor);
					action.setMode(13);
				}
			}
		});

		final ImageButton btSkin = (ImageButton) findViewById(R.id.btQckActSkin);
		btSkin.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btSkin)
					showQuickEffectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btSkin);
					btSkin.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btSkin, "Skin retouch tool");
					editorView.getQuickAction().setMode(20);
				}
			}
		});

		final ImageButton btBlur = (ImageButton) findViewById(R.id.btQckActBlur);
		btBlur.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btBlur)
					showQuickEffectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btBlur);
					btBlur.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btBlur, "Blur tool");
					editorView.getQuickAction().setMode(21);
				}
			}
		});

		final ImageButton btSharpen = (ImageButton) findViewById(R.id.btQckActSharpen);
		btSharpen.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == btSharpen)
					showQuickEffectDialog();
				else {
					ImageButton btn = (ImageButton) quickBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_icon_state);
					quickBar.setTag(btSharpen);
					btSharpen.setBackgroundResource(R.drawable.box_selected);
					showTooltip(btSharpen, "Sharpen tool");
					editorView.getQuickAction().setMode(22);
				}
			}
		});

		final ImageView cmdSign = (ImageView) findViewById(R.id.btQckCmdSign);
		// The command bar handle drags with no horizontal offset and minus half the handle's
		// height as vertical offset.
		cmdSign.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					draggingQuickCmd = true;
					dragOffsetX = 0;
					dragOffsetY = -cmdSign.getHeight() / 2;
				}
				return false;
			}
		});

		((ViewGroup) findViewById(R.id.vQckCmdDesel))
				.setOnClickListener(new ImageButton.OnClickListener() {
					// Deselect clears the selection and hides the command bar; Invert toggles the
					// selection, Feather opens the selection options and Delete erases inside it.
					@Override
					public void onClick(View v) {
						showAds();
						editorView.getQuickAction().clearSelection();
						quickCmdBar.setVisibility(View.GONE);
					}
				});

		((ViewGroup) findViewById(R.id.vQckCmdInvert))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						editorView.getQuickAction().toggleInvert();
					}
				});

		((ViewGroup) findViewById(R.id.vQckCmdFeather))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						showQuickSelectDialog();
					}
				});

		((ViewGroup) findViewById(R.id.vQckCmdDelete))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						editorView.getQuickAction().applyErase();
					}
				});
	}

	/**
	 * Image menu: crop 30, scale 31, stroke 32, rotate 33, flip 34, tones 35, hue and saturation
	 * 36. The aspect and custom buttons share adjustBar's tag as the highlighted button and switch
	 * editorView's fixed ratio on or off.
	 */
	public final void initImageBar() {
		((ViewGroup) findViewById(R.id.vImgCrop))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(30);
					}
				});

		((ViewGroup) findViewById(R.id.vImgScale))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(31);
					}
				});

		((ViewGroup) findViewById(R.id.vImgStroke))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(32);
					}
				});

		((ViewGroup) findViewById(R.id.vImgRot))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(33);
					}
				});

		((ViewGroup) findViewById(R.id.vImgFlip))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(34);
					}
				});

		((ViewGroup) findViewById(R.id.vImgTones))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(35);
					}
				});

		((ViewGroup) findViewById(R.id.vImgHueSat))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						openTool(36);
					}
				});

		btnAspect = (Button) findViewById(R.id.btImgAspect);
		btnAspect.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (adjustBar.getTag() != null) {
					Button btn = (Button) adjustBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_bar_state);
				}
				adjustBar.setTag(btnAspect);
				btnAspect.setBackgroundResource(R.drawable.btn_active);
				editorView.setFixedRatio(true);
			}
		});
		btnCustom = (Button) findViewById(R.id.btImgCustom);
		btnCustom.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (adjustBar.getTag() != null) {
					Button btn = (Button) adjustBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_bar_state);
				}
				adjustBar.setTag(btnCustom);
				btnCustom.setBackgroundResource(R.drawable.btn_active);
				editorView.setFixedRatio(false);
			}
		});

		ImageButton btnRotL = (ImageButton) findViewById(R.id.btImgRotL);
		btnRotL.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
			}
		});

		ImageButton btnRotR = (ImageButton) findViewById(R.id.btImgRotR);
		btnRotR.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
			}
		});

		ImageButton btnFlipH = (ImageButton) findViewById(R.id.btImgFlipH);
		btnFlipH.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				BitmapHelper.flipBitmap(photoBitmap, true);
				// The flip acts on photoBitmap, so it goes to the working buffer too, as a drawn
				// stroke does; then the view redraws from that bitmap.
				pushPixelsToNative(2);
				editorView.invalidate();
			}
		});

		ImageButton btnFlipV = (ImageButton) findViewById(R.id.btImgFlipV);
		btnFlipV.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				BitmapHelper.flipBitmap(photoBitmap, false);
				pushPixelsToNative(2);
				editorView.invalidate();

			}
		});
	}


	// ############################################################################

	// UI Components
	private ViewGroup toolBarLayout;

	// The editor's working set of Deco items.
	List<EditState> decoItems = new ArrayList<EditState>();

	// ###########################################################################
	public static RectF detectFace( Bitmap photo ) {
   		// Looks for up to two faces and returns a square around the first one whose side, twice
   		// the eye distance, is over 30 px, centred on the face midpoint. Null means none qualified
   		// or detection threw. A midpoint of 400,300 with eye distance 50 gives 350,250 to 450,350;
   		// an eye distance of 15 gives a 30 px side and is skipped.
   		RectF faceRect = null;
		try {
			int imgw = photo.getWidth();
			int imgh = photo.getHeight();
			// The detector is sized to the bitmap and returns how many of the two array slots it
			// filled; slots at or beyond faceCount are not read.
			FaceDetector.Face[] faces = new FaceDetector.Face[2];
			FaceDetector detector = new FaceDetector(imgw,imgh,2);
			int faceCount = detector.findFaces(photo, faces);
			
			for (int i = 0; i < faceCount; i++) {
				FaceDetector.Face face = faces[i];
				PointF mid = new PointF();
				face.getMidPoint(mid);
				
				float eye = face.eyesDistance();
				faceRect = new RectF(
						mid.x - eye,
						mid.y - eye,
						mid.x + eye,
						mid.y + eye );
				if ( faceRect.width() > 30 && faceRect.height()>30 ) {
					return faceRect;
				} else {
					faceRect = null;
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		// Not detected
		return faceRect;
	}
	
	// ###########################################################################
	public final void startFaceDetection( final Bitmap bitmap ) {
		// Clears the last result and starts a plain thread, so the result arrives later. The
		// thread works on an RGB_565 copy, the format FaceDetector requires, recycles it
		// afterwards, and sets faceDetectionDone even after a failure so waitForFaceDetection
		// stops polling.
		Log.d("PhotoEditor", "# doThreadFaceDetection... ");
		detectedFaceRect = null;
		faceDetectionDone = false;
		new Thread() {
			@Override
			public void run() {
		    	// ########################################
				// Load image into detector
				try {
					Bitmap copy = bitmap.copy( Bitmap.Config.RGB_565,false);
			    	detectedFaceRect = detectFace(copy);
					copy.recycle();
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	}
		    	// ########################################
				faceDetectionDone = true;
			}
		}.start();
	}

	// ###########################################################################

	public final void waitForFaceDetection() {
		Log.d("PhotoEditor", "# waitFaceDetection... ");
		// Polls every 100 ms off the UI thread until detection finishes, then zooms on the UI
		// thread. An interrupted wait returns false, but onPostExecute still runs and uses
		// whatever detectedFaceRect holds.
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
// Run on UI thread
				hideLoadingDialog();
				// With a face, the view zooms to its rectangle. Without one, face modes fall back
				// to the middle half of the width and the top half of the height: for 1000 by 800
				// that is 250,0 to 750,400. Other modes keep their view.
				if ( detectedFaceRect != null ) {
					editorView.zoomToRect(detectedFaceRect, true);
				} else {
					if (editorView.isFaceMode()) {
						// No Face Detected
						int imgw = photoBitmap.getWidth();
						int imgh = photoBitmap.getHeight();
						float x1 = imgw/2-imgw/4;
						float y1 = 0;
						float x2 = imgw/2+imgw/4;
						float y2 = imgh/2;
						RectF faceRect = new RectF( x1, y1, x2, y2 );
						editorView.zoomToRect( faceRect, false );
					}
				}
	        }
	        private Boolean runTask() {
	        	try {
	        		do {
	        			Thread.sleep(100);
	        		} while ( !faceDetectionDone );
	        		return true;
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        	return false;
	        }
	    }.execute();
	}

	//############################################################################

	private void initDecoTools( final int category ) {
		// Rebuilds decoItems off the UI thread from the resource folder for text (91), stickers
		// (92) or borders (93); populateItems then builds the thumbnails on the UI thread and the
		// item bar is shown. Other categories leave the list empty. The divider, 1, 4 or 8, is
		// passed to ResMgr.getBitmapPath with each path.
		Log.d("PhotoEditor", "# doInitDecoTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
				// Item views are removed on the UI thread before runTask recycles the old
				// thumbnails, so no visible ImageView is left drawing a recycled bitmap.
				itemsBox.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideLoadingDialog();
        		populateItems( category );
				itemsBar.setVisibility( View.VISIBLE );
	        }
	        private Boolean runTask() {
	        	try {
	        		int divider = 1;

	        		// #################################################

					for( int i=0; i<decoItems.size(); i++) {
						// Old thumbnails are recycled before the list is cleared; their views were
						// removed in onPreExecute.
						EditState item = decoItems.get(i);
						if ( item.thumbnail != null ) {
							item.thumbnail.recycle();
						}
						item.thumbnail = null;
					}
					decoItems.clear();

					// ################################################

					List<String> paths = new ArrayList<String>();

					// ################################################

	        		if ( category == 91 ) {
	        			divider = 1;
	        			ResMgr.getFolderFiles( "ic_deco_texts", paths );
	        		}
	        		else if ( category == 92 ) {
	        			divider = 4;
	        			ResMgr.getFolderFiles( "deco_emotions", paths );
	        		}
	        		else if ( category == 93 ) {
	        			divider = 8;
	        			ResMgr.getFolderFiles( "deco_textures", paths );
	        		}

					// ################################################

					for( String path : paths ) {
	        			EditState item = new EditState();
	        			item.path = path;
	        			item.thumbnail = ResMgr.getBitmapPath(path,divider);
	        			String name, indexString;
	    				// Names come from the file name: the two characters after the last slash
	    				// give the index, and the text from the fourth character on, minus any
	    				// extension, gives the label. A path ending in /05_smile.png gives index 5
	    				// and label smile.
	    				int slash = path.lastIndexOf( '/' );
	    				name = path.substring( slash+4 );
	    				int dot = name.lastIndexOf( '.' );
	    				if ( dot > 0 ) {
	    					item.label = name.substring( 0, dot );
	    				} else {
	    					item.label = name;
	    				}
	    				indexString = path.substring( slash+1, slash+3 );
	    				item.index = AppUtil.parseInt( indexString );

	    				decoItems.add( item );
					}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
		    	return true;
	        }
		}.execute();
	}

	/**
	 * Same rebuild as initDecoTools for the fashion (70), sketch (71) and blur (73) folders at
	 * divider 1; other effect IDs get an empty list and an empty bar.
	 */
	private void initEffectTools( final int category ) {
		Log.d("PhotoEditor", "# doInitEffectTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
				itemsBox.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideLoadingDialog();
        		populateItems( category );
				itemsBar.setVisibility( View.VISIBLE );
	        }
	        private Boolean runTask() {
	        	try {
					for( int i=0; i<decoItems.size(); i++) {
						EditState item = decoItems.get(i);
						if ( item.thumbnail != null ) {
							item.thumbnail.recycle();
						}
						item.thumbnail = null;
					}
					decoItems.clear();

					List<String> paths = new ArrayList<String>();

					if ( category == 70 ) {
	        			ResMgr.getFolderFiles( "ic_effect_fashions", paths );
	        		}
	        		else if ( category == 71 ) {
	        			ResMgr.getFolderFiles( "ic_effect_sketchs", paths );
	        		}
	        		else if ( category == 73 ) {
	        			ResMgr.getFolderFiles( "ic_effect_blurs", paths );
	        		}

					for( String path : paths ) {
	        			EditState item = new EditState();
	        			item.path = path;
	        			item.thumbnail = ResMgr.getBitmapPath(path,1);
	        			String name, indexString;
	    				int slash = path.lastIndexOf( '/' );
	    				name = path.substring( slash+4 );
	    				int dot = name.lastIndexOf( '.' );
	    				if ( dot > 0 ) {
	    					item.label = name.substring( 0, dot );
	    				} else {
	    					item.label = name;
	    				}
	    				indexString = path.substring( slash+1, slash+3 );
	    				item.index = AppUtil.parseInt( indexString );

	    				decoItems.add( item );
					}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
		    	return true;
	        }
		}.execute();
	}

	/**
	 * Same rebuild for the beauty folders of tools 51 to 55, at divider 1.
	 */
	private void initBeautyTools( final int category ) {
		Log.d("PhotoEditor", "# doInitBeautyTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
				itemsBox.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideLoadingDialog();
        		populateItems( category );
				itemsBar.setVisibility( View.VISIBLE );
	        }
	        private Boolean runTask() {
	        	try {
					for( int i=0; i<decoItems.size(); i++) {
						EditState item = decoItems.get(i);
						if ( item.thumbnail != null ) {
							item.thumbnail.recycle();
						}
						item.thumbnail = null;
					}
					decoItems.clear();

					List<String> paths = new ArrayList<String>();

					if ( category == 51 )
	        			ResMgr.getFolderFiles( "ic_beauty_brights", paths );
	        		else if ( category == 52 )
	        			ResMgr.getFolderFiles( "ic_beauty_smooths", paths );
	        		else if ( category == 53 )
	        			ResMgr.getFolderFiles( "ic_beauty_whitens", paths );
	        		else if ( category == 54 )
	        			ResMgr.getFolderFiles( "ic_beauty_curves", paths );
	        		else if ( category == 55 )
	        			ResMgr.getFolderFiles( "ic_beauty_filters", paths );

					for( String path : paths ) {
	        			EditState item = new EditState();
	        			item.path = path;
	        			item.thumbnail = ResMgr.getBitmapPath(path,1);
	        			String name, indexString;
	    				int slash = path.lastIndexOf( '/' );
	    				name = path.substring( slash+4 );
	    				int dot = name.lastIndexOf( '.' );
	    				if ( dot > 0 ) {
	    					item.label = name.substring( 0, dot );
	    				} else {
	    					item.label = name;
	    				}
	    				indexString = path.substring( slash+1, slash+3 );
	    				item.index = AppUtil.parseInt( indexString );

	    				decoItems.add( item );
					}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
		    	return true;
	        }
		}.execute();
	}

	//############################################################################

	private void initFaceTools( final int category ) {
		// Rebuilds decoItems for the makeover tools 11 to 16 at divider 4. Unlike the other
		// loaders, entries whose thumbnail fails to load are dropped, the label keeps its
		// extension, and index stays 0.
		Log.d("PhotoEditor", "# doInitFaceTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
				itemsBox.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
// Run on UI thread
				hideLoadingDialog();
				// buildThumbnailBar is used here instead of populateItems, so taps set a deco
				// overlay rather than running a process. Waiting for face detection afterwards
				// lets the view zoom to the face.
				buildThumbnailBar();
				itemsBar.setVisibility( View.VISIBLE );
				waitForFaceDetection();
	        }

	        private Boolean runTask() {
	        	try {
					for( int i=0; i<decoItems.size(); i++) {
						EditState item = decoItems.get(i);
						if ( item.thumbnail != null ) {
							item.thumbnail.recycle();
						}
						item.thumbnail = null;
					}
					decoItems.clear();
	        		int divider = 4;

					List<String> paths = new ArrayList<String>();

					if ( category == 11 )
	        			ResMgr.getFolderFiles( "face_eyeball", paths );
	        		else if ( category == 12 )
	        			ResMgr.getFolderFiles( "face_blusher", paths );
	        		else if ( category == 13 )
	        			ResMgr.getFolderFiles( "face_lips", paths );
	        		else if ( category == 14 )
	        			ResMgr.getFolderFiles( "face_eyeline", paths );
	        		else if ( category == 15 )
	        			ResMgr.getFolderFiles( "face_hair", paths );
	        		else if ( category == 16 )
						ResMgr.getFolderFiles( "face_mask", paths );

					for( String path : paths ) {
						Bitmap thumb = ResMgr.getBitmapPath(path,divider);
						if ( thumb != null ) {
		        			EditState item = new EditState();
		        			item.path = path;
		        			item.thumbnail = thumb;
		        			item.label = path.substring( path.lastIndexOf('/')+4 );
		        			decoItems.add( item );
						}
					}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
		    	return true;
	        }

		}.execute();
	}

	//############################################################################

	public final void applyCurveItem( int category, int index ) {
		// Builds the curve argument from the item: a two-digit index, a dash, then the label, so
		// index 3 with label warm gives 03-warm. Category 53 uses the whitening set and any other
		// category the curve set. A bad index throws inside the try and is printed.
		try {
			EditState item = decoItems.get( index );
			String curvePoints = String.format("%02d-%s", item.index, item.label );
			if ( category == 53 )
				EditorHelper.nativeProcCurve( "beauty_whitens", curvePoints );
			else
				EditorHelper.nativeProcCurve( "beauty_curves", curvePoints );
		} catch( Exception e ) { e.printStackTrace(); }
	}

	//############################################################################

	public final void processDecoAction( int index, int progress ) {
		// Applies a deco item: text mode loads the item's bitmap at divider 1 into the view, and
		// sticker mode redraws the border from a fresh copy of the photo; other modes do nothing.
		// decoItems.get throws for a bad index, which the calling click handler catches.
		Log.d("PhotoEditor", "# processDecoAction... ");
		EditState item = decoItems.get( index );
		if ( editorView.isTextMode() ) {
			Bitmap bitmap = ResMgr.getBitmapPath( item.path, 1 );
			if ( bitmap != null )
				editorView.setDecoBitmap( bitmap );
		}
		else if ( editorView.isStickerMode() ) {
			// Border strength is fixed, the progress argument is not used
			int alpha = (int)( Math.max(5,15) / 20.0F * 255 );
			// from the photo as it was, so a new pick replaces the last border
			NativeFunc.reloadPhoto();
			pullPixelsFromNative( 1 );
			// The border is drawn at alpha 15 / 20 * 255 = 191 onto the bitmap just pulled from
			// buffer 1.
			EditorHelper.drawBorderEffect( photoBitmap, index, alpha );
			editorView.invalidate();
		}
	}

	// ###########################################################################

	public final void processBeautyAction( final int action, final int index, final int progress ) {
		// Runs the beauty tool off the UI thread. Each run begins with reloadPhoto and a pull of
		// buffer 1, which openTool filled when the tool opened, so a new item or value replaces
		// the last result in the bitmap instead of stacking on it. The result is merged with the
		// selection and pulled from buffer 2.
		Log.d("PhotoEditor", "# processBeautyAction... ");
		new AsyncTask<Void, Integer, Boolean>() {
			String label = "";
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
	        }
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideLoadingDialog();
				editorView.invalidate();
	        }
	        private Boolean runTask() {
	        	try {
					NativeFunc.reloadPhoto();
					pullPixelsFromNative( 1 );

					// Brighten and smooth go to native calls with the item index and slider value,
					// whitening and curves go through applyCurveItem, and 55 applies a photo
					// filter; other actions only merge and pull.
					if ( action == 51 )
						NativeFunc.procBeautyBrighten( index, progress );
					else if ( action == 52 )
						NativeFunc.procBeautySmooth( index, progress );
					else if ( action == 53 )
						applyCurveItem( action, index );
					else if ( action == 54 )
						applyCurveItem( action, index );
					else if ( action == 55 )
						NativeFunc.procPhotoFilter( index, progress );
					/////////////////////////////////////////////////////////
					NativeFunc.mergeWithSelect();
					pullPixelsFromNative( 2 );
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	            return true;
	        }
		}.execute();
	}

	// ###########################################################################

	public final void processEffectAction( final int task, final int index, final int progress ) {
		// Effect counterpart of processBeautyAction, starting from buffer 1 the same way. alpha is
		// computed on the UI thread before the work, with the slider floored at 5: 16 gives 204
		// and 2 gives 63. Fashion draws onto the bitmap in Java, sketch runs the native effect and
		// then its overlay, and other tasks are native only.
		new AsyncTask<Void, Integer, Boolean>() {
			int alpha;
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showLoadingDialog();
				alpha = (int)( Math.max(5,progress) / 20.0F * 255 );
	        }
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideLoadingDialog();
				editorView.invalidate();
	        }
	        private Boolean runTask() {
	        	try {
					NativeFunc.reloadPhoto();
					pullPixelsFromNative( 1 );
					// ##################################################

					if ( task == 70 ) {
						EditorHelper.drawFashionEffect( photoBitmap, index, alpha );
					}
					else if ( task == 71 ) {
						// For sketch the native effect runs first; index 0 keeps that result, and
						// a higher index pulls buffer 2 and draws the overlay with a floor of 1
						// instead of 5.
						NativeFunc.procPhotoEffect( task, index, progress );
						if ( index > 0 ) {
							pullPixelsFromNative( 2 );
							alpha = (int)( Math.max(1,progress) / 20.0F * 255 );
							EditorHelper.drawSketchEffect( photoBitmap, index, alpha );
						}
					}
					else
						NativeFunc.procPhotoEffect( task, index, progress );

					// ##################################################
					NativeFunc.mergeWithSelect();
					pullPixelsFromNative( 2 );
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	            return true;
	        }
		}.execute();
	}

	//############################################################################

	public final void populateItems( final int category ) {
		// Builds one clickable thumbnail per decoItems entry; itemsBox's tag holds the highlighted
		// one. A tap highlights it and, by the current mode, re-runs beauty or effect with the
		// slider value, sets the skin brush type, or applies a deco item at 15. The slider then
		// shows that value, or 10 in skin mode or when no mode matched.
		try {
			itemsBox.setVisibility( View.VISIBLE );
			itemsBox.setTag( null );
			// Items are 70 dp wide, or 80 dp when the label has 12 or more characters.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( dp2Px(70), ViewGroup.LayoutParams.WRAP_CONTENT );
			lp.setMargins( dp2Px(2), 0, 0 , 0 );
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams( dp2Px(80), ViewGroup.LayoutParams.WRAP_CONTENT );
			lp2.setMargins( dp2Px(2), 0, 0 , 0 );
			for( int i=0; i<decoItems.size(); i++) {
				EditState item = decoItems.get(i);
				final int idx = i;
				final LinearLayout layout = new LinearLayout( PhotoEditor.instance );
					layout.setOrientation( LinearLayout.VERTICAL );
					layout.setGravity( Gravity.CENTER );
					if ( item.label!=null && item.label.length() >= 12 ) {
						layout.setLayoutParams( lp2 );
					} else {
						layout.setLayoutParams( lp );
					}
					layout.setClickable( true );
					layout.setBackgroundResource( R.drawable.btn_bar_state );
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showAds();
							try {
								if ( itemsBox.getTag() !=null ) {
									ViewGroup previous = (ViewGroup)itemsBox.getTag();
									previous.setBackgroundResource( R.drawable.btn_bar_state );
								}
								itemsBox.setTag( layout );
								layout.setBackgroundResource( R.drawable.btn_active );
								int progress = 10;
								if ( editorView.isBrushMode() ) {
									progress = seekBar.getProgress();
									lastBeautyIndex = idx;
									processBeautyAction( category, lastBeautyIndex, progress );
								}
								else if ( editorView.isActionMode() ) {
									progress = seekBar.getProgress();
									lastEffectIndex = idx;
									processEffectAction( category, lastEffectIndex, progress );
								}
								else if ( editorView.isSkinMode() ) {
									setSkinBrushType( idx );
								}
								else if ( editorView.isDrawOrTextMode() ) {
									progress = 15;
									processDecoAction( idx, progress );
								}
								seekBar.setProgress( progress );
							} catch( Exception e ) {
								e.printStackTrace();
							}
						}
					});
					///////////////////////////////////////

					if ( i==0 && category == 21 ) {
						// The skin brush, the sketch effect and beauty brush modes start with item
						// 0 highlighted: the skin brush takes type 1 at once, sketch and beauty
						// record index 0, and beauty also sets the slider to 0.
						itemsBox.setTag( layout );
						layout.setBackgroundResource( R.drawable.btn_active );
						setSkinBrushType( i );
					} else if ( i==0 && category == 71 ) {
						itemsBox.setTag( layout );
						layout.setBackgroundResource( R.drawable.btn_active );
						lastEffectIndex = 0;
					} else if ( i==0 && editorView.isBrushMode() ) {
						itemsBox.setTag( layout );
						layout.setBackgroundResource( R.drawable.btn_active );
						lastBeautyIndex = 0;
						seekBar.setProgress( 0 );
					}
					///////////////////////////////////////
					int padding = SysHelper.dp2Px(2);
					layout.setPadding(padding, padding, padding, padding);

					// Stickers and borders get a 40 dp image only; other categories get a 25 dp
					// icon stretched to fit above a one-line white label.
					if ( category == 92
							|| category == 93 ) {
						LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
								dp2Px(40),dp2Px(40) );
						ImageView iv = new ImageView( PhotoEditor.instance );
							iv.setLayoutParams( lp3 );
							iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							int pad3 = SysHelper.dp2Px(3);
							iv.setPadding( pad3, pad3, pad3, pad3 );
							iv.setImageBitmap( item.thumbnail );
							layout.setTag( iv );
							layout.addView( iv );
					}
					else {
						LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
								dp2Px(25),dp2Px(25) );
							lp3.setMargins( 0, SysHelper.dp2Px(1), 0 , 0 );
						ImageView iv = new ImageView( PhotoEditor.instance );
							iv.setLayoutParams( lp3 );
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							iv.setImageBitmap( item.thumbnail );
							layout.setTag( iv );
							layout.addView( iv );
						LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT );
						TextView tv = new TextView( PhotoEditor.instance );
							tv.setLayoutParams( lp4 );
							tv.setMaxLines( 1 );
							tv.setTextColor( 0xFFFFFFFF );
							tv.setTextSize( 10 );
							tv.setText( item.label );
						layout.addView( tv );
					}
				itemsBox.addView( layout );
			}
			if ( category == 91 ) {
				inputText.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
			} else if ( category == 71 ) {
				// Sketch applies item 0 as soon as the list appears, using the slider value, which
				// openTool had already set to 16 when it started the load.
				int progress = seekBar.getProgress();
				processEffectAction( category, lastEffectIndex, progress );
			}
		} catch( Exception e ) { e.printStackTrace(); }
	}
	// ###########################################################################

    private ViewGroup sideBar;

    /**
     * Adds one thumbnail per decoItems entry to itemsBox, in list order. The box's tag tracks the
     * highlighted thumbnail and is reset to null first, so no thumbnail starts highlighted. All
     * thumbnails share one LayoutParams with a 5 dp left margin.
     */
    public final void buildThumbnailBar()
    {
        try
        {
            itemsBox.setVisibility(View.VISIBLE);
            itemsBox.setTag(null);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lparam.setMargins(dp2Px(5), 0, 0, 0);

            for (int i = 0; i < decoItems.size(); i++)
            {
                EditState item = decoItems.get(i);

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
                        PhotoEditor.this.showAds();
                        try
                        {
                            // Remove highlight from the previously active thumb
                            if (PhotoEditor.this.itemsBox.getTag() != null)
                                ((ViewGroup) PhotoEditor.this.itemsBox.getTag())
                                        .setBackgroundResource(R.drawable.btn_bar_state);

                            PhotoEditor.this.itemsBox.setTag(layout);
                            layout.setBackgroundResource(R.drawable.btn_active);

                            // show Overlay when in deco mode
                            if (editorView.isDecoMode()) {
                                Bitmap overlay = ResMgr.getBitmapPath(item.path, 1);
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
                // Each icon is 45 by 40 dp with 5 dp padding, scaled to fit; the item layout's tag
                // holds it.
                ImageView icon = new ImageView(PhotoEditor.instance);
                icon.setLayoutParams(lp);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int inset = SysHelper.dp2Px(5);
                icon.setPadding(inset, inset, inset, inset);
                icon.setImageBitmap(decoItems.get(i).thumbnail);
                layout.setTag(icon);

                layout.addView(icon);

                itemsBox.addView(layout);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets acneCount and maps options 0 to 3 onto brush types 1 to 4. Any other option keeps the
     * previous skinBrushType, and that value is still sent to the skin brush.
     */
    public final void setSkinBrushType(int option) {

        acneCount = 0;
        switch (option)
        {
            case 0:

                skinBrushType = 1;
                break;
            case 1:
                skinBrushType = 2;
                break;
            case 2:
                skinBrushType = 3;
                break;
            case 3:
                skinBrushType = 4;
                break;
        }

        editorView.getSkinBrush().setBrushType(skinBrushType);
    }


    public final void openTool(int toolID) {
        // Opens a tool by ID. It hides the red sign, snapshots the bitmap into native buffer 1,
        // starts the native editor, hides the quick and main bars, and shows the editor layout
        // with the optional panels hidden. The switch then shows what this tool needs and sets
        // defValue, and after showTool a non-negative defValue reveals the shared slider at that
        // value.
        try {
            hideOverlay(null);

            // Buffer 1 then holds the photo as it was when the tool opened; cancel in
            // finishEditing and undo outside slim mode pull it back.
            pushPixelsToNative(1);
            // startEditor here is matched by endEditor in finishEditing, which passes 1 on commit
            // and 0 on cancel. It comes before the cases below, some of which start the tool's
            // first engine step.
            NativeFunc.startEditor(toolID);

            // Hide QuickAction bar
            editorView.getQuickAction().hide();

            // Hide QuickBar
            quickBar.setVisibility(View.GONE);
            quickCmdBar.setVisibility(View.GONE);

            compareLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);

            editorLayout.setVisibility(View.VISIBLE);


            if (activeBar != null)
            {
                activeBar.setVisibility(View.GONE);
            }

            // Undo and redo start greyed; the processing callbacks enable undo once a step
            // succeeds.
            undoButton.setBackgroundResource(R.drawable.btn_undo_gray);

            redoButton.setBackgroundResource(R.drawable.btn_redo_gray);


            sliderBottomLayout.setVisibility(View.GONE);
            brushBottomLayout.setVisibility(View.GONE);
            autoPanel.setVisibility(View.GONE);
            adjustBar.setVisibility(View.GONE);
            rotateFlipBar.setVisibility(View.GONE);

            brushPanel.setVisibility(View.GONE);
            itemsBar.setVisibility(View.GONE);
            itemsBox.setVisibility(View.GONE);
            toolColorButton.setVisibility(View.GONE);
            inputText.setVisibility(View.GONE);
            brushButton.setVisibility(View.GONE);
            brushColorButton.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);


            labelTwo.setText("Value: ");

            // deselect previously selected buttons
            if (adjustBar.getTag() != null) {
                ((Button) adjustBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
            }

            // A defValue of -1 keeps the shared slider hidden; tools that set 0 or more get it
            // shown at that value.
            int defValue = -1;
            // The effect tools open on item 0; the slider release re-applies the item in use.
            lastEffectIndex = 0;
            findViewById(R.id.ivEtIcon);
            switch (toolID) {
                case 1:
                    defValue = 0;

                    sliderBottomLayout.setVisibility(View.VISIBLE);


                    labelOne.setText("Eyes Enlarger");

                    labelTwo.setText("Enlarge: ");

                    // The eye tool zooms to a face that is already found but does not wait for
                    // detection, unlike cases 3 and 4.
                    if (detectedFaceRect != null) {
                        editorView.zoomToRect(detectedFaceRect, true);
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

                    // Both Face-V sliders start at 0 each time the tool opens.
                    topSeekBar.setProgress(0);
                    midSeekBar.setProgress(0);

                    labelTwo.setText("Face-V MakeUp");

                    if (detectedFaceRect != null) {
                        editorView.zoomToRect(detectedFaceRect, true);
                    } else {
                        waitForFaceDetection();
                    }
                    break;

                case 4:
                    defValue = 0;
                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelOne.setText("Breast Adjustment");

                    if (detectedFaceRect != null) {
                        editorView.zoomToRect(detectedFaceRect, true);
                    } else {
                        waitForFaceDetection();
                    }
                    break;

                case 5:
                    // The leg and body tools set only a title and a slider default of 10 here.
                    labelOne.setText("Shape-legs");

                    defValue = 10;
                    break;
                case 6:
                    labelOne.setText("Shape-body");

                    defValue = 10;
                    break;

                case 11:
                    // The makeover tools 11 to 16 differ only in titles and defaults; their items
                    // load in the background through initFaceTools.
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

                    // Acne opens with the slider at 15; the tool size follows it only once the
                    // user moves it.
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

                    topSeekBar.setProgress(12);
                    midSeekBar.setProgress(5);

                    Log.d("PhotoEditor", "# doInitBrushSkin... ");
                    new DecoItemsLoader(this, 21).execute();
                    // Skin detection runs off the UI thread. A result of 0 sets
                    // EditorView.numFaces to -1, logged as manual selection mode; any other result
                    // is stored as the face count.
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
                            // A tool closed or switched meanwhile is not shown again.
                            if (editorView.getMode() == toolID)
                                editorView.showTool(toolID);
                        }

                    }.execute();

                    // This brush uses topSeekBar and midSeekBar, preset to 12 and 5 above, so the
                    // shared slider stays hidden.
                    defValue = -1;
                    break;



                case 30:
                    labelOne.setText("Photo Cropping");
                    adjustBar.setVisibility(View.VISIBLE);
                    btnAspect.setText("Ratio 1:1");
                    btnCustom.setText("Crop free");
                    // Crop starts in free mode and scale with the ratio kept; the tag records
                    // which of the two buttons is highlighted.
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
                    toolColorButton.setVisibility(View.VISIBLE);

                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("Size:");

                    defValue = 0;
                    break;

                case 33:        // rotate
                    rotateFlipBar.setVisibility(View.VISIBLE);
                    labelOne.setText("Rotate Photo");
                    break;
                case 34:        // flip
                    rotateFlipBar.setVisibility(View.VISIBLE);
                    labelOne.setText("Flip Photo");
                    break;

                case 35:        // color
                {
                    labelOne.setText("Brightness/Contrast");
                    sliderLabel1.setText("Brightness: ");
                    sliderLabel2.setText("Contrast: ");

                    brushPanel.setVisibility(View.VISIBLE);

                    // saveColorValues here pairs with restoreColorValues on the cancel path of
                    // finishEditing for frame tools.
                    editorView.saveColorValues();
                    // The sliders start from editorView's values: brightness and contrast of 0
                    // give (128 / 255) * 20 = 10.04, truncated to 10.
                    int _brightness = (int) (((editorView.brightness + 128) / 255.0f) * 20);
                    int _contrast = (int) (((editorView.contrast + 128) / 255.0f) * 20);

                    topSeekBar.setProgress(_brightness);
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
                    // Hue from 0 to 255 and saturation from 0 to 2 map onto 0 to 20, so a
                    // saturation of 1.0 starts the slider at 10.
                    int _hue = (int) ((editorView.hue / 255.0f) * 20);
                    int _saturation = (int) ((editorView.saturation / 2.0f) * 20);

                    topSeekBar.setProgress(_hue);
                    midSeekBar.setProgress(_saturation);

                    sliderBottomLayout.setVisibility(View.VISIBLE);

                    labelTwo.setText("HUE/Saturation");
                    break;
                }

                case 50:
                    labelOne.setText("Auto-Retouch Beauty");
                    // Auto-retouch shows only the level panel; the menu item that opens it runs
                    // level 1 itself.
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
                    // The effects from here to 79 have no item list and apply item 0 at strength 5
                    // as soon as they open.
                    processEffectAction(toolID, 0, 5);
                    break;

                case 73:    // Blur
                    labelOne.setText("Blurring Effect");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Blur value: ");
                    defValue = 5;
                    initEffectTools(toolID);
                    // Blur loads its item list and also applies item 0 at strength 5 straight
                    // away.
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

                    // Drawing starts its size and feather sliders at 12 and 5 and shows the brush
                    // colour button.
                    topSeekBar.setProgress(12);
                    midSeekBar.setProgress(5);
                    break;

                case 91:    // text
                    labelOne.setText("Add Deco Text");
                    sliderBottomLayout.setVisibility(View.VISIBLE);
                    labelTwo.setText("Text: ");
                    // The text tool shows the input field; populateItems focuses it and raises the
                    // keyboard once the items load.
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

            // showTool comes after the panel setup and before the default value, so the deco-mode
            // check below sees the new tool.
            editorView.showTool(toolID);
            if (defValue >= 0) {

                sliderBottomLayout.setVisibility(View.VISIBLE);

                labelTwo.setVisibility(View.VISIBLE);

                seekBar.setVisibility(View.VISIBLE);

                // setProgress here reports fromUser as false, so the slider listener does not pass
                // this default on; deco mode therefore has its alpha set directly.
                seekBar.setProgress(defValue);
                if (editorView.isDecoMode()) {
                    // map slider range 0~20 to deco param 0~255
                    editorView.setDecoAlpha((int) (255.0f * (defValue / 20.0f)));
                }
            }

            updateZoomText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void finishEditing(boolean bCommit) {

        // Leaves the tool. It restores the quick bar, and its command bar if a selection is
        // showing, brings back the main bars and closes the editor panels and any open bar. A
        // commit bakes deco or text into the bitmap and pushes it to buffer 2, or applies an image
        // action; a cancel restores colour values in frame mode or pulls buffer 1 otherwise.
        try {
            // Show QuickBar
            quickBar.setVisibility(View.VISIBLE);
            if (editorView.getQuickAction().isShowing())
                quickCmdBar.setVisibility(View.VISIBLE);

            // Leaving a tool disarms the quick undo button that commitEdit armed.
            btnQuickUndo.setTag(null);
            btnQuickUndo.setBackgroundResource(R.drawable.btn_undo_gray);

            compareLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            editorLayout.setVisibility(View.GONE);

            brushPanel.setVisibility(View.GONE);
            itemsBar.setVisibility(View.GONE);

            if (activeBar != null)
            {
                activeBar.setVisibility(View.GONE);
                ((ViewGroup) activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);

                activeBar = null;
            }

            if (bCommit) {
                if (editorView.isDecoMode() || editorView.isTextMode()) {
                    Log.d("PhotoEditor", "# applyDecoOnPhoto... ");
                    // The deco is drawn while the tool is still shown; hideTool comes later in
                    // this method.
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

                        // runOnUiThread runs the applier immediately, since this method is on the
                        // UI thread.
                        runOnUiThread(new ImageActionApplier(this));
                    }
                }

                isDirty = true;
            } else {
                // The frame tools' sliders only change editorView's colour values, so cancel
                // resets those instead of the pixels.
                if (editorView.isFrameMode())
                {
                    editorView.restoreColorValues();
                }
                else
                {
                    pullPixelsFromNative(1);  // restore original bitmap ("input image")
                }
            }
            editorView.hideTool();

            NativeFunc.endEditor(bCommit ? 1 : 0);

            updateZoomText();

            System.gc(); // clean up any large elements we are not using anymore
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void commitEdit()
    {
        try
        {
            // Marks the photo changed, arms quick undo with a non-null tag, and refreshes the
            // bitmap from buffer 1.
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

    public final void cancelEdit()
    {
        try
        {
            // Refreshes the bitmap from buffer 2 and redraws.
            pullPixelsFromNative(2);

            editorView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void showAds()
    {
        // Called at the start of most taps: refreshes the banner in adsLayout and lets AdsMgr show
        // an interstitial on clicks.
        ViewGroup viewAds = (ViewGroup) findViewById(R.id.adsLayout);
        AdsMgr.showAdsBannerGame(instance, viewAds);
        AdsMgr.showClickAdsInsters(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the innermost open thing: an open tool is cancelled, else an open bar is
        // closed along with the red sign, else unsaved changes bring up the save prompt, else the
        // activity finishes. The key is consumed in each of these cases, even when an exception is
        // caught.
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
                    dialog.setCanceledOnTouchOutside(false);
                    ImageView iconImage = (ImageView) dialog.findViewById(R.id.ivIcon);
                    iconImage.setImageResource(R.drawable.btn_save);
                    TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                    tvTitle.setText("Save change?");
                    TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
                    tvMessage.setText(" Do you want to save the changes? ");

                    Button btnClose = (Button) dialog.findViewById(R.id.btClose);
                    btnClose.setOnClickListener(new SaveChangesCloseListener(this, dialog));

                    Button btnOK = (Button) dialog.findViewById(R.id.btOK);
                    btnOK.setText("Yes");
                    // Yes saves through the save dialog in mode 1, which quits the editor after
                    // the save (or on its Cancel).
                    btnOK.setOnClickListener(new SaveChangesYesListener(this, dialog));


                    Button btnNo = (Button) dialog.findViewById(R.id.btNo);
                    btnNo.setOnClickListener(new SaveChangesNoListener(this, dialog));

                    Button btnCancel = (Button) dialog.findViewById(R.id.btCancel);
                    btnCancel.setOnClickListener(new SaveChangesCancelListener(this, dialog));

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

	private int 		toolIndex 			= 0;
	
	// //////////////////////////////////////////////////////////////////////////
	// lifecycle methods
	// //////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		// Registers fresh auth listeners each time the activity resumes, with instance as their
		// context. A successful share unlocks a feature, closes the open bar and reruns setupBars
		// so icons and lock checks refresh. A finished sign-in shares the app link or the saved
		// file, depending on autoShare.
		super.onResume();
		Log.d("PhotoEditor", "### onResume().....");
		
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {

			@Override
			public final void onSignInFailed() {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public final void onShareResult(boolean isSuccess, String msg) {

				if (!isSuccess) {
					Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(instance, msg + ". Feature unlocked!",
							Toast.LENGTH_SHORT).show();

					// A tap on a locked bar stores that bar in activeBar without showing it, which
					// is how this picks the feature; with no bar or another bar recorded, makeup
					// is unlocked.
					if (activeBar == beautyBar) {
						AppShare.setShared(AppShare.shareTypeBeauty);
					} else if (activeBar == effectBar) {
						AppShare.setShared(AppShare.shareTypeEffect);
					} else {
						AppShare.setShared(AppShare.shareTypeMakeup);
					}
					
					try {
						if (activeBar != null) {
							 activeBar.setVisibility(View.GONE);
							((ViewGroup) activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
						}
					 
						activeBar = null;
						
						setupBars();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public final void onSignedIn(String name) {
				Toast.makeText(instance, "Welcome " + name,
						Toast.LENGTH_SHORT).show();
				// With autoShare the app link is posted; otherwise the saved file under
				// the app folder is posted with the comment.
				if(autoShare) {
					FbMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME"); 
				} else {
					FbMgr.postPhotoToWall(SysHelper.appFolder+outputFileName, comment);
				}
				
			}
		});
		
		GPlusMgr.setContext(instance);
		GPlusMgr.setAuthListener( new GPlusMgr.AuthListener() {
			@Override
			public final void onSignInFailed() {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public final void onSignedIn(String username) {
				Toast.makeText(instance, "Welcome "+username, Toast.LENGTH_SHORT).show();
				if(autoShare) {
					GPlusMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME"); 
				} else {
					GPlusMgr.sharePhotoOnWall(SysHelper.appFolder+outputFileName, comment);
				}
			}

			// Unlocks by the same activeBar rule as FbMgr's listener, then closes the bar and
			// reruns setupBars.
			@Override
			public final void onShareResult(boolean enabled, String msg) {
				Toast.makeText(instance, msg+". Feature unlocked!", Toast.LENGTH_SHORT).show();
				if(activeBar == beautyBar) {
					AppShare.setShared(AppShare.shareTypeBeauty);
				} else if(activeBar == effectBar) {
					AppShare.setShared(AppShare.shareTypeEffect);
				} else {
					AppShare.setShared(AppShare.shareTypeMakeup);
				}
				
				try {
					if (activeBar != null) {
						 activeBar.setVisibility(View.GONE);
						((ViewGroup) activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
					}
					 
					activeBar = null;
					
					setupBars();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
		
		// container for the ad banner
		ViewGroup adsLayout 	= (ViewGroup) findViewById(R.id.adsLayout);
		AdsMgr.showAdsBannerGame(instance, adsLayout);
		AdsMgr.showAdsInsters(instance);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("PhotoEditor", "# onActivityResult");
		// 1001 answers the picker from onCreate: a picked image is loaded, and any other result
		// finishes the activity since there is no photo to edit. Every result is also offered to
		// GPlusMgr after the switch.
		switch(requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					loadPhoto(null, data.getData(), null);
				} else {
					finish();
				}
				break;
			case 64206: // Facebook SDK callback request code
				FbMgr.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
		GPlusMgr.onActivityResult(requestCode, resultCode, data);
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// photo manipulation function methods
	// //////////////////////////////////////////////////////////////////////////
	public static float normalize(float value, float valMin, float valMax) {
		// Fraction of the way from valMin to valMax, made positive: 75 in 50 to 150 gives 0.25 and
		// 200 gives 1.5. Equal bounds divide by zero, giving infinity or NaN in float arithmetic.
		return Math.abs((value - valMin) / (valMax - valMin));
	}
	
	/*
	 * Drag panels
	 */
	public final boolean onDragTouch(MotionEvent motionEvent) {
		// Moves whichever bar a handle started dragging and saves its place on release. The result
		// is true while a drag is active, otherwise false.
		boolean result = false;
		
		try {

		      switch (motionEvent.getAction()) {

		      case MotionEvent.ACTION_UP:

		    	  // The saved string has width and height 0; the readers use only x and y.
		    	  if(draggingQuickBar) {
		    		  String val = String.format("%d-%d-%d-%d", barX, barY, 0, 0);
		    		  PrefSave.setStr(PhotoEditor.quickBarLocationKey, val);
		    	  } else if(draggingQuickCmd) {
		    		  String val = String.format("%d-%d-%d-%d", barX, barY, 0, 0);
		    		  PrefSave.setStr(PhotoEditor.quickCmdLocationKey, val);
		    	  }
		    	  
		    	  draggingQuickCmd = false;
		    	  draggingQuickBar = false;
		    	  dragOffsetY = 0;
		    	  dragOffsetX = 0;

		          break;

		      // A second finger ends a quick-bar drag but leaves a command-bar drag running.
		      case MotionEvent.ACTION_POINTER_DOWN:
		      case MotionEvent.ACTION_POINTER_UP:
		    	  draggingQuickBar = false;
		          break;

		      case MotionEvent.ACTION_MOVE:

		    	  if(draggingQuickBar) {
			    	  
			    	  int w = quickBar.getWidth();
			    	  int h = quickBar.getHeight();
			    	  					
		    	      // The bar follows the touch minus the offset and is clamped to x at least 0,
		    	      // right edge within the screen width, and y at least 40 dp. On a 1080 px
		    	      // screen with a 200 px bar, an x of 952 is clamped to 880.
		    	      barX = (int)motionEvent.getX() - dragOffsetX;
		    	      barY = (int)motionEvent.getY() - dragOffsetY;
		    	      
		    	      if(barX < 0) {
		    	    	  barX = 0;
		    	      }
		    		  if(barX + w > AppMain.screenWidth) {
		    			  barX = AppMain.screenWidth - w;
		    		  }
		    		  if(barY < dp2Px(40)) {
		    			  barY = dp2Px(40);
		    		  }
		    		  
		    	      String val = String.format("%d-%d-%d-%d", barX, barY, w, h);
					// With a null config applyPanelPosition uses the given x and y directly as
					// margins.
					applyPanelPosition(null, barX, barY);
					
		    	  } else if(draggingQuickCmd) {
		    		  
		    		  int w = quickCmdBar.getWidth();
			    	  int h = quickCmdBar.getHeight();
			    	  					
		    	      barX = (int)motionEvent.getX() - dragOffsetX;
		    	      barY = (int)motionEvent.getY() - dragOffsetY;
		    	      
		    	      if(barX < 0) {
		    	    	  barX = 0;
		    	      }
		    		  if(barX + w > AppMain.screenWidth) {
		    			  barX = AppMain.screenWidth - w;
		    		  }
		    		  if(barY < dp2Px(40)) {
		    			  barY = dp2Px(40);
		    		  }
		    		  
		    	      String val = String.format("%d-%d-%d-%d", barX, barY, w, h);
		  
			    		try {
			    			RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    			pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    			pm.setMargins(barX, barY, 0, 0);
			    			quickCmdBar.setLayoutParams(pm);
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}    
		    	  }
		          break;

		      default:
		          break;
		      }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return draggingQuickBar || draggingQuickCmd ? true: result;
	}
	

	
	/*
	 * reload photo pixels from the native layer on the UI thread
	 */
	public final void showNativeBuffer(final int mode) {
		// Posts to the UI thread, copies every row of the given native buffer into photoBitmap,
		// then redraws. The compare buttons use it: since the bitmap itself is overwritten,
		// pressing shows one buffer and releasing copies the other back.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {

					int width = photoBitmap.getWidth();
					int height = photoBitmap.getHeight();
					int[] line = new int[width];

					for (int y = 0; y < height; ++y) {
						NativeFunc.getPhotoRowPixels(mode, y, line);
						photoBitmap.setPixels(line, 0, width, 0, y, width, 1);
					}

					editorView.invalidate();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * push pixel row to native layer
	 * 
	 * @param mode
	 *            native layer pixels source
	 */
	public final void pushPixelsToNative(final int mode) {
		// Row-by-row copying needs one array of width ints instead of the whole image: 1200 ints
		// rather than 1,080,000 for a 1200 by 900 photo. Rows go from top to bottom at
		// photoBitmap's own size.
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			int[] line = new int[width];

			for (int y = 0; y < height; ++y) {

				photoBitmap.getPixels(line, 0, width, 0, y, width, 1);
				NativeFunc.setPhotoRowPixels(mode, y, line);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * pull pixel row from native layer
	 * 
	 * @param mode
	 *            native layer pixels source
	 */
	public final void pullPixelsFromNative(final int mode) {
		// Reverse of pushPixelsToNative with the same row array. Unlike showNativeBuffer it runs
		// on the calling thread and does not redraw, so callers invalidate the view themselves.
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			int[] line = new int[width];

			for (int y = 0; y < height; ++y) {
				NativeFunc.getPhotoRowPixels(mode, y, line);
				photoBitmap.setPixels(line, 0, width, 0, y, width, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Brush/remover methods
	// //////////////////////////////////////////////////////////////////////////
	public final int getBrushColor() {
		return brushColor;
	}
	
	public final void setBrushColor(int color) {
		try {
			
			// a fully transparent color falls back to white
			if(Color.alpha(color) == 0) {
				brushColor = 0xFFFFFFFF;
			} else {
				brushColor = color;
			}
			// Tints the picker button with the colour as both the multiply and add of a
			// LightingColorFilter, then passes it to QuickAction's colour item.
			pickColorButton.setColorFilter(new LightingColorFilter(brushColor, brushColor));
			editorView.getQuickAction().getColorItem().setColor(brushColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void showColorPicker() {
		// The picker opens at the current brushColor, and a chosen colour goes through
		// setBrushColor.
		ColorPicker.OnColorChangedListener listener = new ColorPicker.OnColorChangedListener() {
			@Override
			public final void onColorChanged(int color) {
				setBrushColor(color);
			}
		};
		
		ColorPicker cp = new ColorPicker(instance, listener);
		cp.showDialog(brushColor);
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// file i/o (retrieving photo) methods
	// //////////////////////////////////////////////////////////////////////////
	
	/**
	 * @param path
	 *            image file path, or null to decode from uri
	 * @param uri
	 *            image content uri
	 * @param bitmap
	 *            not used
	 */
	private void loadPhoto(final String path, final Uri uri, Bitmap bitmap) {
		// Decodes within 1200 by 1200 off the UI thread, calls NativeFunc.init with the size, and
		// copies the rows into native buffer 0. init returning 1 labels the status New and
		// anything else Size.
		Log.d("PhotoEditor", "# addNewPhoto  fileURI = " + uri);
		AsyncTask<Void, Void, Bitmap> decoder = new AsyncTask<Void, Void, Bitmap>() {
			String 		status 		= "";

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();

				showLoadingDialog();
			}

			@Override
			protected final Bitmap doInBackground(Void[] params) {
				return decodeImage();
			}

			@Override
			protected final void onPostExecute(Bitmap result) {
				super.onPostExecute(result);

				hideLoadingDialog();
				
				// setupViews runs here, on the UI thread and after decoding, whether or not
				// decoding worked, so the view and bars exist before setBitmap hands the bitmap to
				// editorView.
				setupViews();

				if (result != null) {
					setBitmap(result);
				} else {
					Toast.makeText(instance, "Error occurred!",
							Toast.LENGTH_LONG).show();
				}
			}

			private Bitmap decodeImage() {
				Bitmap result = null;

				try {
					if (path != null) {
						// A file path wins over the URI; both are decoded to fit within 1200 by
						// 1200.
						result = BitmapHelper.decodeBitmapFromFile(path, 1200, 1200);
					} else {
						result = BitmapHelper.decodeBitmapFromURI(uri, 1200, 1200);
					}

					// put to native
					if (result != null) {
						int addNew = 0;
						int width = result.getWidth();
						int height = result.getHeight();

						// new edit one file
						addNew = NativeFunc.init(width, height);

						status = String.format("%s (%d, %d)", addNew == 1 ? "New" : "Size", width, height);

						// put new picture to native layer
						int[] line = new int[width];
						// The decoded rows go into buffer 0 from the background thread, before the
						// bitmap reaches the UI.
						for (int y = 0; y < height; ++y) {
							result.getPixels(line, 0, width, 0, y, width, 1);
							NativeFunc.setPhotoRowPixels(0, y, line);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		};
		decoder.execute();
	}

	// //////////////////////////////////////////////////////////////////////////
	// bind bitmap to editorview methods
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * @param bitmap
	 *            new photo bitmap
	 */
	public final void setBitmap(Bitmap bitmap) {
		// Swaps in a new working bitmap: the old one is recycled, the new one is marked as having
		// alpha and given to editorView, and face detection starts on it in the background.
		try {
			if (photoBitmap != null) 
				photoBitmap.recycle();
			photoBitmap = bitmap;
			photoBitmap.setHasAlpha(true);
			editorView.setBitmap(photoBitmap);
			
			startFaceDetection(photoBitmap);
			
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// //////////////////////////////////////////////////////////////////////////
	// automatic image processing function
	// //////////////////////////////////////////////////////////////////////////
	/*
	 * face morphing, stretch processing
	 */
	public final void applySkewSlim(RectF rect, float rotate, float power) {
		// Turns a rectangle drawn on screen into a skew step on the photo. The inverse display
		// matrix maps it to bitmap coordinates, rounded to whole pixels. The angle chooses the
		// direction: -150 to -30 is 0, 30 to 150 is 1, -30 to 30 is 3, beyond 150 either way is 2.
		// The tests run in that order, so -30 gives 0, 150 gives 1, and only NaN reaches -1.
		try {
			Matrix matrix = new Matrix();
			editorView.getDisplayMatrix().invert(matrix);
			matrix.mapRect(rect);

			final Rect srcRect = new Rect(Math.round(rect.left),
					Math.round(rect.top),
					Math.round(rect.right),
					Math.round(rect.bottom));
			final int action;

			if (rotate >= -150 && rotate <= -30) {
				action = 0;
			} else if (rotate >= 30 && rotate <= 150) {
				action = 1;
			} else if (rotate >= -30 && rotate <= 30) {
				action = 3;
			} else if (rotate >= 150 || rotate <= -150) {
				action = 2;
			} else {
				action = -1;
			}

			// Speed scales the slider plus one by 3.5 / 20 and by the gesture scale: slider 10
			// with scale 1 gives 11 / 20 * 3.5 = 1.925. A scale of 0 or less skips the task.
			final float speed = (seekBar.getProgress() + 1) / 20f * 3.5f * power;

			if (action != -1 && speed > 0) {
				
				
				Log.d("PhotoEditor", "# processSkewSlim... ");

				if (srcRect == null) {
					Toast.makeText(instance, "No range selected!", Toast.LENGTH_LONG).show();
				} else {
					
					new SkewSlimTask(this, srcRect, action, speed).execute();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void doBrushAcne(final float x, final float y) {
		Log.d("PhotoEditor", "# doBrushAcne...");
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					// Maps the tap into bitmap coordinates and the brush size into a bitmap radius
					// through the inverse display matrix; at 200% zoom a 60 px brush becomes a
					// radius of 30. The native acne call gets 4 samples and threshold 255, then
					// buffer 2 is pulled back and the view redrawn. A size of 0 or less does
					// nothing.
					float brushSize = editorView.getToolSize();

					if (!(brushSize <= 0)) {
						Matrix matrix = new Matrix();
						editorView.getDisplayMatrix().invert(matrix);

						float[] pos = { x, y };
						matrix.mapPoints(pos);

						int radius = (int) matrix.mapRadius(brushSize);

						int sampleCount 	= 4;
						int acneThreshold 	= 255;
						NativeFunc.procBrushAcne((int) pos[0], (int) pos[1], sampleCount, radius, acneThreshold);

						acneCount++;

						pullPixelsFromNative(2);
						editorView.invalidate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public final void doBrushDrawing(final Path path) {
		// Burns a finished stroke into the photo on the UI thread. The brush panel is hidden, and
		// the path is copied so the view's own path stays in screen space. The copy is moved into
		// bitmap space and drawn with the tool paint, then the bitmap is pushed to buffer 2.
		Log.d("PhotoEditor", "# doBrushDrawing...");
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					brushPanel.setVisibility(View.GONE);
					
					Matrix matrix = new Matrix();
					editorView.getDisplayMatrix().invert(matrix);
					
					float brushSize = editorView.getToolSize();
					float mappedSize = matrix.mapRadius(brushSize);

					// draw with the size in bitmap coordinates, then restore the view size
					editorView.setToolSize(mappedSize, -1);
					Path newPath = new Path(path);
					newPath.transform(matrix);
					
					Canvas c = new Canvas(photoBitmap);
					c.drawPath(newPath, editorView.getToolPaint());
					
					editorView.setToolSize(brushSize, -1);
					
					pushPixelsToNative(2);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// /////////////////////////////////////////////////////////////////////
	// ///////////================= Auto Retouch ===================////
	// /////////////////////////////////////////////////////////////////////
	public final void processAutoRetouch(int mode) {
		// Runs auto-retouch off the UI thread at one of five levels. It is limited to the detected
		// face rectangle when there is one, with the edges truncated to ints; then it merges with
		// the selection and pulls buffer 2. Success marks the photo changed and starts
		// editorView's twinkle with 15; failure shows an error toast.
		Log.d("PhotoEditor", "# processAutoRetouch  level = " + mode);
		final int level = mode;
		
		AsyncTask<Void, Void, Boolean> solver = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected final void onPreExecute() {
				super.onPreExecute();

				showLoadingDialog();
			}

			@Override
			protected final Boolean doInBackground(Void[] params) {
				return runRetouch();
			}

			@Override
			protected final void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				hideLoadingDialog();

				if (result) {
					isDirty = true;
					editorView.startTwinkle(15);
					editorView.invalidate();
				} else {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}

			private Boolean runRetouch() {
				Boolean success = false;
				try {
					// level indexes retouchFactors from 0 to 4; level 2 passes 2.5 and 4.0. Any
					// other level throws, which is caught and reported as an error.
					double smoothFactor = retouchFactors[level][0];
					double saturFactor = retouchFactors[level][1];

					if (detectedFaceRect == null) {
						NativeFunc.procAutoRetouch(smoothFactor, saturFactor);
						NativeFunc.mergeWithSelect();
					} else {
						NativeFunc.procAutoRetouchFace(smoothFactor, saturFactor, (int) detectedFaceRect.left, (int) detectedFaceRect.top, (int) detectedFaceRect.right, (int) detectedFaceRect.bottom);
						NativeFunc.mergeWithSelect();
					}

					pullPixelsFromNative(2);

					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}
		};
		solver.execute();
	}
	
	public static boolean nativeSkewEye(Rect eyeRect, float strength, int smooth) {
		// Makes the rectangle's height even by moving its top down one pixel, on the caller's own
		// Rect. It then pads a copy by a tenth of the width on each side and a quarter of the
		// height above and below before the native call. 100,199 to 160,240 becomes 94,190 to
		// 166,250. Errors, including running out of memory, return false.
		boolean ret = false;

		try {
			if(eyeRect.height() % 2 != 0) {
				eyeRect.top += 1;
			}
			
			int paddingX = eyeRect.width()/10;
			int paddingY = eyeRect.height()/4;
					
			eyeRect = new Rect(
					eyeRect.left - paddingX,
					eyeRect.top - paddingY,
					eyeRect.right + paddingX,
					eyeRect.bottom + paddingY);
	
			
			NativeFunc.skewEye(eyeRect.left, eyeRect.top, eyeRect.right, eyeRect.bottom, strength, smooth);
			ret = true;
		} catch (OutOfMemoryError ex) {
			ret = false;
			ex.printStackTrace();
		} catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
		}

		
		return ret;
	}
	
	/*
	 * skew/slim processing inside the rect, clamped to the photo bounds
	 */
	public final boolean skewSlim(Rect rect, int action, float slim, int smooth) {
		// A rectangle of -5,10 to 1300,900 on a 1200 by 800 photo is passed as 0, 10, 1200, 800.
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			
			// The native call receives left, top, right, bottom in that order. Only the low sides
			// are raised to 0, and only the high sides are lowered to the bitmap size.
			int left = rect.left < 0 ? 0 : rect.left;
			int right = rect.right <= width ? rect.right : width;
			int top = rect.top >= 0 ? rect.top : 0;
			int bottom = rect.bottom <= height ? rect.bottom : height;
			
			NativeFunc.skewSlim(left, top, right, bottom, action, slim, smooth);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			return false;
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @param quitEdit
	 *            1: save file and finish current edit page, otherwise save file
	 *            only
	 * @param fmtIndex
	 *            store file type 0: jpg 1: png
	 * @param qlyIndex
	 *            compress level 0: high 1: normal 2: low quality
	 * @param bMediaStore
	 *            update media store(gallery)
	 * @param doneButton
	 *            button updated after saving, may be null
	 */
	public final void saveImage(final int quitEdit, final int fmtIndex, final int qlyIndex, final boolean bMediaStore, final Button doneButton) {
		
		// Saves on a background task behind a progress dialog, closing any open bar first.
		AsyncTask<Void, Integer, Boolean> saveTask = new AsyncTask<Void, Integer, Boolean>() {
			
			@Override
			protected final void onPreExecute() {
				
				showProgressDialog("Saving...   ");
			 
				if (activeBar != null) {
					 activeBar.setVisibility(View.GONE);
					((ViewGroup) activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
					activeBar = null;
				}
			}

			@Override
			protected final Boolean doInBackground(Void[] params) {
				return saveToFile();
			}

			private Boolean saveToFile() {
				Boolean success = false;
				String filePath = SysHelper.appFolder + outputFileName;
				
				try {
					Rect dstRect;
					int width = photoBitmap.getWidth();
					int height = photoBitmap.getHeight();
					dstRect = new Rect(0, 0, width, height);

					// The bitmap is drawn onto itself through the ColorMatrix built by editorView,
					// so that matrix is applied to the pixels that are written.
					Canvas canvas = new Canvas(photoBitmap);
					Paint paint = new Paint();
					ColorMatrix colorMatrix = editorView.buildColorMatrix();
					paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

					canvas.drawBitmap(photoBitmap, 0, 0, paint);

					// fmtIndex 0 writes JPG and any other value PNG. Quality index 0, 1 or 2 gives
					// 100, 85 or 70, and the PNG call receives the same number; any other quality
					// index throws, is caught, and the save reports failure.
					int qlyFactors[] = { 100, 85, 70 };

					if (fmtIndex == 0) {
						BitmapHelper.saveBitmapJPG(photoBitmap, filePath, qlyFactors[qlyIndex]);
					} else {
						// PNG format (high quality)
						BitmapHelper.saveBitmapPNG(photoBitmap, filePath, qlyFactors[qlyIndex]);
					}

					scanMediaFile(PhotoEditor.this, filePath, bMediaStore);
					
					// After writing, buffer 1 is pulled back over the bitmap, replacing the pixels
					// the colour matrix was drawn into.
					pullPixelsFromNative(1);

					success = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}

			@Override
			protected final void onPostExecute(Boolean result) {
				try {

					hideProgressDialog();

					editorView.invalidate();

					if (result) {
						isDirty = false;
						Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
						
						// finish current edit page or just update doneButton status
						if (quitEdit == 1) {
							// Mode 1 leaves the editor after saving. Otherwise the save button
							// reads Saved and the view in its tag, the share layout set by
							// showSaveDialog, is shown.
							finish();
						} else if (doneButton != null) {
							doneButton.setText("Saved");
							(((ViewGroup) doneButton.getTag())).setVisibility(View.VISIBLE);
						}

					} else {
						Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		saveTask.execute();
	}

    private ViewGroup contentLayout;
    public Button menuButton;
    private ViewGroup toolbarLayout;
    private ViewGroup optionLayout;
    
    //------------------------------------------------------------------------------------------------------------------
    // Crop a bitmap to the given rect
    public static Bitmap getCropBitmap(Bitmap originBMP, Rect rcSrc) {
        // Copies the rect's region into a new bitmap of the rect's size and the source's config:
        // 10,20 to 110,70 gives 100 by 50. Returns null when the bitmap cannot be created.
        Bitmap rstBitmap = null;

        try {
            int rstW = rcSrc.width();
            int rstH = rcSrc.height();
            rstBitmap = Bitmap.createBitmap(rstW, rstH, originBMP.getConfig());
            Canvas canvas = new Canvas(rstBitmap);
            Rect rcDest = new Rect(0, 0, rstW, rstH);
            Paint paint = null;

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
        // Enlarges each non-null rectangle with the same strength, then pulls buffer 2. Success
        // hides the face tool, marks the photo changed and enables undo; two null rectangles only
        // show a hint.
        if (eyeRect_1 == null && eyeRect_2 == null)
            Toast.makeText(PhotoEditor.instance, "Touch to select eyes and try again!", Toast.LENGTH_LONG).show();
        else
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        int smooth = smoothEnabled ? 1 : 0;
                        // Maps the slider linearly onto strength: progress 20 gives 4.5 and 10
                        // gives 2.25. smooth is 1 when smoothing is on and 0 otherwise.
                        float strength = (progress/20.f)*4.5f;
                        if (eyeRect_1 != null)
                            nativeSkewEye(eyeRect_1, strength, smooth);
                        if (eyeRect_2 != null)
                            nativeSkewEye(eyeRect_2, strength, smooth);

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
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    hideLoadingDialog();
                    if (success) {
                        editorView.hideFaceTool();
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
    public final void processSkewBreast(Rect breastRect_L, Rect breastRect_R) {
        Log.d("PhotoEditor", "# processSkewBreast... ");
        if (breastRect_L == null && breastRect_R == null)
            Toast.makeText(PhotoEditor.instance, "Touch to select breasts and try again!", Toast.LENGTH_LONG).show();
        else
            // Each circle is enlarged as an eye is, by the slider: progress 20 gives 4.5.
            processSkewEyes(breastRect_L, breastRect_R, seekBar.getProgress() + 1);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Process Face skew operation.
    public final void processSkewFace(Rect faceRect_L, Rect faceRect_R, int progress) {
        // Slims the face boxes with direction 1 for the left box and 0 for the right, at strength
        // progress / 20 * 8, so progress 11 gives 4.4. The rest mirrors processSkewEyes.
        Log.d("PhotoEditor", "# processSkewFace... ");
        if (faceRect_L == null && faceRect_R == null)
            Toast.makeText(PhotoEditor.instance, "No range selected!", Toast.LENGTH_LONG).show();
        else
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        int smooth = smoothEnabled ? 1 : 0;
                        float strength = (progress/20.f)*8.f;
                        if (faceRect_L != null)
                            skewSlim(faceRect_L, 1, strength, smooth);

                        if (faceRect_R != null)
                            skewSlim(faceRect_R, 0, strength, smooth);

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
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    hideLoadingDialog();
                    if (success) {
                        editorView.hideFaceTool();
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
        // Whitens pixels at random: each pixel is compared with a fresh value from 0 to 254 and
        // turns white when all three channels exceed it, so brighter pixels turn white more often.
        // With a roll of 180 a pixel of 200,210,220 becomes white; with 205 it stays. The input
        // keeps its pixels and the result is a new RGB_565 bitmap.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        Random generator = new Random();
        for (int y=0; y<height; ++y) {
            for (int x=0; x<width; ++x) {
                int index = y*width + x;
                int red = Color.red(pixels[index]);
                int green = Color.green(pixels[index]);
                int blue = Color.blue(pixels[index]);
                int randColor = generator.nextInt(255);
                if (red > randColor && green > randColor && blue > randColor) {
                    pixels[index] = Color.rgb(255, 255, 255);
                }
            }
        }
        Bitmap returnBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        returnBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return returnBmp;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Show confirm reload dialog
    public final void confirmReload() {

        // Asks before reverting. Yes clears the saved quick-bar position, pulls native buffer 0,
        // which loadPhoto filled, and calls resetEditor; the other three buttons only dismiss.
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

        // Save dialog with file name, type, quality and gallery options plus share buttons. When
        // no name exists a default ending in .png is made from the current time, and it is dropped
        // again if the dialog closes without a save. saveMode 1 also makes Cancel leave the
        // editor.
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.saveas_dialog);
        dialog.setCanceledOnTouchOutside(false);

        // DLG buttons
        final Button saveButton = (Button) dialog.findViewById(R.id.btSave);
        final ViewGroup shareLayout = (ViewGroup) dialog.findViewById(R.id.shareLayout);
        // Sharing is offered only when a name already exists and there are no edits since. The
        // share buttons send the saved file, not the bitmap in memory.
        shareLayout.setVisibility(isDirty || (outputFileName == null) ? View.GONE : View.VISIBLE);

        final boolean newTemp = (outputFileName == null);
        if (newTemp)
            outputFileName = ("Photo_" + (new SimpleDateFormat("yyMMddhhmmss'.png'").format(new Date())));
        // The share buttons read outputFileName when tapped, so they send the file as it was
        // last saved, under the name and type chosen in this dialog.
        final String filePath = SysHelper.appFolder + outputFileName;

        final EditText fileNameField = (EditText) dialog.findViewById(R.id.etFName);
        fileNameField.setText(outputFileName);

        final CheckBox galleryCheck = (CheckBox) dialog.findViewById(R.id.cbGallery);

        final Spinner fileTypeSpinner = (Spinner) dialog.findViewById(R.id.spFType);

        final Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.spQuality);

        // Init default to PNG
        fileTypeSpinner.setSelection(1);
        fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Changing the type swaps the extension: trip.png becomes trip.jpg, a name
                    // with no dot gets the extension added, and .hidden becomes .hidden.jpg
                    // because a dot at index 0 is not treated as an extension. An empty field gets
                    // outputFileName back. The do-while(false) only gives break a block to leave.
                    int fileType = fileTypeSpinner.getSelectedItemPosition();
                    String ext = (fileType == 0) ? ".jpg" : ".png";
                    String name = fileNameField.getText().toString().trim();
                    int index = name.length();

                    do {
                        if (index <= 0) {
                            fileNameField.setText(outputFileName);
                            break;
                        }
                        
                        String outputName;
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
        // Close drops a name this dialog made up unless a save has turned the button text to
        // Saved.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                String saveText = saveButton.getText().toString();
                if (newTemp && !saveText.equals("Saved"))
                    outputFileName = null;
            }
        });

        btn = (Button) dialog.findViewById(R.id.btCancel);
        // In mode 1 Cancel finishes the activity without saving; in mode 0 it behaves like Close.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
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
                    // An empty name is refused; otherwise the name becomes outputFileName before
                    // saving, so later share taps and dialogs use it.
                    String name = fileNameField.getText().toString().trim();
                    if (name.length() <= 0) {
                        Toast.makeText(PhotoEditor.instance, "Invalid file name!", Toast.LENGTH_LONG).show();
                    } else {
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
        // The comment field starts with the last comment used.
        final EditText commentField = (EditText) dialog.findViewById(R.id.etComment);
        commentField.setText(comment);
        Button fbBtn = (Button) dialog.findViewById(R.id.btFacebook);
        fbBtn.setVisibility(View.VISIBLE);
        // When signed in, the saved file is posted now. Otherwise autoShare is cleared and sign-in
        // starts, and FbMgr's onSignedIn listener from onResume posts the file afterwards.
        fbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet())
                    Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    try {
                        comment = commentField.getText().toString();
                        comment = (comment.length() > 0) ? comment : "PhotoME - Photo Editor Pro!";
                        if (FbMgr.isSignedIn())
                            FbMgr.postPhotoToWall(SysHelper.appFolder + outputFileName, comment);
                        else
                        {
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
        // Same flow through GPlusMgr.
        gPlusBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet())
                    Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    try {
                        comment = commentField.getText().toString();
                        comment = (comment.length() > 0) ? comment : "PhotoME - Photo Editor Pro!";
                        if (GPlusMgr.isSignedIn())
                            GPlusMgr.sharePhotoOnWall(SysHelper.appFolder + outputFileName, comment);
                        else
                        {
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
        // SysHelper.shareToInstagram gets the saved file's full path after the same connection
        // check.
        InstaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SysHelper.hasInternet())
                    Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    SysHelper.shareToInstagram(PhotoEditor.instance, SysHelper.appFolder + outputFileName);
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
            // The dialog is left-aligned with 10 dp margins on both sides, so its width is the
            // screen width less 20 dp.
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
        // Heal options. They start from the heal tool's size, hardness, type and cursor flag,
        // preview changes live and apply them only on OK. The bars' listeners are set before their
        // setProgress calls, and those calls are not from the user, so the preview keeps the
        // values given to it directly.
        try {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.quick_heal_dialog);
            dlg.setCanceledOnTouchOutside(true);

            // set up init data
            final QuickHeal healTool = editorView.getQuickAction().getHealTool();

            final int initHeal = healTool.getBrushSize();
            final int initHardness = healTool.getHardness();
            final int initHealType = healTool.getHealType();

            // preview view
            final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
            preview.setBrush(initHeal, -1);
            preview.setHardness(initHardness);

            LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            LinearLayout pv = (LinearLayout) dlg.findViewById(R.id.vPreview);
            pv.addView(preview, fillParams);

            // Brush cursor view
            final CheckBox cursorCheck = (CheckBox) dlg.findViewById(R.id.cbCursor);
            cursorCheck.setChecked(healTool.isCursorVisible());

            // Heal Mode spinner
            final Spinner modeSpinner = (Spinner) dlg.findViewById(R.id.spMode);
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
            healSeek.setProgress(initHeal);

            hardnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
                    // hardness bar at 3 applies 10. Both bars' previews use the same floors.
                    int heal = Math.max(healSeek.getProgress(), 50);
                    int hardness = Math.max(hardnessSeek.getProgress(), 10);

                    healTool.setBrushSize(heal);
                    healTool.setHardness(hardness);
                    healTool.setCursorVisible(cursorCheck.isChecked());
                    healTool.setHealType(modeSpinner.getSelectedItemPosition());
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
        // Eraser options for the mask tool: width with a floor of 5 and feather with none,
        // previewed live and applied with the cursor flag on OK.
        try {
            final Dialog dlg = new Dialog(this, R.style.dialog_style);
            dlg.setContentView(R.layout.quick_eraser_dialog);
            dlg.setCanceledOnTouchOutside(true);

            // set up init data
            final QuickMask maskTool = editorView.getQuickAction().getMaskTool();

            final int initWidth = (int) maskTool.getBrushSize();
            final int initFeather = (int) maskTool.getFeather();

            // preview view
            final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
            preview.setBrush(initWidth, initFeather);

            LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            LinearLayout pv = (LinearLayout) dlg.findViewById(R.id.vPreview);
            pv.addView(preview, fillParams);

            // Brush cursor view
            final CheckBox cursorCheck = (CheckBox) dlg.findViewById(R.id.cbCursor);
            cursorCheck.setChecked(maskTool.isCursorVisible());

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

                    int width = Math.max(eraserSeek.getProgress(), 5);
                    int feather = featherSeek.getProgress();

                    maskTool.setBrush(width, feather);
                    maskTool.setCursorVisible(cursorCheck.isChecked());
                }
            });

            dlg.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private ViewGroup rootView;
	
	// ============================================= UI =============================================
	

	protected final void showQuickEffectDialog() {
		// Options for the mask-erase tool that the skin, blur and sharpen buttons open: the same
		// size floor of 5 and free feather, applied on OK.
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.quick_effect_dialog);
			dialog.setCanceledOnTouchOutside(true);

			final QuickMask quickTool = editorView.getQuickAction().getMaskEraseTool();
			int brushSize = (int) quickTool.getBrushSize();
			int blur = (int) quickTool.getFeather();

			final BrushPreview preview = new BrushPreview(PhotoEditor.instance);
			preview.setBrush(brushSize, blur);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout vPreview = (LinearLayout) dialog.findViewById(R.id.vPreview);
			vPreview.addView(preview, lp);

			final CheckBox cbCursor = (CheckBox) dialog.findViewById(R.id.cbCursor);
			cbCursor.setChecked(quickTool.isCursorVisible());

			final SeekBar sbMask = (SeekBar) dialog.findViewById(R.id.sbMask);
			final SeekBar sbFeather = (SeekBar) dialog.findViewById(R.id.sbFeather);
			
			sbMask.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
					dialog.dismiss();
					
					int brushSize = sbMask.getProgress();
					if (brushSize < 5) brushSize = 5;
					int feather = sbFeather.getProgress();
					quickTool.setBrush(brushSize, feather);
					quickTool.setCursorVisible(cbCursor.isChecked());
				}
			});
			
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected final void showQuickBrushDialog() {
		// Brush options: size with a floor of 5, feather, opacity and colour. Tapping the preview
		// opens a colour picker that changes only the preview. OK applies everything to the brush
		// tool and sets brushColor and the picker button's tint directly, so setBrushColor's
		// transparent-colour fallback does not apply.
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
					
					brushColor = preview.getColor();
					pickColorButton.setColorFilter(new LightingColorFilter(brushColor, brushColor));
				}
			});
			
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected final void showQuickSelectDialog() {
		// Selection options: feather, cursor and visible clipping. Moving the bar writes its value
		// into the text field, and OK reads the field, so a typed value wins over the bar.
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.quick_select_dialog);
			dialog.setCanceledOnTouchOutside(true);

			final QuickAction quickTool = editorView.getQuickAction();

			final EditText etFeather = (EditText) dialog.findViewById(R.id.etFeather);
			etFeather.setText("" + quickTool.getBlurRadius());

			final CheckBox cbCursor = (CheckBox) dialog.findViewById(R.id.cbCursor);
			cbCursor.setChecked(quickTool.hasCursor());

			final CheckBox cbClipSel = (CheckBox) dialog.findViewById(R.id.cbClipSel);
			cbClipSel.setChecked(quickTool.isSelectionVisible());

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
						// parsed reads as 0.
						blur = blur > 20 ? 20 : blur;
						quickTool.setBlurRadius(blur);
						quickTool.setCursorVisible(cbCursor.isChecked());
						quickTool.setSelectionVisible(cbClipSel.isChecked());
						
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
		// Zoom presets apply at once and leave the dialog open. The slider sets four times its
		// value with a floor of 5: 50 gives 200% and 3 gives 20%. It starts at the current zoom
		// divided by 4, so 100% shows as 25.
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
					int val = seekBar.getProgress() < 5 ? 5 : seekBar.getProgress();
					editorView.setZoomPercent(val * 4);
				}
			});
			sbZoom.setProgress((int)(editorView.getZoomPercent()/4f));
			
			// TOP and RIGHT gravity make x and y offsets from the top-right corner of the screen.
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wmlp = window.getAttributes();
			wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
			wmlp.x = x; //x position
			wmlp.y = y; //y position

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
        }
	}

	protected final void showTipsDialog(String key, final boolean help) {
		// Tips are stored per key as Skip_Tip plus the key. Without help the method returns early
		// once skipping is set. With help it shows the dialog, hides the skip box and clears the
		// flag. Either button saves the skip flag when the box is ticked on a non-help dialog.
		// Keys other than the two handled keep the layout's default title and image.
		Log.d("PhotoEditor", "## showTipsDialog ... ");
		int hideTip = PrefSave.getInt("Skip_Tip" + key, 0);
		if (!help && hideTip == 1) return;
		
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.photo_tips_dialog);
		final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		final ImageView ivTips = (ImageView) dialog.findViewById(R.id.ivTips);
		final CheckBox cbSkip = (CheckBox) dialog.findViewById(R.id.cbSkipMe);
		if (help) {
			cbSkip.setVisibility(View.GONE);
			PrefSave.setInt("Skip_Tip" + key, 0);
		} else {
			cbSkip.setVisibility(View.VISIBLE);
		}
		
		final String myKey = key;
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
				if (!help && cbSkip.isChecked())
					PrefSave.setInt("Skip_Tip" + myKey, 1);
			}
		});
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				if (!help && cbSkip.isChecked())
					PrefSave.setInt("Skip_Tip" + myKey, 1);
			}
		});
		
		dialog.show();
	}

	
	protected final void showShareAppDialog() {
		// Offers sharing the app link to unlock features. When signed in it shares now; otherwise
		// autoShare is set so the sign-in listener in onResume shares the link. Without internet
		// the dialog stays open after the toast.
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
				if (!SysHelper.hasInternet()) {
					Toast.makeText(PhotoEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				} else {
					if (FbMgr.isSignedIn()) {
						FbMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
					} else {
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
		// Long-press coordinates, truncated to ints, go to the QuickAction's hit test for the
		// selection.
		int x = (int)event.getX();
		int y = (int)event.getY();
		editorView.getQuickAction().hitSelection(x, y);
	}
	
	
	public static int dp2Px(final float dp) {
		// Scales by densityDpi / 160 and truncates: at 480 dpi 15 dp is 45 px, and at 240 dpi 15
		// dp is 22.5, truncated to 22.
		return (int) (dp * (PhotoEditor.instance.getResources().getDisplayMetrics().densityDpi / 160f));
	}
	
	public final void showLoadingDialog() {
		// One dialog serves every background task here, so when tasks overlap the first
		// hideLoadingDialog dismisses it while the others still run.
		if (loadingDialog == null) {
			loadingDialog = new Dialog(PhotoEditor.instance, R.style.dialog_style);
			loadingDialog.setContentView(R.layout.loading_dialog);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}
	
	public final void hideLoadingDialog() {
		if (loadingDialog != null) loadingDialog.dismiss();
	}
	
	public final void showProgressDialog(final String info) {
		// A dialog that is still showing is reused with the new message; otherwise a new
		// indeterminate one is made.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(info);
		progressDialog.show();
	}
	
	public final void hideProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
	}
}
