/*
 * Talks to a single server script: each request POSTs device parameters to a URL built from
 * baseUrl, scriptPath, a cmd/type pair and the app name, and parses a JSON reply. init sets the
 * app name and the credentials that several calls send as a preemptive Basic Authorization header.
 * List calls turn reply arrays into AppItem objects, some downloading icons into a folder and
 * swapping iconUrl for the local path; logLaunchApp sends tracking data on a background thread
 * whose reply updates the ad and share configuration.
 */
package com.prinotra.android.libapi;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackAPI extends BaseAPI {
	public static String TAG = "TrackAPI";

	/**
	 * Appended to baseUrl, so requests go to baseUrl/api/appcli.php with cmd, type and app in the
	 * query string.
	 */
	private static String scriptPath = "api/appcli.php";
	private static String appName = "noname";

	public static boolean enabled = true;
	/**
	 * Null until init or setCredentials runs; calls that build the Authorization header read it
	 * through getCredentials.
	 */
	private static UsernamePasswordCredentials credentials = null;

	public static void init(String app_name) {
		enabled = true;
		appName = app_name;
		// Replaces any credentials set earlier through setCredentials.
		credentials = new UsernamePasswordCredentials("anonymous", "<api-password>");
	}

	public static UsernamePasswordCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Keeps the text after the last slash, so a URL ending in /img/a.png gives a.png and a string
	 * with no slash is kept whole; rejects names that are empty, "." or "..", or contain a
	 * backslash or NUL, so the result is one plain name to append to a folder.
	 */
	private static String iconFileName(String iconUrl) {
		String name = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
		if (name.length() == 0 || name.equals(".") || name.equals("..")
				|| name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("Invalid icon file name: " + iconUrl);
		}
		return name;
	}

	public static void setCredentials(UsernamePasswordCredentials credentials) {
		TrackAPI.credentials = credentials;
	}

	/**
	 * Returns notes, link and force flag in that order, or null when the reply is not OK or the
	 * request or JSON parsing throws; exceptions from building the parameters, outside the try,
	 * still propagate.
	 */
	public static List<String> doCheckNewVersion()
			throws Exception {

		String url = String.format("%s/%s?cmd=checkver&type=version&app=%s",
				baseUrl, scriptPath, appName);

		Log.d(TAG, "## Calling doCheckNewVersion() url = " + url);

		ParamBuilder pb = new ParamBuilder();
		pb.add("imei_code", SysHelper.getIMEI());
		pb.add("wifi_mac", SysHelper.getMAC());
		pb.add("dev_lang", SysHelper.getLanguage());
		pb.add("ver_code", String.valueOf(SysHelper.versionCode));
		pb.add("ver_name", String.valueOf(SysHelper.versionName));

		HttpPost post = new HttpPost(url);
		post.setEntity(pb.build());
		// Disables Expect: 100-continue so the body goes out with the headers instead of waiting
		// for an interim reply.
		post.getParams().setParameter("http.protocol.expect-continue", false);

		try {
			List<String> result = new ArrayList<String>();
			HttpClient httpClient = CreateHttpClient();

			// Send the basic auth header up front
			post.addHeader(
					"Authorization",
					"Basic "
							+ Base64.encodeBytes((getCredentials()
									.getUserName()
									+ ":" + getCredentials().getPassword())
									.getBytes()));

			HttpResponse response = httpClient.execute(post);
			if (isOKResponse(response)) {
				JSONObject obj = getJSONObjectFromResponse(response);
				String notes = obj.getString("Notes");
				String link = obj.getString("Link");
				String force = obj.getString("Force");

				result.add(notes);
				result.add(link);
				result.add(force);

				return result;
			}
		} catch (Exception ex) {
			Log.d(ex);
		}

		return null;
	}

	/**
	 * Appends to the caller's list and returns its size afterwards, which counts any items already
	 * in it; returns -1 if the request or parsing throws, though items added before the failure
	 * stay in list.
	 */
	public static int doGetNewsPromo(String base_folder, List<AppItem> list) {
		String url = String.format("%s/%s?cmd=getlist&type=newspromo&app=%s",
				baseUrl, scriptPath, appName);
		
		Log.d(TAG, "## doGetNewsPromo() url = " + url);

		int count = -1;
		try {
			ParamBuilder pb = new ParamBuilder();
			pb.add("imei_code", SysHelper.getIMEI());
			pb.add("wifi_mac", SysHelper.getMAC());
			pb.add("dev_lang", SysHelper.getLanguage());
			pb.add("ver_code", String.valueOf(SysHelper.versionCode));
			pb.add("ver_name", String.valueOf(SysHelper.versionName));

			HttpPost post = new HttpPost(url);
			post.setEntity(pb.build());
			post.getParams().setParameter("http.protocol.expect-continue", false);

			HttpClient httpClient = CreateHttpClient();
			HttpResponse response = httpClient.execute(post);
			if (isOKResponse(response)) {
				JSONArray arr = getJSONArrayFromResponse(response);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					AppItem app_item = new AppItem();
					app_item.name = obj.getString("AppName");
					app_item.type = obj.getString("AppType");
					app_item.description = obj.getString("AppDesc");
					app_item.version = obj.getString("Version");
					app_item.packageName = obj.getString("Package");
					app_item.showType = obj.getString("ShowType");
					app_item.showRate = obj.getInt("ShowRate");
					app_item.iconUrl = obj.getString("IconUrl");
					app_item.appUrl = obj.getString("AppUrl");
					
					// download icon
					try {
						// Only icon URLs starting with http are fetched; other values are kept as
						// they are.
						if (app_item.iconUrl.startsWith("http")) {
							// base_folder is joined without a separator, so it must end with one,
							// e.g. "/sdcard/icons/" plus "a.png".
							String fn = base_folder + iconFileName(app_item.iconUrl);
	
							// check if icon exists
							File fp = new File(fn);
							// An existing file is reused, so a changed icon under the same name is
							// not fetched again; iconUrl becomes the local path unless this block
							// throws, in which case the remote URL stays.
							if (!fp.exists()) SysHelper.downloadFile(fp, app_item.iconUrl);
							
							app_item.iconUrl = fn;
						}

					} catch(Exception ex) {
						ex.printStackTrace();
					}
					
					list.add(app_item);
				}
			}

			count = list.size();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}

	/**
	 * Sends asset_type instead of version fields and fills only name and iconUrl; returns an empty
	 * or partial list on a non-OK reply or any caught failure.
	 */
	public static List<AppItem> doGetAssetItems(String type)
			throws Exception {

		String url = String.format("%s/%s?cmd=getlist&type=assets&app=%s",
				baseUrl, scriptPath, appName);

		Log.d(TAG, "## Calling doGetAssetItems() url = " + url);

		List<AppItem> list = new ArrayList<AppItem>();
		try {
			ParamBuilder pb = new ParamBuilder();
			pb.add("imei_code", SysHelper.getIMEI());
			pb.add("wifi_mac", SysHelper.getMAC());
			pb.add("dev_lang", SysHelper.getLanguage());
			pb.add("asset_type", type);

			HttpPost post = new HttpPost(url);
			post.setEntity(pb.build());
			post.getParams().setParameter("http.protocol.expect-continue", false);

			// Send the basic auth header up front
			post.addHeader(
					"Authorization",
					"Basic "
							+ Base64.encodeBytes((getCredentials()
									.getUserName()
									+ ":" + getCredentials().getPassword())
									.getBytes()));

			HttpClient httpClient = CreateHttpClient();
			HttpResponse response = httpClient.execute(post);
			if (isOKResponse(response)) {
				JSONArray arr = getJSONArrayFromResponse(response);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					AppItem ai = new AppItem();
					ai.name = obj.getString("Name");
					ai.iconUrl = obj.getString("IconUrl");

					list.add(ai);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Like doGetNewsPromo but without ShowType and ShowRate, and it tries to download every icon
	 * without checking for an http prefix; a failed icon keeps its remote URL and the item is
	 * still listed.
	 */
	public static List<AppItem> doGetMoreApps(String destFolder)
			throws Exception {

		String url = String.format("%s/%s?cmd=getlist&type=moreapps&app=%s",
				baseUrl, scriptPath, appName);

		Log.d(TAG, "## Calling doGetMoreApps() url = " + url);

		List<AppItem> list = new ArrayList<AppItem>();
		try {
			ParamBuilder pb = new ParamBuilder();
			pb.add("imei_code", SysHelper.getIMEI());
			pb.add("wifi_mac", SysHelper.getMAC());
			pb.add("dev_lang", SysHelper.getLanguage());
			pb.add("ver_code", String.valueOf(SysHelper.versionCode));
			pb.add("ver_name", String.valueOf(SysHelper.versionName));
			
			HttpPost post = new HttpPost(url);
			post.setEntity(pb.build());
			post.getParams().setParameter("http.protocol.expect-continue", false);

			HttpClient httpClient = CreateHttpClient();
			HttpResponse response = httpClient.execute(post);	
			if (isOKResponse(response)) {
				JSONArray arr = getJSONArrayFromResponse(response);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					AppItem ai = new AppItem();
					ai.name = obj.getString("AppName");
					ai.type = obj.getString("AppType");
					ai.description = obj.getString("AppDesc");
					ai.version = obj.getString("Version");
					ai.packageName = obj.getString("Package");
					ai.iconUrl = obj.getString("IconUrl");
					ai.appUrl = obj.getString("AppUrl");

					// download icon
					try {
						String fn = destFolder + iconFileName(ai.iconUrl);

						// check if icon exists
						File fp = new File(fn);
						if (!fp.exists()) SysHelper.downloadFile(fp, ai.iconUrl);
						ai.iconUrl = fn;
					} catch(Exception ex) {
						ex.printStackTrace();
					}

					list.add(ai);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Requests thumbs as pic_type and fills only name and iconUrl; parameter building runs outside
	 * the try, so its exceptions propagate, while request failures give an empty or partial list.
	 */
	public static List<AppItem> doGetOnlineFrames()
			throws Exception {

		String url = String.format("%s/%s?cmd=getlist&type=frames&app=%s",
				baseUrl, scriptPath, appName);

		Log.d(TAG, "## Calling doGetOnlineFrames() url = " + url);

		ParamBuilder pb = new ParamBuilder();
		pb.add("imei_code", SysHelper.getIMEI());
		pb.add("wifi_mac", SysHelper.getMAC());
		pb.add("dev_lang", SysHelper.getLanguage());
		pb.add("pic_type", "thumbs");

		List<AppItem> list = new ArrayList<AppItem>();

		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(pb.build());
			post.getParams().setParameter("http.protocol.expect-continue", false);

			// Send the basic auth header up front
			post.addHeader(
					"Authorization",
					"Basic "
							+ Base64.encodeBytes((getCredentials()
									.getUserName()
									+ ":" + getCredentials().getPassword())
									.getBytes()));

			HttpClient httpClient = CreateHttpClient();
			HttpResponse response = httpClient.execute(post);
			if (isOKResponse(response)) {
				JSONArray arr = getJSONArrayFromResponse(response);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					AppItem ai = new AppItem();
					ai.name = obj.getString("Name");
					ai.iconUrl = obj.getString("IconUrl");

					list.add(ai);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns at once; the POST runs on a new thread, so callers get no result. A successful reply
	 * must carry AdsCfg and ShareCfg strings, which go to AdsMgr and AppShare; any exception,
	 * including a missing key, sets SysHelper.connected to false.
	 */
	public static void doTrackEvent(final String url, final ParamBuilder pb) {
		new Thread() {
			@Override
			public final void run() {
				HttpClient httpClient = CreateHttpClient();
				HttpPost post = new HttpPost(url);

				try {
					post.setEntity(pb.build());
					post.getParams().setParameter("http.protocol.expect-continue",
							false);

					// Send the basic auth header up front
					post.addHeader("Authorization", "Basic "
							+ Base64.encodeBytes((getCredentials().getUserName()
									+ ":" + getCredentials().getPassword())
									.getBytes()));

					HttpResponse response = httpClient.execute(post);
					if (isOKResponse(response)) {
						JSONObject obj = getJSONObjectFromResponse(response);
						AdsMgr.setConfig(obj.getString("AdsCfg"));
						AppShare.setShareConfig(obj.getString("ShareCfg"));
					}
				} catch (Exception e) {
					SysHelper.connected = false;
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * count is sent as given; only when is_init is true are android_id, a manufacturer_model
	 * device name, OS release, default locale country and device description added.
	 */
	public static void logLaunchApp(int count, boolean is_init) {
		String url = String.format("%s/%s?cmd=launch&type=tracking&app=%s",
				baseUrl, scriptPath, appName);
		
		Log.d(TAG, "## logLaunchApp() url = " + url);

		ParamBuilder pb = new ParamBuilder();
		pb.add("lauch_time", String.valueOf(SysHelper.getTimestamp()));
		pb.add("version", String.valueOf(SysHelper.versionName));
		pb.add("count", String.valueOf(count));
		pb.add("imei_code", SysHelper.getIMEI());
		pb.add("wifi_mac", SysHelper.getMAC());
		pb.add("dev_lang", SysHelper.getLanguage());
		pb.add("ver_code", String.valueOf(SysHelper.versionCode));

		if (is_init) {
			String brand = Build.MANUFACTURER;
			String model = Build.MODEL;
			String osVer = Build.VERSION.RELEASE;
			String country = Locale.getDefault().getCountry();

			pb.add("android_id", String.valueOf(SysHelper.getAndroidID()));
			pb.add("device_name", brand + "_" + model);
			pb.add("device_fw", osVer);
			pb.add("country", country);
			pb.add("device_desc", SysHelper.getDeviceInfo());
		}

		doTrackEvent(url, pb);

	}
}
