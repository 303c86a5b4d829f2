/*
 * Static helpers that read one value from drawing shape options and turn numeric line and fill
 * codes into VML style names or grouped fill codes.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;

public class OfficeUtil {

	/**
	 * Returns -1 when the options, their map or the entry is missing, so callers cannot tell an
	 * absent option from one stored as -1.
	 */
	public static int getOptionValue(int option, ShapeOptions options)
	{
		if (options==null||options.OptionsByID==null)
			return -1;
		OptionEntry entry = options.OptionsByID.get(Integer.valueOf(option));
		if (entry==null)
			return -1;
		return (int)entry.op;
	}
	
	/**
	 * Codes 0, negative and unknown values all give "narrow".
	 */
	public static String getArrowWidth(int width)
	{
		switch (width) {
		default:
			return "narrow";
		case 1:
			return "medium";
		case 2:
			return "wide";
		}
	}
	
	public static String getArrowLength(int length)
	{
		switch (length) {
		default:
			return "short";
		case 1:
			return "medium";
		case 2:
			return "long";
		}
	}
	
	/**
	 * Any code outside 1 to 5, including 0, gives "none".
	 */
	public static String getArrowStyle(int type)
	{
		switch (type) {
		default:
			return "none";
		case 2:
			return "classic";
		case 1:
			return "block";
		case 5:
			return "open";
		case 3:
			return "diamond";
		case 4:
			return "oval";
		}
	}
	
	/**
	 * The long is cast to int first, and codes outside 0 to 10 return an empty string rather than
	 * a style name.
	 */
	public static String getDashStyle(long dash)
	{
		switch ((int)dash) {
		case 0:
			return "solid";
		case 6:
			return "dash";
		case 5:
			return "dot";
		case 8:
			return "dashdot";
		case 10:
			return "longdashdotdot";
		case 2:
			return "shortdot";
		case 1:
			return "shortdash";
		case 7:
			return "longdash";
		case 3:
			return "shortdashdot";
		case 9:
			return "longdashdot";
		case 4:
			return "shortdashdotdot";
		default:
		}
		return "";
	}
	
	/**
	 * Folds the input codes into groups: for example, 2 gives 1, 7 gives 4, 6 gives 5, and unknown
	 * codes give 0.
	 */
	public static int getFillType(int type)
	{
		switch (type) {
		case 0:
			return 0;
		case 1:
		case 2:
			return 1;
		case 3:
			return 3;
		case 4:
		case 7:
			return 4;
		case 5:
		case 6:
			return 5;
		default:
			return 0;
		}
	}
}
