/*
 * Opens the photo editor through TestSupport, drives the slim tool, auto retouch, the quick bucket
 * fill and a direct native blur, and compares the editor's photoBitmap with engine buffers read at
 * 40x30. After OK on the slim tool, buffer 1 holds the committed pixels and buffer 0 still holds
 * the photo as it was opened. Undo and Cancel must restore both the screen and the matching
 * buffer. The slim and assertBack helpers are shared by these tests.
 */
package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The photo engine (stubs/native) through NativeFunc, driven as the editor drives it. */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {

	@Test
	public void slimStepsUndoRedoCancelAndCommit() throws Exception {
		PhotoEditor pe = open("slim.png");
		int[] photo = pixels(pe.photoBitmap);
		pe.findViewById(R.id.vMakeUp).performClick();
		pe.findViewById(R.id.vSkewSlim).performClick();
		// The two strokes must give different pixels, so each of the undo and redo steps below can
		// be told apart.
		int[] one = slim(pe), two = slim(pe);
		assertFalse(Arrays.equals(one, two));
		click(pe, R.id.btEtUndo);
		assertArrayEquals(one, pixels(pe.photoBitmap));
		click(pe, R.id.btEtUndo);
		assertArrayEquals(photo, pixels(pe.photoBitmap));
		// Two redos replay both strokes, giving back the pixels after the second one.
		click(pe, R.id.btEtRedo);
		click(pe, R.id.btEtRedo);
		assertArrayEquals(two, pixels(pe.photoBitmap));
		// Cancel drops both strokes even after redo: buffer 1 returns to the photo as it was
		// opened.
		assertBack(pe, R.id.btEtCancel, photo, 1);

		pe.findViewById(R.id.vMakeUp).performClick();
		pe.findViewById(R.id.vSkewSlim).performClick();
		int[] done = slim(pe);
		click(pe, R.id.btEtOK);
		// OK commits the stroke into buffer 1, while buffer 0 keeps the photo as it was opened.
		assertArrayEquals(done, engine(1, 40, 30));
		assertArrayEquals(done, pixels(pe.photoBitmap));
		assertArrayEquals(photo, engine(0, 40, 30));
	}

	@Test
	public void undoOutsideSlimReloadsTheCommittedPhoto() throws Exception {
		PhotoEditor pe = open("reload.png");
		int[] photo = pixels(pe.photoBitmap);
		// The auto retouch result is expected in buffer 2, and undo must restore the photo both on
		// screen and in that buffer.
		autoRetouch(pe);
		assertArrayEquals(pixels(pe.photoBitmap), engine(2, 40, 30));
		assertBack(pe, R.id.btEtUndo, photo, 2);
	}

	@Test
	public void quickFillAndItsUndo() throws Exception {
		PhotoEditor pe = open("fill.png");
		int[] photo = pixels(pe.photoBitmap);
		pe.findViewById(R.id.btQckActBucket).performClick();
		float[] at = { 5, 5 };
		// The image matrix maps photo pixel (5, 5) to the view coordinates the touches need.
		pe.editorView.getImageMatrix().mapPoints(at);
		touch(pe.editorView, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(pe.editorView, MotionEvent.ACTION_UP, at[0], at[1]);
		// The fill runs in the background; isDirty turning true marks that it has finished.
		waitFor(() -> pe.isDirty);
		assertEquals(Color.WHITE, pe.photoBitmap.getPixel(0, 0));
		assertEquals(Color.GREEN, pe.photoBitmap.getPixel(39, 0));
		assertArrayEquals(pixels(pe.photoBitmap), engine(1, 40, 30));
		assertBack(pe, R.id.btQckUndo, photo, 1);
	}

	@Test
	public void collageBlurWorksInPlace() {
		// NativeFunc is called here with no editor open, so the test loads the native library
		// itself.
		System.loadLibrary("photome");
		int w = 20, h = 10;
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) px[i] = i % w < 10 ? Color.BLACK : Color.WHITE;
		NativeFunc.blurFilter(px, w, h, 3.0); // as CollageEditor's background blur calls it
		assertEquals(Color.BLACK, px[0]);
		assertEquals(Color.WHITE, px[w - 1]);
		// The blur is done in place in px: the far columns stay pure black and white, while column
		// 10, on the boundary, turns grey.
		int edge = Color.red(px[5 * w + 10]);
		assertTrue(edge > 0 && edge < 255);
		// Each row starts the same, so column 10 must have the same value in row 0 and row 9.
		assertEquals(Color.red(px[10]), Color.red(px[9 * w + 10])); // the same in every row
	}

	// one slim stroke down over the whole photo, as EditorView reports it; the pixels after it
	static int[] slim(PhotoEditor pe) throws Exception {
		int[] before = pixels(pe.photoBitmap);
		RectF rect = new RectF(0, 0, 40, 30);
		Matrix m = pe.editorView.getDisplayMatrix();
		// mapRect turns the full 40x30 photo rect into view coordinates, which is what
		// applySkewSlim is given here.
		m.mapRect(rect);
		pe.applySkewSlim(rect, 0, 1);
		// The pixels may change only after background work, so the helper waits until they differ
		// from before.
		waitFor(() -> !Arrays.equals(before, pixels(pe.photoBitmap)));
		return pixels(pe.photoBitmap);
	}

	// the button gives the photo back, on the screen and in the engine's buffer b
	static void assertBack(PhotoEditor pe, int button, int[] photo, int b) {
		click(pe, button);
		assertArrayEquals(photo, pixels(pe.photoBitmap));
		assertArrayEquals(photo, engine(b, 40, 30));
	}
}
