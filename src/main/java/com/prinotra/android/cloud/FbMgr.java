package com.prinotra.android.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotra.android.PhotoME.R;
import com.prinotra.android.libapi.BaseAPI;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ParamBuilder;
import com.prinotra.android.libapi.PrefSave;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sign-in, sharing and albums, through the service at R.string.fb_api_url. The session
 * is the signed-in user's id and names in PrefSave's Facebook prefs. Listener calls come on the UI
 * thread.
 */
public class FbMgr {

	private static Activity activity = null;
	private static AuthListener authListener = null;

	public static interface AuthListener {
		public void onSignedIn(String userName);
		public void onSignInFailed();
		public void onShareResult(boolean ok, String msg);
	}

	public static void setContext(Context ctx) {
		activity = (Activity)ctx;
	}

	public static void setAuthListener(AuthListener listener) {
		authListener = listener;
	}
	public static String getUserName() {
		return PrefSave.getFacebookName();
	}
	public static boolean isSignedIn() {
		return PrefSave.getFacebookUserID().length() > 0;
	}

	public static void startAuthor() {
		if(!isSignedIn()) {
			signIn();
		} else {
			// Already signed in: the stored name is reported at once
			if(authListener!=null) authListener.onSignedIn(getUserName());
		}
	}

	// Asks for the account in the login dialog and signs it in at the service
	public static void signIn() {
		final String url = apiUrl() + "/login";
		showLoginDialog(activity, "Facebook", new LoginHandler() {
			public boolean login(String user, String password) throws Exception {
				JSONObject obj = postLogin(url, user, password);
				if(obj==null) return false;
				PrefSave.saveFacebookSession(obj.getString("id"), obj.getString("username"), obj.getString("name"));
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
		PrefSave.resetFacebookSession();
	}

	// Sign-in runs in the app's own dialog, so no other activity answers request 64206
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FbMgr", "# onActivityResult requestCode = " + requestCode);
	}

	public static void shareOnWall(final String msg, final String url) {
		Log.d("FbMgr", "# shareOnWall msg = " + msg);
		final String postUrl = apiUrl() + "/" + PrefSave.getFacebookUserID() + "/feed";
		new Thread() {
			@Override
			public final void run() {
				boolean ok = false;
				try {
					ParamBuilder pb = new ParamBuilder();
					pb.add("message", msg);
					pb.add("link", url);
					HttpPost post = new HttpPost(postUrl);
					post.setEntity(pb.build());
					ok = BaseAPI.isOKResponse(BaseAPI.CreateHttpClient().execute(post));
				} catch (Exception e) {
					Log.d(e);
				}
				reportShare(ok);
			}
		}.start();
	}

	public static void postPhotoToWall(final String photoPath, final String msg) {
		Log.d("FbMgr", "# postPhotoToWall path = " + photoPath);
		final String postUrl = apiUrl() + "/" + PrefSave.getFacebookUserID() + "/photos";
		new Thread() {
			@Override
			public final void run() {
				boolean ok = false;
				try {
					File file = new File(photoPath);
					HttpPost post = new HttpPost(postUrl + "?message=" + URLEncoder.encode(msg, "UTF-8")
							+ "&name=" + URLEncoder.encode(file.getName(), "UTF-8"));
					post.setEntity(new FileEntity(file));
					ok = BaseAPI.isOKResponse(BaseAPI.CreateHttpClient().execute(post));
				} catch (Exception e) {
					Log.d(e);
				}
				reportShare(ok);
			}
		}.start();
	}

	/**
	 * Albums of userId (null: the signed-in user) as Friend{objectId, name, count, thumbUrl}, or
	 * null on an error. Blocks: call it off the UI thread.
	 */
	public static List<Friend> getUserAlbums(String userId) {
		if(userId==null) userId = PrefSave.getFacebookUserID();
		try {
			JSONArray arr = getData(apiUrl() + "/" + encode(userId) + "/albums");
			List<Friend> albums = new ArrayList<Friend>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				Friend album = new Friend();
				album.objectId = obj.getString("id");
				album.name = obj.getString("name");
				album.count = obj.getInt("count");
				album.thumbUrl = obj.getString("picture");
				albums.add(album);
			}
			return albums;
		} catch (Exception e) {
			Log.d(e);
		}
		return null;
	}

	/**
	 * Appends the photos of an album of the signed-in user to list and returns list.size(), or -1
	 * on an error. Blocks: call it off the UI thread.
	 */
	public static int getAlbumPhotos(String albumId, List<Friend> list) {
		int count = -1;
		try {
			JSONArray arr = getData(apiUrl() + "/" + encode(PrefSave.getFacebookUserID()) + "/albums/"
					+ encode(albumId) + "/photos");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				Friend photo = new Friend();
				photo.objectId = obj.getString("id");
				photo.name = obj.getString("name");
				photo.url = obj.getString("source");
				photo.thumbUrl = obj.getString("picture");
				photo.width = obj.getInt("width");
				photo.height = obj.getInt("height");
				list.add(photo);
			}
			count = list.size();
		} catch (Exception e) {
			Log.d(e);
		}
		return count;
	}

