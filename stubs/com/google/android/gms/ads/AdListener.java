// Stand-in for the Google ads SDK AdListener: onAdLoaded() loaded, onAdFailedToLoad(int) failed.
// No ad is ever loaded here.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
