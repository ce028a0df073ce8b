package com.dallavan.superapplocker;

/**
 * Empty subclass; all behaviour comes from com.a.a.f.a_2.
 */
public final class LockerBase extends com.a.a.f.a_2 {
}
