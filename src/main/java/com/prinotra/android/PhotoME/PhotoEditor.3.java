package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import com.prinotra.android.libapi.AppUtil;

public class PhotoEditor extends Activity {

	public static PhotoEditor instance = null;

	public float[] cornerPoints = new float[8];

	private ViewGroup rootLayout;
	private ViewGroup quickBar;
	private ViewGroup quickCmdBar;

	/** Quick Bar **/
	private static String quickBarLocationKey = "QuickBar_Location";

	public Button toolButton;
	public ImageButton undoButton, redoButton;

	public boolean isDirty = false;

	/**
	 * Wires the beauty panel. autoView's tag holds whichever level button is currently
	 * highlighted, so exactly one level shows btn_active at a time.
	 */
	public final void initBeautyMenu() {
		final ViewGroup autoView = (ViewGroup) findViewById(R.id.vBeAuto);
		// Opening the auto tool always selects the btAutoAVG level (1) again, whatever level was
		// picked before.
		autoView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Every menu entry calls showAds before openTool, so the ad request goes out
				// before the tool opens.
				showAds();
				openTool(50);
				// If processAutoRetouch throws, the exception is only printed. The new highlight
				// and tag are already set by then, so the UI shows that level even though the
				// retouch failed.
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

		// The level buttons map to processAutoRetouch levels 0 (Little), 1 (AVG), 2 (Medium), 3
		// (High) and 4 (Super). Each one repeats the same reset, tag, highlight, retouch sequence.
		final ImageButton btAutoLittle = (ImageButton) findViewById(R.id.btAutoLittle);
		btAutoLittle.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showAds();

				try {

					// The same ordering rule applies here. The previous button is read from the
					// tag before setTag replaces it.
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
	 * Tool codes here are 70 to 79. vEffSegm uses 79 rather than the next free number, so any new
	 * effect has to keep to the codes openTool expects.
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
	 * Decoration entries open tools 90 to 93.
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
	 * Face tools use three code groups: 1 to 6, 11 to 16 and 20 to 21.
	 */
	public final void initFaceMenu() {

		ViewGroup mSkewEye = (ViewGroup) findViewById(R.id.vSkewEye);
		mSkewEye.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showAds();
				// The tips dialog is shown before the tool opens. Only the SkewEyes and SkewSlim
				// entries do this.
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

		// Any exception, including a parse failure, is printed and swallowed. The quick bar then
		// keeps its current layout.
		try {

			int centerX, centerY;
			// A saved string must split on "-" into at least four parts. Otherwise the method
			// returns without touching the layout and does not fall back to the defaults.
			if (configs != null) {
				String[] tmp = configs.split("-");
				if (tmp == null || tmp.length < 4) {
					return;
				}
				// Only the first two fields position the bar. For example, "120-340-0-0" gives a
				// left margin of 120 and a top margin of 340.
				centerX = AppUtil.parseInt(tmp[0]);
				centerY = AppUtil.parseInt(tmp[1]);
				AppUtil.parseInt(tmp[2]);
				AppUtil.parseInt(tmp[3]);
			} else {
				centerX = defaultX;
				centerY = defaultY;
			}

			int hdpi = AppMain.screenHeight;
			float adHeight = dp2Px(210);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// With ALIGN_PARENT_TOP, centerY acts as a distance from the top edge. The bottom
			// margin of 110 dp keeps that space clear below the bar.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			layoutParams.setMargins(centerX, centerY, 0, dp2Px(110));

			quickBar.setLayoutParams(layoutParams);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showPanel(boolean show) {
		
		// The show argument has no effect here; this line always makes the bar visible.
		quickCmdBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds one entry of edit state: a thumbnail bitmap with its index, path and label.
	 */
	final class EditState {
		public Bitmap thumbnail;
		public int index;
		public String path;
		public String label;
	}

}
