/*
 * Static wrapper that signs a user in to Google+ through a GPlusHelper, reports the outcome to one
 * registered AuthListener, shows and hides a shared +1 button, and launches PlusShare intents.
 * init must run before the other methods: it stores the activity, builds the helper, routes the
 * helper's connection callbacks to the listener and creates the +1 button. The host activity must
 * forward onStart, onStop, onResume and onActivityResult. All state is static; the share methods
 * check bit 2 of requestedClients and post their work to the UI thread.
 */
package com.prinotra.android.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;

import java.io.File;
import java.util.List;

public class GPlusMgr {

	public static GPlusMgr instance = null;
	/**
	 * Every field and method is static, so the returned object carries no state of its own.
	 */
	public static GPlusMgr getInstance() {
		if(instance==null) {
			instance = new GPlusMgr();
		}
		return instance;
	}
	
	private static Activity activity = null;
	
	private static GPlusHelper helper = null;
	/**
	 * Bit mask passed to GPlusHelper in init; this class tests only the bit with value 2, which
	 * the default already sets.
	 */
	protected static int requestedClients = 2;
	private static String[] scopes = null;
	private static List<Friend> friends = null;

	/**
	 * True while the +1 button is attached to a layout; onResume re-initializes the button only in
	 * that case.
	 */
	public static boolean plusOneShown = false;
	public static String plusOneUrl = "";
	private static PlusOneButton plusOneButton = null;
	
	private static AuthListener authListener = null;
	
	public static interface AuthListener {
		public void onSignedIn(String userName);
		public void onSignInFailed();
		public void onShareResult(boolean ok, String msg);
	}
	
