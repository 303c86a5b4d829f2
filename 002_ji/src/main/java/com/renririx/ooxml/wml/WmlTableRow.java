/*
 * Builds one table row from a row element and its parsed properties. It first gathers the row's
 * cells, then turns each one into a WmlTableCell, using properties the table style selects for
 * that position. Table-wide default margins fill any side the cell left unset, and track-changes
 * shading is applied last.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;

public class WmlTableRow extends TableRow {
    
    public WmlTableRow() {
    }
    
    public WmlTableRow(int i, XmlElement elem, WmlContext context, TableStyle tableStyle, WmlTable aTable, int aLevel) {
        
        index = i;
        
        if(elem != null) {
            props = new WmlTableRowProperties(elem, context);            
        }
             
        // get list of all cells, including those wrapped in w:sdt elements
        ArrayList<XmlElement> cell_list = new ArrayList<XmlElement> ();
        
        // Only tc elements count as cells; other children are skipped, and non-tc content inside
        // an sdt is dropped.
        XmlElement c = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        
        while(c != null) {
            if(c.getLocalName().equals("tc")) {
                cell_list.add(c);
            } else if(c.getLocalName().equals("sdt")) {
                StructuredTag st = new StructuredTag(c);
                XmlElement[] contents = st.getContentElements();
                
                for(int k=0; k < contents.length; k++) {
                    if(contents[k].getLocalName().equals("tc")) {
                        cell_list.add(contents[k]);
                    }
                }
            }            
            c = c.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }       
        
        // All cells are collected before any is processed because each call needs the total:
        // aColCnt - 1 is passed as the last column index, so a 3-cell row passes 2.
        for (int j = 0; j < cell_list.size(); j++) {
            processCell(cell_list.get(j), context, tableStyle, aTable, aLevel,cell_list.size(),j);
        }
    }
    
    /**
     * Requires aTable.getProps() to be a WmlTableProperties; otherwise the casts below throw
     * ClassCastException.
     */
    void processCell(XmlElement c, WmlContext context, TableStyle tableStyle, WmlTable aTable, int aLevel, int aColCnt, int aIdx) {
        WmlTableCell cell;
        if (tableStyle == null) {
            cell  = new WmlTableCell(c, context, null, null, null);
        }
        else {
            int style_flag = 0;
            // TableStyle derives the flag from the row index, column index, nesting level, last
            // column index and the table's look settings, and the same flag selects the cell,
            // paragraph and run properties below.
            style_flag = tableStyle.getStyleFlag(index,aIdx,aLevel,aColCnt -1,(WmlTableProperties)aTable.getProps());
            WmlTableCellProperties cellProps = tableStyle.getTableCellProperties(style_flag);
            WmlParagraphProperties paraProps = tableStyle.getParagraphProperties(style_flag);
            WmlRunProperties runProps = tableStyle.getRunProperties(style_flag);
            
            cell = new WmlTableCell(c, context, cellProps, paraProps, runProps);
        }
        
        // -1 marks a margin the cell did not set, and such sides take the table default; explicit
        // values, including 0, are kept.
        if (cell.getProps().getMarginBottom() == -1f)
            cell.getProps().setMarginBottom(((WmlTableProperties)aTable.getProps()).getDefaultCellMarginBottom());
        if (cell.getProps().getMarginTop() == -1f)
            cell.getProps().setMarginTop(((WmlTableProperties)aTable.getProps()).getDefaultCellMarginTop());
        if (cell.getProps().getMarginLeft() == -1f)
            cell.getProps().setMarginLeft(((WmlTableProperties)aTable.getProps()).getDefaultCellMarginLeft());
        if (cell.getProps().getMarginRight() == -1f)
            cell.getProps().setMarginRight(((WmlTableProperties)aTable.getProps()).getDefaultCellMarginRight());
        
        
        // shade inserted and deleted rows when track changes are shown
        if(context.getRenderingContext().getTrackChangesMode() == RenderingContext.TRACK_CHANGES__MODE_FINAL_SHOWINGMARKUP) {
            // A del element in WmlTableRowProperties sets rowStatus to 2 and an ins element sets
            // it to 1; each status gets its own fill, and unchanged rows keep their shading.
            if(props.getRowStatus() == 2.0f) {
                cell.getProps().setShadingFill(new Color(0xffbfdf));
            } else if(props.getRowStatus() == 1.0f) {
                cell.getProps().setShadingFill(new Color(0xbfdfff));
            }
        }
        
        // Cells are appended in the order collected, so a cell's position in tableCells equals its
        // aIdx.
        tableCells.add(cell);
    }
}
