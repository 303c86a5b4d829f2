/*
 * Builds a table grid column whose width is given in twips and stored in points, or -1 when the
 * XML carries no width.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.GridColumn;
import com.renririx.xml.XmlElement;

public class WmlGridColumn extends GridColumn
{

   public WmlGridColumn(Short twips)
   {
      super(twips / 20.0f);
   }

   public WmlGridColumn(XmlElement grdCol, WmlContext context)
   {
      super(-1.0f);
      if (grdCol != null && grdCol.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w"))
         gridColWidth = grdCol.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20.0f;

   }
   
 

}
