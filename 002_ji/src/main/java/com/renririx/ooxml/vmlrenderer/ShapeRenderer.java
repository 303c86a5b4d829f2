/*
 * Draws one VML shape, or a group of shapes, onto a Graphics2D. The constructor takes the shape's
 * style, fill and stroke properties. render() saves the graphics state, builds a transform from
 * shape coordinates to page coordinates, then fills and strokes each path (with optional
 * arrowheads) and restores the state. renderGroup gives each child renderer the group's transform
 * as its parent, so nested transforms compose. renderText and renderVerticalText lay out text-box
 * content with the layout engine and draw the resulting elements. initTransform must run before
 * affineTransform is used, and every saveStatus is paired with a restoreStatus.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.fixedmodel.basicshapes.RectangleElement;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Group;
import com.renririx.ooxml.vml.Path;
import com.renririx.ooxml.vml.Shape;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 *  用来渲染VML中的形状
 */
public class ShapeRenderer
{
        // 要渲染的形状对象
        Shape shape = null;

        // 保存形状的变换
        protected AffineTransform affineTransform = null;

        /**
         * Transform of the enclosing group, identity by default. setParentTransform replaces it.
         * initTransform copies it as the base of affineTransform, so a child's own offset,
         * rotation and scaling are applied inside its group's mapping.
         */
        private AffineTransform parentAT = new AffineTransform();

        // 保存原始的变换
        protected AffineTransform saveAT = new AffineTransform();

        // The Paint in the Graphics2D when we got the Graphics2D. This is used
        // to restore the Graphics2D to its original state when we are all done.
        protected Paint savePaint = null;

        // The Stroke in the Graphics2D when we got the Graphics2D. This is used
        // to restore the Graphics2D to its original state when we are all done.
        protected BasicStroke saveStroke = new BasicStroke();

        // 形状样式属性
        private StyleProperties styleProperties = null;

        // 形状填充属性
        private FillProperties fillProperties = null;

        // 形状StrokeProperties style properties
        private StrokeProperties strokeProperties = null;

        // 画笔
        private Stroke stroke = null;

        // 填充
        private Fill fill = null;

        // 用来渲染的Graphics2D环境对象
        private Graphics2D g2d = null;

        // 页面的渲染环境对象
        private RenderingContext rc = null;

        // 形状的起始点坐标
        private Point2D.Float shapeOrigin = new Point2D.Float(0, 0);

        /**
         * 构造函数 Constructor.
         *
         * @param s
         *            要渲染的形状对象
         * @param shapeOrigin
         *            形状的起始点坐标
         * @param rc
         *            渲染环境对象
         * @param g
         *            在这个对象环境中进行渲染
         * @throws HeadlessException
         *             Exception with a headless graphic environment
         */
        public ShapeRenderer(Shape s, Point2D.Float shapeOrigin, RenderingContext rc,
                        Graphics2D g) throws HeadlessException
        {

                shape = s;

                styleProperties = shape.getStyleProperties();

                fillProperties = shape.getFillProperties();

                strokeProperties = shape.getStrokeProperties();

                // This origin is the first translation initTransform applies after the parent
                // transform. For group children, renderGroup passes the child's style left and
                // top, which are measured in the group's coordinate space.
                this.shapeOrigin = shapeOrigin;

                g2d = g;

                this.rc = rc;

        }

        /**
         * The Graphics2D transform is never changed here, because each path is transformed into
         * page coordinates itself. Only paint and stroke change, and restoreStatus puts back the
         * values captured by saveStatus, so the caller's Graphics2D ends as it started.
         */
        public void render()
        {

                // The fill and stroke helpers are rebuilt on every call from the property objects
                // read in the constructor.
                fill = new Fill(fillProperties, rc);
                stroke = new Stroke(strokeProperties);

                // 设置原始状态
                saveStatus(g2d);

                // 进行渲染
                initTransform();
                // Paths are drawn in list order, so later paths paint over earlier ones. Each
                // element is cast to Path, so any other type throws ClassCastException.
                ArrayList paths = shape.getShapePaths();
                for (int i = 0; i < paths.size(); i++)
                {
                        renderPath((Path) paths.get(i));
                }

                // 回复原始状态
                restoreStatus(g2d);

        }

