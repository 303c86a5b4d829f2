/*
 * Holds the colours and line, fill and font styling for one diagram style label. parseColors reads
 * a colour-transform entry into fill and line colour lists, each with a repeat, cycle or span
 * method. Scheme colour names are first remapped through the current slide's colour map, which
 * happens only in a presentation context, and then looked up in the theme. parse reads a style
 * entry through parseStyle: the font reference, the line reference copied from the theme's line
 * style, and the fill reference taken from the theme's fill styles, where child colour elements
 * override the theme colour. parseSolidColor uses the context and colorMap stored by an earlier
 * parse call.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.LineStyle;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Represents the colors list of the styleLbl elements in a color transform definition, or represents
 * the 3-d style definition of a style definition element
 */
public class StyleLabel
{
	//attribute of the colors list
	public static final int METHOD_REPEAT = 1;
	/**
	 * Values for fillColorMethod and lineColorMethod, taken from the list's meth attribute.
	 */
	public static final int METHOD_CYCLE = 2;
	public static final int METHOD_SPAN = 3;
	
	/**
	 * Read from the name attribute by both parseColors and parse.
	 */
	String name;
	Context context = null;
	/**
	 * Set only by parseStyle, and null outside a presentation context; parseSolidColor uses it to
	 * remap scheme colour names.
	 */
	HashMap<String,String> colorMap = null;
	ThemeManager themeManager;
	//attributes of the fillcolors
	ArrayList<Color> fillColorsList = new ArrayList<Color>();
	/**
	 * Stays -1 when the fill list is absent or has no meth attribute.
	 */
	int fillColorMethod = -1;
	//attributes of the line colors
	ArrayList<Color> lineColorsList = new ArrayList<Color>();
	int lineColorMethod = -1;
	
	//attributes of the fontref
	String fontName = null;
	Color fontColor = null;

	//attributes of the lnRef
	private String lineEndCap = "sq";//butt or square or round
	private String lineJoin = "round";//miter or round or bevel
	/**
	 * These defaults hold unless parseStyle finds a theme line style, which replaces every one of
	 * them.
	 */
	private float miterLimit = 1.0f;
	//determines whether to stroke or not
	private boolean stroked = true;
	//the color used if stroke is specified
	private Color strokeColor;
	//the dash pattern
	private float[] dashPattern;
	//the line width, 0 indicates hairline
	private float lineWidth = 0.0f;

	//attributes of the fillRef
	private FillStyle fillStyle = null;
	
	

