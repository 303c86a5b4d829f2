/*
 * Turns ProcessedNode objects into Shape objects in two passes that share font and margin state
 * held in fields. The first pass handles only text-algorithm nodes: it builds a temporary shape to
 * get its text rectangle, then shrinks that node's text in 5% steps until it fits, keeping the
 * smallest size reached in fontSize. The second pass writes that one common size into every text
 * node, sets the insets, and builds the final shapes, including fill, stroke, rotation and
 * geometry. fontSize and the margin fields persist on the instance, so a second build call starts
 * from the previous minimum.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.BodyProperties;
import com.renririx.ooxml.dml.CustomGeometry;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.PresetShapesManager;
import com.renririx.ooxml.dml.Run;
import com.renririx.ooxml.dml.RunProperties;
import com.renririx.ooxml.dml.Shape;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ShapeBuilder {
    /**
     * Raw list, expected to hold only ProcessedNode items, since build casts each element.
     */
    ArrayList nodes;
    RenderingContext renderingContext;
    Integer primFontSize = null;
    /**
     * Running minimum across text nodes. It starts at 100, so no shared size can exceed 100.
     */
    Integer fontSize = 100;
    Integer nodeFontSize = 100;
    /**
     * Each shrink step multiplies the size by 0.95. Child (descendant) text is set to 0.7 of the
     * shared size.
     */
    float REDUCE_FONT_RATIO = 0.95f;
    float DES_FONT_RATIO = 0.7f;
    /**
     * These margin fields are overwritten only when a margin evaluates to non-null, so a value can
     * carry over from an earlier node or pass.
     */
    float leftMargin = 0;
    float rightMargin = 0;
    float topMargin = 0;
    float bottomMargin = 0;


    Context context;

    public ShapeBuilder(ArrayList nodes, Context context) {
        this.nodes = nodes;
        this.context = context;
        this.renderingContext = context.getRenderingContext();
    }

    /**
     * Both passes walk the nodes in list order. The first only measures; the second builds the
     * shapes that are returned, one per node.
     */
    public ArrayList<Shape> build(Diagram diagram) {
        ArrayList<Shape> shapes = new ArrayList<Shape>();

        for (int i=0; i<nodes.size(); i++) {
            ProcessedNode node = (ProcessedNode)nodes.get(i);
            renderingContext.getLogger().log(1, "Shape Builder node name="+node.getName());


            // type 2 = text algorithm
            if (node.getLayoutAlgorithm().getType() == Algorithm.TXT_ALG) {
                // Each text node starts shrinking from its own primary font size. For example, the
                // default 66 becomes 62, then 58, and so on.
                primFontSize = node.getPrimFontSz();
                renderingContext.getLogger().log(1, "primFontSize="+primFontSize);
                nodeFontSize = primFontSize;
                // This shape is discarded; it exists only to get the geometry's text rectangle.
                Shape tempShape = buildShape(node, diagram);
                Rectangle2D rect = tempShape.getShapeProperties().getShapeGeometry().getTextRect();


                Integer textRectWidth;
                Integer textRectHeight;
                // If the geometry gives no text rectangle, the node's whole rectangle is used
                // instead.
                if (rect!=null) {
                    textRectWidth = (int)rect.getWidth();
                    textRectHeight = (int)rect.getHeight();
                } else {
                    textRectWidth = (int)node.getRect().getWidth();
                    textRectHeight = (int)node.getRect().getHeight();
                }

                getNodeFontSize(node, textRectWidth, textRectHeight);
                // Keeps the smallest fitting size over all text nodes. With nodes fitting at 62
                // and 58, fontSize ends at 58.
                if (nodeFontSize < fontSize) {
                    fontSize = nodeFontSize;
                }
            }
        }


        // The shared size is applied before buildShape, because the built shape holds the node's
        // text body.
        for (int i=0; i<nodes.size(); i++) {
            ProcessedNode node = (ProcessedNode)nodes.get(i);
            if (node.getLayoutAlgorithm().getType() == Algorithm.TXT_ALG) {
                setNodeFontSize(node, fontSize);
            }
            Shape shape = buildShape(node, diagram);
            shapes.add(shape);
        }
        return shapes;
    }


    /**
     * Assembles one shape from the node and its style label. The node's own fill style, when set,
     * wins over the label's fill. Without a style label, no fill or stroke is set at all.
     */
    private Shape buildShape(ProcessedNode processedNode, Diagram diagram) {
        renderingContext.getLogger().log(1, "build shape for node "+processedNode.getName());


        Shape shape = new Shape();
        ShapeProperties spPro = new ShapeProperties(null, null);
        shape.setShapeProperties(spPro);
        shape.setHideGeometry(processedNode.isHideGeometry());
        shape.setZOrderOffset(processedNode.getZOrderOffset());
        shape.setNodeOrder(processedNode.getOrder());


        if (processedNode.getLayoutAlgorithm().getType() == Algorithm.TXT_ALG) {

            shape.setTextBody(processedNode.getTextBody());
            int autoRotation = ((TextAlgorithm)processedNode.getLayoutAlgorithm()).getAutoTextRotation();
            // autoRotation 3 adds 90 degrees to the shape rotation, while 1 and 2 copy it
            // unchanged. Any other value leaves the text rotation unset.
            if (autoRotation == 3) {

                spPro.setTextRotation(processedNode.getShapeRotation()+90);
            } else if (autoRotation == 2) {
                spPro.setTextRotation(processedNode.getShapeRotation());
            } else if (autoRotation == 1) {
                spPro.setTextRotation(processedNode.getShapeRotation());
            }


        }



        // set stroke and fill
        StyleLabel styleLabel = diagram.getStyleLabel(processedNode.getStyleLabelName());
        FillStyle fStyle;
        if (styleLabel !=null ) {
            // set fill

            fStyle = styleLabel.getFillStyle();
            if (fStyle != null ) {


                // fill type 1 = solid, 4 = gradient
                if (fStyle.getFillType() == FillStyle.FILL_TYPE_SOLID) {
                    // The solid fill is cloned so each node's color does not overwrite the style
                    // label's fill.
                    SolidFill solidFill = (SolidFill)fStyle.clone();
                    solidFill.setFillColor(processedNode.getFillColor());
                    // A fill style set on the node itself replaces the recolored clone.
                    if (processedNode.getFillStyle() != null) {
                        spPro.setFillStyle(processedNode.getFillStyle());
                    } else {
                        spPro.setFillStyle(solidFill);
                    }
                } else if (fStyle.getFillType() == FillStyle.FILL_TYPE_GRADIENT) {
                    // The gradient is cloned, then every stop is recolored with the node's single
                    // fill color. Fill types other than solid and gradient set no fill.
                    GradientFill gfill = (GradientFill)fStyle.clone();
                    renderingContext.getLogger().log(1, "node color="+processedNode.getFillColor());
                    ArrayList stops = gfill.getGradientStopList();
                    for (int j=0; j<stops.size(); j++){
                        GradientFill.GradientStop stop = (GradientFill.GradientStop)stops.get(j);
                        stop.fill.setFillColor(processedNode.getFillColor());
                    }
                    if (processedNode.getFillStyle() != null) {
                        spPro.setFillStyle(processedNode.getFillStyle());
                    } else {
                        spPro.setFillStyle(gfill);
                    }
                }



            } else {
                // set node fill
                SolidFill solidFill = new SolidFill();
                // With no fill style on the label, a plain solid fill of the node's color is used.
                solidFill.setFillColor(processedNode.getFillColor());

                if (processedNode.getFillStyle() != null) {
                    spPro.setFillStyle(processedNode.getFillStyle());
                } else {
                    spPro.setFillStyle(solidFill);
                }
            }
            // line
            spPro.setStrokeColor(processedNode.getLineColor());

            // Cap, join, miter, dash and width come from the label, while the stroke color comes
            // from the node.
            spPro.setLineEndCap(styleLabel.getLineEndCap());
            spPro.setLineJoin(styleLabel.getLineJoin());
            spPro.setMiterLimit(styleLabel.getMiterLimit());
            spPro.setStroked(styleLabel.isStroked());
            spPro.setDashPattern(styleLabel.getDashPattern());
            spPro.setLineWidth(styleLabel.getLineWidth());
        }


        XmlElement guideLstEle = null;

        // A null result here still yields a CustomGeometry, built without a guide list.
        guideLstEle = PresetShapesManager.getPresetShape(processedNode.getShapeType());

        // Throws ClassCastException if the node's rectangle is not a Rectangle2D.Float.
        Rectangle2D.Float rect = (Rectangle2D.Float)processedNode.getRect();
        spPro.setRotation(processedNode.getShapeRotation());

        int width = (int)rect.width;
        int height = (int)rect.height;
        int left = (int)rect.x;
        int top = (int)rect.y;
        // For quarter turns, width and height swap and left/top shift to keep the center fixed.
        // With x=100, y=50, w=200, h=80, the result is width 80, height 200, left 160 and top -10;
        // the center stays at (200, 90).
        if (processedNode.getShapeRotation() == 90 || processedNode.getShapeRotation() == -90 || processedNode.getShapeRotation() == 270) {
            width = (int)rect.height;
            height = (int)rect.width;
            left = left - (width - height)/2;
            top = top - (height - width)/2;

        }

        spPro.setWidth(width );
        spPro.setHeight(height );
        spPro.setLeft(left );
        spPro.setTop(top );



        CustomGeometry geo;
        if (guideLstEle != null) {
            // Serializes geometry construction among threads that lock the same element returned
            // by the preset manager.
            synchronized (guideLstEle) {
                // The bounds are scaled by 12700, the number of EMUs in a point, while spPro keeps
                // the unscaled integer values.
                geo = new CustomGeometry(guideLstEle,  new Rectangle2D.Float(left * 12700f, top * 12700f, width * 12700f, height * 12700f), null, processedNode.getShapeAdjLst());
                }
        } else {

            geo = new CustomGeometry(null, new Rectangle2D.Float(left * 12700f, top * 12700f, width * 12700f, height * 12700f), null, processedNode.getShapeAdjLst());
        }



        spPro.setShapeGeometry(geo);


        return shape;

    }



    /**
     * Margins here come from the node's full rectangle, not the text rectangle that was measured.
     * Every run in the main text gets fontSize.
     */
    private void setNodeFontSize(ProcessedNode currentNode, Integer fontSize) {
        calculateMargins(currentNode, (int)currentNode.getRect().getWidth(), (int)currentNode.getRect().getHeight(), fontSize);
        TextBody textBody =  currentNode.getTextBody();
        BodyProperties bodyProperties = textBody.getBodyProperties();

        bodyProperties.setLeftInset(leftMargin);
        bodyProperties.setRightInset(rightMargin);
        bodyProperties.setTopInset(topMargin);
        bodyProperties.setBottomInset(bottomMargin);

        ArrayList paragraphs = textBody.getParagraphs();
        Paragraph paragraph;
        for (int k=0; k<paragraphs.size(); k++) {
            paragraph = (Paragraph)paragraphs.get(k);
            ArrayList runs = paragraph.getRuns();
            for (int l=0; l<runs.size(); l++) {
                Run run = (Run)runs.get(l);
                RunProperties runProperties = (RunProperties)run.getProps();
                runProperties.setFontSize(fontSize);
            }
        }

        // do same job for child text if available
        TextBody childTextBody = currentNode.getChildTextBody();
        if (childTextBody != null) {
            paragraphs = childTextBody.getParagraphs();

            for (int k=0; k<paragraphs.size(); k++) {
                paragraph = (Paragraph)paragraphs.get(k);
                ArrayList runs = paragraph.getRuns();
                for (int l=0; l<runs.size(); l++) {
                    Run run = (Run)runs.get(l);
                    RunProperties runProperties = (RunProperties)run.getProps();
                    // Child text gets 70% of the shared size, truncated; for example, 58 becomes
                    // 40.
                    runProperties.setFontSize((int)(fontSize*DES_FONT_RATIO));
                }
            }
        }


    }


    /**
     * Sets nodeFontSize to the size at which the text fits. It also shrinks the text body's runs
     * in place, which setNodeFontSize later overwrites.
     */
    private void getNodeFontSize(ProcessedNode currentNode, Integer textRectWidth, Integer textRectHeight) {
        TextBody textBody =  currentNode.getTextBody();
        Integer tempWitdh;
        Integer tempHeight;
        tempWitdh = textRectWidth;
        tempHeight = textRectHeight;
        calculateMargins(currentNode, textRectWidth, textRectHeight, nodeFontSize);

        // A margin is subtracted only if the result stays positive, so oversized margins leave the
        // full width or height.
        if ( 0 < tempWitdh - leftMargin - rightMargin) {
            tempWitdh = (int)(tempWitdh - leftMargin - rightMargin);
        }

        if ( 0 < tempHeight - topMargin - bottomMargin) {
            tempHeight = (int)(tempHeight - topMargin - bottomMargin);
        }

        // With no usable area, no shrinking happens and nodeFontSize keeps its starting value.
        if (tempWitdh > 0 && tempHeight > 0) {
            // Loops until the text height fits. Margins are recomputed each pass from
            // nodeFontSize, which follows the reduced size. If nothing ever fits, the loop stops
            // at size 1.
            float reducedSize = nodeFontSize;
            while (nodeFontSize > 1 && tempHeight < LayoutUtils.getTextHeight(textBody, tempWitdh, renderingContext)) {

                tempWitdh = textRectWidth;
                tempHeight = textRectHeight;
                calculateMargins(currentNode, textRectWidth, textRectHeight, nodeFontSize);
                if ( 0 < tempWitdh - leftMargin - rightMargin) {
                    tempWitdh = (int)(tempWitdh - leftMargin - rightMargin);
                }
                if ( 0 < tempHeight - topMargin - bottomMargin) {
                    tempHeight = (int)(tempHeight - topMargin - bottomMargin);
                }

                // The text is shrunk after the margins are recomputed, so the next height check
                // sees the new size against margins from the previous size.
                LayoutUtils.reduceFontSize(textBody, REDUCE_FONT_RATIO);
                reducedSize = reducedSize * REDUCE_FONT_RATIO;
                // The float is kept separately so rounding does not compound: 66 × 0.95 = 62.7 and
                // 62.7 × 0.95 ≈ 59.6 give 62 then 59, not 62 then 58.
                nodeFontSize = (int)reducedSize;
            }
        } else {
            renderingContext.getLogger().log(1, "text rectangle width="+tempWitdh);
            renderingContext.getLogger().log(1, "text rectangle height="+tempHeight);
        }

    }


    /**
     * Evaluates the lMarg, rMarg, tMarg and bMarg dimensions for the node at the given size. A
     * null result keeps the field's previous value.
     */
    private void calculateMargins(ProcessedNode currentNode, Integer textRectWidth, Integer textRectHeight, Integer nodeFontSize) {
        Integer l_margin =  DiagramBuilderHelper.getNodeDimensionValue(currentNode, "lMarg", textRectWidth, textRectHeight, nodeFontSize);
        if (l_margin != null) {
            this.leftMargin = l_margin;
        }
        Integer r_margin =  DiagramBuilderHelper.getNodeDimensionValue(currentNode, "rMarg", textRectWidth, textRectHeight, nodeFontSize);
        if (r_margin != null) {
            this.rightMargin = r_margin;
        }

        Integer t_margin =  DiagramBuilderHelper.getNodeDimensionValue(currentNode, "tMarg", textRectWidth, textRectHeight, nodeFontSize);
        if (t_margin != null) {
            this.topMargin = t_margin;
        }

        Integer b_margin =  DiagramBuilderHelper.getNodeDimensionValue(currentNode, "bMarg", textRectWidth, textRectHeight, nodeFontSize);
        if (b_margin != null) {
            this.bottomMargin = b_margin;
        }
    }


}
