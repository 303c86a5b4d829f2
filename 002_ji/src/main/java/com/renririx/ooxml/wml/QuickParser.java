package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.Section;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The first, quick pass over a document body: finds the sections (each sectPr closes the
 * section of the paragraphs before it, the body's own sectPr the last one), maps every
 * paragraph id to its section, and records the paragraphs that carry a style, with their text,
 * for the table of contents.
 */
public class QuickParser
{
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private WmlContext context;

    public QuickParser(WmlContext context)
    {
        this.context = context;
    }

    public FirstPassInfo scanParagraphs(XmlElement body, WmlContext ctx)
    {
        // A null ctx falls back to the context given to the constructor.
        if (ctx == null)
            ctx = context;
        FirstPassInfo info = new FirstPassInfo();
        ArrayList<Section> sections = new ArrayList<Section>();
        HashMap<Integer, Section> paragraphSections = new HashMap<Integer, Section>();
        ArrayList<FirstPassParagraphInfo> styled = new ArrayList<FirstPassParagraphInfo>();
        // A null body returns before any setter runs, so the info keeps its own defaults.
        if (body == null)
            return info;

        ArrayList<Integer> pending = new ArrayList<Integer>();
        XmlElement[] paragraphs = body.getChildren(W, "p");
        for (int i = 0; i < paragraphs.length; i++)
        {
            XmlElement p = paragraphs[i];
            // Every paragraph is queued, with or without pPr, so each one ends up in exactly one
            // section.
            pending.add(Integer.valueOf(p.getId()));
            XmlElement pPr = p.getChild(W, "pPr");
            if (pPr != null)
            {
                XmlElement pStyle = pPr.getChild(W, "pStyle");
                String style = (pStyle == null) ? null : pStyle.getAttribute(W, "val", true);
                // An empty style id is not recorded.
                if (style != null && style.length() > 0)
                {
                    FirstPassParagraphInfo fppi = new FirstPassParagraphInfo(p.getId(), style, paragraphText(p));
                    // Only the exact style id "Caption" is checked for a caption type.
                    if (style.equals("Caption"))
                        fppi.setCaptionType(captionType(p));
                    styled.add(fppi);
                }
                XmlElement sectPr = pPr.getChild(W, "sectPr");
                // A sectPr inside a paragraph closes the section that includes that paragraph.
                if (sectPr != null)
                    closeSection(new WmlSection(sectPr, ctx), pending, sections, paragraphSections);
            }
        }
        // the body's own sectPr belongs to the last section, which always exists
        XmlElement sectPr = body.getChild(W, "sectPr");
        // For example, with p1, p2 (holding a sectPr) and p3 plus a body sectPr, the sections are
        // [p1, p2] and [p3]. A body with no paragraphs still gets one section, built from a
        // possibly null sectPr.
        if (sectPr != null || !pending.isEmpty() || sections.isEmpty())
            closeSection(new WmlSection(sectPr, ctx), pending, sections, paragraphSections);

        info.setSections(sections);
        info.setParagraphSections(paragraphSections);
        info.setStyledParagraphs(styled);
        return info;
    }

    private static void closeSection(Section section, ArrayList<Integer> pending, ArrayList<Section> sections, HashMap<Integer, Section> paragraphSections)
    {
        for (int i = 0; i < pending.size(); i++)
            paragraphSections.put(pending.get(i), section);
        // A section closed with no queued paragraphs gets no last paragraph id.
        if (!pending.isEmpty())
            section.setlastPargaraphId(pending.get(pending.size() - 1).intValue());
        pending.clear();
        sections.add(section);
    }

    /** The text of the paragraph's runs (w:t), without deleted text. */
    private static String paragraphText(XmlElement p)
    {
        StringBuilder sb = new StringBuilder();
        XmlElement[] texts = p.getChildren(W, "t");
        for (int i = 0; i < texts.length; i++)
            sb.append(texts[i].getText(false));
        return sb.toString();
    }

    /** Table or figure, from the SEQ field of a caption paragraph; -1 when it has none. */
    private static int captionType(XmlElement p)
    {
        StringBuilder sb = new StringBuilder();
        XmlElement[] instr = p.getChildren(W, "instrText");
        for (int i = 0; i < instr.length; i++)
            sb.append(instr[i].getText(false));
        XmlElement[] simple = p.getChildren(W, "fldSimple");
        for (int i = 0; i < simple.length; i++)
        {
            // A space keeps each fldSimple instruction apart from the text before it.
            String s = simple[i].getAttribute(W, "instr", false);
            if (s != null)
                sb.append(' ').append(s);
        }
        String fields = sb.toString().trim();
        // Table is tested first, so a caption with both fields counts as a table. Matching is
        // case-sensitive and needs exactly one space after SEQ.
        if (fields.indexOf("SEQ Table") >= 0)
            return FirstPassParagraphInfo.CAPTION_TYPE_TABLE;
        if (fields.indexOf("SEQ Figure") >= 0)
            return FirstPassParagraphInfo.CAPTION_TYPE_FIGURE;
        return -1;
    }
}
