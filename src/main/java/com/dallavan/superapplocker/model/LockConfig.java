/*
 * Mutable holder of three integer settings, mode, timeout and strength, and an enabled flag.
 */
package com.dallavan.superapplocker.model;

public class LockConfig {
    private int mode;
    private int timeout;
    private boolean enabled;
    private int strength;

    /**
     * The constructor does not take enabled, so every new config starts disabled until
     * setEnabled(true) is called. None of the setters checks ranges; any int is stored as given.
     */
    public LockConfig(int mode, int timeout, int strength) {
        this.mode = mode;
        this.timeout = timeout;
        this.strength = strength;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStrength() {
        return this.strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
