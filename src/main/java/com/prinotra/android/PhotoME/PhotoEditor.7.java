package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;

public class PhotoEditor extends Activity {

	public static PhotoEditor instance 	= null;

	public static boolean debugMode 	= false;
	/**
	 * The stored value is decimal integers joined by hyphens, as "x-y-w-h".
	 */
	private static String quickBarLocationKey 	= "QuickBar_Location";
	private static String quickCmdLocationKey 	= "QuickCmd_Location";

	public ImageButton 	undoButton, redoButton, applyButton, brushButton2;

	private ViewGroup 	quickBar, quickCmdBar;
	private Button		btnZoom;
	private ImageButton btnZoomFit;
	private ViewGroup 	decoLayout, borderLayout, brushPanel;
	
	private String  	currentPath 		= null;
	public boolean 		isDirty				= false;
	
	Bitmap 				photoBitmap			= null;
	private Bitmap		backupBitmap		= null;

	// share to fb / google plus
	private boolean 	autoShare 			= true;
	private String 		comment 			= "";
	
	public int 			currentMode 		= 1;

	public  float[] 	cornerPoints 		= new float[8];
	private Button 		activeButton 		= null;
	private PhotoView 	photoView 			= null;
	EditorView 			editorView 			= null;

	public RectF 		selectionRect 		= null;
	private int 		toolIndex 			= 0;
	private ViewGroup 	activeBar 			= null;
	public Button 		toolButton;

	private SeekBar 	seekBar;
	private int 		brushColor 			= 0xFFFFFFFF;
	private int 		acneCount 			= 0;
	
	
	private ViewGroup 	beautyBar, effectBar;
	
	private String 		outputFileName = null;

	/**
	 * Pairs that processAutoRetouch passes as its two ratio arguments, picked by level.
	 */
	public double[][]  	aspectRatios  	= { {1.0, 2.0}, {2.0, 3.0}, {2.5, 4.0}, {3.5, 5.0}, {4.0, 6.0} };

	final class EditState {
		public int 		index;
		public String 	label;
		public String 	path;
		public Bitmap 	thumbnail;
	}
	
	
	private int barX = 0;
	private int barY = 0;
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;
	private boolean draggingQuickBar = false;
	private boolean draggingQuickCmd = false;
	
	// //////////////////////////////////////////////////////////////////////////
	// lifecycle methods
	// //////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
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

					// Success unlocks the feature of the open bar. No open bar, or any other bar,
					// unlocks makeup.
					if (activeBar == beautyBar) {
						AppShare.setShared(AppShare.shareTypeBeauty);
					} else if (activeBar == effectBar) {
						AppShare.setShared(AppShare.shareTypeEffect);
					} else {
						AppShare.setShared(AppShare.shareTypeMakeup);
					}
					
					try {
						// The bar's tag must be the ViewGroup holding its button, whose background
						// is reset here.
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
				// appFolderPath is posted with the comment.
				if(autoShare) {
					FbMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.example.photoeditor"); 
				} else {
					FbMgr.postPhotoToWall(AppMain.appFolderPath+outputFileName, comment);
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
					GPlusMgr.shareOnWall("PhotoME - Photo Editor Pro!", "https://play.google.com/store/apps/details?id=com.example.photoeditor"); 
				} else {
					GPlusMgr.sharePhotoOnWall(AppMain.appFolderPath+outputFileName, comment);
				}
			}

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
		switch(requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					loadPhoto(null, data.getData(), null);
				} else {
					// Without a picked photo there is nothing to edit, so the editor closes.
					finish();
				}
				break;
			case 64206: // Facebook SDK callback request code
				FbMgr.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
		// Every result is also forwarded to GPlusMgr, whatever its request code.
		GPlusMgr.onActivityResult(requestCode, resultCode, data);
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// photo manipulation function methods
	// //////////////////////////////////////////////////////////////////////////
	public static float normalize(float value, float valMin, float valMax) {
		float retValue = 0;
		// Gives the distance from valMin as a fraction of the range: 5 in [0,10] gives 0.5, and so
		// does -5 because of abs. Equal bounds divide by zero and yield Infinity or NaN, not an
		// exception.
		retValue = Math.abs((value - valMin) / (valMax - valMin));
		return retValue;
	}
	
