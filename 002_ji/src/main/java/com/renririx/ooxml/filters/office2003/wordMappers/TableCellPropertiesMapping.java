package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.SprmTDefTable;
import com.renririx.ooxml.filters.office2003.word.TablePropertyExceptions;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.wml.WmlTableCellProperties;

import java.util.ArrayList;

/**
 * Maps the table properties of a row to one cell's properties: its width and the number of grid
 * columns it spans (from the cell edges of sprmTDefTable), vertical merge, borders and shading.
 */
public class TableCellPropertiesMapping
{
    /**
     * Widths of the table's grid columns, in the same unit as the cell edges. gridIndex is this
     * cell's first column.
     */
    private final ArrayList grid;
    private final int gridIndex;
    private final int cellIndex;
    private int gridSpan = 1;

    public TableCellPropertiesMapping(ArrayList grid, int gridIndex, int cellIndex)
    {
        this.grid = grid;
        this.gridIndex = gridIndex;
        this.cellIndex = cellIndex;
    }

    public int getGridSpan()
    {
        return gridSpan;
    }

    public WmlTableCellProperties MapTableCellPropertyException(TablePropertyExceptions tapx)
    {
        WmlTableCellProperties props = new WmlTableCellProperties();
        for (int i = 0; i < tapx.grpprl.size(); i++)
        {
            SinglePropertyModifier sprm = tapx.grpprl.get(i);
            if (sprm.OpCode == 0xD608)
            {
                SprmTDefTable tdef = new SprmTDefTable(sprm.Arguments);
                // rgdxaCenter holds one more edge than there are cells; cell i lies between edges
                // i and i + 1.
                if (cellIndex + 1 < tdef.rgdxaCenter.length)
                {
                    int width = tdef.rgdxaCenter[cellIndex + 1] - tdef.rgdxaCenter[cellIndex];
                    // Twips to points. For example, edges 0 and 2880 give 144 pt.
                    props.setWidth(width / 20f);
                    // gridSpan stays 1 when no cell definition reaches this cell.
                    gridSpan = span(width);
                    props.setGrid_span_val(gridSpan);
                }
                if (cellIndex < tdef.rgTc80.length)
                {
                    TC80 tc = tdef.rgTc80[cellIndex];
                    // Any other vertMerge value leaves the cell unmerged.
                    if (tc.vertMerge == 3)
                        props.setV_merge_val(WmlTableCellProperties.VERTICAL_ROW_MERGEING_TYPE_RESTART);
                    else if (tc.vertMerge == 1)
                        props.setV_merge_val(WmlTableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE);
                    ArrayList borders = new ArrayList();
                    borders.add(TableRowPropertiesMapping.createBorder(tc.brcTop, 2));
                    borders.add(TableRowPropertiesMapping.createBorder(tc.brcLeft, 0));
                    borders.add(TableRowPropertiesMapping.createBorder(tc.brcBottom, 3));
                    borders.add(TableRowPropertiesMapping.createBorder(tc.brcRight, 1));
                    props.setCellBorders(new TableCellBorders(borders));
                }
            }
            else if (sprm.OpCode == 0xD609 || sprm.OpCode == 0xD612)
            {
                // one shading per cell: 2 bytes each for the old form, 10 bytes for the new
                int size = sprm.OpCode == 0xD609 ? 2 : 10;
                // The cell's shading starts at cellIndex * size. For example, cell 3 of the
                // 10-byte form starts at 30; cells past the end get none.
                int p = cellIndex * size;
                if (p + size <= sprm.Arguments.length)
                {
                    byte[] shd = new byte[size];
                    System.arraycopy(sprm.Arguments, p, shd, 0, size);
                    props.setShadingFill(new ShadingDescriptor(shd).getShadingColor());
                }
            }
        }
        return props;
    }

    /** The number of grid columns from gridIndex on whose widths add up to the cell's width. */
    private int span(int width)
    {
        // Without a grid, or past its end, the cell spans one column.
        if (grid == null || gridIndex >= grid.size())
            return 1;
        int sum = 0;
        int n = 0;
        for (int i = gridIndex; i < grid.size(); i++)
        {
            sum += ((Number)grid.get(i)).intValue();
            n++;
            // Allows one unit of rounding. For example, columns 1440 and 1440 with width 2879 give
            // span 2. If the widths never reach the cell's width, the span runs to the last
            // column.
            if (sum >= width - 1)
                break;
        }
        return Math.max(1, n);
    }
}
