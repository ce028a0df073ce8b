// Stand-in for the Google ads SDK AdRequest and its Builder. It carries nothing; no ad is loaded.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
