/*
 * Holds one search hit: its page, rectangles, matched text and coordinate settings, plus an id
 * drawn from a static counter.
 */
package ji.util;

import java.util.List;

import ji.res.jiMsg;
import valritor.res.jiMsgConstants;

public class jiFindResultItem {

	public static final int COORDINATE_TYPE_TOPLEFT = 0;
	public static final int COORDINATE_TYPE_BOTTOMLEFT = 1;

	public int page = 0;
	public List rects;
	public long id = -1;

	private String text = null;
	public int coordinateType = -1;
	public double coordinateResolution = 0;
	public boolean hasAnnotationBeenGenerated = false;

	/**
	 * The current Coordinate System for this result item
	 */
	public int COORDINATE_TYPE = -1;

	public jiFindResultItem(int page, List rects, String text,
			int coordinateType, double resolution) {
		this.page = page;
		this.rects = rects;
		this.text = text;
		this.coordinateType = coordinateType;
		this.coordinateResolution = resolution;
		// The counter starts at 0, so the first item gets id 0, the next 1, and so on across all
		// instances.
		id = idCount++;
	}

	/**
	 * The page number, as a string, and the stored text are passed as arguments to the message
	 * resource lookup.
	 */
	public final String getResultDisplayText(String string) {
		return jiMsg.strRes(jiMsgConstants.searchResultText, string, new Object[] {
				page + "", text });
	}

	private static long idCount = 0;
}
