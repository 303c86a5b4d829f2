/*
 * Reads one indexed numeric point from an element: its idx attribute as an int and the text of its
 * c:v child as a double.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.xml.XmlElement;

public class CategoryValue {

    private int categoryId;

    private double categoryValue;

    public CategoryValue(XmlElement cat) {
        parse(cat);
    }

    private void parse(XmlElement cat) {
        this.categoryId = Integer.valueOf(cat.getAttribute(null, "idx", true));
        // A missing c:v child makes the chained call fail, and non-numeric text throws
        // NumberFormatException. For example, idx="2" with text 3.5 gives id 2 and value 3.5.
        this.categoryValue = Double.valueOf(cat.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "v").getText(true));
    }

    public int getCategoryId() {
        return categoryId;
    }

    public double getCategoryValue() {
        return categoryValue;
    }
}
