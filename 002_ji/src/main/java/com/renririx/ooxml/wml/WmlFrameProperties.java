/*
 * Reads a WordprocessingML frame element's attributes into the inherited frame layout fields,
 * converting measurements from twentieths of a point to points and mapping the string values onto
 * the superclass constants. The parsing constructor stores the context and then runs parse once.
 * The no-argument constructor leaves every inherited field at its initial value so callers can
 * fill it later. After parsing, any anchor or alignment still at -1 is replaced by a default.
 * toString dumps the resulting values, one per line.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.xml.XmlElement;

public class WmlFrameProperties extends FrameProperties
{
  
  /**
   * Held for callers through the getter and setter; parse itself does not read it.
   */
  private WmlContext context=null;

  public WmlContext getContext()
  {
    return context;
  }

  public void setContext(WmlContext context)
  {
    this.context=context;
  }

  public WmlFrameProperties(XmlElement element, WmlContext context)
  {
    this.context=context;
    parse(element);
  }
  
  public WmlFrameProperties()
  {
	  
  }
  
  /**
   * Each attribute is optional and only touches its own fields, so anything absent keeps its prior
   * value; the default block near the end relies on -1 meaning not set.
   */
  private void parse(XmlElement pPr)
  {

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","w"))
    {
      // A given width is always treated as exact, while height gets its rule only from hRule
      // below.
      widthRule = WIDTH_RULE_EXACT;
      width = pPr.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","w", 0);
      // Twips to points: w=2880 becomes 144.0.
      width /= 20.0f;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","h"))
    {
      height = pPr.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","h", 0);
      height /= 20.0f;
    }

    String val = "around";
    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","wrap"))
    {
      val = pPr.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","wrap", true);
      // around and auto both map to square wrapping; an unrecognised value leaves wrapType
      // unchanged.
      if (val.equals("around"))
        wrapType = WRAP_TYPE_SQUARE;
      else if (val.equals("notBeside"))
        wrapType = WRAP_TYPE_TOP_BOTTOM;
      else if (val.equals("auto"))
        wrapType = WRAP_TYPE_SQUARE;
      else if (val.equals("none"))
        wrapType = WRAP_TYPE_NONE;
      else if (val.equals("through"))
        wrapType = WRAP_TYPE_THROUGH;
      else if (val.equals("tight"))
        wrapType = WRAP_TYPE_TIGHT;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","vAnchor"))
    {
      val = pPr.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","vAnchor", true);

      // An unrecognised anchor leaves the field at its prior value, which may still be -1 and then
      // receives the default further down.
      if (val.equals("text"))
        vAlignRel = V_REL_PARAGRAPH;
      else if (val.equals("page"))
        vAlignRel = V_REL_PAGE;
      else if (val.equals("margin"))
        vAlignRel = V_REL_MARGIN;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hAnchor"))
    {
      val = pPr.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hAnchor", true);

      // text anchors horizontally to the column, not to the paragraph as on the vertical side.
      if (val.equals("text"))
        hAlignRel = H_REL_COLUMN;
      else if (val.equals("page"))
        hAlignRel = H_REL_PAGE;
      else if (val.equals("margin"))
        hAlignRel = H_REL_MARGIN;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","x"))
    {
      left = pPr.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","x", 0);
      left /= 20.0f;
      // The offset mirrors left so both carry the same point value; for example x=1440 gives 72.0
      // for each.
      xOffset = left;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","y"))
    {
      top = pPr.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","y", 0);
      top /= 20.0f;
      yOffset = top;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","xAlign"))
    {
      val = pPr.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","xAlign", true);      

      if (val.equals("left"))
        hAlign = H_ALIGN_LEFT;
      else if (val.equals("center"))
        hAlign = H_ALIGN_CENTER;
      else if (val.equals("right"))
        hAlign = H_ALIGN_RIGHT;
      else if (val.equals("inside"))
        hAlign = H_ALIGN_INSIDE;
      else if (val.equals("outside"))
        hAlign = H_ALIGN_OUTSIDE;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","yAlign"))
    {
      val = pPr.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","yAlign", true);

      if (val.equals("top"))
        vAlign = V_ALIGN_TOP;
      else if (val.equals("center"))
        vAlign = V_ALIGN_CENTER;
      else if (val.equals("bottom"))
        vAlign = V_ALIGN_BOTTOM;
      else if (val.equals("inside"))
        vAlign = V_ALIGN_INSIDE;
      else if (val.equals("outside"))
        vAlign = V_ALIGN_OUTSIDE;
    }

    // if alignments not specified,set the default values       

    if (vAlignRel == -1)
    {
      // This reads vAlign as parsed, before the absolute default below replaces -1; a vAlign of 10
      // selects the margin, and anything else selects the paragraph.
      if (vAlign == 10)
        vAlignRel = V_REL_MARGIN;
      else
        vAlignRel = V_REL_PARAGRAPH;
    }

    if (hAlignRel == -1)
      hAlignRel = H_REL_PAGE;


    // Without xAlign or yAlign, the frame is placed by its absolute x and y offsets.
    if (hAlign == -1)
      hAlign = H_ALIGN_ABS;

    if (vAlign == -1)
      vAlign = V_ALIGN_ABS;

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hSpace"))
    {
      // hSpace applies the same gap to both sides, so 180 gives 9.0 points left and right.
      distanceLeft = distanceRight = pPr.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hSpace", 0);
      distanceLeft /= 20.0f;
      distanceRight /= 20.0f;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","vSpace"))
    {
      distanceTop = distanceBottom = pPr.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","vSpace", 0);
      distanceTop /= 20.0f;
      distanceBottom /= 20.0f;
    }

    if (pPr.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hRule"))
    {
      String hRule = pPr.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hRule", true);

      // An unknown hRule keeps the prior heightRule.
      if (hRule.equals("exact"))
        heightRule = HEIGHT_RULE_EXACT;
      else if (hRule.equals("auto"))
        heightRule = HEIGHT_RULE_AUTO;
      else if (hRule.equals("atLeast"))
        heightRule = HEIGHT_RULE_AT_LEAST;
    }
  }

  @Override
  public String toString()
  {
    // Dumps the parsed geometry, rules, distances and alignment codes, with the codes printed as
    // raw numbers rather than names.
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("left:");
    sbuf.append(left);
    sbuf.append("\n");
    sbuf.append("top: ");
    sbuf.append(top);
    sbuf.append("\n");
    sbuf.append("w: ");
    sbuf.append(width);
    sbuf.append("\n");
    sbuf.append("h: ");
    sbuf.append(height);
    sbuf.append("\n");

    sbuf.append("wRule: ");
    sbuf.append(widthRule);
    sbuf.append("\n");
    sbuf.append("hRule: ");
    sbuf.append(heightRule);
    sbuf.append("\n");

    sbuf.append("distanceTop: ");
    sbuf.append(distanceTop);
    sbuf.append("\n");
    sbuf.append("distanceBottom: ");
    sbuf.append(distanceBottom);
    sbuf.append("\n");

    sbuf.append("distanceRight: ");
    sbuf.append(distanceRight);
    sbuf.append("\n");
    sbuf.append("distanceLeft: ");
    sbuf.append(distanceLeft);
    sbuf.append("\n");

    sbuf.append("hAlign:");
    sbuf.append(hAlign);
    sbuf.append("\n");
    sbuf.append("vAlign:");
    sbuf.append(vAlign);
    sbuf.append("\n");

    sbuf.append("hAlignRel:");
    sbuf.append(hAlignRel);
    sbuf.append("\n");

    sbuf.append("vAlignRel:");
    sbuf.append(vAlignRel);
    sbuf.append("\n");

    return sbuf.toString();
  }

}
