/*
 * Robolectric tests for AppMain's start-up requests, the TrackAPI calls, the sign-in rows of
 * AppOptions and its plain link rows. Each test starts the rule's server and then builds AppMain,
 * whose start-up posts and saved configs the first test waits on. The options tests reach
 * AppOptions by following the intent started by AppMain's Settings button. FbMgr and InstaMgr are
 * used through static methods, so after signing in through a row the tests call them directly and
 * read what the server received through tmp.posted.
 */
package com.prinotra.android.PhotoME;

import static com.prinotra.android.PhotoME.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.Friend;
import com.prinotra.android.cloud.InstaMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppItem;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.NewsMgr;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;
import com.prinotra.android.libapi.TrackAPI;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Sign-in, sharing and the outside servers, driven from AppMain against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
	/**
	 * Expected both as the feed post's message and at the start of the shared text.
	 */
	static final String SHARE_TEXT = "PhotoME - Photo Editor Pro!";

	@Rule public ServerFolder tmp = new ServerFolder();
	private AppMain main;

	@Before
	public void start() throws Exception {
		tmp.startServer();
		main = Robolectric.buildActivity(AppMain.class).setup().get();
	}

	@Test
	public void appMainStartsTrackingAndNews() throws Exception {
		// Waiting on the saved ads config shows that the start-up config requests have finished;
		// AdsMgr and AppShare are then checked for the values parsed from them.
		waitFor(() -> "0-1-5-10".equals(PrefSave.getStr("Ads_Config")));
		assertEquals(5, AdsMgr.intersEvery);
		assertEquals("3-365-1-20-0-0-0", PrefSave.getStr("AppShare_Config"));
		assertEquals(3, AppShare.lockDays);
		// posted returns the fields of the post sent to that path, and the first launch sends
		// count 1.
		Map<String, String> launch = tmp.posted("launch/tracking");
		assertEquals("1", launch.get("count"));
		assertNotNull(launch.get("device_name")); // the first launch sends the device
		// A one-element array so the lambda can store the item it polls for.
		AppItem[] news = new AppItem[1];
		waitFor(() -> (news[0] = NewsMgr.getNextNews()) != null);
		assertEquals("PhotoME news", news[0].name);
		// The news icon is downloaded to a local file, and iconUrl holds that file's path.
		assertTrue(new File(news[0].iconUrl).isFile());
		// the next start reads the news back from the saved file
		NewsMgr.init(SysHelper.appFolder);
		waitFor(() -> (news[0] = NewsMgr.getNextNews()) != null);
		assertEquals("PhotoME news", news[0].name);
		// each kind takes its turn, and an item shows by its rate
		NewsMgr.loadNewsConfig(Arrays.asList(item("a", "NEWS", 99), item("b", "NEWS_2", 99), item("c", "FEED", 99),
				item("d", "POPUP", -1), item("e", "OTHER", 99)));
		assertEquals("a", NewsMgr.getNextNews().name);
		assertEquals("b", NewsMgr.getNextNews().name);
		assertEquals("a", NewsMgr.getNextNews().name);
		assertEquals("c", NewsMgr.getNextFeeds().name);
		assertNull(NewsMgr.getNextPopups());
	}

	@Test
	public void trackApiCalls() throws Exception {
		// The version answer is a list of three strings: the message, the store link and a third
		// value, compared exactly.
		List<String> ver = TrackAPI.doCheckNewVersion();
		assertEquals(Arrays.asList("Version 1.1: faster collages.", "market://details?id=com.prinotra.android.PhotoME", "0"), ver);
		List<AppItem> promo = new ArrayList<AppItem>();
		String icons = tmp.newFolder("icons").getPath() + "/";
		// Returns the item count and saves each icon into the given folder.
		assertEquals(1, TrackAPI.doGetNewsPromo(icons, promo));
		assertEquals(icons + "news.png", promo.get(0).iconUrl);
		assertTrue(new File(icons + "news.png").length() > 0);
		assertEquals("frame", TrackAPI.doGetAssetItems("frames").get(0).name);
		// The asset type is sent as the POST field asset_type.
		assertEquals("frames", tmp.posted("getlist/assets").get("asset_type"));
		AppItem app = TrackAPI.doGetMoreApps(SysHelper.appFolder + "items/").get(0);
		assertEquals("com.prinotra.android.PhotoME", app.packageName);
		assertTrue(new File(app.iconUrl).isFile());
		assertEquals("frame", TrackAPI.doGetOnlineFrames().get(0).name);
		// a wrong password is refused
		TrackAPI.setCredentials(new UsernamePasswordCredentials("anonymous", "wrong"));
		assertNull(TrackAPI.doCheckNewVersion());
		assertTrue(TrackAPI.doGetOnlineFrames().isEmpty());
	}

	@Test
	public void facebookSignInAlbumsShareAndSignOut() throws Exception {
		AppOptions opt = openOptions();
		TextView name = opt.findViewById(R.id.tvFacebook);
		Button login = opt.findViewById(R.id.btFacebook), share = opt.findViewById(R.id.btFbShare);
		// The share button stays hidden until sign-in.
		assertEquals(View.GONE, share.getVisibility());
		signIn(login, "secret");
		waitForToast("Welcome Ann Example");
		assertRow(name, "Ann Example", login, "Logout");
		assertEquals(View.VISIBLE, share.getVisibility());

		// null asks for the signed-in user's own albums; count is the number of photos in each
		// album.
		List<Friend> albums = FbMgr.getUserAlbums(null);
		assertEquals(2, albums.size());
		assertEquals("Holiday", albums.get(1).name);
		assertEquals(3, albums.get(1).count);
		List<Friend> photos = new ArrayList<Friend>();
		// Returns the number of photos added to the list, or -1 for an unknown album.
		assertEquals(3, FbMgr.getAlbumPhotos(albums.get(1).objectId, photos));
		assertTrue(photos.get(0).url.endsWith("/Holiday/beach_sunset.png"));
		assertTrue(photos.get(0).width > 0);
		assertEquals(-1, FbMgr.getAlbumPhotos("Nowhere", photos));

		// Sharing posts the user id, SHARE_TEXT and a store link to the feed path.
		share.performClick();
		waitForToast("Shared successfully");
		Map<String, String> feed = tmp.posted("feed");
		assertEquals("1001", feed.get("user"));
		assertEquals(SHARE_TEXT, feed.get("message"));
		assertTrue(feed.get("link").contains("id=com.prinotra.android.PhotoME"));
		File png = tmp.newFile("me.png");
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		// The post completes only after this call returns, so the test polls until the server sees
		// it, then compares the byte count with the file size.
		FbMgr.postPhotoToWall(png.getPath(), "my photo");
		waitFor(() -> tmp.posted("photo") != null);
		assertEquals(String.valueOf(png.length()), tmp.posted("photo").get("bytes"));

		// Once signed in, the same button signs out and hides the share button again.
		login.performClick();
		assertFalse(FbMgr.isSignedIn());
		assertRow(name, "Facebook", login, "Login");
		assertEquals(View.GONE, share.getVisibility());
	}

	@Test
	public void instagramSignInPhotosSearchAndSignOut() throws Exception {
		AppOptions opt = openOptions();
		TextView name = opt.findViewById(R.id.tvInsta);
		Button login = opt.findViewById(R.id.btInsta);
		signIn(login, "secret");
		waitForToast("Welcome Ann Example");
		assertRow(name, "Ann Example", login, "Logout");

		// A name search returns users whose objectId is then passed to getUserPhotos.
		List<Friend> users = InstaMgr.searchInstaName("lake");
		assertEquals(1, users.size());
		assertEquals("bob_lake", users.get(0).name);
		// null requests the signed-in user's own photos (five); the searched user's request
		// returns three.
		assertEquals(5, InstaMgr.getUserPhotos(null, new ArrayList<Friend>()));
		List<Friend> photos = new ArrayList<Friend>();
		assertEquals(3, InstaMgr.getUserPhotos(users.get(0).objectId, photos));
		assertTrue(photos.get(0).url.endsWith("/bob_lake/forest_green.png"));
		assertEquals(11, InstaMgr.getPopularPhotos(new ArrayList<Friend>()));

		// Signing out shows a Done toast, and later loads return -1.
		login.performClick();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertRow(name, "Instagram", login, "Login");
		assertEquals(-1, InstaMgr.getPopularPhotos(new ArrayList<Friend>()));
	}

	@Test
	public void googlePlusSignInShareAndSignOut() throws Exception {
		// The login picks up this account from the shadow AccountManager, so no password is asked.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Ann Example", "com.google"));
		AppOptions opt = openOptions();
		TextView name = opt.findViewById(R.id.tvGPlus);
		Button login = opt.findViewById(R.id.btGPlus), share = opt.findViewById(R.id.btGShare);
		login.performClick();
		waitForToast("Welcome Ann Example");
		assertRow(name, "Ann Example", login, "Logout");

		share.performClick();
		// Sharing starts an ACTION_SEND intent whose text is SHARE_TEXT, a space, then a store
		// link.
		Intent sent = shadowOf(opt).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(SHARE_TEXT + " https://play.google.com/"));

		login.performClick();
		assertRow(name, "Google+", login, "Login");
		assertEquals(View.GONE, share.getVisibility());
	}

	@Test
	public void refusedSignInLeavesRowSignedOut() throws Exception {
		AppOptions opt = openOptions();
		// A refused password shows a toast and leaves both the row and FbMgr signed out.
		signIn(opt.findViewById(R.id.btFacebook), "wrong");
		waitForToast("Login Failed");
		assertFalse(FbMgr.isSignedIn());
		assertRow(opt.findViewById(R.id.tvFacebook), "Facebook", opt.findViewById(R.id.btFacebook), "Login");
	}

	@Test
	public void withoutConnectionEachRowSaysSo() throws Exception {
		AppOptions opt = openOptions();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each row's click must show exactly one toast and start nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int id : new int[] { R.id.btGPlus, R.id.btGShare, R.id.btFacebook, R.id.btFbShare, R.id.btInsta }) {
			int count = ShadowToast.shownToastCount();
			opt.findViewById(id).performClick();
			assertEquals(count + 1, ShadowToast.shownToastCount());
			assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(opt).getNextStartedActivity());
		// The Facebook row keeps its signed-out name.
		assertEquals("Facebook", ((TextView) opt.findViewById(R.id.tvFacebook)).getText().toString());
	}

	@Test
	public void aboutHelpRateFansAndFeedback() throws Exception {
		AppOptions opt = openOptions();
		opt.findViewById(R.id.vAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.btClose).performClick();
		assertFalse(about.isShowing());

		// Each row opens ACTION_VIEW on its URL, in this order; the last two URLs come from the
		// same string resources that SysHelper uses.
		int[] rows = { R.id.vHelp, R.id.vRateUs, R.id.vFbFans, R.id.vGFans };
		String[] urls = { "http://vendor.example/category/photome/", "market://details?id=com.prinotra.android.PhotoME",
				opt.getString(R.string.facebook_page_url), opt.getString(R.string.gplus_page_url) };
		for (int i = 0; i < rows.length; i++) {
			opt.findViewById(rows[i]).performClick();
			Intent view = shadowOf(opt).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
		// Contact wraps an email intent, addressed to one support address, in a chooser.
		opt.findViewById(R.id.vContact).performClick();
		Intent chooser = shadowOf(opt).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		opt.findViewById(R.id.btClose).performClick();
		assertTrue(opt.isFinishing());
	}

	// AppMain's Settings button, followed into AppOptions
	private AppOptions openOptions() {
		// Following the started intent also checks that the Settings button targets AppOptions.
		main.findViewById(R.id.btSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppOptions.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppOptions.class, intent).setup().get();
	}

	// a sign-in row: the name it shows and its button's label
	private static void assertRow(TextView name, String text, Button login, String label) {
		assertEquals(text, name.getText().toString());
		assertEquals(label, login.getText().toString());
	}

	/**
	 * Builds an item with only name, type and showRate set, the fields the news queue reads here.
	 */
	private static AppItem item(String name, String type, int rate) {
		AppItem it = new AppItem();
		it.name = name;
		it.type = type;
		it.showRate = rate;
		return it;
	}
}