        /**
         * 渲染一条路径
         *
         * @param path
         */
        private void renderPath(Path path)
        {
                // 渲染当前的路径
                GeneralPath gp = path.getGeneralPath();
                // GeneralPath.transform changes gp in place. The arrowhead code below therefore
                // reads points that are already in page coordinates.
                gp.transform(affineTransform);
                // Fill comes before the outline so that the stroke is drawn on top of the filled
                // area.
                if (path.isFilled())
                {
                        fill.setFill(g2d, gp);

                }
                // Stroke the path
                if (path.isStroked())
                {
                        // Arrowheads are drawn only for stroked paths, and only when the arrowhead
                        // code is nonzero.
                        stroke.setStroke(g2d);
                        g2d.draw(gp);
                        // 绘制箭头
                        if (strokeProperties.getStartArrowHead() != 0)
                        {
                                drawStartArrow(gp);
                        }
                        if (strokeProperties.getEndArrowHead() != 0)
                        {
                                drawEndArrow(gp);
                        }
                }
        }

        /***
         * 从Graphics2D 中保存渲染状态. 以便恢复原始状态.
         *
         * @param g2d
         */
        public void saveStatus(Graphics2D g2d)
        {

                // The cast requires the Graphics2D's current Stroke to be a BasicStroke. Each call
                // overwrites the previously saved values.
                saveAT = g2d.getTransform();
                savePaint = g2d.getPaint();
                saveStroke = (BasicStroke) g2d.getStroke();

        }

        /**
         * 恢复原始状态
         *
         * @param g2d
         */
        public void restoreStatus(Graphics2D g2d)
        {
                // Same as the no-argument restoreStatus, but applied to the Graphics2D passed in.
                g2d.setTransform(saveAT);
                g2d.setPaint(savePaint);
                g2d.setStroke(saveStroke);
        }

        /**
         * 初始化最初的变换对象
         */
        protected void initTransform()
        {
                // Later calls on an AffineTransform act first on points. A path point therefore
                // goes through these steps in order: offset by minus the coordinate origin, scale
                // from coordsize units to width and height (only when coordinate positions are
                // used), flip, rotate about the box centre, translate by shapeOrigin, then the
                // parent transform. Example: width 100, height 50, coordsize 1000x500, origin
                // (0,0), shapeOrigin (10,20). The point (1000,500) scales by 0.1 to (100,50) and
                // then translates to (110,70).
                Rectangle2D bounds = shape.getBoundingRect();

                // 获得默认的宽度和高度
                if (styleProperties.getWidth() == 0 && styleProperties.getHeight() == 0)
                {
                        // When neither width nor height is set, the bounding rectangle's size is
                        // written back into styleProperties. Later calls then see nonzero values
                        // and keep them.
                        styleProperties.setWidth(new Double(bounds.getWidth()).floatValue());
                        styleProperties.setHeight(new Double(bounds.getHeight()).floatValue());
                }

                // The copy constructor keeps the parent's transform object unchanged while this
                // shape builds on it.
                affineTransform = new AffineTransform(this.parentAT);

                // 设置偏移量
                affineTransform.translate(shapeOrigin.getX(), shapeOrigin.getY());

                // Set rotation
                if (styleProperties.getRotation() != 0)
                {
                        // Rotation is given in degrees and turns about the centre of the
                        // width-by-height box, after the origin translation.
                        affineTransform.rotate(Math.toRadians(styleProperties.getRotation()),
                                        styleProperties.getWidth() / 2.0f, styleProperties
                                                        .getHeight() / 2.0f);
                }

                if (styleProperties.getFlip().equals("x"))
                {
                        // Mirrors within the box. With width 100 and bounds x 0, the translate
                        // maps x 0 to -100, and the scale then maps it to 100; x 100 becomes 0.
                        // The bounds.getX()*2 term accounts for a bounding box that does not start
                        // at 0.
                        affineTransform.scale(-1, 1);
                        affineTransform.translate((-styleProperties.getWidth()) - bounds.getX() * 2,
                                        0);
                }
                else if (styleProperties.getFlip().equals("y"))
                {
                        // Vertical counterpart of the x flip, using height and the bounding box's
                        // y.
                        affineTransform.scale(1, -1);
                        affineTransform.translate(0, (-styleProperties.getHeight())
                                        - bounds.getY() * 2);
                }
                else if ((styleProperties.getFlip().indexOf("x") > -1)
                                && (styleProperties.getFlip().indexOf("y") > -1))
                {
                        // Reached only when flip is not exactly "x" or "y" but contains both
                        // letters, for example "x y". It mirrors on both axes with the combined
                        // offsets.
                        affineTransform.scale(-1, -1);
                        affineTransform.translate((-styleProperties.getWidth()) - bounds.getX() * 2,
                                        (-styleProperties.getHeight()) - bounds.getY() * 2);
                }

                // 如果使用坐标位置并且定义了坐标尺寸
                if (shape.isCoordPositions()
                                && (shape.getCoordSizeWidth() != 0 || shape.getCoordSizeHeight() != 0))
                {
                        // 计算我坐标系统的缩放比例
                        affineTransform.scale(styleProperties.getWidth() / shape.getCoordSizeWidth(),
                                        styleProperties.getHeight() / shape.getCoordSizeHeight());
                }

                // 补偿从文档中定义的形状路径中的偏移量
                affineTransform.translate(-(shape.getCoordOrgLeft()), -(shape.getCoordOrgTop()));

        }

