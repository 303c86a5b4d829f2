/*
 * Holds the fill settings of a VML shape: primary and secondary colors, opacities, gradient angle
 * and focus, image placement, an image reference and a fill type code. Values come from the
 * attributes of a fill element, read either at construction or through parse. parse first applies
 * the shape's own filled, fillcolor and opacity attributes and then lets a child fill element
 * override them through processTag. Each attribute that is present overwrites its field, and
 * absent ones leave the defaults below in place. Whenever an image relationship id is read, the
 * Context in use must be a WmlContext, because the resource locator is built from it.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.PackageResourceInfo;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class FillProperties {

	/**
	 * Fill type codes kept in fillType; parseFillType maps the VML type strings onto these values
	 * and returns -1 for any string it does not list, so fillType can also hold -1.
	 */
	public static final int FILL_TYPE_SOLID = 0;
	public static final int FILL_TYPE_TILE = 1;
	public static final int FILL_TYPE_PATTERN = 2;
	public static final int FILL_TYPE_FRAME = 3;
	public static final int FILL_TYPE_GRADIENT = 4;
	public static final int FILL_TYPE_GRADIENT_RADIAL = 5;
	public static final int FILL_TYPE_GRADIENT_CENTER = 6;
	public static final int FILL_TYPE_NONE = 7;

	private boolean alignImage = true;
	private String title = null; // Popup title for the image.
	/**
	 * Starts as solid; a color or fillcolor attribute resets it to solid, and a type attribute
	 * read later replaces that.
	 */
	private int fillType = FILL_TYPE_SOLID;
	private Color fill_color = Color.WHITE;
	/**
	 * Stored as a fraction, not a percentage: "50%" becomes 0.5 and "-100%" becomes -1.0.
	 */
	private float focus = 0.0f; // Focus of a two-color gradient, given as a percentage.
	private double focusPositionTop = 0.0; // The position of the focus for a two-color gradient.
	private double focusPositionLeft = 0.0; // horizontal position.
	private double focusSizeTop = 0.0; // the focus shown for a 2-color gradient
	private double focusSizeLeft = 0.0; // the focus shown for a 2-color gradient.

	private double imageOriginHeight = 1; // For frame, pattern, and tile fill types, the upper left corner of the origin of the pattern to use. 
	private double imageOriginWidth = 1;
	private double imagePositionHeight = 1; // position of the image in the fill area.
	private double imagePositionWidth = 1;
	private float imageSizeX = 0.0f;
	private float imageSizeY = 0.0f;
	private String imageSource = null;

	private float gradientAngle = 0.0f; // ranges from -180 to 180, the start point of the fill type, increasing clockwise
	private String imageAltHref = null; // alternate image to be displayed as the fill.
	private String imageAspectRatio = "ignore"; //  none ,  ignore,  f, t; default = ignore
	private ArrayList<ColorsMap> intermediateColors = null;
	/**
	 * Three states: -1 means not specified, 0 means off and 1 means on; isFilled treats -1 as
	 * filled, and copyProperties fills in only values still at -1 unless told to overwrite.
	 */
	private int filled = -1;

	private String fillMethod = "sigma"; // any , linear , none , sigma.
	/**
	 * Starts at 255; an opacity attribute replaces it with the value Utilities.adjustOpacity
	 * returns, cast to float.
	 */
	private float primaryColorOpacity = 255; // Specifies the opacity for the
												// given fill. May override the
												// opacity specified in individual color elements.
	private boolean recolorFillPicture = false;
	private boolean rotate_fill_with_shape = false;

	/**
	 * Set by both r:id and o:relid; relid is read later, so it wins when both are present, and
	 * setImageDataId or setResourceLocator replace it as well.
	 */
	private ResourceInfo resourceLocator = null; // locator of the fill image, resolved through a relationship id.
	private float secondaryColorOpacity = 255; // opacity for color2.
	private Color secondaryFillColor = Color.WHITE;
	private Rectangle2D.Float imgCropRect = null; // not defined in MS docs.
	private Context context = null;

	/**
	 * The context is stored before parsing because the relationship id branches read it to build
	 * the resource locator.
	 */
	public FillProperties(XmlElement fillElement, Context context) {
		this.context = context;
		parseFillAttributes(fillElement);
	}

	/**
	 * Applies every recognised attribute of one fill element to the fields; the element must not
	 * be null, unlike in processTag.
	 */
	private void parseFillAttributes(XmlElement fillElement) {
		// create fill using information in the attribues.
		// as a rule the attributes' fields map to the fields of this class.
		if (fillElement.hasAttribute(null, "on")) {
			// make the filled flag value based on the 'on' attribute.
			if (fillElement.getBooleanAttribute(null, "on", false)) {
				filled = 1;
			} else
				filled = 0;
		}
		if (fillElement.hasAttribute(null, "color")) {
			String fillColor = fillElement.getAttribute(null, "color", false);
			// "auto" is mapped to the named color White before it is parsed.
			if (fillColor.equalsIgnoreCase("auto")){
				fillColor = "White";
			}
			fill_color = Utilities.parseColor(fillColor, null);
			// A color implies a solid fill; the type attribute and the o:fill child are read
			// further down, so they still override this.
			fillType = FillProperties.FILL_TYPE_SOLID;

		}
		if (fillElement.hasAttribute(null, "alignshape")) {
			alignImage = Boolean.getBoolean(fillElement.getAttribute(null, "alignshape", false));
		}
		if (fillElement.hasAttribute("urn:schemas-microsoft-com:office:office", "althref")){
			imageAltHref = fillElement.getAttribute("urn:schemas-microsoft-com:office:office", "althref", false);
		}
		if (fillElement.hasAttribute(null, "angle")) {
			gradientAngle = Float.parseFloat(fillElement.getAttribute(null, "angle", false));
		}
		if (fillElement.hasAttribute(null, "aspect")) {
			imageAspectRatio = fillElement.getAttribute(null, "aspect", false);
		}
		if (fillElement.hasAttribute(null, "color2")) {
			String fillColor = fillElement.getAttribute(null, "color2", false);
			if (fillColor.equalsIgnoreCase("auto")){
				fillColor = "White";
			}
			// The primary color is passed as the second argument; because color is handled before
			// color2, a primary color on the same element is the one passed.
			secondaryFillColor = Utilities.parseColor(fillColor, this.fill_color);
		}
		if (fillElement.hasAttribute(null, "colors")) {
			intermediateColors = Utilities.parseColors(fillElement.getAttribute(null, "colors", false));
		}
		if (fillElement.hasAttribute(null, "focus")) {
			String focus_string = fillElement.getAttribute(null, "focus", false);
			// Drops the last character, the percent sign, and divides by 100: "30%" gives "30",
			// then 30 / 100 = 0.3.
			this.focus = Float.parseFloat(focus_string.substring(0, focus_string.length() - 1)) / 100;
		}
		if (fillElement.hasAttribute(null, "focusposition")) {
			// Left is always taken from the first comma-separated part; top is taken only when a
			// second part exists and otherwise keeps its previous value.
			String[] coord = fillElement.getAttribute(null, "focusposition", false).split(",");
			focusPositionLeft = Float.parseFloat(coord[0].substring(0, coord[0].length()));
			if (coord.length > 1)
				focusPositionTop = Float.parseFloat(coord[1].substring(0, coord[1].length()));
		}
		if (fillElement.hasAttribute(null, "focussize")) {
			String[] coord = fillElement.getAttribute(null, "focussize", false).split(",");
			// Both parts are needed; if either part is not a number, both sizes are reset to zero.
			try {
				this.focusSizeLeft = Float.parseFloat(coord[0].substring(0, coord[0].length()));
				this.focusSizeTop = Float.parseFloat(coord[1].substring(0, coord[1].length()));
			} catch (NumberFormatException e) {
				// an unparsable size falls back to no focus size.
				focusSizeLeft = 0;
				focusSizeTop = 0;
			}

		}
		if (fillElement.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")){ 
			String rid = fillElement.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", false);
			// Requires the context to be a WmlContext; any other Context type makes this cast
			// throw ClassCastException.
			resourceLocator = new PackageResourceInfo(context.getPackageReader(), ((WmlContext) context).getRelationshipManager(),
					rid);
		}
		if (fillElement.hasAttribute(null, "method")) {
			fillMethod = fillElement.getAttribute(null, "method", false);
		}
		if (fillElement.hasAttribute(null, "opacity")) {
			this.primaryColorOpacity = (float)Utilities.adjustOpacity(fillElement.getAttribute(null, "opacity", false));
		}
		if (fillElement.hasAttribute("urn:schemas-microsoft-com:office:office", "opacity2")) {
			this.secondaryColorOpacity = (float)Utilities.adjustOpacity(fillElement.getAttribute("urn:schemas-microsoft-com:office:office", "opacity2", false));
		}
		if (fillElement.hasAttribute(null, "origin")){
			// Expects two comma-separated parts, width first and height second; both pass through
			// Utilities.adjustOpacity.
			String[] origin = fillElement.getAttribute(null, "origin", false).split(",");
			this.imageOriginWidth = Utilities.adjustOpacity(origin[0]);
			this.imageOriginHeight = Utilities.adjustOpacity(origin[1]);
		}
		if (fillElement.hasAttribute(null, "position")){
			String[] position = fillElement.getAttribute(null, "position", false).split(",");
			this.imagePositionWidth = Utilities.adjustOpacity(position[0]);
			this.imagePositionHeight = Utilities.adjustOpacity(position[1]);
		}
		if (fillElement.hasAttribute(null, "recolor")){
			this.recolorFillPicture = Boolean.getBoolean(fillElement.getAttribute(null, "recolor", false));
		}
		if (fillElement.hasAttribute("urn:schemas-microsoft-com:office:office", "relid")) {
			String rid = fillElement.getAttribute("urn:schemas-microsoft-com:office:office", "relid", false);
			resourceLocator = new PackageResourceInfo(context.getPackageReader(), ((WmlContext) context).getRelationshipManager(),
					rid);
		}
		if (fillElement.hasAttribute(null, "rotate")) {
			
			// Only the exact string "t" sets the flag; any other value clears it.
			if( fillElement.getAttribute( null, "rotate", false ).compareTo("t")==0)
			{
				this.rotate_fill_with_shape = true;
			}else
				rotate_fill_with_shape = false;
		}
		if (fillElement.hasAttribute(null, "size")) {
			// Expects two comma-separated parts, x first and y second.
			String[] size = fillElement.getAttribute(null, "size", false).split(",");
			this.imageSizeX = Utilities.parseFloat(size[0]);
			this.imageSizeY = Utilities.parseFloat(size[1]);
		}
		if (fillElement.hasAttribute(null, "src")){
			imageSource = fillElement.getAttribute(null, "src", false);
		}
		if (fillElement.hasAttribute("urn:schemas-microsoft-com:office:office", "title")){
			this.title = fillElement.getAttribute("urn:schemas-microsoft-com:office:office", "title", false);
		}
		if (fillElement.hasAttribute(null, "type")){
			// Overrides the solid type set by a color attribute; a string that is not recognised
			// stores -1.
			fillType = parseFillType(fillElement.getAttribute(null, "type", false));
		}
		// The type on an o:fill child is read last, so it wins over the element's own type
		// attribute.
		XmlElement o_fill = fillElement.getChild("urn:schemas-microsoft-com:office:office", "fill");
		if (o_fill != null){
			if (o_fill.hasAttribute(null, "type")){
				fillType = parseFillType(o_fill.getAttribute(null, "type", false));
			}
		}
	}

	/**
	 * 
	 * @param shape
	 *            - the shape that owns the fill properties
	 */
	public void parse(XmlElement shape, Context context) {
		// get the fill properties from the shape element.
		this.context = context;
		// setFilled is called only when the attribute is present, so an unspecified flag stays at
		// -1.
		if (shape.hasAttribute(null, "filled")) {
			if (shape.getBooleanAttribute(null, "filled", false))
				setFilled(1);
			else {
				setFilled(0);
			}
		}
		if (shape.hasAttribute(null, "fillcolor")) {
			String fillcolor = shape.getAttribute(null, "fillcolor", false);
			// The same "auto" to White mapping used for fill elements.
			if (fillcolor.equalsIgnoreCase("auto"))
				fillcolor = "White";
			setFillColor(fillcolor);
			// A shape fill color implies a solid fill until the child fill element says otherwise.
			setFillType(FillProperties.FILL_TYPE_SOLID);
		}
		// The existing comment's two scales are the ones Utilities.adjustOpacity receives; the
		// result is stored as the primary opacity.
		if (shape.hasAttribute(null, "opacity")) {
			String fillOpacityStr = shape.getAttribute(null, "opacity", false);
			// opacity is in percentage. Either in the range of 0 - 1, or 0
			// -100%
			setPrimaryColorOpacity((float)Utilities.adjustOpacity(fillOpacityStr));
		}
		// The child fill element is processed after the shape attributes, so any color, opacity or
		// on value it carries overrides them.
		XmlElement fillElement = shape.getChild(null, "fill");
		if (fillElement != null) {
			setFillProperies(fillElement);
		}
	}
	
	/**
	 * Public entry point for applying a fill element's attributes to a fill built earlier, for
	 * example one created with the context-only constructor.
	 */
	public void setFillProperies(XmlElement fillElement){
		this.processTag(fillElement);
	}

	/**
	 * Leaves every field at its default until parse or setFillProperies supplies attributes.
	 */
	public FillProperties(Context context) {
		this.context = context;
	}

	/**
	 * Uses the same attribute mapping and order as parseFillAttributes, but a null tag is ignored
	 * and leaves the fields as they are.
	 */
	private void processTag(XmlElement tag) {
		// create fill using information in the attribues.
		// as a rule the attributes' fields map to the fields of this class.
		if (tag != null){
			if (tag.hasAttribute(null, "on")) {
				// make the filled flag value based on the 'on' attribute.
				if (tag.getBooleanAttribute(null, "on", false)) {
					filled = 1;
				} else
					filled = 0;
			}
			if (tag.hasAttribute(null, "color")) {
				String fillColor = tag.getAttribute(null, "color", false);
				if (fillColor.equalsIgnoreCase("auto")){
					fillColor = "White";
				}
				fill_color = Utilities.parseColor(fillColor, null);
				fillType = FillProperties.FILL_TYPE_SOLID;
	
			}
			if (tag.hasAttribute(null, "alignshape")) {
				alignImage = Boolean.getBoolean(tag.getAttribute(null, "alignshape", false));
			}
			if (tag.hasAttribute("urn:schemas-microsoft-com:office:office", "althref")){
				imageAltHref = tag.getAttribute("urn:schemas-microsoft-com:office:office", "althref", false);
			}
			if (tag.hasAttribute(null, "angle")) {
				gradientAngle = Float.parseFloat(tag.getAttribute(null, "angle", false));
			}
			if (tag.hasAttribute(null, "aspect")) {
				imageAspectRatio = tag.getAttribute(null, "aspect", false);
			}
			if (tag.hasAttribute(null, "color2")) {
				String fillColor = tag.getAttribute(null, "color2", false);
				if (fillColor.equalsIgnoreCase("auto")){
					fillColor = "White";
				}
				secondaryFillColor = Utilities.parseColor(fillColor, this.fill_color);
			}
			if (tag.hasAttribute(null, "colors")) {
				intermediateColors = Utilities.parseColors(tag.getAttribute(null, "colors", false));
			}
			if (tag.hasAttribute(null, "focus")) {
				String focus_string = tag.getAttribute(null, "focus", false);
				this.focus = Float.parseFloat(focus_string.substring(0, focus_string.length() - 1)) / 100;
			}
			if (tag.hasAttribute(null, "focusposition")) {
				String[] coord = tag.getAttribute(null, "focusposition", false).split(",");
				focusPositionLeft = Float.parseFloat(coord[0].substring(0, coord[0].length()));
				if (coord.length > 1)
					focusPositionTop = Float.parseFloat(coord[1].substring(0, coord[1].length()));
			}
			if (tag.hasAttribute(null, "focussize")) {
				String[] coord = tag.getAttribute(null, "focussize", false).split(",");
				try {
					this.focusSizeLeft = Float.parseFloat(coord[0].substring(0, coord[0].length()));
					this.focusSizeTop = Float.parseFloat(coord[1].substring(0, coord[1].length()));
				} catch (NumberFormatException e) {
					// an unparsable size falls back to no focus size.
					focusSizeLeft = 0;
					focusSizeTop = 0;
				}
	
			}
			if (tag.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")){ 
				String rid = tag.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", false);
				resourceLocator = new PackageResourceInfo(context.getPackageReader(), ((WmlContext) context).getRelationshipManager(),
						rid);
			}
			if (tag.hasAttribute(null, "method")) {
				fillMethod = tag.getAttribute(null, "method", false);
			}
			if (tag.hasAttribute(null, "opacity")) {
				this.primaryColorOpacity = (float)Utilities.adjustOpacity(tag.getAttribute(null, "opacity", false));
			}
			if (tag.hasAttribute("urn:schemas-microsoft-com:office:office", "opacity2")) {
				this.secondaryColorOpacity = (float)Utilities.adjustOpacity(tag.getAttribute("urn:schemas-microsoft-com:office:office", "opacity2", false));
			}
			if (tag.hasAttribute(null, "origin")){
				String[] origin = tag.getAttribute(null, "origin", false).split(",");
				this.imageOriginWidth = Utilities.adjustOpacity(origin[0]);
				this.imageOriginHeight = Utilities.adjustOpacity(origin[1]);
			}
			if (tag.hasAttribute(null, "position")){
				String[] position = tag.getAttribute(null, "position", false).split(",");
				this.imagePositionWidth = Utilities.adjustOpacity(position[0]);
				this.imagePositionHeight = Utilities.adjustOpacity(position[1]);
			}
			if (tag.hasAttribute(null, "recolor")){
				this.recolorFillPicture = Boolean.getBoolean(tag.getAttribute(null, "recolor", false));
			}
			if (tag.hasAttribute("urn:schemas-microsoft-com:office:office", "relid")) {
				String rid = tag.getAttribute("urn:schemas-microsoft-com:office:office", "relid", false);
				resourceLocator = new PackageResourceInfo(context.getPackageReader(), ((WmlContext) context).getRelationshipManager(),
						rid);
			}
			if (tag.hasAttribute(null, "rotate")) {
				if (tag.getAttribute( null, "rotate", false ).compareTo("t")==0)
					this.rotate_fill_with_shape = true;
				else
					rotate_fill_with_shape = false;
			}
			if (tag.hasAttribute(null, "size")) {
				String[] size = tag.getAttribute(null, "size", false).split(",");
				this.imageSizeX = Utilities.parseFloat(size[0]);
				this.imageSizeY = Utilities.parseFloat(size[1]);
			}
			if (tag.hasAttribute(null, "src")){
				imageSource = tag.getAttribute(null, "src", false);
			}
			if (tag.hasAttribute("urn:schemas-microsoft-com:office:office", "title")){
				this.title = tag.getAttribute("urn:schemas-microsoft-com:office:office", "title", false);
			}
			if (tag.hasAttribute(null, "type")){
				fillType = parseFillType(tag.getAttribute(null, "type", false));
			}
			XmlElement o_fill = tag.getChild("urn:schemas-microsoft-com:office:office", "fill");
			if (o_fill != null){
				if (o_fill.hasAttribute(null, "type")){
					fillType = parseFillType(o_fill.getAttribute(null, "type", false));
				}
			}
		}
	}
	


	/**
	 * A null string clears the color instead of parsing it.
	 */
	public void setFillColor(String color) {
		if (color == null)
			this.fill_color = null;
		else
			this.fill_color = Utilities.parseColor(color, null);
	}

	public void setFillColor(Color color) {
		this.fill_color = color;
	}
	
	/**
	 * 
	 * @return the current fill color.
	 */
	public Color getFillColor() {
		return this.fill_color;
	}

	public boolean isAlignImage() {
		return alignImage;
	}

	public void setAlignImage(boolean alignImage) {
		this.alignImage = alignImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getFillType() {
		return fillType;
	}

	public void setFillType(int fillType) {
		this.fillType = fillType;
	}

	public float getFocus() {
		return focus;
	}

	public void setFocus(float focus) {
		this.focus = focus;
	}

	public double getFocusPositionTop() {
		return focusPositionTop;
	}

	public void setFocusPositionTop(double focusPositionTop) {
		this.focusPositionTop = focusPositionTop;
	}

	public double getFocusPositionLeft() {
		return focusPositionLeft;
	}

	public void setFocusPositionLeft(double focusPositionLeft) {
		this.focusPositionLeft = focusPositionLeft;
	}

	public double getFocusSizeTop() {
		return focusSizeTop;
	}

	public void setFocus_size_top(double focusSizeTop) {
		this.focusSizeTop = focusSizeTop;
	}

	public double getFocusSizeLeft() {
		return focusSizeLeft;
	}

	public void setFocusSizeLeft(double focusSizeLeft) {
		this.focusSizeLeft = focusSizeLeft;
	}

	public double getImageOriginHeight() {
		return imageOriginHeight;
	}

	public void setImageOriginHeight(double imageOriginHeight) {
		this.imageOriginHeight = imageOriginHeight;
	}

	public double getImageOriginWidth() {
		return imageOriginWidth;
	}

	public void setImageOriginWidth(double imageOriginWidth) {
		this.imageOriginWidth = imageOriginWidth;
	}

	public double getImagePositionHeight() {
		return imagePositionHeight;
	}

	public void setImagePositionHeight(double imagePositionHeight) {
		this.imagePositionHeight = imagePositionHeight;
	}

	public double getImagePositionWidth() {
		return imagePositionWidth;
	}

	public void setImagePositionWidth(double imagePositionWidth) {
		this.imagePositionWidth = imagePositionWidth;
	}

	public float getImageSizeX() {
		return imageSizeX;
	}

	public void setImageSizeX(float imageSizeX) {
		this.imageSizeX = imageSizeX;
	}

	public float getImageSizeY() {
		return imageSizeY;
	}

	public void setImageSizeY(float imageSizeY) {
		this.imageSizeY = imageSizeY;
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	public float getGradientAngle() {
		return gradientAngle;
	}

	public void setGradientAngle(float gradientAngle) {
		this.gradientAngle = gradientAngle;
	}

	public String getImageAltHref() {
		return imageAltHref;
	}

	public void setImageAltHref(String imageAltHref) {
		this.imageAltHref = imageAltHref;
	}

	public String getImageAspectRatio() {
		return imageAspectRatio;
	}

	public void setImageAspectRatio(String imageAspectRatio) {
		this.imageAspectRatio = imageAspectRatio;
	}

	public ArrayList<ColorsMap> getIntermediateColors() {
		return intermediateColors;
	}

	public void setIntermediateColors(ArrayList<ColorsMap> intermediateColors) {
		this.intermediateColors = intermediateColors;
	}

	/**
	 * Both an explicit on (1) and an unspecified flag (-1) count as filled; only 0 returns false.
	 */
	public boolean isFilled() {
		if (filled == 1 || filled == -1 )
			return true;
		else
			return false;

		
	}

	public void setFilled(int filled) {
		this.filled = filled;

	}

	public float getPrimaryColorOpacity() {
		return primaryColorOpacity;
	}

	public void setPrimaryColorOpacity(float primaryColorOpacity) {
		this.primaryColorOpacity = primaryColorOpacity;
	}

	public boolean isRecolorFillPicture() {
		return recolorFillPicture;
	}

	public void setRecolorFillPicture(boolean recolorFillPicture) {
		this.recolorFillPicture = recolorFillPicture;
	}

	public boolean isRotateFillWithShape() {
		return rotate_fill_with_shape;
	}

	public void setRotateFillWithShape(boolean rotate_fill_with_shape) {
		this.rotate_fill_with_shape = rotate_fill_with_shape;
	}

	public float getSecondaryColorOpacity() {
		return secondaryColorOpacity;
	}

	public void setSecondary_color_opacity(float secondary_color_opacity) {
		this.secondaryColorOpacity = secondary_color_opacity;
	}

	public Color getSecondaryFillColor() {
		return secondaryFillColor;
	}

	public void setSecondary_fill_color(Color secondary_fill_color) {
		this.secondaryFillColor = secondary_fill_color;
	}

	public String getFillMethod() {
		return fillMethod;
	}

	public void setFillMethod(String fillMethod) {
		this.fillMethod = fillMethod;
	}

	/**
	 * Matching ignores case, so "GradientRadial" gives FILL_TYPE_GRADIENT_RADIAL (5); any string
	 * not listed here returns -1.
	 */
	private int parseFillType(String type) {
		int retValue =-1;

		if (type.compareToIgnoreCase("frame") == 0)
			retValue =  FILL_TYPE_FRAME;
		else if (type.compareToIgnoreCase("gradient") == 0)
			retValue = FILL_TYPE_GRADIENT;
		else if (type.compareToIgnoreCase("gradientcenter") == 0)
			retValue = FILL_TYPE_GRADIENT_CENTER;
		else if (type.compareToIgnoreCase("gradientradial") == 0)
			retValue =  FILL_TYPE_GRADIENT_RADIAL;
		else if (type.compareToIgnoreCase("pattern") == 0)
			retValue = FILL_TYPE_PATTERN;
		else if (type.compareToIgnoreCase("solid") == 0)
			retValue = FILL_TYPE_SOLID;
		else if (type.compareToIgnoreCase("tile") == 0)
			retValue = FILL_TYPE_TILE;
		else
			retValue = -1;
		
		return retValue;

	}

	public ResourceInfo getResourceLocator() {
		return resourceLocator;
	}

	/**
	 * Leaves the context null, so a context must be supplied through parse before any element with
	 * a relationship id is read.
	 */
	public FillProperties() {
		super();
	}
	
	public void setImageCropRect(Rectangle2D.Float imgCropRect ){
		this.imgCropRect = imgCropRect;
	}
	
	public Rectangle2D.Float getImageCropRect(){
		return this.imgCropRect;
	}
	
	/**
	 * Attaching image data forces the shape to be filled and switches the type to frame, except
	 * that a tile fill keeps its tiling.
	 */
	public void setImageDataId(ResourceInfo resLocator ){
		this.filled = 1;	// fill the shape.
		if (this.fillType != FILL_TYPE_TILE )
			this.fillType = FILL_TYPE_FRAME;
		this.resourceLocator = resLocator;
	}

	/**
	 * Copies only the filled flag. An unspecified template value (-1) is never copied. Otherwise
	 * it is copied when overWrite is true or when this fill is still at -1: a template at 0 onto
	 * this fill at 1 changes nothing unless overWrite is true.
	 */
	public void copyProperties(FillProperties fillTemplate, boolean overWrite) {
		if (fillTemplate == null)
			return;

		if (fillTemplate.filled != -1) {
			if (overWrite || this.filled == -1) this.filled = fillTemplate.filled;
		}
	}

	/**
	 * @param resourceLocator the resourceLocator to set
	 */
	public void setResourceLocator(ResourceInfo resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

}
