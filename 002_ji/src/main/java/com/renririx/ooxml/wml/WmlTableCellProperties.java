/*
 * Reads a tcPr element into table cell properties: shading fill, grid span, vertical merge type,
 * cell borders and margins. parse visits each WordprocessingML child, and processTag dispatches on
 * its local name. Each element overwrites only the fields it sets, so values copied in beforehand
 * survive for elements that are absent. Unrecognised children are ignored.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableCellProperties;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class WmlTableCellProperties extends TableCellProperties {
    
    /**
     * Set only by the two-argument constructor and handed to Shading in processTag.
     */
    WmlContext context;
    public WmlTableCellProperties() {
        super();
    }
    
    public WmlTableCellProperties(XmlElement el, WmlContext context) {
        this.context =context;
        parse(el,context);
        
    }



    public void parse(XmlElement e, WmlContext context) {
        for (XmlElement c = e.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null); c != null; c = c.getSibling(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null)) {
            processTag(c);
        }
        
    }

    public void processTag(XmlElement c) {
        if (c == null)
            return;
        if (c.getLocalName().equals("shd")) {
            Shading shd = new Shading(context, 3);
            shd.parse(c);
            // Only the resolved colour is kept from the shading element.
            shadingFill = shd.getColor();
            return;

        }
        else if (c.getLocalName().equals("gridSpan")) {
            // Without val the span is left as it was; 0 is the fallback passed when reading the
            // value.
            if (c.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                grid_span_val = c.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0);
            return;
        }
        else if (c.getLocalName().equals("vMerge")) {
            // restart and continue set the matching type, any other value leaves it unchanged, and
            // a vMerge with no val counts as continue.
            if (c.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")){
               String str = c.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false);
               
               if(str.equals("restart"))
                   v_merge_val =   VERTICAL_ROW_MERGEING_TYPE_RESTART;
               if(str.equals("continue"))
                   v_merge_val =   VERTICAL_ROW_MERGEING_TYPE_CONTINUE;
            }else {
                v_merge_val =   VERTICAL_ROW_MERGEING_TYPE_CONTINUE;
            }
            return;
        }else if (c.getLocalName().equals("tcBorders")) {
            // Each child element becomes one WmlBorder, and the whole border set is replaced
            // rather than merged with earlier borders.
            ArrayList list = new ArrayList<>();
            for (XmlElement b = c.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null); b != null; b = b.getSibling(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null)) {
                list.add(new WmlBorder(b));
            }
            this.cellBorders = new TableCellBorders(list) ;
            return;
        }
        else if (c.getLocalName().equals("tcMar")) {
            // Integer division truncates, so w="150" gives 7, not 7.5; a missing side keeps its
            // earlier value, and a side with no w gives 0.
            XmlElement childEl;
            // margins are given in twentieths of a point
            if ((childEl = c.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top")) != null)
                marginTop = childEl.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            if ((childEl = c.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom")) != null)
                marginBottom = childEl.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            if ((childEl = c.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left")) != null)
                marginLeft = childEl.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            if ((childEl = c.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right")) != null)
                marginRight = childEl.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
        }
        
    }

    
}
