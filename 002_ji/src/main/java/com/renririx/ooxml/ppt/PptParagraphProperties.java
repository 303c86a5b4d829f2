/*
 * Extends the flow-model paragraph properties with PPT bullet data, spacing given as line
 * multiples and a start character index. The record constructor copies each ParagraphRun field
 * only when its present flag is set, converting units as it goes. Fields left unset keep the
 * sentinel -1 (or -1.0f, or null). copyProperties relies on these sentinels to merge one set of
 * properties into another.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.ParagraphRun;
import com.renririx.ooxml.flowmodel.ParagraphProperties;

import java.awt.Color;

/**
 * ParagraphProperties specific to Microsoft PPT
 * 
 */

public class PptParagraphProperties extends ParagraphProperties {
	/** default indentation */
	public static final int DEFAULT_INDENT=0x0000a9c1;
	/** indentation of first line. */
	public static final int DEFAULT_INDENT_FIRSTLINE=0xffff5892;
	
	/**
	 * -1 means unset. The constructor always sets it from the record, and the bullet fields are
	 * filled only when it is nonzero.
	 */
	private int hasBullet=-1;
	
	private String bulletString;
	
	private String bulletFontName;
	
	private int bulletFontPercentSize=-1;
	
	private Color bulletColor;
	
	private int bulletHanging=-1;	 
	
	/**
	 * -1.0f means unset. A record value of 150 gives a factor of 1.5; when absolute spacing is
	 * used instead, the factor is 0.
	 */
	private float spacingBeforeFactor=-1.0F;         
	
	private float spacingAfterFactor=-1.0F;          
	
	private int startCharIndex=-1;                
	
	public PptParagraphProperties() {
		super();
	}
	
	public PptParagraphProperties(ParagraphRun paraRecord, PptContext context) {
		super();
		if (paraRecord.getLeftMarginPresent()){
			// LeftMargin is scaled by 72/576, so 288 becomes 36.
			this.indentationLeft = paraRecord.LeftMargin * 72 / 576;
		}
		if (paraRecord.getAlignmentPresent()) {
			// Alignment values 0 to 3 pass through unchanged. Any other value leaves align at the
			// inherited default.
			switch (paraRecord.Alignment) {
			case 0 :		
				align = 0;
				break;
			case 1 :		
				align = 1;
				break;
			case 2 :		
				align = 2;
				break;
			case 3 :		
				align = 3;
				break;
			}
			
		}
		if (paraRecord.getTextDirectionPresent()){
			this.bidi=paraRecord.TextDirection;
		}
		if (paraRecord.getSpaceBeforePresent()){
			float temp = paraRecord.SpaceBefore;
			// A non-negative value is a percentage: 50 gives factor 0.5 with absolute spacing 0. A
			// negative value is absolute: -288 gives 288*72/576 = 36 with factor 0. A value of 0
			// leaves both at 0.
			if (0 <= temp) {
				this.spacingBeforeFactor = (float) (temp / 100.00);
				this.spacingBefore =  0.0f;
			} else {
				this.spacingBefore = -1 * temp* 72/576;
				this.spacingBeforeFactor =  0.0f;
			}
		}
		if (paraRecord.getSpaceAfterPresent()){
			float tem = paraRecord.SpaceAfter;
			if (0 <= tem) {
				this.spacingAfterFactor =(float) (tem / 100.00);
				this.spacingAfter =  0.0f;
			} else {
				this.spacingAfter = -1 * tem* 72/576;
				this.spacingAfterFactor =  0.0f;
			}
		}
		if (paraRecord.getLineSpacingPresent()){
			float multipliedLeadingFactor=paraRecord.LineSpacing;
			// A positive value is a percentage multiplier with lineRule 0: 120 gives 1.2. Zero or
			// negative is exact spacing with lineRule 1: -1152 gives 144, and 0 gives spacing 0.
			if (0 < multipliedLeadingFactor) {			
				float multipliedLeading = (float) (multipliedLeadingFactor / 100.00);
				this.lineRule = 0;
				this.multipliedLeading = multipliedLeading;
				this.spacingLine = -1;
			} else {
				float spacingLine = -1 * multipliedLeadingFactor;
				this.lineRule = 1;
				this.multipliedLeading = -1;
				this.spacingLine = spacingLine * 72 / 576;
			}
		}                                            
		// The indent level and bullet flag are copied whether or not other fields are present.
		this.numberingLevel=paraRecord.IndentLevel;
		this.hasBullet=paraRecord.getHasBullet();
		if (hasBullet!=0){                 
			if (paraRecord.getBulletCharPresent()) {                                        
				// The bullet string holds the single bullet character.
				bulletString= new String();
				bulletString+=paraRecord.BulletChar;
			}
			if (paraRecord.getBulletHasFont()) {
				// The typeface index goes through the font collection, which returns its default
				// font name when the index is past the end of its list.
				this.bulletFontName=context.getFontCollection().getFontName(paraRecord.BulletTypefaceIdx);
			}
			if (paraRecord.getBulletHasSize()) {
				this.bulletFontPercentSize = paraRecord.BulletSize;
			}
			if (paraRecord.getBulletHasColor()) {
				if (paraRecord.BulletColor != null) {
					// A negative index means explicit RGB. Otherwise it is a scheme color index,
					// resolved only if the context already holds scheme colors; if not,
					// bulletColor stays null.
					if (paraRecord.BulletColor.Index < 0) {
						this.bulletColor = new Color(paraRecord.BulletColor.Red,paraRecord.BulletColor.Green, paraRecord.BulletColor.Blue);
					} else if (context.getSchemeColors() != null){
						this.bulletColor = context.getSchemeColors().getColor(paraRecord.BulletColor.Index);
					}
				}
			}
			if (paraRecord.getIndentPresent()) {
				// Hanging is the left indent minus this indent, computed only when a left indent
				// was set. For example, a left indent of 36 and an Indent of 0 give a hanging of
				// 36.
				int indent = paraRecord.Indent * 72 / 576;  
				if (indentationLeft != -1) {
					bulletHanging = indentationLeft - indent;
				}
			}
		}
		
	}
	
