// Stand-in for Google Play services' API client, not the real library: it signs in with the first
// Google account on the device (AccountManager, type "com.google") and fails when there is none.
// It talks to no server. Only what cloud.GPlusHelper and the Plus stand-in call is here.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {
	// Called on the main thread when a connect() ends
	public interface ConnectionCallbacks {
		void onConnected();
		void onConnectionFailed();
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private Account account = null;

	public GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		account = accounts.length > 0 ? accounts[0] : null;
		final boolean ok = account != null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ok) callbacks.onConnected();
				else callbacks.onConnectionFailed();
			}
		});
	}

	public void disconnect() {
		account = null;
	}

	public boolean isConnected() {
		return account != null;
	}

	public String getAccountName() {
		return account == null ? null : account.name;
	}
}
