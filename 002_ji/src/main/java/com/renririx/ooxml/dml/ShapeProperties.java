/*
 * Collects the drawing properties of one DrawingML shape (outline, fill, transform and geometry)
 * by reading the children of a shape-properties XML element. It converts their EMU, angle and
 * percentage values into points, degrees and Java colors. A constructor first binds the context,
 * relationship manager and scheme color map; in a presentation it can also copy a template
 * instance, and inside a locked canvas in a document it takes the parent drawing's size. parse
 * then reads the outline, fill, transform and geometry in that order, and the geometry is built
 * from the position and size read just before it. Renderers read the results through the getters,
 * and setters let callers override them afterwards.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class ShapeProperties
{

    /**
     * Shape kind codes passed to the constructors and returned by getType; the values are not
     * contiguous.
     */
    public static final int TYPE_SHAPE = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_CONNECTION = 6;
    public static final int TYPE_BACKGROUND = 8;
    public static final int FILL_TYPE_SOLID = 1;
    public static final int FILL_TYPE_PICTURE = 2;
    public static final int FILL_TYPE_PATTERN = 3;
    public static final int FILL_TYPE_GRADIENT = 4;
    /**
     * Arrowhead codes produced by ParseArrowHead from the headEnd and tailEnd type attribute; an
     * unrecognized type yields -1, which lies outside this set.
     */
    public static final int ARROW_HEAD_NONE = 0;
    public static final int ARROW_HEAD_TRIANGLE = 1;
    public static final int ARROW_HEAD_STEALTH = 2;
    public static final int ARROW_HEAD_DIAMOND = 3;
    public static final int ARROW_HEAD_OVAL = 4;
    public static final int ARROW_HEAD_OPEN = 5;
    /**
     * Arrowhead size codes; ParseArrowHeadLength and ParseArrowHeadWidth fall back to the medium
     * value for any unknown string.
     */
    public static final int ARROW_HEAD_LENGTH_SMALL = 0;
    public static final int ARROW_HEAD_LENGTH_MEDIUM = 1;
    public static final int ARROW_HEAD_LENGTH_LARGE = 2;
    public static final int ARROW_HEAD_WIDTH_SMALL = 0;
    public static final int ARROW_HEAD_WIDTH_MEDIUM = 1;
    public static final int ARROW_HEAD_WIDTH_LARGE = 2;

    // Type of shape
    private int type;

    //Placeholder properties
    private long phIdx = 0;
    /**
     * Placeholder index and type stay at zero and empty until setPlaceholderProperty or the
     * setters assign them.
     */
    private String phType = "";

    /**
     * Line cap keyword as read from the outline cap attribute; parsePresetGeom(XmlElement)
     * overwrites it with flat whenever it builds a preset.
     */
    private String lineEndCap = "sq";

    /**
     * Supplies the document kind, theme manager and package reader used while parsing; being
     * final, every parse step sees the same context.
     */
    private final Context context;
    /**
     * Passed to BlipFill to resolve picture relationships; null until a constructor or setRm
     * supplies it.
     */
    private RelationshipManager rm = null;

    // Lines paramaters
    private String lineJoin = "round";
    /**
     * Keeps 1 unless parseLineJoin finds a miter join with a lim attribute, or a line style or
     * template copies another value.
     */
    private float miterLimit = (float)1.0;
    private int startArrow = ARROW_HEAD_NONE;
    private int endArrow = ARROW_HEAD_NONE;
    private int startArrowheadLength = ARROW_HEAD_LENGTH_MEDIUM;
    private int endArrowheadLength = ARROW_HEAD_LENGTH_MEDIUM;
    private int endArrowheadWidth = ARROW_HEAD_WIDTH_MEDIUM;
    private int startArrowheadWidth = ARROW_HEAD_WIDTH_MEDIUM;

    // outline parameters
    private boolean stroked = true;
    /**
     * Null until an outline solidFill, a line style or a template provides one; setOutlineStyle
     * can fall back to a theme color.
     */
    private Color strokeColor;
    /**
     * Alternating dash and gap lengths in points, as built by parseLineDash; null when no dash
     * element was recognized.
     */
    private float[] dashPattern;

    // Shape location
    private float left;
    private float top;
    private float width;
    private float height;

    // Text body location
    private float txtLeft;
    private float txtTop;
    private float txtWidth;
    private float txtHeight;

    // Shape child location
    private float chLeft;
    private float chTop;
    private float chWidth;
    private float chHeight;

    /**
     * Rotation in whole degrees, derived from rot in 60000ths of a degree; textRotation is set
     * only through its setter.
     */
    private int rotation;
    private int textRotation;
    private boolean flipHorz;
    private boolean flipVert;
    private String presetGeom = "";
    private CustomGeometry shapeGeometry = null;
    /**
     * Line width in points; parseLineDash multiplies by it, so it must be set before dashes are
     * parsed.
     */
    private float lineWidth = 0;
    /**
     * Maps scheme color names found in the XML to theme color names; it comes from the current
     * slide in a presentation or is built by the three-argument constructor in a document.
     */
    private HashMap clrMap = null;

    /**
     * Null until parse finds a fill element, setFillStyle is called or a template fill is copied.
     */
    private FillStyle fillStyle = null;

    /**
     * Scale factors default to 1 and change only through their setters; parsing never touches
     * them.
     */
    private float xScaleFactor = (float)1.00;
    private float yScaleFactor = (float)1.00;

    /**
     * Creates a new instance of ShapeProperties
     */
    public ShapeProperties(Context context, int type, ShapeProperties props)
    {
        // Binds context and type first; with a null context nothing else is set up, and every
        // other field keeps its default.
        this.context = context;
        this.type = type;

        if(context == null)
            return;

        // 1 = presentation context, 2 = document context
        if(context.getType() == Context.TYPE_PML)
        {
            // A presentation shape takes its relationships and color map from the slide being
            // processed; without a current slide both stay null.
            SlideTemplate currentSlide = ((PmlContext)context).getCurrentSlide();
            if(currentSlide != null)
            {
                rm = currentSlide.getRelationshipManager();
                clrMap = currentSlide.getColorMap();
            }
        }
        else if(context.getType() == Context.TYPE_WML)
        {
            // A document has no slide color map, so a fixed mapping is built: background names map
            // to light theme colors (bg1 to lt1), text names to dark ones (tx1 to dk1), and the
            // rest map to themselves.
            rm = ((WmlContext)context).getRelationshipManager();
            clrMap = new HashMap();

            clrMap.put("accent1","accent1");
            clrMap.put("accent2","accent2");
            clrMap.put("accent3","accent3");
            clrMap.put("accent4","accent4");
            clrMap.put("accent5","accent5");
            clrMap.put("accent6","accent6");
            clrMap.put("bg1","lt1");
            clrMap.put("bg2","lt2");
            clrMap.put("folHlink","folHlink");
            clrMap.put("hlink","hlink");
            clrMap.put("tx1","dk1");
            clrMap.put("tx2","dk2");
        }

        // Only in a presentation does props act as a template: its size, outline, fill, position,
        // rotation and flips are copied, so a later parse overrides just what the XML repeats.
        if(context.getType() == Context.TYPE_PML && props != null)
        {
            width = props.getWidth();
            height = props.getHeight();
            lineEndCap = props.lineEndCap;

            // The template's fill is cloned rather than shared between the two instances.
            if(props.getFillStyle() != null)
                fillStyle = (FillStyle)props.getFillStyle().clone();

            lineJoin = props.getLineJoin();
            miterLimit = props.getMilterLimit();
            stroked = props.isStroked();
            // The stroke color and dash array are taken by reference from props, so both instances
            // hold the same array object.
            strokeColor = props.getStrokeColor();
            dashPattern = props.getDashPattern();
            lineWidth = props.getLineWidth();
            presetGeom = props.getPresetGeometry();

            left = props.getLeft();
            top = props.getTop();
            rotation = props.getRotation();
            flipHorz = props.isFlipHorz();
            flipVert = props.isFlipVert();
            presetGeom = props.getPresetGeometry();

        }
        else if(context.getType() == Context.TYPE_WML && ((WmlContext)context).isInLockecdCanvas())
        {
            // Inside a locked canvas the size comes from the parent drawing, and
            // parseShapeTransform then skips ext so this size is kept.
            width = ((WmlContext)context).getParentDrawinProps().getWidth();
            height = ((WmlContext)context).getParentDrawinProps().getHeight();
        }
    }

    public ShapeProperties(Context context, int type)
    {
        // Unlike the three-argument form, this requires a non-null context and, in a presentation,
        // a current slide; in a document it builds no color map, so scheme names are used
        // unmapped.
        this.type = type;
        this.context = context;

        if(context.getType() == Context.TYPE_PML)
        {
            SlideTemplate currentSlide = ((PmlContext)context).getCurrentSlide();
            rm = currentSlide.getRelationshipManager();
            clrMap = currentSlide.getColorMap();
        }

        lineEndCap = "sq";
    }

    public ShapeProperties(PmlContext context, RelationshipManager rm)
    {
        // Used when the caller already holds a relationship manager; no color map is set, so
        // scheme color names resolve unmapped.
        this.context = context;
        this.rm = rm;
    }

    public void setOutlineStyle(LineStyle lineProps)
    {
        // Copies outline settings from a line style definition; arrowheads are not part of it and
        // keep their current values.
        lineEndCap = lineProps.getLineEndCap();
        lineJoin = lineProps.getLineJoin();
        miterLimit = lineProps.getMilterLimit();
        stroked = lineProps.isStroked();
        strokeColor = lineProps.getStrokeColor();

        // Without an explicit stroke color, the line style's scheme color name is looked up in the
        // theme; phClr leaves the stroke color null.
        if(strokeColor == null)
        {
            String key = lineProps.getSchemeColor();
            if(key.compareToIgnoreCase("phClr") != 0)
                strokeColor = context.getThemeManager().getColor(key);
        }

        dashPattern = lineProps.getDashPattern();
        lineWidth = lineProps.getLineWidth();
    }

    public void setFillStyle(FillStyle style)
    {
        // Stores a clone rather than the caller's object.
        fillStyle = (FillStyle)style.clone();
    }

    public FillStyle getFillStyle()
    {
        return fillStyle;
    }

    public boolean parse(XmlElement parentElem)
    {
        // Returns false only for a null element; otherwise it reads whichever children are present
        // and returns true.
        if(parentElem == null)
            return false;

        XmlElement element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
        if(element != null)
            parseOutline(element);

        // Fill choices are exclusive and checked in the order noFill, solidFill, blipFill,
        // gradFill; when none is present the current fill, possibly copied from a template, is
        // kept.
        if (parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "noFill") != null)
        {
            fillStyle = new FillStyle(FillStyle.FILL_TYPE_NONE);
            fillStyle.setFilled(false);
        }
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill")) != null)
            fillStyle = new SolidFill(element, context.getThemeManager(), clrMap);
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "blipFill")) != null)
            fillStyle = new BlipFill(element, rm, context.getPackageReader());
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "gradFill")) != null)
            fillStyle = new GradientFill(element, context.getThemeManager(), clrMap);

        //rotate and flip paramaters
        element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "xfrm");
        // The transform must be read before the geometry, because the geometry bounds come from
        // left, top, width and height.
        if(element != null)
            parseShapeTransform(element);

        // With neither prstGeom nor custGeom the shape gets the rect preset, so the geometry is
        // replaced on every parse where that preset is known.
        if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "prstGeom")) != null)
            parsePresetGeom(element);
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "custGeom")) != null)
            parseCustomGeom(element);
        else
            parsePresetGeom("rect");

        return true;
    }

    //Parse the Line properties
    public boolean parseOutline(XmlElement element)
    {
        String strValue = "";
        int intValue = 0;

        // Returns false for null. Attributes absent here leave earlier values in place, but the
        // join and dash are always replaced: without a join child the join becomes round, and
        // without a dash child the pattern becomes null.
        if(element == null)
            return false;

        //end cap style
        if (element.hasAttribute(null, "cap"))
        {
            strValue = element.getAttribute(null, "cap", false);
            lineEndCap = strValue;
        }
        //line width
        if (element.hasAttribute(null, "w"))
        {
            // Width is given in EMUs: w=25400 becomes 2.0 points.
            intValue = element.getIntAttribute(null, "w", 0);
            lineWidth = (float)intValue;
            lineWidth /= 12700;
        }

        // noFill turns the stroke off; solidFill sets only the color and leaves stroked as it was,
        // and other fill kinds change neither.
        if (element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "noFill") != null)
            stroked = false;
        else
        {
            XmlElement outlineFill;
            if ((outlineFill = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill")) != null)
            {
                SolidFill solidFill = new SolidFill(outlineFill, context.getThemeManager(), clrMap);
                strokeColor = solidFill.getFillColor();
            }
        }
        //join style
        lineJoin = parseLineJoin(element);
        //lined dash pattern
        dashPattern = parseLineDash(element);
        //arrow head parameters
        XmlElement arrowHead = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "headEnd");
        // headEnd sets the start arrow fields and tailEnd the end ones; attributes missing from
        // either keep their previous values.
        if(arrowHead != null)
            parseLineEnd(arrowHead, true);

        XmlElement arrowTail = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tailEnd");
        if(arrowTail != null)
            parseLineEnd(arrowTail, false);

        return true;
    }

    //Parses the style of the joint between two connecting markers
    public String parseLineJoin(XmlElement element)
    {
        // Returns null for null; bevel is checked first, then miter, and any other case, including
        // no join child at all, gives round.
        if(element == null)
            return null;

        XmlElement outlineJoin = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "bevel");

        if(outlineJoin != null)
            return "bevel";

        outlineJoin = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "miter");
        if(outlineJoin != null)
        {
            // As a side effect, a miter lim in thousandths of a percent updates miterLimit:
            // lim=800000 gives 8.
            if (outlineJoin.hasAttribute(null, "lim"))
            {
                int intValue = outlineJoin.getIntAttribute(null, "lim", 0);
                miterLimit = intValue/100000;
            }
            return "miter";
        }

        return "round";
    }

    //Parse the dash pattern of the line
    public float[] parseLineDash(XmlElement element)
    {
        float[] pattern = null;
        XmlElement[] parts = null;

        if(element == null)
            return null;

        // A custom dash takes precedence over a preset one.
        XmlElement outlineDash = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "custDash");

        if(outlineDash != null)
        {
            parts = outlineDash.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "ds");
            // If getDirectChildren gives null, the prstDash sibling is tried next.
            if(parts != null)
            {
                // each "ds" element yields a dash/space pair
                pattern = new float[parts.length*2];
                // Each ds fills two slots, so two ds elements give four entries. d and sp are
                // percentages of the line width in thousandths of a percent: d=300000 on a 2-point
                // line gives 6 points.
                for(int i = 0; i < pattern.length; i+=2)
                {
                    pattern[i] = parts[i / 2].getIntAttribute(null, "d", 0)/(float)100000.0*lineWidth;
                    pattern[i + 1] = parts[i / 2].getIntAttribute(null, "sp", 0)/(float)100000.0*lineWidth;
                }
                return pattern;
            }
        }

        // Preset names map to multiples of lineWidth, for example dash on a 2-point line gives
        // {10, 6}; sysDashDot and sysDashDotDot use fixed numbers instead, and solid or any other
        // unlisted name leaves the result null.
        outlineDash = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "prstDash");
        if(outlineDash != null && outlineDash.hasAttribute(null, "val") == true)
        {
            String strValue = outlineDash.getAttribute(null, "val", false);
            if(strValue.equals("dash"))
                pattern = new float[]{5*lineWidth,3*lineWidth};
            else if(strValue.equals("dashDot"))
                pattern = new float[]{5*lineWidth,3*lineWidth, lineWidth, 3*lineWidth};
            else if(strValue.equals("dot"))
                pattern = new float[]{lineWidth, lineWidth*2};
            else if(strValue.equals("lgDash"))
                pattern = new float[]{10*lineWidth, 3*lineWidth};
            else if(strValue.equals("lgDashDot"))
                pattern = new float[]{10*lineWidth, 3*lineWidth, lineWidth, 3*lineWidth};
            else if(strValue.equals("lgDashDotDot"))
                pattern = new float[]{10*lineWidth, 3*lineWidth, lineWidth, 3*lineWidth, lineWidth, 3*lineWidth};
            else if(strValue.equals("sysDash"))
                pattern = new float[]{3*lineWidth, lineWidth};
            else if(strValue.equals("sysDashDot"))
                pattern = new float[]{8, 3, 5, 3};
            else if(strValue.equals("sysDashDotDot"))
                pattern = new float[]{8, 3, 5, 3, 5, 3};
            else if(strValue.equals("sysDot"))
                pattern = new float[]{lineWidth, lineWidth};
        }

        return pattern;
    }

    //Parse line end (arrow head) parameters
    private void parseLineEnd(XmlElement element, boolean start)
    {
        String strValue = "";

        // start selects the head-end fields, otherwise the tail-end ones; each attribute is
        // applied only when present.
        if (element.hasAttribute(null, "type"))
        {
            strValue = element.getAttribute(null, "type", false);
            if(start)
                startArrow = ParseArrowHead(strValue);
            else
                endArrow = ParseArrowHead(strValue);
        }
        if (element.hasAttribute(null, "len"))
        {
            strValue = element.getAttribute(null, "len", false);

            if(start)
                startArrowheadLength = ParseArrowHeadLength(strValue);
            else
                endArrowheadLength = ParseArrowHeadLength(strValue);
        }
        if (element.hasAttribute(null, "w"))
        {
            strValue = element.getAttribute(null, "w", false);

            if(start)
                startArrowheadWidth = ParseArrowHeadWidth(strValue);
            else
                endArrowheadWidth = ParseArrowHeadWidth(strValue);
        }
    }

    /**
     * Any value other than sm, med or lg maps to medium.
     */
    private int ParseArrowHeadWidth(String strValue)
    {
        if(strValue.equals("sm"))
            return ARROW_HEAD_WIDTH_SMALL;
        else if(strValue.equals("med"))
            return ARROW_HEAD_WIDTH_MEDIUM;
        else if(strValue.equals("lg"))
            return ARROW_HEAD_WIDTH_LARGE;
        else
            return ARROW_HEAD_WIDTH_MEDIUM;
    }

    /**
     * Any value other than sm, med or lg maps to medium.
     */
    private int ParseArrowHeadLength(String strValue)
    {
        if(strValue.equals("sm"))
            return ARROW_HEAD_LENGTH_SMALL;
        else if(strValue.equals("med"))
            return ARROW_HEAD_LENGTH_MEDIUM;
        else if(strValue.equals("lg"))
            return ARROW_HEAD_LENGTH_LARGE;
        else
            return ARROW_HEAD_LENGTH_MEDIUM;
    }


    private int ParseArrowHead(String strValue)
    {
        // Maps the line end type to an ARROW_HEAD code; arrow maps to ARROW_HEAD_OPEN, and an
        // unrecognized name returns -1, which parseLineEnd stores as it is.
        if(strValue.equals("none"))
            return ARROW_HEAD_NONE;
        else if(strValue.equals("triangle"))
            return ARROW_HEAD_TRIANGLE;
        else if(strValue.equals("stealth"))
            return ARROW_HEAD_STEALTH;
        else if(strValue.equals("diamond"))
            return ARROW_HEAD_DIAMOND;
        else if(strValue.equals("oval"))
            return ARROW_HEAD_OVAL;
        else if(strValue.equals("arrow"))
            return ARROW_HEAD_OPEN;
        else
            return -1;
    }

    public Color parseSolidColor(XmlElement parentElem)
    {
        Color color = null;
        String str = "";
        int red = 0, green = 0, blue = 0, alpha = 0;
        int intValue = 0;

        XmlElement element;
        XmlElement modifier;

        // Only the first color child found among prstClr, schemeClr, scrgbClr and srgbClr, in that
        // order, is used; element is left pointing at it so its modifiers can be read below.
        if((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "prstClr")) != null)
        {
            if(element.hasAttribute(null, "val"))
            {
                str = element.getAttribute(null, "val", false);
                color = ColorManager.convertFromString(str);
            }
        }
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "schemeClr")) != null)
        {
            if(element.hasAttribute(null, "val"))
            {
                str = element.getAttribute(null, "val", false);

                // The scheme name is first translated through the color map, for example bg1 to
                // lt1 in a document, then looked up in the theme; a theme that lacks it gives
                // black.
                if(clrMap != null && clrMap.containsKey(str))
                    str = (String)clrMap.get(str);

                // Without a context the scheme color stays null, and the components below then
                // start at zero.
                if(context != null)
                {
                    color = context.getThemeManager().getColor(str);
                    if(color == null)
                        color = new Color(0, 0, 0);
                }
            }
        }
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "scrgbClr")) != null)
        {
            // scRGB components are in thousandths of a percent: r=50000 gives 50000*255/100000 =
            // 127.
            if(element.hasAttribute(null, "r"))
            {
                intValue = element.getIntAttribute(null, "r", 0);
                red = intValue;
            }
            if(element.hasAttribute(null, "g"))
            {
                intValue = element.getIntAttribute(null, "g", 0);
                green = intValue;
            }
            if(element.hasAttribute(null, "b"))
            {
                intValue = element.getIntAttribute(null, "b", 0);
                blue = intValue;
            }
            red = red*255/100000;
            green = green*255/100000;
            blue = blue*255/100000;

            color = new Color(red, green, blue);
        }
        else if ((element = parentElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr")) != null)
        {
            if(element.hasAttribute(null, "val"))
            {
                str = element.getAttribute(null, "val", false);
                color = ColorManager.convertFromString(str);
            }
        }
        else
            return new Color(255, 255, 255);

        // Reached only when a color child was found; with none, the method has already returned
        // opaque white without modifiers. A null base color starts every component, alpha
        // included, at zero. The red, green, blue and alpha modifiers then replace a component
        // outright, scaled to 0-255: alpha val=50000 gives 127.
        red = 0;
        green = 0;
        blue = 0;
        alpha = 0;
        if(color != null)
        {
            red = color.getRed();
            green = color.getGreen();
            blue = color.getBlue();
            alpha = color.getAlpha();
        }

        // color transforms are children of the color element
        if ((modifier = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "red")) != null)
            red = modifier.getIntAttribute(null, "val", 0)*255/100000;

        if ((modifier = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "green")) != null)
            green = modifier.getIntAttribute(null, "val", 0)*255/100000;

        if ((modifier = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "blue")) != null)
            blue = modifier.getIntAttribute(null, "val", 0)*255/100000;

        if ((modifier = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "alpha")) != null)
            alpha = modifier.getIntAttribute(null, "val", 0)*255/100000;

        // The color is rebuilt here so that shade and tint start from the replaced components.
        color = new Color(red, green, blue, alpha);

        // shade scales each component toward black: val=50000 turns red 200 into 100, and alpha is
        // kept.
        if ((modifier = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "shade")) != null)
        {
            float factor = modifier.getFloatAttribute(null, "val", (float)0.0)/(float)100000.0;
            color = new Color((int)(factor*red), (int)(factor*green), (int)(factor*blue), alpha);
        }

        // tint blends toward white: val=50000 with red 100 gives 255*0.5 + 0.5*100 = 177. Both use
        // the unshaded components, so when shade and tint are both present the tinted color
        // replaces the shaded one.
        if ((modifier = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tint")) != null)
        {
            float factor = modifier.getFloatAttribute(null, "val", (float)0.0)/(float)100000.0;
            color = new Color((int)(255*(1 - factor) + factor*red), (int)(255*(1 - factor) + factor*green), (int)(255*(1 - factor) + factor*blue), alpha);
        }

        return color;
    }



    public boolean parseShapeTransform(XmlElement element)
    {
        float floatValue = 0;
        int intValue = 0;

        // Returns false for null; otherwise it reads whatever is present and returns true.
        if(element == null)
            return false;

        // Flips and rotation overwrite only when their attributes are present, so template values
        // survive.
        if(element.hasAttribute(null, "flipH"))
            flipHorz = element.getBooleanAttribute(null, "flipH", false);

        if(element.hasAttribute(null, "flipV"))
            flipVert = element.getBooleanAttribute(null, "flipV", false);

        if(element.hasAttribute(null, "rot"))
        {
            // rot is in 60000ths of a degree and the int division truncates: rot=5400000 gives 90,
            // rot=90000 gives 1.
            intValue = element.getIntAttribute(null, "rot", 0);
            rotation = intValue;
            rotation /= 60000;
        }

        XmlElement childNode = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "off");
        // off is read in every context, converting EMUs to points: x=914400 gives 72.
        if(childNode != null)
        {
            if(childNode.hasAttribute(null, "x"))
            {
                floatValue = childNode.getFloatAttribute(null, "x", 0);
                left = floatValue;
                left /= 12700;
            }
            if(childNode.hasAttribute(null, "y"))
            {
                floatValue = childNode.getFloatAttribute(null, "y", 0);
                top = floatValue;
                top /= 12700;
            }
        }

        // ext and chExt are read in a presentation, and in a document only outside a locked
        // canvas, where the constructor has already taken the size from the parent drawing.
        if(context.getType() == Context.TYPE_PML)
        {
            childNode = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "ext");
            if(childNode != null)
            {
                if(childNode.hasAttribute(null, "cx"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cx", 0);
                    width = floatValue;
                    width /= 12700;
                }
                if(childNode.hasAttribute(null, "cy"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cy", 0);
                    height = floatValue;
                    height /= 12700;
                }
            }
            childNode = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "chExt");
            if(childNode != null)
            {
                if(childNode.hasAttribute(null, "cx"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cx", 0);
                    chWidth = floatValue;
                    chWidth /= 12700;
                }
                if(childNode.hasAttribute(null, "cy"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cy", 0);
                    chHeight = floatValue;
                    chHeight /= 12700;
                }
            }
        }
        else if(context.getType() == Context.TYPE_WML && !((WmlContext)context).isInLockecdCanvas())
        {
            childNode = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "ext");
            if(childNode != null)
            {
                if(childNode.hasAttribute(null, "cx"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cx", 0);
                    width = floatValue;
                    width /= 12700;
                }
                if(childNode.hasAttribute(null, "cy"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cy", 0);
                    height = floatValue;
                    height /= 12700;
                }
            }
            childNode = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "chExt");
            if(childNode != null)
            {
                if(childNode.hasAttribute(null, "cx"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cx", 0);
                    chWidth = floatValue;
                    chWidth /= 12700;
                }
                if(childNode.hasAttribute(null, "cy"))
                {
                    floatValue = childNode.getFloatAttribute(null, "cy", 0);
                    chHeight = floatValue;
                    chHeight /= 12700;
                }
            }
        }

        // chOff is read in every context, even where chExt is skipped.
        childNode = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "chOff");
        if(childNode != null)
        {
            if(childNode.hasAttribute(null, "x"))
            {
                floatValue = childNode.getFloatAttribute(null, "x", 0);
                chLeft = floatValue;
                chLeft /= 12700;
            }
            if(childNode.hasAttribute(null, "y"))
            {
                floatValue = childNode.getFloatAttribute(null, "y", 0);
                chTop = floatValue;
                chTop /= 12700;
            }
        }

        return true;
    }

    public boolean parsePresetGeom(XmlElement element)
    {
        XmlElement avlstElem = null;
        XmlElement custElem;

        // Without a prst attribute, or when PresetShapesManager returns no element, this returns
        // false and keeps the previous geometry; presetGeom is assigned even if the lookup fails.
        if(element.hasAttribute(null, "prst"))
        {
            presetGeom = element.getAttribute(null, "prst", true);
            custElem = PresetShapesManager.getPresetShape(presetGeom);
            if(custElem == null)
                return false;

            // The optional avLst child holds the preset's adjust values; when absent, null is
            // passed on.
            avlstElem = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "avLst");
            // Locking the returned element stops threads that receive the same element object from
            // building geometry from it at the same time.
            synchronized(custElem)
            {
                // Bounds go back to EMUs by multiplying the points by 12700, so position and size
                // must be set before this call.
                shapeGeometry = new CustomGeometry(custElem, new Rectangle2D.Float(left*12700.0f,
                                                                                    top*12700.0f,
                                                                                    width*12700.0f,
                                                                                    height*12700.0f),
                                                                                    avlstElem);
            }
            // A parsed preset always sets the cap to flat, replacing any cap that parse read from
            // the outline just before.
            lineEndCap = "flat";
        }
        else
            return false;

        return true;
    }

    public boolean parsePresetGeom(String name)
    {
        XmlElement custElem;

        // Builds a preset by name with no adjust values from the current bounds. Unlike the
        // element form, it leaves presetGeom and lineEndCap unchanged, and it returns false for an
        // unknown name.
        custElem = PresetShapesManager.getPresetShape(name);
        if(custElem == null)
            return false;
        synchronized(custElem)
        {
            shapeGeometry = new CustomGeometry(custElem, new Rectangle2D.Float(left*12700.0f,
                                                                               top*12700.0f,
                                                                               width*12700.0f,
                                                                               height*12700.0f),
                                                                                null);
        }
        return true;
    }

    public boolean parseCustomGeom(XmlElement element)
    {
        // Builds the geometry straight from the custGeom element with the current bounds in EMUs;
        // it always returns true and leaves presetGeom unchanged.
        shapeGeometry = new CustomGeometry(element, new Rectangle2D.Float(left*12700.0f,
                                                                               top*12700.0f,
                                                                               width*12700.0f,
                                                                               height*12700.0f),
                                                                                null);
        return true;
    }

    public void setPlaceholderProperty(long phIdx, String phType)
    {
        this.phIdx = phIdx;
        this.phType = phType;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public XmlElement getTextBody()
    {
        // Always returns null; this class holds no text body.
        return null;
    }

    public long getPhIdx()
    {
        return phIdx;
    }

    public void setPhIdx(long idx)
    {
        this.phIdx = idx;
    }

    public String getPhType()
    {
        return phType;
    }

    public void setPhType(String type)
    {
        this.phType = type;
    }

    public String getLineEndCap()
    {
        return lineEndCap;
    }

    public void setLineEndCap(String cap)
    {
        this.lineEndCap = cap;
    }

    public float getTop()
    {
        return top;
    }

    public void setTop(float top)
    {
        this.top = top;
    }

    public float getLeft()
    {
        return left;
    }

    public void setLeft(float left)
    {
        this.left = left;
    }

    public float getWidth()
    {
        return width;
    }

    public void setWidth(float width)
    {
        this.width = width;
    }

    public float getHeight()
    {
        return height;
    }

    public void setHeight(float height)
    {
        this.height = height;
    }

    public float getChildLeft()
    {
        // Child offset and extent in points, zero unless the transform had chOff or chExt.
        return chLeft;
    }

    public float getChildTop()
    {
        return chTop;
    }

    public float getChildWidth()
    {
        return chWidth;
    }

    public float getChildHeight()
    {
        return chHeight;
    }

    public Color getStrokeColor()
    {
        return strokeColor;
    }

    public void setStrokeColor(Color color)
    {
        this.strokeColor = color;
    }

    public float getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    public String getLineJoin()
    {
        return lineJoin;
    }

    public void setLineJoin(String lineJoin)
    {
        this.lineJoin = lineJoin;
    }

    public float getMilterLimit()
    {
        return miterLimit;
    }

    public void setMiterLimit(float miterLimit)
    {
        this.miterLimit = miterLimit;
    }

    public float[] getDashPattern()
    {
        // Returns the stored array itself, so changes the caller makes to it affect this shape.
        return dashPattern;
    }

    public void setDashPattern(float[] pattern)
    {
        this.dashPattern = pattern;
    }

    public boolean isStroked()
    {
        return stroked;
    }

    public void setStroked(boolean stroked)
    {
        this.stroked = stroked;
    }

    public String getPresetGeometry()
    {
        return presetGeom;
    }

    public void setPresetGeometry(String presetGeom)
    {
        // The geometry is rebuilt from the current left, top, width and height, so set those
        // first; later size changes do not resize shapeGeometry.
        this.presetGeom = presetGeom;
        parsePresetGeom(this.presetGeom);
    }

    public int getRotation()
    {
        // Whole degrees, truncated from the rot attribute or taken from a template or the setter.
        return rotation;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    public boolean isFlipHorz()
    {
        return flipHorz;
    }
    public void setFlipHorz(boolean flipHorz)
    {
        this.flipHorz = flipHorz;
    }

    public boolean isFlipVert()
    {
        return flipVert;
    }

    public void setFlipVert(boolean flipVert)
    {
        this.flipVert = flipVert;
    }

    public int getStartArrow()
    {
        // One of the ARROW_HEAD codes, or -1 for an unrecognized type; the length and width
        // getters return ARROW_HEAD_LENGTH or ARROW_HEAD_WIDTH codes.
        return startArrow;
    }

    public int getStartArrowLength()
    {
        return startArrowheadLength;
    }

    public int getStartArrowWidth()
    {
        return startArrowheadWidth;
    }

    public int getEndArrow()
    {
        return endArrow;
    }

    public int getEndArrowLength()
    {
        return endArrowheadLength;
    }

    public int getEndArrowWidth()
    {
        return endArrowheadWidth;
    }

    public CustomGeometry getShapeGeometry()
    {
        return shapeGeometry;
    }

    public void setShapeGeometry(CustomGeometry geom)
    {
        // Replaces the geometry without touching presetGeom, so the two may then describe
        // different shapes.
        this.shapeGeometry = geom;
    }

    public float getxScaleFactor()
    {
        return xScaleFactor;
    }

    public void setxScaleFactor(float xScaleFactor)
    {
        this.xScaleFactor = xScaleFactor;
    }

    public float getyScaleFactor()
    {
        return yScaleFactor;
    }

    public void setyScaleFactor(float yScaleFactor)
    {
        this.yScaleFactor = yScaleFactor;
    }

    public int getTextRotation()
    {
        return textRotation;
    }

    public void setTextRotation(int textRotation)
    {
        this.textRotation = textRotation;
    }

    public float getTxtLeft()
    {
        return txtLeft;
    }

    public void setTxtLeft(float txtLeft)
    {
        this.txtLeft = txtLeft;
    }

    public float getTxtTop()
    {
        return txtTop;
    }

    public void setTxtTop(float txtTop)
    {
        this.txtTop = txtTop;
    }

    public float getTxtWidth()
    {
        return txtWidth;
    }

    public void setTxtWidth(float txtWidth)
    {
        this.txtWidth = txtWidth;
    }

    public float getTxtHeight()
    {
        return txtHeight;
    }

    public void setTxtHeight(float txtHeight)
    {
        this.txtHeight = txtHeight;
    }

    public void setRm(RelationshipManager rm)
    {
        // Replaces the manager that parse later passes to BlipFill; geometry and fills already
        // built keep what they used.
        this.rm = rm;
    }
}
