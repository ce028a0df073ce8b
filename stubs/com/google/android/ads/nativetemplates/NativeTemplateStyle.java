// Stand-in for the Google native template style and its builder: it holds nothing, as no ad is
// loaded.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    public static class Builder {
        public Builder f(int colorRes) {
            return this;
        }

        public Builder b(int colorRes) {
            return this;
        }

        public Builder c(int colorRes) {
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