	/**
	 * requestedClients is read here when the helper is built, so a later setRequestedClients
	 * changes only the bit checks in this class, not the helper.
	 */
	public static void init(Activity activityIn, int requestedClientsIn) {
		activity = activityIn;
		requestedClients = requestedClientsIn;
		
		GPlusHelper.ConnectionListener connlistener = new GPlusHelper.ConnectionListener() {
			@Override
			public void onSignInFailed() {
				if(authListener!=null) authListener.onSignInFailed();
			}
			@Override
			public void onSignInSucceeded() {
				// Stays empty if the profile has no display name or the lookup throws; onSignedIn
				// is still called, with the empty string.
				String userName = "";
				try {
					Person plusUser = Plus.PeopleApi.getCurrentPerson(helper.getApiClient());
					if (plusUser != null) {
						if (plusUser.hasDisplayName()) {
							userName = plusUser.getDisplayName();
							plusUser.getImage().getUrl();
							plusUser.getId();
							// The display name fills all three arguments; getUserName and
							// startAuthor read it back from PrefSave.
							PrefSave.saveGPlusSession(userName, userName, userName);
						}
					}
				} catch(Exception e) { 
					e.printStackTrace();
				}
				if(authListener!=null) authListener.onSignedIn(userName);
			}
		};

		helper = new GPlusHelper(activity, requestedClients);
		helper.setListener(connlistener);
		// Built once on the application context and reused by every show, hide and resume call.
		plusOneButton = new PlusOneButton(activity.getApplicationContext());
        plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_INLINE);
	}
	/**
	 * Throws ClassCastException if ctx is not an Activity.
	 */
	public static void setContext(Context ctx) {
		activity = (Activity)ctx;
	}
	
	public static void setAuthListener(AuthListener listener) {
		authListener = listener;
	}
	public static String getUserName() {
		return PrefSave.getGPlusName();
	}

	/**
	 * When already signed in, the listener gets the name stored by the last successful sign-in
	 * instead of a fresh lookup.
	 */
	public static void startAuthor() {
		if(!helper.isSignedIn()) {
			helper.signIn();
		} else {
			if(authListener!=null) authListener.onSignedIn(PrefSave.getGPlusName());
		}
	}
	
	public static void setRequestedClients(int clients, String... otherScopes) {
		requestedClients = clients;
		scopes = otherScopes;
	}

	public static void onStart() {
		if(helper!=null) {
			helper.onStart(activity);
		}
	}
	public static void onStop() {
		if(helper!=null) {
			helper.onStop();
		}
	}
	/**
	 * Only code 5001 (shareOnWall) produces onShareResult; photo shares (5002) and +1 clicks
	 * (5006) do not. Every result still reaches the helper afterwards.
	 */
	public static void onActivityResult(int requestCode, int responseCode, Intent data) {
		if(requestCode==5001 && responseCode == Activity.RESULT_OK && authListener!=null) {
			authListener.onShareResult(true, "Shared successfully");
		} 
		if(helper!=null) helper.onActivityResult(requestCode, responseCode);
	}
	public static boolean checkIsVoted() {
		return isVoted(plusOneButton);
	}
	// Guesses the +1 state from the button's colours: a mostly grey button means not voted
	public static boolean isVoted(ViewGroup view)
	{
		try{
			// Depth-first walk: a nested group returning false lets the loop continue, but the
			// first Button reached decides the result.
			for(int i = 0;i < view.getChildCount(); ++i)
			{
				View child = view.getChildAt(i);
				if(child instanceof ViewGroup)
				{
					if(isVoted((ViewGroup)child))
						return true;
				}else if(child instanceof Button){
					Log.d("Button", "isVoted(android.view.ViewGroup view)");
					// If the button has no drawing cache, getDrawingCache returns null, the next
					// line throws, and the catch makes the result false.
					child.buildDrawingCache();
					Bitmap bm = child.getDrawingCache();

					int width = bm.getWidth();
					int height = bm.getHeight();
					int greyCount = 0;
					for (int y = 0; y < height; ++y) {
						for (int x = 0; x < width; ++x) {
							int color = bm.getPixel(x, y);
							int r = Color.red(color);
							int g = Color.green(color);
							int b = Color.blue(color);
							if(r==g && r==b) greyCount++;
						}
					}
					// A pixel counts as grey when red, green and blue are equal. For a 100x40
					// button (4000 pixels), 1200 grey pixels give 30 percent, so voted; 2000 give
					// 50 percent, so not voted.
					return greyCount/(float)(width*height)*100 < 40;
				}
			}
		}catch(Exception exc) {exc.printStackTrace(); }
		return false; 
	}
	public static void showPlusOneButton(final String url, final ViewGroup view) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing unless init ran and the user is signed in; plusOneShown stays
				// unchanged in that case.
				if(helper==null || !helper.isSignedIn()) return;
		        plusOneButton.setSize(PlusOneButton.SIZE_STANDARD);
		        plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_INLINE);
		        plusOneButton.setOnPlusOneClickListener(plusOneClickListener);
		        plusOneUrl = url;
		        plusOneButton.initialize(plusOneUrl, plusOneClickListener);
				plusOneShown = true;
				// Removing before adding stops repeated calls with the same parent from adding the
				// button twice, since addView throws for a child that already has a parent.
				view.removeViewInLayout(plusOneButton);
				view.addView(plusOneButton);
				// The cast needs view to be a RelativeLayout, whose addView gives the button
				// RelativeLayout params; other layouts throw here.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)plusOneButton.getLayoutParams();
				lp.leftMargin = 0;
				lp.topMargin = 0;
				plusOneButton.setLayoutParams(lp);
			}
		});
	}
	public static void hidePlusOneButton(final ViewGroup view) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(helper==null) return;
				// Guarded by the flag, so hiding twice or before showing is a no-op.
				if(plusOneShown) {
					plusOneShown = false;
					view.removeView(plusOneButton);
				}
			}
		});
	}
	public static void onResume() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plusOneShown && helper!=null && helper.isSignedIn()) {
					// Re-initializing with the stored URL reloads the button's +1 state after the
					// activity returns.
					plusOneButton.initialize(plusOneUrl, plusOneClickListener);
				}
			}
		});
	}
	public static PlusOneButton.OnPlusOneClickListener plusOneClickListener = new PlusOneButton.OnPlusOneClickListener() {
		public final void onPlusOneClick(final Intent intent) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Launches whatever intent the button hands over, with request code 5006;
						// a launch failure is ignored.
						activity.startActivityForResult(intent, 5006);
					} catch(Exception e) {
					}
				}
			});
		}
	};

	
	public static boolean isSignedIn() {
		// These three call the helper directly and throw NullPointerException if init has not run.
		return helper.isSignedIn();
	}
	public static void signIn() {
		helper.signIn();
	}
	public static void signOut() {
		helper.signOut();
	}

	public static void shareOnWall(final String msg, final String url) {
		Log.d("GPlusMgr", "# shareOnWall msg = " + msg);
		// Returns quietly when bit 2 is clear, without calling the listener.
		if((requestedClients & 2)==0) {
			Log.d("GPlusMgr", "No Plus Client");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					PlusShare.Builder builder = new PlusShare.Builder(activity);
					builder.setType("text/plain");
					builder.setText(msg);
					builder.setContentUrl(Uri.parse(url));
					
					Intent shareIntent = builder.getIntent();
					// Results come back with code 5001, which onActivityResult turns into
					// onShareResult(true, ...) when the result is RESULT_OK.
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(shareIntent, 5001);
				} catch (Exception e) {
		            e.printStackTrace();
		            Log.showMsg("Exception: "+e.toString());
				}
			}
		});
	}
	public static void sharePhotoOnWall(final String photoPath, final String msg) {
		Log.d("GPlusMgr", "# sharePhotoOnWall msg = " + msg);
		if((requestedClients & 2)==0) {
			Log.d("GPlusMgr", "No Plus Client");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					PlusShare.Builder builder = new PlusShare.Builder(activity);

					// Set text.
					builder.setText(msg);

					// The file path becomes a content URI, and its MIME type comes from the
					// content resolver for that URI.
					Uri uriImage = BitmapHelper.getImageContentUri(activity, new File(photoPath));
					Log.showMsg("UriImage: "+uriImage);
					String type = activity.getContentResolver().getType(uriImage);
					builder.setType(type);
					builder.setStream(uriImage);

					Intent shareIntent = builder.getIntent();
					// Targets the Google+ app only, so the share fails, and is reported through
					// Log.showMsg, if that app is missing.
					shareIntent.setPackage("com.google.android.apps.plus");
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(shareIntent, 5002);
				} catch (Exception e) {
		            e.printStackTrace();
		            Log.showMsg("Exception: "+e.toString());
				}
			}
		});
   }
	public static void postPhotoDataToWall(final String msg, final Intent data) {
		Log.d("GPlusMgr", "# postPhotoToWall msg = " + msg);
		if((requestedClients & 2)==0) {
			Log.d("GPlusMgr", "No Plus Client");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					PlusShare.Builder builder = new PlusShare.Builder(activity);
					// Set text.
					builder.setText(msg);

					// Takes the URI from an intent such as a picker result; a null intent or null
					// URI throws and only a stack trace is printed.
					Uri uriImage = data.getData();
					Toast.makeText(activity, "UriImage : " + uriImage.toString(), Toast.LENGTH_LONG).show();

					String type = activity.getContentResolver().getType(uriImage);
					builder.setType(type);
					builder.setStream(uriImage);

					Intent shareIntent = builder.getIntent();
					shareIntent.setPackage("com.google.android.apps.plus");
					activity.startActivityForResult(shareIntent, 5002);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static List<Friend> getFriendList() {
		// The first call, or any call while the list is empty, starts loadFriendList and returns
		// null, so callers must handle null and ask again later.
		if(friends==null || friends.size()==0) {
			loadFriendList();
			return null;
		} else {
			return friends;
		}
	}
	public static void loadFriendList() {
		Log.d("GPlusMgr", "# loadFriendList ...");
		if((requestedClients & 2)==0) {
			Log.d("GPlusMgr", "No Plus Client");
			return;
		}
		
	}

	//============== invite request  
	public static void postToFriends(final String title, final String desc, final String url, final String link) {
		Log.d("GPlusMgr", "# inviteFriends msg = " + url);
		if((requestedClients & 2)==0) {
			Log.d("GPlusMgr", "No Plus Client");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
	}

	public static void submitScoreImmediate(String leaderboardId, int score) {
	}
	public static void submitScore(String leaderboardId, int score) {
	}
	public static void showLeadearboard(String leaderboardId) {
	}
	public static void showAllLeaderBoard() {
	}
	
}
