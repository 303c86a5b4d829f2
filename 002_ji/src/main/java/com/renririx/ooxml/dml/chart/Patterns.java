/*
 * Builds a shared static table of four default style lists, keyed 1 to 4, with six DataPointStyle
 * entries each. Callers check isEmpty, call fillPatterns once, and then fetch a list by key with
 * getDataPointsStyle. Keys 1 and 4 hold black "dk1" styles that differ only in their first number.
 * Key 2 holds the six accent colours with both numbers zero, and key 3 holds the same accents with
 * 50 and 2.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.util.datatypes.MultiMap;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Holds the standard patterns that are used to render chart objects
 * 
 */

public class Patterns {
	
	/**
	 * Stays null until fillPatterns runs, and isEmpty reports exactly that state.
	 */
	private static MultiMap fixedPatterns = null;
	
	/**
	 * Each call replaces any earlier table with a new map, so a second call rebuilds the same
	 * contents.
	 */
	public static void fillPatterns() {
		fixedPatterns = new MultiMap();
		ArrayList<DataPointStyle> sd0 = new ArrayList<DataPointStyle>();
		sd0.add(new DataPointStyle(88.5, 1, "dk1", Color.BLACK));
		sd0.add(new DataPointStyle(55, 1, "dk1", Color.BLACK));
		sd0.add(new DataPointStyle(78, 1, "dk1", Color.BLACK));
		sd0.add(new DataPointStyle(92.5, 1, "dk1", Color.BLACK));
		sd0.add(new DataPointStyle(70, 1, "dk1", Color.BLACK));
		sd0.add(new DataPointStyle(30, 1, "dk1", Color.BLACK));
		// Keys start at 1, so sd0 is stored under 1 and sd3 under 4.
		fixedPatterns.put(new Integer(1), sd0);
		
		ArrayList<DataPointStyle> sd1 = new ArrayList<DataPointStyle>();
		sd1.add(new DataPointStyle(0, 0, "accent1", new Color(79, 129, 189)));
		sd1.add(new DataPointStyle(0, 0, "accent2", new Color(192, 80, 77)));
		sd1.add(new DataPointStyle(0, 0, "accent3", new Color(155, 187, 89)));
		sd1.add(new DataPointStyle(0, 0, "accent4", new Color(128, 100, 162)));
		sd1.add(new DataPointStyle(0, 0, "accent5", new Color(75, 172, 198)));
		sd1.add(new DataPointStyle(0, 0, "accent6", new Color(247, 150, 70)));
		fixedPatterns.put(new Integer(2), sd1);
		
		ArrayList<DataPointStyle> sd2 = new ArrayList<DataPointStyle>();
		sd2.add(new DataPointStyle(50, 2, "accent1", new Color(79, 129, 189)));
		sd2.add(new DataPointStyle(50, 2, "accent2", new Color(192, 80, 77)));
		sd2.add(new DataPointStyle(50, 2, "accent3", new Color(155, 187, 89)));
		sd2.add(new DataPointStyle(50, 2, "accent4", new Color(128, 100, 162)));
		sd2.add(new DataPointStyle(50, 2, "accent5", new Color(75, 172, 198)));
		sd2.add(new DataPointStyle(50, 2, "accent6", new Color(247, 150, 70)));
		fixedPatterns.put(new Integer(3), sd2);

		ArrayList<DataPointStyle> sd3 = new ArrayList<DataPointStyle>();
		sd3.add(new DataPointStyle(5, 1, "dk1", Color.BLACK));
		sd3.add(new DataPointStyle(55, 1, "dk1", Color.BLACK));
		sd3.add(new DataPointStyle(78, 1, "dk1", Color.BLACK));
		sd3.add(new DataPointStyle(15, 1, "dk1", Color.BLACK));
		sd3.add(new DataPointStyle(70, 1, "dk1", Color.BLACK));
		sd3.add(new DataPointStyle(30, 1, "dk1", Color.BLACK));
		fixedPatterns.put(new Integer(4), sd3);
	}
	
	/**
	 * The result is cast without a check. If fillPatterns has not run yet, the field is null and
	 * this call throws NullPointerException.
	 */
	public static ArrayList<DataPointStyle> getDataPointsStyle(Integer serie) {
		return (ArrayList<DataPointStyle>) fixedPatterns.get(serie);
	}
	
	/**
	 * Tests only whether fillPatterns has run, not whether the map holds anything.
	 */
	public static boolean isEmpty() {
		return fixedPatterns == null;
	}
	
}
