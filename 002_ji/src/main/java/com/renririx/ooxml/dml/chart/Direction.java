/*
 * Maps a bar direction string to the matching constant, "col" or "bar", compared case-sensitively;
 * any other value, null included, gives null.
 */
package com.renririx.ooxml.dml.chart;

/**
 * Direction of a bar chart
 * 
 */
public class Direction {

    public static final String COLUMN_DIRECTION = "col";
    public static final String BAR_DIRECTION = "bar";

    public static String getDirection(String s) {

        if (COLUMN_DIRECTION.equals(s))
            return COLUMN_DIRECTION;
        else if (BAR_DIRECTION.equals(s)) {
            return BAR_DIRECTION;
        } else {
            return null;
        }
    }

}
