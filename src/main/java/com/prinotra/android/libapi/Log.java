package com.prinotra.android.libapi;

public class Log {
	private static String appTag = "PhotoME";

	public static void d (String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void d (Throwable ex) {
		android.util.Log.d(appTag, String.valueOf(ex), ex);
	}

	//Debug message for the developer, written to the log
	public static void showMsg (String msg) {
		android.util.Log.i(appTag, String.valueOf(msg));
	}
}
