/*
 * Turns a WordprocessingML table-properties element into the fields inherited from
 * TableProperties, plus a style id and a four-character look value kept here. The two-argument
 * constructor reads the style reference first. parse then walks the child elements and hands each
 * one to processTag, which switches on the local name and writes the matching fields; unknown
 * names are ignored, and a repeated element overwrites earlier values. Lengths arrive in
 * twentieths of a point and are divided by 20 to give points. After parsing, the is* queries
 * decode the look characters, and the margin getters give the table-wide cell margin defaults that
 * WmlTableRow copies into cells lacking their own.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableProperties;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class WmlTableProperties extends TableProperties {

    /**
     * Holds the tblStyle val attribute, or null when there is no tblStyle child and setStyle is
     * never called.
     */
    private String Style;


    /**
     * Leaves every field at its initializer value, so margins start at 0, 0, 5 and 5 points and
     * all look characters are the zero char.
     */
    public WmlTableProperties() {
    }

    public WmlTableProperties(XmlElement node, WmlContext context) {
        // The style id is read here because processTag has no tblStyle branch and ignores that
        // child when parse reaches it; field initializers such as styleLook have already run by
        // this point.
        XmlElement child = node.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblStyle");
        if (child != null) {
            Style = child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
        }
        parse(node, context);
    }

    /**
     * Visits the children in document order and passes each to processTag, so the last occurrence
     * of a repeated element decides the result.
     */
    public void parse(XmlElement node, WmlContext context) {
        XmlElement p = node.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        while (p != null) {
            processTag(p);
            p = p.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
    }

    /**
     * Each branch sets only the fields it recognizes, so the method can be fed one element at a
     * time on an object that already holds values.
     */
    public void processTag(XmlElement p) {
        if (p.getLocalName().equals("tblpPr")) {
            // Any tblpPr child marks the table floating, even when it carries none of the
            // attributes read below.
            isFloating = true;
            // Anchors are stored as codes shared by both axes: page is 1, margin 2, text 3; a
            // value not matched by the branches below leaves the field as it was.
            if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "horzAnchor")) {
                if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "horzAnchor",
                                   false).equals("page")) {
                    horzAnchorType = 1;
                }
                else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                        "horzAnchor", false).equals("margin")) {
                    horzAnchorType = 2;
                }
            }
            if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                               "vertAnchor")) {
                if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vertAnchor",
                                   false).equals("page")) {
                    vertAnchorType = 1;
                }
                else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                        "vertAnchor", false).equals("text")) {
                    vertAnchorType = 3;
                }
            }
            if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","tblpX")) {
                // Integer division truncates: a tblpX of 1450 gives 72 points, and so does 1455.
                abosulteXDistance = p.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "tblpX", 0)/20;
            }
            if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblpY")) {
               abosulteYDistance = p.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                                   "tblpY", 0)/20;
           }
            if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblpXSpec")) {
                // left, right and center map to 1, 2 and 3; any other value leaves
                // relativeXAlignment unchanged.
                if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","tblpXSpec",false).
                equals("left")) {
                   relativeXAlignment = 1;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                       "tblpXSpec", false).equals("right")) {
                   relativeXAlignment = 2;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                       "tblpXSpec", false).equals("center")) {
                   relativeXAlignment = 3;
               }
           }
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "topFromText")) {
           }
           // Float division keeps fractions, so a topFromText of 150 becomes 7.5 points; the other
           // three text distances below use the same conversion, with 0 passed as the fallback.
           distanceFromTop = p.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                               "topFromText", 0) / 20f;
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottomFromText")) {
           }
           distanceFromBottom = p.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
               "bottomFromText", 0) / 20f;

           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "leftFromText")) {
           }
           distanceFromLeft = p.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
               "leftFromText", 0) / 20f;


           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rightFromText")) {
           }
           distanceFromRight = p.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
               "rightFromText", 0) / 20f;
       }
       else if (p.getLocalName().equals("bidiVisual")) {
           // The presence of the element alone sets bidi to 1; no val attribute is consulted.
           bidi = 1;
       }
       else if (p.getLocalName().equals("jc")) {
           // Each val string maps to a fixed code, from 1 for both to 10 for thaiDistribute; an
           // unlisted value or a missing attribute leaves jc_val unchanged.
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val")) {
               if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                   equals("both")) {
                   jc_val = 1;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("center")) {
                   jc_val = 2;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("distribute")) {
                   jc_val = 3;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("highKashida")) {
                   jc_val = 4;
               }

               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("left")) {
                   jc_val = 5;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("lowKashida")) {
                   jc_val = 6;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("mediumKashida")) {
                   jc_val = 7;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("numTab")) {
                   jc_val = 8;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("right")) {
                   jc_val = 9;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false).
                        equals("thaiDistribute")) {
                   jc_val = 10;
               }
           }
       }
       else if(p.getLocalName().equals("shd")){
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill")) {
               // Fill and color are stored as the raw attribute strings; no colour parsing happens
               // here.
               shadingFill = p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill", false);
           }
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "color")) {
               shadingColor = p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "color", false);
           }
       }
       else if (p.getLocalName().equals("tblBorders")) {

           // Each child of tblBorders becomes a WmlBorder, in document order, and the whole list
           // replaces cellBorders, so borders from an earlier tblBorders are not merged in.
           ArrayList borders = new ArrayList ();
           XmlElement childElement = p.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
           while (childElement != null) {
               WmlBorder border = new WmlBorder(childElement);
               borders.add(border);
               childElement = childElement.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                   null);
           }
           cellBorders = new TableCellBorders(borders);
       }
       else if (p.getLocalName().equals("tblInd")) {
           // tblInd and tblW share the type codes auto 1, dxa 2, nil 3, pct 4; any other value
           // leaves the code unchanged.
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type")) {
               if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", false).
                   equals("auto")) {
                   tblInd_type = 1;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", false).
                        equals("dxa")) {
                   tblInd_type = 2;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", false).
                        equals("nil")) {
                   tblInd_type = 3;
               }
               else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", false).
                        equals("pct")) {
                   tblInd_type = 4;
               }
           }
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
               // Integer division gives whole points, so a w of 360 yields 18.
               tblInd_val = p.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0)/20;
           }
       }
       else if (p.getLocalName().equals("tblW")) {
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type")) {
               if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type",false).
               equals("auto")) {
                  table_width_type = 1;
              }
              else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type",false).
                       equals("dxa")) {
                  table_width_type = 2;
              }
              else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type",false).
                       equals("nil")) {
                  table_width_type = 3;
              }
              else if (p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type",false).
                       equals("pct")) {
                  table_width_type = 4;
              }
           }
           if (p.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
               // Unlike tblInd, the width is stored without division, so its unit follows
               // table_width_type and stays in whatever units the document used.
               table_width_val = p.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0);
           }
       }
       else if (p.getLocalName().equals("tblCellMar")) {
           XmlElement child;
           // Only the four named sides are read. A side that is absent, or that lacks w, keeps its
           // current value, which on a fresh object is the initializer default; a w of 108 gives
           // 5.4 points.
           if ((child = p.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top")) != null)
               if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w"))
                   defaultCellMarginTop = child.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20f;
           if ((child = p.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom")) != null)
               if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w"))
                   defaultCellMarginBottom = child.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0)/20f;
           if ((child = p.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left")) != null)
               if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w"))
                   defaultCellMarginLeft = child.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0)/20f;
           if ((child = p.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right")) != null)
               if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w"))
                   defaultCellMarginRight = child.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0)/20f;
       }
        else if (p.getLocalName().equals("tblLook")) {
            String val = p.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false);
            // Copies the first four characters of a non-empty val; the is* methods below read
            // positions 1 and 2.
            if(val != null && val.length() > 0) {
                styleLook[0] = val.charAt(0);
                styleLook[1] = val.charAt(1);
                styleLook[2] = val.charAt(2);
                styleLook[3] = val.charAt(3);
            }
        } 
       
    }

    public String getStyle() {
        return Style;
    }
    
    public void setStyle(String aStyle) {
        Style = aStyle;
    }

    public boolean isFirstRow()  {
        // Treats styleLook[2] as a hex digit and tests its 0x2 bit, which is set in exactly the
        // digits 2, 6, A and E. With val 04A0, styleLook[2] is A, so this returns true.
        return styleLook[2] == '2' || styleLook[2] == '6' || styleLook[2] == 'A' || styleLook[2] == 'E';
    }

    public boolean isLastRow() {
        // Same digit, 0x4 bit (4, 6, C, E); for 04A0 the A lacks that bit, so the result is false.
        return styleLook[2] == '4' || styleLook[2] == '6' || styleLook[2] == 'C' || styleLook[2] == 'E';
    }

    public boolean isFirstCol() {
        // Same digit, 0x8 bit (8, A, C, E); for 04A0 the result is true.
        return styleLook[2] == '8' || styleLook[2] == 'A' || styleLook[2] == 'C' || styleLook[2] == 'E';
    }

    public boolean isLastCol() {
        // Tests the 0x1 bit of styleLook[1] among the digits 0 to 7; for 04A0 the 4 gives false.
        return styleLook[1] == '1' || styleLook[1] == '3' || styleLook[1] == '5' || styleLook[1] == '7';
    }

    public boolean isBandRow() {
        // The test is inverted: true unless the 0x2 bit of styleLook[1] is set. Before any
        // tblLook, when the array holds zero chars, both band queries return true while the four
        // edge queries return false; for 04A0 this returns true.
        return styleLook[1] != '2' && styleLook[1] != '3' && styleLook[1] != '6' && styleLook[1] != '7';
    }

    public boolean isBandCol() {
        // True unless the 0x4 bit of styleLook[1] is set; for 04A0 the 4 has that bit, so the
        // result is false.
        return styleLook[1] != '4' && styleLook[1] != '5' && styleLook[1] != '6' && styleLook[1] != '7';
    }

    public char[] getStyleLook() {
        // Returns the internal array itself, so a caller's writes change what the is* methods
        // report.
        return styleLook;
    }

    public float getDefaultCellMarginTop() {
        return defaultCellMarginTop;
    }
    public float getDefaultCellMarginBottom() {
        return defaultCellMarginBottom;
    }
    public float getDefaultCellMarginLeft() {
        return defaultCellMarginLeft;
    }
    public float getDefaultCellMarginRight() {
        return defaultCellMarginRight;
    }

    public void setDefaultCellMarginTop(float defaultCellMarginTop) {
        this.defaultCellMarginTop = defaultCellMarginTop;
    }
    public void setDefaultCellMarginBottom(float defaultCellMarginBottom) {
        this.defaultCellMarginBottom = defaultCellMarginBottom;
    }
    public void setDefaultCellMarginLeft(float defaultCellMarginLeft) {
        this.defaultCellMarginLeft = defaultCellMarginLeft;
    }
    public void setDefaultCellMarginRight(float defaultCellMarginRight) {
        this.defaultCellMarginRight = defaultCellMarginRight;
    }
    
    /**
     * Written only by the tblLook branch; until then every element is the zero char.
     */
    private char[] styleLook = new char[4];
    protected float defaultCellMarginTop = 0.0f;
    protected float defaultCellMarginBottom = 0.0f;
    /**
     * Left and right default to 5 points, top and bottom to 0. tblCellMar overrides these side by
     * side, and WmlTableRow.processCell copies them into any cell whose own margin is -1.
     */
    protected float defaultCellMarginLeft = 5.0f;
    protected float defaultCellMarginRight = 5.0f;
}
