/*
 * Holds one layout constraint parsed from XML. It names the quantity being constrained (type) and
 * what it applies to (for, forName, ptType), and gives either a fixed value or a reference to
 * another quantity with an optional factor. parse sorts each constraint into one of the calcType
 * classes. The rest of the class only exposes the parsed fields.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.xml.XmlElement;

public class Constraint
{
    public static final String TYPE_ALIGN_OFFSET = "alignOff";
    public static final String TYPE_BOTTOM = "b";
    public static final String TYPE_BEGIN_MARGIN = "begMarg";
    public static final String TYPE_BEGIN_PADDING = "begPad";
    public static final String TYPE_BENDING_DISTANCE = "bendDist";
    public static final String TYPE_BOTTOM_MARGIN = "bMarg";
    public static final String TYPE_BOTTOM_OFFSET = "bOff";
    public static final String TYPE_CONN_DISTANCE = "connDist";
    public static final String TYPE_CENTER_X = "ctrX";
    public static final String TYPE_CENTER_X_OFFSET = "ctrXOff";
    public static final String TYPE_CENTER_Y = "ctrY";
    public static final String TYPE_CENTER_Y_OFFSET = "ctrYOff";
    public static final String TYPE_DIAMETER = "diam";
    public static final String TYPE_END_MARGIN = "endMarg";
    public static final String TYPE_END_PADDING = "endPad";
    public static final String TYPE_HEIGHT = "h";
    public static final String TYPE_ARROW_HEAD_HEIGHT = "hArH";
    public static final String TYPE_HEIGHT_OFFSET = "hOff";
    public static final String TYPE_WIDTH = "w";
    public static final String TYPE_ARROW_HEAD_WIDTH = "wArH";
    public static final String TYPE_WIDTH_OFFSET = "wOff";
    public static final String TYPE_LEFT = "l";
    public static final String TYPE_LEFT_MARGIN = "lMarg";
    public static final String TYPE_LEFT_OFFSET = "lOff";
    public static final String TYPE_PRIMARY_FONT_SIZE = "primFontSz";
    public static final String TYPE_SECOND_FONT_SIZE = "secFontSz";
    public static final String TYPE_RIGHT = "r";
    public static final String TYPE_RIGHT_MARGIN = "rMarg";
    public static final String TYPE_RIGHT_OFFSET = "rOff";
    public static final String TYPE_TOP = "t";
    public static final String TYPE_TOP_MARGIN = "tMarg";
    public static final String TYPE_TOP_OFFSET = "tOff";

    public static final String TYPE_SPACING = "sp";
    public static final String TYPE_SIB_SPACING = "sibSp";
    public static final String TYPE_SECOND_SIB_SPACING = "secSibSp";

    /**
     * The three possible values of calcType. NOT_SPECIFIED stays only when val, refType and type
     * are all empty.
     */
    public static final int NOT_SPECIFIED = 0;
    public static final int IS_VALUE = 1;
    public static final int IS_RELATIVE = 2;
    
    String type;
    String refType;
    String stringFactor = null;
    /**
     * Stays 0 unless the constraint is relative and has a non-empty fact attribute.
     */
    float factor;
    String forVal;
    String refFor;
    String forName;
    String refForName;
    String operator;
    String pointType;
    String refPointType;
    String stringValue;
    /**
     * Set only when val is non-empty; inf maps to 1000.
     */
    float value;
    private int calcType = NOT_SPECIFIED;



    /**
     * The read attributes are compared with equals without null checks, so each getAttribute call
     * here must return a non-null string.
     */
    public void parse(XmlElement elem)
    {
        type = elem.getAttribute(null, "type", true);
        refType = elem.getAttribute(null, "refType", true);
        stringFactor = elem.getAttribute(null, "fact", true);
        forVal = elem.getAttribute(null, "for", true);
        refFor = elem.getAttribute(null, "refFor", true);
        refForName = elem.getAttribute(null, "refForName", true);
        forName = elem.getAttribute(null, "forName", true);
        operator = elem.getAttribute(null, "op", true);
        pointType = elem.getAttribute(null, "ptType", true);
        refPointType = elem.getAttribute(null, "refPtType", true);
        stringValue = elem.getAttribute(null, "val", true);

        // A non-empty val makes the constraint a fixed value. Any text other than inf goes through
        // Float.parseFloat, which throws NumberFormatException on non-numeric input.
        if(!stringValue.equals("")){
            calcType = IS_VALUE;
            if(stringValue.equalsIgnoreCase("inf"))
                value = 1000;
            else
                value = Float.parseFloat(stringValue);
        }
        else if(refType.equals(""))
            refType = type;

        // A missing operator defaults to equ.
        if(operator.equals(""))
            operator ="equ";

        // This check runs after the value branch, so a constraint with both val and refType ends
        // up IS_RELATIVE while value still holds the parsed number.
        if(!refType.equals(""))
        {
            calcType = IS_RELATIVE;

            if(!stringFactor.equals(""))
                factor = Float.parseFloat(stringFactor);
        }


    }

    public String getType() {
        return type;
    }

    public String getRefType() {
        return refType;
    }


    public String getStringFactor() {
        return stringFactor;
    }

    public float getFactor() {
        return factor;
    }

    public String getForVal() {
        return forVal;
    }

    public String getRefForName() {
        return refForName;
    }

    public String getForName() {
        return forName;
    }

    public String getOperator() {
        return operator;
    }

    public String getPointType() {
        return pointType;
    }

    public String getStringValue() {
        return stringValue;
    }

    public float getValue() {
        return value;
    }

    public String getRefFor() {
        return refFor;
    }

    public void setRefFor(String refFor) {
        this.refFor = refFor;
    }

    public int getCalcType() {
        return calcType;
    }

    public String getRefPointType() {
        return refPointType;
    }
}
