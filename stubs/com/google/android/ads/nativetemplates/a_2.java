// Stand-in: obfuscated name of NativeTemplateStyle, whose builder is called a_2.a_3. It holds
// nothing, as no ad is loaded.
package com.google.android.ads.nativetemplates;

public class a_2 {
    public static class a_3 extends NativeTemplateStyle.Builder {
    }
}