        /**
         * The start point is the first segment's coordinates. The direction comes from the next
         * segment's first coordinate pair, which for a curve is its first control point, so the
         * arrow follows the curve's tangent at the start.
         */
        private void drawStartArrow(GeneralPath gp)
        {
                // 找到起始点和下一个点
                PathIterator it = gp.getPathIterator(null);
                // 找到起始点
                float coords[] = new float[6];
                // 移动到起始字符
                it.currentSegment(coords);

                Point2D.Float startPoint = new Point2D.Float(coords[0], coords[1]);

                // The iterator is advanced once, so this reads the second segment, which must
                // exist.
                it.next();
                it.currentSegment(coords);
                Point2D.Float nextPoint = new Point2D.Float(coords[0], coords[1]);

                // 找到箭头的角度
                double angle = getLineSlope(startPoint, nextPoint);
                // getLineSlope only returns angles between -π/2 and π/2, so the direction is
                // resolved here. For start (0,0) and next (10,0) the slope is 0 and becomes π,
                // pointing the head toward -x, away from the line. For a vertical line going
                // downward, π/2 becomes -π/2.
                if (nextPoint.getX() > startPoint.getX())
                {
                        angle = angle + Math.PI;
                }
                else if (nextPoint.getX() == startPoint.getX())
                {
                        if (nextPoint.getY() > startPoint.getY())
                        {
                                angle = -1 * angle;
                        }
                }

                // 线的粗细
                float width = strokeProperties.getWeight();
                // Arrowhead codes: 5 selects OPEN, 3 DIAMOND and 4 OVAL. Any other nonzero code
                // falls through to SOLID.
                if (strokeProperties.getStartArrowHead() == 5)
                {
                        Arrow.OPEN.draw(g2d, width, strokeProperties.getStartArrowHeadWidth(),
                                        strokeProperties.getStartArrowHeadLength(),
                                        startPoint.getX(), startPoint.getY(), angle);
                }
                else if (strokeProperties.getStartArrowHead() == 3)
                {
                        Arrow.DIAMOND.draw(g2d, width, strokeProperties.getStartArrowHeadWidth(),
                                        strokeProperties.getStartArrowHeadLength(),
                                        startPoint.getX(), startPoint.getY(), angle);
                }
                else if (strokeProperties.getStartArrowHead() == 4)
                {
                        Arrow.OVAL.draw(g2d, width, strokeProperties.getStartArrowHeadWidth(),
                                        strokeProperties.getStartArrowHeadLength(),
                                        startPoint.getX(), startPoint.getY(), angle);
                }
                else
                {
                        Arrow.SOLID.draw(g2d, width, strokeProperties.getStartArrowHeadWidth(),
                                        strokeProperties.getStartArrowHeadLength(),
                                        startPoint.getX(), startPoint.getY(), angle);
                }
        }

