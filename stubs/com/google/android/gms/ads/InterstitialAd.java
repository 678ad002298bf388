// Stand-in for the Google Mobile Ads interstitial: never loaded, so never shown.
package com.google.android.gms.ads;

public class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
