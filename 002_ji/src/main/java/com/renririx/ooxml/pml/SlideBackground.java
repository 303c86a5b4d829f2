/*
 * Builds the background of a slide, layout or master as a full-slide rectangle whose fill comes
 * either from an explicit bgPr element or from a theme fill style picked by a bgRef index. The
 * constructor takes the context and relationship manager of the owning SlideTemplate before
 * parsing. SlideTemplate.parse creates it after marking that template as the current slide, so the
 * colour map read here belongs to the owner.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.ShapeTemplate;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideBackground extends ShapeTemplate
{

    /**
     * Throws NullPointerException when there is no owning template, because the inherited context
     * and rm fields must be set before parse runs.
     */
    public SlideBackground(XmlElement bg,SlideTemplate slideTemplate)
    {
        if(slideTemplate != null)
        {
            context = slideTemplate.getContext();
            rm = slideTemplate.getRelationshipManager();
            parse(bg,context);
        }
        else
            throw new NullPointerException("SlideTemplate is null");
    }

    /**
     * Returns false when bg is null or has neither bgPr nor bgRef, and in those cases the position
     * and size below are never set.
     */
    public boolean parse(XmlElement bg,Context context)
    {
        if(bg == null)
            return false;

        HashMap<String, String> colorMap = null;

        // Only a PML context supplies a colour map, taken from the template being parsed; any
        // other context leaves colorMap null for the colour parsing below.
        if(context.getType() == Context.TYPE_PML)
            colorMap = ((PmlContext)context).getCurrentSlide().getColorMap();

        shapeProperties = new ShapeProperties(context,ShapeProperties.TYPE_BACKGROUND);

        XmlElement bgPr = null;
        if ((bgPr = bg.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","bgPr")) != null)
            shapeProperties.parse(bgPr);
        else
        {
            XmlElement bgRef = null;
            if ((bgRef = bg.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "bgRef")) == null)
                return false;

            // A missing idx attribute reads as 0, so the theme is asked for fill style 0.
            int idx = bgRef.getIntAttribute(null, "idx", 0);

            FillStyle fillStyle = context.getThemeManager().getFillStyle(idx);

            if(fillStyle != null)
            {
                // the reference's own colour replaces the theme fill's colour(s)
                if (bgRef.hasChildren())
                {
                    // For a solid fill the reference colour is parsed into the fill itself. For a
                    // gradient only the first and last stops are recoloured, so a three-stop
                    // gradient keeps its middle colour. Other fill types keep the theme's colours.
                    if (fillStyle.getFillType() == FillStyle.FILL_TYPE_SOLID)
                        ((SolidFill) fillStyle).parseSolidColor(bgRef, context.getThemeManager(), colorMap);
                    else if (fillStyle.getFillType() == FillStyle.FILL_TYPE_GRADIENT)
                    {
                        ArrayList<GradientFill.GradientStop> list = ((GradientFill)fillStyle).getGradientStopList();
                        list.get(0).fill.parseSolidColor(bgRef,context.getThemeManager(),colorMap);
                        list.get(list.size()-1).fill.parseSolidColor(bgRef,context.getThemeManager(),colorMap);
                    }
                }

                shapeProperties.setFillStyle(fillStyle);
            }
        }

        // Every background that reaches this point covers the whole slide: origin 0,0, the slide
        // size from the PmlContext, and rect geometry. This also holds when the theme returned no
        // fill style.
        shapeProperties.setLeft(0);
        shapeProperties.setTop(0);
        shapeProperties.setWidth(((PmlContext)context).getSlideWidth());
        shapeProperties.setHeight(((PmlContext)context).getSlideHeight());
        shapeProperties.setPresetGeometry("rect");

        return true;
    }
}
