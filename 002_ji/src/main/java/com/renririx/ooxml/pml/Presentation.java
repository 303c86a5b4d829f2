package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.StyleManager;
import com.renririx.ooxml.fixedmodel.Document;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.pmlmodulator.SlideModulator;
import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The presentation part (ppt/presentation.xml): slide and notes sizes, the default text styles
 * and the slides in show order. loadSlides turns every slide into a page; hidden slides get
 * pages too, and getActualSlideNumber maps a visible position to its page.
 */
public class Presentation
{
    private static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String RELS_PATH = "ppt/_rels/presentation.xml.rels";
    /** EMUs per point */
    private static final float EMU_PER_POINT = 12700f;

    private PmlContext context;
    private float slideWidth;
    private float slideHeight;
    private float notesWidth;
    private float notesHeight;
    private final ArrayList<String> slidePaths = new ArrayList<String>();
    /** the 1-based page numbers of the slides that are not hidden, in order */
    private final ArrayList<Integer> visibleSlides = new ArrayList<Integer>();

    public Presentation(XmlElement root, PmlContext context)
    {
        this.context = context;
        // With no root or context, the sizes stay 0 and no slide paths are listed. loadSlides then
        // returns false because the context is null.
        if (root == null || context == null)
            return;

        XmlElement sz = root.getChild(P, "sldSz");
        if (sz != null)
        {
            // Sizes are stored in EMUs and converted to points. For example, 9144000 x 6858000
            // becomes 720 x 540. A missing cx or cy gives 0.
            slideWidth = sz.getLongAttribute(null, "cx", 0) / EMU_PER_POINT;
            slideHeight = sz.getLongAttribute(null, "cy", 0) / EMU_PER_POINT;
        }
        sz = root.getChild(P, "notesSz");
        if (sz != null)
        {
            notesWidth = sz.getLongAttribute(null, "cx", 0) / EMU_PER_POINT;
            notesHeight = sz.getLongAttribute(null, "cy", 0) / EMU_PER_POINT;
        }
        // Passed on even when sldSz is missing, in which case both values are 0.
        context.setSlideWidth(slideWidth);
        context.setSlideHeight(slideHeight);

        XmlElement defaultTextStyle = root.getChild(P, "defaultTextStyle");
        if (defaultTextStyle != null)
            context.setDefaultTextStyles(new StyleManager(defaultTextStyle, context, null));

        RelationshipManager rm = new RelationshipManager(context.getPackageReader(), RELS_PATH);
        XmlElement sldIdLst = root.getChild(P, "sldIdLst");
        if (sldIdLst != null)
        {
            XmlElement[] ids = sldIdLst.getDirectChildren(P, "sldId");
            for (int i = 0; i < ids.length; i++)
            {
                // A sldId with no r:id, or whose id is not in the rels part, is logged and
                // skipped. getSlideCount can therefore be lower than the number of sldId elements.
                String rid = ids[i].getAttribute(R, "id", true);
                Relationship rel = (rid == null) ? null : rm.getRelationship(rid);
                if (rel != null)
                    slidePaths.add(rel.getTarget());
                else
                    context.getLogger().log(1, "Presentation: no relationship for slide " + rid);
            }
        }
    }

    /**
     * Parses every slide and adds it to the document as a page of the slide size. Returns false
     * when there is no document or rendering context.
     */
    public boolean loadSlides(Document doc, RenderingContext rc)
    {
        if (doc == null || rc == null || context == null)
            return false;
        // Cleared so that another call rebuilds the visible list instead of appending to it.
        visibleSlides.clear();
        int pageNum = 0;
        for (int i = 0; i < slidePaths.size(); i++)
        {
            // Page numbers start at 1 and count hidden slides too, so page n is always the nth
            // listed slide.
            pageNum++;
            rc.getStatusManager().paginationStart(pageNum);
            Slide slide = new Slide(slidePaths.get(i), context);
            if (!slide.isHidden())
                visibleSlides.add(Integer.valueOf(pageNum));

            // Every page is framed at the origin with the slide size in points, and gets its own
            // rectangle.
            Rectangle2D.Float frame = new Rectangle2D.Float(0, 0, slideWidth, slideHeight);
            DrawingSurface slideArea = new DrawingSurface(frame, frame);
            Page page = new Page(pageNum, doc, slideArea);
            new SlideModulator().mapElements(slide, page, rc);
            doc.addPage(page);
            rc.getStatusManager().paginationEnd(pageNum);
        }
        return true;
    }

    public int getVisibleSlidesCount()
    {
        return visibleSlides.size();
    }

    /**
     * The 1-based page number of the visible slide at the given 0-based position, or 0 when
     * there is no such slide.
     */
    public int getActualSlideNumber(int visibleIndex)
    {
        // If slides 1 and 3 are shown and 2 is hidden, the list is [1, 3], so index 1 gives 3. It
        // is empty, giving 0, until loadSlides has run.
        if (visibleIndex < 0 || visibleIndex >= visibleSlides.size())
            return 0;
        return visibleSlides.get(visibleIndex).intValue();
    }

    public int getSlideCount()
    {
        return slidePaths.size();
    }

    public int getSlideWidth()
    {
        // Points are truncated toward zero, so 540.9 becomes 540.
        return (int)slideWidth;
    }

    public int getSlideHeight()
    {
        return (int)slideHeight;
    }

    public int getNotesWidth()
    {
        return (int)notesWidth;
    }

    public int getNotesHeight()
    {
        return (int)notesHeight;
    }
}
