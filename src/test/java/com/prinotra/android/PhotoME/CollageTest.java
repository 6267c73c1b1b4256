/*
 * Runs the collage flows on Robolectric through the real screens. Every test calls open(), which
 * clicks an AppMain button and then follows each started activity in turn with next():
 * AssetPicker, then CloudPhotos, then CollageEditor. start() creates three 600x450 photos, each
 * filled with one colour from COLORS, and registers them as a single album. A photo can therefore
 * be identified later by any one of its pixels through assertColor. The helpers build touch
 * sequences (ev, touch, pinch, edit), answer the editor's result requests (pick), and save the
 * collage and decode the file (save, saved).
 */
package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.prinotra.android.libapi.BitmapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The collage jobs, each started from AppMain's buttons and run through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {
	/**
	 * Holds one opaque colour per gallery photo, and its length sets how many photos there are.
	 * The tests check a photo's position by reading back this colour, not by comparing bitmaps.
	 */
	static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
	/**
	 * Holds the paths savePhoto returned, in creation order, so gallery.get(i) is the photo filled
	 * with COLORS[i].
	 */
	final List<String> gallery = new ArrayList<String>();
	AppMain main;

	@Before
	public void start() throws Exception {
		// Makes AsyncTask work run inline on the calling thread, so photo loading has finished by
		// the time idle() returns and the asserts run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = Robolectric.buildActivity(AppMain.class).setup().get();
		// Slot 0 holds the album name and the remaining slots hold the photo paths: with three
		// colours that is four entries.
		String[] album = new String[COLORS.length + 1];
		album[0] = "Camera"; // the device gallery: one album holding the test photos
		for (int i = 0; i < COLORS.length; i++) {
			Bitmap bmp = Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(COLORS[i]);
			// A single assignment stores the path both in the album array, shifted by one past the
			// name, and in gallery.
			gallery.add(album[i + 1] = savePhoto("gallery" + i + ".png", bmp));
		}
		registerGallery(album);
	}

	/**
	 * Pops the last intent that `from` started, checks that it targets cls, and builds that
	 * activity from the same intent up to resumed. If nothing was started, getNextStartedActivity
	 * returns null and the getComponent call fails.
	 */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T act = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return act;
	}

	/** Opens the item's tab if another one shows, then clicks the item. */
	static void clickItem(AssetPicker picker, String item) {
		// Maps tab index to button id, so only the first picker.tabCount of these six ids are
		// used.
		int[] tabs = {R.id.btTab01, R.id.btTab02, R.id.btTab03, R.id.btTab04, R.id.btTab05, R.id.btTab06};
		// Clicks a tab only when it is not the selected one and its list holds the item; if the
		// item is already in the shown tab, nothing is clicked.
		for (int i = 0; i < picker.tabCount; i++)
			if (i != picker.selectedTab && picker.itemLists[i].contains(item))
				click(picker, tabs[i]);
		// The item's index in the now-selected tab's list is its grid position; the assert, with
		// the item as its message, fails when the item is not found.
		int pos = picker.itemLists[picker.selectedTab].indexOf(item);
		assertTrue(item, pos >= 0);
		// Passes no view and id 0; the grid's listener receives only the position.
		picker.gridView.performItemClick(null, pos, 0);
		idle();
	}

	/** AppMain's button, an item of the picker, then the gallery album's first photos and Done. */
	CollageEditor open(int button, String item, int photos) {
		// The button and item decide the mode: for example, btCollage with bas_00b gives grid "0",
		// and btPip with a pip style gives PIP mode.
		click(main, button);
		AssetPicker picker = next(main, AssetPicker.class);
		clickItem(picker, item);
		CloudPhotos cloud = next(picker, CloudPhotos.class);
		// Switches CloudPhotos to the device gallery that start() registered.
		click(cloud, R.id.vGallery);
		GridView grid = (GridView) cloud.findViewById(R.id.gridView);
		grid.performItemClick(null, 0, 0);	// the album
		idle();
		// After the album opens, the same grid lists its photos, so positions 0 to photos-1 select
		// gallery.get(0) onward in order (gridCollage checks PhotoFiles against gallery.subList(0,
		// 2)).
		for (int i = 0; i < photos; i++)
			grid.performItemClick(null, i, 0);
		click(cloud, R.id.btDone);
		// Done makes CloudPhotos start the editor with the chosen files.
		return next(cloud, CollageEditor.class);
	}

	/**
	 * Builds one pointer per (x, y) pair; with an odd count, the last value is dropped by the
	 * integer division. For example, ev(ACTION_MOVE, 160, 195, 160, 115) gives two finger pointers
	 * with ids 0 and 1.
	 */
	static MotionEvent ev(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids follow argument order, so a pointer index of 1 in the action bits, as pinch
			// uses, refers to the second pair.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; precision is 1 and every flag, device and
		// source field is 0.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void touch(Activity act, int action, float... xy) {
		// Dispatches through the activity, so the event reaches whichever view lies under the
		// point in the window.
		act.dispatchTouchEvent(ev(action, xy));
		idle();
	}

	/**
	 * Returns the photo whose view id equals the cell number, or null when no photo has that id;
	 * photoIntoEmptyCell relies on the null for an empty cell.
	 */
	static PhotoView inCell(CollageEditor ed, int cell) {
		for (PhotoView p : ed.photoViews)
			if (p.getId() == cell)
				return p;
		return null;
	}

	static void assertColor(int expected, int actual) {
		// Compares blue, green, red and alpha (shifts 0, 8, 16, 24) one byte at a time with a
		// tolerance of 6, so rounding from scaling, blur or JPEG still passes. For example,
		// 0xFF43A047 against 0xFF44A046 passes; the message shows the actual value in hex.
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(Integer.toHexString(actual), (expected >> shift) & 255, (actual >> shift) & 255, 6);
	}

	/** The picker the editor started for a result: one item, and its result handed back. */
	static void pick(CollageEditor ed, String item) {
		// Pops the editor's pending request, so the picker is built from exactly the intent the
		// editor sent.
		ShadowActivity.IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		AssetPicker picker = Robolectric.buildActivity(AssetPicker.class, req.intent).setup().get();
		idle();
		clickItem(picker, item);
		// Hands back the picker's own result code and intent against the request intent, which
		// lets Robolectric match the request code.
		shadowOf(ed).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** A bottom bar entry, then an item of the menu dialog it opens. */
	static void menu(CollageEditor ed, int bar, int item) {
		click(ed, bar);
		// The latest dialog is the menu that the bar click just opened.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		idle();
	}

	/** Where a free-style photo's centre shows. */
	static float[] centre(PhotoView photo) {
		// Starts from half of AppMain's screen size and maps that point through the photo's
		// transform matrix; callers pass the result to touch as a screen point.
		float[] c = {AppMain.screenWidth / 2f, AppMain.screenHeight / 2f};
		photo.getTransformMatrix().mapPoints(c);
		return c;
	}

	/** A long press at c, then an item of the edit menu. */
	static void edit(CollageEditor ed, float[] c, int item) {
		touch(ed, MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Advances the clock one second between down and up, past the platform long-press timeout,
		// so the editor reads a long press and shows its edit menu rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(ed, MotionEvent.ACTION_UP, c[0], c[1]);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		idle();
	}

	/** A touch on the colour wheel that picks blue. */
	static void pickBlue(View wheel) {
		// Touches 45 px left of and 45 px below the wheel's centre; the tests expect 0xFF0000FF as
		// the resulting colour.
		wheel.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f - 45, wheel.getHeight() / 2f + 45));
	}

	/** The save dialog with a file type (0 jpg, 1 png) and maybe a name; saves and returns it. */
	static Dialog save(CollageEditor ed, int type, String name) {
		click(ed, R.id.btSave);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((Spinner) dlg.findViewById(R.id.spFType)).setSelection(type);
		// Lets the spinner's selection be handled before any name is typed, so the given name is
		// entered after whatever the selection changes.
		idle();
		if (name != null)
			((EditText) dlg.findViewById(R.id.etFName)).setText(name);
		dlg.findViewById(R.id.btSave).performClick();
		idle();
		// The dialog is still open when returned, so callers can reach its share row or dismiss
		// it.
		return dlg;
	}

	static Bitmap saved(CollageEditor ed) {
		// Reads the file the editor last saved, by the fileName it recorded; decodeFile returns
		// null if that file cannot be decoded.
		return BitmapFactory.decodeFile(AppMain.photoFolder + ed.fileName);
	}

	/** Two fingers about (160, y), from 40 px apart level to d px apart upright: a quarter turn. */
	static void pinch(CollageEditor ed, float y, float d) {
		touch(ed, MotionEvent.ACTION_DOWN, 180, y);
		// Pointer index 1 sits in the action bits (shift 8), so this adds the second finger at
		// (140, y), 40 px left of the first.
		touch(ed, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 180, y, 140, y);
		// Both fingers move onto x 160, d px apart vertically. That gives a scale of d/40 and a
		// 90-degree turn: pinch(155, 80) doubles the size, and pinch(155, 40) then keeps it, for a
		// total of 2x and 180 degrees, as gridCollage asserts.
		touch(ed, MotionEvent.ACTION_MOVE, 160, y + d / 2, 160, y - d / 2);
		touch(ed, MotionEvent.ACTION_POINTER_UP | (1 << 8), 160, y + d / 2, 160, y - d / 2);
		touch(ed, MotionEvent.ACTION_UP, 160, y + d / 2);
		// Runs delayed work posted during the gesture, with a second of clock advance, before the
		// next gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void gridCollage() throws Exception {
		// square canvas 320x320 from y 75; grid 0 is two rows, centres at y 155 and 315
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00b.png", 2);
		// Grid bas_00b arrives as the string "0".
		assertEquals("0", ed.getIntent().getStringExtra("GridType"));
		assertArrayEquals(gallery.subList(0, 2).toArray(), ed.getIntent().getStringArrayExtra("PhotoFiles"));
		assertEquals(2, ed.gridCells.size());
		assertColor(COLORS[0], inCell(ed, 0).bitmap.getPixel(5, 5));
		assertColor(COLORS[1], inCell(ed, 1).bitmap.getPixel(5, 5));

		// drag the first photo onto the second cell: they swap
		touch(ed, MotionEvent.ACTION_DOWN, 160, 155);
		touch(ed, MotionEvent.ACTION_MOVE, 160, 315);
		touch(ed, MotionEvent.ACTION_UP, 160, 315);
		// Advancing the clock lets the swap's delayed work finish before the cells are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertColor(COLORS[1], inCell(ed, 0).bitmap.getPixel(5, 5));
		assertColor(COLORS[0], inCell(ed, 1).bitmap.getPixel(5, 5));
		// The cell the photo was dropped on becomes the selected grid.
		assertEquals(1, ed.selectedGrid);

		// drag inside a cell moves the photo; two fingers zoom and rotate it, gesture after gesture
		PhotoView photo = inCell(ed, 0);
		float[] before = new float[9], after = new float[9];
		photo.getTransformMatrix().getValues(before);
		touch(ed, MotionEvent.ACTION_DOWN, 160, 155);
		touch(ed, MotionEvent.ACTION_MOVE, 180, 165);
		touch(ed, MotionEvent.ACTION_UP, 180, 165);
		photo.getTransformMatrix().getValues(after);
		// Matrix values 2 and 5 are the x and y translation, so they grow by exactly the finger's
		// (20, 10) move.
		assertEquals(20, after[2] - before[2], 0.01);
		assertEquals(10, after[5] - before[5], 0.01);
		// A drag that starts and ends inside the same cell moves the photo and leaves it in that
		// cell; it does not swap.
		assertSame(photo, inCell(ed, 0));
		pinch(ed, 155, 80);
		pinch(ed, 155, 40);
		assertEquals(2, photo.getScale(), 0.01);
		assertEquals(180, photo.getRotationAngle(), 0.01);

		save(ed, 1, null);
		Bitmap out = saved(ed);
		assertEquals(320, out.getHeight());
		// The saved image begins at the canvas top, so screen y 155 lands near image y 80. That
		// point is in the top cell, which holds COLORS[1] after the swap.
		assertColor(COLORS[1], out.getPixel(160, 80));
		assertColor(COLORS[0], out.getPixel(160, 240));
	}

	@Test
	public void pipCollage() throws Exception {
		CollageEditor ed = open(R.id.btPip, "photo_pips/pip_01.png", 1);
		assertEquals("photo_pips/pip_01.png", ed.getIntent().getStringExtra("PIPStyle"));
		assertTrue(ed.pipMode);
		assertEquals(1, ed.photoViews.size());
		AppStart.screenshot(ed, "CollagePip");
		save(ed, 1, null);
		Bitmap out = saved(ed);
		// The saved image is the 320-wide canvas, so (160, 160) is its centre.
		assertColor(COLORS[0], out.getPixel(160, 160));		// the photo in the hole
		assertColor(0xFFFFFFFF, out.getPixel(40, 160));		// the style's ring
		assertColor(COLORS[0], out.getPixel(5, 315));		// the blurred photo around it
		// another style from the layout menu
		menu(ed, R.id.vBotPIP, R.id.vGridStyle);
		pick(ed, "photo_pips/pip_02.png");
		save(ed, 1, null);
		out = saved(ed);
		// The second style has its own ring colour, while the blurred photo still fills the
		// corner.
		assertColor(0xFFFFD54F, out.getPixel(40, 160));
		assertColor(COLORS[0], out.getPixel(5, 315));
		// with its only photo removed, another style still draws
		edit(ed, centre(ed.photoViews.get(0)), R.id.vRemove);
		// Removing the only photo leaves PIP mode with an empty photo list.
		assertEquals(0, ed.photoViews.size());
		menu(ed, R.id.vBotPIP, R.id.vGridStyle);
		pick(ed, "photo_pips/pip_01.png");
		View style = ed.findViewById(R.id.ivPIPStyle);
		// Draws the style view with no photo behind it; the test passes as long as this draw
		// throws nothing.
		style.draw(new Canvas(Bitmap.createBitmap(style.getWidth(), style.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void freeStyleCollage() throws Exception {
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00a.png", 3);
		// Style bas_00a sends no GridType extra, and the editor stores -1 for free style.
		assertNull(ed.getIntent().getStringExtra("GridType"));
		assertEquals(-1, ed.gridType);
		assertEquals(3, ed.photoViews.size());
		// Each photo gets one child view in the photo layout.
		assertEquals(3, ((ViewGroup) ed.findViewById(R.id.vPhotoLayout)).getChildCount());
		BitmapDrawable bg = (BitmapDrawable) ed.findViewById(R.id.vPhotoLayout).getBackground();
		// The background bitmap tiles in both directions rather than stretching.
		assertEquals(Shader.TileMode.REPEAT, bg.getTileModeX());
		AppStart.screenshot(ed, "CollageFree");
		// the topmost photo shows at its centre
		PhotoView top = ed.photoViews.get(2);
		float[] c = centre(top);
		save(ed, 1, null);
		// Subtracting topMargin turns the screen y into the saved image's row. Because each photo
		// is one solid colour, pixel (20, 20) gives the top photo's colour, which must win where
		// the photos overlap.
		assertColor(top.bitmap.getPixel(20, 20), saved(ed).getPixel((int) c[0], (int) c[1] - ed.topMargin));
	}

	@Test
	public void photoIntoEmptyCell() throws Exception {
		// One photo for a two-cell grid leaves cell 1 empty.
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00b.png", 1);
		assertNull(inCell(ed, 1));
		// A tap at the empty cell's centre (y 315) asks for a photo rather than starting a drag.
		touch(ed, MotionEvent.ACTION_DOWN, 160, 315);
		touch(ed, MotionEvent.ACTION_UP, 160, 315);
		ShadowActivity.IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		// The started intent wraps the GET_CONTENT request in EXTRA_INTENT, as a chooser does.
		Intent get = req.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		shadowOf(ed).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(gallery.get(2)))));
		idle();
		assertColor(COLORS[2], inCell(ed, 1).bitmap.getPixel(5, 5));
		// The path the photo came from becomes the cell's caption.
		assertEquals(gallery.get(2), inCell(ed, 1).caption);
		save(ed, 1, null);
		// Image y 240 lies in the lower cell.
		assertColor(COLORS[2], saved(ed).getPixel(160, 240));
	}

	@Test
	public void editMenu() throws Exception {
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00a.png", 2);
		// The second photo carries COLORS[1] until the crop replaces it.
		PhotoView photo = ed.photoViews.get(1);
		// tones
		edit(ed, centre(photo), R.id.vEditor);
		assertEquals(View.VISIBLE, ed.toneLayout.getVisibility());
		// A tone button chooses which value the single seek bar sets, so contrast and brightness
		// keep separate values.
		click(ed, R.id.btContrast);
		ed.effectSeekBar.setProgress(40);
		click(ed, R.id.btBrightness);
		ed.effectSeekBar.setProgress(30);
		assertEquals(40, photo.contrast, 0);
		assertEquals(30, photo.brightness, 0);
		// crop: the crop app gets the photo's file and writes its result where the editor asked
		edit(ed, centre(photo), R.id.vCrop);
		ShadowActivity.IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", req.intent.getAction());
		// The file handed to the crop screen decodes to exactly the photo's colour.
		assertEquals(COLORS[1], BitmapFactory.decodeFile(req.intent.getData().getPath()).getPixel(5, 5));
		Bitmap crop = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		crop.eraseColor(COLORS[2]);
		// The editor names an output file; the crop result is written there and returned with no
		// data, so the editor reads it back from that path.
		Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BitmapHelper.saveBitmapPNG(crop, out.getPath(), 100);
		shadowOf(ed).receiveResult(req.intent, Activity.RESULT_OK, null);
		idle();
		// The 100 px width shows the photo now uses the 100x80 cropped bitmap.
		assertEquals(100, photo.bitmap.getWidth());
		assertEquals(1, photo.getMode());
		// blurred background from the photo
		edit(ed, centre(photo), R.id.vSetBg);
		Bitmap bg = ((BitmapDrawable) ed.findViewById(R.id.vPhotoLayout).getBackground()).getBitmap();
		// The blurred background of a one-colour crop stays that colour at (50, 40).
		assertColor(COLORS[2], bg.getPixel(50, 40));
		// circle, rounded, shape
		float[] c = centre(photo);
		edit(ed, c, R.id.vCircle);
		// Turning the photo into a circle keeps its centre within 1 px on screen.
		assertArrayEquals(c, centre(photo), 1);
		assertEquals(2, photo.getMode());
		// Shifting right by 24 without sign gives alpha from 0 to 255; 0 at the corner means the
		// area outside the circle is transparent.
		assertEquals(0, photo.bitmap.getPixel(0, 0) >>> 24);
		edit(ed, centre(photo), R.id.vRounded);
		assertEquals(3, photo.getMode());
		edit(ed, centre(photo), R.id.vShapes);
		pick(ed, "photo_shapes/bas_01.png");
		assertEquals(4, photo.getMode());
		assertEquals(0, photo.bitmap.getPixel(0, 0) >>> 24);
		// The shape mask clears the corner but keeps the photo's colour at its centre.
		assertColor(COLORS[2], photo.bitmap.getPixel(photo.bitmap.getWidth() / 2, photo.bitmap.getHeight() / 2));
		// remove
		edit(ed, centre(photo), R.id.vRemove);
		assertEquals(1, ed.photoViews.size());
		// Removing a photo also drops its view, leaving one of the two.
		assertEquals(1, ((ViewGroup) ed.findViewById(R.id.vPhotoLayout)).getChildCount());
	}

	@Test
	public void decorateMenu() throws Exception {
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00a.png", 1);
		menu(ed, R.id.vBotDeco, R.id.vBackground);
		pick(ed, "collage_bgs/bas_02.png");
		BitmapDrawable bg = (BitmapDrawable) ed.findViewById(R.id.vPhotoLayout).getBackground();
		// The picked background's bitmap is read directly, at (0, 0).
		assertColor(0xFFE3F2FD, bg.getBitmap().getPixel(0, 0));
		menu(ed, R.id.vBotDeco, R.id.vFrame);
		pick(ed, "collage_frames/bas_02.png");
		ImageView frame = (ImageView) ed.findViewById(R.id.ivCoFrame);
		assertNotNull(frame.getDrawable());
		menu(ed, R.id.vBotDeco, R.id.vOverlay);
		pick(ed, "collage_overlays/bas_01.png");
		// The overlay is placed as the frame view's background at alpha 64.
		assertEquals(64, frame.getBackground().getAlpha());
		menu(ed, R.id.vBotDeco, R.id.vDeco);
		pick(ed, "collage_stickers/bas_01.png");
		ViewGroup decos = (ViewGroup) ed.findViewById(R.id.vDecoLayout);
		// A sticker becomes a PhotoView in mode 5, added as the first child of the decoration
		// layer.
		assertEquals(5, ((PhotoView) decos.getChildAt(0)).getMode());

		// text: words, font, colour, box and shadow
		menu(ed, R.id.vBotDeco, R.id.vText);
		// The text screen is started for a result, and its result is later handed back against
		// this request.
		ShadowActivity.IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		TextAdder adder = Robolectric.buildActivity(TextAdder.class, req.intent).setup().get();
		idle();
		((EditText) adder.findViewById(R.id.etText)).setText("Hello");
		((Spinner) adder.findViewById(R.id.spFont)).setSelection(adder.fontNames.indexOf("DejaVuSansMono"));
		// The first child of the colour holder is the wheel.
		pickBlue(((ViewGroup) adder.findViewById(R.id.vColor)).getChildAt(0));
		((ViewGroup) adder.findViewById(R.id.boxLayout)).getChildAt(1).performClick();
		((CheckBox) adder.findViewById(R.id.cbShadow)).setChecked(true);
		idle();
		click(adder, R.id.btDone);
		Intent result = shadowOf(adder).getResultIntent();
		assertEquals("DejaVuSansMono.ttf", result.getStringExtra("FontName"));
		// The colour travels as a decimal string of the int: String.valueOf(0xFF0000FF) is
		// "-16776961".
		assertEquals(String.valueOf(0xFF0000FF), result.getStringExtra("TextColor"));
		assertEquals("text_picsays/01_bubble.png", result.getStringExtra("BoxFile"));
		assertEquals("1", result.getStringExtra("TextShadow"));
		shadowOf(ed).receiveResult(req.intent, shadowOf(adder).getResultCode(), result);
		idle();
		// started without a mode, the screen still loads as a new text
		TextAdder bare = Robolectric.buildActivity(TextAdder.class, new Intent().putExtra("DecoText", "")).setup().get();
		idle();
		assertEquals(View.VISIBLE, bare.mainLayout.getVisibility());
		// The text decoration is added after the sticker, as child 1, in mode 6.
		PhotoView text = (PhotoView) decos.getChildAt(1);
		assertEquals(6, text.getMode());
		assertEquals("Hello", text.decoText);
		assertEquals(0xFF0000FF, text.textColor);
		assertTrue(text.bitmap.getWidth() >= 200);
		AppStart.screenshot(ed, "CollageDecorated");

		save(ed, 1, null);
		// Pixel (1, 1) of the saved file comes from the frame's edge color.
		assertColor(0xFF212121, saved(ed).getPixel(1, 1));	// the frame's edge
	}

	@Test
	public void layoutMenu() throws Exception {
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00b.png", 2);
		// each photo's crop has a file of its own, however close the crops come
		for (int cell : new int[] {0, 1, 0}) {
			// A y of 155 + 160 * cell hits a cell's centre: 155 for cell 0 and 315 for cell 1.
			edit(ed, new float[] {160, 155 + 160 * cell}, R.id.vCrop);
			ShadowActivity.IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
			assertColor(COLORS[cell], BitmapFactory.decodeFile(req.intent.getData().getPath()).getPixel(5, 5));
			// A cancelled crop leaves the photo as it was, so the next iteration still finds the
			// same colour.
			shadowOf(ed).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
			idle();
		}
		edit(ed, new float[] {160, 155}, R.id.vEditor);
		click(ed, R.id.btContrast);
		ed.effectSeekBar.setProgress(40);
		// ratio: expanded, 320x396 from y 37; the photos keep their cells and tones
		menu(ed, R.id.vBotLayout, R.id.vRatio);
		((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rdGroup)).check(R.id.optExpand);
		idle();
		// The canvas height 396 comes from the expanded ratio.
		assertEquals(396, ed.canvasHeight);
		assertColor(COLORS[1], inCell(ed, 1).bitmap.getPixel(5, 5));
		assertEquals(40, inCell(ed, 0).contrast, 0);
		// Changing the ratio keeps cell 0's contrast at 40 and its brightness at 0.
		assertEquals(0, inCell(ed, 0).brightness, 0);
		// border: width and colour
		menu(ed, R.id.vBotLayout, R.id.vBorder);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((SeekBar) dlg.findViewById(R.id.sbWidth)).setProgress(10);
		View wheel = ((ViewGroup) dlg.findViewById(R.id.vColor)).getChildAt(0);
		pickBlue(wheel);
		// a press on the centre holds the colour, through redraws, until the next press
		wheel.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f));
		wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888)));
		wheel.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f + 50, wheel.getHeight() / 2f));
		dlg.findViewById(R.id.btOK).performClick();
		idle();
		assertEquals(10, ed.borderWidth);
		save(ed, 1, null);
		Bitmap out = saved(ed);
		assertEquals(396, out.getHeight());
		// x 5 lies inside the 10 px border.
		assertColor(0xFF0000FF, out.getPixel(5, 100));
		// In the 396-tall canvas, y 297 falls in the lower cell.
		assertColor(COLORS[1], out.getPixel(160, 297));
		// another grid, then free style
		menu(ed, R.id.vBotLayout, R.id.vGridStyle);
		// Grid bas_01 has three cells; the two photos keep cells 0 and 1, and the third cell stays
		// empty.
		pick(ed, "collage_grids/bas_01.png");
		assertEquals(1, ed.gridType);
		assertEquals(3, ed.gridCells.size());
		assertColor(COLORS[0], inCell(ed, 0).bitmap.getPixel(5, 5));
		assertColor(COLORS[1], inCell(ed, 1).bitmap.getPixel(5, 5));
		menu(ed, R.id.vBotLayout, R.id.vFreeStyle);
		assertEquals(-1, ed.gridType);
		// Free style keeps one view per existing photo: two.
		assertEquals(2, ((ViewGroup) ed.findViewById(R.id.vPhotoLayout)).getChildCount());
	}

	@Test
	public void saveAndShare() throws Exception {
		CollageEditor ed = open(R.id.btCollage, "collage_grids/bas_00b.png", 2);
		// Type 0 is JPG, so the colour is checked with assertColor's tolerance.
		Dialog dlg = save(ed, 0, null);
		assertTrue(ed.fileName.endsWith(".jpg"));
		assertColor(COLORS[0], saved(ed).getPixel(160, 80));
		// as PNG under another name, then shared
		dlg.dismiss();
		dlg = save(ed, 1, "Mine.png");
		Bitmap out = BitmapFactory.decodeFile(AppMain.photoFolder + "Mine.png");
		assertEquals(320, out.getWidth());
		assertEquals(320, out.getHeight());
		// PNG is lossless, so plain equality holds here.
		assertEquals(COLORS[0], out.getPixel(160, 80));
		assertEquals(COLORS[1], out.getPixel(160, 240));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.shareLayout).getVisibility());
		dlg.findViewById(R.id.btShmore).performClick();
		// The wider share button starts a chooser, and its inner intent carries the file as
		// EXTRA_STREAM.
		Intent send = shadowOf(ed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(AppMain.photoFolder + "Mine.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
