package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.SysHelper;

/**
 * The launcher: sets the shared services going and opens the app's screens.
 */
public class AppMain extends Activity {

	public static int screenWidth, screenHeight;
	public static float density;
	public static String appFolderPath, photoFolder;
	public static BitmapFactory.Options displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("AppMain", "## onCreate ...");

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;

		SysHelper.init(this);
		BitmapHelper.init(this);
		AppUtil.init(this);
		PrefSave.init(this);
		AppShare.init();
		AdsMgr.init(this);
		AdsMgr.initGsAds(getString(R.string.ads_banner_id), getString(R.string.ads_inters_id));

		appFolderPath = SysHelper.appFolder;
		photoFolder = appFolderPath;
		displayOptions = new BitmapFactory.Options();

		setContentView(R.layout.app_main);
	}
}
