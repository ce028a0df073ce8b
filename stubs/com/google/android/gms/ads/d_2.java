// Stand-in for the Google ads SDK AdSize under its obfuscated name d_2: only the banner
// constant c. No ad is loaded.
package com.google.android.gms.ads;

public class d_2 extends AdSize {
    public static final d_2 c = new d_2();
}
