// Stand-in for Google Play services' connection result, not the real library: the GoogleApiClient
// stand-in hands one to a failed connect()'s listener, which reads nothing from it.
package com.google.android.gms.common;

public final class ConnectionResult {
}
