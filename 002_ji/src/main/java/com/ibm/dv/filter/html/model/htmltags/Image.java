/*
 * Builds the model for an img element. The constructor checks the tag name, then parseAttributes
 * reads the src, layout and spacing attributes. Sizing needs the image itself, so
 * calcuateImageDimensions decodes the source through the rendering context's object factory and
 * fills width and height in pixels. parseAttributes then passes those sizes and the spacing
 * through convertPxToPt and rounds them. The source's file extension picks the image type
 * constant, and the getters only read the results.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.common.Utility;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.ViewONEObjectFactory;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <Code> Image </Code> class is responsible for building the Object Model of
 * an image tag present in the HTML document
 * 
 */
public class Image extends HtmlTag {

	/**
	 * Tag attributes
	 */
	private static final String TAG_ATTRIBUTE_HORIZONTAL_SAPCE = "hspace";
	private static final String TAG_ATTRIBUTE_VERTICAL_SAPCE = "vspace";
	private static final String TAG_ATTRIBUTE_HEIGHT = "height";
	private static final String TAG_ATTRIBUTE_WIDTH = "width";
	private static final String TAG_ATTRIBUTE_SOURCE = "src";
	private static final String TAG_ATTRIBUTE_ALIGN = "align";

	private static final String TAG_ATTRIBUTE_ALIGN_TOP = "top";
	private static final String TAG_ATTRIBUTE_ALIGN_BOTTOM = "bottom";
	private static final String TAG_ATTRIBUTE_ALIGN_RIGHT = "right";
	private static final String TAG_ATTRIBUTE_ALIGN_LEFT = "left";
	private static final String TAG_ATTRIBUTE_ALIGN_MIDDLE = "middle";

	public static final String TYPE_EMF = "emf";
	public static final String TYPE_WMF = "wmf";
	public static final String TYPE_TIFF = "tiff";
	public static final String TYPE_TIF = "tif";
	public static final String TYPE_BMP = "bmp";
	public static final String TYPE_PNG = "png";
	public static final String TYPE_JPEG = "jpeg";
	public static final String TYPE_JPG = "jpg";
	public static final String TYPE_GIF = "gif";

	/**
	 * Read as plain integers in pixels, then replaced by their rounded convertPxToPt values once
	 * parsing finishes.
	 */
	private int horizontalSpace = 0;
	private int verticalSpace = 0;
	private String source;
	/**
	 * Stay -1 when the tag has no usable src; otherwise they hold the rounded size after
	 * convertPxToPt.
	 */
	private float width = -1;
	/**
	 * Percentage of the decoded image's size, or -1 when the attribute was not written with a
	 * percent sign.
	 */
	private float widthPercent = -1;
	private float height = -1;
	private float heightPercent = -1;
	/**
	 * Keeps the attribute text as written, so a value like "Left" keeps its case.
	 */
	private String align = TAG_ATTRIBUTE_ALIGN_TOP;
	/**
	 * One of the flow-model image type constants, or -1 when there is no src or the extension is
	 * not one of the nine known ones.
	 */
	private int imageType = -1;

	/**
	 * Leaves every field at its default: no source, size -1, type -1, align top.
	 */
	public Image() {

	}

	@Override
	public void finalize() throws Throwable {

	}

	/**
	 * Constructor which builds the Object Model for the Image tag present in
	 * the HTML document
	 * 
	 * @param image_control
	 *            Image tag instance
	 * @throws Exception
	 * @see ParserContext
	 */
	public Image(XmlElement image_control, ParserContext obj) throws Exception {
		// The name check ignores case; any other element makes the constructor throw before any
		// state is set.
		if (image_control.getLocalName().equalsIgnoreCase("img")) {
			setParserContext(obj);
			setXmlElement(image_control);
			setTagName(image_control.getLocalName());
			parseAttributes();
		} else {
			throw new Exception("HTML Render : This is not Image Tag ");
		}
	}

	/**
	 * Adds Utility.convertInToPt(1) to the given width; the result is the limit a requested width
	 * may reach before it is clamped.
	 */
	private float sanitizeWidth(float width) {
		return width + Utility.convertInToPt(1);
	}

