/*
 * Parses one DrawingML table cell: the cell properties, the span and merge attributes, and the
 * text body. It merges in defaults that the owning row takes from the table style. The cell's own
 * values take priority over those defaults. The paragraphs of the text body are added to this cell
 * as flow-model content.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class TableCell extends com.renririx.ooxml.flowmodel.TableCell {

    /**
     * Stays null when the cell has no txBody; the paragraphs are also added directly to the cell.
     */
    private TextBody textBody = null;

    public TableCell() {
        super();
    }

    public TableCell(XmlElement xmlElement, Context context, TableCellProperties defTableCellProp, ParagraphProperties defParaProp, RunProperties defRunProp, HashMap colorMap) {
        super();
        parse(xmlElement, context, defTableCellProp, defParaProp, defRunProp, colorMap);
    }

    private boolean parse(XmlElement xmlElement, Context context, TableCellProperties defTableCellProp, ParagraphProperties defParaProp, RunProperties defRunProp, HashMap colorMap) {
        if (xmlElement == null) {
            if (context != null) {
                context.getLogger().log(1, "dml.TableCell." + //NOI18N
                        "java parse(XmlElement ,Context,TableCellProperties,ParagraphProperties,RunProperties) : XmlElement Is null");//NOI18N
            }
            return false;
        }
        XmlElement xmlElm = null;

        // A cell without tcPr still gets an empty property object, so the defaults and span
        // attributes below always have a target.
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tcPr");
        if (xmlElm != null) {
            props = new TableCellProperties(xmlElm, context, colorMap);
        } else {
            props = new TableCellProperties();
        }
        // Style defaults are copied without override and fill only what tcPr left unset. After
        // that, the tc element's vMerge, rowSpan, hMerge and gridSpan attributes are written
        // directly, giving false or -1 when they are absent, and they replace anything copied.
        if (props != null) {
            ((TableCellProperties) props).copyProperties(defTableCellProp, false);
        }
        ((TableCellProperties) props).setvMerg(xmlElement.getBooleanAttribute(null, "vMerge", false));
        ((TableCellProperties) props).setRowSpan(xmlElement.getIntAttribute(null, "rowSpan", -1));
        ((TableCellProperties) props).sethMerg(xmlElement.getBooleanAttribute(null, "hMerge", false));
        ((TableCellProperties) props).setGridSpan(xmlElement.getIntAttribute(null, "gridSpan", -1));

        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "blipFill");
        if (xmlElm != null) {
        }
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "grpFill");
        if (xmlElm != null) {
        }
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "txBody");
        if (xmlElm != null) {
            // Needs a presentation context, because the default text styles come from PmlContext.
            textBody = new TextBody(((PmlContext) context).getDefaultTextStyles(), null, null);
            textBody.parse(xmlElm, context);
            for (int i = 0; i < textBody.getParagraphs().size(); i++) {
                com.renririx.ooxml.flowmodel.Paragraph para = textBody.getParagraphs().get(i);
                if (para != null) {
                    if (para.getProps() != null) {
                        // Each paragraph gets fresh properties: first the defaults, then its own
                        // parsed properties copied with override, so that explicit paragraph
                        // settings win.
                        ParagraphProperties presentationParaProp = (ParagraphProperties) para.getProps();
                        para.setProps(new ParagraphProperties(0));
                        ((ParagraphProperties) para.getProps()).copyProperties(defParaProp, true);
                        ((ParagraphProperties) para.getProps()).copyProperties(presentationParaProp, true);
                    }

                    // Style run defaults are copied without override, so each run keeps the
                    // properties it set itself.
                    for (int j = 0; j < para.getRuns().size(); j++) {
                        ((Run) para.getRuns().get(j)).getProps().copyProperties(defRunProp, false);
                    }
                    // Null paragraphs are skipped; the others become the cell's content in their
                    // original order.
                    this.add(para);
                }
            }
        }
        return true;

    }

    /**
     * Returns the textBody.
     * @return TextBody
     */
    public TextBody getTextBody() {
        return textBody;
    }

    /**
     * Sets the textBody.
     * @param textBody The textBody to set
     */
    public void setTextBody(TextBody textBody) {
        this.textBody = textBody;
    }
}
