/*
 * Parameterless change notice; SecurityRisksActivity handles it exactly like a reload.
 */
package com.dallavan.superapplocker.listener;

public interface DataChangeListener {
    void onDataChanged();
}
