package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.PrefSave;

/**
 * Editing screen for one photo. It holds the working bitmap, a backup bitmap and the toolbars that
 * drive the EditorView.
 */
public class PhotoEditor extends Activity {
	public static PhotoEditor instance = null;
	public static boolean debugMode = false;

	private static String quickBarLocationKey = "QuickBar_Location";

	private ViewGroup topBar;

	private ViewGroup quickBar, quickCmdBar;

	private ViewGroup adjustBar;
	private Button btnAspect, btnCustom;

	public ImageButton redoButton;
	public ImageButton applyButton;
	public ImageButton brushButton2;

	private ViewGroup cmdBar, effectPanel;
	private String currentPath = null;
	public boolean isDirty = false;

	Bitmap photoBitmap = null;
	private Bitmap backupBitmap = null;

	private boolean autoShare = true;
	private String comment = "";

	public float[] cornerPoints = new float[8];

	EditorView editorView = null;

	public RectF selectionRect = null;
	public boolean faceDetectionDone = false;

	/**
	 * Passed to the brush tool each time brush or pencil is selected, so whichever of the two is
	 * chosen next uses the current value.
	 */
	private int brushColor = -1;

	private int dragOffsetX = 0, dragOffsetY = 0;
	private boolean draggingQuickBar = false;
	private boolean draggingQuickCmd = false;

	/**
	 * One entry of edit state: its index, label, file path and thumbnail.
	 */
	final class EditState {
		public int index;
		public String label;
		public String path;
		public Bitmap thumbnail;
	}

	/**
	 * Wires the quick tool bar and the selection command bar. A tool button that is not selected
	 * becomes the bar's tag, gets the selected background and sets the editor's quick-action mode.
	 * Tapping it again opens that tool's dialog or tooltip instead.
	 */
	public final void initQuickBar() {
		String locationCode = PrefSave.getStr(quickBarLocationKey);
		// A stored location is applied only if one was saved. Otherwise the bar keeps its layout
		// position.
		if (locationCode != null) {
			applyPanelPosition(locationCode, 0, 0);
		}

		quickBar.setVisibility(View.VISIBLE);

		final ImageView btSign = (ImageView) findViewById(R.id.btQckBarSign);
		btSign.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					draggingQuickBar = true;
					// The offset is the handle size, to the right and upward. A 48 px square
					// handle gives (48, -48).
					dragOffsetX = btSign.getWidth();
					dragOffsetY = -btSign.getHeight();
				}
				// Returning false leaves the touch unconsumed, so the handle's own touch handling
				// still runs. This only records that a quick bar drag started and at what offset.
				return false;
			}
		});

		// Tapping the already selected tool again opens its settings or shows its tooltip.
		final ImageButton qckHand = (ImageButton) findViewById(R.id.btQckHand);
		final View.OnClickListener handListener = new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				if (quickBar.getTag() == qckHand)
					showTooltip(qckHand, "Hand tool");
				else {
					// Switching tools always runs in this order: the previous button loses its
					// highlight, the tag moves to this button, and only then does the editor's
					// quick-action mode change, so the bar and the editor stay in step.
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
		// Hand is the starting tool. From here on the tag must hold the selected ImageButton,
		// because every tool listener above casts it without a null check and resets its
		// background before switching.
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
					QuickAction action = editorView.getQuickAction();
					QuickBrush qb = action.getBrushTool();
					// Brush and pencil share quick-action mode 13 and differ only in the brush
					// tool's own mode (0 here, 1 for the pencil). The brush tool is set up before
					// the action mode changes.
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
		cmdSign.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					draggingQuickCmd = true;
					dragOffsetX = 0;
					// The command bar is offset only upward, by half the handle height. A 48 px
					// handle gives (0, -24).
					dragOffsetY = -cmdSign.getHeight() / 2;
				}
				return false;
			}
		});

		((ViewGroup) findViewById(R.id.vQckCmdDesel))
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAds();
						// The command bar is hidden once the selection is cleared, so its commands
						// are not left showing with no selection to act on.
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
	 * Wires the image bar. Each entry opens a tool by number, from 30 to 36. The aspect and custom
	 * buttons share the adjust bar tag to mark which of the two is highlighted.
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
				// Unlike the quick bar, the adjust bar tag starts empty. The previous button is
				// reset only if one was chosen before.
				if (adjustBar.getTag() != null) {
					Button btn = (Button) adjustBar.getTag();
					btn.setBackgroundResource(R.drawable.btn_bar_state);
				}
				adjustBar.setTag(btnAspect);
				btnAspect.setBackgroundResource(R.drawable.btn_active);
				// The aspect handler passes true and the custom handler passes false. This flag is
				// the only difference between the two handlers.
				editorView.setActionFlag(true);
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
				editorView.setActionFlag(false);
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

		ImageButton btnRotH = (ImageButton) findViewById(R.id.btImgFlipH);
		btnRotH.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				BitmapHelper.flipBitmap(photoBitmap, true);
				// The flip acts on photoBitmap and no result is kept, so the view is invalidated
				// to redraw from that bitmap.
				editorView.invalidate();
			}
		});

		ImageButton btnRotV = (ImageButton) findViewById(R.id.btImgFlipV);
		btnRotV.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
				BitmapHelper.flipBitmap(photoBitmap, false);
				editorView.invalidate();

			}
		});
	}

}
