/*
 * Per-slot grid data for PptTable: the cell's shape, or null for a merge placeholder, its
 * horizontal and vertical spans and its merge mode, each -1 while unset.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;

public class PptTableCellInfo {
		public static int VERTICAL_ROW_MERGzING_TYPE_NONE = -1;
		public static int VERTICAL_ROW_MERGEING_TYPE_RESTART = 1;
		public static int VERTICAL_ROW_MERGEING_TYPE_CONTINUE = 2;
		
		
		
		protected ShapeContainer shapeContainer;
		protected int grid_h_span_val = -1;
		protected int grid_v_span_val = -1;
		protected int v_merge_val = -1;
		
}
