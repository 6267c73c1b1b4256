/*
 * Robolectric tests that drive CloudPhotos through each of its photo sources: gallery albums, the
 * downloads folder, the camera, and the sign-in and search sources served by the rule's local
 * server. Each test builds AppMain first. It then either follows the intents AppMain and
 * AssetPicker start, or opens CloudPhotos directly through open, which sets the extras for the
 * picker flow (Selector) or the result flow (Finish). Grid loads finish after the click that
 * starts them, so waitFor polls grid counts or m_viewState. Outcomes are checked through started
 * intents, result intents, toasts and files on disk.
 */
package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prinotra.android.cloud.InstaMgr;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.SysHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** CloudPhotos' sources, strip and Done, opened as the collage flow opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudPhotosTest {
	/**
	 * A JUnit rule that gives each test a fresh folder and the server started in start; test
	 * photos are written under its root.
	 */
	@Rule public ServerFolder tmp = new ServerFolder();
	private AppMain main;
	private CloudPhotos cp;

	@Before
	public void start() throws Exception {
		// The server is started before AppMain is built, so the requests AppMain makes while
		// starting can reach it.
		tmp.startServer();
		main = Robolectric.buildActivity(AppMain.class).setup().get();
	}

	// AppMain's Collage button, a 3-photo grid in AssetPicker, then the gallery albums: the photos of an
	// album go into the strip up to MaxPhotos, the strip's menu removes one, Back steps up, Done opens
	// CollageEditor with the files.
	@Test
	public void collageFlowGalleryStripAndDone() throws Exception {
		// Four 16x12 single-colour PNGs. photo returns each path, so the array holds the paths
		// later compared against PhotoFiles.
		String[] gallery = { photo(tmp.getRoot() + "/g/red.png", Color.RED), photo(tmp.getRoot() + "/g/green.png", Color.GREEN),
				photo(tmp.getRoot() + "/g/blue.png", Color.BLUE), photo(tmp.getRoot() + "/g/grey.png", Color.GRAY) };
		// Each array is one album: its name, then its photo paths. Colours holds red and green;
		// More holds blue and grey.
		registerGallery(new String[] { "Colours", gallery[0], gallery[1] }, new String[] { "More", gallery[2], gallery[3] });
		main.findViewById(R.id.btCollage).performClick();
		// The intent AppMain started is replayed into a real AssetPicker, so the extras tested are
		// the ones the app actually passes.
		AssetPicker picker = Robolectric.buildActivity(AssetPicker.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grids = picker.findViewById(R.id.gridView);
		waitFor(() -> grids.getCount() > 2);
		// Position 2 is the three-photo grid. Its started intent must carry MaxPhotos as the
		// string "3", not as an int.
		grids.performItemClick(null, 2, 2);
		Intent intent = shadowOf(picker).getNextStartedActivity();
		assertEquals(CloudPhotos.class.getName(), intent.getComponent().getClassName());
		assertEquals("3", intent.getStringExtra("MaxPhotos"));
		cp = Robolectric.buildActivity(CloudPhotos.class, intent).setup().get();

		cp.findViewById(R.id.vGallery).performClick();
		// m_viewState 1 is an album list and 2 is one album's photos, as the header checks
		// confirm.
		waitFor(() -> cp.m_viewState == 1 && grid().getCount() == 2);
		assertEquals("Gallery - Albums", header());
		grid().performItemClick(null, 0, 0); // album "Colours"
		waitFor(() -> cp.m_viewState == 2 && grid().getCount() == 2);
		assertEquals("Gallery - Colours", header());
		// Red and green go into the strip.
		for (int i = 0; i < 2; i++) grid().performItemClick(null, i, i);
		cp.findViewById(R.id.vBack).performClick(); // back to the albums
		waitFor(() -> cp.m_viewState == 1 && grid().getCount() == 2);
		grid().performItemClick(null, 1, 1); // album "More"
		waitFor(() -> cp.m_viewState == 2 && grid().getCount() == 2);
		// Blue is clicked twice but added once, giving red, green and blue: three photos, which is
		// the limit.
		for (int i = 0; i < 2; i++) grid().performItemClick(null, 0, 0); // the same photo is added once
		grid().performItemClick(null, 1, 1); // a fourth is refused
		assertEquals("The photos are reached limit!", ShadowToast.getTextOfLatestToast());
		assertEquals("[3]", ((TextView) cp.findViewById(R.id.tvCount)).getText().toString());
		// Writes target/screens/CloudPhotos_strip.png showing the strip at this point.
		AppStart.screenshot(cp, "CloudPhotos_strip");

		// Removing red leaves green then blue, the order PhotoFiles must keep.
		strip().getChildAt(0).performClick(); // the strip's menu removes the first photo
		ShadowDialog.getLatestDialog().findViewById(R.id.vItem2).performClick();
		assertEquals("[2]", ((TextView) cp.findViewById(R.id.tvCount)).getText().toString());
		// With ActionNext from AssetPicker, Done starts CollageEditor in NEW mode with
		// AssetPicker's GridType and finishes CloudPhotos.
		cp.findViewById(R.id.btDone).performClick();
		Intent next = shadowOf(cp).getNextStartedActivity();
		assertEquals(CollageEditor.class.getName(), next.getComponent().getClassName());
		assertEquals("NEW", next.getStringExtra("CoMode"));
		assertEquals(intent.getStringExtra("GridType"), next.getStringExtra("GridType"));
		assertArrayEquals(new String[] { gallery[1], gallery[2] }, next.getStringArrayExtra("PhotoFiles"));
		assertTrue(cp.isFinishing());
	}

	// The downloads folder as CollageEditor opens it for a result: the long-press menu's View, Add and
	// Delete, then Done returns the file. Skip opens the editor without photos; Back steps up, Close closes.
	@Test
	public void downloadsMenuAndResult() throws Exception {
		// Written straight into the downloads folder that SysHelper.init created; the names have
		// no extension.
		String a = photo(SysHelper.dataDir + "downloads/a", Color.RED), b = photo(SysHelper.dataDir + "downloads/b", Color.BLUE);
		// Finish is the result flow CollageEditor uses, so Done later sets a result instead of
		// starting an activity.
		open("Finish", "Clouds");
		cp.findViewById(R.id.vDownloads).performClick();
		waitFor(() -> grid().getCount() == 2);
		// The folder listing order is not fixed, so the index of a is looked up.
		int ia = cp.m_items.get(0).url.equals(a) ? 0 : 1;
		// vItem1 views the file: it starts an ACTION_VIEW intent on the file's Uri.
		longPress(ia).findViewById(R.id.vItem1).performClick();
		Intent view = shadowOf(cp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(a)), view.getData());
		// vItem2 adds a to the strip. vItem3 on b then deletes b from disk and from the grid,
		// leaving one item.
		longPress(ia).findViewById(R.id.vItem2).performClick();
		longPress(1 - ia).findViewById(R.id.vItem3).performClick();
		assertFalse(new File(b).exists());
		assertEquals(1, grid().getCount());

		cp.findViewById(R.id.btDone).performClick();
		// The result carries only a, the one photo added.
		assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
		assertArrayEquals(new String[] { a }, shadowOf(cp).getResultIntent().getStringArrayExtra("PhotoFiles"));

		open("Selector", "Clouds");
		// Skip opens CollageEditor with no photos chosen, and leaves out the PhotoFiles extra
		// entirely.
		cp.findViewById(R.id.btSkip).performClick();
		Intent skip = shadowOf(cp).getNextStartedActivity();
		assertEquals(CollageEditor.class.getName(), skip.getComponent().getClassName());
		assertNull(skip.getStringArrayExtra("PhotoFiles"));
		assertTrue(cp.isFinishing());
		open("Selector", "Clouds");
		cp.findViewById(R.id.vDownloads).performClick();
		waitFor(() -> cp.m_viewState == 1);
		// The first Back from a source's list flips to the source menu (child 0) and keeps the
		// activity open; the second Back, already at the menu, finishes it.
		cp.findViewById(R.id.vBack).performClick();
		assertEquals(0, flipper().getDisplayedChild());
		assertFalse(cp.isFinishing());
		cp.findViewById(R.id.vBack).performClick();
		assertTrue(cp.isFinishing());
		open("Selector", "Clouds");
		// Close finishes the activity from the source menu directly.
		cp.findViewById(R.id.btClose).performClick();
		assertTrue(cp.isFinishing());
	}

	@Test
	public void cameraPhotoIsCopiedToDownloadsAndAdded() throws Exception {
		open("Selector", "Clouds");
		cp.findViewById(R.id.vCamera).performClick();
		// The capture intent carries the output Uri. The test writes a yellow photo there itself,
		// playing the camera's part, before delivering RESULT_OK.
		Intent capture = shadowOf(cp).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		String out = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		photo(out, Color.YELLOW);
		shadowOf(cp).receiveResult(capture, Activity.RESULT_OK, null);
		// The result copies the photo into downloads as exactly one new file. The strip's first
		// child is tagged with that copy's path, not the capture path.
		String[] saved = new File(SysHelper.dataDir + "downloads/").list();
		assertEquals(1, saved.length);
		assertEquals(SysHelper.dataDir + "downloads/" + saved[0], strip().getChildAt(0).getTag());
		// Decoding the copy at 8x8 and reading one pixel shows that the contents arrived, not just
		// the file.
		assertEquals(Color.YELLOW, BitmapHelper.decodeBitmapFromFile((String) strip().getChildAt(0).getTag(), 8, 8).getPixel(1, 1));
	}

	// Sign in, the albums, an album's photos; a photo is downloaded into the downloads folder and added
	@Test
	public void facebookAlbumPhotoIsDownloadedAndAdded() throws Exception {
		// After sign-in there are two albums, and index 1 is Holiday.
		signedIn(R.id.vFacebook, 2, "Facebook - Albums");
		assertEquals("Holiday", cp.m_items.get(1).name);
		grid().performItemClick(null, 1, 1);
		waitFor(() -> cp.m_viewState == 2 && grid().getCount() == 3);
		assertEquals("Facebook - Holiday", header());
		String url = cp.m_items.get(0).url;
		assertTrue(url.endsWith("/Holiday/beach_sunset.png"));
		grid().performItemClick(null, 0, 0);
		waitFor(() -> strip().getChildCount() == 1);
		// Downloads are named by the MD5 of their URL, as computed by SysHelper.getMd5hash, inside
		// the downloads folder.
		String path = SysHelper.dataDir + "downloads/" + SysHelper.getMd5hash(url);
		assertEquals(path, strip().getChildAt(0).getTag());
		// The byte size must equal that of the served file in the repository's server data, which
		// shows the whole body was written.
		assertEquals(new File("stubs/server/data/photos/Holiday/beach_sunset.png").length(), new File(path).length());
		cp.goBack(); // the album's photos step back to the albums
		waitFor(() -> cp.m_viewState == 1 && grid().getCount() == 2);
	}

	// Own photos after sign-in, the popular ones for an empty search, a searched user's; a failed load
	// brings the source menu back
	@Test
	public void instagramOwnPopularAndSearchedUser() throws Exception {
		// Once signed in, the first page is the user's own five photos.
		signedIn(R.id.vInsta, 5, "Instagram - Mine");
		// Searching with the text field empty shows the popular photos.
		cp.findViewById(R.id.btSearch).performClick();
		waitFor(() -> grid().getCount() == 11);
		assertEquals("Instagram - Public", header());
		// A non-empty query lists the matching users in a dialog; choosing the one match loads
		// that user's three photos.
		search("lake");
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvItems) != null);
		ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
		assertEquals(1, users.getCount());
		users.performItemClick(null, 0, 0);
		waitFor(() -> grid().getCount() == 3);
		assertEquals("Instagram - bob_lake", header());
		grid().performItemClick(null, 0, 0);
		waitFor(() -> strip().getChildCount() == 1);
		assertTrue(new File((String) strip().getChildAt(0).getTag()).isFile());

		InstaMgr.signOut(); // the next load fails
		// The empty search now fails: a toast appears, the flipper returns to the source menu and
		// the header goes back to its default.
		search("");
		waitForToast("Error occurred!");
		assertEquals(0, flipper().getDisplayedChild());
		assertEquals("Select Photos", header());
		// From the menu, Back finishes the activity.
		cp.findViewById(R.id.vBack).performClick();
		assertTrue(cp.isFinishing());
	}

	// The search goes to the stand-in through the setting, the query encoded; Next continues it
	@Test
	public void imageSearchEncodedAndPaged() throws Exception {
		File dir = new File(tmp.getRoot(), "data/users/bob_lake");
		// A copy whose name has a space, & and #, so the URL must come back percent-encoded: space
		// as %20, & as %26 and # as %23.
		Files.copy(new File(dir, "lake_blue.png").toPath(), new File(dir, "rock & roll #1.png").toPath());
		// A second copy, adding to the photos a broad query matches.
		Files.copy(new File(dir, "lake_blue.png").toPath(), new File(dir, "rock_only.png").toPath());
		open("Selector", "Clouds");
		// vGoogle opens the search source directly, with no sign-in.
		cp.findViewById(R.id.vGoogle).performClick();
		search("rock & roll #1");
		waitFor(() -> grid().getCount() == 1);
		assertTrue(cp.m_items.get(0).url.endsWith("/rock%20%26%20roll%20%231.png"));
		search(".png _"); // 18 photos, 4 a page: 12, then 6
		waitFor(() -> grid().getCount() == 12);
		View next = cp.findViewById(R.id.btSrchNext);
		// Next is shown while more results remain.
		assertEquals(View.VISIBLE, next.getVisibility());
		String first = cp.m_items.get(0).url;
		next.performClick();
		waitFor(() -> grid().getCount() == 6);
		assertFalse(cp.m_items.contains(first));
		// A photo from the second page can still be added.
		grid().performItemClick(null, 4, 4);
		waitFor(() -> strip().getChildCount() == 1);
		next.performClick(); // past the last result: the search fails and the source menu is back
		waitForToast("Error occurred!");
		waitFor(() -> flipper().getDisplayedChild() == 0);
		// The failed search also empties the grid's adapter.
		assertEquals(0, grid().getAdapter().getCount());
	}

	// ---------------------------------------------------------------------------------------------
	// CloudPhotos with the extras that AssetPicker (Selector) or CollageEditor (Finish) give it
	private void open(String actionNext, String cloudType) {
		// MaxPhotos and GridType are passed as strings, as AssetPicker passes them; here up to
		// four photos are allowed.
		Intent intent = new Intent(main, CloudPhotos.class);
		intent.putExtra("ActionNext", actionNext);
		intent.putExtra("CloudType", cloudType);
		intent.putExtra("GridType", "1");
		intent.putExtra("MaxPhotos", "4");
		cp = Robolectric.buildActivity(CloudPhotos.class, intent).setup().get();
	}

	private Dialog longPress(int pos) {
		// Calls the long-click listener directly with a new View, then returns the latest dialog,
		// which is the menu that listener showed.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), new View(cp), pos, pos);
		return ShadowDialog.getLatestDialog();
	}

	private void search(String text) {
		((EditText) cp.findViewById(R.id.editText)).setText(text);
		// The text is set before the click because the click reads the field.
		cp.findViewById(R.id.btSearch).performClick();
	}

	// a source that asks for a login, signed in as ann: its first page
	private void signedIn(int source, int count, String title) throws Exception {
		open("Selector", "Clouds");
		// "secret" is the password the server accepts; CloudServicesTest shows that "wrong" is
		// refused.
		signIn(cp.findViewById(source), "secret");
		waitFor(() -> cp.m_viewState == 1 && grid().getCount() == count);
		assertEquals(title, header());
	}

	private GridView grid() { return cp.findViewById(R.id.gridView); }
	private ViewFlipper flipper() { return cp.findViewById(R.id.vFlipper); }
	private ViewGroup strip() { return cp.findViewById(R.id.vSelLayout); }
	private String header() { return ((TextView) cp.findViewById(R.id.tvHeader)).getText().toString(); }

	private static String photo(String path, int color) {
		// Parent folders are made first because saveBitmapPNG is given paths under folders such as
		// g/ that may not exist yet.
		new File(path).getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		BitmapHelper.saveBitmapPNG(bmp, path, 100);
		return path;
	}
}
