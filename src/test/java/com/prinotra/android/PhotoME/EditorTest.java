/*
 * Checks PhotoEditor's jobs on Robolectric: loading a photo, zoom, compare, restore, save, the
 * back prompt, sharing, and locked bars. Pixels are compared against the files and against
 * engine(b, 40, 30) readings. The tmp rule gives each test a server folder; startServer may write
 * a share config there before AppMain starts and waits until PrefSave holds it. retouch produces a
 * committed edit that marks the editor dirty, and saveDialog followed by save opens and confirms
 * the save dialog, waiting for a new toast because saving finishes asynchronously.
 */
package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The photo editor's jobs, from AppMain's Edit Photo button, on photos the test makes. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * JUnit requires rule fields to be public; tmp also supplies startServer and posted(), which
	 * report what the server received.
	 */
	@Rule public ServerFolder tmp = new ServerFolder();

	@Test
	public void pickedPhotoGoesToTheScreenAndTheEngine() throws Exception {
		// An intent with no data and no PhotoFile makes the editor ask for a document with request
		// code 1001.
		Intent intent = editIntent();
		String path = savePhoto("picked.png", quarters(Color.RED));
		PhotoEditor pe = Robolectric.buildActivity(PhotoEditor.class, intent).setup().get();
		ShadowActivity.IntentForResult pick = shadowOf(pe).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		assertEquals(1001, pick.requestCode);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Makes openInputStream on this content Uri read the saved file; stream() wraps the
		// checked exception, since the supplier lambda cannot throw it.
		shadowOf(pe.getContentResolver()).registerInputStreamSupplier(uri, () -> stream(path));
		shadowOf(pe).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Loading finishes asynchronously, so the test waits for the bitmap instead of reading it
		// right away.
		waitFor(() -> pe.photoBitmap != null);
		int[] px = pixels(BitmapFactory.decodeFile(path));
		assertArrayEquals(px, pixels(pe.photoBitmap));
		// engine(b, 40, 30) for b = 0, 1, 2 must each equal the loaded photo's pixels.
		for (int b = 0; b < 3; b++) assertArrayEquals(px, engine(b, 40, 30));
		assertEquals(View.VISIBLE, pe.findViewById(R.id.vMainBar).getVisibility());

		// no photo picked: nothing to edit
		PhotoEditor none = Robolectric.buildActivity(PhotoEditor.class, editIntent()).setup().get();
		shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick gives the editor nothing to edit, so it finishes.
		assertTrue(none.isFinishing());
	}

	@Test
	public void intentDataComesBeforeThePhotoFileExtra() throws Exception {
		Intent intent = editIntent();
		intent.setData(Uri.fromFile(new File(savePhoto("data.png", quarters(Color.RED))))).putExtra("PhotoFile", savePhoto("extra.png", quarters(Color.YELLOW)));
		PhotoEditor pe = Robolectric.buildActivity(PhotoEditor.class, intent).setup().get();
		waitFor(() -> pe.photoBitmap != null);
		// Both sources are set, and pixel (0, 0) being Color.RED shows the data Uri's photo was
		// the one loaded.
		assertEquals(Color.RED, pe.photoBitmap.getPixel(0, 0));
	}

	@Test
	public void zoomDialogAndFit() throws Exception {
		PhotoEditor pe = open("zoom.png");
		Button zoom = pe.findViewById(R.id.btZoom);
		// The fit percentage is read before any zoom, so it can be compared once Fit is pressed
		// again.
		int fit = pe.editorView.getZoomPercent();
		assertEquals(fit + "%", zoom.getText().toString());
		zoom.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btZoom2K).performClick();
		assertEquals(200, pe.editorView.getZoomPercent());
		pe.findViewById(R.id.btZoomFit).performClick();
		assertEquals(fit, pe.editorView.getZoomPercent());
		assertEquals(fit + "%", zoom.getText().toString());
	}

	@Test
	public void compareShowsTheOriginalWhileHeld() throws Exception {
		PhotoEditor pe = open("compare.png");
		int[] edited = retouch(pe);
		View compare = pe.findViewById(R.id.btCompare);
		TextView label = pe.findViewById(R.id.tvCompare);
		touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
		idle();
		assertEquals(View.VISIBLE, label.getVisibility());
		// While the button is held, the shown bitmap matches engine(0, 40, 30) rather than the
		// edited pixels.
		assertArrayEquals(engine(0, 40, 30), pixels(pe.photoBitmap));
		touch(compare, MotionEvent.ACTION_UP, 1, 1);
		idle();
		assertEquals(View.GONE, label.getVisibility());
		// Releasing the button brings back the edited pixels.
		assertArrayEquals(edited, pixels(pe.photoBitmap));
	}

	@Test
	public void restoreReloadsTheOriginal() throws Exception {
		PhotoEditor pe = open("restore.png");
		String path = SysHelper.appFolder + "restore.png";
		retouch(pe);
		pe.findViewById(R.id.btRestore).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Reload?", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
		dialog.findViewById(R.id.btOK).performClick();
		idle();
		// After reload, the screen and engine(1, 40, 30) both match the file on disk again.
		int[] px = pixels(BitmapFactory.decodeFile(path));
		assertArrayEquals(px, pixels(pe.photoBitmap));
		assertArrayEquals(px, engine(1, 40, 30));
		assertEquals("Reload done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveAsPngThenAsJpgToTheGallery() throws Exception {
		PhotoEditor pe = open("save.png");
		int[] edited = retouch(pe);
		Dialog dialog = saveDialog(pe);
		EditText name = dialog.findViewById(R.id.etFName);
		// The default name is Photo_ followed by 12 digits and the chosen extension.
		assertTrue(name.getText().toString().matches("Photo_\\d{12}\\.png"));
		String png = SysHelper.appFolder + name.getText();
		save(dialog);
		assertArrayEquals(edited, pixels(BitmapFactory.decodeFile(png)));
		assertArrayEquals(edited, pixels(pe.photoBitmap)); // the colour matrix baked for the file is undone
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png));
		// Saving clears isDirty.
		assertFalse(pe.isDirty);

		dialog = saveDialog(pe);
		((Spinner) dialog.findViewById(R.id.spFType)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.spQuality)).setSelection(2);
		((CheckBox) dialog.findViewById(R.id.cbGallery)).setChecked(true);
		idle();
		name = dialog.findViewById(R.id.etFName);
		// Choosing JPG switches the proposed name's extension from .png to .jpg.
		assertEquals(new File(png).getName().replace(".png", ".jpg"), name.getText().toString());
		save(dialog);
		File jpg = new File(SysHelper.appFolder + name.getText());
		ByteArrayOutputStream low = new ByteArrayOutputStream();
		// Recompressing the current bitmap at quality 70 must give the file's bytes exactly, which
		// ties quality choice 2 to 70.
		pe.photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, low);
		assertArrayEquals(low.toByteArray(), Files.readAllBytes(jpg.toPath()));
		assertEquals(1, gallery(pe)); // the JPG alone
	}

	@Test
	public void backWithChangesAsksThenSavesAndQuits() throws Exception {
		PhotoEditor pe = open("back.png");
		int[] edited = retouch(pe);
		// A back press on a dirty editor asks before leaving instead of finishing.
		pe.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Save change?", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
		assertFalse(pe.isFinishing());
		ask.findViewById(R.id.btOK).performClick();
		// OK closes the question and opens the save dialog.
		assertFalse(ask.isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String file = SysHelper.appFolder + ((EditText) dialog.findViewById(R.id.etFName)).getText();
		save(dialog);
		assertArrayEquals(edited, pixels(BitmapFactory.decodeFile(file)));
		// After the save succeeds, the editor finishes.
		assertTrue(pe.isFinishing());
	}

	@Test
	public void shareRowAfterSaving() throws Exception {
		// null means no share config is written.
		startServer(null);
		PhotoEditor pe = open("share.png");
		Dialog dialog = saveDialog(pe);
		View row = dialog.findViewById(R.id.shareLayout);
		// The share row stays hidden until a save succeeds, and then the button reads "Saved".
		assertEquals(View.GONE, row.getVisibility());
		save(dialog);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("Saved", ((Button) dialog.findViewById(R.id.btSave)).getText().toString());
		File file = new File(SysHelper.appFolder + ((EditText) dialog.findViewById(R.id.etFName)).getText());
		((EditText) dialog.findViewById(R.id.etComment)).setText("my photo");

		signIn(dialog.findViewById(R.id.btFacebook), "secret");
		waitFor(() -> tmp.posted("photo") != null);
		// The server's record of the posted photo gives its byte count, which must equal the saved
		// file's length.
		assertEquals(String.valueOf(file.length()), tmp.posted("photo").get("bytes"));

		dialog.findViewById(R.id.btInsta).performClick();
		// This button starts an intent for one fixed package, carrying the saved file's Uri.
		Intent insta = shadowOf(pe).getNextStartedActivity();
		assertEquals("com.instagram.android", insta.getPackage());
		assertEquals(Uri.fromFile(file), insta.getParcelableExtra(Intent.EXTRA_STREAM));
		dialog.findViewById(R.id.btShmore).performClick();
		Intent more = shadowOf(pe).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(file), more.getParcelableExtra(Intent.EXTRA_STREAM));

		// With an account present, the next button signs in and then starts its share intent,
		// which arrives after a wait.
		shadowOf(AccountManager.get(pe)).addAccount(new Account("Ann", "com.google"));
		dialog.findViewById(R.id.btGPlus).performClick(); // signs in, then shares
		waitFor(() -> shadowOf(pe).peekNextStartedActivity() != null);
		Intent gplus = shadowOf(pe).getNextStartedActivity();
		assertEquals("com.google.android.apps.plus", gplus.getPackage());
		assertEquals("image/png", gplus.getType());
		Uri stream = gplus.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared content Uri must read back as many bytes as the saved file.
		assertEquals(file.length(), pe.getContentResolver().openInputStream(stream).readAllBytes().length);
	}

	@Test
	public void lockedBarOffersToShareTheAppAndAShareUnlocksIt() throws Exception {
		String locked = "0-365-1-100-1-1-1"; // lock from day 0, every time, all three bars
		startServer(locked);
		PhotoEditor pe = open("lock.png");
		View makeUp = pe.findViewById(R.id.vMakeUp), bar = pe.findViewById(R.id.vMakeUpBar);
		// A locked bar stays GONE, and the click opens a dialog offering to share the app.
		makeUp.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertNotNull(offer.findViewById(R.id.btGPlus));
		signIn(offer.findViewById(R.id.btFacebook), "secret");
		waitFor(() -> tmp.posted("feed") != null);
		// The posted feed link carries the app's package id.
		assertTrue(tmp.posted("feed").get("link").contains("id=com.prinotra.android.PhotoME"));
		waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("Feature unlocked!"));
		// Unlocking leaves the stored config unchanged.
		assertEquals(locked, PrefSave.getStr("AppShare_Config"));
		makeUp.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// the others stay locked
		pe.findViewById(R.id.vEffect).performClick();
		assertEquals(View.GONE, pe.findViewById(R.id.vEffectBar).getVisibility());
	}

	// the beauty bar's Auto-Retouch, applied and committed: the edited pixels
	static int[] retouch(PhotoEditor pe) throws Exception {
		// Commits the edit with btEtOK; the result must mark the editor dirty and equal engine(1,
		// 40, 30).
		autoRetouch(pe);
		pe.findViewById(R.id.btEtOK).performClick();
		idle();
		assertTrue(pe.isDirty);
		assertArrayEquals(pixels(pe.photoBitmap), engine(1, 40, 30));
		return pixels(pe.photoBitmap);
	}

	// the photos in the gallery
	static int gallery(Activity act) {
		// Try-with-resources closes the cursor; the count is the number of rows in the external
		// images table.
		try (Cursor c = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	static Dialog saveDialog(PhotoEditor pe) {
		pe.findViewById(R.id.btSave).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static void save(Dialog dialog) throws Exception {
		// The toast count is taken before the click, so only a new toast ends the wait, and that
		// toast must report success.
		int toasts = ShadowToast.shownToastCount();
		dialog.findViewById(R.id.btSave).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
	}

	// the stand-in server on a copy of its data, with the share config it sends when one is given; then AppMain
	private void startServer(String shareCfg) throws Exception {
		// The config file is written into the server's data before editIntent() starts AppMain, so
		// the launch already sees it.
		File data = tmp.startServer();
		if (shareCfg != null)
			Files.write(new File(data, "appcli/launch_tracking.json").toPath(), ("{\"AdsCfg\": \"0-1-5-10\", \"ShareCfg\": \"" + shareCfg + "\"}").getBytes());
		editIntent();
		if (shareCfg != null) waitFor(() -> shareCfg.equals(PrefSave.getStr("AppShare_Config")));
	}

	/**
	 * Opens the file for the content resolver's supplier and rethrows any failure as a
	 * RuntimeException.
	 */
	static FileInputStream stream(String path) {
		try {
			return new FileInputStream(path);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
