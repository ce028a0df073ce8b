// Stand-in for the Google ads SDK AdSize: only the banner constant BANNER. No ad is loaded.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