	/**
	 * Method to populate all the attributes associated with Image tag in the
	 * Object model
	 */
	private void parseAttributes() {
		ArrayList<String> attribute_set = xmlElement.getAllAttributes();
		boolean flag = false;

		// The first pass only looks for a non-empty src; without one the second pass never runs
		// and size and type keep their -1 defaults.
		for (String attr : attribute_set) {
			if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_SOURCE)) {
				String val = getXmlElement().getAttribute(null, attr, true);
				if (val != null && !val.equals("")) {
					source = val;
					flag = true;
					break;
				}
			}

		}
		if (flag)

		{
			// Requested size in pixels, with -1 meaning not given.
			int width_temp = -1;
			int height_temp = -1;
			// Set once the width has been clamped, after which any later height attribute is
			// ignored so the height follows the aspect ratio.
			boolean default_flag = false;
			// Attributes are handled in the element's own order, which matters: a height seen
			// before a clamped width is discarded by the reset below.
			for (String attr : attribute_set) {
				String value = xmlElement.getAttribute(null, attr, true);
				if (attr.equalsIgnoreCase("class")) {
					// class and id are stored lower-cased, while dir and style keep their original
					// text.
					_class = value.toLowerCase();
				} else if (attr.equalsIgnoreCase("id")) {
					id = value.toLowerCase();
				} else if (attr.equalsIgnoreCase("dir")) {
					dir = value;
				} else if (attr.equalsIgnoreCase("style")) {
					inline = value;
				} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN)) {
					// Only the five known keywords are kept, compared without case; anything else
					// falls back to top.
					if (value.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN_BOTTOM)
							|| value.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN_TOP)
							|| value.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN_RIGHT)
							|| value.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN_LEFT)
							|| value.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN_MIDDLE))
						align = value;
					else
						align = TAG_ATTRIBUTE_ALIGN_TOP;
				} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_WIDTH)) {
					if (value != null && !value.isEmpty()) {
						// A value like "50%" stores 50 as a percentage; a plain number is taken as
						// pixels, and text such as "200px" makes Integer.parseInt throw
						// NumberFormatException out of the constructor.
						int index = value.indexOf("%");
						if (index != -1) {
							widthPercent = Float.parseFloat(value.substring(0, index));
						}else {
							width_temp = Integer.parseInt(value);
						}
					}

					// Clamp to the page width; the height is then derived from the aspect ratio
					if (Utility.convertPxToPt(width_temp) > sanitizeWidth(getParserContext().getPageWidth())) {
						// Converts the limit back to pixels and truncates it to an int, so the
						// clamped width lands at or just under the limit.
						width_temp = (int) (sanitizeWidth(getParserContext().getPageWidth()) / Utility.convertPxToPt(1));
						default_flag = true;

						height_temp = -1;
					}

				} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_HEIGHT)) {
					if (value != null && !value.isEmpty() && default_flag==false) {
						int index = value.indexOf("%");
						if (index != -1) {
							heightPercent = Float.parseFloat(value.substring(0, index));
						}else {
							height_temp = Integer.parseInt(value);
						}
					}

				} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_HORIZONTAL_SAPCE)) {
					// hspace and vspace must be plain integers, or parsing throws.
					horizontalSpace = Integer.parseInt(value);
				} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_VERTICAL_SAPCE)) {
					verticalSpace = Integer.parseInt(value);
				}
			}
			// Must run before the conversions below, since it sets width and height in pixels that
			// they read back through the getters.
			calcuateImageDimensions(width_temp, height_temp);

			// Math.round makes each converted value a whole number, stored back into the float
			// fields.
			width = Math.round(Utility.convertPxToPt(getWidth()));
			height = Math.round(Utility.convertPxToPt(getHeight()));
			verticalSpace = Math.round(Utility.convertPxToPt(getVerticalSpace()));
			horizontalSpace = Math.round(Utility.convertPxToPt(getHorizontalSpace()));
			// Check Image Type by file extension
			Pattern pattern1 = Pattern.compile(".*\\.\\s*(.*)");
			Matcher matcher1 = pattern1.matcher(getSource());
			if (matcher1.find()) {
				if (matcher1.group(1).equalsIgnoreCase(TYPE_EMF)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_EMF;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_BMP)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_BMP;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_GIF)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_GIF;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_JPEG)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_JPEG;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_JPG)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_JPG;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_PNG)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_PNG;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_TIF)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_TIF;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_TIFF)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_TIFF;
				} else if (matcher1.group(1).equalsIgnoreCase(TYPE_WMF)) {
					imageType = com.renririx.ooxml.flowmodel.basicshapes.Image.TYPE_WMF;
				}
			}
		}

	}

	/**
	 * Computes the image size from the requested values and the decoded image,
	 * keeping the aspect ratio when only one dimension is given.
	 * 
	 * @param width_val
	 *            requested width, or -1
	 * @param height_val
	 *            requested height, or -1
	 */
	private void calcuateImageDimensions(int width_val, int height_val) {
		// Decodes the source so the image's own size can fill in whatever the tag leaves out.
		ViewONEObjectFactory rc = this.getParserContext().getRenderingContext().getObjectFactory();

		MultiFormatImageDecoder decoder = rc.createMultiFormatImageDecoder(rc.createResourceLocator(source));
		float img_width = decoder.getWidth();
		float img_height = decoder.getHeight();
		// Width over height of the decoded image, used to derive the missing dimension.
		float ratio = img_width / img_height;
		// A percentage replaces the pixel value passed in: 50% of a 640 pixel wide image gives
		// 320.
		if(widthPercent != -1) {
			width_val = (int) (img_width * widthPercent / 100);
		}
		if(heightPercent != -1) {
			height_val = (int) (img_height * heightPercent / 100);
		}
		// For an 800 by 600 image: no size gives 800 by 600, width 400 alone gives height 300,
		// height 300 alone gives width 400, and when both are given they are used as is, even if
		// that changes the proportions.
		if (width_val == -1 && height_val == -1) { // No width No height
			width = img_width;
			height = img_height;
		} else if (width_val != -1 && height_val == -1) { // Only width
			width = width_val;
			height = ((1.0f) / ratio) * width_val;
		} else if (width_val == -1 && height_val != -1) { // Only height
			height = height_val;
			width = ratio * height_val;
		} else if (width_val != -1 && height_val != -1) { // width and height both
			width = width_val;
			height = height_val;
		}
	}

	public int getHorizontalSpace() {
		return horizontalSpace;
	}

	public int getVerticalSpace() {
		return verticalSpace;
	}

	public String getSource() {
		return source;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public String getAlign() {
		return align;
	}

	public int getImageType() {
		return imageType;
	}

}
