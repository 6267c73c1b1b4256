// Stand-in for Google Play services' connection result, not the real library: only the code the
// GoogleApiClient stand-in reports a failed connect() with.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return statusCode;
	}
}
