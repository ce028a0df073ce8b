package com.dallavan.superapplocker;

/**
 * Empty subclass; all behaviour comes from com.bumptech.glide.module.AppGlideModule.
 */
public final class LockerBase extends com.bumptech.glide.module.AppGlideModule {
}