	/*
	 * Drag panels
	 */
	public final boolean onDragTouch(MotionEvent motionEvent) {
		boolean result = false;
		
		try {

		      switch (motionEvent.getAction()) {

		      case MotionEvent.ACTION_UP:

		    	  if(draggingQuickBar) {
		    		  // Saved as "x-y-0-0"; width and height are written as zero here.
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

		      // A second finger ends a quick-bar drag but leaves a quick-command drag running.
		      case MotionEvent.ACTION_POINTER_DOWN:
		      case MotionEvent.ACTION_POINTER_UP:
		    	  draggingQuickBar = false;
		          break;

		      case MotionEvent.ACTION_MOVE:

		    	  if(draggingQuickBar) {
			    	  
			    	  // The left edge is kept within [0, screenWidth - w] and the top at least
			    	  // 40dp down; the bottom is not bounded. Example: on a 1080 screen, a
			    	  // 300-wide bar with touch x 900 and offset 50 gives 850, which is pulled
			    	  // back to 780.
			    	  int w = quickBar.getWidth();
			    	  int h = quickBar.getHeight();
			    	  					
		    	      barX = (int)motionEvent.getX() - dragOffsetX;
		    	      barY = (int)motionEvent.getY() - dragOffsetY;
		    	      
		    	      if(barX < 0) {
		    	    	  barX = 0;
		    	      }
		    		  // This runs after the zero clamp, so a bar wider than the screen ends up
		    		  // with a negative x.
		    		  if(barX + w > AppMain.screenWidth) {
		    			  barX = AppMain.screenWidth - w;
		    		  }
		    		  if(barY < dp2Px(40)) {
		    			  barY = dp2Px(40);
		    		  }
		    		  
		    	      String val = String.format("%d-%d-%d-%d", barX, barY, w, h);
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
		// Returns true while either bar is being dragged, so the touch is consumed instead of
		// reaching the photo.
		return draggingQuickBar || draggingQuickCmd ? true: result;
	}
	

	
	/*
	 * reload photo pixels from the native layer on the UI thread
	 */
	public final void applyNativeFilter(final int mode) {
		// The same transfer as pullPixelsFromNative, but posted to the UI thread and followed by a
		// redraw.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {

					int width = photoBitmap.getWidth();
					int height = photoBitmap.getHeight();
					// One row-sized buffer is reused for every row, so the transfer never holds a
					// second full copy of the image.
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
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			int[] line = new int[width];

			for (int y = 0; y < height; ++y) {

				// mode selects which native buffer receives the rows.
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
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			int[] line = new int[width];

			// Runs on the calling thread; the retouch and save tasks call it from their background
			// threads.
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
			// Passing the color as both the multiply and the add factor tints the button toward
			// the brush color.
			brushButton2.setColorFilter(new LightingColorFilter(brushColor, brushColor));
			editorView.getQuickAction().getColorItem().setColor(brushColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void showColorPicker() {
		ColorPicker.OnColorChangedListener listener = new ColorPicker.OnColorChangedListener() {
			@Override
			public final void onColorChanged(int color) {
				setBrushColor(color);
			}
		};
		
		ColorPicker cp = new ColorPicker(instance, listener);
		cp.show(brushColor);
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
				
				// setupViews runs even when decoding failed, so the views are built either way.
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
						// Both sources are decoded with the same 1200, 1200 limits.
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
						// Rows go into native buffer 0 on the background thread, before setBitmap
						// shows the image.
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
		try {
			if (photoBitmap != null) 
				photoBitmap.recycle();
			// The previous bitmap is recycled before its reference is replaced, so no other holder
			// may keep drawing it.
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
		try {
			Matrix matrix = new Matrix();
			// The inverse of the display matrix turns view coordinates into bitmap coordinates.
			// mapRect rewrites the caller's RectF in place.
			editorView.getDisplayMatrix().invert(matrix);
			matrix.mapRect(rect);

			final Rect srcRect = new Rect(Math.round(rect.left),
					Math.round(rect.top),
					Math.round(rect.right),
					Math.round(rect.bottom));
			final int action;

			// Angle bands in degrees: [-150,-30] gives 0, [30,150] gives 1, (-30,30) gives 3, and
			// beyond ±150 gives 2. A boundary value goes to the first band that matches, so -30
			// and -150 give 0 while 30 and 150 give 1. Only NaN reaches -1.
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

			// Progress p maps linearly: p=0 gives 0.175 × power and p=19 gives 3.5 × power. A
			// power of zero or below makes speed non-positive, and nothing runs.
			final float speed = (seekBar.getProgress() + 1) / 20f * 3.5f * power;

			if (action != -1 && speed > 0) {
				
				Bitmap output= photoBitmap;
				
				Log.d("PhotoEditor", "# processSkewSlim... ");

				if (srcRect == null) {
					Toast.makeText(instance, "No range selected!", Toast.LENGTH_LONG).show();
				} else {
					
					AsyncTask<Void, Void, Boolean> processor = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected final void onPreExecute() {
							super.onPreExecute();

							showLoadingDialog();
						}

						@Override
						protected final Boolean doInBackground(Void[] params) {
							return skewSlim(srcRect, action, speed, 75);
						}

						@Override
						protected final void onPostExecute(Boolean result) {
							super.onPostExecute(result);

							hideLoadingDialog();

							if (result) {
								isDirty = true;
								// The native result lands in buffer 2 and is copied back here on
								// the UI thread.
								pullPixelsFromNative(2);
								editorView.invalidate();
							} else {
								Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
							}
						}
					};
					processor.execute();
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
					float brushSize = editorView.getToolValue();

					if (!(brushSize <= 0)) {
						Matrix matrix = new Matrix();
						// The touch point and the brush radius are both moved into bitmap
						// coordinates before the native call.
						editorView.getDisplayMatrix().invert(matrix);

						float[] pos = { x, y };
						matrix.mapPoints(pos);

						int radius = (int) matrix.mapRadius(brushSize);

						int sampleCount 	= 4;
						int acneThreshold 	= 255;
						NativeFunc.procBrushAcne((int) pos[0], (int) pos[1], sampleCount, radius, acneThreshold);

						// Counts every accepted tap, not distinct spots.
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
		Log.d("PhotoEditor", "# doBrushDrawing...");
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					brushPanel.setVisibility(View.GONE);
					
					Matrix matrix = new Matrix();
					editorView.getDisplayMatrix().invert(matrix);
					
					float brushSize = editorView.getToolValue();
					float mappedSize = matrix.mapRadius(brushSize);

					// draw with the size in bitmap coordinates, then restore the view size
					editorView.applyToolPoint(mappedSize, -1);
					// The path is copied so the caller's path stays in view coordinates.
					Path newPath = new Path(path);
					newPath.transform(matrix);
					
					Canvas c = new Canvas(photoBitmap);
					c.drawPath(newPath, editorView.getToolPaint());
					
					// This must come after drawPath, because the paint carries the bitmap-scale
					// size only for that one draw.
					editorView.applyToolPoint(brushSize, -1);
					
					// Brush strokes are written into native buffer 2 so later native steps start
					// from the drawn pixels.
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
					// level indexes aspectRatios from 0 to 4; level 2 passes 2.5 and 4.0. Any
					// other level throws, which is caught and reported as an error.
					double abs = aspectRatios[level][0];
					double ord = aspectRatios[level][1];

					if (selectionRect == null) {
						NativeFunc.procAutoRetouch(abs, ord);
						NativeFunc.mergeWithSelect();
					} else {
						// Selection bounds are truncated to int.
						NativeFunc.procAutoRetouchFace(abs, ord, (int) selectionRect.left, (int) selectionRect.top, (int) selectionRect.right, (int) selectionRect.bottom);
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
	
	public static boolean nativeSkewEye(Rect eyeRect, float strength, int skewMode) {
		boolean ret = false;

		try {
			// An odd height is made even by moving top down one pixel. This changes the caller's
			// Rect, because the padded copy is made only afterwards.
			if(eyeRect.height() % 2 != 0) {
				eyeRect.top += 1;
			}
			
			// Each side gets a tenth of the width and a quarter of the height as padding. Example:
			// 100 × 41 becomes 100 × 40, padding is 10 and 10, and the region is 120 × 60.
			int paddingX = eyeRect.width()/10;
			int paddingY = eyeRect.height()/4;
					
			eyeRect = new Rect(
					eyeRect.left - paddingX,
					eyeRect.top - paddingY,
					eyeRect.right + paddingX,
					eyeRect.bottom + paddingY);
	
			
			NativeFunc.skewEye(eyeRect.left, eyeRect.top, eyeRect.right, eyeRect.bottom, strength, skewMode);
			ret = true;
		} catch (OutOfMemoryError ex) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to report
			// false.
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
	public final boolean skewSlim(Rect rect, int action, float slim, int simpleEffect) {
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			
			// y holds the clamped right edge and w the clamped top, so the native call receives
			// left, top, right, bottom in that order. Only the low sides are raised to 0, and only
			// the high sides are lowered to the bitmap size.
			int x = rect.left < 0 ? 0 : rect.left;
			int y = rect.right <= width ? rect.right : width;
			int w = rect.top >= 0 ? rect.top : 0;
			int h = rect.bottom <= height ? rect.bottom : height;
			
			NativeFunc.skewSlim(x, w, y, h, action, slim, simpleEffect);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}catch (Exception ex) {
			ex.printStackTrace();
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
		
		AsyncTask<Void, Integer, Boolean> saveTask = new AsyncTask<Void, Integer, Boolean>() {
			
			@Override
			protected final void onPreExecute() {
				
				showProgressDialog("Saving...   ");
			 
				// The active bar is closed before saving begins.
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
				String filePath = AppMain.appFolderPath + outputFileName;
				
				try {
					Rect dstRect;
					int width = photoBitmap.getWidth();
					int height = photoBitmap.getHeight();
					dstRect = new Rect(0, 0, width, height);

					// Drawing the bitmap onto itself through the color-matrix paint bakes the
					// view's color adjustments into the pixels before compression.
					Canvas canvas = new Canvas(photoBitmap);
					Paint paint = new Paint();
					ColorMatrix colorMatrix = editorView.buildColorMatrix();
					paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

					canvas.drawBitmap(photoBitmap, 0, 0, paint);

					// qlyIndex 0, 1 and 2 pick 100, 85 and 70. Any other index throws, and the
					// save reports an error.
					int qlyFactors[] = { 100, 85, 70 };

					if (fmtIndex == 0) {
						BitmapHelper.saveBitmapJPG(photoBitmap, filePath, qlyFactors[qlyIndex]);
					} else {
						// PNG format (high quality)
						BitmapHelper.saveBitmapPNG(photoBitmap, filePath, qlyFactors[qlyIndex]);
					}

					showTipsDialog(filePath, bMediaStore);		
					
					// After the file is written, the bitmap is overwritten from native buffer 1,
					// which replaces the baked pixels in memory.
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
	

}
