// Stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt): the stand-in never loads an ad, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
