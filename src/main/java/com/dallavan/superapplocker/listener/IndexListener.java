/*
 * Callback that receives a single selected index from its caller.
 */
package com.dallavan.superapplocker.listener;

public interface IndexListener {
    void onIndexSelected(int selectedIndex);
}
