/*
 * Turns a WordprocessingML shape element into shape properties, a text-box flag, a text rectangle
 * and body properties, plus an ordered list of block contents (paragraphs and tables) from its
 * text box. Later, processTextBoxContents lays out those contents and stores positioned page
 * elements that callers read through getElements. It builds a Story from the parsed blocks and
 * derives a drawing rectangle from geometry, scale factors, insets, no-wrap fitting and text
 * rotation, then runs the layout engine and applies vertical alignment. Parsing must come first,
 * because it fills the block list and body properties that layout reads and changes. compareTo
 * orders shapes by shapeOrder for drawing.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;
import com.renririx.ooxml.wml.StructuredTag;
import com.renririx.ooxml.wml.StyleManager;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.ooxml.wml.WmlTable;
import com.renririx.xml.XmlElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Shapes sort by shapeOrder alone, so two shapes with the same order compare as equal.
 */
public class WordShape extends ShapeTemplate implements Comparable<WordShape> {
    /**
     * Set only in parse, when the cNvSpPr element carries txBox equal to "1" or "true".
     */
    private boolean textBox;

    /**
     * Filled in document order by parseTextBoxContents; processTextBoxContents changes alignment
     * and indentation on the same paragraph objects.
     */
    ArrayList<BlockContent> textBoxBlockContents = new ArrayList<>();
    /**
     * Keeps its defaults unless parse finds a bodyPr child; it supplies insets, wrap mode,
     * vertical alignment and the vertical text type.
     */
    BodyProperties bodyProperties = new BodyProperties();

    /**
     * Replaced on each successful processTextBoxContents call; an early return leaves the previous
     * list in place.
     */
    ArrayList<Element> elements = new ArrayList<>();

    private int zOrderOffset = 0;
    /**
     * The only key used by compareTo; set from outside through setShapeOrder.
     */
    int shapeOrder;

    public WordShape(XmlElement xmlelm, Context context, boolean inGroup) {
        // The context must be assigned before parse, because parse and parseTextBoxContents cast
        // the field to WmlContext when they build paragraphs and tables.
        this.context = context;
        parse(xmlelm, context);
        this.inGroup = inGroup;
        // vertical text types are rendered as rotated text
        switch (bodyProperties.getVerText()) {
            case 4: {
                shapeProperties.setTextRotation(270);
                break;
            }
            case 5: {
                shapeProperties.setTextRotation(90);
                break;
            }
            case 6: {
                shapeProperties.setTextRotation(270);
                break;
            }
        }
    }

    /**
     * Returns false only for a null element; it returns true otherwise, even when shapeProperties
     * stays null and the text box and bodyPr are skipped.
     */
    public boolean parse(XmlElement wordShapeElement, Context context) {
        if (wordShapeElement == null) {
            context.getLogger().log(1, "WordShape.java parse(XmlElement,Context ):  XmlElement Is Null");
            return false;
        }

        XmlElement nvSpPr = wordShapeElement.getChild(null, "nvSpPr");
        XmlElement cNvPr = wordShapeElement.getChild(null, "cNvSpPr");
        XmlElement spPr = wordShapeElement.getChild(null, "spPr");
        XmlElement style = wordShapeElement.getChild(null, "style");

        // With nvSpPr present, the base class parses spPr and nvSpPr; otherwise it falls back to
        // parseProps with the cNvSpPr element held in cNvPr.
        if (nvSpPr != null) {
            super.parse(spPr, nvSpPr, style, ShapeProperties.TYPE_SHAPE, context);
        } else {
            super.parseProps(spPr, cNvPr, style, ShapeProperties.TYPE_SHAPE, context);
        }
        // With no shape properties, nothing below can store its values, so text contents and body
        // properties are left empty.
        if (shapeProperties == null)
            return true;

        if (cNvPr != null) {
            if (cNvPr.hasAttribute(null, "txBox")) {
                String txBox = cNvPr.getAttribute(null, "txBox", false);
                if (txBox.equals("1") || txBox.equals("true"))
                    textBox = true;
            }
        }

        XmlElement txXfrm = wordShapeElement.getChild(null, "txXfrm");
        if (txXfrm != null) {
            // DrawingML angles are in 60000ths of a degree, and integer division drops any
            // fraction, e.g. 5400000 gives 90 and 5430000 also gives 90.
            int txRot = (txXfrm.getIntAttribute(null, "rot", 0) / 60000);
            shapeProperties.setTextRotation(txRot);
            XmlElement off = txXfrm.getChild(null, "off");
            if (off != null) {
                if (off.hasAttribute(null, "x")) {
                    // Divides EMUs by 12700 (EMUs per point), e.g. 914400 EMU becomes 72 points;
                    // the same conversion is used for y, cx and cy.
                    float x = (off.getFloatAttribute(null, "x", 0) / 12700);
                    shapeProperties.setTxtLeft(x);
                }
                if (off.hasAttribute(null, "y")) {
                    float y = (off.getFloatAttribute(null, "y", 0) / 12700);
                    shapeProperties.setTxtTop(y);
                }
            }

            XmlElement ext = txXfrm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "ext");
            if (ext != null) {
                if (ext.hasAttribute(null, "cx")) {
                    float cx = (ext.getFloatAttribute(null, "cx", 0) / 12700);
                    shapeProperties.setTxtWidth(cx);
                }
                if (ext.hasAttribute(null, "cy")) {
                    float cy = (ext.getFloatAttribute(null, "cy", 0) / 12700);
                    shapeProperties.setTxtHeight(cy);
                }
            }

        }


