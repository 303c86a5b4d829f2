/*
 * Builds a table cell's block content from a WordprocessingML cell element, and then the cell's
 * properties. The constructor walks the cell's children through process and processTag. Those turn
 * paragraphs, paragraphs inside structured tags, and nested tables into BlockContent entries,
 * consulting the shared WmlContext for complex-field state, list numbering and styles. After the
 * content is parsed, the cell properties are seeded from the previous cell's and overlaid with the
 * cell's own tcPr. isLastContentAField lets processTag decide whether an empty paragraph gets a
 * placeholder run.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.xml.XmlElement;

public class WmlTableCell extends TableCell {

    public WmlTableCell() {
        super();
    }

    public WmlTableCell(XmlElement e, WmlContext context, WmlTableCellProperties prevCellProps,
            WmlParagraphProperties prevParaProps, WmlRunProperties prevRunProps) {
        // A null element skips content parsing, and props is not assigned by this constructor.
        if (e == null)
            return;
        // Content is parsed before props is created, so nothing in processTag can see this cell's
        // own properties.
        process(e, context, prevParaProps, prevRunProps);
        props = new WmlTableCellProperties();
        ((WmlTableCellProperties) props).copyProperties(prevCellProps, true);
        XmlElement tcPr = e.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPr");
        if (tcPr != null)
            ((WmlTableCellProperties) props).parse(tcPr, context);
    }

    public void process(XmlElement e, WmlContext context, WmlParagraphProperties prevParaProps,
            WmlRunProperties prevRunProps) {
        // Only children in the WordprocessingML namespace are visited, in document order; tcPr and
        // any other element without a branch in processTag are skipped here.
        for (XmlElement c = e.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null); c != null; c = c.getSibling(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null)) {
            processTag(c, context, prevParaProps, prevRunProps);
        }
    }

    private void processTag(XmlElement c, WmlContext context, WmlParagraphProperties prevParaProps,
            WmlRunProperties prevRunProps) {
        /*handling situation when a complex field is not closed*/
        ComplexFieldState cfs = context.getComplexFieldState();
        // Sampled before the child is parsed, so a block is dropped only when a field was already
        // open before the child and is still open after parsing it.
        boolean fdFlag = cfs.insideComplexField();
       
        // Only p elements among the structured tag's content are kept, and empty ones are skipped
        // without the placeholder run that plain paragraphs get.
        if (c.getLocalName().equals("sdt")) {
            StructuredTag sdt = new StructuredTag(c);
            XmlElement[] childElements = sdt.getContentElements();
            for (int i = 0; i < childElements.length; i++)
                if (childElements[i].getLocalName().equals("p")) {
                    WmlParagraph para = new WmlParagraph(childElements[i], context, prevParaProps,
                            prevRunProps);
                    if(para.getRuns().size() == 0)
                        continue;
                    if(fdFlag && cfs.insideComplexField())
                        continue;
                    content.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, para));
                }
        }
        else if (c.getLocalName().equals("p")) {
            WmlParagraph para = new WmlParagraph(c, context, prevParaProps, prevRunProps);
            // Without the single-space run an empty paragraph would fail the run-count check below
            // and vanish; directly after field content it stays empty and is dropped.
            if (para.getRuns().size() == 0 && !isLastContentAField()) {
                WmlRun r = new WmlRun();
                RunContent rc = new RunContent(RunContent.TYPE_TEXT_STRING, " ");
                r.addContent(rc);
                para.addRun(r);
            }
            if (para.getRuns().size() > 0) {
                int ilv = para.getProps().getNumberingLevel();
                String numId = para.getProps().getNumberingId();
                if (context != null && context.getListManager() != null)
                    if (para.getListNumberingText() != null) {
                        ListNumberingText listNumTxt = context.getListManager()
                                .getListNumberingText(numId, ilv, true);
                        if (listNumTxt != null) {
                            String nText = listNumTxt.getText();
                            para.getListNumberingText().setText(nText);
                        }
                    }
            }
            WmlParagraphProperties pProps = (WmlParagraphProperties) para.getProps();
            for (int i = 0; i < para.getRuns().size(); i++) {
                Run r = para.getRuns().get(i);
                // Only runs without properties of their own are filled, in this order: the
                // paragraph mark's run properties, the paragraph style's character properties, the
                // default paragraph style's character properties, and the document default run
                // properties; the last two apply only when a default paragraph style exists.
                if (r.getProps().isNull()) {
                    if (para.getProps().getParagraphMarkRunProps() != null)
                        r.getProps().copyProperties(para.getProps().getParagraphMarkRunProps(),
                                false);
                    if (pProps.getStyle() != null) {
                        WmlRunProperties style = context.getStyleManager()
                                .getParagraphStyle(pProps.getStyle()).getCharacterProperties();
                        if (style != null)
                            r.getProps().copyProperties(style, false);
                    }
                    if (context.getStyleManager().getDefaultParagraphStyle() != null) {
                        if (context.getStyleManager().getDefaultParagraphStyle()
                                .getCharacterProperties() != null)
                            r.getProps().copyProperties(
                                    context.getStyleManager().getDefaultParagraphStyle()
                                            .getCharacterProperties(), false);
                        if (context.getStyleManager().getDefaultParagraphStyle()
                                .getCharacterProperties() != null)
                            r.getProps().copyProperties(
                                    context.getStyleManager().getDefaultParagraphStyle()
                                            .getCharacterProperties(), false);
                        if (context.getStyleManager().getDocDefaultRunProperties() != null)
                            r.getProps().copyProperties(
                                    context.getStyleManager().getDocDefaultRunProperties(), false);
                    }
                }
            }
            if (para.getRuns().size() != 0 && !(fdFlag && cfs.insideComplexField()))
                content.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, para));
            // Runs after run properties are filled, so the list number takes the first run's
            // completed formatting.
            if (para.getListNumberingText() != null && para.getRuns().size() > 0)
                para.getListNumberingText().getProps().copyProperties(
                        ((WmlRun) para.getRuns().get(0)).getProps(), false);
            return;
        }
        else if (c.getLocalName().equals("tbl")) {
            // The table is built before the field check because parsing it is what may change the
            // complex-field state.
            WmlTable t = new WmlTable(c, context);
            if(fdFlag && cfs.insideComplexField())
                return;
            content.add(new BlockContent(BlockContent.TYPE_TABLE, t));
            return;
        }
    }

    /**
     * Follows the last block to its last run and that run's last content item, returning true when
     * the block is a paragraph ending in field code or in content computed from a field; any
     * missing or empty level yields false.
     */
    private boolean isLastContentAField() {

        if (this.content == null)
            return false;

        if (this.content.size() == 0) {
            return false;

        }
        BlockContent c = this.content.get(this.content.size() - 1);
        if (c.getType() != BlockContent.TYPE_PARAGRAPH) {
            return false;
        }
        WmlParagraph p = (WmlParagraph) c.getContent();
        if (p.getRuns().size() == 0) {
            return false;
        }

        WmlRun r = p.GetRun(p.getRuns().size() - 1);

        if (r == null || r.getContent() == null || r.getContent().size() == 0)
            return false;

        RunContent rc = r.getContent().get(r.getContent().size() - 1);
        if (rc.getType() == RunContent.TYPE_FIELD_CODE)
            return true;
        else if (rc instanceof WmlRunContent)
            if (((WmlRunContent) rc).computedFromField)
                return true;
            else
                return false;

        return false;
    }
}
