/*
 * Checks ResMgr's static lookups on the packed resource: folder listings and file-name prefixes,
 * decoded bitmaps (plain, masked and nine-patch) and raw data entries, plus null for names that
 * are absent. Each test depends on start having built AppMain first.
 */
package com.prinotra.android.PhotoME;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.NinePatch;

import com.prinotra.android.libapi.ResMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The packed resource that AppMain hands to ResMgr, read as its callers read it. */
@RunWith(RobolectricTestRunner.class)
public class ResMgrTest {

	@Before
	public void start() {
		// setup() takes AppMain through create, start and resume, so ResMgr is ready before any
		// lookup below runs.
		Robolectric.buildActivity(AppMain.class).setup();
	}

	@Test
	public void listsAndPrefixes() {
		// getFilePrefixes appends to the list it is given, so the entry already there stays first
		// and the folder's prefixes follow it.
		List<String> tabs = new ArrayList<String>(Arrays.asList("bas_"));
		ResMgr.getFilePrefixes("collage_grids", tabs);
		assertEquals(Arrays.asList("bas_", "grid", "mor"), tabs);
		List<String> grids = new ArrayList<String>();
		ResMgr.getFolderFiles("collage_grids", "grid", grids);
		// Returned entries are full paths, folder name in front.
		assertEquals("collage_grids/grid_19.png", grids.get(0));
		for (String folder : new String[] {"ic_beauty_curves", "photo_pips", "photo_pips_mask", "collage_stickers", "face_lips", "effect_textures"})
			assertTrue(folder, ResMgr.listFiles(folder).size() >= 2);
		// Each pip picture needs a mask of the same name, so both folders must list alike.
		assertEquals(ResMgr.listFiles("photo_pips"), ResMgr.listFiles("photo_pips_mask"));
	}

	@Test
	public void bitmapsAndData() throws Exception {
		Bitmap bg = ResMgr.getBitmapPath("collage_bgs/bas_01.png", 1);
		assertEquals(64, bg.getWidth());
		assertEquals(0xFFFFF3E0, bg.getPixel(0, 0));
		Bitmap mask = ResMgr.getBitmapPath("photo_pips_mask/pip_02.png", 1);
		// The top byte is alpha; the mask's centre is fully transparent.
		assertEquals(0, mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2) >>> 24);
		assertTrue(NinePatch.isNinePatchChunk(ResMgr.getBitmapPath("collage_frames/frm_01.png", 1).getNinePatchChunk()));
		assertEquals(16, ResMgr.getBitmapPath("deco_textures/14755.jpg", 8).getWidth());
		JSONObject curve = new JSONObject(new String(ResMgr.getDataPath("beauty_curves", "01-Warm"), "UTF-8"));
		assertEquals("0 0 0 0 128 158 128 158 255 255 255 255", curve.getString("red"));
		// missing names give null
		assertNull(ResMgr.getBitmapPath("collage_bgs/none.png", 1));
		assertNull(ResMgr.getDataPath("beauty_curves", "none"));
		// A bare name with no folder part is not found.
		assertNull(ResMgr.getBitmapPathEx("bas_01.png", 1));
	}
}
