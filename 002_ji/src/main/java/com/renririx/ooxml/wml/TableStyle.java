/*
 * Holds a table style split into thirteen TableStylePart slots and works out which of them apply
 * to a given cell. The slots are the whole table, four banding parts, the first and last row and
 * column, and four corner cells. parse fills the slots from a style element by sending each
 * tblStylePr child to a slot according to its type attribute, and copyProperties merges another
 * TableStyle into this one slot by slot. getStyleFlag turns a cell's row and column position, plus
 * the table's look settings, into a bit mask. getParagraphProperties, getRunProperties and
 * getTableCellProperties take that mask and layer the matching parts' properties into a fresh
 * object in one fixed order, so getStyleFlag is called first and its result is passed to the three
 * getters.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * This class provides an interface for processing table styles.
 */
public class TableStyle
{

    /**
     * Style name; it stays null when the no-argument constructor is used and setName is never
     * called.
     */
    private String name;

    /**
     * Each slot starts as its own empty TableStylePart, so a getter returns a non-null part unless
     * a setter has replaced it. mainTableStyle is filled from the style element itself, and every
     * property getter merges it first, whatever the flag.
     */
    private TableStylePart mainTableStyle = new TableStylePart();
    private TableStylePart firstRowStyle = new TableStylePart();
    private TableStylePart firstColStyle = new TableStylePart();
    private TableStylePart horizontalOddBandingStyle = new TableStylePart();
    private TableStylePart horizontalEvenBandingStyle = new TableStylePart();
    private TableStylePart verticalOddBandingStyle = new TableStylePart();
    private TableStylePart verticalEvenBandingStyle = new TableStylePart();
    private TableStylePart lastRowStyle = new TableStylePart();
    private TableStylePart lastColStyle = new TableStylePart();

    /**
     * Corner-cell parts. parse selects them by the neCell, nwCell, seCell and swCell type values,
     * and the property getters select them by the four corner flag bits.
     */
    private TableStylePart SoutheastStyle = new TableStylePart();
    private TableStylePart SouthwestStyle = new TableStylePart();
    private TableStylePart NortheastStyle = new TableStylePart();
    private TableStylePart NorthwestStyle = new TableStylePart();

    /**
     * Element and attribute names, plus the type values that parse compares case-sensitively with
     * String.equals to route each tblStylePr child to its slot. There are twelve type values and
     * none for the whole table, which is parsed from the style element directly.
     */
    private static final String TAG_TABLE_STYLE_PR = "tblStylePr";
    private static final String ATTRIBUTE_STYLETYPE = "type";
    private static final String VAL_HORZ_ODD_BANDING_STYLE = "band1Horz";
    private static final String VAL_FIRST_ROW_STYLE = "firstRow";
    private static final String VAL_FIRST_COL_STYLE = "firstCol";
    private static final String VAL_HORZ_EVEN_BANDING_STYLE = "band2Horz";
    private static final String VAL_VERT_ODD_BANDING_STYLE = "band1Vert";
    private static final String VAL_VERT_EVEN_BANDING_STYLE = "band2Vert";
    private static final String VAL_LAST_COL_STYLE = "lastCol";
    private static final String VAL_LAST_ROW_STYLE = "lastRow";

    
    private static final String VAL_NORTH_EAST_STYLE = "neCell";
    private static final String VAL_NORTH_WEST_STYLE = "nwCell";
    private static final String VAL_SOUTH_EAST_STYLE = "seCell";
    private static final String VAL_SOUTH_WEST_STYLE = "swCell";

    /**
     * Flag bits that getStyleFlag combines and the property getters test. All thirteen are
     * distinct single bits, so any mix of them can be ORed into one int and tested with a bitwise
     * AND; for example, first row plus whole table is 0x20 | 0x8 = 0x28.
     */
    public static int FLAG_HORIZONTAL_ODD_BANDING_STYLE = 0x200;
    public static int FLAG_FIRST_ROW_STYLE = 0x20;
    public static int FLAG_FIRST_COL_STYLE = 0x80;
    public static int FLAG_WHOLE_TABLE_STYLE = 0x8;
    public static int FLAG_HORIZONTAL_EVEN_BANDING_STYLE = 0x1;
    public static int FLAG_VERTICAL_ODD_BANDING_STYLE = 0x400;
    public static int FLAG_VERTICAL_EVEN_BANDING_STYLE = 0x2;
    public static int FLAG_LAST_ROW_STYLE = 0x40;
    public static int FLAG_LAST_COL_STYLE = 0x100;
    
