/*
 * Reads VML stroke settings from XML attributes into a mutable holder of line-drawing values:
 * color, weight, dash array, cap and join codes, arrow-head kinds and sizes, fill kind and
 * opacity. The usual entry point is parse, which reads strokecolor, strokeweight and stroked from
 * a shape element and then passes any child "stroke" element to processTag, so the child's values
 * are applied last and win. processTag is also reached through the element constructor and
 * setStrokeProperties; each attribute present overwrites only its own field, so repeated calls
 * layer on earlier values. Keyword setters map strings to the int constants below, while the int
 * setters store values unchecked, and cap and join values are java.awt.BasicStroke codes.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.xml.XmlElement;

import java.awt.BasicStroke;
import java.awt.Color;

public class StrokeProperties {

	/**
	 * Codes held by startArrowHead and endArrowHead; an unrecognised arrow keyword stores -1,
	 * which matches none of them.
	 */
	public static final int ARROW_HEAD_NONE			= 0;
	public static final int ARROW_HEAD_BLOCK		= 1;
	public static final int ARROW_HEAD_CLASSIC		= 2;
	public static final int ARROW_HEAD_DIAMOND		= 3;
	public static final int ARROW_HEAD_OVAL			= 4;
	public static final int ARROW_HEAD_OPEN			= 5;

	/**
	 * Arrow-head length codes; the keyword setters fall back to MEDIUM for any unknown value
	 * instead of storing an error code.
	 */
	public static final int ARROW_HEAD_LENGTH_SHORT 	= 0;
	public static final int ARROW_HEAD_LENGTH_MEDIUM 	= 1;
	public static final int ARROW_HEAD_LENGTH_LONG  	= 2;

	/**
	 * Arrow-head width codes, with the same MEDIUM fallback for unknown keywords.
	 */
	public static final int ARROW_HEAD_WIDTH_NARROW 	= 0;
	public static final int ARROW_HEAD_WIDTH_MEDIUM 	= 1;
	public static final int ARROW_HEAD_WIDTH_WIDE   	= 2;

	/**
	 * Fill kinds kept in fillType; processTag stores -1 when the filltype keyword is not one of
	 * these.
	 */
	public static final int FILL_TYPE_SOLID			= 0;
	public static final int FILL_TYPE_TILE			= 1;
	public static final int FILL_TYPE_PATTERN		= 2;
	public static final int FILL_TYPE_FRAME			= 3;
	public static final int FILL_TYPE_GRADIENT		= 4;
	public static final int FILL_TYPE_GRADIENT_RADIAL= 5;
	public static final int FILL_TYPE_GRADIENT_CENTER= 6;
	
	public static final int IMAGE_ASPECT_RATIO_IGNORE  = 0;
	public static final int IMAGE_ASPECT_RATIO_ATLEAST = 1; 
	public static final int IMAGE_ASPECT_RATIO_ATMOST  = 2; 
	
	public static final int LINE_STYLE_SINGLE				= 0;
	public static final int LINE_STYLE_THIN_THIN				= 1;
	public static final int LINE_STYLE_THIN_THICK			= 2;
	public static final int LINE_STYLE_THICK_THIN			= 3;
	public static final int LINE_STYLE_THICK_BETWEEN_THIN	= 4;
	
	/**
	 * A null dash array means a continuous line; otherwise it holds alternating dash and gap
	 * lengths, as BasicStroke expects.
	 */
	private float dashPattern[] = null;
	private int fillType = FILL_TYPE_SOLID;
	private int endArrowHead = ARROW_HEAD_NONE;
	private int endArrowHeadLenght = ARROW_HEAD_LENGTH_MEDIUM;
	/**
	 * Holds a BasicStroke cap code; the default 0 is CAP_BUTT.
	 */
	private int endCap = 0;//BasicStroke.CAP_BUTT;
	/**
	 * Holds a BasicStroke join code; the default 1 is JOIN_ROUND.
	 */
	private int lineJoinStyle = 1;//BasicStroke.JOIN_ROUND;
	private int startArrowHead = ARROW_HEAD_NONE;
	private int startArrowHeadLength = ARROW_HEAD_LENGTH_MEDIUM;
	private int startArrowHeadWidth = ARROW_HEAD_WIDTH_MEDIUM;
	private int endArrowHeadWidth = ARROW_HEAD_WIDTH_MEDIUM;
	/**
	 * Kept as an int and replaced only when the miterlimit attribute parses as an integer.
	 */
	private int miterJointLimit = 8;

	/**
	 * Replaced by whatever Utilities.adjustOpacity returns for the opacity attribute, cast to
	 * float.
	 */
	private float opacity = 255.0f;
	// 1 = stroked, 0 = not stroked, -1 = not specified
	private int stroked = -1;
	private java.awt.Color stroke_color = Color.BLACK;
	/**
	 * Besides the line width, this value sets the lengths of the "1 1" dash pattern.
	 */
	private float weight = 0.75f;
	public StrokeProperties() {
		
	}
	public StrokeProperties(WmlContext context){
		
	}
	
	public StrokeProperties(XmlElement element, WmlContext context){
		processTag(element);
	}
	public void setStrokeProperties(XmlElement element){
		processTag(element);
	}
	/**
	 * A null element is a no-op, and each block runs only when its attribute is present, so absent
	 * attributes keep their current values.
	 */
	private void processTag(XmlElement element){
		if (element == null) return ;
		
		if (element.hasAttribute(null, "on")) {
			if (element.getBooleanAttribute(null, "on", false))
				this.stroked = 1;
			else
				this.stroked = 0;
		}
		if (element.hasAttribute(null, "color")) {
			String color = element.getAttribute(null, "color", false);
			// The keyword "auto" is mapped to the color name "Black" before parsing, in any letter
			// case.
			if (color.equalsIgnoreCase("auto")) color = "Black";
			stroke_color = Utilities.parseColor(color, null);
		}
		if (element.hasAttribute(null, "weight")) {
			weight = Utilities.parseFloat(element.getAttribute(null, "weight", false));
		}			
		// Weight is read just above, so a "1 1" pattern uses the new weight: weight="2" with
		// dashstyle="1 1" gives {2, 4}. The endcap attribute is read later, so setDashPattern sees
		// the cap from before this call.
		if (element.hasAttribute(null, "dashstyle")) {
			String dashStyle = element.getAttribute(null, "dashstyle", false);
			setDashPattern(dashStyle);
		}			
		if (element.hasAttribute(null, "color2")) {
			String color = element.getAttribute(null,"color2", false);
			if (color.equalsIgnoreCase("auto")) color = "Black";
		}
		if (element.hasAttribute(null, "endarrow")) {
			String value = element.getAttribute(null, "endarrow", false);
			setEndArrowHead(value);
		}
		
		if (element.hasAttribute(null, "endarrowlength")) {
			String value = element.getAttribute(null, "endarrowlength", false);
			setEndArrowHeadLength(value);
		}
		
		if (element.hasAttribute(null, "endarrowwidth")) {
			String value = element.getAttribute(null, "endarrowwidth", false);
			setEndArrowHeadWidth(value);			
		}
	
		// Values are matched case-sensitively; anything other than flat, round or square falls
		// back to CAP_BUTT.
		if (element.hasAttribute(null, "endcap")) {
			String value = element.getAttribute(null, "endcap", false);
			
			if (value.equals("flat")) endCap = BasicStroke.CAP_BUTT;
			else if (value.equals("round")) endCap = BasicStroke.CAP_ROUND;
			else if (value.equals("square")) endCap = BasicStroke.CAP_SQUARE;
			else endCap = BasicStroke.CAP_BUTT;
		}
		
		// Matched case-sensitively; an unknown keyword stores -1 rather than keeping the previous
		// fill type.
		if (element.hasAttribute(null, "filltype")) {
			String value = element.getAttribute(null, "filltype", false);
			
			if (value.equals("frame")) setFillType(StrokeProperties.FILL_TYPE_FRAME);
			else if (value.equals("gradient")) setFillType(StrokeProperties.FILL_TYPE_GRADIENT);
			else if (value.equals("gradientcenter")) setFillType(StrokeProperties.FILL_TYPE_GRADIENT_CENTER);
			else if (value.equals("gradientradial")) setFillType(StrokeProperties.FILL_TYPE_GRADIENT_RADIAL);
			else if (value.equals("pattern")) setFillType(StrokeProperties.FILL_TYPE_PATTERN);
			else if (value.equals("solid")) setFillType(StrokeProperties.FILL_TYPE_SOLID);
			else if (value.equals("tile")) setFillType(StrokeProperties.FILL_TYPE_TILE);
			
			else setFillType(-1);
		}
		
		// An unknown keyword selects JOIN_MITER, not the JOIN_ROUND default.
		if (element.hasAttribute(null, "joinstyle")) {
			String value = element.getAttribute(null, "joinstyle", false);

			if (value.equals("round")) lineJoinStyle = BasicStroke.JOIN_ROUND;
			else if (value.equals("bevel")) lineJoinStyle = BasicStroke.JOIN_BEVEL;
			else if (value.equals("miter")) lineJoinStyle = BasicStroke.JOIN_MITER;
			else lineJoinStyle = BasicStroke.JOIN_MITER; 
		}
		
		if (element.hasAttribute(null, "miterlimit")) {
			// A non-integer text such as "8.5" makes parseInt throw; the exception is caught and
			// the previous limit stays.
			try {
				miterJointLimit = Integer.parseInt(element.getAttribute(null, "miterlimit", false));
			} catch (Exception e) {}			
		}
		
		if (element.hasAttribute(null, "startarrow")) {
			String value = element.getAttribute(null, "startarrow", false);
			setStartArrowHead(value);			
		}
		
		if (element.hasAttribute(null, "startarrowlength")) {
			String value = element.getAttribute(null, "startarrowlength", false);
			setStartArrowHeadLength(value);
		}
		
		if (element.hasAttribute(null, "startarrowwidth")) {
			String value = element.getAttribute(null, "startarrowwidth", false);			
			setStartArrowHeadWidth(value);
		}
		
		if (element.hasAttribute(null, "opacity")) {
			String value = element.getAttribute(null, "opacity", false);
			this.opacity = (float) Utilities.adjustOpacity(value);	
		}
	}

	/**
	 * Keywords are matched exactly; any other value clears the pattern to null, and a null value
	 * throws NullPointerException. For example, "dashdot" gives 18 on, 13 off, 5 on, 13 off, and
	 * "1 1" with weight 0.75 gives {0.75, 1.5}.
	 */
	public void setDashPattern(String value) {
		if (value.equals("dash")) {
			dashPattern = new float[]{10f, 5f};
		}else if (value.equals("1 1") && endCap == BasicStroke.CAP_ROUND) {
			dashPattern = new float[]{weight, (2f * weight)};
		}else if (value.equals("1 1")) {
			dashPattern = new float[]{weight, (2f * weight)};
		}else if (value.equals("dashdot")) {
			dashPattern = new float[]{18f, 13f,5f,13f};
		}else if (value.equals("longdash")) {
			dashPattern = new float[]{40f, 15f};
		}else if (value.equals("longdashdot")) {
			dashPattern = new float[]{40f, 15f,5f,15f};
		}else if (value.equals("longdashdotdot")) {
			dashPattern = new float[]{40f, 15f,5f,15f,5f,15f};
		}else{
			dashPattern = null;
		}	
	}

	/**
	 * Maps an arrow keyword to an ARROW_HEAD_ code; any other string stores -1.
	 */
	public void setEndArrowHead(String value) {
		if (value.equals("none")) {
			endArrowHead = ARROW_HEAD_NONE;
		}else if (value.equals("block")){
			endArrowHead = ARROW_HEAD_BLOCK;
		}else if (value.equals("classic")){
			endArrowHead = ARROW_HEAD_CLASSIC;
		}else if (value.equals("diamond")){
			endArrowHead = ARROW_HEAD_DIAMOND;
		}else if (value.equals("oval")) {
			endArrowHead = ARROW_HEAD_OVAL;
		}else if (value.equals("open")){
			endArrowHead = ARROW_HEAD_OPEN;
		}else{
			endArrowHead = -1;
		}
	}

	/**
	 * Same mapping as setEndArrowHead, applied to the start of the line; any other string stores
	 * -1.
	 */
	public void setStartArrowHead(String value) {
		if (value.equals("none")) {
			startArrowHead = ARROW_HEAD_NONE;
		}else if (value.equals("block")){
			startArrowHead = ARROW_HEAD_BLOCK;
		}else if (value.equals("classic")){
			startArrowHead = ARROW_HEAD_CLASSIC;
		}else if (value.equals("diamond")){
			startArrowHead = ARROW_HEAD_DIAMOND;
		}else if (value.equals("oval")) {
			startArrowHead = ARROW_HEAD_OVAL;
		}else if (value.equals("open")){
			startArrowHead = ARROW_HEAD_OPEN;
		}else{
			startArrowHead = -1;
		}
	}

	/**
	 * "short", "medium" and "long" map to their codes; any other string resets to MEDIUM.
	 */
	public void setStartArrowHeadLength(String value) {
		if (value.equals("short")){
			startArrowHeadLength = ARROW_HEAD_LENGTH_SHORT;
		}else if (value.equals("medium")){
			startArrowHeadLength = ARROW_HEAD_LENGTH_MEDIUM;
		}else if (value.equals("long")) {
			startArrowHeadLength = ARROW_HEAD_LENGTH_LONG;
		}else{
			startArrowHeadLength = ARROW_HEAD_LENGTH_MEDIUM;
		}
	}
	
	/**
	 * Same mapping for the end arrow; unknown strings reset to MEDIUM.
	 */
	public void setEndArrowHeadLength(String value) {
		if (value.equals("short")){
			endArrowHeadLenght = ARROW_HEAD_LENGTH_SHORT;
		}else if (value.equals("medium")){
			endArrowHeadLenght = ARROW_HEAD_LENGTH_MEDIUM;
		}else if (value.equals("long")) {
			endArrowHeadLenght = ARROW_HEAD_LENGTH_LONG;
		}else{
			endArrowHeadLenght = ARROW_HEAD_LENGTH_MEDIUM;
		}
	}
	
	/**
	 * Only the stroked flag is merged. A -1 in prop is never copied; with overwrite false, prop's
	 * value fills in only when this object is still -1. Example: this 0, prop 1 gives 0 without
	 * overwrite and 1 with it.
	 */
	public void copyProperties(StrokeProperties prop, boolean overwrite)
	{
		if (prop == null)
			return;
		
		if (prop.stroked != -1) {
			if (overwrite || stroked == -1) {
				stroked = prop.stroked;
			}
		}
	}
	
	public void setStrokeColor(String color)
	{
		this.stroke_color = Utilities.parseColor(color, null);
	}
	
	public void setStrokeColor(Color color)
	{
		this.stroke_color = color;
	}

	@Override
	public String toString()
	{
		String ret = "";
		
		ret = "StrokeColor: " + getStrokeColor() + "/waight: " + getWeight();
		
		return ret;
	}
	
	/**
	 * Shape-level attributes are applied first, and the child stroke element after them, so
	 * stroke-element values override strokecolor and strokeweight when both are given.
	 */
	public void parse(XmlElement pict, Context context)
	{
		if(pict.hasAttribute(null, "strokecolor")) {
			String color = pict.getAttribute(null,"strokecolor", false);
			if (color.equalsIgnoreCase("auto")) color = "Black";
			this.setStrokeColor(color);
		}

		if(pict.hasAttribute(null, "strokeweight"))	
			this.setWeight(Utilities.parseFloat(pict.getAttribute(null,"strokeweight", false)));
		
		// Sets the tri-state flag to 1 or 0 only when the attribute exists; otherwise it stays as
		// before, -1 on a fresh object.
		if(pict.hasAttribute(null, "stroked"))
			if (pict.getBooleanAttribute(null,"stroked", true)) this.setStroked(1);
			else this.setStroked(0);

		// Only the first matching child is looked up; processTag then applies its attributes over
		// the values set above.
		XmlElement eStroke = pict.getChild(null, "stroke");
		if (eStroke != null)
			this.setStrokeProperties(eStroke);
	}
	
	
	/**
	 * "narrow", "medium" and "wide" map to their codes; any other string resets to MEDIUM.
	 */
	public void setStartArrowHeadWidth(String value) {
		if (value.equals("narrow")){
			startArrowHeadWidth = ARROW_HEAD_WIDTH_NARROW;
		}else if (value.equals("medium")){
			startArrowHeadWidth = ARROW_HEAD_WIDTH_MEDIUM;
		}else if (value.equals("wide")) {
			startArrowHeadWidth = ARROW_HEAD_WIDTH_WIDE;
		}else{
			startArrowHeadWidth = ARROW_HEAD_WIDTH_MEDIUM;
		}				
	}
	
	/**
	 * Same width mapping for the end arrow, with the MEDIUM fallback.
	 */
	public void setEndArrowHeadWidth(String value) {
		if (value.equals("narrow")){
			endArrowHeadWidth = ARROW_HEAD_WIDTH_NARROW;
		}else if (value.equals("medium")){
			endArrowHeadWidth = ARROW_HEAD_WIDTH_MEDIUM;
		}else if (value.equals("wide")) {
			endArrowHeadWidth = ARROW_HEAD_WIDTH_WIDE;
		}else{
			endArrowHeadWidth = ARROW_HEAD_WIDTH_MEDIUM;
		}		
	}
	
	public Color getStrokeColor() {
		return stroke_color;
	}

	public float getOpacity() {
		return opacity;
	}
	
	public float getWeight() {
		return weight;
	}

	public int getEndCap() {
		return endCap;
	}
	
	public int getLineJoinStyle() {
		return lineJoinStyle;
	}
	
	public int getMiterJointLimit() {
		return miterJointLimit;
	}

	public void setMiterJointLimit(int miterJointLimit) {
		this.miterJointLimit = miterJointLimit;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public int getStroked() {
		return stroked;
	}
	
	/**
	 * An unspecified state (-1) counts as stroked, so only an explicit 0 returns false; any other
	 * stored number also returns false.
	 */
	public boolean isStroked() {
		if (stroked == 1 || stroked == -1) return true;
		else return false;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	/**
	 * Stores any int without checking; callers should use 1, 0 or -1 so isStroked and
	 * copyProperties behave as described.
	 */
	public void setStroked(int stroked) {
		this.stroked = stroked;
	}

	public int getEndArrowHead() {
		return endArrowHead;
	}

	/**
	 * Stores the code as given, with no check against the ARROW_HEAD_ constants.
	 */
	public void setEndArrowHead(int endArrowHead) {
		this.endArrowHead = endArrowHead;
	}

	public int getStartArrowHead() {
		return startArrowHead;
	}

	public void setStartArrowHead(int startArrowHead) {
		this.startArrowHead = startArrowHead;
	}
	
	
	/**
	 * Returns arrow head lenght information
	 */	
	public int getEndArrowHeadLenght() {
		return endArrowHeadLenght;
	}

	public void setEndArrowHeadLenght(int endArrowHeadLenght) {
		this.endArrowHeadLenght = endArrowHeadLenght;
	}

	public int getStartArrowHeadLength() {
		return startArrowHeadLength;
	}

	public void setStartArrowHeadLength(int startArrowHeadLength) {
		this.startArrowHeadLength = startArrowHeadLength;
	}

	public int getStartArrowHeadWidth() {
		return startArrowHeadWidth;
	}

	public void setStartArrowHeadWidth(int startArrowHeadWidth) {
		this.startArrowHeadWidth = startArrowHeadWidth;
	}

	public int getEndArrowHeadWidth() {
		return endArrowHeadWidth;
	}
	
	public void setEndArrowHeadWidth(int endArrowHeadWidth) {
		this.endArrowHeadWidth = endArrowHeadWidth;
	}

	/**
	 * Returns fill properties. 
	 */
	public int getFillType() {
		return fillType;
	}

	/**
	 * Sets fill properties
	 * @param fillType can be one of the FILL_TYPE_ constants
	 */
	public void setFillType(int fillType) {
		// No range check is done, so -1 from processTag or any other int is stored as is.
		this.fillType = fillType;
	}
	
	public void setOpacity(float value)
	{
		// Stores the value directly, bypassing the adjustOpacity conversion that processTag
		// applies.
		this.opacity = value;
	}

}
