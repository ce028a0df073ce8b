/*
 * Callback that delivers a current and a previous index together.
 */
package com.dallavan.superapplocker.listener;

public interface DualIndexListener {
    void onIndexPair(int currentIndex, int previousIndex);
}
