/*
 * Holds the placeholder identity of a slide shape, read from the OEPlaceHolderAtom child of its
 * drawing ClientData: the placement value, position and size.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientData;
import com.renririx.ooxml.filters.office2003.ppt.OEPlaceHolderAtom;

public class PptPlaceholder {
	/**
	 * The PT_ constants name the placement values, 0 through 26, that phType can hold.
	 */
	public static final int PT_None = 0;
	public static final int PT_MasterTitle = 1;
	public static final int PT_MasterBody = 2;
	public static final int PT_MasterCenterTitle = 3;
	public static final int PT_MasterSubTitle = 4;
	public static final int PT_MasterNotesSlideImage = 5;
	public static final int PT_MasterNotesBody = 6;
	public static final int PT_MasterDate = 7;
	public static final int PT_MasterSlideNumber = 8;
	public static final int PT_MasterFooter = 9;
	public static final int PT_MasterHeader = 10;
	public static final int PT_NotesSlideImage = 11;
	public static final int PT_NotesBody = 12;
	public static final int PT_Title = 13;
	public static final int PT_Body = 14;
	public static final int PT_CenterTitle = 15;
	public static final int PT_SubTitle = 16;
	public static final int PT_VerticalTitle = 17;
	public static final int PT_VerticalBody = 18;
	public static final int PT_Object = 19;
	public static final int PT_Graph = 20;
	public static final int PT_Table = 21;
	public static final int PT_ClipArt = 22;
	public static final int PT_OrgChart = 23;
	public static final int PT_Media = 24;
	public static final int PT_VerticalObject = 25;
	public static final int PT_Picture = 26;
	
	/**
	 * These defaults stay in place when there is no ClientData or no placeholder atom under it, so
	 * phId -1 and phType 0 (PT_None) mean "not a placeholder".
	 */
	protected int phId = -1;
	protected int phType = 0;
	protected int phSize;
	public int getPhId() {
		return phId;
	}
	public int getPhType() {
		return phType;
	}
	public int getPhSize() {
		return phSize;
	}
	/**
	 * The context argument is not read; only the first OEPlaceHolderAtom child is used, and any
	 * later ones are ignored.
	 */
	public PptPlaceholder(ClientData clientData, PptContext context) {
		if(clientData == null) return;
		OEPlaceHolderAtom ph = clientData.FirstChildWithType(OEPlaceHolderAtom.class);
		if(ph == null) return;
		phType = ph.PlacementId;
		phId = ph.Position;
		phSize = ph.PlaceholderSize;
	}
}
