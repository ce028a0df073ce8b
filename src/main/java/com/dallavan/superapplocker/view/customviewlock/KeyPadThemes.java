/*
 * Loads a shape from a vector drawable resource by reading its XML directly, keeping the viewport
 * size and the path data, and turning that data into an android Path. ICON_RES_IDS lists the
 * selectable shapes. Callers pick one by index and pass the id to load, which returns a
 * KeyPadTheme. The theme's path is in viewport units, so drawing code scales it from viewportWidth
 * by viewportHeight to its own bounds.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Path;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.PathParser;

import applock.cleaner.application.lock.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KeyPadThemes {
    /**
     * Shape drawables, in order. PatternPhotoView indexes this array with the stored mask type, so
     * position in the array is what a stored index means.
     */
    public static int[] ICON_RES_IDS = {
            R.drawable.ic_circle_24dp,
            R.drawable.shape_svg_2,
            R.drawable.shape_svg_3,
            R.drawable.shape_svg_4,
            R.drawable.shape_svg_8,
            R.drawable.shape_svg_9,
            R.drawable.shape_svg_10,
            R.drawable.shape_svg_11,
            R.drawable.shape_svg_13,
            R.drawable.shape_svg_14,
            R.drawable.shape_svg_15,
            R.drawable.shape_svg_16,
            R.drawable.shape_svg_17,
            R.drawable.shape_svg_18,
            R.drawable.shape_svg_19,
            R.drawable.shape_svg_24,
            R.drawable.shape_svg_25
    };
    public static int selectedIndex = 0;
    /**
     * Parsed shape: a path in viewport coordinates, the raw pathData it came from, and the
     * viewport size needed to scale it.
     */
    public static class KeyPadTheme {
        public Path path;
        public String pathData;
        public float viewportWidth;
        public float viewportHeight;

        private KeyPadTheme() {
        }

        private KeyPadTheme(String pathData, float viewportWidth, float viewportHeight) {
            this.pathData = pathData;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
        }
    }

    private static final String VECTOR_TAG = "vector";
    private static final String PATH_TAG = "path";

    /**
     * Walks the resource's XML events from the root element to the root's end tag, reading
     * viewport attributes from vector and pathData from path, then builds the Path once at the
     * end.
     */
    public static KeyPadTheme load(Resources res, @DrawableRes int id)
            throws XmlPullParserException, IOException {

        XmlResourceParser parser = res.getXml(id);
        int type;
        // skip ahead to the root element
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT)   ;
        KeyPadTheme theme = new KeyPadTheme();
        int eventType = parser.getEventType();
        // Only the root's END_TAG sits at a depth below outerDepth, so the loop stops there. For
        // example, a root at depth 1 gives outerDepth 2, and a path end tag at depth 2 keeps the
        // loop going.
        final int outerDepth = parser.getDepth() + 1;

        // The namespace of the root's first attribute is reused for every lookup, so the root must
        // carry at least one attribute in the same namespace as viewportWidth, viewportHeight and
        // pathData.
        String ns = parser.getAttributeNamespace(0);

        while (eventType != XmlPullParser.END_DOCUMENT
                && (parser.getDepth() >= outerDepth || eventType != XmlPullParser.END_TAG)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case VECTOR_TAG:
                        // A missing viewport attribute yields -1 rather than an exception.
                        theme.viewportWidth = parser.getAttributeFloatValue(ns, "viewportWidth", -1);
                        theme.viewportHeight = parser.getAttributeFloatValue(ns, "viewportHeight", -1);
                        break;
                    case PATH_TAG:
                        // Each path element overwrites the previous value, so with several paths
                        // only the last one's data is kept.
                        theme.pathData = parser.getAttributeValue(ns, "pathData");
                        break;
                }
            }
            eventType = parser.next();
        }
        theme.path = PathParser.createPathFromPathData(theme.pathData);
        return theme;
    }
}
