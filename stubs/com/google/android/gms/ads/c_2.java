// Stand-in for the Google ads SDK AdRequest (obfuscated name c_2) and its builder c_2.a_2. It
// carries nothing; no ad is loaded.
package com.google.android.gms.ads;

public class c_2 {
    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
