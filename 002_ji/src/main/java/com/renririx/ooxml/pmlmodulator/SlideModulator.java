/*
 * Places a slide's background and shapes onto a fixed-layout page as renderable elements with
 * rising drawing-layer numbers. mapElements stores the slide, page and rendering context used by
 * the private helpers, so it has to run before them, and then walks the slide's shapes. mapShapes
 * skips hidden shapes, lays out text for shapes and for the shapes nested in groups, and expands
 * graphic frames: tables go through the story processor, OLE objects become VML elements, and
 * charts and diagrams become DML elements with optional diagram content. Every loop over shapes
 * checks for thread interruption and aborts with EngineAbortException.
 */
package com.renririx.ooxml.pmlmodulator;

import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.Content;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.GraphicFrameProperties;
import com.renririx.ooxml.dml.Group;
import com.renririx.ooxml.dml.Shape;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.ShapeTemplate;
import com.renririx.ooxml.dml.Table;
import com.renririx.ooxml.dml.diagram.Diagram;
import com.renririx.ooxml.dml.diagram.DiagramDataOld;
import com.renririx.ooxml.dml.diagram.Drawing;
import com.renririx.ooxml.dmlrenderer.DmlElement;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;
import com.renririx.ooxml.pml.Slide;
import com.renririx.ooxml.pml.SlideBackground;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class SlideModulator {

    /**
     * Layer counter shared by mapShapes and its recursive calls for diagram drawings, so nested
     * shapes continue the numbering instead of restarting it. mapElements does not reset it.
     */
    int drawingLayer = 0;
    private Page page;
    Slide slide;
    private RenderingContext rc;

    public void mapElements(Slide slide, Page page, RenderingContext rc) {
        this.slide = slide;
        this.page = page;
        this.rc = rc;
        // The background uses its own counter starting at 0, separate from drawingLayer.
        int layerNo = 0;
        SlideBackground slideBg = slide.getSlideBackground();
        if (slideBg != null) {
            ShapeProperties shapePro = slideBg.getShapeProperties();
            Rectangle2D.Float elementRect = new Rectangle2D.Float(shapePro.getLeft(),
                    shapePro.getTop(), shapePro.getWidth(), shapePro.getHeight());
            DmlElement element = new DmlElement(slideBg, shapePro.getType(), elementRect);
            page.addElement(element, layerNo++);
        }
        mapShapes(slide.getShapes(true));
    }

    /**
     * Keeps the frame's left, top and width but stretches the height to the bottom of the page's
     * outer rectangle, giving the table story room to grow below the frame. Example: outer height
     * 540 and top 100 give height 440.
     */
    private static Rectangle2D.Float getExpandedRect(Page page, Rectangle2D.Float rect) {
        Rectangle2D.Float newRect = new Rectangle2D.Float();
        newRect.x = rect.x;
        newRect.y = rect.y;
        newRect.width = rect.width;

        newRect.height = page.getDrawingSurface().getOuterRect().height - rect.y;

        return newRect;
    }

    private void mapShapes(ArrayList contents) {
        mapShapes(contents, 0, 0);
    }

    /**
     * xAdjust and yAdjust shift each non-frame shape by writing new left and top values into its
     * own properties, so the offset changes the shape model itself and is not just applied to the
     * element rectangle.
     */
    private void mapShapes(ArrayList contents, float xAdjust, float yAdjust) {
        if (contents == null) {
            return;
        }
        for (int j = 0; j < contents.size(); j++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new EngineAbortException();
            }
            Content content = (Content) contents.get(j);
            ShapeTemplate shape = null;
            Rectangle2D.Float elementRect;
            // type 5: graphic frame
            if (content.getType() == DmlElement.TYPE_GRAPHIC_FRAME) {
                // Frames take their rectangle from the frame properties and add no element here;
                // the frame-type block below decides what gets added.
                GraphicFrame frame = (GraphicFrame) content.getObject();
                GraphicFrameProperties framePro = frame.getFrameProperties();
                elementRect = new Rectangle2D.Float(framePro.getLeft(), framePro.getTop(),
                        framePro.getWidth(), framePro.getHeight());
            } else {
                shape = (ShapeTemplate) content.getObject();
                // Hidden shapes are dropped completely: no text layout, no element and no layer
                // number.
                if (shape.isHidden()) {
                    continue;
                }
                ShapeProperties shapePro = shape.getShapeProperties();
                if (xAdjust != 0 || yAdjust != 0) {
                    shapePro.setLeft(shapePro.getLeft() + xAdjust);
                    shapePro.setTop(shapePro.getTop() + yAdjust);
                }
                elementRect = new Rectangle2D.Float(shapePro.getLeft(),
                        shapePro.getTop(), shapePro.getWidth(), shapePro.getHeight());
                // Plain shapes lay out their text against the page. Groups first push their scale
                // factors down to their children, and only then lay out the text of every visible
                // descendant shape.
                if (shape.getShapeProperties().getType() == ShapeProperties.TYPE_SHAPE) {
                    ((Shape) shape).processTextElements(rc, page);

                } else if (shape.getShapeProperties().getType() == ShapeProperties.TYPE_GROUP) {
                    Group group = (Group) shape;
                    adjustGroupChildrenRecursive(group);
                    ArrayList<Shape> shapes = getShapesRecursive(group);
                    for (int i = 0; i < shapes.size(); i++) {
                        shapes.get(i).processTextElements(rc, page);
                    }
                }
                DmlElement element = new DmlElement(content.getObject(), content.getType(), elementRect);
                // The element wraps the shape object itself and takes the current layer before the
                // counter moves on.
                page.addElement(element, drawingLayer++);
            }

            if (content.getType() == DmlElement.TYPE_GRAPHIC_FRAME) {
                GraphicFrame frame = (GraphicFrame) content.getObject();

                // frame type 1: table
                if (frame.getFrameType() == GraphicFrame.TYPE_TABLE) {
                    Table table = (Table) frame.getGraphic();
                    // Wraps the table alone in a story so the general story processor can lay it
                    // out in body mode, with page number 0 and the expanded rectangle's inner
                    // height as the limit.
                    Story story = new Story();
                    story.getContent().add(new BlockContent(BlockContent.TYPE_TABLE, table));
                    Rectangle2D.Float rect = getExpandedRect(page, elementRect);
                    DrawingSurface ds = new DrawingSurface(rect, rect);

                    StroyProcessor processor = new StroyProcessor(
                            story, rect, ds, ParagraphProcessor.MODE_BODY,
                            0, ds.getInnerRect().height, rc);

                    ProcessedStory processedStory = processor.process();
                    ArrayList storyElements = processedStory.getStoryElements();
                    // The counter is raised once before and once after, and elements are spread
                    // over five sub-layers by layer type. Example: drawingLayer 3 becomes 4, so
                    // types 2, 4, 5, 1 and 3 go to 4, 5, 6, 7 and 8, any other type goes to 4, and
                    // the counter ends at 5.
                    drawingLayer++;
                    for (int i = 0; i < storyElements.size(); i++) {
                        Element element = (Element) storyElements.get(i);
                        // stack the table's elements in fixed sub-layers by their layer type
                        int temp = this.drawingLayer;
                        if (element.getLayerType() == 2) {
                            temp = this.drawingLayer + 0;
                        } else if (element.getLayerType() == 4) {
                            temp = this.drawingLayer + 1;
                        } else if (element.getLayerType() == 5) {
                            temp = this.drawingLayer + 2;
                        } else if (element.getLayerType() == 1) {
                            temp = this.drawingLayer + 3;
                        } else if (element.getLayerType() == 3) {
                            temp = this.drawingLayer + 4;
                        }
                        page.addElement((Element) storyElements.get(i), temp);
                    }
                    this.drawingLayer++;

                } else if (frame.getFrameType() == GraphicFrame.TYPE_OLE) {

                    Picture vmlPicture = (Picture) frame.getGraphic();
                    // An OLE frame whose graphic is null adds nothing.
                    if (vmlPicture != null) {
                        VMLElement vmlElement = new VMLElement(elementRect, vmlPicture, rc, page);
                        page.addElement(vmlElement, drawingLayer++);
                    }

                } else if (frame.getFrameType() == GraphicFrame.TYPE_CHART) {
                    DmlElement element = new DmlElement(frame, DmlElement.TYPE_GRAPHIC_FRAME, elementRect);
                    page.addElement(element, drawingLayer++);

                } else if (frame.getFrameType() == GraphicFrame.TYPE_DIAGRAM) {
                    // The diagram frame gets its own element before its content, so the content
                    // lands on higher layers.
                    DmlElement element = new DmlElement(frame, DmlElement.TYPE_GRAPHIC_FRAME, elementRect);
                    page.addElement(element, drawingLayer++);

                    // With the diagram cache on, a Drawing graphic is mapped like slide shapes,
                    // shifted by the frame's top-left corner. An older diagram data graphic is
                    // laid out as a DML-mode story on this page, and all its elements share the
                    // current layer without raising the counter.
                    if (rc.isUseDiagramCache()) {
                        if (frame.getGraphic() instanceof Drawing) {
                            mapShapes(((Drawing) frame.getGraphic()).getShapes(), elementRect.x, elementRect.y);
                        } else if (frame.getGraphic() instanceof DiagramDataOld) {
                            DiagramDataOld doldDiagram = (DiagramDataOld) frame.getGraphic();
                            Story story = new Story();
                            story.setContent(doldDiagram.getContents());
                            StroyProcessor processor = new StroyProcessor(
                                    story, elementRect, page.getDrawingSurface(), ParagraphProcessor.MODE_DML,
                                    page.getNum(), page.getDrawingSurface().getInnerRect().height, rc);

                            ProcessedStory processedStory = processor.process();
                            ArrayList storyElements = processedStory.getStoryElements();
                            page.addElements(storyElements, drawingLayer);

                        }
                    } else {
                        // Without the cache, diagram shapes are only shifted by the frame origin
                        // and given text layout; mapDiagramShapes adds no elements to the page.
                        mapDiagramShapes(((Diagram) frame.getGraphic()).getShapes(), elementRect.x, elementRect.y);
                    }

                }
            }

        }
    }

    /**
     * Each child's scale factor is the group's own factor times the ratio of the group's size to
     * its child extent. Example: width 200, child width 100 and x factor 1 give 2. A zero child
     * extent falls back to the group's factor alone.
     */
    private void adjustGroupChildrenRecursive(Group group) {
        ShapeProperties gShapePr = group.getShapeProperties();
        float groupWidthFactor = 0;
        if (gShapePr.getChildWidth() != 0.0f) {
            groupWidthFactor = gShapePr.getxScaleFactor() * gShapePr.getWidth()
                    / gShapePr.getChildWidth();
        } else {
            groupWidthFactor = gShapePr.getxScaleFactor();
        }
        float groupHeightFactor = 0;
        if (gShapePr.getChildHeight() != 0.0f) {
            groupHeightFactor = gShapePr.getyScaleFactor() * gShapePr.getHeight()
                    / group.getShapeProperties().getChildHeight();
        } else {
            groupHeightFactor = gShapePr.getyScaleFactor();
        }
        ArrayList shapes = group.getShapes();
        for (int j = 0; j < shapes.size(); j++) {
            Content content = (Content) shapes.get(j);
            if (content.getType() != DmlElement.TYPE_GRAPHIC_FRAME) {
                ShapeTemplate shape = (ShapeTemplate) content.getObject();
                if (shape.isHidden()) {
                    continue;
                }
                ShapeProperties shapePr = shape.getShapeProperties();
                // Overwrites the child's factors. A child group then multiplies this value by its
                // own size ratio when it recurses, for example 2 times 50 over 100 gives 1.
                shapePr.setxScaleFactor(groupWidthFactor);
                shapePr.setyScaleFactor(groupHeightFactor);
                // Graphic frames inside a group are not scaled or descended into, and hidden child
                // groups are skipped together with everything inside them.
                if (content.getType() == DmlElement.TYPE_GROUP) {
                    Group childGroup = (Group) content.getObject();
                    adjustGroupChildrenRecursive(childGroup);
                }
            }
        }
    }

    /**
     * Collects visible shapes depth-first in document order. Groups are descended into without
     * checking whether they are hidden, and graphic frames are ignored.
     */
    private ArrayList<Shape> getShapesRecursive(Group group) {
        ArrayList<Shape> list = new ArrayList<Shape>();
        ArrayList shapes = group.getShapes();
        for (int i = 0; i < shapes.size(); i++) {
            Content content = (Content) shapes.get(i);
            if (content.getType() == DmlElement.TYPE_SHAPE) {
                Shape shape = (Shape) content.getObject();
                if (shape.isHidden()) {
                    continue;
                }
                list.add(shape);
            }
            if (content.getType() == DmlElement.TYPE_GROUP) {
                ArrayList<Shape> childList = getShapesRecursive((Group) content.getObject());
                list.addAll(childList);
            }
        }
        return list;
    }

    private void mapDiagramShapes(ArrayList con, float xAdjust, float yAdjust) {

        if (con == null) {
            return;
        }
        for (int i = 0; i < con.size(); i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new EngineAbortException();
            }
            // Every entry is cast to Shape, so the list is expected to hold shapes directly rather
            // than Content wrappers.
            Shape shape = (Shape) con.get(i);
            if (shape.isHidden()) {
                continue;
            }
            ShapeProperties sp = shape.getShapeProperties();
            // The offset is written into the shape's properties before its text layout runs, so
            // the text is placed at the shifted position.
            if (xAdjust != 0 || yAdjust != 0) {
                sp.setLeft(sp.getLeft() + xAdjust);
                sp.setTop(sp.getTop() + yAdjust);
            }
            shape.processTextElements(rc, page);
        }
    }

}
