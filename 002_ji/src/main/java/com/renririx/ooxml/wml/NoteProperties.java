package com.renririx.ooxml.wml;

/**
 * Settings shared by footnote-style notes. Every field starts at -1, meaning unset, so a caller
 * can fall back to a wider scope.
 */
public class NoteProperties {

	public static final int NOTE_NUM_FMT_DECIMAL=1;
	public static final int NOTE_RESTART_CONTINUES=1;
	public static final int NOTE_RESTART_PAGE=2;
	public static final int NOTE_RESTART_SECTION=3;
	public static final int NOTE_POS_PAGE_BOTTOM=1;
	public static final int NOTE_POS_BENEATH_TXT=2;
	public static final int NOTE_POS_DOC_END=3;
	public static final int NOTE_POS_SEC_END=4;

	/**
	 * Fixed sizes for the separator line drawn above notes.
	 */
	public static final float NOTE_LINE_HEIGHT=3.5f;
	public static final float NOTE_LINE_MARGIN=5.8f;
	public static final float NOTE_LINE_WIDTH=143.5f;

	//Numbering format of the note
	protected int numFormat;

	//Location at which numbering is restarted
	protected int restartLocation;

	//Starting number of first note in document or section
	protected int startNum;

	//Position of the note on the page
	protected int pos;

	public NoteProperties()
	{
		this.numFormat=-1;
		this.restartLocation=-1;
		this.startNum=-1;
		this.pos=-1;

	}

	/**
	 * This method returns numFormat
	 * @return
	 */
	public int getNumFormat()
	{
		return this.numFormat;
	}

	/**
	 * This method returns restartLocation 
	 * @return
	 */
	public int getRestartLocation()
	{
		return this.restartLocation;
	}

	/**
	 * This method returns startNum 
	 * @return
	 */
	public int getStartNum()
	{
		return this.startNum;
	}

	/**
	 * This method get position
	 * @return
	 */
	public int getPosition()
	{
		return this.pos;
	}

	/**
	 * This method sets numFormat
	 * @param numFormat
	 */
	public void setNumFormat(int numFormat)
	{
		this.numFormat=numFormat;
	}

	/**
	 * 
	 * @param restartLoc
	 */
	public void setRestartLocation(int restartLoc)
	{
		this.restartLocation=restartLoc;
	}

	/**
	 * 
	 * @param startNum
	 */
	public void setStartNum(int startNum)
	{
		this.startNum=startNum;
	}

	/**
	 * 
	 * @param pos
	 */
	public void setPosition(int pos)
	{
		this.pos=pos;
	}

}
