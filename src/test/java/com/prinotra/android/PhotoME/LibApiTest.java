/*
 * Each test starts AppMain, then checks the libapi statics and saved prefs it sets up, and the
 * rules for share and ads configs, prefs and bitmap decode and save.
 */
package com.prinotra.android.PhotoME;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** AppMain's start and the rules that libapi's shared services rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibApiTest {

	@Before
	public void start() {
		// Robolectric's setup runs the activity through create, start and resume, so the statics
		// and prefs read below are filled before any test body runs.
		Robolectric.buildActivity(AppMain.class).setup();
	}

	@Test
	public void appMainSetsServicesUp() {
		assertTrue(AppMain.screenWidth > 0 && AppMain.screenHeight > 0 && AppMain.density > 0);
		assertEquals(SysHelper.appFolder, AppMain.appFolderPath);
		assertTrue(new File(SysHelper.dataDir + "downloads/").isDirectory());
		assertTrue(PrefSave.getLong("AppShare_InstallTime", 0) > 0);
		assertNotNull(AdsMgr.adView);
	}

	@Test
	public void shareLocksAndUnlocks() {
		// The test expects this seven-field config to lock makeup but not beauty, and a recorded
		// makeup share to unlock it.
		AppShare.setShareConfig("0-99-1-99-1-0-0");
		assertTrue(AppShare.isFeaLock(AppShare.shareTypeMakeup));
		assertFalse(AppShare.isFeaLock(AppShare.shareTypeBeauty));
		AppShare.setShared(AppShare.shareTypeMakeup);
		assertFalse(AppShare.isFeaLock(AppShare.shareTypeMakeup));
		// a reset day already reached clears the shares, so the feature locks again
		AppShare.setShareConfig("0-0-1-99-1-0-0");
		assertTrue(AppShare.isFeaLock(AppShare.shareTypeMakeup));
		// An accepted config is saved as the exact string under "AppShare_Config".
		assertEquals("0-0-1-99-1-0-0", PrefSave.getStr("AppShare_Config"));
		// too few fields change nothing
		AppShare.setShareConfig("5-0-1");
		// The three-field string is rejected, so lockDays keeps 0 from the last accepted config
		// instead of taking the 5 it begins with.
		assertEquals(0, AppShare.lockDays);
	}

	@Test
	public void adsConfigIsParsedAndKept() {
		// From the four fields, intersEvery is expected to take the third (7) and clickIntersEvery
		// the fourth (9).
		AdsMgr.setConfig("3-0-7-9");
		assertEquals(7, AdsMgr.intersEvery);
		assertEquals(9, AdsMgr.clickIntersEvery);
		// A two-field string is ignored: the counts and the saved "Ads_Config" both stay as the
		// last accepted config left them.
		AdsMgr.setConfig("1-2");
		assertEquals(7, AdsMgr.intersEvery);
		assertEquals("3-0-7-9", PrefSave.getStr("Ads_Config"));
	}

	@Test
	public void prefsRoundTrip() {
		PrefSave.setInt("n", 4);
		// getUpdateInt adds one to the stored value and returns the new one, so 4 becomes 5 and
		// getInt reads that 5 back.
		assertEquals(5, PrefSave.getUpdateInt("n"));
		assertEquals(5, PrefSave.getInt("n", 0));
		PrefSave.saveFacebookSession("7", "user", "Full Name");
		assertEquals("Full Name", PrefSave.getFacebookName());
		PrefSave.resetFacebookSession();
		assertNull(PrefSave.getFacebookName());
	}

	@Test
	public void bitmapsDecodeWithinLimitsAndSave() throws Exception {
		Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		String png = SysHelper.appFolder + "t.png", jpg = SysHelper.appFolder + "t.jpg";
		assertTrue(BitmapHelper.saveBitmapPNG(src, png, 100));
		// A 400x300 image decoded into a 100x100 box keeps its aspect: 400/4 = 100 wide and 300/4
		// = 75 high.
		Bitmap small = BitmapHelper.decodeBitmapFromFile(png, 100, 100);
		assertEquals(100, small.getWidth());
		assertEquals(75, small.getHeight());
		assertTrue(small.isMutable());
		// Zero limits keep the full size; the single-int overload with 2 halves it, 400 to 200.
		assertEquals(400, BitmapHelper.decodeBitmapFromFile(png, 0, 0).getWidth());
		assertEquals(200, BitmapHelper.decodeBitmapFromFile(png, 2).getWidth());
		assertNull(BitmapHelper.decodeBitmapFromFile(SysHelper.appFolder + "none.png", 100, 100));
		assertTrue(BitmapHelper.saveBitmapJPG(src, jpg, 90));
		Bitmap back = BitmapFactory.decodeFile(jpg);
		assertEquals(300, back.getHeight());
		// JPEG is lossy, so the centre pixel's red is checked against a threshold, not for an
		// exact match.
		assertTrue(Color.red(back.getPixel(200, 150)) > 240);
	}
}