        /**
         * Walks the whole path to find the last segment. The end point comes from that segment.
         * The preceding point is either the end of the segment before it, or the last control
         * point when the final segment is a curve, so the head follows the tangent.
         */
        private void drawEndArrow(GeneralPath gp)
        {
                // 找到终点和上一个点
                Point2D.Float endPoint = (Point2D.Float) gp.getCurrentPoint();
                Point2D.Float lastPoint = null;
                // 找到起始点
                PathIterator it = gp.getPathIterator(null);
                float coords[] = new float[6];
                int type = 0;
                while (true)
                {
                        // 移动到起始字符
                        type = it.currentSegment(coords);
                        it.next();
                        // isDone right after next() means the segment just read was the final one.
                        // If that final segment is SEG_CLOSE, endPoint keeps the value from
                        // getCurrentPoint and lastPoint is the end of the previous segment.
                        if (it.isDone())
                        {
                                // 当前点就是终点
                                switch (type)
                                {
                                case java.awt.geom.PathIterator.SEG_LINETO:
                                        endPoint = new Point2D.Float(coords[0], coords[1]);
                                        break;
                                case java.awt.geom.PathIterator.SEG_QUADTO:
                                        endPoint = new Point2D.Float(coords[2], coords[3]);
                                        // 设置贝塞尔曲线中的前一点并使用贝塞尔曲线的控制点
                                        lastPoint = new Point2D.Float(coords[0], coords[1]);
                                        break;
                                case java.awt.geom.PathIterator.SEG_CUBICTO:
                                        endPoint = new Point2D.Float(coords[4], coords[5]);
                                        // 设置贝塞尔曲线中的前一点并使用贝塞尔曲线的控制点
                                        lastPoint = new Point2D.Float(coords[2], coords[3]);
                                        break;

                                }
                                // 计算角度
                                double angle = getLineSlope(endPoint, lastPoint);
                                // Mirror of the start-arrow rule. For last (0,0) and end (10,0)
                                // the angle stays 0, so the head points toward +x, away from the
                                // line. A preceding point to the right adds π.
                                if (lastPoint.getX() > endPoint.getX())
                                {
                                        angle = angle + Math.PI;
                                }
                                else if (lastPoint.getX() == endPoint.getX())
                                {
                                        if (lastPoint.getY() > endPoint.getY())
                                        {
                                                angle = -1 * angle;
                                        }
                                }

                                // 线的粗细
                                float width = strokeProperties.getWeight();
                                if (strokeProperties.getEndArrowHead() == 5)
                                {
                                        Arrow.OPEN.draw(g2d, width,
                                                        strokeProperties.getEndArrowHeadWidth(),
                                                        strokeProperties.getEndArrowHeadLenght(),
                                                        endPoint.getX(), endPoint.getY(), angle);
                                }
                                else if (strokeProperties.getEndArrowHead() == 3)
                                {
                                        Arrow.DIAMOND.draw(g2d, width,
                                                        strokeProperties.getEndArrowHeadWidth(),
                                                        strokeProperties.getEndArrowHeadLenght(),
                                                        endPoint.getX(), endPoint.getY(), angle);
                                }
                                else if (strokeProperties.getEndArrowHead() == 4)
                                {
                                        Arrow.OVAL.draw(g2d, width,
                                                        strokeProperties.getEndArrowHeadWidth(),
                                                        strokeProperties.getEndArrowHeadLenght(),
                                                        endPoint.getX(), endPoint.getY(), angle);
                                }
                                else
                                {
                                        Arrow.SOLID.draw(g2d, width,
                                                        strokeProperties.getEndArrowHeadWidth(),
                                                        strokeProperties.getEndArrowHeadLenght(),
                                                        endPoint.getX(), endPoint.getY(), angle);
                                }
                                return;
                        }

                        // For segments that are not final, lastPoint tracks each segment's end
                        // point. When the final segment is a line, lastPoint is therefore its
                        // start.
                        switch (type)
                        {
                        case java.awt.geom.PathIterator.SEG_MOVETO:
                                lastPoint = new Point2D.Float(coords[0], coords[1]);
                                break;
                        case java.awt.geom.PathIterator.SEG_LINETO:
                                lastPoint = new Point2D.Float(coords[0], coords[1]);
                                break;
                        case java.awt.geom.PathIterator.SEG_QUADTO:
                                lastPoint = new Point2D.Float(coords[2], coords[3]);
                                break;
                        case java.awt.geom.PathIterator.SEG_CUBICTO:
                                lastPoint = new Point2D.Float(coords[4], coords[5]);
                                break;
                        case java.awt.geom.PathIterator.SEG_CLOSE:
                                break;
                        }

                }
        }

