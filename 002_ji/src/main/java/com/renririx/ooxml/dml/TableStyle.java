/*
 * Holds one DrawingML table style and works out, for a given cell, which of its conditional parts
 * apply and what cell and run formatting they add up to. parse reads the style's name and id, and
 * turns each conditional child element into a TableStylePart field; the table background is
 * handled on its own. getCellStyle first asks getStyleFlag for a bit mask of the regions the cell
 * falls in. That mask depends on the table's first/last row and column switches and its banding
 * switches. getCellStyle then builds cell and run properties by copying each matching part in a
 * fixed order. The fields are filled by parse or the setters and read on every getCellStyle call,
 * so one of those must run before any cell is resolved.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class TableStyle {

    /**
     * Bits of the mask returned by getStyleFlag, one per conditional part. Each is a distinct
     * power of two, so several can be ORed into one int and tested with a bitwise AND.
     */
    public static int FLAG_WHOLE_TABLE_STYLE = 0x01;
    public static int FLAG_HORIZONTAL_ODD_BANDING_STYLE = 0x02;
    public static int FLAG_HORIZONTAL_EVEN_BANDING_STYLE = 0x04;
    public static int FLAG_VERTICAL_ODD_BANDING_STYLE = 0x08;
    public static int FLAG_VERTICAL_EVEN_BANDING_STYLE = 0x10;
    public static int FLAG_FIRST_ROW_STYLE = 0x20;
    public static int FLAG_FIRST_COL_STYLE = 0x40;
    public static int FLAG_LAST_ROW_STYLE = 0x80;
    public static int FLAG_LAST_COL_STYLE = 0x100;
    public static int FLAG_SOUTH_EAST_STYLE = 0x200;
    public static int FLAG_SOUTH_WEST_STYLE = 0x400;
    public static int FLAG_NORTH_EAST_STYLE = 0x800;
    public static int FLAG_NORTH_WEST_STYLE = 0x1000;
    public static int FLAG_TABLE_BACKGROUND_STYLE = 0x2000;

    /**
     * Taken from the styleName attribute; TableStyleManager.getTableStyleName compares against
     * this value.
     */
    private String name;
    /**
     * Taken from the styleId attribute; TableStyleManager caches and looks up styles by this
     * value.
     */
    private String id;
    /**
     * One part per conditional element of the style, set in parse from the child with the matching
     * local name. A part left null is skipped when building cell formatting.
     */
    private TableStylePart wholeTableStyle;
    private TableStylePart horizontalOddBandingStyle;
    private TableStylePart horizontalEvenBandingStyle;
    private TableStylePart verticalOddBandingStyle;
    private TableStylePart verticalEvenBandingStyle;
    private TableStylePart firstRowStyle;
    private TableStylePart firstColStyle;
    private TableStylePart lastRowStyle;
    private TableStylePart lastColStyle;
    /**
     * The four corner parts, from the seCell, swCell, neCell and nwCell elements. getStyleFlag
     * sets at most one corner bit, so at most one of these applies to any cell.
     */
    private TableStylePart SoutheastStyle;
    private TableStylePart SouthwestStyle;
    private TableStylePart NortheastStyle;
    private TableStylePart NorthwestStyle;
    /**
     * Built by parseBackGroundStyle from tblBg rather than by the child loop. Its cell properties
     * carry only a shading fill, and they are copied first, before the whole-table part.
     */
    private TableStylePart tableBackgroundStyle;

    /**
     * A null element leaves every field null, so getCellStyle then returns a part whose cell and
     * run properties are both null.
     */
    public TableStyle(XmlElement domElement, Context context, HashMap fills) {
        if (domElement == null) return;
        parse(domElement, context, fills);
    }

    /**
     * Sets only the id and name. Every part stays null until a setter fills it.
     */
    public TableStyle(String id, String name, TableProperties tp, ParagraphProperties pp, RunProperties rp, String numId) {
        this.id = id;
        this.name = name;
    }

    /**
     * Can be called again on the same object. Parts are replaced only for elements present in the
     * new element, so parts from an earlier call whose elements are absent now are kept.
     */
    public void parse(XmlElement domElement, Context context, HashMap fills) {
        if (domElement == null) return;
        name = domElement.getAttribute(null, "styleName", false);
        id = domElement.getAttribute(null, "styleId", false);
        // Collects every direct DrawingML child whatever its local name; the loop below sorts them
        // out by name.
        XmlElement[] children = domElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
        // The background is read before the loop. tblBg matches none of the loop's branches, so
        // the loop never touches tableBackgroundStyle.
        XmlElement tblBgElem = domElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tblBg");
        if (tblBgElem != null) {
            parseBackGroundStyle(tblBgElem, context, fills);
        }
        for (int i = 0; i < children.length; i++) {
            // Each child is parsed into a fresh part before its name is checked, so an element
            // with an unknown local name is parsed and then dropped. If a name repeats, the later
            // element replaces the earlier one.
            TableStylePart tableStylePart = new TableStylePart();
            tableStylePart.parse(children[i], context, fills);
            String tableStyleName = children[i].getLocalName();
            if (tableStyleName.equals("wholeTbl")) {
                wholeTableStyle = tableStylePart;
            } else if (tableStyleName.equals("band1H")) {
                horizontalOddBandingStyle = tableStylePart;
            } else if (tableStyleName.equals("band2H")) {
                horizontalEvenBandingStyle = tableStylePart;
            } else if (tableStyleName.equals("band1V")) {
                verticalOddBandingStyle = tableStylePart;
            } else if (tableStyleName.equals("band2V")) {
                verticalEvenBandingStyle = tableStylePart;
            } else if (tableStyleName.equals("firstRow")) {
                firstRowStyle = tableStylePart;
            } else if (tableStyleName.equals("firstCol")) {
                firstColStyle = tableStylePart;
            } else if (tableStyleName.equals("lastRow")) {
                lastRowStyle = tableStylePart;
            } else if (tableStyleName.equals("lastCol")) {
                lastColStyle = tableStylePart;
            } else if (tableStyleName.equals("seCell")) {
                SoutheastStyle = tableStylePart;
            } else if (tableStyleName.equals("swCell")) {
                SouthwestStyle = tableStylePart;
            } else if (tableStyleName.equals("neCell")) {
                NortheastStyle = tableStylePart;
            } else if (tableStyleName.equals("nwCell")) {
                NorthwestStyle = tableStylePart;
            }
        }
    }

    /**
     * Turns tblBg into a part that holds only cell properties with a shading fill. A fillRef child
     * and a fill/solidFill child are both read as solid colors; when both are present, the
     * solidFill value is the one set last.
     */
    private void parseBackGroundStyle(XmlElement tblbg, Context context, HashMap fills) {
        if (tblbg == null) return;
        // A ShapeProperties built on the given context, used here only for its parseSolidColor
        // method.
        ShapeProperties localContext = new ShapeProperties(context, -1, null);
        tableBackgroundStyle = new TableStylePart();
        // The cell properties are attached even when neither child is present. An empty tblBg
        // therefore still counts as a contributing part in getTableCellProperties.
        TableCellProperties tableCellProperties = new TableCellProperties();
        tableBackgroundStyle.setTableCellProperties(tableCellProperties);
        XmlElement fillRef = tblbg.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fillRef");
        if (fillRef != null) {
            tableBackgroundStyle.getTableCellProperties().setShadingFill(localContext.parseSolidColor(fillRef));
        }
        XmlElement fill = tblbg.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fill");
        if (fill != null) {
            XmlElement solid = fill.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
            if (solid != null) {
                tableBackgroundStyle.getTableCellProperties().setShadingFill(localContext.parseSolidColor(solid));
            }
        }
    }

    /**
     * Returns a new part combining every part that applies to the cell at rowIndex, colIndex.
     * Either property of the result is null when no applicable part supplied it. Example: a style
     * with only wholeTbl run properties and no tblBg gives a result whose run properties copy
     * those and whose cell properties are null.
     */
    public TableStylePart getCellStyle(int rowIndex, int colIndex, int rowsLength, int colsLength, TableProperties tableProperties) {
        int styleFlags = 0;
        styleFlags = getStyleFlag(rowIndex, colIndex, rowsLength, colsLength, tableProperties);
        TableStylePart tspCell = new TableStylePart();
        tspCell.setTableCellProperties(getTableCellProperties(styleFlags, rowIndex, colIndex, rowsLength, colsLength));
        tspCell.setRunProperties(getRunProperties(styleFlags));
        return tspCell;
    }

    /**
     * Builds the bit mask of regions the cell belongs to, with indices counting from 0. A cell is
     * in the last row only when rowIndex equals rowsLength, and in the last column only when
     * colIndex equals colsLength, so those two arguments act as the last index. tableProperties
     * must be non-null, and each region also needs its switch turned on.
     */
    public int getStyleFlag(int rowIndex, int colIndex, int rowsLength, int colsLength, TableProperties tableProperties) {
        int styleFlags = 0;
        // Corners are checked first, in the order NW, NE, SW, SE. The else-if chain sets at most
        // one corner bit, and each corner needs both its row switch and its column switch.
        if (rowIndex == 0 && colIndex == 0 && tableProperties.isFirstRow() && tableProperties.isFirstCol()) {
            styleFlags |= FLAG_NORTH_WEST_STYLE;
        } else if (rowIndex == 0 && colIndex == (colsLength) && tableProperties.isFirstRow() && tableProperties.isLastCol()) {
            styleFlags |= FLAG_NORTH_EAST_STYLE;
        } else if (rowIndex == (rowsLength) && colIndex == 0 && tableProperties.isLastRow() && tableProperties.isFirstCol()) {
            styleFlags |= FLAG_SOUTH_WEST_STYLE;
        } else if (rowIndex == (rowsLength) && colIndex == (colsLength) && tableProperties.isLastRow() && tableProperties.isLastCol()) {
            styleFlags |= FLAG_SOUTH_EAST_STYLE;
        }
        // First and last row are exclusive. When rowsLength is 0 and the first-row switch is on,
        // row 0 gets only the first-row bit, because the else-if stops it from also getting the
        // last-row bit.
        if (rowIndex == 0 && tableProperties.isFirstRow()) {
            styleFlags |= FLAG_FIRST_ROW_STYLE;
        } else if (rowIndex == (rowsLength) && tableProperties.isLastRow()) {
            styleFlags |= FLAG_LAST_ROW_STYLE;
        }
        // First and last column follow the same rule. With colsLength 0, column 0 gets the
        // first-column bit when that switch is on, and the last-column bit only when it is off and
        // lastCol is on.
        if (colIndex == 0 && tableProperties.isFirstCol()) {
            styleFlags |= FLAG_FIRST_COL_STYLE;
        } else if (colIndex == (colsLength) && tableProperties.isLastCol()) {
            styleFlags |= FLAG_LAST_COL_STYLE;
        }
        // Without the first-column switch, the column index is shifted by one before parity is
        // taken. Example: with firstCol on, column 0 gives c = 0 (even bit) and column 1 gives c =
        // 1 (odd bit); with firstCol off, column 0 gives c = 1 (odd bit). Banding bits are set
        // even for cells that also carry row, column or corner bits.
        if (tableProperties.isBandCol()) {
            int c = colIndex;
            if (!tableProperties.isFirstCol()) {
                c++;
            }
            if (c % 2 == 0) {
                styleFlags |= FLAG_VERTICAL_EVEN_BANDING_STYLE;
            } else {
                styleFlags |= FLAG_VERTICAL_ODD_BANDING_STYLE;
            }
        }
        // Row banding works the same way on rowIndex. With firstRow off, row 0 becomes r = 1 and
        // gets the odd bit, and row 1 gets the even bit.
        if (tableProperties.isBandRow()) {
            int r = rowIndex;
            if (!tableProperties.isFirstRow()) {
                r++;
            }
            if (r % 2 == 0) {
                styleFlags |= FLAG_HORIZONTAL_EVEN_BANDING_STYLE;
            } else {
                styleFlags |= FLAG_HORIZONTAL_ODD_BANDING_STYLE;
            }
        }
        // Set on every call. The property builders, however, copy the whole-table part whenever it
        // is non-null, without testing this bit.
        styleFlags |= FLAG_WHOLE_TABLE_STYLE;
        return styleFlags;
    }

    /**
     * Layers run properties in this order: background, whole table, vertical band, horizontal
     * band, first or last row, first or last column, then the corner part. Each is copied into
     * rpRet with copyProperties(…, true), but only when the part and its run properties are both
     * non-null. parsed records whether anything was copied, and when nothing was, null is returned
     * instead of an empty object.
     */
    private RunProperties getRunProperties(int styleFlags) {
        RunProperties rpRet = new RunProperties();
        boolean parsed = false;
        RunProperties rpFromStyle = null;
        if (tableBackgroundStyle != null) {
            rpFromStyle = tableBackgroundStyle.getRunProperties();
            if (rpFromStyle != null) {
                rpRet.copyProperties(rpFromStyle, true);
                parsed = true;
            }
        }
        if (wholeTableStyle != null) {
            rpFromStyle = wholeTableStyle.getRunProperties();
            if (rpFromStyle != null) {
                rpRet.copyProperties(rpFromStyle, true);
                parsed = true;
            }
        }
        // Within each odd/even pair getStyleFlag sets exactly one bit when banding is on, so each
        // else-if picks at most one band part per direction.
        if ((styleFlags & FLAG_VERTICAL_ODD_BANDING_STYLE) != 0) {
            if (verticalOddBandingStyle != null) {
                rpFromStyle = verticalOddBandingStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_VERTICAL_EVEN_BANDING_STYLE) != 0) {
            if (verticalEvenBandingStyle != null) {
                rpFromStyle = verticalEvenBandingStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if ((styleFlags & FLAG_HORIZONTAL_ODD_BANDING_STYLE) != 0) {
            if (horizontalOddBandingStyle != null) {
                rpFromStyle = horizontalOddBandingStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_HORIZONTAL_EVEN_BANDING_STYLE) != 0) {
            if (horizontalEvenBandingStyle != null) {
                rpFromStyle = horizontalEvenBandingStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        }
        // First and last row bits are exclusive, so at most one row part is copied. The same holds
        // for columns below.
        if ((styleFlags & FLAG_FIRST_ROW_STYLE) != 0) {
            if (firstRowStyle != null) {
                rpFromStyle = firstRowStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_LAST_ROW_STYLE) != 0) {
            if (lastRowStyle != null) {
                rpFromStyle = lastRowStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if ((styleFlags & FLAG_FIRST_COL_STYLE) != 0) {
            if (firstColStyle != null) {
                rpFromStyle = firstColStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_LAST_COL_STYLE) != 0) {
            if (lastColStyle != null) {
                rpFromStyle = lastColStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        }
        // The corner order here is NW, NE, SE, SW, while getTableCellProperties checks SW before
        // SE. Because getStyleFlag sets at most one corner bit, the order gives the same result
        // for its masks.
        if ((styleFlags & FLAG_NORTH_WEST_STYLE) != 0) {
            if (NorthwestStyle != null) {
                rpFromStyle = NorthwestStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_NORTH_EAST_STYLE) != 0) {
            if (NortheastStyle != null) {
                rpFromStyle = NortheastStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_SOUTH_EAST_STYLE) != 0) {
            if (SoutheastStyle != null) {
                rpFromStyle = SoutheastStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_SOUTH_WEST_STYLE) != 0) {
            if (SouthwestStyle != null) {
                rpFromStyle = SouthwestStyle.getRunProperties();
                if (rpFromStyle != null) {
                    rpRet.copyProperties(rpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if (!parsed) {
            rpRet = null;
        }
        return rpRet;
    }

    /**
     * Uses the same layering and null rule as getRunProperties, but over each part's cell
     * properties. The tblBg shading is the first value copied, and every later part's cell
     * properties are copied after it.
     */
    private TableCellProperties getTableCellProperties(int styleFlags, int rowsIndex, int colsIndex, int rowsLength, int colsLength) {
        TableCellProperties tcpRet = new TableCellProperties();
        boolean parsed = false;
        TableCellProperties tcpFromStyle = null;
        if (tableBackgroundStyle != null) {
            tcpFromStyle = tableBackgroundStyle.getTableCellProperties();
            if (tcpFromStyle != null) {
                tcpRet.copyProperties(tcpFromStyle, true);
                parsed = true;
            }
        }
        if (wholeTableStyle != null) {
            tcpFromStyle = wholeTableStyle.getTableCellProperties();
            if (tcpFromStyle != null) {
                tcpRet.copyProperties(tcpFromStyle, true);
                parsed = true;
            }
        }
        if ((styleFlags & FLAG_VERTICAL_ODD_BANDING_STYLE) != 0) {
            if (verticalOddBandingStyle != null) {
                tcpFromStyle = verticalOddBandingStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_VERTICAL_EVEN_BANDING_STYLE) != 0) {
            if (verticalEvenBandingStyle != null) {
                tcpFromStyle = verticalEvenBandingStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if ((styleFlags & FLAG_HORIZONTAL_ODD_BANDING_STYLE) != 0) {
            if (horizontalOddBandingStyle != null) {
                tcpFromStyle = horizontalOddBandingStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_HORIZONTAL_EVEN_BANDING_STYLE) != 0) {
            if (horizontalEvenBandingStyle != null) {
                tcpFromStyle = horizontalEvenBandingStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if ((styleFlags & FLAG_FIRST_ROW_STYLE) != 0) {
            if (firstRowStyle != null) {
                tcpFromStyle = firstRowStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_LAST_ROW_STYLE) != 0) {
            if (lastRowStyle != null) {
                tcpFromStyle = lastRowStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if ((styleFlags & FLAG_FIRST_COL_STYLE) != 0) {
            if (firstColStyle != null) {
                tcpFromStyle = firstColStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_LAST_COL_STYLE) != 0) {
            if (lastColStyle != null) {
                tcpFromStyle = lastColStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        }
        // Only the single corner bit from getStyleFlag can match, so at most one corner part's
        // cell properties are copied.
        if ((styleFlags & FLAG_NORTH_WEST_STYLE) != 0) {
            if (NorthwestStyle != null) {
                tcpFromStyle = NorthwestStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_NORTH_EAST_STYLE) != 0) {
            if (NortheastStyle != null) {
                tcpFromStyle = NortheastStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_SOUTH_WEST_STYLE) != 0) {
            if (SouthwestStyle != null) {
                tcpFromStyle = SouthwestStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        } else if ((styleFlags & FLAG_SOUTH_EAST_STYLE) != 0) {
            if (SoutheastStyle != null) {
                tcpFromStyle = SoutheastStyle.getTableCellProperties();
                if (tcpFromStyle != null) {
                    tcpRet.copyProperties(tcpFromStyle, true);
                    parsed = true;
                }
            }
        }
        if (!parsed) {
            tcpRet = null;
        }
        return tcpRet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * TableStyleManager finds cached styles by comparing each one's getId, not by map key. A new
     * id set here therefore takes effect in its lookups, although the map key stays the old one.
     */
    public void setId(String id) {
        this.id = id;
    }

    public TableStylePart getWholeTableStyle() {
        return wholeTableStyle;
    }

    public void setWholeTableStyle(TableStylePart wholeTableStyle) {
        this.wholeTableStyle = wholeTableStyle;
    }

    public TableStylePart getHorizontalOddBandingStyle() {
        return horizontalOddBandingStyle;
    }

    public void setHorizontalOddBandingStyle(TableStylePart horizontalOddBandingStyle) {
        this.horizontalOddBandingStyle = horizontalOddBandingStyle;
    }

    public TableStylePart getHorizontalEvenBandingStyle() {
        return horizontalEvenBandingStyle;
    }

    public void setHorizontalEvenBandingStyle(TableStylePart horizontalEvenBandingStyle) {
        this.horizontalEvenBandingStyle = horizontalEvenBandingStyle;
    }

    public TableStylePart getVerticalOddBandingStyle() {
        return verticalOddBandingStyle;
    }

    public void setVerticalOddBandingStyle(TableStylePart verticalOddBandingStyle) {
        this.verticalOddBandingStyle = verticalOddBandingStyle;
    }

    public TableStylePart getVerticalEvenBandingStyle() {
        return verticalEvenBandingStyle;
    }

    public void setVerticalEvenBandingStyle(TableStylePart verticalEvenBandingStyle) {
        this.verticalEvenBandingStyle = verticalEvenBandingStyle;
    }

    public TableStylePart getFirstRowStyle() {
        return firstRowStyle;
    }

    public void setFirstRowStyle(TableStylePart firstRowStyle) {
        this.firstRowStyle = firstRowStyle;
    }

    public TableStylePart getFirstColStyle() {
        return firstColStyle;
    }

    public void setFirstColStyle(TableStylePart firstColStyle) {
        this.firstColStyle = firstColStyle;
    }

    public TableStylePart getLastRowStyle() {
        return lastRowStyle;
    }

    public void setLastRowStyle(TableStylePart lastRowStyle) {
        this.lastRowStyle = lastRowStyle;
    }

    public TableStylePart getLastColStyle() {
        return lastColStyle;
    }

    public void setLastColStyle(TableStylePart lastColStyle) {
        this.lastColStyle = lastColStyle;
    }

    /**
     * These getters and setters use the capitalised corner fields. A part set here applies only to
     * the cell whose corner bit getStyleFlag sets.
     */
    public TableStylePart getSoutheastStyle() {
        return SoutheastStyle;
    }

    public void setSoutheastStyle(TableStylePart southeastStyle) {
        SoutheastStyle = southeastStyle;
    }

    public TableStylePart getSouthwestStyle() {
        return SouthwestStyle;
    }

    public void setSouthwestStyle(TableStylePart southwestStyle) {
        SouthwestStyle = southwestStyle;
    }

    public TableStylePart getNortheastStyle() {
        return NortheastStyle;
    }

    public void setNortheastStyle(TableStylePart northeastStyle) {
        NortheastStyle = northeastStyle;
    }

    public TableStylePart getNorthwestStyle() {
        return NorthwestStyle;
    }

    public void setNorthwestStyle(TableStylePart northwestStyle) {
        NorthwestStyle = northwestStyle;
    }

    public TableStylePart getTableBackgroundStyle() {
        return tableBackgroundStyle;
    }

    /**
     * A part set here is copied before every other part in both property builders, even when it
     * did not come from tblBg.
     */
    public void setTableBackgroundStyle(TableStylePart tableBackgroundStyle) {
        this.tableBackgroundStyle = tableBackgroundStyle;
    }
}