    /**
     * Corner bits are set only inside the corner block of getStyleFlag. That block is an else-if
     * chain, so one call sets at most one of them.
     */
    public static int FLAG_SOUTH_EAST_STYLE = 0x4;
    public static int FLAG_SOUTH_WEST_STYLE = 0x1000;
    public static int FLAG_NORTH_EAST_STYLE = 0x10;
    public static int FLAG_NORTH_WEST_STYLE = 0x800;

    /**
     * Create a Style object
     */
    public TableStyle()
    {
    }

    /**
     * Create a table Style object
     * 
     * @param name Table Style Name
     * @param tableProperties Table Properties
     * @param paragraphProperties Paragraph Properties (unused)
     * @param runProperties Run Properties (unused)
     * @param contextIn unused
     */
    public TableStyle(String name, WmlTableProperties tableProperties,
            WmlParagraphProperties paragraphProperties,
            WmlRunProperties runProperties, String contextIn)
    {
        this.name = name;
        // The same tableProperties argument is handed to all thirteen parts, so every part, the
        // corners included, starts from the same table-level settings.
        this.mainTableStyle.setTableProperties(tableProperties);
        horizontalOddBandingStyle.setTableProperties(tableProperties);
        firstRowStyle.setTableProperties(tableProperties);
        firstColStyle.setTableProperties(tableProperties);
        horizontalEvenBandingStyle.setTableProperties(tableProperties);
        verticalOddBandingStyle.setTableProperties(tableProperties);
        verticalEvenBandingStyle.setTableProperties(tableProperties);
        lastRowStyle.setTableProperties(tableProperties);
        lastColStyle.setTableProperties(tableProperties);
        
        SoutheastStyle.setTableProperties(tableProperties);
        SouthwestStyle.setTableProperties(tableProperties);
        NortheastStyle.setTableProperties(tableProperties);
        NorthwestStyle.setTableProperties(tableProperties);
    }