        /**
         * Returns atan(dy/dx), which lies between -π/2 and π/2. It returns 0 when the y values are
         * equal (including identical points) and π/2 when the x values are equal. For a (0,0) and
         * b (10,10) the result is π/4. Callers fix the quadrant themselves.
         */
        protected double getLineSlope(Point2D.Float a, Point2D.Float b)
        {
                if (b.getY() == a.getY())
                {
                        // Horizontal
                        return (0);
                }
                else if (b.getX() == a.getX())
                {
                        // Vertical
                        return (Math.PI / 2);
                }

                double x = b.getX() - a.getX();
                double y = b.getY() - a.getY();
                return Math.atan(y / x);
        }

        /**
         * Draws nothing for the group itself. initTransform turns the group's origin, rotation,
         * flip, coordsize and coordinate origin into affineTransform, which then becomes the
         * parent of every child. Null children are skipped, and nested groups recurse.
         */
        public void renderGroup(Page page)
        {
                initTransform();
                ArrayList childShapes = ((Group) shape).getChildShapes();
                for (int i = 0; i < childShapes.size(); i++)
                {
                        Shape s = (Shape) childShapes.get(i);
                        if (s == null)
                        {
                                continue;
                        }
                        // The child's left and top become its origin inside the group's coordinate
                        // system. The group's coordsize scaling then maps them to the page.
                        float l = s.getStyleProperties().getLeft();
                        float t = s.getStyleProperties().getTop();
                        Point2D.Float sheapeOrigin = new Point2D.Float(l, t);
                        ShapeRenderer shapeRenderer = new ShapeRenderer(s, sheapeOrigin, rc, g2d);
                        // The same transform object is passed on. The child copies it in
                        // initTransform, so the child's changes do not alter this group's
                        // transform.
                        shapeRenderer.setParentTransform(affineTransform);
                        if (s instanceof Group)
                        {
                                shapeRenderer.renderGroup(page);
                        }
                        else
                        {
                                shapeRenderer.render();
                                // Text is drawn after the child's shape so that it lies on top.
                                // getTextBoxProperties must return a non-null value.
                                if (s.getTextBoxProperties().getTextBoxBlockContents().size() > 0)
                                {
                                        shapeRenderer.renderText(s.getTextBoxProperties()
                                                        .getTextBoxBlockContents(), rc, page, s);
                                }
                        }
                }

        }

        public void setParentTransform(AffineTransform at)
        {
                this.parentAT = at;
        }

        public void restoreStatus()
        {
                g2d.setTransform(saveAT);
                g2d.setPaint(savePaint);
                g2d.setStroke(saveStroke);
        }

