/*
 * Lays out the content of one story (paragraphs and tables) as positioned page elements and can
 * place it again anywhere. The block list is filled from outside through the add and set methods.
 * The getStoryElements and header/footer methods then walk each paragraph's or table's text lines.
 * They collect floating objects, line elements and border/shading elements, and move each one by
 * the distance between the new start position and the one stored from the previous call. Floating
 * objects are turned into DML, VML or frame elements and sorted into draw layers. Frames lay out
 * their own nested story recursively. The limited variants filter the result against a vertical or
 * rectangular window.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dmlrenderer.DmlElement;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.FrameElement;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.flowmodel.Frame;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.layoutengine.table.ProcessedTable;
import com.renririx.ooxml.layoutengine.table.TableLinesPacket;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ProcessedStory {
    /**
     * Block type 1 is cast to ProcessedParagraph and type 2 to ProcessedTable; blocks of any other
     * type add nothing to the width or the element lists.
     */
    private ArrayList<ProcessedBlockContent> processedBlockContents = new ArrayList<ProcessedBlockContent>();
    /**
     * Builds the border elements of frame floating objects; it is created only by the two-argument
     * constructor.
     */
    private StroyProcessorHelper helper;
    /**
     * Wrap rectangles are only stored and exposed through the getters and setters; nothing in this
     * class reads them.
     */
    private ArrayList<Rectangle2D> storyWrapRectangels = new ArrayList<Rectangle2D>();
    private ArrayList<Rectangle2D> storyWrapRectangelsForTable = new ArrayList<Rectangle2D>();
    /**
     * Story height without floating objects, set by the caller; this class only stores it.
     */
    private float height; //thisHeightWithoutFloating
    private float heightWithFloating;
    private boolean hasForwardReference = false;
    private boolean hasPageBreak = false;
    private Page page;
    /**
     * Position the story's elements currently sit at; each placement call moves elements by the
     * difference from these values and then stores the new ones.
     */
    private float startY = 0;
    private float startX = 0;
    /**
     * Subtracted from startY to give the vertical offset passed to table border generation.
     */
    private float originalY = 0;
    /**
     * Compared with the header and footer modes to choose the layer of "with text" floating
     * objects.
     */
    private int mode;

    private RenderingContext renderingContext = null;

    /**
     * Leaves helper, page and renderingContext null, while the floating-object conversions pass
     * them on or call the helper.
     */
    public ProcessedStory() {
    }

    /**
     * The page and rendering context are handed to every VML and frame element this story creates.
     */
    public ProcessedStory(RenderingContext renderingContext, Page page) {
        this.page = page;
        this.renderingContext = renderingContext;
        helper = new StroyProcessorHelper(renderingContext);
    }


    public ArrayList<ProcessedBlockContent> getProcessedBlockContents() {
        return processedBlockContents;
    }

    public float getHeight() {
        return height;
    }

    public float getHeightWithFloating() {
        return heightWithFloating;
    }

    /**
     * Returns the same list object as getProcessedBlockContents.
     */
    public ArrayList<ProcessedBlockContent> getWrittenBlockContents() {
        return processedBlockContents;
    }

    /**
     * Replaces the list reference; later additions go to the new list.
     */
    public void setProcessedBlockContents(ArrayList<ProcessedBlockContent> processedBlockContents) {
        this.processedBlockContents = processedBlockContents;
    }

    public void addProcessedBlockContents(ProcessedBlockContent pbc) {
        this.processedBlockContents.add(pbc);
    }

    public ArrayList<Rectangle2D> getStoryWrapRectangels() {
        return storyWrapRectangels;
    }

    public void setStoryWrapRectangels(ArrayList<Rectangle2D> storyWrapRectangels) {
        this.storyWrapRectangels = storyWrapRectangels;
    }

    public boolean isHasForwardReference() {
        return hasForwardReference;
    }

    public void setHasForwardReference(boolean hasForwardReference) {
        this.hasForwardReference = hasForwardReference;
    }

    public boolean isHasPageBreak() {
        return hasPageBreak;
    }

    public void setHasPageBreak(boolean hasPageBreak) {
        this.hasPageBreak = hasPageBreak;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setHeightWithFloating(float heightWithFloating) {
        this.heightWithFloating = heightWithFloating;
    }

    /**
     * Widest block in the story: the largest paragraph width or table rectangle width, or 0 when
     * there are no blocks.
     */
    public float getWidth() {
        float w = 0;
        for (int i = 0; i < processedBlockContents.size(); i++) {
            ProcessedBlockContent pbc = processedBlockContents.get(i);
            if (pbc.getType() == 1) {
                ProcessedParagraph pp = (ProcessedParagraph) pbc;
                if (pp.getWidth() > w) {
                    w = pp.getWidth();
                }
            } else if (pbc.getType() == 2) {
                ProcessedTable pt = (ProcessedTable) pbc;
                if (pt.getTableRectangle().width > w) {
                    w = pt.getTableRectangle().width;
                }
            }
        }
        return w;
    }

    /**
     * Passes the stored start values, so both deltas are zero and elements keep their current
     * positions.
     */
    public ArrayList<Element> getStoryElements() {
        return getStoryElements(startY, startX);
    }

    /**
     * Moves the story vertically only; the x delta is zero.
     */
    public ArrayList<Element> getStoryElements(float startY) {
        return getStoryElements(startY, startX);
    }

    /**
     * Places the story so that it starts at (startX, startY) and returns all its elements in block
     * order.
     */
    public ArrayList<Element> getStoryElements(float startY, float startX) {
        // Example: stored startY 100, called with 250, gives deltaY 150, and every element is
        // moved down by 150; repeating the call with 250 then gives a delta of 0.
        float deltaY = startY - this.startY;
        float deltaX = startX - this.startX;
        this.startY = startY;
        this.startX = startX;
        ArrayList<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < processedBlockContents.size(); i++) {
            ProcessedBlockContent pbc = processedBlockContents.get(i);
            if (pbc.getType() == 1) {
                ProcessedParagraph pp = (ProcessedParagraph) pbc;
                ArrayList<TextLine> pTextLines = pp.getTextLines();
                for (int j = 0; j < pTextLines.size(); j++) {
                    TextLine tl = pTextLines.get(j);
                    // Floating objects of a line are added before the line's own elements, so they
                    // come first in the returned list.
                    elements.addAll(getFloatingObjectsElements(tl.getFloatingObjects(), deltaX, deltaY));
                    ArrayList<Element> tlEls = tl.getElements();
                    for (int k = 0; k < tlEls.size(); k++) {
                        Element el = tlEls.get(k);
                        el.getRect().y += deltaY;
                        el.getRect().x += deltaX;
                        // Ordinary text-line elements go to layer 1.
                        el.setLayerType(1);
                        elements.add(el);
                    }
                    ArrayList<Element> tlBorderAndShadingEls = tl.getBorderAndShadingElements();
                    for (int k = 0; k < tlBorderAndShadingEls.size(); k++) {
                        Element el = tlBorderAndShadingEls.get(k);
                        el.getRect().y += deltaY;
                        el.getRect().x += deltaX;
                        // Line elements also keep their own coordinates, which get the same
                        // vertical offset as the rectangle.
                        if (el instanceof LineElement) {
                            ((LineElement) el).offsetY(deltaY);
                        }
                        elements.add(el);
                    }
                }
            } else if (pbc.getType() == 2) {
                // Table cells are walked packet by packet, each packet holding a run of text
                // lines.
                ProcessedTable pt = (ProcessedTable) pbc;

                ArrayList<TableLinesPacket> tps = pt.getTableLinesPackets();
                for (int k = 0; k < tps.size(); k++) {
                    TableLinesPacket tlp = tps.get(k);
                    ArrayList<TextLine> pTextLines = tlp.getTextLines();
                    for (int j = 0; j < pTextLines.size(); j++) {
                        TextLine tl = pTextLines.get(j);
                        elements.addAll(getFloatingObjectsElements(tl.getFloatingObjects(), deltaX, deltaY));
                        ArrayList<Element> tlEls = tl.getElements();
                        for (int l = 0; l < tlEls.size(); l++) {
                            Element el = tlEls.get(l);
                            el.getRect().y += deltaY;
                            el.getRect().x += deltaX;
                            el.setLayerType(1);
                            elements.add(el);
                        }
                        ArrayList<Element> tlBorderAndShadingEls = tl.getBorderAndShadingElements();
                        for (int l = 0; l < tlBorderAndShadingEls.size(); l++) {
                            Element el = tlBorderAndShadingEls.get(l);
                            el.getRect().y += deltaY;
                            el.getRect().x += deltaX;
                            // Border and shading elements inside tables are tagged with layer 111;
                            // paragraph ones in this method keep their existing layer.
                            el.setLayerType(111);
                            if (el instanceof LineElement) {
                                ((LineElement) el).offsetY(deltaY);
                            }
                            elements.add(el);
                        }
                    }
                }
                // Border elements are generated over the table's full vertical extent, using the
                // current start minus originalY as the vertical offset.
                float newStartY = this.startY;
                newStartY = newStartY - originalY;
                elements.addAll(pt.getBorderElements(pt.getTableRectangle().y, (float) pt.getTableRectangle().getMaxY(), deltaX, newStartY));
            }
        }
        return elements;
    }


    /**
     * Header/footer version of getStoryElements. Paragraph floating objects are placed by the
     * position-type rules, and paragraph border and shading elements get layer 111. It updates the
     * stored start the same way.
     */
    public ArrayList<Element> getHeaderFooterStoryElements(float startY, float startX, int positionType, float offSetY) {
        float deltaY = startY - this.startY;
        float deltaX = startX - this.startX;
        this.startY = startY;
        this.startX = startX;
        ArrayList<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < processedBlockContents.size(); i++) {
            ProcessedBlockContent pbc = processedBlockContents.get(i);
            if (pbc.getType() == 1) {
                ProcessedParagraph pp = (ProcessedParagraph) pbc;
                ArrayList<TextLine> pTextLines = pp.getTextLines();
                for (int j = 0; j < pTextLines.size(); j++) {
                    TextLine tl = pTextLines.get(j);
                    // positionType and offSetY choose which floating objects are moved by the
                    // header/footer offset instead of by deltaY.
                    elements.addAll(getHeaderFooterFloatingObjectsElements(tl.getFloatingObjects(), deltaX, deltaY, positionType, offSetY));
                    ArrayList<Element> tlEls = tl.getElements();
                    for (int k = 0; k < tlEls.size(); k++) {
                        Element el = tlEls.get(k);
                        el.getRect().y += deltaY;
                        el.getRect().x += deltaX;
                        el.setLayerType(1);
                        elements.add(el);
                    }
                    ArrayList<Element> tlBorderAndShadingEls = tl.getBorderAndShadingElements();
                    for (int k = 0; k < tlBorderAndShadingEls.size(); k++) {
                        Element el = tlBorderAndShadingEls.get(k);
                        el.getRect().y += deltaY;
                        el.getRect().x += deltaX;
                        el.setLayerType(111);
                        if (el instanceof LineElement) {
                            ((LineElement) el).offsetY(deltaY);
                        }
                        elements.add(el);
                    }
                }
            } else if (pbc.getType() == 2) {
                ProcessedTable pt = (ProcessedTable) pbc;
                ArrayList<TableLinesPacket> tps = pt.getTableLinesPackets();
                for (int k = 0; k < tps.size(); k++) {
                    TableLinesPacket tlp = tps.get(k);
                    ArrayList<TextLine> pTextLines = tlp.getTextLines();
                    for (int j = 0; j < pTextLines.size(); j++) {
                        TextLine tl = pTextLines.get(j);
                        // Floating objects inside table lines use the body conversion, so they
                        // move by deltaY unless their vertical position is fixed.
                        elements.addAll(getFloatingObjectsElements(tl.getFloatingObjects(), deltaX, deltaY));
                        ArrayList<Element> tlEls = tl.getElements();
                        for (int l = 0; l < tlEls.size(); l++) {
                            Element el = tlEls.get(l);
                            el.getRect().y += deltaY;
                            el.getRect().x += deltaX;
                            el.setLayerType(1);
                            elements.add(el);
                        }
                        ArrayList<Element> tlBorderAndShadingEls = tl.getBorderAndShadingElements();
                        for (int l = 0; l < tlBorderAndShadingEls.size(); l++) {
                            Element el = tlBorderAndShadingEls.get(l);
                            el.getRect().y += deltaY;
                            el.getRect().x += deltaX;
                            el.setLayerType(111);
                            if (el instanceof LineElement) {
                                ((LineElement) el).offsetY(deltaY);
                            }
                            elements.add(el);
                        }
                    }
                }
                float newStartY = this.startY;
                newStartY = newStartY - originalY;
                elements.addAll(pt.getBorderElements(pt.getTableRectangle().y, (float) pt.getTableRectangle().getMaxY(), deltaX, newStartY));
            }
        }
        return elements;
    }

    /**
     * Converts a line's floating objects into drawable elements, moved by the given deltas, and
     * gives each one a layer.
     */
    private ArrayList<Element> getFloatingObjectsElements(ArrayList<GraphicObject> fos, float deltaX, float deltaY) {
        ArrayList<Element> al = new ArrayList<Element>();
        for (int i = 0; i < fos.size(); i++) {
            Element el = null;
            GraphicObject fo = fos.get(i);
            GraphicObjectProperties props = fo.getProps();

            if (fo.getType() == GraphicObject.TYPE_DML) {
                // The object's rectangle is copied field by field into a new rectangle, so
                // shifting the element does not move the object's own rect.
                Rectangle2D.Float rect = new Rectangle2D.Float();
                rect.x = fo.getObjectRect().x;
                rect.y = fo.getObjectRect().y;
                rect.width = fo.getObjectRect().width;
                rect.height = fo.getObjectRect().height;
                el = new DmlElement(fo, DmlElement.TYPE_DRAWING, rect);
                // DML and VML elements are moved vertically only; deltaX is not applied to them.
                if (!fo.isVerticalPositionFixed()) //adjust y only if the floating object's vertical position is not fixed
                    el.getRect().y += deltaY;

            } else if (fo.getType() == GraphicObject.TYPE_VML) {
                Rectangle2D.Float rect = new Rectangle2D.Float();
                rect.x = fo.getObjectRect().x;
                rect.y = fo.getObjectRect().y;
                rect.width = fo.getObjectRect().width;
                rect.height = fo.getObjectRect().height;
                el = new VMLElement(rect, fo, renderingContext, page);
                if (!fo.isVerticalPositionFixed()) //adjust y only if the floating object's vertical position is not fixed
                    el.getRect().y += deltaY;

            } else if (fo.getType() == GraphicObject.TYPE_FRAME) {
                // A frame's text rectangle is moved first. Its nested story is then laid out at
                // that rectangle's new corner, which shifts the frame's content by the frame's own
                // stored-start difference.
                Frame f = (Frame) fo;
                ProcessedStory frameProcessedStory = f.getStoryStatus();
                f.getTextRect().y += deltaY;
                f.getTextRect().x += deltaX;
                ArrayList<Element> frameElements = frameProcessedStory.getStoryElements(f.getTextRect().y, f.getTextRect().x);
                f.getBorderRect().y += deltaY;
                f.getBorderRect().x += deltaX;
                // Frame borders are drawn around the moved border rectangle and appended to the
                // frame's content before it is wrapped in one FrameElement.
                ArrayList<Element> bElements = helper.processBorders(f.getBorders(), f.getBorderRect());
                frameElements.addAll(bElements);
                el = new FrameElement(f.getBorderRect(), frameElements, page);
                el.setLayerType(1);

            }
            // Layers: behind text gives 2, in front of text gives 3, and with text gives 2 in
            // header or footer mode and 1 otherwise. For frames this replaces the layer 1 set
            // above when the layer type matches.
            if (props.getLayerType() == GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT)
                el.setLayerType(2);
            else if (props.getLayerType() == GraphicObjectProperties.LAYER_TYPE_FRONT_TEXT)
                el.setLayerType(3);
            else if (props.getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT)
                if (mode == ParagraphProcessor.MODE_HEADER || mode == ParagraphProcessor.MODE_FOOTER)
                    el.setLayerType(2);
                else
                    el.setLayerType(1);

            al.add(el);
        }
        return al;
    }

    /**
     * Header/footer conversion of floating objects. Each DML and VML element gets the object's
     * z-index, and its vertical move depends on positionType and the object's vertical anchor.
     */
    private ArrayList<Element> getHeaderFooterFloatingObjectsElements(ArrayList<GraphicObject> fos, float deltaX, float deltaY, int positionType, float offSetY) {
        ArrayList<Element> al = new ArrayList<Element>();
        for (int i = 0; i < fos.size(); i++) {
            Element el = null;
            GraphicObject fo = fos.get(i);
            GraphicObjectProperties props = fo.getProps();
            // The z-index is truncated to an int, so 2.9 becomes 2.
            int zIndex = (int) props.getZIndex();
            if (fo.getType() == GraphicObject.TYPE_DML) {
                Rectangle2D.Float rect = new Rectangle2D.Float();
                rect.x = fo.getObjectRect().x;
                rect.y = fo.getObjectRect().y;
                rect.width = fo.getObjectRect().width;
                rect.height = fo.getObjectRect().height;
                el = new DmlElement(fo, DmlElement.TYPE_DRAWING, rect);
                el.setZIndex(zIndex);
                // positionType 1 moves only margin-anchored objects by offSetY. positionType 2
                // moves bottom-margin-anchored objects by offSetY and line- or paragraph-anchored
                // ones by deltaY. Anything else is not moved vertically.
                if (positionType == 1) {
                    if (fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_MARGIN)
                        el.getRect().y += offSetY;
                } else if (positionType == 2) {
                    if (fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_BOTTOMMARGIN)
                        el.getRect().y += offSetY;
                    else if (fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_LINE || fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_PARAGRAPH)
                        el.getRect().y += deltaY;
                }

            } else if (fo.getType() == GraphicObject.TYPE_VML) {
                Rectangle2D.Float rect = new Rectangle2D.Float();
                rect.x = fo.getObjectRect().x;
                rect.y = fo.getObjectRect().y;
                rect.width = fo.getObjectRect().width;
                rect.height = fo.getObjectRect().height;
                el = new VMLElement(rect, fo, renderingContext, page);
                el.setZIndex(zIndex);
                if (positionType == 1) {
                    if (fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_MARGIN)
                        el.getRect().y += offSetY;
                } else if (positionType == 2) {
                    if (fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_BOTTOMMARGIN) {
                        el.getRect().y += offSetY;
                    } else if (fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_LINE || fo.getProps().getVAlignRel() == GraphicObjectProperties.V_REL_PARAGRAPH) {
                        el.getRect().y += deltaY;
                    }
                }


            } else if (fo.getType() == GraphicObject.TYPE_FRAME) {
                Frame f = (Frame) fo;
                ProcessedStory frameProcessedStory = f.getStoryStatus();
                // Frames are handled as in the body conversion, moved by both deltas with no
                // position-type rule.
                f.getTextRect().y += deltaY;
                f.getTextRect().x += deltaX;
                ArrayList<Element> frameElements = frameProcessedStory.getStoryElements(f.getTextRect().y, f.getTextRect().x);
                f.getBorderRect().y += deltaY;
                f.getBorderRect().x += deltaX;
                ArrayList<Element> bElements = helper.processBorders(f.getBorders(), f.getBorderRect());
                frameElements.addAll(bElements);
                el = new FrameElement(f.getBorderRect(), frameElements, page);
                el.setLayerType(1);


            }
            // A "with text" object lands in layer 2 for position types 2 and 3 and in layer 1
            // otherwise.
            if (props.getLayerType() == GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT)
                el.setLayerType(2);
            else if (props.getLayerType() == GraphicObjectProperties.LAYER_TYPE_FRONT_TEXT)
                el.setLayerType(3);
            else if (props.getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT) {
                if (positionType == 2 || positionType == 3)
                    el.setLayerType(2);
                else
                    el.setLayerType(1);
            }
            al.add(el);
        }
        return al;
    }

    /**
     * Lays out the story at (startX, startY), then keeps only elements that start no higher than
     * limitTop minus 10 and end no lower than limitBottom plus 10.
     */
    public ArrayList<Element> getStoryLimitedElements(float startY, float startX, float limitTop, float limitBottom) {
        float limitTop2 = limitBottom + 10;
        float limitLeft2 = limitTop - 10;
        ArrayList<Element> al1 = new ArrayList<Element>();
        ArrayList<Element> storyElements = getStoryElements(startY, startX);
        for (int i = 0; i < storyElements.size(); i++) {
            Element element = storyElements.get(i);
            // Example: limitTop 50 and limitBottom 700 keep an element spanning y 42 to 60,
            // because 42 ≥ 40 and 60 ≤ 710.
            boolean condition = (element.getRect().y) >= limitLeft2 & (element.getRect().getMaxY()) <= limitTop2;
            if (condition) {
                al1.add(element);
            }
        }
        return al1;
    }

    /**
     * Lays out a header or footer and filters its elements against the window (limitLeft,
     * limitTop)–(limitRight, limitBottom), widened by 10 on every side.
     */
    public ArrayList<Element> getHeaderFooterStoryLimitedElements(float storyStartY, float limitTop, float limitBottom, float storyStartX, float limitLeft, float limitRight, boolean clipHeaders, int positionType, float offsetY) {

        float limitBottom2 = limitBottom + 10;
        float limitRight2 = limitRight + 10;
        float limitTop2 = limitTop - 10;
        float limitLeft2 = limitLeft - 10;
        ArrayList<Element> al1 = new ArrayList<Element>();
        ArrayList<Element> storyElements = new ArrayList<Element>();
        // Only position types 1 and 2 produce elements; any other value returns an empty list.
        if (positionType == 1)
            storyElements = getHeaderFooterStoryElements(storyStartY, storyStartX, 1, offsetY);
        else if (positionType == 2)
            storyElements = getHeaderFooterStoryElements(storyStartY, storyStartX, 2, offsetY);
        for (int i = 0; i < storyElements.size(); i++) {
            Element element = storyElements.get(i);
            float l = element.getRect().y;
            float m = (float) element.getRect().getMaxY();
            float r = element.getRect().x;
            float s = (float) element.getRect().getMaxX();

            // With clipping on, only TextElements in layer 1 must lie fully inside the widened
            // window. Non-text elements in layer 1 and elements in any other layer are always
            // kept.
            if (clipHeaders) {
                // only text elements in the text layer are clipped to the bounds
                if (element.getLayerType() == 1) {
                    if (l >= limitTop2 && m <= limitBottom2 && r >= limitLeft2 && s <= limitRight2 && element instanceof TextElement) {
                        al1.add(element);
                    } else if (!(element instanceof TextElement)) {
                        al1.add(element);
                    }
                } else {
                    al1.add(element);
                }
            } else {
                // With clipping off, every element, whatever its layer, must lie fully inside the
                // widened window.
                boolean condition = (l >= limitTop2) && (m <= limitBottom2) && (r >= limitLeft2) && (s <= limitRight2);
                if (condition) {
                    al1.add(element);
                }
            }
        }

        return al1;
    }

    /**
     * Should be set before elements are built, because getFloatingObjectsElements reads it when
     * choosing layers.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public ArrayList<Rectangle2D> getStoryWrapRectangelsForTable() {
        return storyWrapRectangelsForTable;
    }

    public void setStoryWrapRectangelsForTable(ArrayList<Rectangle2D> storyWrapRectangelsForTable) {
        this.storyWrapRectangelsForTable = storyWrapRectangelsForTable;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    /**
     * Affects only the offset passed to table border generation, not the element deltas.
     */
    public void setOriginalY(float originalY) {
        this.originalY = originalY;
    }

    /**
     * Changes the reference point without moving anything, so the next placement call shifts
     * elements by the difference from this value.
     */
    public void setStartY(float startY) {
        this.startY = startY;
    }
    public void setPage(Page page) {
        this.page = page;
    }
}