	/**
	 * Method copyProperties()
	 * 
	 * Copy the properties from the given properties, with the ability to
	 * overwrite current properties by provided ones.
	 * 
	 * @param properties - the values to copy
	 * @param overwrite if <code>true</code> every set value of the given
	 *          properties replaces the current one,
	 *          if <code>false</code> only unset current properties are filled
	 */
	public void copyProperties(PptParagraphProperties properties, boolean overwrite) {
		if (properties == null){
			return; 
		}
		// Base fields merge first. Each field below then takes the source value only if the source
		// has it set and either overwrite is true or this field is unset. With overwrite false, a
		// red bullet color here stays red even if the source is blue.
		super.copyProperties(properties, overwrite);
		if ((properties.hasBullet != -1) && (overwrite || (this.hasBullet==-1))) {
			this.hasBullet = properties.hasBullet;
		}
		if ((properties.bulletString!= null) && (overwrite || (this.bulletString== null))) {
			this.bulletString = properties.bulletString;
		}
		if ((properties.bulletFontName != null) && (overwrite || (this.bulletFontName == null))) {
			this.bulletFontName = properties.bulletFontName;
		}
		if ((properties.bulletFontPercentSize !=-1) && (overwrite || (this.bulletFontPercentSize==-1))) {
			this.bulletFontPercentSize = properties.bulletFontPercentSize;
		}
		if ((properties.bulletColor != null) && (overwrite || (this.bulletColor == null))) {
			this.bulletColor = properties.bulletColor;
		}
		if ((properties.bulletHanging != -1) && (overwrite || (this.bulletHanging == -1))) {
			this.bulletHanging = properties.bulletHanging;
		}
		// Float fields compare exactly against the -1.0f sentinel, so only an untouched value
		// counts as unset.
		if ((properties.spacingBeforeFactor != -1.0f) && (overwrite || (this.spacingBeforeFactor == -1.0f))) {
			this.spacingBeforeFactor = properties.spacingBeforeFactor;
		}
		if ((properties.spacingAfterFactor != -1.0f) && (overwrite || (this.spacingAfterFactor == -1.0f))) {
			this.spacingAfterFactor = properties.spacingAfterFactor;
		}
		if ((properties.startCharIndex != -1) && (overwrite || (this.startCharIndex == -1))) {
			this.startCharIndex = properties.startCharIndex;
		}
	}                                                
	
	public int getHasBullet() {
		return hasBullet;
	}
	
	public String getBulletString() {
		return bulletString;
	}
	
	public String getBulletFontName() {
		return bulletFontName;
	}
	
	public Color getBulletColor() {
		return bulletColor;
	}
	
	public int getBulletHanging() {
		return bulletHanging;
	}
	
	public void setHasBullet(int hasBullet) {
		this.hasBullet = hasBullet;
	}
	
	public void setBulletString(String bulletString) {
		this.bulletString = bulletString;
	}
	
	public void setBulletFontName(String bulletFontName) {
		this.bulletFontName = bulletFontName;
	}
	
	public void setBulletColor(Color bulletColor) {
		this.bulletColor = bulletColor;
	}
	
	public void setBulletHanging(int bulletHanging) {
		this.bulletHanging = bulletHanging;
	}
	
	/**
	 * Returns -1.0f when unset, 0 when spacing before is absolute, and otherwise the multiplier.
	 */
	public float getSpacingBeforeFactor() {
		return spacingBeforeFactor;
	}
	
	public void setSpacingBeforeFactor(float spacingBeforeFactor) {
		this.spacingBeforeFactor = spacingBeforeFactor;
	}
	
	public float getSpacingAfterFactor() {
		return spacingAfterFactor;
	}
	
	public void setSpacingAfterFactor(float spacingAfterFactor) {
		this.spacingAfterFactor = spacingAfterFactor;
	}
	
	/**
	 * The record constructor never sets this field, so it is -1 unless set here or merged in by
	 * copyProperties.
	 */
	public int getStartCharIndex() {
		return startCharIndex;
	}
	
	public void setStartCharIndex(int startCharIndex) {
		this.startCharIndex = startCharIndex;
	}
	
	/**
	 * Holds the raw BulletSize from the record, or -1 when none was given.
	 */
	public int getBulletFontPercentSize() {
		return bulletFontPercentSize;
	}
	
	public void setBulletFontPercentSize(int bulletFontPercentSize) {
		this.bulletFontPercentSize = bulletFontPercentSize;
	}
}