        /**
         * Text direction 1 is laid out horizontally here; every other value is handled by
         * renderVerticalText. The coordinate-position flag is switched off so that initTransform
         * skips coordsize scaling and the text box is measured in width and height units. Every
         * return after this point puts the flag and the graphics state back.
         */
        public void renderText(ArrayList<BlockContent> textBoxBlockContens, RenderingContext rc,
                        Page page, Shape s)
        {
                // 非横排文本按纵向文本渲染
                if (s.getTextBoxProperties().getTextDirection() != 1)
                {
                        renderVerticalText(textBoxBlockContens, rc, page, s);
                        return;
                }
                // 建立故事
                Story story = new Story();
                story.setContent(textBoxBlockContens);
                // 保存原始状态
                saveStatus();
                // 设置新的变换
                // 强制使用坐标位置
                boolean coorPosition = s.isCoordPositions();
                // This changes the shape itself. The saved value is restored before both returns
                // below.
                s.setCoordPositions(false);

                initTransform();
                // 形状包围盒
                Rectangle2D.Float shapeRect = new Rectangle2D.Float(0, 0, s.getStyleProperties()
                                .getWidth(), s.getStyleProperties().getHeight());
                // 文本框包围盒
                Rectangle2D.Float textBoxRect;
                // When text rotates with the shape, the Graphics2D itself takes the transform.
                // Layout then happens in the shape's local box, and text is flipped and rotated
                // with it. restoreStatus undoes this transform.
                if (s.getTextBoxProperties().isRotateShapeText())
                {
                        g2d.transform(affineTransform);
                        textBoxRect = s.getTextBoxProperties().getTextBoxRect();
                        // 转换形状坐标系统
                        shapeRect = s.getTextBoxProperties().getTextBoxRect();
                }
                else
                {
                        // 只转换可视部分
                        GeneralPath p = new GeneralPath(s.getTextBoxProperties().getTextBoxRect());
                        // Otherwise only the rectangles are transformed, and their axis-aligned
                        // bounds are used. The text stays upright inside the area the rotated box
                        // covers.
                        p.transform(affineTransform);
                        textBoxRect = (Rectangle2D.Float) p.getBounds2D();
                        p = new GeneralPath(shapeRect);
                        p.transform(affineTransform);
                        shapeRect = (Rectangle2D.Float) p.getBounds2D();
                }

                // 调整形状位置以适应文本框
                if (s.getTextBoxProperties().isTextBoxFitShapeToText())
                {
                        float maxLineWidth = 0;
                        int align = -1;
                        maxLineWidth = LayoutUtils.getMaxLineWidth(story, rc);
                        for (int i = 0; i < story.getContent().size(); i++)
                        {
                                BlockContent content = story.getContent().get(i);
                                // 只处理段落
                                if (content.getType() == BlockContent.TYPE_PARAGRAPH)
                                {
                                        Paragraph p = (Paragraph) content.getContent();
                                        ParagraphProperties prop = p.getProps();
                                        if (prop != null)
                                        {
                                                if (align == -1)
                                                {
                                                        // 调整x坐标
                                                        align = prop.getAlign();
                                                        // 1: 居中, 2: 右对齐
                                                        if (align == 1)
                                                        {
                                                                textBoxRect.x += (textBoxRect.width / 2.0f - maxLineWidth / 2.0f);
                                                        }
                                                        else if (align == 2)
                                                        {
                                                                textBoxRect.x += (textBoxRect.width - maxLineWidth);
                                                        }
                                                        // Rounded up so that the widest line still fits, for
                                                        // example 80.3 becomes 81.
                                                        textBoxRect.width = (float) Math.ceil(maxLineWidth);
                                                }
                                                else
                                                {
                                                        // 设置所有段落的对齐方式为第一段的对齐方式
                                                        prop.setAlign(align);
                                                }
                                                // 忽略所有的缩进
                                                prop.setIndentationLeft(0);
                                                prop.setIndentationFirstLine(0);
                                                prop.setHanging(0);
                                        }
                                }
                        }
                }
                // 创建表面对象
                DrawingSurface surface = new DrawingSurface(shapeRect, textBoxRect);
                // The layout area is the text box enlarged with inflateRect by 1.0. The surface
                // pairs the shape bounds with the text box, and the surface's inner height is the
                // height argument.
                StroyProcessor sp = new StroyProcessor(story, LayoutUtils
                                .inflateRect(textBoxRect, 1.0f), surface, ParagraphProcessor.MODE_VML,
                                page.getNum(), surface.getInnerRect().height, rc);
                ProcessedStory ps = sp.process();
                // 复原原始的设置 设置坐标位置
                if (ps.getProcessedBlockContents() == null
                                || ps.getProcessedBlockContents().size() == 0)
                {
                        // When layout produced no blocks, the flag and the graphics state are
                        // restored and nothing is drawn.
                        s.setCoordPositions(coorPosition);
                        restoreStatus();
                        return;
                }

                // 计算文本框的位置
                float tHeight = ps.getHeight();
                // The default anchor is the top of the box. Example: box y 10, height 100, text
                // height 40. "middle" gives sy 40 and "bottom" gives 70. Any other anchor value
                // keeps the top. getTextBoxVTextAnchor must not return null.
                float sx = ps.getStartX();
                float sy = textBoxRect.y;
                // 垂直对齐
                if (s.getTextBoxProperties().getTextBoxVTextAnchor().equals("middle"))
                {
                        // 计算偏移量
                        sy = textBoxRect.y + (textBoxRect.height - tHeight) / 2.0f;
                }
                else if (s.getTextBoxProperties().getTextBoxVTextAnchor().equals("bottom"))
                {
                        sy = (float) textBoxRect.getMaxY() - tHeight;
                }

                // 计算缩进位置

                ArrayList elements = new ArrayList();
                // In WML mode, elements are limited to the vertical span from sy to sy plus the
                // height of this renderer's shape. Other modes take every element at (sy, sx).
                if (rc.getMode() == RenderingContext.MODE_WML)
                {
                        elements = ps.getStoryLimitedElements(sy, sx, sy, sy
                                        + shape.getStyleProperties().getHeight());
                }
                else
                {
                        elements = ps.getStoryElements(sy, sx);
                }
                // 分类元素列表以达到正确渲染的目的
                ArrayList tList = new ArrayList();
                // Elements are sorted so they are drawn as rectangles, then other elements, then
                // lines, then text last, so text is never covered. Each group keeps the layout
                // order.
                ArrayList lineList = new ArrayList();
                ArrayList rectList = new ArrayList();
                ArrayList otherList = new ArrayList();
                // 分类
                for (int i = 0; i < elements.size(); i++)
                {
                        Element ele = (Element) elements.get(i);
                        if (ele instanceof TextElement)
                        {
                                tList.add(ele);
                        }
                        else if (ele instanceof LineElement)
                        {
                                lineList.add(ele);
                        }
                        else if (ele instanceof RectangleElement)
                        {
                                rectList.add(ele);
                        }
                        else
                        {
                                otherList.add(ele);
                        }
                }
                // 渲染
                // 先渲染矩形
                for (int i = 0; i < rectList.size(); i++)
                {
                        Element ele = (Element) rectList.get(i);
                        ele.render(g2d, rc, page);
                }

                // 渲染其它
                for (int i = 0; i < otherList.size(); i++)
                {
                        ((Element) otherList.get(i)).render(g2d, rc, page);
                }

                // 渲染线
                for (int i = 0; i < lineList.size(); i++)
                {
                        ((Element) lineList.get(i)).render(g2d, rc, page);
                }

                // 最后渲染文本
                for (int i = 0; i < tList.size(); i++)
                {
                        ((Element) tList.get(i)).render(g2d, rc, page);
                }
                // 恢复原始属性
                s.setCoordPositions(coorPosition);
                // Restores the flag and the graphics state. This also removes any transform
                // applied to the Graphics2D in the rotate-with-shape branch.
                restoreStatus();

        }

