/*
 * Sets the app up at launch. It loads the native "photome" library and records the screen size and
 * density in static fields that other screens read. It then starts the helper services and builds
 * the menu. Each of the four buttons opens a screen: the editor, the settings, or the asset picker
 * for grids or pips with "Selector" as the next step. onStart passes the start on to GPlusMgr.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import com.prinotra.android.cloud.GPlusMgr;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BaseAPI;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.NewsMgr;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;
import com.prinotra.android.libapi.TrackAPI;

/**
 * The launcher: sets the shared services going and opens the app's screens.
 */
public class AppMain extends Activity {

	/**
	 * These fields are set only in onCreate and hold 0 or null until it has run. PhotoGridAdapter,
	 * for example, sizes its cells as screenWidth / 3.
	 */
	public static int screenWidth, screenHeight;
	public static float density;
	public static String appFolderPath, photoFolder;
	public static BitmapFactory.Options displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("AppMain", "## onCreate ...");
		// Loaded before anything else, so every native call made later finds its library. If the
		// library is missing, this throws UnsatisfiedLinkError.
		System.loadLibrary("photome");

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

		// Read only after SysHelper.init has run, and photoFolder starts as the same folder.
		appFolderPath = SysHelper.appFolder;
		photoFolder = appFolderPath;
		displayOptions = new BitmapFactory.Options();
		ResMgr.loadHeader(this, R.raw.respack);

		// Set before TrackAPI and NewsMgr are started below.
		BaseAPI.baseUrl = getString(R.string.api_base_url);
		TrackAPI.init(getString(R.string.app_name));
		int count = PrefSave.getUpdateInt("LaunchCount");
		// The second argument is true only when the count read is 1.
		TrackAPI.logLaunchApp(count, count == 1);
		NewsMgr.init(appFolderPath);
		NewsMgr.doGetNewsConfig(24);
		GPlusMgr.init(this, 2);

		setContentView(R.layout.app_main);

		findViewById(R.id.btEditPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startActivity(new Intent(AppMain.this, PhotoEditor.class)); }
		});
		findViewById(R.id.btCollage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { openAssetPicker("Grids"); }
		});
		findViewById(R.id.btPip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { openAssetPicker("Pips"); }
		});
		findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startActivity(new Intent(AppMain.this, AppOptions.class)); }
		});
	}

	private void openAssetPicker(String assetType) {
		Intent intent = new Intent(this, AssetPicker.class);
		// The picker gets the asset type and the step that follows it as string extras.
		intent.putExtra("AssetType", assetType);
		intent.putExtra("ActionNext", "Selector");
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GPlusMgr.onStart();
	}
}