	//parse the color list
	public void parseColors(XmlElement colorElem,Context context)
	{
		// Stays null unless the context is a presentation context, and in that case scheme names
		// are used without remapping.
		HashMap<String, String> map = null;
		themeManager = context.getThemeManager();
		this.context = context;
	
		// Only a presentation context carries a current slide, so the cast is made after the type
		// check.
		if (context.getType() == Context.TYPE_PML)
		{
			PmlContext pmlContext = (PmlContext)context;
			map = pmlContext.getCurrentSlide().getColorMap();
		}//if
		
		// Reading the name attribute is not optional, because the third argument is true.
		name = colorElem.getAttribute(null,"name",true);
		//first fillColorsList list
		XmlElement fillColorsListElem = colorElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","fillClrLst");
		
		// When there is no fillClrLst, fillColorsList stays empty and fillColorMethod stays -1.
		if (fillColorsListElem != null)
		{
			String method = fillColorsListElem.getAttribute(null,"meth",true);
		
			if (method != null)
			{
				// Any meth value other than repeat or cycle counts as span for fills, whereas the
				// line list below leaves unknown values at -1.
				if (method.equals("repeat"))
					fillColorMethod = StyleLabel.METHOD_REPEAT;
				else if (method.equals("cycle"))
					fillColorMethod = StyleLabel.METHOD_CYCLE;
				else if (method.equals("span"))
					fillColorMethod = StyleLabel.METHOD_SPAN;
				else
					fillColorMethod = StyleLabel.METHOD_SPAN;
			}
			
			// get all schemeClr elems
			XmlElement schemeClrElem = fillColorsListElem.getChild(null, "schemeClr");
			
			// Walks every schemeClr sibling in document order, so the list index matches the order
			// in which the colours were declared.
			while (schemeClrElem != null)
			{
				String val = schemeClrElem.getAttribute(null, "val", true);

				// White and opaque, with no tint; the RGB defaults are always replaced by the
				// theme colour further down.
				int red = 255;
				int green = 255;
				int blue = 255;
				int alpha = 255;
				float tint = 1.0f;

				Color color = null;

				// alpha
				XmlElement involvedElement = schemeClrElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "alpha");

				// Alpha is given in thousandths of a percent, so a val of 50000 gives
				// 255*50000/100000 = 127 with integer division.
				if (involvedElement != null)
					alpha = 255*involvedElement.getIntAttribute(null, "val", 0)/100000;

				// tint
				involvedElement = schemeClrElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tint");

				// The tint is brought to a fraction, so 40000 becomes 0.4.
				if (involvedElement != null)
					tint = involvedElement.getFloatAttribute(null, "val", 0.0f)/100000;

				
				// get a different value if colorMap specified
				if ((map != null) && map.containsKey(val))
				{
					// The slide colour map turns a logical scheme name into the theme's name
					// before the lookup.
					val = map.get(val);
				}

				// look up value in theme
				if (themeManager != null)
				{
					// The theme resolves the remapped scheme name into a concrete colour.
					color = themeManager.getColor(val);
				}

				Color mod = null;

				// Starts from the theme colour's RGB values; the theme's own alpha is replaced by
				// the alpha computed above.
				red = color.getRed();
				green = color.getGreen();
				blue = color.getBlue();

				// Blends toward white: with tint 0.4 and red 100 the result is 100*0.4 + 255*0.6 =
				// 193.
				if (tint != 1.0f)
				{
					red = (int)(red*tint+ 255* (1.0f-tint));
					green = (int)(green*tint+ 255* (1.0f-tint));
					blue = (int)(blue*tint+ 255* (1.0f-tint));
				}
				
				// Combines the tinted RGB values with the alpha from the alpha child, which
				// defaults to 255.
				mod = new Color(red,green,blue,alpha);
					
				fillColorsList.add(mod);
				
				// Moves to the next schemeClr sibling; the loop ends when none is left.
				schemeClrElem = schemeClrElem.getSibling(null, "schemeClr");
			}//while
		}
		
			//now the lineColorsList list
			XmlElement lineColorsListElem = colorElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","linClrLst");
			
