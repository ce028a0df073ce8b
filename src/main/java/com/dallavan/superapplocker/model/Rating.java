/*
 * Plain pair of a size unit and the size as a float in that unit.
 */
package com.dallavan.superapplocker.model;

public class Rating {
    public String unit;
    public float value;
}
