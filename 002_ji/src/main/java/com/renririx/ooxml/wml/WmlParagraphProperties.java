/*
 * Maps the paragraph-property children of a WordprocessingML element onto the shared
 * ParagraphProperties fields, converting twentieth-of-a-point values to points and attribute
 * strings to integer codes. parse walks the child elements and hands each one to processTag, which
 * dispatches on the local name; processTag may build helper objects such as WmlSection and
 * WmlRunProperties. copyProperties merges one instance into another, used for layering properties,
 * and processIndetations later resolves the logical and physical indentation fields into the left
 * and right indents, swapping sides for bidirectional paragraphs.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.Collections;

public class WmlParagraphProperties extends ParagraphProperties {

	/**
	 * Set to true only when a sectPr child was parsed; it is never reset to false, and
	 * copyProperties does not copy it.
	 */
	boolean hasSectionProps = false;
	/**
	 * Stored by parse only when a non-null context is passed, so a later parse with null keeps the
	 * earlier context.
	 */
	private WmlContext context =null;
		
    /**
     * Raw indentation values in twentieths of a point, with -1 meaning unset; processTag never
     * writes these four, so they are filled through the setters or copyProperties and only take
     * effect once processIndetations runs.
     */
    protected int indentationLeftLogical  = -1;
    protected int indentationLeftPhysical = -1;
    
    protected int indentationRightLogical  = -1;
    protected int indentationRightPhysical = -1;


	/**
	 * Merges src into this object: a value is taken only when src has it set (non-null, or not -1)
	 * and either overwrite is true or this side is still unset, so overwrite=false fills gaps and
	 * overwrite=true lets src win. A null src is ignored.
	 */
	public void copyProperties(WmlParagraphProperties src, boolean overwrite) {

		if (src == null)
			return;

		// The superclass merges the inherited fields first; this method then adds the style,
		// section and the four raw indentation fields.
		super.copyProperties(src, overwrite);

		if (src.Style != null && (overwrite || this.Style == null))
			this.Style = src.Style;
		
		if (src.section != null && (overwrite || this.section == null))
			this.section = src.section;
		
	      if(src.indentationLeftLogical != -1 && (overwrite || this.indentationLeftLogical == -1) )
	            this.indentationLeftLogical = src.indentationLeftLogical;
	      
	      if(src.indentationLeftPhysical != -1 && (overwrite || this.indentationLeftPhysical == -1) )
	            this.indentationLeftPhysical = src.indentationLeftPhysical;
	      
	      if(src.indentationRightLogical != -1 && (overwrite || this.indentationRightLogical == -1) )
	            this.indentationRightLogical = src.indentationRightLogical;
	      
	      if(src.indentationRightPhysical != -1 && (overwrite || this.indentationRightPhysical == -1) )
	            this.indentationRightPhysical = src.indentationRightPhysical;

	}
	
	/**
	 * Resolves the raw indentation fields into the inherited indentationLeft and indentationRight
	 * and passes them to the setters in points. A logical value wins; otherwise the physical value
	 * of the same side is used, or of the opposite side when the paragraph is bidi. Example:
	 * logical left -1, bidi, right physical 720 gives indentationLeft 720 and
	 * setIndentationLeft(36).
	 */
	public void processIndetations()
	{
	      if (indentationLeftLogical != -1 )
	            indentationLeft = indentationLeftLogical;
	      else 
	      {
	            // If the chosen physical value is also -1, indentationLeft becomes -1 and the
	            // setter below is skipped.
	            if (! this.isBidi())
	                  indentationLeft = indentationLeftPhysical;
	            else
	                  indentationLeft = indentationRightPhysical;
	      }

	      
	      // raw values are in twentieths of a point
	      if (indentationLeft != -1)
	            setIndentationLeft(indentationLeft/20);
	      
	      //ind right
	      if(indentationRightLogical != -1)
	            indentationRight = indentationRightLogical;
	      else
	      {
	            // Mirrors the left-side rule: in a bidi paragraph the right indent comes from the
	            // left physical value.
	            if(  ! this.isBidi()  )
	                  indentationRight = indentationRightPhysical;
	            else
	                  indentationRight = indentationLeftPhysical;
	      }
	      
	      
	      if (indentationRight != -1)
	            setIndentationRight(indentationRight/20);


	}
	
	
	/**
	 * Does nothing for a null element. Children are fetched starting with getChild with no local
	 * name and advanced with getSibling, so each element is handled in document order and later
	 * tags overwrite values set by earlier ones.
	 */
	public void parse(XmlElement elem, WmlContext context) {
		
		if (elem == null)
			return;
		
		if(context != null)
			this.setContext(context);

		XmlElement childProp = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);

		while (childProp != null) {
			// The context argument is passed through even when it is null, although the stored
			// context is left unchanged in that case.
			processTag(childProp, context);

			childProp = childProp.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);
		}

	}

	/**
	 * Overwrites the main fields with fixed values, for example 10 for spacingAfter, 12 for
	 * spacingLine and a multiplier of 1.15, and clears borders and shading; numbering, style, tabs
	 * and section are left untouched.
	 */
	public void debugSetDefaults() {

		   align = 0;
		    
		    indentationLeft = 0;
		    indentationRight = 0;
		    indentationFirstLine = 0;

		    spacingBefore = 0;
		    spacingAfter = 10;

		    lineRule = 0;
		    multipliedLeading=(float)(1.15);

		    spacingLine = 12;

		    borders = null;

		    pageBreakBefore = 0;

		    keepLines = 0;

		    shading = null;
		    bidi = 0;
		
	}
	
    
	   /**
	    * Updates the fields for one property element, chosen by its local name; unknown names are
	    * ignored.
	    */
	   private void processTag(XmlElement tag, WmlContext context)
	   {

	       if (tag.getLocalName().equals("pStyle"))
	             
	       {
	          this.Style = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", true);
	       }
	       
	       else if (tag.getLocalName().equals("numPr"))
	       {
	          XmlElement level = tag.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ilvl");
	          // A missing ilvl child leaves numberingLevel unchanged, while a present one without
	          // a readable val yields -1.
	          if (level !=null)
	             this.numberingLevel = level.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", -1);
	          XmlElement id =  tag.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main","numId");
	          if (id != null)
	             this.numberingId = id.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", true);
	       }
	       
	       else if (tag.getLocalName().equals("jc"))
	       {     
	          // jc maps left to 0, center to 1, right to 2 and both to 3; any other value leaves
	          // align as it was.
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val"))
	          {
	             String s = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", false);;
	             if (s.equals("left"))
	                this.align = 0;
	             else if (s.equals("right"))
	                this.align = 2;
	             else if (s.equals("center"))
	                this.align = 1;
	             else if (s.equals("both"))
	                this.align = 3;
	          }
	       }

	       else if (tag.getLocalName().equals("shd"))
	       {
	          // Only the colour from the parsed Shading is kept.
	          Shading shd = new Shading(  context ,1);
	          shd.parse(tag);
	          this.shading = shd.getColor();
	       }
	       
	       else if (tag.getLocalName().equals("ind"))
	       {
	          // These indents are written straight into the inherited fields in whole points,
	          // using integer division: left=730 gives 36. The logical/physical fields are not
	          // touched here.
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "left"))
	          {
	             this.indentationLeft = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "left", 0);

	             this.indentationLeft = indentationLeft / 20;
	          }

	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "right"))
	          {
	             this.indentationRight = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "right", 0);
	             this.indentationRight = indentationRight / 20;
	          }
	          
	          // firstLine and hanging are kept as negatives of each other. firstLine=360 gives
	          // indentationFirstLine 18 and hanging -18; if both attributes are present, hanging
	          // is read last and wins.
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "firstLine"))
	          {
	             this.indentationFirstLine = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "firstLine", 0);
	             indentationFirstLine = indentationFirstLine / 20;
	             this.hanging = -1* indentationFirstLine;
	          }
	          
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "hanging"))
	          {
	             this.hanging = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "hanging", 0);
	             hanging = hanging / 20;
	             this.indentationFirstLine = -1* hanging;
	          }
	          
	       }

	              
	       else if (tag.getLocalName().equals("spacing"))
	       {
	           // Autospacing is marked with the sentinel -2.0F, which also blocks the explicit
	           // before/after values below.
	           if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "beforeAutospacing") && tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "beforeAutospacing", 0) == 1 )
	               this.spacingBefore = -2.0F;
	           
	           if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "afterAutospacing") && tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "afterAutospacing", 0) == 1 )
	               this.spacingAfter = -2.0F;
	           
	           // The guard reads the current field, so a -2.0F left by an earlier spacing tag
	           // still suppresses a later explicit before value. Example: before=240 gives 12.0F
	           // points.
	           if (spacingBefore != -2.0F && tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "before"))
	          {
	             this.spacingBefore = tag.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "before", 0);
	             this.spacingBefore = this.spacingBefore / 20;
	          }

	           if (spacingAfter != -2.0F && tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "after"))
	          {
	             this.spacingAfter = tag.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "after", 0);
	             this.spacingAfter = this.spacingAfter / 20;

	          }

	          // The line value is stored raw; how it is scaled depends on lineRule, so the two
	          // steps must stay in this order.
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "line"))
	             this.spacingLine = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "line", 0);

	          // If lineRule is present without line, the conversion below applies to whatever
	          // spacingLine already held.
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "lineRule"))
	          {
	             String s = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "lineRule", false);
	             if (s.equals("exact"))
	             {
	                this.lineRule = 1;
	                this.spacingLine = this.spacingLine / 20;
	                this.multipliedLeading=-1;
	             } 
	             else if (s.equals("atLeast"))
	             {
	                this.lineRule = 2;
	                this.spacingLine = this.spacingLine / 20;
	                this.multipliedLeading=-1;
	             } 
	             else if (s.equals("auto"))
	             {
	                this.lineRule = 0;
	                // auto treats line as 240ths of a line: line=480 gives a multiplier of 2, and
	                // spacingLine is set to -1.
	                this.multipliedLeading= spacingLine / 240;
	                this.spacingLine = -1;

	             }
	          }
	       }


	       else if (tag.getLocalName().equals("widowControl"))
	       {
	          // A missing val counts as true, so a bare element turns the property on.
	          if (tag.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", true) == true)
	             this.widowControl = 1;
	          else
	             this.widowControl = 0;
	       }


	       else if (tag.getLocalName().equals("keepLines"))
	       {
	          if (tag.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", true) == true)
	             this.keepLines = 1;
	          else
	             this.keepLines = 0;
	       }
	       else if (tag.getLocalName().equals("keepNext"))
	       {
	          if (tag.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", true) == true)
	             this.keepNext = 1;
	          else
	             this.keepNext = 0;
	       }
	       else if (tag.getLocalName().equals("pageBreakBefore"))
	       {
	          // A bare pageBreakBefore without val yields 1.
	          this.pageBreakBefore = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", 1);
	       }
	       
	       
	       else if (tag.getLocalName().equals("bidi"))
	       {
	          String s = "0";
	          // A bare bidi element, or any value other than "0" or "false", sets bidi to 1.
	          if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val"))
	          {
	             String attribute = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", false);
	       
	             if (attribute.equals("0") || attribute.equals("false"))
	                this.bidi = 0;
	             else
	                this.bidi = 1;
	          }
	          else
	             this.bidi = 1;
	       }

	       else if (tag.getLocalName().equals("pBdr"))
	       {
	          // The list is created lazily and is appended to, so repeated pBdr tags accumulate
	          // borders.
	          if (this.borders == null)
	             this.borders = new ArrayList<>();


	          XmlElement childProp = tag.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);

	          while (childProp != null)
	          {     
	             
	             WmlBorder border = new WmlBorder(childProp);
	             // Locations 2, 3, 1 and 0 go to the top, bottom, right and left border slots; any
	             // other location is kept only in the borders list.
	             if(border.getLocation() == 2)
	                   this.borderProperites.setTopBorder(border);
	             else if(border.getLocation() == 3)
	                   this.borderProperites.setBottomBorder(border);
	             else if(border.getLocation() == 1)
	                   this.borderProperites.setRightBorder(border);
	             else if(border.getLocation() == 0)
	                   this.borderProperites.setLeftBorder(border);

	             this.borders.add(border);

	             childProp = childProp.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);
	          }
	          
	       }

	       else if (tag.getLocalName().equals("tabs"))
	       {
	          // New tab stops are appended to any existing ones and the whole list is then
	          // re-sorted by WmlTabStop's natural ordering.
	          if (this.tabs == null)
	             this.tabs = new ArrayList<>();


	          XmlElement childProp = tag.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);

	          while (childProp != null)
	          {     
	             WmlTabStop tabStop = new WmlTabStop(childProp);
	             this.tabs.add(tabStop);
	             childProp = childProp.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",null);
	          }

	          Collections.sort(tabs);
	          
	       }
	       
	       else if (tag.getLocalName().equals("sectPr"))
	       {
	          // Each sectPr replaces the previous section object.
	          this.section = new WmlSection(tag, context);
	          hasSectionProps = true;
	       }
	       
	       else if (tag.getLocalName().equals("rPr"))
	       {     
	          // A fresh run-properties object replaces any earlier one, so only the last rPr is
	          // kept.
	          paragraphMarkRunProps = new WmlRunProperties();
	          ((WmlRunProperties) paragraphMarkRunProps).parse(tag, context);
	          
	       }
	       
	       else if (tag.getLocalName().equals("contextualSpacing"))
	          
	          contextualSpacing = tag.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val", 1);
	       
	       else if (tag.getLocalName().equals("framePr"))
	       {
	          // A later framePr replaces an earlier one.
	          frameProps = new WmlFrameProperties(tag, context);
	       }

	   }
	   

	/**
	 * The key is exactly what toString returns for this instance.
	 */
	public String getUniqueTag() {
		return this.toString();
	}

	public WmlContext getContext() {
		return context;
	}

	public void setContext(WmlContext context) {
		this.context = context;
	}

	/**
	 * @return the hasSectionProps
	 */
	public boolean isHasSectionProps() {
		return hasSectionProps;
	}


    /**
     * @return the indentationLeftLogical
     */
    public int getIndentationLeftLogical() {
          return indentationLeftLogical;
    }


    /**
     * @param indentationLeftLogical the indentationLeftLogical to set
     */
    public void setIndentationLeftLogical(int indentationLeftLogical) {
          this.indentationLeftLogical = indentationLeftLogical;
    }


    /**
     * @return the indentationLeftPhysical
     */
    public int getIndentationLeftPhysical() {
          return indentationLeftPhysical;
    }


    /**
     * @param indentationLeftPhysical the indentationLeftPhysical to set
     */
    public void setIndentationLeftPhysical(int indentationLeftPhysical) {
          this.indentationLeftPhysical = indentationLeftPhysical;
    }


    /**
     * @return the indentationRightLogical
     */
    public int getIndentationRightLogical() {
          return indentationRightLogical;
    }


    /**
     * @param indentationRightLogical the indentationRightLogical to set
     */
    public void setIndentationRightLogical(int indentationRightLogical) {
          this.indentationRightLogical = indentationRightLogical;
    }


    /**
     * @return the indentationRightPhysical
     */
    public int getIndentationRightPhysical() {
          return indentationRightPhysical;
    }


    /**
     * @param indentationRightPhysical the indentationRightPhysical to set
     */
    public void setIndentationRightPhysical(int indentationRightPhysical) {
          this.indentationRightPhysical = indentationRightPhysical;
    }

}