			// The line colour list is handled the same way as the fill list, and its results go to
			// lineColorsList and lineColorMethod.
			if (lineColorsListElem != null)
			{
				String method = lineColorsListElem.getAttribute(null,"meth",true);
				
				// Unlike the fill list, a meth value that is not recognised leaves lineColorMethod
				// at -1.
				if (method != null)
				{
					if (method.equals("repeat"))
						lineColorMethod = StyleLabel.METHOD_REPEAT;
					else if (method.equals("cycle"))
						lineColorMethod = StyleLabel.METHOD_CYCLE;
					else if (method.equals("span"))
						lineColorMethod = StyleLabel.METHOD_SPAN;
				}
				
				// get all schemeClr elems
				XmlElement schemeClrElem = lineColorsListElem.getChild(null, "schemeClr");
					
				// Each schemeClr adds one line colour, with the same alpha, tint and colour-map
				// handling as the fill loop.
				while (schemeClrElem != null)
				{
					String val = schemeClrElem.getAttribute(null, "val", true);

					int red = 255;
					int green = 255;
					int blue = 255;
					int alpha = 255;
					float tint = 1.0f;
					Color color = null;

					// alpha
					XmlElement involvedElement = schemeClrElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "alpha");

					// Uses the same scale as for fills, where 100000 means fully opaque (255).
					if (involvedElement != null)
						alpha = 255*involvedElement.getIntAttribute(null, "val", 0)/100000;

					// tint
					involvedElement = schemeClrElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tint");

					// Converts to a fraction the same way as for fills.
					if (involvedElement != null)
						tint = involvedElement.getFloatAttribute(null, "val", 0.0f)/100000;

					
					// get a different value if colorMap specified
					if ((map != null) && map.containsKey(val))
					{
						val = map.get(val);
					}

					// look up value in theme
					if (themeManager != null)
					{
						color = themeManager.getColor(val);
					}

					Color mod = null;

					red = color.getRed();
					green = color.getGreen();
					blue = color.getBlue();

					if (tint != 1.0f)
					{
						// Blends toward white in the same way as the fill colours.
						red = (int)(red*tint+ 255* (1.0f-tint));
						green = (int)(green*tint+ 255* (1.0f-tint));
						blue = (int)(blue*tint+ 255* (1.0f-tint));
					}
					
					mod = new Color(red,green,blue,alpha);
						
					// Stored in document order, one entry for each schemeClr.
					lineColorsList.add(mod);
						
					schemeClrElem = schemeClrElem.getSibling(null, "schemeClr");
				}
			}
	}//parseColors()
	//parse the 3d style element into the respective atributes/objects
	public void parse(XmlElement styleLblElem,Context context)
	{
		// Only the name and the optional style child are read here; the colour lists are left to
		// parseColors.
		name = styleLblElem.getAttribute(null,"name",true);
		
		// Without a style child, only the name is set, and the line, fill and font fields keep
		// their defaults.
		XmlElement styleElem = styleLblElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","style");
		
		if (styleElem != null)
		{
			parseStyle(styleElem,context);
		}
		
	}
	/**
	 * Fills the font, line and fill fields from the fontRef, lnRef and fillRef children, and
	 * stores the context and colour map that parseSolidColor will use later.
	 */
	private void parseStyle(XmlElement styleElem,Context context)
	{

		HashMap<String, String> map = null;
	
		if (context.getType() == Context.TYPE_PML)
		{
			PmlContext pmlContext = (PmlContext)context;
			map = pmlContext.getCurrentSlide().getColorMap();
		}//if

		this.context = context;
		// Stored so that parseSolidColor, called here for lnRef and possibly later by callers,
		// remaps scheme names the same way.
		colorMap = map;
		if (styleElem != null)
		{
			//Parse font ref
			XmlElement font = styleElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fontRef");
		
			if (font != null)
			{
				//major or minor
				String fontMajorMinor = font.getAttribute(null, "idx", false);
			
				// The idx attribute chooses between the theme's major and minor Latin font; any
				// other value leaves fontName as it is.
				if (fontMajorMinor.compareToIgnoreCase("major") == 0)
					fontName = context.getThemeManager().getFont("majorAscii");
				else if (fontMajorMinor.compareToIgnoreCase("minor") == 0)
					fontName = context.getThemeManager().getFont("minorAscii");
				
				//fontref can specify fill on text
				if (font.hasChildren())
				{
					// A colour child of fontRef gives the text colour, resolved through the theme
					// and the slide colour map.
					SolidFill fill =  new SolidFill(font,context.getThemeManager(),map);
					fontColor = fill.getFillColor();
				}
			}
			
			//Parse line ref - outline
			XmlElement lnRef = styleElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","lnRef");
			
			if (lnRef != null)
			{
				// idx picks the line style from the theme; 0 is used when the attribute is absent.
				int idx = lnRef.getIntAttribute(null,"idx",0);
				
				// When the theme has no style for this idx, the defaults set in the field
				// declarations stay in effect.
				LineStyle ln = context.getThemeManager().getLineStyle(idx); 
				
				//if explicit line style was found in the theme
				if (ln != null)
				{
					//duplicate all its props
					lineEndCap = ln.getLineEndCap();
					lineJoin = ln.getLineJoin();
					// getMilterLimit is the method's name as spelled on LineStyle.
					miterLimit = ln.getMilterLimit();
					stroked = ln.isStroked();
					strokeColor = ln.getStrokeColor();
					//is stroke color defined?
					if (strokeColor == null)
					{
						//color not defined
						String scolor = ln.getSchemeColor();
						// phClr marks a placeholder colour, so strokeColor stays null here and can
						// be supplied by the lnRef child below.
						if (scolor.compareToIgnoreCase("phClr") != 0)
							strokeColor = context.getThemeManager().getColor(scolor);
						
					}
					
					dashPattern = ln.getDashPattern();
					lineWidth = ln.getLineWidth();
					
				}
			
				//lnRef element may have a color
				if (lnRef.hasChildren())
				{
					// A colour child of lnRef takes precedence over any stroke colour from the
					// theme line style.
					strokeColor = parseSolidColor(lnRef);
				}
			}
			
			//Parse fillReference
			XmlElement fillRef = styleElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","fillRef");
			
			if (fillRef != null)
			{
				// fillStyle keeps whatever object the theme returns, or null if the theme has no
				// fill style for idx.
				int idx = fillRef.getIntAttribute(null,"idx",0);
				fillStyle = context.getThemeManager().getFillStyle(idx);
				
				if (fillStyle != null)
				{
					if (fillRef.hasChildren())
					{
						// Only solid and gradient fills take the referenced colour; any other fill
						// type is kept unchanged.
						if (fillStyle.getFillType() == FillStyle.FILL_TYPE_SOLID)
						{	
							((SolidFill)fillStyle).parseSolidColor(fillRef,context.getThemeManager(),map);
						}
						else if (fillStyle.getFillType() == FillStyle.FILL_TYPE_GRADIENT)
						{
							// Only the first and last gradient stops get the fillRef colour, while
							// the stops in between keep their theme colours.
							ArrayList<GradientFill.GradientStop> gradientStops = ((GradientFill)fillStyle).getGradientStopList();
							//the first and the last stop take the referenced color
							GradientFill.GradientStop start = gradientStops.get(0);
							start.fill.parseSolidColor(fillRef, context.getThemeManager(), map);
							GradientFill.GradientStop end = gradientStops.get(gradientStops.size()-1);
							end.fill.parseSolidColor(fillRef, context.getThemeManager(), map);
						}
					}
				}
			}
		}//styleElem
		
	}//parseStyle()
	
	public String getName()
	{
		return name;
	}
	/**
	 * @return Returns the fillColorMethod.
	 */
	public int getFillColorMethod()
	{
		return fillColorMethod;
	}
	/**
	 * @return Returns the fillColorsList.
	 */
	public ArrayList<Color> getFillColorsList()
	{
		return fillColorsList;
	}
	/**
	 * @return Returns the lineColorsList.
	 */
	public ArrayList<Color> getLineColorsList()
	{
		return lineColorsList;
	}
	/**
	 * @return Returns the lineColorMethod.
	 */
	public int getLineColorMethod()
	{
		return lineColorMethod;
	}
	
	public String getFontName()
	{
		return fontName;
	}

	public Color getFontColor()
	{
		return fontColor;
	}

	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	public void setFontColor(Color fontColor)
	{
		this.fontColor = fontColor;
	}
	
	/**
	 * Reads the first colour child found, in the order prstClr, schemeClr, scrgbClr, srgbClr, and
	 * then applies red, green, blue, alpha, shade and tint modifiers from that child.
	 */
	public Color parseSolidColor(XmlElement fillElem)
	{
		XmlElement color = null;

		Color solidColor = null;
		
		// prstClr
		if ((color = fillElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "prstClr")) != null)
		{
			// Without a val attribute solidColor stays null, and reading its channels below would
			// then fail.
			if (color.hasAttribute(null, "val"))
				solidColor = ColorManager.convertFromString(color.getAttribute(null, "val", false));
		}
		// schemeClr
		else if ((color = fillElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "schemeClr")) != null)
		{
			if (color.hasAttribute(null, "val"))
			{
				String schemeColorName = color.getAttribute(null, "val", false);

				// colorMap is set by parseStyle from the slide colour map, when there is one.
				if ((colorMap != null) && colorMap.containsKey(schemeColorName))
				{
					schemeColorName = colorMap.get(schemeColorName);
				}

				// The theme lookup needs a context stored by an earlier parseColors or parseStyle
				// call, so solidColor stays null before either has run.
				if (context != null)
					solidColor = context.getThemeManager().getColor(schemeColorName);
			}
		}
		// scrgbClr
		else if ((color = fillElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "scrgbClr")) != null)
		{
			int red = 0;
			int green = 0;
			int blue = 0;
			if (color.hasAttribute(null, "r"))
				red = color.getIntAttribute(null, "r", 0);
			if (color.hasAttribute(null, "g"))
				green = color.getIntAttribute(null, "g", 0);
			if (color.hasAttribute(null, "b"))
				blue = color.getIntAttribute(null, "b", 0);
			// The channels are in thousandths of a percent, so r=100000 gives 255 and r=50000
			// gives 127.
			solidColor = new Color(red*255/100000,green*255/100000,blue*255/100000);
		}
		// srgbClr
		else if ((color = fillElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr")) != null)
		{
			if (color.hasAttribute(null, "val"))
				solidColor = ColorManager.convertFromString(color.getAttribute(null, "val", false));
		}
		else
		{
			// When no colour child is found the result is opaque white, and the modifier steps are
			// skipped.
			solidColor = new Color(255,255,255);
			return solidColor;
		}
		// The base channels serve as defaults, and each modifier child present replaces one of
		// them.
		int red = solidColor.getRed();
		int green = solidColor.getGreen();
		int blue = solidColor.getBlue();
		int alpha = solidColor.getAlpha();
		
		
		//red
		XmlElement redElem = color.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","red");
		
		if (redElem != null)
		{
			// Replaces the channel outright on the same 0 to 100000 scale; it is not an offset.
			red = redElem.getIntAttribute(null,"val",0) * 255 / 100000;
		}
		
		//green
		XmlElement greenElem = color.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","green");
		
		if (greenElem != null)
		{
			green = greenElem.getIntAttribute(null,"val",0) * 255 / 100000;
		}
		
		//blue
		XmlElement blueElem = color.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","blue");
		
		if (blueElem != null)
		{
			blue = blueElem.getIntAttribute(null,"val",0) * 255 / 100000;
		}
		
		//alpha
		XmlElement alphaElem = color.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","alpha");
		
		if (alphaElem != null)
		{
			alpha = alphaElem.getIntAttribute(null,"val",0) * 255 / 100000;
		}
		
		// Shade and tint below start from these channel values.
		solidColor = new Color(red,green,blue,alpha);

		//shade
		XmlElement shadeElem = color.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","shade");
		
		if (shadeElem != null)
		{
			float shade = shadeElem.getFloatAttribute(null,"val",0)/(float)100000;
			// Darkens the colour in proportion: red 200 with a shade of 50000 (0.5) gives 100.
			solidColor = new Color((int)(red*shade),(int)(green*shade),(int)(blue*shade),alpha);
		}
		
		//tint
		XmlElement tintElem = color.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","tint");
		
		if (tintElem != null)
		{
			// A tint is computed from the unshaded channels, so when both are present the tint
			// result takes the place of the shaded colour; for example tint 0.4 turns red 100 into
			// 193.
			float tint = tintElem.getFloatAttribute(null,"val",0)/(float)100000;
			solidColor = new Color(
					 (int)((1-tint)*255+red*tint),
					 (int)((1-tint)*255+green*tint),
					 (int)((1-tint)*255+blue*tint),alpha);
		}
		
		return solidColor;
	}

	
	public FillStyle getFillStyle() {
		return fillStyle;
	}

	public String getLineEndCap() {
		return lineEndCap;
	}

	public String getLineJoin() {
		return lineJoin;
	}

	public float getMiterLimit() {
		return miterLimit;
	}

	public boolean isStroked() {
		return stroked;
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller affect this label.
	 */
	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineEndCap(String lineEndCap) {
		this.lineEndCap = lineEndCap;
	}

	public void setLineJoin(String lineJoin) {
		this.lineJoin = lineJoin;
	}

	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	public void setStroked(boolean stroked) {
		this.stroked = stroked;
	}

	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setDashPattern(float[] dashPattern) {
		this.dashPattern = dashPattern;
	}

	public void setFillStyle(FillStyle fillStyle) {
		this.fillStyle = fillStyle;
	}
}
