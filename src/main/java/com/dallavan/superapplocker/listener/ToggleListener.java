/*
 * Callback pair reporting that an item id was enabled or disabled.
 */
package com.dallavan.superapplocker.listener;

public interface ToggleListener {
    void onEnabled(int itemId);
    void onDisabled(int itemId);
}
