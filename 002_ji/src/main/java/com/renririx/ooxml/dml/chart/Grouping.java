/*
 * Maps a grouping string to one of four constants by an exact, case-sensitive match and returns
 * null for any other text.
 */
package com.renririx.ooxml.dml.chart;

/**
 * Grouping of a chart
 * 
 */
public class Grouping {

	public static final String Stacked_Grouping = "stacked";
	public static final String Percent_Stacked_Grouping = "percentstacked";
	public static final String Clustered_Grouping = "clustered";
	public static final String Standard_Grouping = "standard";

	public static String getGrouping(String s) {
		// A null argument throws a NullPointerException, because equals is called on it. LineChart
		// lowercases first, so "percentStacked" matches.
		if (s.equals(Stacked_Grouping))
			return Stacked_Grouping;
		else if (s.equals(Percent_Stacked_Grouping))
			return Percent_Stacked_Grouping;
		else if (s.equals(Clustered_Grouping))
			return Clustered_Grouping;
		else if (s.equals(Standard_Grouping))
			return Standard_Grouping;
		return null;
	}

}
