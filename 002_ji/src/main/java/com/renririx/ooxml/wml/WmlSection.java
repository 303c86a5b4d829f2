/*
 * Builds one page section of a WordprocessingML document from its section-properties XML element.
 * The parsing constructor takes the next section number from the shared WmlContext and copies a
 * default from it. It then walks each child element in the main namespace and hands it to
 * processTag. processTag turns sizes, margins, borders, page numbering, title-page flag,
 * header/footer relationship ids and note properties into the numeric codes and fields inherited
 * from Section. Watermark and note properties are held here with plain accessors.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.Section;
import com.renririx.xml.XmlElement;

public class WmlSection extends Section{
    /**
     * Only ever assigned through setWaterMark; the parsing code never fills it.
     */
    Watermark waterMark = null;
    /**
     * Null unless a footnotePr child was parsed or the setter was called.
     */
    FootnoteProperties footnoteProp = null;
    EndnoteProperties endnoteProp = null;
    
    /**
     * Does not touch any context counter, so id keeps whatever default Section gives it.
     */
    public WmlSection() {
    }
    public WmlSection(XmlElement sectionNode, WmlContext context) {
        // The counter is advanced before the null check, so even a null section node uses up a
        // section number. Ids therefore follow construction order.
        context.incrementSectionCounter();
        this.id = context.getSectionCounter();
        if (sectionNode == null) {
            return;
        }
        
        // Glean some default values from Context
        if (context != null) {
            // The odd/even header setting is document-wide, so it comes from the context rather
            // than from this section's XML.
            this.evenPageFlag = context.isDiffrentOddEvenFlag();
        }
        
        // Reads only children in the main namespace; each one is dispatched independently, so a
        // later duplicate element overwrites what an earlier one set.
        XmlElement child = sectionNode.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        while (child != null) {
            processTag(child, context);
            child = child.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
    }
    private void processTag(XmlElement tag, WmlContext context) {
        // This check is a standalone if, not part of the else-if chain below, though a "type" tag
        // matches none of those names anyway.
        if (tag.getLocalName().equals("type")) {
            String type = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
            // Codes are evenPage 1, oddPage 2, continuous 3; any other value leaves sectionType as
            // it was.
            if (type.equals("evenPage")) {
                this.sectionType = 1;
            } else if (type.equals("oddPage")) {
                this.sectionType = 2;
            } else if (type.equals("continuous")) {
                this.sectionType = 3;
            }
        }
        // Sizes and margins are given in twentieths of a point
        if (tag.getLocalName().equals("pgSz")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
                this.pageWidth = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "w", 0);
                // Twentieths of a point become points, e.g. w="12240" gives 612.0; the float cast
                // keeps the fraction.
                this.pageWidth = this.pageWidth / (float) 20;
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "h")) {
                this.pageHeight = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "h", 0);
                // For example h="15840" gives 792.0 points.
                this.pageHeight = this.pageHeight / (float) 20;
            }
        } else if (tag.getLocalName().equals("pgBorders")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "offsetFrom")) {
                String offsetFrom = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "offsetFrom", true);
                // offsetFrom maps page to 1 and text to 2. An unrecognised value leaves the
                // setting untouched.
                if (offsetFrom.equals("page")) {
                    this.pageBorderProperties
                        .setPageBorderOffsetFrom(1);
                } else if (offsetFrom.equals("text")) {
                    this.pageBorderProperties
                        .setPageBorderOffsetFrom(2);
                }
            } else {
                // A missing offsetFrom is treated as text, code 2.
                this.pageBorderProperties
                    .setPageBorderOffsetFrom(2);
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "display")) {
                String pageBorderApplyOption = tag.getAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "display", true);
                // display maps allPages 1, firstPage 2, notFirstPage 3; a missing attribute falls
                // back to 1 below.
                if (pageBorderApplyOption.equals("allPages")) {
                    this.pageBorderProperties
                        .setApplyPageBorder(1);
                } else if (pageBorderApplyOption.equals("firstPage")) {
                    this.pageBorderProperties
                        .setApplyPageBorder(2);
                } else if (pageBorderApplyOption.equals("notFirstPage")) {
                    this.pageBorderProperties
                        .setApplyPageBorder(3);
                }
            } else {
                this.pageBorderProperties
                    .setApplyPageBorder(1);
            }
            XmlElement borderNode = tag.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
            while (borderNode != null) {
                // Every child of pgBorders is turned into a WmlBorder; one whose location is not 0
                // to 3 is built and then dropped.
                WmlBorder pageBorder = new WmlBorder(borderNode);
                // Border locations: 0 left, 1 right, 2 top, 3 bottom
                if (pageBorder.getLocation() == 2) {
                    this.pageBorderProperties.setTopBorder(pageBorder);
                } else if (pageBorder.getLocation() == 3) {
                    this.pageBorderProperties.setBottomBorder(pageBorder);
                } else if (pageBorder.getLocation() == 1) {
                    this.pageBorderProperties.setRightBorder(pageBorder);
                } else if (pageBorder.getLocation() == 0) {
                    this.pageBorderProperties.setLeftBorder(pageBorder);
                }
                // Each later border for the same side replaces the earlier one in
                // pageBorderProperties.
                borderNode = borderNode.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    null);
            }
        } else if (tag.getLocalName().equals("pgNumType")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "start")) {
                // -1 is the default for an unreadable start value, so a literal start of -1 is
                // treated the same as no start at all.
                this.startPageNumber = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "start", -1);
                if (this.startPageNumber != -1) {
                    // A valid start switches the section to its own numbering and sets pageNumType
                    // to 2.
                    this.useSectionNumbering = true;
                    this.pageNumType = 2;
                }
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fmt")) {
            	String pageNumberFormat = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "fmt", true);
            	// Stays -1 for any format not listed, and that -1 is still stored, overwriting an
            	// earlier value.
            	int value=-1;
            	if (pageNumberFormat.equals("bullet")){
                	value= 3;
                }else if (pageNumberFormat.equals("cardinalText")){
                	value= 10;
                }else if (pageNumberFormat.equals("decimal")){
                	value= 2;
                }else if (pageNumberFormat.equals("lowerLetter")){
                	value= 4;
                }else if (pageNumberFormat.equals("upperLetter")){
                	value= 5;
                }else if (pageNumberFormat.equals("lowerRoman")){
                	value= 6;
                }else if (pageNumberFormat.equals("upperRoman")){
                	value= 7;
                }else if (pageNumberFormat.equals("none")){
                	value= 1;
                }else if (pageNumberFormat.equals("ordinal")){
                	value= 8;
                }else if (pageNumberFormat.equals("decimalZero")){
                	value= 13;
                }
                this.pageNumberFormat = value;
            }
        }

        else if (tag.getLocalName().equals("pgMar")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top")) {
                this.marginTop = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top", 0);
                // For example top="1440" gives 72.0 points. The other five margins are converted
                // the same way, each only when its attribute is present.
                this.marginTop = this.marginTop / (float) 20;
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom")) {
                this.marginBottom = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom", 0);
                this.marginBottom = this.marginBottom / (float) 20;
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right")) {
                this.marginRight = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right", 0);
                this.marginRight = this.marginRight / (float) 20;
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left")) {
                this.marginLeft = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left", 0);
                this.marginLeft = this.marginLeft / (float) 20;
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "header")) {
                this.marginHeader = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "header", 0);
                this.marginHeader = this.marginHeader / (float) 20;
            }
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footer")) {
                this.marginFooter = tag.getIntAttribute(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footer", 0);
                this.marginFooter = this.marginFooter / (float) 20;
            }

        } else if (tag.getLocalName().equals("titlePg")) {
            // Unrecognised values leave the flag unchanged
            boolean value = this.startPageFlag;
            String val = tag.getAttribute(null, "val", true);
            // A bare titlePg element with no val counts as on.
            if (val == null || val.equals("")) {
                value = true;
            } else {
                // Accepts 1/true/on and 0/false/off. Anything else keeps the current
                // startPageFlag.
                if (val.equals("1") || val.equals("true") || val.equals("on")) {
                    value = true;
                } else if (val.equals("0") || val.equals("false")
                    || val.equals("off")) {
                    value = false;
                }
            }
            this.startPageFlag = value;

        } else if (tag.getLocalName().equals("headerReference")) {
            // The header is identified by its relationship id in the relationships namespace.
            // Without one the element is ignored entirely.
            String relId = tag.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                "id", true);
            if (relId != null) {
                String refType = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "type", true);

                // Only default, first and even types are stored. Others are dropped, and a
                // repeated type keeps the last id seen.
                if (refType.equals("default")) {
                    this.defaultHeaderId = relId;
                } else if (refType.equals("first")) {
                    this.firstHeaderId = relId;
                } else if (refType.equals("even")) {
                    this.evenHeaderId = relId;
                }
            }
        } else if (tag.getLocalName().equals("footerReference")) {
            // Footer references follow the same rules as header references, filling the matching
            // footer id fields.
            String relId = tag.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                "id", true);
            if (relId != null) {
                String refType = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "type", true);

                if (refType.equals("default")) {
                    this.defaultFooterId = relId;
                } else if (refType.equals("first")) {
                    this.firstFooterId = relId;
                } else if (refType.equals("even")) {
                    this.evenFooterId = relId;
                }
            }
        } else if (tag.getLocalName().equals("footnotePr")) {
            // A fresh object replaces any earlier one, so only the last footnotePr in the section
            // counts.
            this.footnoteProp = new FootnoteProperties();
            this.footnoteProp.parse(tag);
        }else if (tag.getLocalName().equals("endnotePr")) {
            // Built and parsed the same way as the footnote properties.
            this.endnoteProp = new EndnoteProperties();
            this.endnoteProp.parse(tag);
        }
    }
    /**
     * Null when the section had no footnotePr and the setter was never called.
     */
    public FootnoteProperties getFootnoteProp() {
        return footnoteProp;
    }
    public void setFootnoteProp(FootnoteProperties footnoteProp) {
        this.footnoteProp = footnoteProp;
    }
    /**
     * Null when the section had no endnotePr and the setter was never called.
     */
    public EndnoteProperties getEndnoteProp() {
        return endnoteProp;
    }
    public void setEndnoteProp(EndnoteProperties endnoteProp) {
        this.endnoteProp = endnoteProp;
    }
    /**
     * Null until setWaterMark is called; parsing never fills it.
     */
    public Watermark getWaterMark() {
        return waterMark;
    }
    public void setWaterMark(Watermark waterMark) {
        this.waterMark = waterMark;
    }
    
    
}