	private static String apiUrl() {
		return activity.getString(R.string.fb_api_url);
	}

	private static void reportShare(final boolean ok) {
		runOnUi(new Runnable() {
			public void run() {
				if(authListener!=null) authListener.onShareResult(ok, ok ? "Shared successfully" : "Share failed");
			}
		});
	}

	//============== shared with InstaMgr

	static interface LoginHandler {
		// Runs off the UI thread; true when the service signed the account in
		public boolean login(String user, String password) throws Exception;
		// Runs on the UI thread with login's result (false also for a cancelled dialog or an error)
		public void done(boolean ok);
	}

	static void showLoginDialog(Activity act, String service, final LoginHandler handler) {
		final Dialog dialog = new Dialog(act, R.style.dialog_style);
		dialog.setContentView(R.layout.login_dialog);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText("Sign in to " + service);
		final EditText etUser = (EditText) dialog.findViewById(R.id.etUser);
		final EditText etPassword = (EditText) dialog.findViewById(R.id.etPassword);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				handler.done(false);
			}
		});
		dialog.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String user = etUser.getText().toString().trim();
				final String password = etPassword.getText().toString();
				dialog.dismiss();
				new Thread() {
					@Override
					public final void run() {
						boolean ok = false;
						try {
							ok = handler.login(user, password);
						} catch (Exception e) {
							Log.d(e);
						}
						final boolean result = ok;
						runOnUi(new Runnable() {
							public void run() { handler.done(result); }
						});
					}
				}.start();
			}
		});
		dialog.show();
	}

	// POSTs the account to the service's login url: its JSON answer, or null unless the answer is 200
	static JSONObject postLogin(String url, String user, String password) throws Exception {
		ParamBuilder pb = new ParamBuilder();
		pb.add("user", user);
		pb.add("password", password);
		HttpPost post = new HttpPost(url);
		post.setEntity(pb.build());
		HttpResponse response = BaseAPI.CreateHttpClient().execute(post);
		if(!BaseAPI.isOKResponse(response)) return null;
		return BaseAPI.getJSONObjectFromResponse(response);
	}

	// GET url and return the "data" array of its JSON answer; throws unless the answer is 200
	static JSONArray getData(String url) throws Exception {
		HttpResponse response = BaseAPI.CreateHttpClient().execute(new HttpGet(url));
		if(!BaseAPI.isOKResponse(response)) throw new Exception("HTTP " + response.getStatusLine().getStatusCode() + " " + url);
		return BaseAPI.getJSONObjectFromResponse(response).getJSONArray("data");
	}

	// A part of a URL path: spaces are %20 there
	static String encode(String pathPart) throws Exception {
		return URLEncoder.encode(pathPart, "UTF-8").replace("+", "%20");
	}

	static void runOnUi(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
