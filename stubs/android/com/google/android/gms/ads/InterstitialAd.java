// Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not rebuilt): it never loads an
// ad, so there is never one to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        // Always false here; the library's is true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
