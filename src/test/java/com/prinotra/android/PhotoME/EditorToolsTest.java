package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The editor's tool menus, opened as AppMain opens the editor: each tool changes the photo where it
 * acts, Cancel restores it, OK commits it to the engine's committed buffer, and undo steps back.
 * The photo is 200 x 160; touches are given in its pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {
	private PhotoEditor pe;

	interface Act { void run() throws Exception; }

	@Before
	public void open() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 160; y++)
			for (int x = 0; x < 200; x++)
				photo.setPixel(x, y, 0xFF000000 | (x * 255 / 200) << 16 | (y * 255 / 160) << 8 | (x / 10 + y / 10) % 2 * 200);
		pe = openEditor("tools.png", photo);
		waitFor(() -> pe.editorView.getWidth() > 0 && pe.faceDetectionDone, 20);
	}

	private int[] px() { return pixels(pe.photoBitmap); }

	// the bounds of the pixels that differ, null when none does
	private Rect diff(int[] a, int[] b) {
		Rect r = null;
		int w = pe.photoBitmap.getWidth();
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i]) {
				if (r == null) r = new Rect(i % w, i / w, i % w + 1, i / w + 1);
				else r.union(i % w, i / w);
			}
		return r;
	}

	private void click(int id) throws Exception {
		pe.findViewById(id).performClick();
		step(20);
	}

	// a finger on the editor view from photo pixel (x0, y0) to (x1, y1)
	private void touch(float x0, float y0, float x1, float y1) throws Exception {
		float[] p = {x0, y0, x1, y1};
		pe.editorView.getDisplayMatrix().mapPoints(p);
		x0 = p[0]; y0 = p[1]; x1 = p[2]; y1 = p[3];
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			float f = Math.min(i, 2) / 2f;
			pe.editorView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
		}
		step(20);
	}

	private void slide(int id, int progress) throws Exception {
		SeekBar sb = (SeekBar) pe.findViewById(id);
		SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
		sb.setProgress(progress);
		l.onStartTrackingTouch(sb);
		l.onProgressChanged(sb, progress, true);
		l.onStopTrackingTouch(sb);
		step(20);
	}

	// taps item i of the tool's item bar once it is loaded
	private void item(int i) throws Exception {
		ViewGroup bar = (ViewGroup) pe.findViewById(R.id.vEtItemsBox);
		waitFor(() -> bar.getChildCount() > i, 20);
		bar.getChildAt(i).performClick();
		step(20);
	}

	/**
	 * Opens the tool and acts, then Cancel must give back the photo; opened again and acted on, OK
	 * must commit a change inside where (when given) to buffer 1. undo 1 checks that undo steps back
	 * before OK, 2 that redo then steps forward again.
	 */
	private int[] tool(int id, Act act, Rect where, int undo) throws Exception {
		int[] before = px();
		for (int ok = 0; ok < 2; ok++) {
			click(id);
			act.run();
			if (undo > 0) {
				int[] done = px();
				assertNotNull(diff(before, done));
				click(R.id.btEtUndo);
				assertArrayEquals(before, px());
				if (undo > 1) {
					click(R.id.btEtRedo);
					assertArrayEquals(done, px());
				} else
					act.run();
			}
			click(ok == 1 ? R.id.btEtOK : R.id.btEtCancel);
			if (ok == 0)
				assertArrayEquals(before, px());
		}
		int[] after = px();
		Rect d = diff(before, after);
		assertNotNull(d);
		if (where != null)
			assertTrue(d + " in " + where, where.contains(d));
		pe.pullPixelsFromNative(1);
		assertArrayEquals(after, px());
		return after;
	}

	@Test
	public void face() throws Exception {
		// eyes: a tap places an eye, the slider enlarges it
		tool(R.id.vSkewEye, () -> { touch(100, 80, 100, 80); slide(R.id.sbEtVal, 20); }, new Rect(70, 55, 130, 105), 1);
		// slimming: a swipe down pushes the middle of its band down; undo and redo step through it
		tool(R.id.vSkewSlim, () -> touch(100, 40, 100, 115), new Rect(40, 0, 160, 130), 2);
		// face-V with no face found works on the upper middle; the lower slider slims beside the chin
		tool(R.id.vSkewFace, () -> { step(600); slide(R.id.sbEtMid, 10); }, new Rect(35, 50, 165, 110), 1);
		// breast: two circles under the face that the detector reports
		pe.detectedFaceRect = new RectF(60, 10, 140, 70);
		tool(R.id.vSkewBreast, () -> { step(600); slide(R.id.sbEtVal, 10); }, new Rect(15, 90, 185, 160), 1);
	}

	@Test
	public void makeUp() throws Exception {
		// the items go on the face that the detector reports, and into the photo on OK
		pe.detectedFaceRect = new RectF(60, 10, 140, 70);
		int[] ids = {R.id.vDecoEyeBall, R.id.vDecoBlush, R.id.vDecoLips, R.id.vDecoEyeLine, R.id.vDecoHair, R.id.vDecoMask};
		for (int id : ids)
			tool(id, () -> { item(1); step(600); }, id == R.id.vDecoEyeBall ? new Rect(55, 25, 145, 65) : null, 0);
		// with none, a tap places them
		pe.detectedFaceRect = null;
		tool(R.id.vDecoLips, () -> { item(0); touch(100, 120, 100, 120); }, null, 0);
	}

	@Test
	public void brushes() throws Exception {
		// acne: a tap smooths the spot under it
		tool(R.id.vBrushAcne, () -> touch(100, 80, 100, 80), new Rect(50, 30, 150, 130), 1);
		// skin brush: the type from the bar, a stroke across the middle
		tool(R.id.vBrushSkin, () -> { item(2); touch(25, 80, 175, 80); }, new Rect(0, 40, 200, 120), 1);
		// after undo, a new stroke brings back none of the undone ones
		int[] before = px();
		click(R.id.vBrushSkin);
		touch(25, 30, 175, 30);
		click(R.id.btEtUndo);
		touch(25, 130, 175, 130);
		Rect d = diff(before, px());
		assertTrue(d + "", d.top > 80);
		click(R.id.btEtCancel);
	}

	@Test
	public void image() throws Exception {
		// stroke: a white border, the middle as it was
		int[] before = px();
		int[] after = tool(R.id.vImgStroke, () -> slide(R.id.sbEtVal, 10), null, 0);
		assertEquals(0xFFFFFFFF, after[0]);
		assertEquals(before[80 * 200 + 100], after[80 * 200 + 100]);
		// flip: mirrored, also after the compare button has shown the photo before the tool
		click(R.id.vImgFlip);
		click(R.id.btImgFlipH);
		View cmp = pe.findViewById(R.id.btEtComp);
		cmp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		cmp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		step(20);
		click(R.id.btEtOK);
		pe.pullPixelsFromNative(1);
		assertEquals(after[80 * 200 + 179], px()[80 * 200 + 20]);
		// tones and hue/saturation: each slider sets what its label says; Cancel puts them back
		click(R.id.vImgTones);
		slide(R.id.sbEtTop, 15);
		assertTrue(pe.editorView.brightness > 0 && pe.editorView.contrast == 0);
		slide(R.id.sbEtMid, 5);
		assertTrue(pe.editorView.contrast < 0);
		click(R.id.btEtCancel);
		assertTrue(pe.editorView.brightness == 0 && pe.editorView.contrast == 0);
		click(R.id.vImgHueSat);
		slide(R.id.sbEtTop, 5);
		slide(R.id.sbEtMid, 15);
		click(R.id.btEtOK);
		assertTrue(pe.editorView.hue > 0 && pe.editorView.saturation == 1.5f);
		// scale keeps the aspect; crop with 1:1 gives a square from the box's corner
		click(R.id.vImgScale);
		click(R.id.btEtOK);
		int w = pe.photoBitmap.getWidth();
		assertTrue(w < 200);
		assertEquals(1.25f, w / (float) pe.photoBitmap.getHeight(), 0.02f);
		click(R.id.vImgCrop);
		click(R.id.btEtCancel);
		assertEquals(w, pe.photoBitmap.getWidth());
		click(R.id.vImgCrop);
		click(R.id.btImgAspect);
		click(R.id.btEtOK);
		assertEquals(pe.photoBitmap.getWidth(), pe.photoBitmap.getHeight(), 1);
		int[] crop = px();
		pe.pullPixelsFromNative(1);
		assertArrayEquals(crop, px());
	}

	@Test
	public void beauty() throws Exception {
		tool(R.id.vBeAuto, () -> click(R.id.btAutoHigh), null, 1);
		tool(R.id.vBeBright, () -> { item(1); slide(R.id.sbEtVal, 10); }, null, 0);
		tool(R.id.vBeSmooth, () -> { item(1); slide(R.id.sbEtVal, 10); }, null, 0);
		tool(R.id.vBeWhiten, () -> item(1), null, 0);
		tool(R.id.vBeCurve, () -> item(1), null, 0);
		tool(R.id.vBeFilter, () -> item(1), null, 1);
	}

	@Test
	public void effects() throws Exception {
		// blur: its bar picks the strength; the slider re-applies the item the tool opened with
		int[] before = px();
		click(R.id.vEffBlur);
		int[] soft = px();
		item(1);
		assertNotNull(diff(soft, px()));
		click(R.id.btEtCancel);
		click(R.id.vEffBlur);
		assertArrayEquals(soft, px());
		slide(R.id.sbEtVal, 5);
		assertArrayEquals(soft, px());
		click(R.id.btEtOK);
		assertNotNull(diff(before, px()));
		tool(R.id.vEffFashion, () -> item(3), null, 0); // a curve and a texture
		tool(R.id.vEffSketch, () -> item(1), null, 0);
		for (int id : new int[] {R.id.vEffCartoon, R.id.vEffPixel, R.id.vEffOil, R.id.vEffDiffuse, R.id.vEffDislace, R.id.vEffEmboss, R.id.vEffSegm})
			tool(id, () -> {}, null, 0);
	}

	@Test
	public void decorations() throws Exception {
		// drawing: the stroke goes into the photo along the finger
		tool(R.id.vDcDraw, () -> touch(40, 40, 160, 40), new Rect(30, 35, 170, 50), 0);
		// text: the item with the typed text drawn over it, in the middle of the photo
		int[] text = tool(R.id.vDcText, () -> { item(0); ((EditText) pe.findViewById(R.id.etDcText)).setText("I"); }, new Rect(60, 40, 140, 120), 0);
		Rect white = null; // the text is white, the item and the photo are not: "I" is narrow
		for (int i = 50 * 200; i < text.length; i++)
			if (text[i] == 0xFFFFFFFF)
				if (white == null) white = new Rect(i % 200, i / 200, i % 200 + 1, i / 200 + 1); else white.union(i % 200, i / 200);
		assertTrue(white + "", white != null && white.width() < 12);
		// sticker
		tool(R.id.vDcSticker, () -> item(1), new Rect(60, 40, 140, 120), 0);
		// border: each item its own texture, a new pick replacing the last
		click(R.id.vDcBorder);
		item(0);
		int[] first = px();
		item(1);
		int[] second = px();
		assertNotNull(diff(first, second));
		click(R.id.btEtCancel);
		tool(R.id.vDcBorder, () -> item(1), null, 0);
		assertArrayEquals(second, px());
	}
}
