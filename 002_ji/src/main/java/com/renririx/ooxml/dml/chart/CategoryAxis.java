/*
 * Category-axis variant of Axis that stores the context before running Axis's parse, which needs
 * it to read text and shape properties.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class CategoryAxis extends Axis {
    public CategoryAxis(XmlElement categoryAxis, Context context) {
        this.context = context;
        super.parse(categoryAxis);
    }
}
