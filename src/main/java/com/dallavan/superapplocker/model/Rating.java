/*
 * Plain pair of a text label and a float score.
 */
package com.dallavan.superapplocker.model;

public class Rating {
    public String label;
    public float score;
}
