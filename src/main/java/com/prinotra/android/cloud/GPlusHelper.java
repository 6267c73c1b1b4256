package com.prinotra.android.cloud;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.prinotra.android.libapi.PrefSave;

/**
 * Google+ sign-in for GPlusMgr: holds the API client, signs in and out, and tells its listener how
 * each sign-in ended (on the UI thread).
 */
public class GPlusHelper {

	public static interface ConnectionListener {
		public void onSignInFailed();
		public void onSignInSucceeded();
	}

	private GoogleApiClient client = null;
	private ConnectionListener listener = null;
	// Set while onStart restores an earlier session: its end is not reported
	private boolean silent = false;

	public GPlusHelper(Activity activity, int requestedClients) {
		// requestedClients picks the Google APIs (bit 2 = Plus); GPlusMgr checks that bit itself
		// before each Plus call, and the client here serves Plus alone.
		client = new GoogleApiClient.Builder(activity.getApplicationContext())
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					public void onConnected(Bundle connectionHint) {
						if(!silent && listener!=null) listener.onSignInSucceeded();
						silent = false;
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					public void onConnectionFailed(ConnectionResult result) {
						if(!silent && listener!=null) listener.onSignInFailed();
						silent = false;
					}
				})
				.build();
	}

	public void setListener(ConnectionListener listenerIn) {
		listener = listenerIn;
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public boolean isSignedIn() {
		return client.isConnected();
	}

	public void signIn() {
		silent = false;
		client.connect();
	}

	public void signOut() {
		client.disconnect();
		PrefSave.resetGPlusSession();
	}

	// Signs in again, without a report, a user who signed in before and has not signed out
	public void onStart(Activity activity) {
		if(!client.isConnected() && PrefSave.getGPlusName()!=null) {
			silent = true;
			client.connect();
		}
	}

	// The client holds no connection to free, so the session stays while the app is in the back
	public void onStop() {
	}

	// Sign-in needs no other activity here, so no result belongs to the helper
	public void onActivityResult(int requestCode, int responseCode) {
	}
}
