package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.TableRowProperties;
import com.renririx.xml.XmlElement;

/*This class contain table row properties*/
public class WmlTableRowProperties extends TableRowProperties {
    
    /* table row properties */
    //XML_element trHeight
    /*  w:hRule   . . This is a string value Two types table row heights
            exact  -- row height is fixed
            auto  -- auto height (default)
            atLeast  -- at least the given height
     */
    /*  w:val   . . This is a twip value expressed as a unsigned integer, which describes
            the row height
     */
    
    /*XML_element  gridBefore(This element specifies the number of
           grid columns in the table grid to skip before the first cell in
           this row is displayed)*/
    /*w:val   . . This attribute specifies the number of empty grid
           columns which shall be skipped at the beginning of any rendered
           row in the parent table. Each skipped grid column represents an
           empty cell which is not rendered in that particular row. In other
           words, this attribute specifies the starting grid column at which
           the first cell in this row is displayed.
     */
    /*XML_element wBefore(width before the first cell in the row)*/
    
    /* w:w    . . width in twips */
    /*XML_element ins=insertion, del=deletion
     */
    public WmlTableRowProperties() {
    }
    
    /**
     * Reads the children of the trPr element. With no node or no trPr, every row property keeps
     * its default.
     */
    public WmlTableRowProperties(XmlElement node, WmlContext context) {
        if(node != null) {
            XmlElement child = node.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "trPr");
            if(child != null) {
                child = child.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);
            }
            
            while(child != null) {
                processTag(child);
                
                child = child.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
            }
        }
    }
    
    public void processTag(XmlElement p) {
        
        // A null element is ignored, so callers may pass elements looked up without checking them.
        if(p == null)
            return;
        
        if(p.getLocalName().equals("trHeight")) {
            if(p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hRule")) {
                String heightRule = p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hRule" ,false);
                // An hRule value other than these three leaves rowHeightRule unchanged.
                if(heightRule.equals("exact")) {
                    rowHeightRule = TableRowProperties.ROW_HEIGHT_RULE_EXACT;
                } else if (heightRule.equals("auto")) {
                    rowHeightRule = TableRowProperties.ROW_HEIGHT_RULE_AUTO;
                } else if(heightRule.equals("atLeast")) {
                    rowHeightRule = TableRowProperties.ROW_HEIGHT_RULE_ATLEAST;
                }
            }
            
            if(p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                // Twips to points: a val of 400 gives 20.0.
                trHeight_val = p.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0.0f) / 20f;
            }
        } else if (p.getLocalName().equals("gridBefore")) {
            if(p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                // The fallback of -1 is used only when val exists but cannot be read as an
                // integer.
                trGridBefor = p.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", -1);
            }
        } else if (p.getLocalName().equals("wBefore")) {
            if(p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
                trGridWidthBefore = p.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0.0f) / 20f;
            }
        } else if(p.getLocalName().equals("ins")) {
            // A row can carry both ins and del. The one that comes later in document order decides
            // rowStatus: 1 means inserted and 2 means deleted.
            rowStatus = 1.0f;
        } else if (p.getLocalName().equals("del")) {
            rowStatus = 2.0f;
        }
    }
}
