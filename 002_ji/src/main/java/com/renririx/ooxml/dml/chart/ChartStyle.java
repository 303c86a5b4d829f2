/*
 * Looks up chart style numbers in two static tables: one gives an integer pattern number, the
 * other a theme color name. Both tables start null and are filled only by fillFixedStyles and
 * fillDynamicStyles. Those calls must come before getPatternNumber or getThemeName, which
 * otherwise call containsKey on a null map. isEmpty lets callers check whether a table has been
 * filled. The state is shared across the class, and each fill call replaces the whole table.
 */
package com.renririx.ooxml.dml.chart;

import java.util.HashMap;

/**
 * Distribute fixed and dynamic style
 * 
 * 
 */
public class ChartStyle {
	/**
	 * Keys are style numbers and values are pattern numbers; null until fillFixedStyles runs.
	 */
	private static HashMap<Integer, Integer> fixedStyles = null;
	/**
	 * Keys are style numbers, and each run of six keys maps to accent1 through accent6 in order,
	 * so 3 and 11 both give "accent1"; null until fillDynamicStyles runs.
	 */
	private static HashMap<Integer, String> dynamicStyles = null;
	
	public static final int Fixed = 0;
	public static final int Dynamic = 1;
	
	/**
	 * Builds a fresh table on each call and drops any earlier one. Keys come in pairs spaced eight
	 * apart: 1, 2, 9, 10, and so on up to 41, 42.
	 */
	public static void fillFixedStyles() {
		fixedStyles = new HashMap<Integer, Integer>();
		fixedStyles.put(new Integer(1),  new Integer(1));
		fixedStyles.put(new Integer(2),  new Integer(2));
		fixedStyles.put(new Integer(9),  new Integer(1));
		fixedStyles.put(new Integer(10), new Integer(2));
		fixedStyles.put(new Integer(17), new Integer(1));
		fixedStyles.put(new Integer(18), new Integer(2));
		fixedStyles.put(new Integer(25), new Integer(1));
		fixedStyles.put(new Integer(26), new Integer(2));
		fixedStyles.put(new Integer(33), new Integer(1));
		fixedStyles.put(new Integer(34), new Integer(2));
		fixedStyles.put(new Integer(41), new Integer(4));
		fixedStyles.put(new Integer(42), new Integer(2));
	}
	public static void fillDynamicStyles() {
		dynamicStyles = new HashMap<Integer, String>();
		dynamicStyles.put(new Integer(3),  "accent1");
		dynamicStyles.put(new Integer(4),  "accent2");
		dynamicStyles.put(new Integer(5),  "accent3");
		dynamicStyles.put(new Integer(6),  "accent4");
		dynamicStyles.put(new Integer(7),  "accent5");
		dynamicStyles.put(new Integer(8),  "accent6");
		dynamicStyles.put(new Integer(11), "accent1");
		dynamicStyles.put(new Integer(12), "accent2");
		dynamicStyles.put(new Integer(13), "accent3");
		dynamicStyles.put(new Integer(14), "accent4");
		dynamicStyles.put(new Integer(15), "accent5");
		dynamicStyles.put(new Integer(16), "accent6");
		dynamicStyles.put(new Integer(19), "accent1");
		dynamicStyles.put(new Integer(20), "accent2");
		dynamicStyles.put(new Integer(21), "accent3");
		dynamicStyles.put(new Integer(22), "accent4");
		dynamicStyles.put(new Integer(23), "accent5");
		dynamicStyles.put(new Integer(24), "accent6");
		dynamicStyles.put(new Integer(27), "accent1");
		dynamicStyles.put(new Integer(28), "accent2");
		dynamicStyles.put(new Integer(29), "accent3");
		dynamicStyles.put(new Integer(30), "accent4");
		dynamicStyles.put(new Integer(31), "accent5");
		dynamicStyles.put(new Integer(32), "accent6");
		dynamicStyles.put(new Integer(35), "accent1");
		dynamicStyles.put(new Integer(36), "accent2");
		dynamicStyles.put(new Integer(37), "accent3");
		dynamicStyles.put(new Integer(38), "accent4");
		dynamicStyles.put(new Integer(39), "accent5");
		dynamicStyles.put(new Integer(40), "accent6");
		dynamicStyles.put(new Integer(43), "accent1");
		dynamicStyles.put(new Integer(44), "accent2");
		dynamicStyles.put(new Integer(45), "accent3");
		dynamicStyles.put(new Integer(46), "accent4");
		dynamicStyles.put(new Integer(47), "accent5");
		dynamicStyles.put(new Integer(48), "accent6");
	}
	
	/**
	 * Returns -1 for a style number with no fixed entry, so 3 gives -1 while 41 gives 4.
	 */
	public static Integer getPatternNumber(Integer styleNumber) {
		if(fixedStyles.containsKey(styleNumber)) {
			return fixedStyles.get(styleNumber);
		} else {
			return new Integer(-1);
		}
	}
	/**
	 * Returns an empty string, not null, for a style number with no dynamic entry, so 9 gives "".
	 */
	public static String getThemeName(Integer styleNumber) {
		if(dynamicStyles.containsKey(styleNumber)) {
			return dynamicStyles.get(styleNumber);
		} else {
			return "";
		}
	}
	
	/**
	 * Any type other than Dynamic checks the fixed table, not just Fixed.
	 */
	public static boolean isEmpty(int type) {
		if(type == Dynamic)
			return dynamicStyles == null;
		else
			return fixedStyles == null;
	}
	

}
