/*
 * Parses a table row's properties; only the row height is read, from the tr element's h attribute.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class TableRowProperties extends com.renririx.ooxml.flowmodel.TableRowProperties {

    public TableRowProperties() {
        super();
    }

    public TableRowProperties(XmlElement xmlElement, Context context) {
        super();
        parse(xmlElement, context);
    }

    private boolean parse(XmlElement xmlElement, Context context) {
        if (xmlElement == null) {
            if (context != null) {
                context.getLogger().log(1, "dml.TableRowProperties." + //NOI18N
                      "java parse(XmlElement ,Context) : XmlElement Is null");//NOI18N
            }
            return false;
        }
        if (xmlElement.hasAttribute(null, "h")) {
        }
        // h is in EMUs; dividing by 12700 gives points. For example, 370840 gives 29.2 pt, and a
        // missing attribute gives 0.
        this.trHeight_val = (xmlElement.getFloatAttribute(null, "h", 0f) / 12700f);
        return true;
    }
}