        /**
         * 渲染纵向文本
         * 
         * @param textBoxBlockContens
         * @param rc
         * @param page
         * @param s
         */
        void renderVerticalText(ArrayList<BlockContent> textBoxBlockContens, RenderingContext rc,
                        Page page, Shape s)
        {
                // Horizontal text (direction 1) is not handled here. renderText only calls this
                // method for other directions.
                if (s.getTextBoxProperties().getTextDirection() == 1)
                {
                        return;
                }
                // 保存状态
                saveStatus();
                // 设置新的变换
                // 强制使用坐标位置
                boolean coorPosition = s.isCoordPositions();
                // Same temporary switch as in renderText: coordsize scaling is skipped while the
                // text box is placed.
                s.setCoordPositions(false);

                // 设置变换
                initTransform();

                // 保存原始的矩形区域
                // 保存原来的可视部分
                GeneralPath p = new GeneralPath(s.getTextBoxProperties().getTextBoxRect());
                p.transform(affineTransform);
                Rectangle2D.Float originalRect = (Rectangle2D.Float) p.getBounds2D();

                // Builds a rectangle with width and height swapped around the same centre.
                // Example: bounds (0,0) 200x50 give start (75,-75) and size 50x200, still centred
                // at (100,25). Rotating by ±90 degrees about that centre lays it back over the
                // original box.
                float startX = originalRect.x + originalRect.width / 2.0f - originalRect.height
                                / 2.0f;
                float startY = originalRect.y + originalRect.height / 2.0f - originalRect.width
                                / 2.0f;
                // 画一个90度旋转的矩形

                Rectangle2D.Float rect = new Rectangle2D.Float(startX, startY, originalRect.height,
                                originalRect.width);
                // The same rectangle serves as both the outer and inner area of the surface.
                DrawingSurface surface = new DrawingSurface(rect, rect);

                // 准备其它东西
                Story story = new Story();
                story.setContent(textBoxBlockContens);
                int mode = 1;
                StroyProcessor sp = new StroyProcessor(story, rect, surface, mode, 0,
                                originalRect.height, rc);
                ProcessedStory ps = sp.process();

                // 检索可绘制的元素
                if (ps.getProcessedBlockContents() == null
                                || ps.getProcessedBlockContents().size() == 0)
                {
                        s.setCoordPositions(coorPosition);
                        restoreStatus();
                        return;
                }

                // 计算缩进位置
                ArrayList elements = new ArrayList();

                // 忽略视图模式
                elements = ps.getStoryElements();

                // 绕中央旋转
                float rotation = 0;

                // 文本方向 2: 旋转 +90, 3: 旋转 -90
                if (s.getTextBoxProperties().getTextDirection() == 2)
                {
                        // Direction 2 turns by +90 degrees and 3 by -90 degrees. Any other value
                        // leaves the rotation at 0.
                        rotation = 90;
                }
                else if (s.getTextBoxProperties().getTextDirection() == 3)
                {
                        rotation = -90;
                }

                // Rotates the Graphics2D itself about the centre of the swapped rectangle.
                // restoreStatus at the end undoes the rotation.
                g2d.rotate(Math.toRadians(rotation), startX + originalRect.height / 2.0f, startY
                                + originalRect.width / 2.0f);

                // 渲染除文本之外的其它
                for (int i = 0; i < elements.size(); i++)
                {
                        // Non-text elements are drawn first, so the second pass draws text on top.
                        Element ele = (Element) elements.get(i);
                        if (ele instanceof TextElement)
                        {
                                continue;
                        }
                        ele.render(g2d, rc, page);
                }

                // 渲染文本
                for (int i = 0; i < elements.size(); i++)
                {
                        Element ele = (Element) elements.get(i);
                        if (ele instanceof TextElement)
                        {
                                ele.render(g2d, rc, page);
                        }
                        // 忽略其它
                }

                // 恢复原始的设置
                s.setCoordPositions(coorPosition);
                restoreStatus();
        }

        /***
         * 从Graphics2D 中保存渲染状态. 以便恢复原始状态.
         */
        public void saveStatus()
        {
                // Snapshot of this renderer's Graphics2D, used by renderText and
                // renderVerticalText. Each call overwrites the saved fields, so saves do not nest:
                // saving twice before a restore loses the first snapshot.
                saveAT = g2d.getTransform();
                savePaint = g2d.getPaint();
                saveStroke = (BasicStroke) g2d.getStroke();

        }
}
