/*
 * Static helpers for the whole app. init must run first: it stores the application context that
 * every context-using method reads, and it fills the display size, version and folder fields the
 * other helpers rely on. The remaining helpers report device facts, hash text, list gallery images
 * and start share, browser and store intents. copyFile and downloadFile share one stream-copy
 * routine but fail differently: downloadFile throws and deletes a half-written file, while
 * copyFile and the intent helpers catch the error, print it and carry on.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.prinotra.android.PhotoME.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SysHelper {
	/**
	 * Holds the application context, not the caller's, so keeping it statically does not keep an
	 * Activity alive. It stays null until init, and any method that reads it throws before then.
	 */
	private static Context context = null;

	public static int displayWidth = 0;
	public static int displayHeight = 0;
	/**
	 * These stay 0 and null if the package lookup in init fails.
	 */
	public static int versionCode = 0;
	public static String versionName = null;
	/**
	 * Starts true and changes only as a side effect of hasInternet, so it reflects the last check,
	 * not the current state.
	 */
	public static boolean connected = true;

	//The app folder, ending with '/'; the three names are one folder
	public static String appFolder = null;
	public static String dataDir = null;
	public static String storageDir = null;

	public static void init (Context cxt) {
		context = cxt.getApplicationContext();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The folder ends with '/', so subfolder names are simply appended. mkdirs returns false
		// without an error when a folder already exists, so calling init again does no harm.
		appFolder = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		dataDir = appFolder;
		storageDir = appFolder;
		new File(appFolder + "files/").mkdirs();
		new File(appFolder + "downloads/").mkdirs();
		new File(appFolder + "items/").mkdirs();
	}

	public static int dp2Px (float dp) {
		// densityDpi / 160 is the scale factor, and the cast truncates toward zero: 10 dp at 480
		// dpi gives 10 * 3 = 30 px, and 1.5 dp at 240 dpi gives 2.25, returned as 2.
		return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	public static boolean hasInternet () {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network it counts as disconnected.
		connected = (info != null && info.isConnected());
		return connected;
	}

	//Android gives apps no IMEI and no MAC; the Android ID stands in for the IMEI
	public static String getIMEI () {
		return getAndroidID();
	}

	public static String getMAC () {
		return "02:00:00:00:00:00";
	}

	public static String getLanguage () {
		return Locale.getDefault().getLanguage();
	}

	public static String getAndroidID () {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceInfo () {
		// Uses the size captured by init, so before init it reports 0x0.
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + "), " + displayWidth + "x" + displayHeight;
	}

	//Unix time in seconds
	public static long getTimestamp () {
		return System.currentTimeMillis() / 1000;
	}

	public static String getMd5hash (String text) {
		try {
			// Hashing the UTF-8 bytes keeps the result independent of the platform charset. A null
			// text throws inside the try and so yields null, as does any other failure.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps the signed byte to 0..255, so byte -1 prints as ff. %02x
				// pads small values, so 10 prints as 0a, and a successful result is 32 lowercase
				// hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean copyFile (String srcPath, String dstPath) {
		try {
			InputStream in = new FileInputStream(srcPath);
			try {
				// The input is closed in finally even when writing fails. The method returns true
				// only after the whole stream has been written.
				writeStream(in, new File(dstPath));
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	//Paths of all photos in the device gallery, newest first
	public static List<String> getGalleryFiles () {
		List<String> paths = new ArrayList<String>();
		// Only the DATA column, the file path, is requested, so getString(0) reads it; sorting
		// DATE_TAKEN DESC in the query puts the newest first.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
		// A null cursor yields an empty list rather than null.
		if (cursor == null) return paths;
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null) paths.add(path);
			}
		} finally {
			cursor.close();
		}
		return paths;
	}

	public static void downloadFile (File dest, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200, including redirects and other 2xx codes, throws before
			// dest is opened, so no file is created in that case.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				writeStream(in, dest);
			} catch (IOException e) {
				// A partial file would be taken for a finished download
				dest.delete();
				throw e;
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void writeStream (InputStream in, File dest) throws IOException {
		// FileOutputStream creates or truncates dest, so an existing file is overwritten, not
		// appended to.
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
		}
	}

	public static void shareToInstagram (Activity act, String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		// setPackage limits the share to that one app. If it is not installed, startActivity
		// throws and the catch leaves the call with no visible effect.
		intent.setPackage("com.instagram.android");
		try {
			act.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//fileName is a saved photo's name inside appFolder, or a full path
	public static void sharePhotoChooser (Activity act, String fileName) {
		// A leading '/' marks a full path; otherwise the name is resolved under appFolder, so
		// "a.png" becomes appFolder + "a.png". Unlike shareToInstagram, a failure to start the
		// chooser is not caught here.
		String path = fileName.startsWith("/") ? fileName : appFolder + fileName;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		act.startActivity(Intent.createChooser(intent, "Share photo"));
	}

	public static void showFacebookLike () {
		// Needs init first, because the URL is read from the stored context's string resources.
		openBrowser(context.getString(R.string.facebook_page_url));
	}

	public static void showGPlusLike () {
		openBrowser(context.getString(R.string.gplus_page_url));
	}

	public static void openBrowser (String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openMarketStore (String url) {
		openBrowser(url);
	}
}
