package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.prinotra.android.libapi.PrefSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The quick bar and its command bar in the photo editor's idle mode, driven by touches on the
 * editor view. The photo is 200x200: grey stripes (0x40/0xC0, 4 px) left of x 100, red right.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickBarTest {

	static final int DARK = 0xFF404040, LIGHT = 0xFFC0C0C0;
	PhotoEditor ed;
	EditorView ev;
	int c;

	void open() throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				b.setPixel(x, y, x >= 100 ? Color.RED : x % 8 < 4 ? DARK : LIGHT);
		ed = openEditor("quick.png", b);
		ev = ed.editorView;
		layout(ed);
		step(0);
	}

	// lets the quick operations' background tasks finish
	void settle() throws Exception { for (int i = 0; i < 30; i++) step(0); }

	void tap(int id) throws Exception { ed.findViewById(id).performClick(); step(0); }

	/** A finger through image points on the editor view; the screen draws after each event. */
	void stroke(float... pts) throws Exception {
		Canvas frame = new Canvas(Bitmap.createBitmap(ev.getWidth(), ev.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < pts.length; i += 2) {
			float[] p = { pts[i], pts[i + 1] };
			ev.getImageMatrix().mapPoints(p);
			touch(ev, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0], p[1]);
			ev.draw(frame);
		}
		float[] p = { pts[pts.length - 2], pts[pts.length - 1] };
		ev.getImageMatrix().mapPoints(p);
		touch(ev, MotionEvent.ACTION_UP, p[0], p[1]);
		settle();
	}

	int px(int x, int y) { return ed.photoBitmap.getPixel(x, y); }

	Dialog secondTap(int id) throws Exception { tap(id); tap(id); return ShadowDialog.getLatestDialog(); }

	void slide(Dialog d, int id, int value) throws Exception {
		android.widget.SeekBar sb = (android.widget.SeekBar) d.findViewById(id);
		float x = sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) * value / (float) sb.getMax();
		touch(sb, MotionEvent.ACTION_DOWN, x, sb.getHeight() / 2f);
		touch(sb, MotionEvent.ACTION_UP, x, sb.getHeight() / 2f);
		assertEquals(value, sb.getProgress());
	}

	/** The dialog's brush preview drawn: {pixels the dab covers, its centre colour}. */
	int[] dab(Dialog d) {
		View pv = ((ViewGroup) d.findViewById(R.id.vPreview)).getChildAt(0);
		assertTrue(pv instanceof BrushPreview);
		Bitmap b = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888);
		pv.draw(new Canvas(b));
		int n = 0, bg = b.getPixel(0, 0);
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) != bg) n++;
		return new int[] { n, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) };
	}

	/** The tool's settings dialog (a second tap) with its sliders set (id, value pairs): the dab must shrink. */
	Dialog smaller(int tool, int... slides) throws Exception {
		Dialog d = secondTap(tool);
		int before = dab(d)[0];
		for (int i = 0; i < slides.length; i += 2) slide(d, slides[i], slides[i + 1]);
		assertTrue(dab(d)[0] < before);
		return d;
	}

	/** Picks hue 180 on the colour picker's hue strip (saturation and value as they were), then OK. */
	void pickCyan() throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		View hue = d.findViewById(R.id.ivHue);
		touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() / 2f, hue.getHeight() / 2f);
		View sat = ((ViewGroup) d.findViewById(R.id.colorLayout)).getChildAt(0);
		touch(sat, MotionEvent.ACTION_DOWN, sat.getWidth(), 0);
		d.findViewById(R.id.btOK).performClick();
		step(0);
	}

	@Test
	public void selectionsAndTheirCommands() throws Exception {
		open();
		// lasso, feather 0 from the command bar's Feather, Delete: the inside becomes transparent
		tap(R.id.btQckSelLasso);
		stroke(10, 10, 20, 10, 30, 10, 40, 10, 40, 20, 40, 30, 40, 40, 30, 40, 20, 40, 10, 40, 10, 30, 10, 20);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.vQuickCmdBar).getVisibility());
		tap(R.id.vQckCmdFeather);
		Dialog d = ShadowDialog.getLatestDialog();
		slide(d, R.id.sbFeather, 0);
		assertEquals("0", ((EditText) d.findViewById(R.id.etFeather)).getText().toString());
		d.findViewById(R.id.btOK).performClick();
		tap(R.id.vQckCmdDelete);
		settle();
		assertEquals(0, Color.alpha(px(25, 25)));
		assertEquals(LIGHT, px(45, 25));
		// an oval: the blur effect with its OK acts inside it only
		tap(R.id.btQckSelOval);
		stroke(50, 50, 70, 100, 90, 150);
		tap(R.id.vEffect);
		tap(R.id.vEffBlur);
		settle();
		tap(R.id.btEtOK);
		int c = Color.red(px(70, 100));
		assertTrue(c > 0x40 && c < 0xC0);
		assertEquals(LIGHT, px(70, 45));
		assertEquals(LIGHT, px(54, 54));
		// a rect, moved by dragging it, inverted and deleted: only its new place stays
		tap(R.id.btQckSelRect);
		stroke(110, 160, 150, 190);
		stroke(130, 175, 80, 175, 30, 175);
		tap(R.id.vQckCmdInvert);
		tap(R.id.vQckCmdDelete);
		settle();
		assertEquals(LIGHT, px(30, 175));
		assertEquals(0, Color.alpha(px(130, 175)));
		assertEquals(0, Color.alpha(px(70, 100)));
		tap(R.id.vQckCmdDesel);
		assertEquals(View.GONE, ed.findViewById(R.id.vQuickCmdBar).getVisibility());
		assertFalse(ev.getQuickAction().hasSelection());
	}

	@Test
	public void quickTools() throws Exception {
		open();
		// clone a rect selection 100 px right, then move the copy 50 px down
		tap(R.id.btQckSelRect);
		stroke(10, 10, 40, 40);
		tap(R.id.btQckActClone);
		stroke(25, 25, 75, 25, 125, 25);
		assertEquals(DARK, px(25, 25));
		assertEquals(DARK, px(125, 25));
		tap(R.id.btQckActMove);
		stroke(125, 25, 125, 50, 125, 75);
		assertEquals(0, Color.alpha(px(125, 25)));
		assertEquals(DARK, px(125, 75));
		tap(R.id.vQckCmdDesel);
		// heal the stripes from the red
		tap(R.id.btQckActHeal);
		stroke(150, 150, 100, 150, 50, 150);
		c = px(50, 150);
		assertTrue(Color.red(c) > Color.green(c) + 150);
		// eraser
		tap(R.id.btQckActErase);
		stroke(110, 195, 150, 195, 190, 195);
		assertEquals(0, Color.alpha(px(150, 195)));
		// colour pick (red) for the brush; the picker's colour (cyan) for the pencil and the fill
		tap(R.id.btQckActPick);
		stroke(150, 100, 150, 100);
		tap(R.id.btQckActBrush);
		stroke(10, 100, 25, 100, 40, 100);
		assertEquals(Color.RED, px(25, 100));
		secondTap(R.id.btQckActPencil);
		pickCyan();
		stroke(50, 55, 70, 55, 90, 55);
		assertEquals(Color.CYAN, px(70, 55));
		assertEquals(LIGHT, px(70, 60));
		tap(R.id.btQckActBucket);
		stroke(1, 60, 1, 60);
		assertEquals(Color.CYAN, px(2, 180));
		assertEquals(LIGHT, px(5, 60));
		// skin retouch, blur and sharpen brushes on a light stripe, each undone after
		int[] ids = { R.id.btQckActSkin, R.id.btQckActBlur, R.id.btQckActSharpen }, got = new int[3];
		for (int i = 0; i < 3; i++) {
			tap(ids[i]);
			stroke(50, 20, 70, 20, 90, 20);
			got[i] = Color.red(px(70, 20));
			tap(R.id.btQckUndo);
		}
		assertTrue(got[1] > 0x40 && got[1] < 0xC0);
		assertTrue(got[0] > got[1] && got[0] < 0xC0);
		assertTrue(got[2] > 0xC0);
	}

	// the handles drag the bars; their places are saved and used by the next editor
	@Test
	public void barPlacesAreKept() throws Exception {
		open();
		tap(R.id.btQckSelRect);
		stroke(110, 10, 150, 60);
		View bar = ed.findViewById(R.id.vQuickBar), cmd = ed.findViewById(R.id.vQuickCmdBar);
		View root = ed.getWindow().getDecorView();
		for (int id : new int[] { R.id.btQckBarSign, R.id.btQckCmdSign }) {
			int[] l = new int[2];
			ed.findViewById(id).getLocationInWindow(l);
			touch(root, MotionEvent.ACTION_DOWN, l[0] + 5, l[1] + 5);
			touch(root, MotionEvent.ACTION_MOVE, l[0] + 60, l[1] + 120);
			touch(root, MotionEvent.ACTION_UP, l[0] + 60, l[1] + 120);
		}
		RelativeLayout.LayoutParams b = (RelativeLayout.LayoutParams) bar.getLayoutParams();
		RelativeLayout.LayoutParams m = (RelativeLayout.LayoutParams) cmd.getLayoutParams();
		assertEquals(b.leftMargin + "-" + b.topMargin + "-0-0", PrefSave.getStr("QuickBar_Location"));
		assertEquals(m.leftMargin + "-" + m.topMargin + "-0-0", PrefSave.getStr("QuickCmd_Location"));
		assertTrue(b.topMargin > 100 && m.topMargin > 100);
		open();
		assertEquals(b.topMargin, ((RelativeLayout.LayoutParams) ed.findViewById(R.id.vQuickBar).getLayoutParams()).topMargin);
		assertEquals(m.topMargin, ((RelativeLayout.LayoutParams) ed.findViewById(R.id.vQuickCmdBar).getLayoutParams()).topMargin);
		assertEquals(m.leftMargin, ((RelativeLayout.LayoutParams) ed.findViewById(R.id.vQuickCmdBar).getLayoutParams()).leftMargin);
	}

	@Test
	public void settingsDialogs() throws Exception {
		open();
		// brush: a small half-opaque cyan dab
		Dialog d = smaller(R.id.btQckActBrush, R.id.sbBrush, 8, R.id.sbFeather, 0);
		((ViewGroup) d.findViewById(R.id.vPreview)).getChildAt(0).performClick();
		step(0);
		pickCyan();
		assertEquals(Color.CYAN, dab(d)[1]);
		slide(d, R.id.sbOpacity, 128);
		assertEquals(0xFF22A2A2, dab(d)[1]);
		d.findViewById(R.id.btOK).performClick();
		stroke(120, 20, 150, 20, 180, 20);
		c = px(150, 20);
		assertTrue(Math.abs(Color.red(c) - 127) < 8 && Math.abs(Color.green(c) - 128) < 8);
		assertEquals(Color.RED, px(150, 28));
		// eraser: narrow and hard
		smaller(R.id.btQckActErase, R.id.sbEraser, 16, R.id.sbFeather, 0).findViewById(R.id.btOK).performClick();
		stroke(110, 60, 150, 60, 190, 60);
		assertEquals(0, Color.alpha(px(150, 60)));
		assertEquals(Color.RED, px(150, 70));
		// effect (blur): narrow
		smaller(R.id.btQckActBlur, R.id.sbMask, 16).findViewById(R.id.btOK).performClick();
		stroke(10, 100, 50, 100, 90, 100);
		assertNotEquals(LIGHT, px(70, 100));
		assertEquals(LIGHT, px(70, 112));
		// heal: small and hard
		smaller(R.id.btQckActHeal, R.id.sbHeal, 50, R.id.sbHardness, 100).findViewById(R.id.btOK).performClick();
		stroke(150, 150, 100, 150, 50, 150);
		assertEquals(Color.RED, px(50, 150));
		assertEquals(LIGHT, px(70, 150));
	}
}
