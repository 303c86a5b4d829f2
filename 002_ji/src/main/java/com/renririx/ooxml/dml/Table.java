/*
 * Builds a DrawingML table from its XML element: grid columns come from tblGrid, table properties
 * and any named table style come from tblPr, and one TableRow is built per tr child. The table
 * properties, style and slide color map must be set before the rows are built, because each
 * TableRow reads them back through this table while it creates its cells. computeWidths then turns
 * each cell's gridSpan and rowSpan into merge markers on the shared flow model, and removes the
 * cells covered by horizontal spans, before the base width calculation runs.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class Table extends com.renririx.ooxml.flowmodel.Table {
    /**
     * Stays null when tblPr names no style; TableRow then takes its no-style path for every cell.
     */
    private TableStyle tableStyle = null;
    /**
     * Filled only for presentation contexts, from the current slide, and handed to every cell so
     * that theme colors resolve against that slide.
     */
    private HashMap colorMap;

    public Table() {
        super();
    }

    /**
     * Border normalisation by checkBidiCellBorders runs only after every row and cell has been
     * parsed.
     */
    public Table(XmlElement xmlElement, Context context) {
        super();
        parse(xmlElement, context);
        checkBidiCellBorders();
    }

    private boolean parse(XmlElement xmlElement, Context context) {
        if (xmlElement == null) {
            if (context != null) {
                context.getLogger().log(1, "dml.Table." + //NOI18N
                        "java parse(XmlElement ,Context) : XmlElement Is null");//NOI18N
            }
            return false;
        }

        XmlElement xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tblGrid");
        if (xmlElm != null) {
            XmlElement[] gridCols = xmlElm.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "gridCol");
            for (int i = 0;
                    i < gridCols.length;
                    i++) {
                GridColumn col = new GridColumn(gridCols[i], context);
                columns.add(col);
            }
        }

        // Must be read before tblPr so that the style lookup below and every cell get the same
        // color map.
        if (context.getType() == Context.TYPE_PML)
            colorMap = ((PmlContext) context).getCurrentSlide().getColorMap();
        // tblPr is parsed before the rows because TableRow calls getProps and getTableStyle on
        // this table.
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tblPr");
        if (xmlElm != null) {
            props = new TableProperties(xmlElm, context);
            String styleID = ((TableProperties) props).getStyle();
            if (styleID != null) {
                tableStyle = ((PmlContext) context).getTableStyleManager().getTableStyleId(styleID, context, colorMap);
            }
        }

        XmlElement[] tblRows = xmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "tr");
        for (int i = 0;
                i < tblRows.length;
                i++) {
            // The last argument is the index of the last row, not the count; for three tr elements
            // it is 2.
            TableRow trw = new TableRow(i, tblRows[i], context, this, tblRows.length - 1);
            rows.add(trw);
        }
        return true;
    }

    /**
     * For each row in order, newCreatedCellCount counts the cells already removed from that row.
     * Example: cells A(gridSpan 2), B, C at j=0 remove B, so the count becomes 1 and the next pass
     * sees C at j=1.
     */
    @Override
    public void computeWidths() {
        for (int i = 0; i < this.getTableRows().size(); i++) {
            TableRow tableRow = (TableRow) this.getTableRows().get(i);
            int newCreatedCellCount = 0;
            for (int j = 0; j < tableRow.getTableCells().size(); j++) {
                TableCell cell = (TableCell) tableRow.getTableCells().get(j);
                TableCellProperties props = (TableCellProperties) cell.getProps();
                if (props.gridSpan > -1) {
                    if (props.rowSpan > -1) {
                        adjustVerticalSpan(i, newCreatedCellCount, j, props);
                    }
                    props.setGrid_span_val(props.gridSpan);
                    //remove cells from row
                    for (int k = 0; k < props.gridSpan - 1 && j + 1 < tableRow.getTableCells().size(); k++) {
                        // Stops early if the row has fewer cells left than the span asks for.
                        tableRow.getTableCells().remove(j + 1);
                        newCreatedCellCount++;
                    }
                } else if (props.rowSpan > -1) {
                    adjustVerticalSpan(i, newCreatedCellCount, j, props);
                }
            }
        }
        super.computeWidths();
    }

    /**
     * Marks the spanning cell as the start of a vertical merge and marks the matching cell in each
     * of the next rowSpan-1 rows as a continuation. It stops at the last row, and it skips rows
     * that are too short.
     */
    private void adjustVerticalSpan(int currentRowID, int newCreatedCellCount, int actualIndex, TableCellProperties props) {

        props.setV_merge_val(TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_RESTART);
        for (int l = 1; l < props.rowSpan && currentRowID + l < this.getTableRows().size(); l++) {
            TableRow aRow = (TableRow) this.getTableRows().get(currentRowID + l);
            // Later rows have not yet lost any cells, so the original column is j plus the cells
            // already removed before it. Example: j=1 after one removal maps to index 2.
            int cellIndex = newCreatedCellCount + actualIndex;
            if (cellIndex < 0 || cellIndex >= aRow.getTableCells().size()) {
                continue;
            }
            TableCell aCell = (TableCell) aRow.getTableCells().get(cellIndex);
            aCell.getProps().setV_merge_val(TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE);
        }
    }

    public TableStyle getTableStyle() {
        return tableStyle;
    }

    public HashMap getColorMap() {
        return colorMap;
    }
}
