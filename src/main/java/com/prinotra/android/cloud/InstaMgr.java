package com.prinotra.android.cloud;

import android.app.Activity;
import android.content.Context;

import com.prinotra.android.PhotoME.R;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Instagram sign-in, photos and user search, through the service at R.string.insta_api_url. The
 * session is the access token and user in PrefSave's Insta prefs. Listener calls come on the UI
 * thread; the photo and user calls block, so they run off the UI thread.
 */
public class InstaMgr {

	private static Activity activity = null;
	private static AuthListener authListener = null;

	public static interface AuthListener {
		public void onSignedIn(String userName);
		public void onSignInFailed();
		// GPlusMgr's third method; Instagram shares nothing, so its listeners need not take it.
		public default void onShareResult(boolean ok, String msg) {}
	}

	public static void setContext(Context ctx) {
		activity = (Activity)ctx;
	}

	public static void setAuthListener(AuthListener listener) {
		authListener = listener;
	}
	public static String getUserName() {
		return PrefSave.getInstaName();
	}
	public static boolean isSignedIn() {
		return PrefSave.getInstaAccessToken() != null;
	}

	public static void startAuthor() {
		if(isSignedIn()) {
			// Already signed in: the stored name is reported at once
			if(authListener!=null) authListener.onSignedIn(getUserName());
			return;
		}
		final String url = apiUrl() + "/login";
		FbMgr.showLoginDialog(activity, "Instagram", new FbMgr.LoginHandler() {
			public boolean login(String user, String password) throws Exception {
				JSONObject obj = FbMgr.postLogin(url, user, password);
				if(obj==null) return false;
				JSONObject me = obj.getJSONObject("user");
				PrefSave.saveInstaSession(obj.getString("access_token"), me.getString("id"),
						me.getString("username"), me.getString("full_name"));
				return true;
			}
			public void done(boolean ok) {
				if(authListener==null) return;
				if(ok) authListener.onSignedIn(getUserName());
				else authListener.onSignInFailed();
			}
		});
	}

	public static void signOut() {
		PrefSave.resetInstaSession();
	}

	/** Users whose name holds name, as Friend{objectId = user id, name = user name}; null on an error. */
	public static List<Friend> searchInstaName(String name) {
		try {
			JSONArray arr = FbMgr.getData(apiUrl() + "/users/search?q=" + URLEncoder.encode(name, "UTF-8") + "&" + token());
			List<Friend> users = new ArrayList<Friend>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				Friend user = new Friend();
				user.objectId = obj.getString("id");
				user.name = obj.getString("username");
				users.add(user);
			}
			return users;
		} catch (Exception e) {
			Log.d(e);
		}
		return null;
	}

	/** Appends the photos of userId (null: the signed-in user) to list; returns list.size() or -1 on an error. */
	public static int getUserPhotos(String userId, List<Friend> list) {
		try {
			String id = (userId==null) ? "self" : FbMgr.encode(userId);
			return getMedia(apiUrl() + "/users/" + id + "/media/recent?" + token(), list);
		} catch (Exception e) {
			Log.d(e);
		}
		return -1;
	}

	/** Appends the popular photos to list; returns list.size() or -1 on an error. */
	public static int getPopularPhotos(List<Friend> list) {
		try {
			return getMedia(apiUrl() + "/media/popular?" + token(), list);
		} catch (Exception e) {
			Log.d(e);
		}
		return -1;
	}

	// Photos as Friend{url, thumbUrl, width, height}
	private static int getMedia(String url, List<Friend> list) throws Exception {
		JSONArray arr = FbMgr.getData(url);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject images = arr.getJSONObject(i).getJSONObject("images");
			JSONObject full = images.getJSONObject("standard_resolution");
			Friend photo = new Friend();
			photo.thumbUrl = images.getJSONObject("thumbnail").getString("url");
			photo.url = full.getString("url");
			photo.width = full.getInt("width");
			photo.height = full.getInt("height");
			list.add(photo);
		}
		return list.size();
	}

	private static String token() throws Exception {
		return "access_token=" + URLEncoder.encode(PrefSave.getInstaAccessToken(), "UTF-8");
	}

	private static String apiUrl() {
		return activity.getString(R.string.insta_api_url);
	}
}
