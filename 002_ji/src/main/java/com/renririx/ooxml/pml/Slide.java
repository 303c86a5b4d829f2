package com.renririx.ooxml.pml;

import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * A slide part of a presentation; takes the shapes, background and colour map of the layout it
 * points to, and is hidden when its show attribute is false.
 */
public class Slide extends SlideTemplate
{
    private static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String REL_LAYOUT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout";

    private boolean hidden = false;
    private boolean parsed = false;

    public Slide(String slidePath, PmlContext context)
    {
        // An empty path or a null context leaves the slide unparsed, not hidden and with no type
        // set.
        if (slidePath == null || slidePath.trim().equals(""))
        {
            if (context != null)
                context.getLogger().log(1, "Slide constructor(String,Context) : string path is null or empty");
            return;
        }
        if (context == null)
            return;

        setType(SlideTemplate.TYPE_SLIDE);

        String relPath;
        String fileName;
        int pos = slidePath.lastIndexOf("/");
        // "ppt/slides/slide1.xml" has its rels in "ppt/slides/_rels/slide1.xml.rels"; a bare
        // file name is placed under ppt/slides/.
        if (pos > -1)
        {
            relPath = slidePath.substring(0, pos + 1) + "_rels/" + slidePath.substring(pos + 1) + ".rels";
            fileName = slidePath.substring(pos + 1);
        }
        else
        {
            relPath = "ppt/slides/_rels/" + slidePath + ".rels";
            fileName = slidePath;
            // The bare file name is rewritten so that the part is read from ppt/slides/.
            slidePath = "ppt/slides/" + slidePath;
        }

        rm = new RelationshipManager(context.getPackageReader(), relPath);
        Relationship[] relArray = rm.getValues();
        for (int i = 0; relArray != null && i < relArray.length; i++)
        {
            // Only the first slideLayout relationship is used.
            if (REL_LAYOUT.equals(relArray[i].getType()))
            {
                slideTemplate = context.getLayoutManager().getSlideLayout(relArray[i].getTarget(), context);
                break;
            }
        }

        XmlElement root = XmlElement.getRootElement(context.getPackageReader().getInputStream(slidePath));
        // A missing slide part leaves hidden and parsed false, though the layout has already been
        // looked up.
        if (root == null)
            return;

        context.getLogger().log(1, "Parsing Slide :" + fileName + "    Started");

        // An absent show attribute counts as shown.
        hidden = !root.getBooleanAttribute(null, "show", true);

        // the slide's colours map as its layout's unless it overrides the mapping
        if (slideTemplate != null && slideTemplate.getColorMap() != null)
            colorMap = new HashMap<String, String>(slideTemplate.getColorMap());
        // Read after the layout's map is copied, so the override is applied on top of the layout's
        // colours.
        XmlElement clrMapOvr = root.getChild(P, "clrMapOvr");
        if (clrMapOvr != null)
        {
            XmlElement overrideClrMapping = clrMapOvr.getChild(A, "overrideClrMapping");
            if (overrideClrMapping != null)
                parseColorMap(overrideClrMapping);
        }

        // parsed is whatever the shape-tree parse reports.
        parsed = super.parse(root, context);

        context.getLogger().log(1, "Parsing Slide :" + fileName + "    Ended");
    }

    /** True when the slide's show attribute is false. */
    public boolean isHidden()
    {
        return hidden;
    }

    /** True when the slide part was found and its shape tree read. */
    public boolean isParsed()
    {
        return parsed;
    }
}
