/*
 * Parses one DrawingML table row: the row properties and one TableCell per tc child, in document
 * order. Each cell's defaults come from the table's style part for its row and column position. If
 * the table has no style, banded tables get plain default borders instead. The owning Table must
 * already have its properties, style and color map set before a row is built.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;

public class TableRow extends com.renririx.ooxml.flowmodel.TableRow {

    public TableRow() {
        super();
    }

    /**
     * index is this row's position. rowCount is the index of the last row, and it is passed on to
     * the style lookup.
     */
    public TableRow(int index, XmlElement xmlElement, Context context, Table tableReference, int rowCount) {
        super();
        this.index = index;
        parse(xmlElement, context, tableReference, rowCount);
    }

    private boolean parse(XmlElement xmlElement, Context context, Table tableReference, int rowCount) {
        if (xmlElement == null) {
            if (context != null) {
                context.getLogger().log(1, "dml.TableRow." + //NOI18N
                      "java parse(XmlElement ,Context) : XmlElement Is null");//NOI18N
            }
            return false;
        }

        // Row properties are read from the tr element itself.
        this.props = new TableRowProperties(xmlElement, context);
        XmlElement[] cells = xmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "tc");

        for (int j = 0; j < cells.length; j++) {
            TableCell tableCell = null;

            //check if tablestyle exist
            if (tableReference.getTableStyle() == null) {
                // No style: the cell is parsed without defaults.
                tableCell = new TableCell(cells[j], context, null, null, null, tableReference.getColorMap());
                // A banded table without a style still needs visible borders, so a cell with no
                // borders of its own gets the four default ones.
                if ((((TableProperties) tableReference.getProps()).isBandCol() || ((TableProperties) tableReference.getProps()).isBandRow()) && tableCell.getProps().getCellBorders().getBorders() == null) {
                    tableCell.getProps().setBorders(new ArrayList<>());
                    addDefaultCellBorders(tableCell.getProps().getCellBorders().getBorders());
                }
            } else {
                // The style part is chosen by row index, column index, last row index, last column
                // index and the table's banding and emphasis settings. Its cell and run properties
                // become the cell's defaults.
                TableStylePart tableStylePart = tableReference.getTableStyle().getCellStyle(index, j, rowCount, cells.length - 1, (TableProperties) tableReference.getProps());
                tableCell = new TableCell(cells[j], context, tableStylePart.getTableCellProperties(), null, tableStylePart.getRunProperties(), tableReference.getColorMap());
            }
            tableCells.add(tableCell);
        }
        return true;
    }

    /**
     * Adds top, bottom, left and right borders (locations 2, 3, 0, 1) to the given list.
     */
    private void addDefaultCellBorders(ArrayList<com.renririx.ooxml.flowmodel.Border> borders) {
        if (borders == null) {
            borders = new ArrayList<>();
        }
        addDefaultCellBorder(borders, 2);
        addDefaultCellBorder(borders, 3);
        addDefaultCellBorder(borders, 0);
        addDefaultCellBorder(borders, 1);
    }

    /**
     * Each default border is black, size 1.0 and style 0.
     */
    private void addDefaultCellBorder(ArrayList<com.renririx.ooxml.flowmodel.Border> borders, int position) {
        com.renririx.ooxml.flowmodel.Border border = new com.renririx.ooxml.flowmodel.Border();
        border.setLocation(position);
        border.setColor(Color.BLACK);
        border.setSize(1.0F);
        border.setStyle(0);
        borders.add(border);
    }
}
