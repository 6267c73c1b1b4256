/*
 * A thin static layer over Android SharedPreferences. The general methods read and write single
 * string, int and long values in the "AppPrefSave" file, which the ads config uses. The separate
 * files "InstaSave", "FacebookSave" and "GPlusSave" each hold a login session's token, id and
 * names. init must supply a Context before any call, and each write commits at once.
 */
package com.prinotra.android.libapi;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefSave {
	/**
	 * Set once by init and shared by every method; all preference files are opened through it.
	 */
	private static Context context = null;
	// Singleton accessor
	public static PrefSave instance = null;
	
	public static void init (Context cxt) {
    	context = cxt;
    }
	
	public static PrefSave getInstance () { // Singleton Access
		if (instance == null) {
			instance = new PrefSave();
		}
		return instance;
	}
	
	//API Save app prefrences
	private static String prefsFile = "AppPrefSave";
	
	/**
	 * Every get and set in this file uses the prefsFile preferences, opened with MODE_PRIVATE.
	 * Failures, such as init not having run, are caught and the method returns null or 0.
	 */
	public static String getStr (String key) {
		String val = null;
		try{
			val = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getString(key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
	public static void setStr (String key, String val) {
		try{
			SharedPreferences.Editor editor = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit();
			editor.putString(key, val);
			// commit writes synchronously before returning; its boolean result is not checked.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getInt (String key, int defVal) {
		// A failure returns 0 even when defVal differs; only a missing key yields defVal.
		int val = 0;
		try{
			val = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getInt(key, defVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
	public static void setInt (String key, int val) {
		try{
			SharedPreferences.Editor editor = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit();
			editor.putInt(key, val);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static long getLong (String key, long defVal) {
		// As in getInt, a failure gives 0 rather than defVal.
		long val = 0;
		try{
			val = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getLong(key, defVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
	public static void setLong (String key, long val) {
		try{
			SharedPreferences.Editor editor = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit();
			editor.putLong(key, val);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//update value == GetIntValue + 1
	public static int getUpdateInt (String key) {
		int val = 0;
		try{
			SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
			// Read, add one and write back: a missing key becomes 1 and 4 becomes 5, and the new
			// value is returned; a failure returns 0 and stores nothing.
			val = prefs.getInt(key, 0) + 1;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, val);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
	
	//=========Instagram Save=======
	public static SharedPreferences getInstaShared () {
		// This getter has no try, so before init it and the methods that call it outside a try
		// throw instead of returning null.
		return context.getSharedPreferences("InstaSave", Context.MODE_PRIVATE);
	}
	
	public static void saveInstaAccessToken (String token) {
		try {
			SharedPreferences.Editor editor = getInstaShared().edit();
			editor.putString("Insta_Token", token);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns null when no token has been saved.
	 */
	public static String getInstaAccessToken () {
		return getInstaShared().getString("Insta_Token", null);
	}
    
	//Get Insta name
	public static String getInstaName () {
		String name = getInstaShared().getString("Insta_Fullname", null);
		// Falls back to the user name when the full name is missing or empty; returns null when
		// neither was saved.
		if(name==null || name.isEmpty()) {
			name = getInstaShared().getString("Insta_Username", null);
		}
		return name;
	}
		
	//Save InstaSession
	public static void saveInstaSession (String token,
			String userID, String userName, String fullName) {
		try {
			// All four fields go into one commit, so a session is written as a whole.
			SharedPreferences.Editor editor = getInstaShared().edit();
			editor.putString("Insta_Token", token);
			editor.putString("Insta_UserID", userID);
			editor.putString("Insta_Username", userName);
			editor.putString("Insta_Fullname", fullName);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Clear all Insta info
	public static void resetInstaSession () {
		try {
			// Removes only the four session keys; resetInsta below clears every key in
			// "InstaSave".
			SharedPreferences.Editor editor = getInstaShared().edit();
			editor.remove("Insta_Token");
			editor.remove("Insta_UserID");
			editor.remove("Insta_Username");
			editor.remove("Insta_Fullname");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Reset Insta
	public static void resetInsta() {
		// Unlike the other reset methods this one has no try, so an error reaches the caller.
		SharedPreferences.Editor editor = getInstaShared().edit();
		editor.clear();
		editor.commit();
	}
    
    //=========Facebook Save=======
	public static SharedPreferences getFacebookShared () {
		return context.getSharedPreferences("FacebookSave", Context.MODE_PRIVATE);
	}
	
	//Get Facebook name
	public static String getFacebookName () {
		// Same fallback as getInstaName, from "Facebook_Fullname" to "Facebook_Username".
		String name = getFacebookShared().getString("Facebook_Fullname", null);
		if(name==null || name.isEmpty()) {
			name = getFacebookShared().getString("Facebook_Username", null);
		}
		return name;
	}
	
	//Get Facebook UserID
	public static String getFacebookUserID () {
		// Returns an empty string, not null, when no user id has been saved.
		return getFacebookShared().getString("Facebook_UserID", "");
	}
		
	//Save Facebook Session
	public static void saveFacebookSession (String userID, String userName, String fullName) {
		try {
			// Unlike the "InstaSave" session, no token is stored here, only the id and names.
			SharedPreferences.Editor editor = getFacebookShared().edit();
			editor.putString("Facebook_UserID", userID);
			editor.putString("Facebook_Username", userName);
			editor.putString("Facebook_Fullname", fullName);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Clear all Facebook info
	public static void resetFacebookSession () {
		try {
			// Leaves any other keys in "FacebookSave"; resetFacebook clears them all.
			SharedPreferences.Editor editor = getFacebookShared().edit();
			editor.remove("Facebook_UserID");
			editor.remove("Facebook_Username");
			editor.remove("Facebook_Fullname");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Reset Facebook
	public static void resetFacebook() {
		try {
			SharedPreferences.Editor editor = getFacebookShared().edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	//=========GPlus Save=======
	public static SharedPreferences getGPlusShared () {
		return context.getSharedPreferences("GPlusSave", Context.MODE_PRIVATE);
	}
	
	//Get GPlus name
	public static String getGPlusName () {
		// Same name fallback, applied to the "GPlusSave" store.
		String name = getGPlusShared().getString("GPlus_Fullname", null);
		if(name==null || name.isEmpty()) {
			name = getGPlusShared().getString("GPlus_Username", null);
		}
		return name;
	}
		
	//Save GPlus Session
	public static void saveGPlusSession (String userID, String userName, String fullName) {
		try {
			// Same three fields as the "FacebookSave" session, in one commit.
			SharedPreferences.Editor editor = getGPlusShared().edit();
			editor.putString("GPlus_UserID", userID);
			editor.putString("GPlus_Username", userName);
			editor.putString("GPlus_Fullname", fullName);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Clear all GPlus info
	public static void resetGPlusSession () {
		try {
			// Removes only the three session keys; resetGPlus clears the whole file.
			SharedPreferences.Editor editor = getGPlusShared().edit();
			editor.remove("GPlus_UserID");
			editor.remove("GPlus_Username");
			editor.remove("GPlus_Fullname");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Reset GPlus
	public static void resetGPlus() {
		try {
			SharedPreferences.Editor editor = getGPlusShared().edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
