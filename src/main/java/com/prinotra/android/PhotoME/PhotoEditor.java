package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PhotoEditor extends Activity {
	
	final class ItemInfo {
		public int id;
		public String name;
		public String path;
		public Bitmap bitmap;
	}
	
	public static PhotoEditor instance = null; 
	
	static public boolean debugMode = false;
	
	static private String quickBarLocationKey = "QuickBar_Location"; 
	static private String quickCmdLocationKey = "QuickCmd_Location";
	
	/**
	 * Static, so the smoothing choice is shared by every editor instance.
	 */
	public static boolean smoothEnabled = true; 
	
	
	private ImageButton btnZoomFit;
	private Button btnZoom;  
	private ImageButton btnQuickUndo;
	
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
	private ViewGroup brushTypeLayout = null;
	private ViewGroup sliderBottomLayout = null;
	private ViewGroup brushBottomLayout = null;

	private ViewGroup autoPanel = null;
	
	private ViewGroup adjustBar = null;
	private ViewGroup cropBar = null;
	
	private TextView sliderLabel1 = null;
	private TextView sliderLabel2 = null;
	private SeekBar seekBarOne = null;
	private SeekBar midSeekBar = null; 
	private SeekBar seekBar = null;
	
	ViewGroup headerBar = null;	
	private Button btnAspect = null;
	private Button btnCustom = null;
	
	private Button brushSizeButton = null;
	private Button brushButton = null;
	private Button brushColorButton = null;
	
	private Button btnSix = null;
	
	private TextView labelOne = null;
	private TextView labelTwo = null;
	
	private EditText inputText = null;
	
	
	public Button toolButton = null;
	public ImageButton undoButton = null;
	public ImageButton redoButton = null;
	public ImageButton applyButton = null;
	public ImageButton brushButton2 = null;
			
	private ViewGroup cmdBar = null;
	private ViewGroup effectPanel = null;
	private ViewGroup decoLayout = null;
	private ViewGroup borderLayout = null;
		
	
	private String currentPath = null;
	
	public boolean isDirty = false;
	
	Bitmap photoBitmap = null;
	
	private Bitmap backupBitmap = null;
	
	private boolean autoShare = true;
	private String comment = "";
	
	
	public int currentMode = 1;
	public float[] cornerPoints = new float[8];
	
	private Button activeButton = null;
	
	private PhotoView photoView = null;
	private List<PhotoView> photoViews = new ArrayList<PhotoView>();
	
	EditorView editorView = null;
	
	private TextView compareLabel = null;
	private ImageView hintImage = null;
	public RectF selectionRect = null;
	
	public boolean faceDetectionDone = false;
	
	
	private ImageView overlayView = null;
	
	private int cropIndex = 0;
	
	private ViewGroup activeBar = null;
	
	List<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
	
	private TextView toolTipView = null;
	
	private int brushColor = Color.WHITE;
	private int aspectIndex = 1;
	
	private int acneCount = 0;
	
	
	private String outputFileName = null;

	
	private int lastEffectIndex = -1;
	
	private int lastBeautyIndex = -1;
	
	private Random random = new Random();
	
	private GestureDetector gestureDetector = null;
	
	/**
	 * Each entry is a {short side, long side} pair. aspectIndex 1 selects {2, 3}.
	 */
	public double[][] aspectRatios = new double[][] {{1, 2}, {2, 3}, {2.5, 4}, {3.5, 5}, {4, 6}};

	private int barX = 0;
	private int barY = 0;
	
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;

	private boolean draggingQuickBar = false;
	private boolean draggingQuickCmd = false;
	
					
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
		
		@Override
	    public boolean onSingleTapUp(MotionEvent event){
			
			return true;
		}
		
		@Override
	    public boolean onDown(MotionEvent event) {
	        return true;
	    }

		// Only a long press reaches handleMotionEvent. Taps and double taps are consumed and
		// ignored.
		@Override
	    public void onLongPress(MotionEvent event) {
			handleMotionEvent(event);
	    }
		
		@Override
	    public boolean onDoubleTap(MotionEvent event) {
	        return true;
	    }
		
	}; 
	
	
	private Dialog dialog = null;
	
	private ProgressDialog progressDialog = null;
	
	
	// Lets the media scanner pick up the file and, if asked, adds it to the gallery when no content URI exists yet
	static void scanMediaFile(PhotoEditor editor, String path, boolean insertToGallery){
		try{
			MediaScannerConnection.scanFile(editor.getApplicationContext(), new String[]{path}, null, null);
			// This uses the static instance rather than editor, so it depends on onCreate having
			// run. Every failure here is only logged.
			if (insertToGallery && !BitmapHelper.isExistContentUri(instance, new File(path))){
				MediaStore.Images.Media.insertImage(editor.getContentResolver(), path, "", "");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
    public void onCreate(Bundle instanceState) {
		
        super.onCreate(instanceState);
        
        setContentView(R.layout.photo_editor);
        
        // instance must be set before the helpers and the gesture detector below are created,
        // because they are handed this static reference.
        instance = this;
        
        Intent intent = null;
        Bundle extras = null;
        String photoFile = null;
                
        // Corners as x,y pairs, clockwise from top-left: (0,0), (w,0), (w,h), (0,h), covering the
        // whole screen.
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
        
	        // Any "CoMode" value that is missing or unrecognised leaves currentMode at 1.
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
        
	        // Source priority is the intent's data URI, then the "PhotoFile" extra, and only when
	        // both are absent the user is asked to pick an image. The result comes back under
	        // request code 1001.
	        Uri uri = intent.getData();
	        if (uri != null){
	    		loadPhoto(null, uri, null);
	    	}
	    	else if (photoFile != null) {
	    		loadPhoto(photoFile, null, null);
	    	}	    	        
	    	else
	    	{	    		    			
				// ACTION_OPEN_DOCUMENT exists from API 19. Older versions fall back to picking
				// from the MediaStore images collection.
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
        	// Any failure while reading the intent or starting the load shows a toast and closes
        	// the editor.
        	e.printStackTrace();
        	Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        	finish();
        }
	              	     		      
	}
	
    
	
	/**
	 * The zoom button and toolButton always show the same percentage. Any failure is only logged.
	 */
	public final void updateZoomText(){
		try{
			int zf = editorView.getZoomPercent();			
			String szf = zf +"%";
		
			btnZoom.setText(szf);		
			toolButton.setText(szf);		
			editorView.invalidate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	
	public final void setupViews(){
		
		editorView = new EditorView(instance);
		// Three star bitmaps in the fixed order blue, red, yellow.
		Bitmap[] extraBmps = new Bitmap[3];
		extraBmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue);
		extraBmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_red);
		extraBmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow);
		editorView.setBitmaps(extraBmps);
		editorView.setMode(0);
		
		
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
			public void onRectChanged(RectF rect, float x, float y) {
				
				applySkewSlim(rect, x, y);
				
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
			// Top and bottom margins of (height - width) / 2 leave an area exactly as tall as the
			// screen is wide. For example, 1920 - 1080 gives 420 on each side. This gives a square
			// only when the height is at least the width.
			int sideTop = (AppMain.screenHeight  - AppMain.screenWidth)/2;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cmdBar.getLayoutParams();
			params.setMargins(0, sideTop + 0, 0, sideTop + 0);
			cmdBar.setLayoutParams(params);

		}
		
	
		toolTipView = (TextView)findViewById(R.id.tvToolTip);
		
		overlayView = (ImageView)findViewById(R.id.ivRedSign);
		
						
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
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
                // All menu setup shares one try block, so an exception in one init step skips
                // every step after it.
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
		
		
		applyButton = (ImageButton)findViewById(R.id.btRestore);
		applyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				showAds();
		
				confirmReload();
			}
			
		});
		
				
		brushButton2 = (ImageButton)findViewById(R.id.btSelColor);
		brushButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				showAds();				
				showColorPicker();					
			}
			
		});

		
		btnQuickUndo = (ImageButton)findViewById(R.id.btQckUndo);
		btnQuickUndo.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The tag acts as a one-shot flag. After one restore it is cleared and the icon
				// greyed, so further taps do nothing until something sets the tag again.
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
				
				// Holding the button shows the label and applies filter 0. Releasing hides the
				// label and applies filter 1.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					compareLabel.setVisibility(View.VISIBLE);		
					applyNativeFilter(0);				
				}
				else if (event.getAction() == MotionEvent.ACTION_UP){
					compareLabel.setVisibility(View.GONE);
					applyNativeFilter(1);

				}
				
				// Consuming the touch is what makes the ACTION_UP for the same press reach this
				// listener.
				return true;
			}
			
		});
			
		
		ViewGroup backLayout = (ViewGroup)findViewById(R.id.vBack);
		backLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();				
			}
			
		});
		
		ImageButton saveButton = (ImageButton)findViewById(R.id.btSave);
		saveButton.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View view){
				showSaveDialog(0);
			}
		});		
		
			
		final CheckBox chkOne = (CheckBox)findViewById(R.id.cbDebug);
		// The Java flag and the native flag are set together (1 on, 0 off) so both sides agree.
		chkOne.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view){
				if (chkOne.isChecked()){
					debugMode = true;
					NativeFunc.setDebugMode(1);
				}
				else{
					debugMode = false;
					NativeFunc.setDebugMode(0);
				}
			}
			
		});
		
		
		final CheckBox chkTwo = (CheckBox)findViewById(R.id.cbSmooth);
		chkTwo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view){
				if (chkTwo.isChecked()){
					smoothEnabled = true;
				}
				else{
					smoothEnabled = false;
				}
			}
			
		});
						
	} 
	
	
	public final void setupBars(){
		
		// The lock flags are read once here and captured by the click handlers. A change in lock
		// state only shows up after setupBars runs again.
		boolean lockMakeUp = AppShare.isFeaLockRate(AppShare.shareTypeMakeup);
	
		boolean lockBeauty = AppShare.isFeaLockRate(AppShare.shareTypeBeauty);
	
		boolean lockEffect = AppShare.isFeaLockRate(AppShare.shareTypeEffect);
	
		List<ViewGroup> brandList = new ArrayList<ViewGroup>();
		
		final ViewGroup makeUpButton = (ViewGroup)findViewById(R.id.vMakeUp);
		// Each bar's tag holds the button that opens it. The click handlers read it back to reset
		// that button's background when another bar is opened, so every bar that can become
		// activeBar needs this tag.
		makeUpBar.setTag(makeUpButton); 
		brandList.add(makeUpButton);
		makeUpButton.setOnClickListener(new View.OnClickListener(){
									
			public void onClick(View view){
	
				showAds();		
				hideOverlay(makeUpButton);	
				
				// The previously open bar is always hidden and its button reset before deciding
				// what to open. This keeps at most one bar visible.
				if (activeBar != null){
					activeBar.setVisibility(View.GONE);
					((ViewGroup)activeBar.getTag()).setBackgroundResource(R.drawable.btn_bar_state);
				}				
				
				// When the feature is locked, the share dialog is shown and the bar stays hidden.
				// The bar is still recorded as active with its button highlighted, so the next tap
				// on any button resets this one. A locked button never toggles off.
				if (lockMakeUp){
					showShareAppDialog();
					activeBar = makeUpBar;
					makeUpButton.setBackgroundResource(R.drawable.btn_active);

				}
				else{
					if (activeBar == makeUpBar){
						activeBar = null;
						hideOverlay((ViewGroup)null);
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
		if (lockMakeUp){
			 
			makeUpIcon.setBackgroundResource(R.drawable.ic_bar_makeup_lock);	
			
		}
		else{
		
			makeUpIcon.setBackgroundResource(R.drawable.ic_bar_makeup);	
			
		}
				
		
		final ViewGroup imageActButton = (ViewGroup)findViewById(R.id.vImageAct);
		imageBar.setTag(imageActButton);
		brandList.add(imageActButton);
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
		brandList.add(beautyButton);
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
		brandList.add(effectButton);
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
		brandList.add(decorateButton);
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
		
		// While the saved counter is below 10 the red sign always goes on the first button
		// (make-up). The random pick is used only after that.
		int mainCount = PrefSave.getUpdateInt("RedMainCnt");
		
		if (mainCount < 10)
		{
			itemIndex = 0;
		}
		else
		{
			// Weighted pick over 0..99: 0-39 gives index 0 (40%), 40-59 gives 1 (20%), 60-79 gives
			// 2 (20%), 80-94 gives 3 (15%) and 95-99 gives 4 (5%).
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
				
		// Five buttons were added to brandList above, so every itemIndex from 0 to 4 is valid. A
		// new button only gets a chance at the red sign if it is added to the list and the weights
		// below are changed.
		ViewGroup brandItem = brandList.get(itemIndex);
		
		try{
            // A width of 0 means the button has not been laid out yet. Its screen location would
            // be meaningless then, so the red sign is not placed.
            if (brandItem.getWidth() > 0){				                
                int width = SysHelper.dp2Px(15);
                
                int[] loc = new int[2];                
                brandItem.getLocationOnScreen(loc);
               
               // The badge sits on the button's top-right corner: flush with its right edge and
               // raised by half its size. For example, a 30px badge on a button at (100, 500) that
               // is 80px wide gives a margin of (150, 485).
               int offsetX = (loc[0] + brandItem.getWidth()) - width;
               int offsetY = loc[1] - (width/2);
                
               RelativeLayout.LayoutParams vparams = new RelativeLayout.LayoutParams(width, width);                
               vparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               vparams.setMargins(offsetX, offsetY, 0, 0);
               
               overlayView.setLayoutParams(vparams);
               overlayView.setVisibility(View.VISIBLE);
               overlayView.setTag(brandItem);
               
            }  
  
        }catch (Exception ex)
        {
                ex.printStackTrace();
        }
		
	}
	
}