    /**
     * Parse the available style elements..
     * 
     * @param styleElement Style element.
     * @param context WmlContext context
     */
    public void parse(XmlElement styleElement, WmlContext context)
    {
        // A null element leaves every part as it was.
        if (styleElement == null)
        {
            return;
        }
        
        // The whole style element goes to the main part, which picks up properties declared
        // outside any tblStylePr block.
        mainTableStyle.parse(styleElement, context);
        
        // Only direct tblStylePr children in the WordprocessingML main namespace are considered;
        // nested elements and elements in other namespaces are not reached.
        XmlElement[] styleParts = styleElement.getDirectChildren(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_TABLE_STYLE_PR);
        // Each child is routed by its type attribute through the else-if chain below, and a value
        // that matches none of the twelve type constants is skipped without error. If two children
        // carry the same type, both are passed to the same part in document order.
        for (int index = 0; index < styleParts.length; index++)
        {
            // The type values are distinct, so the branch order only decides which comparison
            // succeeds first, and each child lands in at most one part.
            if (styleParts[index]
                    .getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLETYPE, true)
                    .equals(VAL_HORZ_ODD_BANDING_STYLE))
            {
                horizontalOddBandingStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_FIRST_ROW_STYLE))
            {
                firstRowStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_FIRST_COL_STYLE))
            {
                firstColStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index]
                    .getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLETYPE, true)
                    .equals(VAL_HORZ_EVEN_BANDING_STYLE))
            {
                horizontalEvenBandingStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_VERT_ODD_BANDING_STYLE))
            {
                verticalOddBandingStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_VERT_EVEN_BANDING_STYLE))
            {
                verticalEvenBandingStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index]
                    .getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLETYPE, true)
                    .equals(VAL_LAST_ROW_STYLE))
            {
                lastRowStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_LAST_COL_STYLE))
            {
                lastColStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_SOUTH_EAST_STYLE))
            {
                SoutheastStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_SOUTH_WEST_STYLE))
            {
                SouthwestStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_NORTH_EAST_STYLE))
            {
                NortheastStyle.parse(styleParts[index], context);
            }
            else if (styleParts[index].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    ATTRIBUTE_STYLETYPE, true).equals(VAL_NORTH_WEST_STYLE))
            {
                NorthwestStyle.parse(styleParts[index], context);
            }
        }

    }

    /**
     * Copy all property values from TableStyle
     * 
     * @param style TableStyle to copy properties from
     * @param overwrite whether to overwrite existing properties
     */
    public void copyProperties(TableStyle style, boolean overwrite)
    {
        // A null source leaves this style unchanged.
        if (style == null)
        {
            return;
        }

        // Each slot copies from the matching slot of the source, read through the source's
        // getters, so any part replaced there by a setter is the one copied. The overwrite flag is
        // passed unchanged to every part, and the name is not copied.
        mainTableStyle.copyProperties(style.getMainTableStyle(), overwrite);
        horizontalOddBandingStyle.copyProperties(style.getHorizontalOddBandingStyle(), overwrite);
        firstRowStyle.copyProperties(style.getFirstRowStyle(), overwrite);
        firstColStyle.copyProperties(style.getFirstColStyle(), overwrite);
        horizontalEvenBandingStyle.copyProperties(style.getHorizontalEvenBandingStyle(), overwrite);
        verticalOddBandingStyle.copyProperties(style.getVerticalOddBandingStyle(), overwrite);
        verticalEvenBandingStyle.copyProperties(style.getVerticalEvenBandingStyle(), overwrite);
        lastRowStyle.copyProperties(style.getLastRowStyle(), overwrite);
        lastColStyle.copyProperties(style.getLastColStyle(), overwrite);
        
        SoutheastStyle.copyProperties(style.getSoutheastStyle(), overwrite);
        SouthwestStyle.copyProperties(style.getSouthwestStyle(), overwrite);
        NortheastStyle.copyProperties(style.getNortheastStyle(), overwrite);
        NorthwestStyle.copyProperties(style.getNorthwestStyle(), overwrite);
        

    }

    /**
     * Obtain the style flag value for a field.
     * Flag values represent applicable styles.
     * 
     * @param row Selected row
     * @param col Selected column
     * @param lastRow the last row
     * @param lastCol the last column
     * @param properties The properties assigned to the table
     * @return integer containing the style flag
     */
    public int getStyleFlag(int row, int col, int lastRow, int lastCol,
            WmlTableProperties properties)
    {
        // Starts at zero, and bits are ORed in as the cell's position is checked against the
        // table's enabled look settings: corners first, then rows, then columns, then banding,
        // then the whole-table bit.
        int flag = 0;
        
        // If any of the corners are being accessed do that first
        if ((row == 0 || row == lastRow) && (col == 0 || col == lastCol))
        {
            // A corner cell gets at most one corner bit, and only if both the matching row and
            // column settings are on. For example, row 0, column 0 with first row on but first
            // column off gets no corner bit. In a one-column table (lastCol 0), column 0 is both
            // first and last, and north-west is checked before north-east.
            if (row == 0 && col == 0 && properties.isFirstRow()
                    && properties.isFirstCol())
            {
                    flag |= FLAG_NORTH_WEST_STYLE;
            }
            else if (row == 0 && col == lastCol && properties.isFirstRow()
                    && properties.isLastCol())
            {
                    
                    // North-east needs the first-row and last-column settings; in a one-column
                    // table it is reached only when the north-west conditions failed.
                    flag |= FLAG_NORTH_EAST_STYLE;
            }
            else if (row == lastRow && col == 0 && properties.isLastRow()
                    && properties.isFirstCol())
            {
                    flag |= FLAG_SOUTH_WEST_STYLE;
            }
            else if (row == lastRow && col == lastCol && properties.isLastRow()
                    && properties.isLastCol())
            {
                   // South-east is the last-row, last-column cell with both last settings on. In a
                   // 3x3 table that is (2,2), which gets 0x4 here; the row check then adds 0x40
                   // and returns 0x44.
                   flag |= FLAG_SOUTH_EAST_STYLE;
            }
        }

        
        
        // When the first and last row coincide, the first row wins, so in a one-row table (lastRow
        // 0) with both settings on only FLAG_FIRST_ROW_STYLE is set. A first-row cell does not
        // return here and goes on to the column and banding checks.
        if (row == 0 && properties.isFirstRow())
        {
            flag |= FLAG_FIRST_ROW_STYLE;
        }
        else if (row == lastRow && properties.isLastRow())
        {
            flag |= FLAG_LAST_ROW_STYLE;
            
            // A last-row cell returns at once, keeping only any corner bit plus
            // FLAG_LAST_ROW_STYLE, with no column, banding or whole-table bit. Example: 3x3 table
            // with last row on, cell (2,1) gives 0x40.
            return flag;
        }

        // Column bits also end the method, so first- and last-column cells skip banding and the
        // whole-table bit. Example: 3x3 table with first row and first column on, cell (0,0):
        // north-west 0x800, first row 0x20, first column 0x80, result 0x8A0.
        if (col == 0 && properties.isFirstCol())
        {
            flag |= FLAG_FIRST_COL_STYLE;
            
            return flag;
        }
        else if (col == lastCol && properties.isLastCol())
        {
            flag |= FLAG_LAST_COL_STYLE;
            
            return flag;
        }

        // Column banding counts so that the first data column is odd. Without a first-column
        // style, column 0 shifts to 1; with one, header column 0 has already returned and column 1
        // stays 1. Example with first column off: column 0 gives 1 and sets 0x400, and column 1
        // gives 2 and sets 0x2.
        int bandingColumnNumber = 0;
        if (properties.isBandCol())
        {
            bandingColumnNumber = col;
            if (!properties.isFirstCol())
            {
                bandingColumnNumber++;
            }
            if (bandingColumnNumber % 2 == 0)
            {
                flag |= FLAG_VERTICAL_EVEN_BANDING_STYLE;
            }
            else
            {
                flag |= FLAG_VERTICAL_ODD_BANDING_STYLE;
            }
        }

        // Row banding follows the same parity rule. With first row off, row 0 becomes 1 (odd,
        // 0x200) and row 1 becomes 2 (even, 0x1). With first row on, row 0 keeps 0 and counts as
        // even, and it still reaches this point because the first-row branch does not return.
        int bandingRowNumber = 0;
        if (properties.isBandRow())
        {
            bandingRowNumber = row;
            if (!properties.isFirstRow())
            {
                bandingRowNumber++;
            }
            if (bandingRowNumber % 2 == 0)
            {
                flag |= FLAG_HORIZONTAL_EVEN_BANDING_STYLE;
            }
            else
            {
                flag |= FLAG_HORIZONTAL_ODD_BANDING_STYLE;
            }
        }

        // Only cells that reach the end get the whole-table bit. Example: 3x3 table with first
        // row, first column and row banding on, cell (1,1): row 1 is odd, giving 0x200, plus 0x8
        // makes 0x208.
        flag |= FLAG_WHOLE_TABLE_STYLE;
        return flag;
    }

    /**
     * Obtain applicable paragraph styles for a field
     * 
     * @param flag integer containing the style flag
     * @return work WmlParagraphProperties, or null if no style applies
     */
    public WmlParagraphProperties getParagraphProperties(int flag)
    {
        // Results are built in a new, initially empty object on every call.
        WmlParagraphProperties work = new WmlParagraphProperties();
        
        // Records whether any part contributed, so a cell that no part styles gets null rather
        // than an empty object.
        boolean propertiesApplied = false;

        // The main part is merged regardless of the flag, so a flag without
        // FLAG_WHOLE_TABLE_STYLE, such as 0x40 for a last-row cell, still receives it.
        WmlParagraphProperties overallProperties = mainTableStyle.getParagraphProperties();
        if (overallProperties != null)
        {
            work.copyProperties(overallProperties, true);
            propertiesApplied = true;
        }
        
        // The optional parts follow in a fixed order, each copied with overwrite true. The order
        // is the horizontal odd and even bands, the vertical odd and even bands, first row, last
        // row, first column, last column, then the south-west, south-east, north-west and
        // north-east corners. A part is merged only when its bit is set and it has paragraph
        // properties.
        if ((flag & FLAG_HORIZONTAL_ODD_BANDING_STYLE) != 0)
        {
            WmlParagraphProperties oddBandingRow = horizontalOddBandingStyle
                    .getParagraphProperties();
            if (oddBandingRow != null)
            {
                work.copyProperties(oddBandingRow, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_HORIZONTAL_EVEN_BANDING_STYLE) != 0)
        {
            WmlParagraphProperties oddBandingRow = horizontalEvenBandingStyle
                    .getParagraphProperties();
            if (oddBandingRow != null)
            {
                work.copyProperties(oddBandingRow, true);
                propertiesApplied = true;
            }

        }

        if ((flag & FLAG_VERTICAL_ODD_BANDING_STYLE) != 0)
        {
            WmlParagraphProperties bandingColumn = verticalOddBandingStyle
                    .getParagraphProperties();
            if (bandingColumn != null)
            {
                work.copyProperties(bandingColumn, true);
                propertiesApplied = true;
            }
        }
        
        if ((flag & FLAG_VERTICAL_EVEN_BANDING_STYLE) != 0)
        {
            WmlParagraphProperties bandingColumn = verticalEvenBandingStyle
                    .getParagraphProperties();
            if (bandingColumn != null)
            {
                work.copyProperties(bandingColumn, true);
                propertiesApplied = true;
            }
        }

        // Row and column parts come after the bands, so for a first-row cell that also has band
        // bit 0x1, the first-row part is copied after the even band part.
        if ((flag & FLAG_FIRST_ROW_STYLE) != 0)
        {
            WmlParagraphProperties firstRow = firstRowStyle.getParagraphProperties();
            if (firstRow != null)
            {
                work.copyProperties(firstRow, true);
                propertiesApplied = true;
            }
        }

        if ((flag & FLAG_LAST_ROW_STYLE) != 0)
        {
            WmlParagraphProperties lastRow = lastRowStyle.getParagraphProperties();
            if (lastRow != null)
            {
                work.copyProperties(lastRow, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_FIRST_COL_STYLE) != 0)
        {
            WmlParagraphProperties firstCol = firstColStyle.getParagraphProperties();
            if (firstCol != null)
            {
                work.copyProperties(firstCol, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_LAST_COL_STYLE) != 0)
        {
            WmlParagraphProperties lastCol = lastColStyle.getParagraphProperties();
            if (lastCol != null)
            {
                work.copyProperties(lastCol, true);
                propertiesApplied = true;
            }
        }
        
        // Corner parts are copied last. Example: flag 0x8A0 merges the main part, first row, first
        // column and north-west, in that order.
        if ((flag & FLAG_SOUTH_WEST_STYLE) != 0)
        {
            WmlParagraphProperties styleProperties = SouthwestStyle.getParagraphProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_SOUTH_EAST_STYLE) != 0)
        {
            WmlParagraphProperties styleProperties = SoutheastStyle.getParagraphProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_NORTH_WEST_STYLE) != 0)
        {
            WmlParagraphProperties styleProperties = NorthwestStyle.getParagraphProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_NORTH_EAST_STYLE) != 0)
        {
            WmlParagraphProperties styleProperties = NortheastStyle.getParagraphProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }

        // Null means neither the main part nor any flagged part had paragraph properties; a
        // flagged part with none is skipped without affecting the result.
        if (!propertiesApplied)
        {
            return null;
        }
        return work;
    }

    /**
     * Gets the text run properties for a fields based on the table style.
     * 
     * @param flag integer containing the style flag
     * @return WMLRunProperties for the corresponding flag, or null if no style applies
     */
    public WmlRunProperties getRunProperties(int flag)
    {
        // Same merge as getParagraphProperties, but over each part's run properties: a fresh
        // object, the main part first regardless of flag, then the flagged parts in the same order
        // with overwrite true.
        WmlRunProperties work = new WmlRunProperties();
        
        boolean propertiesApplied = false;

        // The main part's run properties reach every cell, including last-row and column cells
        // whose flags lack the whole-table bit.
        WmlRunProperties overallProperties = mainTableStyle.getRunProperties();
        if (overallProperties != null)
        {
            work.copyProperties(overallProperties, true);
            propertiesApplied = true;
        }

        if ((flag & FLAG_HORIZONTAL_ODD_BANDING_STYLE) != 0)
        {
            WmlRunProperties oddBandingRow = horizontalOddBandingStyle
                    .getRunProperties();
            if (oddBandingRow != null)
            {
                work.copyProperties(oddBandingRow, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_HORIZONTAL_EVEN_BANDING_STYLE) != 0)
        {
            WmlRunProperties oddBandingRow = horizontalEvenBandingStyle
                    .getRunProperties();
            if (oddBandingRow != null)
            {
                work.copyProperties(oddBandingRow, true);
                propertiesApplied = true;
            }

        }

        if ((flag & FLAG_VERTICAL_ODD_BANDING_STYLE) != 0)
        {
            WmlRunProperties bandingColumn = verticalOddBandingStyle
                    .getRunProperties();
            if (bandingColumn != null)
            {
                work.copyProperties(bandingColumn, true);
                propertiesApplied = true;
            }
        }
        
        if ((flag & FLAG_VERTICAL_EVEN_BANDING_STYLE) != 0)
        {
            WmlRunProperties bandingColumn = verticalEvenBandingStyle
                    .getRunProperties();
            if (bandingColumn != null)
            {
                work.copyProperties(bandingColumn, true);
                propertiesApplied = true;
            }
        }

        // Row and column parts follow the bands; for flag 0x28 (first row plus whole table), only
        // the main and first-row run properties are merged.
        if ((flag & FLAG_FIRST_ROW_STYLE) != 0)
        {
            WmlRunProperties firstRow = firstRowStyle.getRunProperties();
            if (firstRow != null)
            {
                work.copyProperties(firstRow, true);
                propertiesApplied = true;
            }
        }

        if ((flag & FLAG_LAST_ROW_STYLE) != 0)
        {
            WmlRunProperties lastRow = lastRowStyle.getRunProperties();
            if (lastRow != null)
            {
                work.copyProperties(lastRow, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_FIRST_COL_STYLE) != 0)
        {
            WmlRunProperties firstCol = firstColStyle.getRunProperties();
            if (firstCol != null)
            {
                work.copyProperties(firstCol, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_LAST_COL_STYLE) != 0)
        {
            WmlRunProperties lastCol = lastColStyle.getRunProperties();
            if (lastCol != null)
            {
                work.copyProperties(lastCol, true);
                propertiesApplied = true;
            }
        }
        
        // Corner run properties are copied after all the row and column parts.
        if ((flag & FLAG_SOUTH_WEST_STYLE) != 0)
        {
            WmlRunProperties styleProperties = SouthwestStyle.getRunProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_SOUTH_EAST_STYLE) != 0)
        {
            WmlRunProperties styleProperties = SoutheastStyle.getRunProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_NORTH_WEST_STYLE) != 0)
        {
            WmlRunProperties styleProperties = NorthwestStyle.getRunProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_NORTH_EAST_STYLE) != 0)
        {
            WmlRunProperties styleProperties = NortheastStyle.getRunProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        

        // Null tells the caller that no part had run properties for this flag, which is distinct
        // from an empty properties object.
        if (!propertiesApplied)
        {
            return null;
        }
        return work;
    }

    /**
     * Get properties for table cells
     * 
     * @param flag integer containing the style flag
     * @return work WmlTableCellProperties, or null if no style applies
     */
    public WmlTableCellProperties getTableCellProperties(int flag)
    {
        // Cell properties follow the same pattern and order as the other two getters, drawing on
        // each part's table cell properties.
        WmlTableCellProperties work = new WmlTableCellProperties();
        
        boolean propertiesApplied = false;
        
        // The main part's cell properties go in first and unconditionally.
        WmlTableCellProperties overallProperties = mainTableStyle
                .getTableCellProperties();
        if (overallProperties != null)
        {
            work.copyProperties(overallProperties, true);
            propertiesApplied = true;
           
        }

        // Bands are copied before the row and column parts; flag 0x208 merges the main part, then
        // the horizontal odd band.
        if ((flag & FLAG_HORIZONTAL_ODD_BANDING_STYLE) != 0)
        {
            WmlTableCellProperties oddBandingRow = horizontalOddBandingStyle
                    .getTableCellProperties();
            if (oddBandingRow != null)
            {
                work.copyProperties(oddBandingRow, true);
                propertiesApplied = true;
            }
        }

        if ((flag & FLAG_HORIZONTAL_EVEN_BANDING_STYLE) != 0)
        {
            WmlTableCellProperties oddBandingRow = horizontalEvenBandingStyle
                    .getTableCellProperties();
            if (oddBandingRow != null)
            {
                work.copyProperties(oddBandingRow, true);
                propertiesApplied = true;
            }
            
        }

        if ((flag & FLAG_VERTICAL_ODD_BANDING_STYLE) != 0)
        {
            WmlTableCellProperties bandingColumn = verticalOddBandingStyle
                    .getTableCellProperties();
            if (bandingColumn != null)
            {
                work.copyProperties(bandingColumn, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_VERTICAL_EVEN_BANDING_STYLE) != 0)
        {
            WmlTableCellProperties bandingColumn = verticalEvenBandingStyle
                    .getTableCellProperties();
            if (bandingColumn != null)
            {
                work.copyProperties(bandingColumn, true);
                propertiesApplied = true;
            }
        }
        // First and last row parts come next, then first and last column parts. A flag from
        // getStyleFlag never carries both row bits, since its row check is an else-if.
        if ((flag & FLAG_FIRST_ROW_STYLE) != 0)
        {
            WmlTableCellProperties firstRow = firstRowStyle
                    .getTableCellProperties();
            if (firstRow != null)
            {
                work.copyProperties(firstRow, true);
                propertiesApplied = true;
            }
        }

        if ((flag & FLAG_LAST_ROW_STYLE) != 0)
        {
            WmlTableCellProperties lastRow = lastRowStyle
                    .getTableCellProperties();
            if (lastRow != null)
            {
                work.copyProperties(lastRow, true);
                propertiesApplied = true;
            }
        }

        if ((flag & FLAG_FIRST_COL_STYLE) != 0)
        {
            WmlTableCellProperties firstCol = firstColStyle
                    .getTableCellProperties();
            if (firstCol != null)
            {
                work.copyProperties(firstCol, true);
                propertiesApplied = true;
            }
        }

        if ((flag & FLAG_LAST_COL_STYLE) != 0)
        {
            WmlTableCellProperties lastCol = lastColStyle
                    .getTableCellProperties();
            if (lastCol != null)
            {
                work.copyProperties(lastCol, true);
                propertiesApplied = true;
            }
        }
        
        // Corner parts come last. getStyleFlag sets at most one corner bit, but a hand-built flag
        // with several would merge them in south-west, south-east, north-west, north-east order.
        if ((flag & FLAG_SOUTH_WEST_STYLE) != 0)
        {
            WmlTableCellProperties styleProperties = SouthwestStyle.getTableCellProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_SOUTH_EAST_STYLE) != 0)
        {
            WmlTableCellProperties styleProperties = SoutheastStyle.getTableCellProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_NORTH_WEST_STYLE) != 0)
        {
            WmlTableCellProperties styleProperties = NorthwestStyle.getTableCellProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        if ((flag & FLAG_NORTH_EAST_STYLE) != 0)
        {
            WmlTableCellProperties styleProperties = NortheastStyle.getTableCellProperties();
            if (styleProperties != null)
            {
                work.copyProperties(styleProperties, true);
                propertiesApplied = true;
            }
        }
        

        // Returns null when nothing contributed, matching the paragraph and run getters.
        if (!propertiesApplied)
        {
            return null;
        }
        return work;
    }

    /**
     * Returns the Overall Style
     * 
     * @return Whole Table Style
     */
    public TableStylePart getMainTableStyle()
    {
        // Returns the field itself, not a copy, so changes made through it show up in later parse,
        // copyProperties and property lookups on this style.
        return mainTableStyle;
    }

    /**
     * Returns the Horizontal Odd Row Style
     * 
     * @return Horizontal Odd Row Style
     */
    public TableStylePart getHorizontalOddBandingStyle()
    {
        return horizontalOddBandingStyle;
    }

    /**
     * Returns the firstRow Style
     * 
     * @return firstRow Style
     */
    public TableStylePart getFirstRowStyle()
    {
        return firstRowStyle;
    }

    /**
     * Returns the firstCol Style
     * 
     * @return firstCol Style
     */
    public TableStylePart getFirstColStyle()
    {
        return firstColStyle;
    }

    /**
     * Returns the Table Name
     * 
     * @return Table Name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the Table Name
     * 
     * @param name Table Style Name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Replaces the First Column Style
     * 
     * @param firstColStyle Replacement Style
     */
    public void setFirstColStyle(TableStylePart firstColStyle)
    {
        // Replaces the slot object itself; every later call uses the new part, and this style no
        // longer refers to the old one.
        this.firstColStyle = firstColStyle;
    }

    /**
     * Sets the first row style
     * 
     * @param firstRowStyle Replacement Style
     */
    public void setFirstRowStyle(TableStylePart firstRowStyle)
    {
        this.firstRowStyle = firstRowStyle;
    }

    
    /**
     * Sets the Horizontol Odd Style
     * 
     * @param horizontalOddBandingStyle Replacement Style
     */
    public void setHorizontalOddBandingStyle(
            TableStylePart horizontalOddBandingStyle)
    {
        this.horizontalOddBandingStyle = horizontalOddBandingStyle;
    }

    /**
     * Sets the Main Table Style
     * 
     * @param mainTableStyle Replacement Style
     */
    public void setMainTableStyle(TableStylePart mainTableStyle)
    {
        // Replacing the main part changes what every property getter merges first, for all cells.
        this.mainTableStyle = mainTableStyle;
    }

    /**
     * Obtain the Horizontal Even Band Style
     * 
     * @return Horizontal Even Banding Style
     */
    public TableStylePart getHorizontalEvenBandingStyle()
    {
        return horizontalEvenBandingStyle;
    }

    /**
     * Sets the Horizontal Even Banding Style
     * 
     * @param horizontalEvenBandingStyle Replacement Style
     */
    public void setHorizontalEvenBandingStyle(
            TableStylePart horizontalEvenBandingStyle)
    {
        this.horizontalEvenBandingStyle = horizontalEvenBandingStyle;
    }

    /**
     * Obtain the Vertical Odd Style
     * 
     * @return Vertical Odd Style
     */
    public TableStylePart getVerticalOddBandingStyle()
    {
        return verticalOddBandingStyle;
    }

    /**
     * Sets the Vertical Odd Style
     * 
     * @param verticalOddBandingStyle Replacement Style
     */
    public void setVerticalOddBandingStyle(
            TableStylePart verticalOddBandingStyle)
    {
        this.verticalOddBandingStyle = verticalOddBandingStyle;
    }

    /**
     * Obtain the Vertical Even Banding Style
     * 
     * @return Vertical Even Banding Style
     */
    public TableStylePart getVerticalEvenBandingStyle()
    {
        return verticalEvenBandingStyle;
    }

    /**
     * Sets the Vertical Even Style
     * 
     * @param verticalEvenBandingStyle Replacement Style
     */
    public void setVerticalEvenBandingStyle(
            TableStylePart verticalEvenBandingStyle)
    {
        this.verticalEvenBandingStyle = verticalEvenBandingStyle;
    }

    /**
     * Obtain the Last Row Style
     * 
     * @return Last Row Style
     */
    public TableStylePart getLastRowStyle()
    {
        return lastRowStyle;
    }

    /**
     * Sets the Last Row Style
     * 
     * @param lastRowStyle Replacement Style
     */
    public void setLastRowStyle(TableStylePart lastRowStyle)
    {
        this.lastRowStyle = lastRowStyle;
    }
    
    /**
     * Obtain the Last Col Style
     * 
     * @return Last Col Style
     */
    public TableStylePart getLastColStyle()
    {
        return lastColStyle;
    }
    /**
     * Sets the Last Col Style
     * 
     * @param lastColStyle Replacement Style
     */
    public void setLastColStyle(TableStylePart lastColStyle)
    {
        this.lastColStyle = lastColStyle;
    }
    
    /**
     * Returns Southeast Corner Style
     * @return Southeast Corner Style
     */
    public TableStylePart getSoutheastStyle()
    {
        // Corner getters return the field itself, the same object that copyProperties on another
        // style reads from.
        return SoutheastStyle;
    }
    /**
     * Sets Southeast Corner Style
     * 
     * @param part Replacement style
     */
    public void setSoutheastStyle(TableStylePart part)
    {
        // Setting a corner replaces the part object, and parse and the property getters then use
        // the new one.
        SoutheastStyle = part;
    }
    /**
     * Returns Southwest Corner Style
     * @return Southwest Corner Style
     */
    public TableStylePart getSouthwestStyle()
    {
        return SouthwestStyle;
    }
    /**
     * Sets Southwest Corner Style
     * 
     * @param part Replacement Style
     */
    public void setSouthwestStyle(TableStylePart part)
    {
        SouthwestStyle = part;
    }
    /**
     * Returns Northeast Corner Style
     * @return Northeast Corner Style
     */
    public TableStylePart getNortheastStyle()
    {
        return NortheastStyle;
    }
    /**
     * Sets Northeast Corner Style
     * 
     * @param part Northeast Corner Style
     */
    public void setNortheastStyle(TableStylePart part)
    {
        NortheastStyle = part;
    }
    /**
     * Returns Northwest Corner Style
     * @return Northwest Corner Style
     */
    public TableStylePart getNorthwestStyle()
    {
        return NorthwestStyle;
    }
    /**
     * Sets Northwest Corner Style
     * 
     * @param part Replacement Style
     */
    public void setNorthwestStyle(TableStylePart part)
    {
        // As with the other setters, the argument is stored as passed, without any check.
        NorthwestStyle = part;
    }
}
