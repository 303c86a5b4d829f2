/*
 * Builds a drawable VML shape from an XML element and renders its geometry and text. The
 * constructor merges defaults from the referenced shape type, then reads the element's own style,
 * fill, stroke, text box, image and coordinate attributes. Next it evaluates the formula list
 * against the adjust values, substitutes the results into the path string and tokenizes that
 * string into a command list. getShapePaths turns the command list into Java2D fill and stroke
 * paths in the shape's coordinate space. getCurrentTransform maps that space onto the page, and
 * processTextElements lays out the text box content inside the transformed text rectangle and
 * keeps the resulting text elements.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.PackageResourceInfo;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.common.WordArtMapper;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class Shape {

    // shape properties
    protected StyleProperties styleProperties = null;

    /**
     * Created eagerly so copyProperties can merge the shape type's fill into it before this
     * element's own fill attributes are parsed over it.
     */
    protected FillProperties fillProperties = new FillProperties();

    protected StrokeProperties strokeProperties = new StrokeProperties();
    // text box properties
    protected TextBoxProperties textBoxProperties = null;

    /**
     * Raw value of the element's type attribute, used once in the constructor to look up the
     * ShapeType whose properties act as defaults.
     */
    private String shapeTypeId = null;

    /**
     * Null until processTextElements produces laid-out text or setTextElements stores a list.
     */
    protected ArrayList<TextElement> textElements = null;

    /**
     * Width of the local coordinate space. It divides the style width when getCurrentTransform
     * scales, and it feeds the width variable in generateCommandList. It stays 1000 when coordsize
     * is absent or its first entry is empty.
     */
    protected float coordSizeWidth = 1000;

    protected float coordSizeHeight = 1000;

    /**
     * Subtracted from every coordinate as the innermost step of getCurrentTransform, so a
     * coordinate equal to the origin lands at the shape's left edge.
     */
    protected float coordOrgLeft = 0;

    protected float coordOrgTop = 0;

    /**
     * Only read and written through its accessors in this class.
     */
    protected boolean coordPositions = false;

    /**
     * Rebuilt from path by generateCommandList and walked in order by getShapePaths; empty until a
     * path has been parsed.
     */
    private ArrayList<Command> commandList = new ArrayList<Command>();

    protected ArrayList<String> equations = new ArrayList<String>();

    /**
     * Raw comma-separated adjust string; addAdjValues splits it into adjValues.
     */
    protected String adj = null;

    protected String path;

    /**
     * Positional adjust values kept as strings. Formulas read them through "#n" operands.
     */
    protected ArrayList<String> adjValues = new ArrayList<String>();

    protected Context context = null;

    /**
     * Starting transform that getCurrentTransform copies before adding its own steps; identity
     * until setParentTransform is called.
     */
    private AffineTransform parentAT = new AffineTransform();

    /**
     * Leaves path null and the command list empty, and has no context, so a caller must fill the
     * fields through the setters before drawing.
     */
    public Shape() {
    }

    public Shape(XmlElement vmlElement, Context ctx) {
        context = ctx;
        context.getLogger().log(1, "Start parsing shape");
        // first get my type
        shapeTypeId = vmlElement.getAttribute(null, "type", false);
        // getShapeType may find nothing for an unknown or missing id; copyProperties returns at
        // once on null, leaving the field defaults.
        ShapeType st = ctx.getShapeTypeManager().getShapeType(shapeTypeId);
        // copy properties from the shape type
        copyProperties(st, true);
        // then parse self properties
        parseProperties(vmlElement, ctx);
        // Runs after copyProperties so a path or adj attribute on the element replaces the type's
        // value; absent attributes leave the type's values in place.
        parsePath(vmlElement);
        // Overwrites the type's adjust values index by index. For example, type values
        // ["5400","10800"] with an own adj of ",3000" become "0,3000" and then ["0","3000"], so an
        // empty own entry becomes 0 rather than keeping 5400.
        addAdjValues(adj);
        parseFormulas(vmlElement);
        // WordArt shape types get a fixed rectangle path spanning 0 to 21600 in both axes, and the
        // mapper places the WordArt text into this shape's text box.
        if (st != null && WordArtMapper.isWordArt(st.getSpt())) {
            this.path = "m,l,21600r21600,l21600,xe";
            WordArtMapper mapper = new WordArtMapper(vmlElement);
            boolean isWaterMark = mapper.IsWaterMark();

            mapper.AddContentToShapeTextBox(this, ctx.getRenderingContext(), isWaterMark);
        }
        // This fallback applies only when the type id could not be resolved and no path came from
        // the element. It also requires the fill to be a frame with a resource locator.
        if (st == null && shapeTypeId != null && path == null && this.fillProperties.getFillType() == FillProperties.FILL_TYPE_FRAME && this.fillProperties.getResourceLocator() != null) {
            // an image whose shape type was not found: draw it as a plain rectangle without stroke
            path = "m,l,21600r21600,l21600,xe";
            // Setting the coordinate size to the same 21600 makes the rectangle scale exactly onto
            // the style box in getCurrentTransform.
            setCoordSizeHeight(21600);
            setCoordSizeWidth(21600);
            strokeProperties.setStroked(0);
        }
        // Must come last, because it reads the equations, adjust values, coordinate size and path
        // set by every step above, including the two fixed rectangle paths.
        generateCommandList();
    }

    /**
     * With a null element nothing is parsed and every field keeps its default or shape type value.
     */
    protected void parseProperties(XmlElement vmlElement, Context ctx) {
        if (vmlElement == null) {
            return;
        }
        VMLHelper vmlHelper = new VMLHelper(ctx);
        vmlHelper.parseCoordSize(vmlElement, this);
        String style = vmlElement.getAttribute(null, "style", false);
        if (style != null && !style.equals("")) {
            styleProperties = vmlHelper.parseStyle(style);
            vmlHelper.parseWrapType(vmlElement, styleProperties);
            // set layer type
            if (styleProperties.getPosition() == 2) {
                // Wrap type 1 with a negative z-index gives layer -1 and with a positive z-index
                // gives layer 1. A z-index of exactly 0, or any other wrap type, gives layer 0.
                if (styleProperties.getWrapType() == 1 && styleProperties.getzIndex() < 0) {
                    styleProperties.setLayerType(-1);
                } else if (styleProperties.getWrapType() == 1 && styleProperties.getzIndex() > 0) {
                    styleProperties.setLayerType(1);
                } else {
                    styleProperties.setLayerType(0);
                }
                //TODO: set any other value to element layer? what happens for TOP_AND_BOTTOM
            }
        }
        //now parse fill properties
        fillProperties.parse(vmlElement, ctx);
        //now parse stroke properties
        strokeProperties.parse(vmlElement, ctx);
        //now parse text box properties
        textBoxProperties = new TextBoxProperties(vmlElement, this, ctx);
        // record potential image data
        XmlElement imgData = vmlElement.getChild(null, "imagedata");
        // Image references replace any resource set by fill parsing above. If both r:id and
        // o:relid are present, o:relid is handled second and wins.
        if (imgData != null) {
            if (imgData.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")) {
                String id = imgData.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", false);
                // The cast assumes the context is a WmlContext; any other Context type throws
                // ClassCastException here.
                WmlContext wmlCtx = (WmlContext) ctx;
                PackageResourceInfo resInfo = new PackageResourceInfo(wmlCtx.getPackageReader(), wmlCtx.getRelationshipManager(), id);
                fillProperties.setImageDataId(resInfo);
            }
            if (imgData.hasAttribute("urn:schemas-microsoft-com:office:office", "relid")) {

                String relId = imgData.getAttribute("urn:schemas-microsoft-com:office:office", "relid", false);

                RelationshipManager manager = ((WmlContext) ctx).getRelationshipManager();

                PackageResourceInfo resInfo = new PackageResourceInfo(ctx.getPackageReader(), manager, relId);

                fillProperties.setImageDataId(resInfo);
            }
            // A recolor target turns the fill into a solid color from that value, replacing
            // whatever fill type and color were parsed above.
            if (imgData.hasAttribute(null, "recolortarget")) {

                String hexColor = imgData.getAttribute(null, "recolortarget", false);

                Color fillColor = ColorManager.convertFromString(hexColor);

                fillProperties.setFillColor(fillColor);

                fillProperties.setFillType(FillProperties.FILL_TYPE_SOLID);
            }
        }


        // parse coord origin
        if (vmlElement.hasAttribute(null, "coordorigin")) {

            // An empty first entry gives 0. A missing second entry leaves top at its earlier value
            // because split drops trailing empty strings: ",50" sets left 0 and top 50, while
            // "-100," sets left -100 and leaves top unchanged. Non-numeric text throws
            // NumberFormatException out of the constructor.
            String coordorgin = vmlElement.getAttribute(null, "coordorigin", false);

            String[] coordOrgValues = coordorgin.split(",");

            coordOrgLeft = coordOrgValues[0].equals("") ? 0f : Float.parseFloat(coordOrgValues[0]);

            if (coordOrgValues.length > 1) {

                coordOrgTop = coordOrgValues[1].equals("") ? 0f : Float.parseFloat(coordOrgValues[1]);
            }
        }
        // parse coord size
        if (vmlElement.hasAttribute(null, "coordsize")) {

            // Same rules as the origin, but an empty entry falls back to 1000. For example
            // "21600,21600" gives a 21600 by 21600 space, and ",500" gives width 1000 and height
            // 500.
            String coordSize = vmlElement.getAttribute(null, "coordsize", false);

            String[] coordSizeValues = coordSize.split(",");

            coordSizeWidth = coordSizeValues[0].equals("") ? 1000f : Float.parseFloat(coordSizeValues[0]);

            if (coordSizeValues.length > 1) {

                coordSizeHeight = coordSizeValues[1].equals("") ? 1000f : Float.parseFloat(coordSizeValues[1]);
            }
        }
    }

    /**
     * Walks the command list with one working GeneralPath. Each "e" closes out a subpath with the
     * fill and stroke flags in force, then resets both flags from the fill and stroke properties.
     * All stroked subpaths are also collected into a single combined outline, which is returned as
     * the last Path with fill off.
     */
    public ArrayList<Path> getShapePaths() {
        ArrayList<Path> shapePaths = new ArrayList<Path>();
        GeneralPath allStrokePaths = new GeneralPath();
        boolean fill = fillProperties.isFilled();
        boolean stroke = strokeProperties.isStroked();
        GeneralPath mypath = new GeneralPath();
        try {
            for (int i = 0; i < commandList.size(); i++) {
                Command cmd = commandList.get(i);
                String commandString = cmd.getCommand();
                ArrayList<Float> xyParams = cmd.getParameters();
                int j = 0;
                // Every command reads its parameters in fixed-size groups inside a do-while, so at
                // least one group is read. A command parsed without parameters has a null list and
                // throws, which ends the walk in the catch below.
                if (commandString.equals("m")) {
                    do {
                        mypath.moveTo(xyParams.get(j++), xyParams.get(j++));
                    } while (j < xyParams.size());
                } else if (commandString.equals("t")) {
                    do {
                        mypath.moveTo(((Point2D.Float) mypath.getCurrentPoint()).x + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).y + xyParams.get(j++));
                    } while (j < xyParams.size());
                } else if (commandString.equals("l")) {
                    do {
                        mypath.lineTo(xyParams.get(j++), xyParams.get(j++));
                    } while (j < xyParams.size());
                } else if (commandString.equals("r")) {
                    // Each pair is offset from the point the previous pair reached. For example,
                    // from (0,21600), "r21600,0" draws to (21600,21600).
                    do {
                        mypath.lineTo(((Point2D.Float) mypath.getCurrentPoint()).x + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).y + xyParams.get(j++));
                    } while (j < xyParams.size());
                } else if (commandString.equals("c")) {
                    // Each group of six holds two absolute control points and an absolute end
                    // point.
                    do {
                        mypath.curveTo(xyParams.get(j++), xyParams.get(j++), xyParams.get(j++), xyParams.get(j++), xyParams.get(j++), xyParams.get(j++));
                    } while (j < xyParams.size());
                } else if (commandString.equals("v")) {
                    // All arguments are evaluated before curveTo runs, so both control points and
                    // the end point are offsets from the same starting point.
                    do {
                        mypath.curveTo(((Point2D.Float) mypath.getCurrentPoint()).x + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).y + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).x + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).y + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).x + xyParams.get(j++), ((Point2D.Float) mypath.getCurrentPoint()).y + xyParams.get(j++));
                    } while (j < xyParams.size());
                } else if (commandString.equals("qx")) {
                    // Quadrant curves alternate their tangent direction. Odd pairs use control
                    // (endX, startY), so they leave horizontally: from (0,0), "qx100,50" uses
                    // control (100,0). Even pairs use (startX, endY). The qy branch below does the
                    // reverse.
                    int k = 1;
                    do {
                        Point2D.Float currentPt = (Point2D.Float) mypath.getCurrentPoint();
                        float cX = xyParams.get(j++);
                        float cY = xyParams.get(j++);
                        mypath.quadTo(k % 2 == 1 ? cX : currentPt.x, k % 2 == 1 ? currentPt.y : cY, cX, cY);
                        k++;
                    } while (j < xyParams.size());
                } else if (commandString.equals("qy")) {
                    int k = 1;
                    do {
                        Point2D.Float currentPt = (Point2D.Float) mypath.getCurrentPoint();
                        float cX = xyParams.get(j++);
                        float cY = xyParams.get(j++);
                        if (k++ % 2 == 1) {
                            mypath.quadTo(currentPt.x, cY, cX, cY);
                        } else {
                            mypath.quadTo(cX, currentPt.y, cX, cY);
                        }
                    } while (j < xyParams.size());
                } else if (commandString.equals("qb")) {
                    // Only the pair just before the last one becomes the control point, and the
                    // last pair is the end point; earlier pairs are read and dropped. With 6
                    // values a..f this draws quadTo(c,d,e,f). At least four values are needed, or
                    // the final reads throw.
                    float cX;
                    float cY;
                    do {
                        cX = xyParams.get(j++);
                        cY = xyParams.get(j++);
                    } while (j < xyParams.size() - 2);
                    mypath.quadTo(cX, cY, xyParams.get(j++), xyParams.get(j++));
                } // ellipse arc given by center, radii and angles
                else if (commandString.equals("ae") || commandString.equals("al")) {
                    // Six values per arc: center, x and y radius, start angle and sweep. The
                    // angles are fixed-point degrees scaled by 65536, so 5898240 becomes 90.
                    // Appending with connect true joins each arc to the current point with a line.
                    do {
                        float cx = (float) xyParams.get(j++);
                        float cy = (float) xyParams.get(j++);
                        float xr = (float) xyParams.get(j++);
                        float yr = (float) xyParams.get(j++);
                        double startAngle = (double) xyParams.get(j++) / Math.pow(2, 16);
                        double swAng = (double) xyParams.get(j++) / Math.pow(2, 16);
                        
                        Arc2D.Double ellipse = new Arc2D.Double(Arc2D.OPEN);
                        ellipse.setArc(cx - xr, cy - yr, xr * 2, yr * 2, startAngle % 360, swAng % 360, Arc2D.OPEN);
                        
                        // For al, only the first arc of the command moves to its start point (j is
                        // 6 just after the first group), so no connecting line is drawn before it.
                        if (commandString.equals("al") && j == 6) {
                            Point2D p = ellipse.getStartPoint();
                            mypath.moveTo((float)p.getX(), (float)p.getY());
                        }
                        
                        mypath.append(ellipse, true);
                    } while (j < xyParams.size());
                } // arc given by bounding box and start and end points
                else if (commandString.equals("at") || commandString.equals("ar")) {
                    // Eight values per arc: bounding box corners, a start point and an end point.
                    // setAngles derives the start and end angles from those points relative to the
                    // box center, going counterclockwise.
                    do {
                        float left = (float) xyParams.get(j++);
                        float top = (float) xyParams.get(j++);
                        float right = (float) xyParams.get(j++);
                        float bottom = (float) xyParams.get(j++);
                        float startX = (float) xyParams.get(j++);
                        float startY = (float) xyParams.get(j++);
                        float endX = (float) xyParams.get(j++);
                        float endY = (float) xyParams.get(j++);
                        Arc2D.Double ellipse = new Arc2D.Double(Arc2D.OPEN);
                        //define the bounding rectangle
                        ellipse.setFrame(left, top, Math.abs(right - left),
                                Math.abs(bottom - top));
                        // update angle of starting and ending points.
                        ellipse.setAngles(startX, startY, endX, endY);
                        
                        // For ar, the pen moves to the given start point before the first arc
                        // only. That point need not lie on the ellipse, so append may still draw a
                        // connecting line to the arc's real start.
                        if (commandString.equals("ar") && j == 8) {
                            mypath.moveTo(startX, startY);
                        }
                        mypath.append(ellipse, true);
                    } while (j < xyParams.size());
                } // clockwise arc given by bounding box and start and end points
                else if (commandString.equals("wa") || commandString.equals("wr")) {
                    // Clockwise counterpart of at/ar. The angles come from measureAngle, and the
                    // extent is forced negative so Arc2D sweeps clockwise.
                    do {
                        float left = (float) xyParams.get(j++);
                        float top = (float) xyParams.get(j++);
                        float right = (float) xyParams.get(j++);
                        float bottom = (float) xyParams.get(j++);
                        float startX = (float) xyParams.get(j++);
                        float startY = (float) xyParams.get(j++);
                        float endX = (float) xyParams.get(j++);
                        float endY = (float) xyParams.get(j++);
                        double angleStart = 0;
                        double angleEnd = 0;
                        Arc2D.Double ellipse = new Arc2D.Double(Arc2D.OPEN);
                        //define the bounding rectangle
                        ellipse.setFrame(left, top, Math.abs(right - left),
                                Math.abs(bottom - top));
                        
                        angleStart = measureAngle(ellipse.getCenterX(), ellipse.getCenterY(), startX, startY, ellipse.getWidth(), ellipse.getHeight());
                        angleEnd = measureAngle(ellipse.getCenterX(), ellipse.getCenterY(), endX, endY, ellipse.getWidth(), ellipse.getHeight());
                        double angleExtent = angleEnd - angleStart;
                        // Example: start 0 and end 90 give +90, which becomes -270. Start 90 and
                        // end 0 give -90 and are kept. Equal points give 0, which becomes -360, a
                        // full ellipse.
                        if (angleExtent >= 0) {
                            angleExtent -= 360;
                        }
                        
                        ellipse.setAngleStart(angleStart);
                        ellipse.setAngleExtent(angleExtent);
                        if (commandString.equals("wr") && j == 8) {
                            mypath.moveTo(startX, startY);
                        }
                        mypath.append(ellipse, true);
                    } while (j < xyParams.size());
                    
                } else if (commandString.equals("nf")) {
                    // nf and ns switch fill or stroke off only until the next "e" resets them from
                    // the properties.
                    fill = false;
                } else if (commandString.equals("ns")) {
                    stroke = false;
                } else if (commandString.equals("e")) {
                    if(fill)
                        shapePaths.add(new Path(mypath, fill, stroke));
                    else
                        shapePaths.add(new Path(mypath, fill, stroke));
                    // A subpath with no drawing calls is still appended here; appending an empty
                    // path adds nothing.
                    if (stroke) {
                        if(mypath!=null)
                        allStrokePaths.append(mypath, false);
                    }
                    mypath = new GeneralPath();
                    fill = fillProperties.isFilled();
                    stroke = strokeProperties.isStroked();
                } else if (commandString.equals("x")) {
                    mypath.closePath();
                }
            }
        } catch(Exception  ex){
            ex.printStackTrace();
        }
        // A trailing subpath with no closing "e" is kept only if it has a current point. Its fill
        // Path is added with stroke false, because its outline goes into the combined stroke path
        // instead.
        if(mypath.getCurrentPoint()!=null){
            if (fill) {
                shapePaths.add(new Path(mypath, fill, false));
            }
            if (stroke) {
                allStrokePaths.append(mypath, false);
            }
        }
        // The combined outline is added last, after every fill path.
        if (stroke && allStrokePaths.getCurrentPoint() != null) {
            shapePaths.add(new Path(allStrokePaths, false, stroke));
        }
        return shapePaths;
    }

    /**
     * Unions the integer bounds of every path in the shape's own coordinate space. Because the
     * union starts from an empty rectangle at the origin, the result always contains (0,0): a path
     * spanning (100,100) to (200,200) yields (0,0,200,200).
     */
    public Rectangle2D getBoundingRect() {
        Rectangle2D.Float boundingRect = new Rectangle2D.Float(0f, 0f, 0f, 0f);
        ArrayList<Path> shapePaths = getShapePaths();
        for (int i = 0; i < shapePaths.size(); i++) {
            GeneralPath gp = shapePaths.get(i).getGeneralPath();
            Rectangle2D r1 = gp.getBounds();
            Rectangle2D.union(boundingRect, r1, boundingRect);
        }
        return boundingRect;
    }

    /**
     * Returns the parametric ellipse angle in degrees, with y flipped so that up is positive.
     * Scaling each axis by the other's size makes non-circular frames work; only the
     * width-to-height ratio matters. Example: center (0,0), width 200, height 100, point (0,-50)
     * gives atan2(10000, 0) = 90.
     */
    public double measureAngle(double centerX, double centerY, double x, double y, double xradius, double yradius) {
        return Math.toDegrees(Math.atan2(xradius * (centerY - y), yradius * (x - centerX)));
    }

    protected void parseFormulas(XmlElement vmlElement) {
        XmlElement formulas = vmlElement.getChild(null, "formulas");
        XmlElement formula = null;
        if (formulas != null) {
            formula = formulas.getChild(null, "f");
            while (formula != null) {
                if (formula.hasAttribute(null, "eqn")) {
                    this.equations.add(formula.getAttribute(null, "eqn", false));
                }
                formula = formula.getSibling(null, "f");
            }
        }
    }

    /**
     * Absent attributes leave adj and path untouched, so values copied from the shape type remain.
     */
    protected void parsePath(XmlElement vmlElement) {
        if (vmlElement.hasAttribute(null, "adj")) {
            this.adj = vmlElement.getAttribute(null, "adj", false);
        }
        if (vmlElement.hasAttribute(null, "path")) {
            this.path = vmlElement.getAttribute(null, "path", false);
        }
    }

    /**
     * Only stores the string; adjValues and the command list change only through addAdjValues and
     * generateCommandList.
     */
    public void setAdj(String adj) {
        this.adj = adj;
    }

    public String getAdj() {
        return this.adj;
    }

    /**
     * Empty entries become "0" before splitting. ",,5" becomes "0,,5" and then "0,0,5". An empty
     * string throws at charAt, and a null string does nothing.
     */
    public void addAdjValues(String adjValuesStr) {
        if (adjValuesStr == null) {
            return;
        }
        if (adjValuesStr.charAt(0) == ',') {
            adjValuesStr = adjValuesStr.replaceFirst(",", "0,");
        }
        // The loop is needed because replaceAll does not rescan its own output. ",,," becomes
        // ",0,," after one pass and ",0,0," after the second.
        while (adjValuesStr.indexOf(",,") >= 0) {
            adjValuesStr = adjValuesStr.replaceAll(",,", ",0,");
        }
        // split drops trailing empty strings, so "5," sets index 0 only. Indices beyond the input
        // keep their earlier values.
        String[] adjStrArr = adjValuesStr.split(",");
        for (int i = 0; i < adjStrArr.length; i++) {
            if (i < adjValues.size()) {
                adjValues.set(i, adjStrArr[i]);
            } else {
                adjValues.add(adjStrArr[i]);
            }
        }
    }

    /**
     * Tokenizes path text by wrapping each command name in '&' and splitting on it. Example
     * "m,l,21600r21600,l21600,xe" yields m(0,0), l(0,21600), r(21600,0), l(21600,0), x, e. A
     * command followed directly by another command gets a null parameter list.
     */
    public static ArrayList<Command> parseShapePath(String shapePathStr) {
        ArrayList<Command> arr = new ArrayList<Command>();
        String[] supportedCommands = new String[]{"nf", "ns", "ae", "al", "at", "ar", "wa", "wr", "qx", "qy", "qb", "m", "l", "c", "x", "e", "t", "r", "v"};
        // The ha through hi tokens are removed before any command wrapping.
        shapePathStr = shapePathStr.replaceAll("ha", "");
        shapePathStr = shapePathStr.replaceAll("hb", "");
        shapePathStr = shapePathStr.replaceAll("hc", "");
        shapePathStr = shapePathStr.replaceAll("hd", "");
        shapePathStr = shapePathStr.replaceAll("he", "");
        shapePathStr = shapePathStr.replaceAll("hf", "");
        shapePathStr = shapePathStr.replaceAll("hg", "");
        shapePathStr = shapePathStr.replaceAll("hh", "");
        shapePathStr = shapePathStr.replaceAll("hi", "");
        // Two-letter names come first in the list. The later single-letter passes split some of
        // them again, for example "&ae&" becomes "&a&e&&", which the rejoin lines below repair.
        for (int i = 0; i < supportedCommands.length; i++) {
            // surround each command with '&' so the path can be split on it
            shapePathStr = shapePathStr.replaceAll(supportedCommands[i], "&" + supportedCommands[i] + "&");
        }
        // rejoin two-letter commands that were broken apart by single-letter replacements
        shapePathStr = shapePathStr.replaceAll("a&e&", "ae&");
        shapePathStr = shapePathStr.replaceAll("a&l&", "al&");
        shapePathStr = shapePathStr.replaceAll("a&t&", "at&");
        shapePathStr = shapePathStr.replaceAll("a&r&", "ar&");
        shapePathStr = shapePathStr.replaceAll("w&r&", "wr&");
        shapePathStr = shapePathStr.replaceAll("q&x&", "qx&");
        
        String command = null;

        // Text between two commands is the parameter list of the command before it. The command is
        // then cleared, so a second block of text after it would get a null command.
        String[] tempCommandParams = shapePathStr.split("&");
        for (int i = 0; i < tempCommandParams.length; i++) {
            String item = tempCommandParams[i].trim();
            if (!item.equals("")) {
                if (isCommand(item)) {
                    if (command != null) {
                        arr.add(new Command(command, null));
                    }
                    command = item;
                } else {
                    ArrayList<Float> parameters = parseShapeParam(item);
                    arr.add(new Command(command, parameters));
                    command = null;
                }
            }
        }
        if (command != null) {
            arr.add(new Command(command, null));
        }
        return arr;
    }

    /**
     * Matches ignoring case, although the wrapping above only finds lowercase names.
     */
    private static boolean isCommand(String s) {
        String[] supportedCommands = new String[]{"nf", "ns", "ae", "al", "at", "ar", "wa", "wr", "qx", "qy", "qb", "m", "l", "c", "x", "e", "t", "r", "v"};
        for (int i = 0; i < supportedCommands.length; i++) {
            if (s.equalsIgnoreCase(supportedCommands[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on commas and on runs of spaces, turning each empty field into 0. ",21600" gives [0,
     * 21600], "21600," gives [21600, 0] through the trailing-comma check, and "10 20" gives [10,
     * 20]. Callers pass non-empty text; an empty string would fail at the final charAt.
     */
    private static ArrayList<Float> parseShapeParam(String s) {
        // get start and end bounds of parameters
        s = s.trim();
        int sLength = s.length();
        int starti = 0;
        int i;
        ArrayList<Float> paramArr = new ArrayList<Float>();
        for (i = 0; i < sLength; i++) {
            while (i != sLength && s.charAt(i) == ' ') {
                i++;
            }
            starti = i;
            while (i != sLength && s.charAt(i) != ',' && s.charAt(i) != ' ') {
                i++;
            }

            String param = s.substring(starti, i).trim();
            if (param.equals("")) {
                paramArr.add(new Float(0));
            } else {
                paramArr.add(new Float(Float.parseFloat(param)));
            }
        }
        if (s.charAt(sLength - 1) == ',') {
            paramArr.add(new Float(0));
        }
        return paramArr;
    }

    /**
     * When keepOwnProperties is true, every value the type defines, meaning not -1 and not null,
     * replaces this shape's value. Otherwise only values still at -1 or null are filled in. Fill
     * is always merged with false. The adjust list is copied and the equation list is assigned by
     * reference.
     */
    public void copyProperties(ShapeType st, boolean keepOwnProperties) {
        // A null type, meaning an unknown or missing id, leaves every field unchanged.
        if (st == null) {
            return;
        }
        // The constructor calls this with true before reading the element's own attributes, so the
        // type's values act as defaults that parseProperties and parsePath then overwrite.
        if (st.path != null && (keepOwnProperties || path == null)) {
            path = st.path;
        }
        if (st.coordSizeWidth != -1 && (keepOwnProperties || coordSizeWidth == -1)) {
            coordSizeWidth = st.coordSizeWidth;
        }
        if (st.coordSizeHeight != -1 && (keepOwnProperties || coordSizeHeight == -1)) {
            coordSizeHeight = st.coordSizeHeight;
        }
        if (st.coordOrgLeft != -1 && (keepOwnProperties || coordOrgLeft == -1)) {
            coordOrgLeft = st.coordOrgLeft;
        }
        if (st.coordOrgTop != -1 && (keepOwnProperties || coordOrgTop == -1)) {
            coordOrgTop = st.coordOrgTop;
        }
        if (st.adjValues != null && (keepOwnProperties || adjValues == null)) {
            // The copy lets addAdjValues set entries without changing the shape type's own list.
            adjValues = new ArrayList<String>(st.adjValues);
        }
        if (st.equations != null && (keepOwnProperties || equations == null)) {
            equations = st.equations;
        }
        // copy stroke properties
        getStrokeProperties().copyProperties(st.getStrokeProperties(), keepOwnProperties);
        // copy fill properties
        getFillProperties().copyProperties(st.getFillProperties(), false);
    }

    public float getCoordSizeWidth() {
        return coordSizeWidth;
    }

    public static ArrayList<String> evaluate(ArrayList<String> refs, ArrayList<String> formulas, String[] preDefinedVars) {
        ArrayList<String> resultFormulas = new ArrayList<String>();

        for (int i = 0; i < formulas.size(); i++) {
            String[] eq = formulas.get(i).trim().split(" ");
            double g1v = 0;
            double g2v = 0;
            double g3v = 0;
            for (int j = 1; j < eq.length; j++) {
                double cur = 0;
                // The "#" check runs first, so an operand containing both signs is read as an
                // adjust reference.
                if (eq[j].indexOf("#") != -1 & refs != null)
                {
                    int index = Integer.parseInt(eq[j].substring(1));
                    if (index < refs.size()) {
                        cur = Double.parseDouble(refs.get(index));
                    }
                } else if (eq[j].indexOf("@") != -1) {
                    // Referring to a result at or after the current formula throws
                    // IndexOutOfBoundsException, so formulas may only look backwards.
                    int index = Integer.parseInt(eq[j].substring(1));
                    cur = Double.parseDouble(resultFormulas.get(index));
                    
                } else if (eq[j].toLowerCase().equals("width")) {
                    cur = Double.parseDouble(preDefinedVars[0]);
                } else if (eq[j].toLowerCase().equals("height")) {
                    cur = Double.parseDouble(preDefinedVars[1]);
                } else if (eq[j].toLowerCase().equals("xcenter")) {
                    cur = Double.parseDouble(preDefinedVars[2]);
                } else if (eq[j].toLowerCase().equals("ycenter")) {
                    cur = Double.parseDouble(preDefinedVars[3]);
                } else if (eq[j].toLowerCase().equals("xlimo")) {
                    cur = Double.parseDouble(preDefinedVars[4]);
                } else if (eq[j].toLowerCase().equals("ylimo")) {
                    cur = Double.parseDouble(preDefinedVars[5]);
                } else if (eq[j].toLowerCase().equals("hasstroke")) {
                    cur = Double.parseDouble(preDefinedVars[6]);
                } else if (eq[j].toLowerCase().equals("hasfill")) {
                    cur = Double.parseDouble(preDefinedVars[7]);
                } else if (eq[j].toLowerCase().equals("pixellinewidth")) {
                    cur = Double.parseDouble(preDefinedVars[8]);
                } else if (eq[j].toLowerCase().equals("pixelwidth")) {
                    cur = Double.parseDouble(preDefinedVars[9]);
                } else if (eq[j].toLowerCase().equals("pixelheight")) {
                    cur = Double.parseDouble(preDefinedVars[10]);
                } else if (eq[j].toLowerCase().equals("emuwidth")) {
                    cur = Double.parseDouble(preDefinedVars[11]);
                } else if (eq[j].toLowerCase().equals("emuheight")) {
                    cur = Double.parseDouble(preDefinedVars[12]);
                } else if (eq[j].toLowerCase().equals("emuwidth2")) {
                    cur = Double.parseDouble(preDefinedVars[13]);
                } else if (eq[j].toLowerCase().equals("emuheight2")) {
                    cur = Double.parseDouble(preDefinedVars[14]);
                } else if (eq[j].toLowerCase().equals("linedrawn")) {
                    cur = Double.parseDouble("1");
                } else {
                    cur = Double.parseDouble(eq[j]);
                }
                // The first three operands (eq[1] to eq[3]) become g1v, g2v and g3v.
                if (j == 1) {
                    g1v = cur;
                } else if (j == 2) {
                    g2v = cur;
                } else if (j == 3) {
                    g3v = cur;
                }
            }
            
            // An op not listed below adds no result, which shifts every later "@n" index by one.
            if (eq[0].equals("val")) {
                resultFormulas.add(String.valueOf(g1v));
                
            } else if (eq[0].equals("sum")) {
                // Example: "sum #0 0 10800" with adjust value 5400 gives 5400+0-10800 = "-5400.0".
                // val, sum, abs, min, max, if and sumangle keep fractions; the other ops round to
                // a whole number.
                resultFormulas.add(String.valueOf(g1v + g2v - g3v));
            } else if (eq[0].equals("prod")) {
                // Example: "prod @0 2 3" after the sum above gives round(-5400*2/3) = "-3600".
                resultFormulas.add(String.valueOf(Math.round(g1v * g2v / g3v)));
            } else if (eq[0].equals("cosatan2")) {
                resultFormulas.add(String.valueOf(Math.round(g1v * Math.cos(Math.atan2(g3v, g2v)))));
            } else if (eq[0].equals("sinatan2")) {
                resultFormulas.add(String.valueOf(Math.round(g1v * Math.sin(Math.atan2(g3v, g2v)))));
            } else if (eq[0].equals("mod")) {
                resultFormulas.add(String.valueOf(Math.round(Math.sqrt(Math.pow(g1v, 2) + Math.pow(g2v, 2) + Math.pow(g3v, 2)))));
            } else if (eq[0].equals("mid")) {
                resultFormulas.add(String.valueOf(Math.round((g1v + g2v) / 2)));
            } else if (eq[0].equals("abs")) {
                resultFormulas.add(String.valueOf(Math.abs(g1v)));
            } else if (eq[0].equals("min")) {
                resultFormulas.add(String.valueOf(Math.min(g1v, g2v)));
            } else if (eq[0].equals("max")) {
                resultFormulas.add(String.valueOf(Math.max(g1v, g2v)));
            } else if (eq[0].equals("if")) {
                // Picks the second operand when the first is strictly positive; zero and negatives
                // pick the third.
                if (g1v > 0) {
                    resultFormulas.add(String.valueOf(g2v));
                } else {
                    resultFormulas.add(String.valueOf(g3v));
                }
            } else if (eq[0].equals("atan2")) {
                // Angles are fixed-point degrees scaled by 65536. Here the result is scaled up,
                // while sin, cos and tan scale their angle operand down first.
                resultFormulas.add(String.valueOf(Math.round(Math.toDegrees(Math.atan2(g2v, g1v)) * Math.pow(2, 16))));
            } else if (eq[0].equals("sin")) {
                // Example: "sin 100 5898240" reads 5898240/65536 = 90 degrees and gives
                // 100*sin(90) = "100".
                resultFormulas.add(String.valueOf(Math.round(g1v * Math.sin(Math.toRadians(g2v / Math.pow(2, 16))))));
            } else if (eq[0].equals("cos")) {
                resultFormulas.add(String.valueOf(Math.round(g1v * Math.cos(Math.toRadians(g2v / Math.pow(2, 16))))));
            } else if (eq[0].equals("sqrt")) {
                resultFormulas.add(String.valueOf(Math.round(Math.sqrt(g1v))));
            } else if (eq[0].equals("sumangle")) {
                // Adds the second operand and subtracts the third, both taken as whole degrees and
                // converted to fixed point, to the first, which is already in fixed point.
                resultFormulas.add(String.valueOf(g1v + (g2v * Math.pow(2, 16)) - (g3v * Math.pow(2, 16))));
            } else if (eq[0].equals("ellipse")) {
                // Gives the y value on an ellipse of semi-axes g2v and g3v at x = g1v:
                // g3v*sqrt(1-(g1v/g2v)^2).
                resultFormulas.add(String.valueOf(Math.round(g3v * Math.sqrt(1 - Math.pow(g1v / g2v , 2)))));
            } else if (eq[0].equals("tan")) {
                resultFormulas.add(String.valueOf(Math.round(g1v * Math.tan(Math.toRadians((g2v / Math.pow(2, 16)))))));
            }
        }
        
        return resultFormulas;
    }

    public static String adjust(ArrayList<String> adj, String path) {
        // replace from the highest index down so that "@1" does not match inside "@10"
        int index = adj.size() - 1;
        String key = "@" + index;
        path = path.replaceAll(key, " " + adj.get(index));
        for (int i = adj.size() - 2; i >= 0; i--) {
            key = "@" + i;
            path = path.replaceAll(key, " " + adj.get(i));
        }

        return path;
    }

    /*
     *    Lays out the text box content within the shape bounds and keeps the resulting
     * text elements
     */
    public void processTextElements(RenderingContext renderingContext, Page page1) {
        // Returning early here, and at the empty-result check below, leaves any earlier
        // textElements in place.
        if (textBoxProperties.getTextBoxBlockContents() == null || textBoxProperties.getTextBoxBlockContents().size() == 0) {
            return;
        }
        if (renderingContext == null) {
            return;
        }
        Story story = new Story();
        story.setContent(textBoxProperties.getTextBoxBlockContents());
        // Passing false applies the parent transform, position, rotation, flip and origin offset
        // to the text box rectangle, but not the coordinate-size scale. It needs styleProperties
        // to be set.
        AffineTransform affineTransform = getCurrentTransform(styleProperties.getLeft(), styleProperties.getTop(), false);
        GeneralPath myPath = new GeneralPath(textBoxProperties.getTextBoxRect());
        myPath.transform(affineTransform);
        // The transformed rectangle's axis-aligned bounds become the layout area, so a rotated
        // text box lays out in its enclosing box. The cast holds because a GeneralPath returns
        // Rectangle2D.Float bounds.
        Rectangle2D.Float shapeBound = (Rectangle2D.Float) myPath.getBounds2D();
        //adjust textbox based on "autofit" property
        if (textBoxProperties.isTextBoxFitShapeToText()) {
            int align = -1;
            float maxLineWidth = LayoutUtils.getMaxLineWidth(story, renderingContext);
            for (int i = 0; i < story.getContent().size(); i++) {
                BlockContent blockContent = story.getContent().get(i);
                if (blockContent.getType() == BlockContent.TYPE_PARAGRAPH) {
                    ParagraphProperties props = ((Paragraph) blockContent.getContent()).getProps();
                    if (props != null) {
                        if (align == -1) {
                            align = props.getAlign();
                            if (align == 1) {
                                shapeBound.x = shapeBound.x + shapeBound.width / 2 - maxLineWidth / 2;
                            } else if (align == 2) {
                                shapeBound.x = shapeBound.x + shapeBound.width - maxLineWidth;
                            }
                            shapeBound.width = (float) Math.ceil(maxLineWidth);
                        } else {
                            // Later paragraphs take the first paragraph's alignment so that every
                            // line matches the shifted box. Paragraphs without properties are
                            // skipped.
                            props.setAlign(align);
                        }
                        //reset all indentation since possible width is computed... shouldn't be any indentation
                        props.setIndentationLeft(0);
                        props.setIndentationFirstLine(0);
                        props.setHanging(0);
                    }
                }
            }
        }
        // Without a page, a stand-alone page numbered -1 is built whose drawing surface is the
        // text box rectangle.
        if (page1 == null) {
            DrawingSurface d = new DrawingSurface(textBoxProperties.getTextBoxRect(), textBoxProperties.getTextBoxRect());
            page1 = new Page(-1, null, d);
        }
        StroyProcessor storyProcessor = new StroyProcessor(story, LayoutUtils.inflateRect(shapeBound, 0.0001f), page1.getDrawingSurface(), ParagraphProcessor.MODE_VML, page1.getNum(), page1.getDrawingSurface().getInnerRect().height, renderingContext);
        ProcessedStory processedStory = storyProcessor.process();
        if (processedStory.getProcessedBlockContents() == null || processedStory.getProcessedBlockContents().size() == 0) {
            return;
        }
        float textHeight = processedStory.getHeight();
        float LTX = processedStory.getStartX();
        float LTY = shapeBound.y;
        // Anchors other than middle and bottom keep the text at the top. Example: box height 100
        // and text height 40 give an offset of 30 for middle and 60 for bottom.
        if (textBoxProperties.getTextBoxVTextAnchor().equals("middle")) {
            LTY += (shapeBound.height - textHeight) / 2;
        } else if (textBoxProperties.getTextBoxVTextAnchor().equals("bottom")) {
            LTY += (shapeBound.height - textHeight);
        }
        // Only text elements are kept from the laid-out story; other elements are dropped, and the
        // stored list is replaced as a whole.
        ArrayList<Element> elements = processedStory.getStoryElements(LTY, LTX);
        ArrayList<TextElement> tempTextElements = new ArrayList<TextElement>();
        for (int i = 0; i < elements.size(); i++) {
            Element myElement = elements.get(i);
            if (myElement instanceof TextElement) {
                tempTextElements.add((TextElement) myElement);
            }
        }
        textElements = tempTextElements;
    }

    /**
     * Steps are concatenated in this order: parent, translate, rotate, flip, scale, origin. A
     * point therefore goes through them in reverse order. Example: with coordsize 21600 and style
     * width 100, x = 21600 minus the origin scales to 100, then is flipped, rotated about the box
     * center, moved to (left, top), and mapped by the parent transform.
     */
    public AffineTransform getCurrentTransform(float left, float top, boolean scale) {
        AffineTransform affineTransform = new AffineTransform(parentAT);
        // translate and adjust based on the left and top point top of the shape
        affineTransform.translate(left, top);
        // add shape rotation and flip
        if (styleProperties.getRotation() != 0) {
            affineTransform.rotate(Math.toRadians(styleProperties.getRotation()), styleProperties.getWidth() / 2f, styleProperties.getHeight() / 2f);
        }
        // The scale by -1 followed by the translate maps x to width - x, keeping the flipped shape
        // inside its box. A flip value containing both x and y mirrors both axes. getFlip must not
        // return null.
        if (styleProperties.getFlip().equals("x")) {
            affineTransform.scale(-1, 1);
            affineTransform.translate(-styleProperties.getWidth(), 0);
        } else if (styleProperties.getFlip().equals("y")) {
            affineTransform.scale(1, -1);
            affineTransform.translate(0, -styleProperties.getHeight());
        } else if (styleProperties.getFlip().indexOf("x") > -1 && styleProperties.getFlip().indexOf("y") > -1) {
            affineTransform.scale(-1, -1);
            affineTransform.translate(-styleProperties.getWidth(), -styleProperties.getHeight());
        }
        // add scale
        if (scale && (coordSizeWidth != 0 || coordSizeHeight != 0)) {
            affineTransform.scale(styleProperties.getWidth() / coordSizeWidth, styleProperties.getHeight() / coordSizeHeight);
        }
        // org left and top
        affineTransform.translate(-coordOrgLeft, -coordOrgTop);
        return affineTransform;
    }

    /**
     * Fills the built-in variable slots, evaluates the formulas against adjValues, substitutes the
     * results into path, and reparses path into commandList. With a null path the command list is
     * left as it was.
     */
    public void generateCommandList() {
        if (equations != null) {
            // width, height, xcenter, ycenter, xlimo, ylimo, hasstroke, hasfill, pixellinewidth, pixelwidth, pixelheight, emuwidth, emuheight, emuwidth2, emuheight2
            String[] preDefinedVars = new String[]{"1000","1000","0","0","0","0","0","0","1","1","1","1","1","1","1"};
            // Width and height come from the coordinate size only when both are positive, and the
            // center slots take the coordinate origin only when both are positive; otherwise the
            // defaults stay.
            if(coordSizeHeight>0 && coordSizeWidth>0){
                preDefinedVars[0] = coordSizeWidth + "";
                preDefinedVars[1] = coordSizeHeight + "";
            }
            if(coordOrgLeft>0 && coordOrgTop>0){
                preDefinedVars[2] = coordOrgLeft + "";
                preDefinedVars[3] = coordOrgTop + "";
            }
            // Example with coordsize 21600: pixelwidth 21600*1.33333 = 28799.928, emuwidth
            // 21600*12700 = 274320000, and emuwidth2 half of that, 137160000.
            preDefinedVars[9] = Double.parseDouble(preDefinedVars[0]) * 1.33333+"";
            preDefinedVars[10] = Double.parseDouble(preDefinedVars[1]) * 1.33333+"";
            preDefinedVars[11] = Double.parseDouble(preDefinedVars[0]) * 12700+"";
            preDefinedVars[12] = Double.parseDouble(preDefinedVars[1]) * 12700+"";
            preDefinedVars[13] = Double.parseDouble(preDefinedVars[0]) * 12700 / 2+"";
            preDefinedVars[14] = Double.parseDouble(preDefinedVars[1]) * 12700 / 2+"";
            // Formulas are evaluated and substituted only when at least one exists, so a path
            // without "@n" references is parsed unchanged.
            if (equations != null && equations.size() > 0) {
                ArrayList<String> results = evaluate(adjValues, equations, preDefinedVars);
                this.path = adjust(results,this.path);
            }
        }
        if(this.path!=null){
            this.commandList = parseShapePath(this.path);
        }
        
    }

    /**
     * Both arguments are ignored; the stored list is returned as is and may be null.
     */
    public ArrayList<TextElement> getTextElements(Point2D.Float point, boolean mustFind) {
        return textElements;
    }

    public void setTextElements(ArrayList<TextElement> tes) {
        textElements = tes;
    }

    /**
     * Stores the given object itself; getCurrentTransform copies it on each call, so later changes
     * to that object affect later transforms.
     */
    public void setParentTransform(AffineTransform affineTransform) {
        parentAT = affineTransform;
    }

    public TextBoxProperties getTextBoxProperties() {
        return textBoxProperties;
    }

    public void setTextBoxProperties(TextBoxProperties textBoxProperties) {
        this.textBoxProperties = textBoxProperties;
    }

    public float getCoordSizeHeight() {
        return coordSizeHeight;
    }

    public float getCoordOrgLeft() {
        return coordOrgLeft;
    }

    public float getCoordOrgTop() {
        return coordOrgTop;
    }

    public boolean isCoordPositions() {
        return coordPositions;
    }

    public void setCoordPositions(boolean coordPositions) {
        this.coordPositions = coordPositions;
    }

    public StyleProperties getStyleProperties() {
        return styleProperties;
    }

    /**
     * getCurrentTransform and processTextElements read this without a null check, so it must be
     * set before either runs.
     */
    public void setStyleProperties(StyleProperties styleProperties) {
        this.styleProperties = styleProperties;
    }

    public FillProperties getFillProperties() {
        return fillProperties;
    }

    public void setFillProperties(FillProperties fillProperties) {
        this.fillProperties = fillProperties;
    }

    public StrokeProperties getStrokeProperties() {
        return strokeProperties;
    }

    public void setStrokeProperties(StrokeProperties strokeProperties) {
        this.strokeProperties = strokeProperties;
    }

    /**
     * Returns the live list that getShapePaths walks.
     */
    public ArrayList<Command> getCommandList() {
        return commandList;
    }

    /**
     * The next generateCommandList call replaces this list whenever path is non-null.
     */
    public void setCommandList(ArrayList<Command> commandList) {
        this.commandList = commandList;
    }

    /**
     * Takes effect in getCurrentTransform at once, but reaches the width formula variable only at
     * the next generateCommandList call.
     */
    public void setCoordSizeWidth(float coordSizeWidth) {
        this.coordSizeWidth = coordSizeWidth;
    }

    public void setCoordSizeHeight(float coordSizeHeight) {
        this.coordSizeHeight = coordSizeHeight;
    }

    public void setCoordOrgLeft(float coordOrgLeft) {
        this.coordOrgLeft = coordOrgLeft;
    }

    public void setCoordOrgTop(float coordOrgTop) {
        this.coordOrgTop = coordOrgTop;
    }

    public String getShapeTypeId() {
        return shapeTypeId;
    }

    /**
     * Only stores the id; no shape type properties are looked up or copied again.
     */
    public void setShapeTypeId(String shapeTypeId) {
        this.shapeTypeId = shapeTypeId;
    }

    public String getPath() {
        return path;
    }

    /**
     * The command list is rebuilt from the new text only when generateCommandList runs.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Used by the next generateCommandList call; the list is stored without copying.
     */
    public void setEquations(ArrayList<String> equations) {
        this.equations = equations;
    }
}
