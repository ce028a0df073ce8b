/*
 * Lazily created process-wide holder for one IndexListener. Setting a listener replaces the
 * previous one, and getListener returns null until one is set.
 */
package com.dallavan.superapplocker.listener;

public class ListenerHolder {
    private IndexListener listener;

    private ListenerHolder() {
    }

    private static ListenerHolder instance;

    public static ListenerHolder getInstance() {
        if (instance == null) {
            instance = new ListenerHolder();
        }
        return instance;
    }

    public void setListener(IndexListener listener) {
        this.listener = listener;
    }

    public IndexListener getListener() {
        return listener;
    }
}
