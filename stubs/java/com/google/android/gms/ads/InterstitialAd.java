// Stand-in for Google Mobile Ads' InterstitialAd: loadAd marks it loaded at once, and show
// displays nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String unitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
