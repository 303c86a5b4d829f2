/*
 * Extends the value axis reading with the three time units of a date axis. The constructor lets
 * ValueAxis parse the same element first. It then reads the val attribute of baseTimeUnit,
 * majorTimeUnit and minorTimeUnit. Each unit stays null when its element is absent, and each is
 * stored as the raw string without being checked against the DATE_UNIT constants.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * DateAxis
 * 
 */
public class DateAxis extends ValueAxis {

    public static String DATE_UNIT_DAYS = "days";
    public static String DATE_UNIT_MONTHS = "months";
    public static String DATE_UNIT_YEARS = "years";
    private String baseDateUnit;
    private String majorDateUnit;
    private String minorDateUnit;

    public String getBaseDateUnit() {
        return baseDateUnit;
    }

    public String getMajorDateUnit() {
        return this.majorDateUnit;
    }

    public String getMinorDateUnit() {
        return this.minorDateUnit;
    }

    public DateAxis(XmlElement asDocument, Context context) {
        // Java runs the superclass constructor first, so the ValueAxis fields are filled before
        // the time units are read.
        super(asDocument, context);
        this.Parse(asDocument);
    }

    private void Parse(XmlElement asDocument) {

        XmlElement xe = asDocument.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "baseTimeUnit");
        if (xe != null) {
            baseDateUnit = xe
                    .getAttribute(null, "val", true);
        }
        xe = asDocument.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "majorTimeUnit");

        if (xe != null) {
            majorDateUnit = xe.getAttribute(null,
                    "val", true);
        }

        xe = asDocument.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "minorTimeUnit");
        if (xe != null) {
            minorDateUnit = xe.getAttribute(null,
                    "val", true);
        }
    }
}