        // Prefers the character properties of the default paragraph style, then the document
        // default run properties; it may stay null if neither exists.
        WmlRunProperties defaultRunProperties = null;
        // Casts unconditionally, so a context that is not a WmlContext throws here.
        StyleManager sm = ((WmlContext) context).getStyleManager();

        if (sm.getDefaultParagraphStyle() != null) {
            if (sm.getDefaultParagraphStyle().getCharacterProperties() != null)
                defaultRunProperties = sm.getDefaultParagraphStyle().getCharacterProperties();
        }
        if (defaultRunProperties == null && sm.getDocDefaultRunProperties() != null)
            defaultRunProperties = sm.getDocDefaultRunProperties();


        // A missing txbx child is passed as null, and parseTextBoxContents returns without adding
        // anything.
        parseTextBoxContents(wordShapeElement.getChild(null, "txbx"), textBoxBlockContents, defaultRunProperties);

        XmlElement bodyPr = wordShapeElement.getChild(null, "bodyPr");
        if (bodyPr != null) bodyProperties.parse(bodyPr);
        return true;

    }


    /**
     * prepare Affine Transform for drawing shape, rotation ,flipping
     *
     * @return - transform object
     */
    private AffineTransform getCurrentTransform(boolean translate, boolean rotate) {
        // Steps are applied in order: move to the shape's left/top, rotate about the shape centre
        // in local coordinates, mirror for flips, then scale only when the rotate flag is true.
        AffineTransform transform = new AffineTransform();
        if (translate) {
            transform.translate(shapeProperties.getLeft(), shapeProperties.getTop());
        }

        if (shapeProperties.getRotation() != 0) {
            transform.rotate(Math.toRadians(shapeProperties.getRotation()), shapeProperties.getWidth() / 2f, shapeProperties.getHeight() / 2f);
        }

        if (shapeProperties.isFlipHorz() && shapeProperties.isFlipVert()) {
            // Scaling by -1 and translating back by width and height keeps the mirrored shape in
            // its own box, e.g. local (0,0) maps to (-w,-h) and then to (w,h).
            transform.scale(-1d, -1d);
            transform.translate(-shapeProperties.getWidth(), -shapeProperties.getHeight());
        } else if (shapeProperties.isFlipHorz()) {
            transform.scale(-1d, 1d);
            transform.translate(-shapeProperties.getWidth(), 0f);
        } else if (shapeProperties.isFlipVert()) {
            transform.scale(1d, -1d);
            transform.translate(0, -shapeProperties.getHeight());
        }

        if (rotate) {
            transform.scale(shapeProperties.getxScaleFactor(), shapeProperties.getyScaleFactor());
        }

        return transform;
    }


    /**
     * text boxes compare for draw order to draw text on page.  (word shapes.)
     *
     * @param ws instance to compare
     * @return 0,1,-1  (equal greater lower)
     */
    @Override
    public int compareTo(WordShape ws) {
        // Returns -1, 0 or 1 directly, so no subtraction overflow can occur with extreme order
        // values.
        if (this.shapeOrder == ws.getShapeOrder()) {
            return 0;
        } else if (this.shapeOrder < ws.getShapeOrder()) {
            return -1;
        } else {
            return 1;
        }
    }


    /**
     * Walks the WordprocessingML-namespace children of txbxContent, using getSibling with the same
     * namespace, and appends paragraphs, tables and the p/tbl content of sdt elements to the given
     * list; other children are skipped.
     */
    public void parseTextBoxContents(XmlElement txbxContentElement, ArrayList<BlockContent> paragraphs, WmlRunProperties defaultRunProperties) {
        if (txbxContentElement == null)
            return;
        XmlElement txbxContent = txbxContentElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "txbxContent");
        if (txbxContent != null) {
            XmlElement e = txbxContent.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
            while (e != null) {
                if (e.getLocalName().equals("p")) {
                    WmlParagraph para = new WmlParagraph(e, (WmlContext) context, null, defaultRunProperties);
                    BlockContent content = new BlockContent(BlockContent.TYPE_PARAGRAPH, para);
                    paragraphs.add(content);
                    // Numbering level and id are read for every paragraph, but the list text is
                    // replaced only when the paragraph already has numbering text and the list
                    // manager returns a value.
                    int numberingLevel = ((WmlParagraph) content.getContent()).getProps().getNumberingLevel();
                    String numId = ((WmlParagraph) content.getContent()).getProps().getNumberingId();
                    if (context != null && ((WmlContext) context).getListManager() != null) {
                        if (para.getListNumberingText() != null) {
                            ListNumberingText listNumberingText = ((WmlContext) context).getListManager().getListNumberingText(numId, numberingLevel, true);
                            if (listNumberingText != null) {
                                String listText = listNumberingText.getText();
                                para.getListNumberingText().setText(listText);

                            }
                        }
                    }
                } else if (e.getLocalName().equals("tbl")) {
                    WmlTable wt = new WmlTable(e, (WmlContext) context);
                    paragraphs.add(new BlockContent(BlockContent.TYPE_TABLE, wt));
                } else if (e.getLocalName().equals("sdt")) {
                    // Only direct p and tbl content elements of the structured tag are used; their
                    // paragraphs get null default run properties and no numbering-text update,
                    // unlike top-level paragraphs.
                    StructuredTag structuredTag = new StructuredTag(e);
                    XmlElement[] cElements = structuredTag.getContentElements();
                    for (int i = 0; i < cElements.length; i++) {
                        if (cElements[i].getLocalName().equals("p"))
                            paragraphs.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, new WmlParagraph(cElements[i], (WmlContext) context, null, null)));
                        else if (cElements[i].getLocalName().equals("tbl"))
                            paragraphs.add(new BlockContent(BlockContent.TYPE_TABLE, new WmlTable(cElements[i], (WmlContext) context)));
                    }
                }
                e = e.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
            }
        }
    }

    public ArrayList<BlockContent> getTextBoxBlockContents() {
        return textBoxBlockContents;
    }


    /**
     * Lays out the text box contents inside the shape's text rectangle: fits
     * unwrapped text to its widest line, applies text rotation and vertical
     * alignment, and collects the resulting elements for the page.
     */

    public void processTextBoxContents(RenderingContext rc, Page page) {
        // Both checks return before elements is touched, so an empty text box keeps the previous
        // element list.
        if (textBoxBlockContents == null)
            return;

        if (textBoxBlockContents.size() == 0) return;

        Story story = new Story();

        for (int i = 0; i < textBoxBlockContents.size(); i++) {
            BlockContent bc = textBoxBlockContents.get(i);

            if (bc.getType() == BlockContent.TYPE_PARAGRAPH) {
                Paragraph p = (Paragraph) bc.getContent();
                // For grouped shapes in PML mode, alignment is reset to 0 on the shared paragraph
                // objects, so the change persists after this call.
                if (inGroup && rc.getMode() == RenderingContext.MODE_PML) {
                    p.getProps().setAlign(0);
                }
            }
            story.addBlockContent(bc);
        }

        Rectangle2D.Float drawRect;
        // The geometry's text rectangle is cloned so that the scaling and insets below do not
        // change the stored geometry; without geometry, the full shape box at origin is used.
        if (shapeProperties.getShapeGeometry() != null && shapeProperties.getShapeGeometry().getTextRect() != null)
            drawRect = (Rectangle2D.Float) shapeProperties.getShapeGeometry().getTextRect().clone();
        else
            drawRect = new Rectangle2D.Float(0, 0, shapeProperties.getWidth(), shapeProperties.getHeight());

        // Scales position and size together, e.g. x 10 and width 100 with factor 0.5 become 5 and
        // 50.
        if (shapeProperties.getxScaleFactor() != 1f) {
            drawRect.x *= shapeProperties.getxScaleFactor();
            drawRect.width *= shapeProperties.getxScaleFactor();
        }
        if (shapeProperties.getyScaleFactor() != 1f) {
            drawRect.y *= shapeProperties.getyScaleFactor();
            drawRect.height *= shapeProperties.getyScaleFactor();
        }


        if (bodyProperties != null) {

            // Insets shrink the box from each side, e.g. width 100 with left and right insets of
            // 7.2 becomes 85.6; nothing stops the result from going negative.
            drawRect.x += bodyProperties.getLeftInset();
            drawRect.y += bodyProperties.getTopInset();

            drawRect.width -= bodyProperties.getLeftInset() + bodyProperties.getRightInset();
            drawRect.height -= bodyProperties.getTopInset() + bodyProperties.getBottomInset();
            int align;
            align = -1;
            float linewidth;
            if (!bodyProperties.IsWrap()) {
                linewidth = LayoutUtils.getMaxLineWidth(story, rc);
                for (int i = 0; i < story.getContent().size(); i++) {
                    BlockContent blockContent = story.getContent().get(i);
                    if (blockContent.getType() == BlockContent.TYPE_PARAGRAPH) {
                        ParagraphProperties pr = ((Paragraph) blockContent.getContent()).getProps();
                        if (pr != null) {
                            // the first paragraph's alignment positions the box and is applied to the rest
                            if (align == -1) {
                                align = pr.getAlign();
                                if (align == 1)
                                    drawRect.x = drawRect.x + (drawRect.width / 2) - (linewidth / 2);
                                else if (align == 2) {
                                    drawRect.x = drawRect.x + drawRect.width - linewidth;
                                }

                                // Rounding up keeps the widest line from wrapping on a fractional
                                // shortfall.
                                drawRect.width = (float) Math.ceil(linewidth);
                            } else {
                                pr.setAlign(align);
                            }
                            // Indents are cleared on every paragraph, since the box width already
                            // equals the measured line width.
                            pr.setIndentationLeft(0);
                            pr.setIndentationFirstLine(0);
                            pr.setHanging(0);
                        }
                    }
                }
            }
        }


        // Take Into Account Word Text Rotations
        if (shapeProperties.getTextRotation() != 0) {
            // Rotating about the rectangle centre and taking bounds swaps the extents for 90 or
            // 270, e.g. 100x40 becomes 40x100 with the same centre.
            AffineTransform rotat = new AffineTransform();
            rotat.rotate(Math.toRadians(shapeProperties.getTextRotation()), drawRect.x + (drawRect.width / 2f), drawRect.y + (drawRect.height / 2f));
            GeneralPath generalPath = new GeneralPath(drawRect);
            generalPath.transform(rotat);
            drawRect = (Rectangle2D.Float) generalPath.getBounds2D();
        }


        // Lays the story out in DML paragraph mode against the page's drawing surface, passing the
        // page number and inner height, inside the rectangle inflated by one.
        StroyProcessor stroyProcessor = new StroyProcessor(story, LayoutUtils.inflateRect(drawRect, 1), page.getDrawingSurface(), ParagraphProcessor.MODE_DML, page.getNum(),
                page.getDrawingSurface().getInnerRect().height, rc);
        ProcessedStory processedStory = stroyProcessor.process();

        // When layout yields no blocks, the method returns and the old element list stays.
        if (processedStory.getProcessedBlockContents() == null || processedStory.getProcessedBlockContents().size() == 0)
            return;
        float storyHeight = processedStory.getHeight();
        float sx = processedStory.getStartX();
        // Despite its name, xpos holds the vertical start, beginning at the rectangle's top.
        float xpos = drawRect.y;

        // Grouped shapes are forced to top alignment; this overwrites bodyProperties for later
        // calls too.
        if(inGroup){
            bodyProperties.setvAlign(0);
        }

        // Value 1 centres and 2 bottom-aligns, e.g. height 100 and story 60 add 20 or 40; a story
        // taller than the box gives a negative shift.
        if (bodyProperties.getvAlign() == 1) {
            xpos += (drawRect.height - storyHeight) / 2;
        } else if (bodyProperties.getvAlign() == 2) {
            xpos += (drawRect.height - storyHeight);
        }
        // WML mode passes the top of the text and the box bottom as limits; other modes take all
        // story elements.
        if (rc.getMode() == RenderingContext.MODE_WML)
            elements = processedStory.getStoryLimitedElements(xpos, sx, xpos, xpos + (float) drawRect.getHeight());
        else
            elements = processedStory.getStoryElements(xpos, sx);


    }


    /**
     * Returns the live list, so callers see later replacements only by calling again.
     */
    public ArrayList<Element> getElements() {
        return elements;
    }

    public int getShapeOrder() {
        return shapeOrder;
    }

    /**
     * Changing this after sorting does not reorder an existing sorted collection.
     */
    public void setShapeOrder(int shapeOrder) {
        this.shapeOrder = shapeOrder;
    }

    public int getZOrderOffset() {
        return zOrderOffset;
    }

    public void setZOrderOffset(int zOrderOffset) {
        this.zOrderOffset = zOrderOffset;
    }


}
