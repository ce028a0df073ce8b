// Stand-in for the maker's native (exit) ad listener: onExit() is called when the exit ad is done.
package com.dallavan.core;

public interface NativeAdListener {
    void onExit();
}
