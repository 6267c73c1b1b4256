package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditor extends Activity {

	public static PhotoEditor instance = null;

	public static boolean debugMode = false;

	private static String quickBarLocationKey = "QuickBar_Location";
	private static String quickCmdLocationKey = "QuickCmd_Location";

	public static boolean smoothEnabled = true;

	// ############################################################################

	// UI Components
	private ViewGroup toolBarLayout;

	private ViewGroup brushTypeLayout;
	private SeekBar seekBar;

	ViewGroup headerBar;

	private EditText inputText;

	public Button toolButton;
	public ImageButton applyButton;
	public ImageButton brushButton2;

	private ViewGroup borderLayout;

	// ##########################################

	public boolean isDirty = false;

	// ############################################################################
	// Active Photo Pixels

	Bitmap photoBitmap = null;
	private Bitmap backupBitmap = null;
	private String comment = "";

	// ############################################################################

	public int currentMode = 1;
	public float[] cornerPoints = new float[8];

	private Button activeButton = null;

	EditorView editorView = null;

	// ############################################################################

	// Result of FaceDetection
	public RectF selectionRect = null;
	public boolean faceDetectionDone = false;

	// ############################################################################

	// Deco Items
	final class EditState {
		public String path;
		public String label;
		public Bitmap thumbnail;
		public int index;
	}

	List<EditState> decoItems = new ArrayList<EditState>();

	// ############################################################################

	// Header Bar
	private int lastEffectIndex = -1;
	private int lastBeautyIndex = -1;

	// ############################################################################

	public double[][] aspectRatios = { { 1.0, 2.0 }, { 2.0, 3.0 },
			{ 2.5, 4.0 }, { 3.5, 5.0 }, { 4.0, 6.0 } };

	// ###########################################################################
	public static RectF getFaceDetection( Bitmap photo ) {
   		RectF faceRect = null;
		try {
			int imgw = photo.getWidth();
			int imgh = photo.getHeight();
			// FaceDetector only accepts RGB_565 bitmaps of the size given to its constructor,
			// which is why startFaceDetection passes in an RGB_565 copy. At most two faces are
			// looked for.
			FaceDetector.Face[] faces = new FaceDetector.Face[2];
			FaceDetector detector = new FaceDetector(imgw,imgh,2);
			int NUMBER_OF_FACE_DETECTED = detector.findFaces(photo, faces);
			
			// Returns the first detected face whose square is wider and taller than 30 px. The
			// square spans one eye distance each side of the midpoint, so an eye distance of 20
			// gives a 40x40 square that is accepted, while 15 gives exactly 30x30 and is rejected.
			// Returns null when no face qualifies or detection throws.
			for (int i = 0; i < NUMBER_OF_FACE_DETECTED; i++) {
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
		Log.d("PhotoEditor", "# doThreadFaceDetection... ");
		// The old result is cleared before the thread starts, so a waiter never zooms to a face
		// from an earlier photo.
		selectionRect = null;
		new Thread() {
			@Override
			public void run() {
		    	// ########################################
				// Load image into detector
				try {
					faceDetectionDone = false;
					// The detector needs RGB_565, so it gets a copy; the caller's bitmap is left
					// as it was, and the copy is recycled once detection ends.
					Bitmap copy = bitmap.copy( Bitmap.Config.RGB_565,false);
			    	selectionRect = getFaceDetection(copy);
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
		// whatever selectionRect holds.
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
// Run on UI thread
				hideProgress();
				if ( selectionRect != null ) {
					editorView.zoomToRect(selectionRect, true);
				} else {
					if (editorView.isFaceMode()) {
						// No Face Detected
						int imgw = photoBitmap.getWidth();
						int imgh = photoBitmap.getHeight();
						float x1 = (float) (imgw/2-imgw/4);
						float y1 = 0;
						float x2 = (float) (imgw/2+imgw/4);
						float y2 = (float) (imgh/2);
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
		Log.d("PhotoEditor", "# doInitDecoTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
				// Header views are removed on the UI thread before runTask recycles the old
				// thumbnails, so no visible ImageView is left drawing a recycled bitmap.
				headerBar.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideProgress();
        		populateItems( category );
				brushTypeLayout.setVisibility( View.VISIBLE );
	        }
	        private Boolean runTask() {
	        	try {
	        		// Thumbnail downscale factor: 1 for texts, 4 for emotions, 8 for textures. Any
	        		// other category leaves the list empty.
	        		int divider = 1;

	        		// #################################################

					for( int i=0; i<decoItems.size(); i++) {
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
	    				// File names are expected as a two-digit index, one separator character,
	    				// then the label. For example, ".../07_heart.png" gives index 7 and label
	    				// "heart". A name shorter than three characters throws; items added before
	    				// it stay in the list and the rest are skipped.
	    				int p1 = path.lastIndexOf( '/' );
	    				name = path.substring( p1+4 );
	    				int p2 = name.lastIndexOf( '.' );
	    				// The extension is stripped only when a dot follows the first character,
	    				// so ".png" stays as the whole label.
	    				if ( p2 > 0 ) {
	    					item.label = name.substring( 0, p2 );
	    				} else {
	    					item.label = name;
	    				}
	    				indexString = path.substring( p1+1, p1+3 );
	    				item.index = AppUtil.parseInt( indexString );

	    				decoItems.add( item );
					}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
		    	// Always reports true, even when loading failed part way, so the bar is built from
		    	// whatever was loaded.
		    	return true;
	        }
		}.execute();
	}

	private void initEffectTools( final int category ) {
		Log.d("PhotoEditor", "# doInitEffectTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
				headerBar.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideProgress();
        		populateItems( category );
				brushTypeLayout.setVisibility( View.VISIBLE );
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
	        			// Effect and beauty thumbnails load at full scale (divider 1).
	        			item.thumbnail = ResMgr.getBitmapPath(path,1);
	        			String name, indexString;
	    				int p1 = path.lastIndexOf( '/' );
	    				name = path.substring( p1+4 );
	    				int p2 = name.lastIndexOf( '.' );
	    				if ( p2 > 0 ) {
	    					item.label = name.substring( 0, p2 );
	    				} else {
	    					item.label = name;
	    				}
	    				indexString = path.substring( p1+1, p1+3 );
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

	private void initBeautyTools( final int category ) {
		Log.d("PhotoEditor", "# doInitBeautyTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
				headerBar.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideProgress();
        		populateItems( category );
				brushTypeLayout.setVisibility( View.VISIBLE );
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
	    				int p1 = path.lastIndexOf( '/' );
	    				name = path.substring( p1+4 );
	    				int p2 = name.lastIndexOf( '.' );
	    				if ( p2 > 0 ) {
	    					item.label = name.substring( 0, p2 );
	    				} else {
	    					item.label = name;
	    				}
	    				indexString = path.substring( p1+1, p1+3 );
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
		Log.d("PhotoEditor", "# doInitFaceTools... ");
		new AsyncTask<Void, Integer, Boolean>() {
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
				headerBar.removeAllViews();
			}
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
// Run on UI thread
				hideProgress();
				buildThumbnailBar();
				brushTypeLayout.setVisibility( View.VISIBLE );
				// Zooming waits for the detection started elsewhere; the bar is shown first so it
				// is usable while waiting.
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

					// Face items with no loadable thumbnail are dropped. The label here keeps its
					// extension, and index stays 0.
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
		try {
			EditState item = decoItems.get( index );
			// The curve key is the two-digit index plus the label. For example, index 7 with label
			// "warm" gives "07-warm". Category 53 reads from beauty_whitens; any other category
			// reads from beauty_curves. A bad index is caught and nothing is applied.
			String curvePoints = String.format("%02d-%s", item.index, item.label );
			if ( category == 53 )
				EditorHelper.nativeProcCurve( "beauty_whitens", curvePoints );
			else
				EditorHelper.nativeProcCurve( "beauty_curves", curvePoints );
		} catch( Exception e ) { e.printStackTrace(); }
	}

	//############################################################################

	public final void processDecoAction( int index, int progress ) {
		Log.d("PhotoEditor", "# processDecoAction... ");
		EditState item = decoItems.get( index );
		if ( editorView.isTextMode() ) {
			// Text mode loads the item at full size rather than using the reduced thumbnail.
			Bitmap bitmap = ResMgr.getBitmapPath( item.path, 1 );
			if ( bitmap != null )
				editorView.setDecoBitmap( bitmap );
		}
		else if ( editorView.isStickerMode() ) {
			// Border strength is fixed, the progress argument is not used
			int alpha = (int)( Math.max(5,15) / 20.0F * 255 );
			EditorHelper.drawBorderEffect( photoBitmap, index, alpha );
		}
	}

	// ###########################################################################

	public final void processBeautyAction( final int action, final int index, final int progress ) {
		Log.d("PhotoEditor", "# processBeautyAction... ");
		new AsyncTask<Void, Integer, Boolean>() {
			String label = "";
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
	        }
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideProgress();
				editorView.invalidate();
	        }
	        private Boolean runTask() {
	        	try {
					// Every beauty action runs in this order: reload, pull, apply, merge with the
					// selection, pull again. The bitmap shown after invalidate() is the one from
					// the final pull.
					NativeFunc.reloadPhoto();
					pullPixelsFromNative( 1 );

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
		new AsyncTask<Void, Integer, Boolean>() {
			int alpha;
	        protected void onPreExecute() {
	        	super.onPreExecute();
				showProgress();
				// Computed on the UI thread before runTask. Progress is clamped to at least 5, so
				// 10 gives 127 and 0 gives 63; 20 gives 255.
				alpha = (int)( Math.max(5,progress) / 20.0F * 255 );
	        }
	        protected Boolean doInBackground(Void... params) {
	        	return runTask();
	        }
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
				hideProgress();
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
						NativeFunc.procPhotoEffect( task, index, progress );
						// Sketch index 0 is the native effect alone. Higher indexes pull the
						// native result first and then draw an overlay on it, with the lower clamp
						// of 1, so progress 0 still gives alpha 12.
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
		try {
			headerBar.setVisibility( View.VISIBLE );
			// The tag holds the currently highlighted item layout. It is reset so a click never
			// restyles a layout from the previous list.
			headerBar.setTag( null );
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
					// Labels of 12 or more characters get an 80dp cell instead of 70dp.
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
								if ( headerBar.getTag() !=null ) {
									ViewGroup v2 = (ViewGroup)headerBar.getTag();
									v2.setBackgroundResource( R.drawable.btn_bar_state );
								}
								headerBar.setTag( layout );
								layout.setBackgroundResource( R.drawable.btn_active );
								// Brush and action modes reuse the current seek bar value. Skin
								// mode leaves the default of 10 and deco mode uses 15, and that
								// value is written back to the seek bar after the action.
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
									setAspectRatio( idx );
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
						headerBar.setTag( layout );
						layout.setBackgroundResource( R.drawable.btn_active );
						setAspectRatio( i );
					} else if ( i==0 && category == 71 ) {
						headerBar.setTag( layout );
						layout.setBackgroundResource( R.drawable.btn_active );
						lastEffectIndex = 0;
					} else if ( i==0 && editorView.isBrushMode() ) {
						headerBar.setTag( layout );
						layout.setBackgroundResource( R.drawable.btn_active );
						lastBeautyIndex = 0;
						seekBar.setProgress( 0 );
					}
					///////////////////////////////////////
					int padding = SysHelper.dp2Px(2);
					layout.setPadding(padding, padding, padding, padding);

					// Emotions and textures show a 40dp image only. Every other category shows a
					// 25dp icon above a one-line label.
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
				headerBar.addView( layout );
			}
			// The text category opens the soft keyboard on the input field. The sketch category
			// applies the preselected effect as soon as the bar is built.
			if ( category == 91 ) {
				inputText.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
			} else if ( category == 71 ) {
				int progress = seekBar.getProgress();
				processEffectAction( category, lastEffectIndex, progress );
			}
		} catch( Exception e ) { e.printStackTrace(); }
	}

	// ###########################################################################

}
