// Stand-in for the Google ads SDK AdListener (obfuscated name a_2): a() loaded, a(int) failed.
// No ad is ever loaded here.
package com.google.android.gms.ads;

public class a_2 {
    public void a() {
    }

    public void a(int errorCode) {
    }
}
