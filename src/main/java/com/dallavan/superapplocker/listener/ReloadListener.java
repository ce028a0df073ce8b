/*
 * Parameterless callback; SecurityRisksActivity responds by recounting issues and refreshing rows.
 */
package com.dallavan.superapplocker.listener;

public interface ReloadListener {
    void onReload();
}
