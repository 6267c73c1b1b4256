// Stand-in for Google Play services' API client, not the real library: it signs in with the first
// Google account on the device (AccountManager, type "com.google") and fails when there is none.
// It talks to no server. Only what cloud.GPlusHelper and the Plus stand-in call is here.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	// Called on the main thread when a connect() succeeds; the stand-in gives no hint
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	// Called on the main thread when a connect() fails
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private ConnectionCallbacks callbacks = null;
		private OnConnectionFailedListener failedListener = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks = listener;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks, failedListener);
		}
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private Account account = null;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		account = accounts.length > 0 ? accounts[0] : null;
		final boolean ok = account != null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ok && callbacks != null) callbacks.onConnected(null);
				else if (!ok && failedListener != null) failedListener.onConnectionFailed(new ConnectionResult());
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
