// Stand-in for Google Mobile Ads' AdRequest: a plain placeholder so the app's ad code runs; it
// requests nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
