/*
 * Holds the settings of one list level (level index, level text, numbering format code, alignment,
 * start value, separator, and the paragraph and run properties applied to the number) and turns a
 * counter into its label through ListNumberingFormatter. isSameNumberingLevel decides whether two
 * levels would render the same number marker. CopyNumberingLevel merges a source level into this
 * one, where source values win only with override or where this level still holds its default.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.wml.WmlParagraphProperties;
import com.renririx.ooxml.wml.WmlRunProperties;

public class ListNumberingLevel {
  
  /**
   * Alignment codes stored in textAlignment; TEXT_ALIGN_LEFT is also the value CopyNumberingLevel
   * treats as not yet set.
   */
  public static final int TEXT_ALIGN_LEFT = 1;
  public static final int TEXT_ALIGN_RIGHT = 2;
  /**
   * Codes for what follows the number; setSeparator stores any int without checking it against
   * these.
   */
  public static final int SEPARATOR_NONE =1;
  public static final int SEPARATOR_SPACE =2;
  public static final int SEPARATOR_TAB =3;

  /**
   * CopyNumberingLevel treats the defaults here (0, 0, TEXT_ALIGN_LEFT and 1) as unset in this
   * level, and -1 as unset in the level it copies from.
   */
  protected int numberingLevel = 0;
  /**
   * Null until set; CopyNumberingLevel and isSameNumberingLevel both treat null as no level text.
   */
  protected String numberingLevelText;
  protected int numberingFormat;
  protected int textAlignment = TEXT_ALIGN_LEFT;
  protected int startingNumber = 1;
  /**
   * Both property objects are created per instance, so merging into them changes only this level
   * until a setter installs a caller's object, which is then held by reference.
   */
  protected ParagraphProperties paragraphProperties = new WmlParagraphProperties();
  protected RunProperties runProperties = new WmlRunProperties();
  protected int separator=ListNumberingLevel.SEPARATOR_TAB;  

  public ListNumberingLevel()
  {

  }

  public String formatNumber(int numValue)
  {
    // The label depends only on numberingFormat; the start value, alignment and level text are not
    // consulted here.
    return ListNumberingFormatter.formatNumber(numValue,this.numberingFormat);
  }

  public int getNumberingLevel() {
    return numberingLevel;
  }

  public void setNumberingLevel(int numberingLevel) {
    this.numberingLevel = numberingLevel;
  }

  public int getStartingNumber() {
    return startingNumber;
  }

  public void setStartingNumber(int startingNumber) {
    this.startingNumber = startingNumber;
  }

  public String getNumberingLevelText() {
    return numberingLevelText;
  }

  public ParagraphProperties getParagraphProperties() {
    return paragraphProperties;
  }

  public RunProperties getRunProperties() {
    return runProperties;
  }

  public void setNumberingLevelText(String numberingLevelText) {
    this.numberingLevelText = numberingLevelText;
  }

  public int getNumberingFormat() {
    return numberingFormat;
  }

  public void setNumberingFormat(int numberingFormat) {
    this.numberingFormat = numberingFormat;
  }

  public int getTextAlignment() {
    return textAlignment;
  }

  public void setTextAlignment(int textAlignment) {
    this.textAlignment = textAlignment;
  }

  public void setParagraphProperties(ParagraphProperties paragraphProperties) {
    this.paragraphProperties = paragraphProperties;
  }

  public void setRunProperties(RunProperties runProperties) {
    this.runProperties = runProperties;
  }

  /**
   * Two levels match when level index, format code, run font size, level text and ASCII font name
   * agree, with two null texts or names counting as equal. Alignment, start value, separator and
   * paragraph properties are ignored, and a null argument gives false.
   */
  public boolean isSameNumberingLevel( ListNumberingLevel level ){
    boolean ret=true;

    if(level==null)return(false);

    //check for number
    if(this.numberingLevel!=level.getNumberingLevel())return(false);

    //check for format
    if(this.numberingFormat!=level.getNumberingFormat())return(false);

    //check for runProperties size
    if(this.runProperties.getFontSize()!=level.getRunProperties().getFontSize())return(false);

    //check for numbering level Text
    if(this.numberingLevelText==null && level.getNumberingLevelText()==null );
    else if( (this.numberingLevelText==null && level.getNumberingLevelText()!=null) || 
             (!this.numberingLevelText.equals(level.getNumberingLevelText())) )return(false);
    else if(!this.numberingLevelText.equals(level.getNumberingLevelText()))return(false);


    //check for font name
    if(this.runProperties.getAsciiFontName()==null && level.getRunProperties().getAsciiFontName()==null );
    else if( (this.runProperties.getAsciiFontName()==null && level.getRunProperties().getAsciiFontName()!=null) ||
             (!this.runProperties.getAsciiFontName().equals(level.getRunProperties().getAsciiFontName())) )return(false);

    // Reached only when every check passed, so ret is true here.
    return ret;
  }

  /**
   * Merges another level into this one. With override every set source value wins; without it a
   * value is only taken where this level still holds its default (0 for level index and format,
   * TEXT_ALIGN_LEFT for alignment, 1 for the start value). A null level leaves this one unchanged.
   */
  public void CopyNumberingLevel( ListNumberingLevel level , boolean override )
  {
	    if( level == null )return;
		// Example without override: this level index 0 and source 2 gives 2, while this level 1
		// and source 2 keeps 1; with override the source wins unless it is -1.
		if(level.numberingLevel!=-1 && (override || this.numberingLevel==0) ) this.numberingLevel=level.numberingLevel;
		// The text is copied into a new String rather than sharing the source's reference.
		if(level.numberingLevelText!=null && (override || this.numberingLevelText==null) ) this.numberingLevelText=new String(level.numberingLevelText);
		if(level.numberingFormat!=-1 && (override || this.numberingFormat==0) ) this.numberingFormat=level.numberingFormat;
		if(level.textAlignment!=-1 && (override || this.textAlignment==TEXT_ALIGN_LEFT) ) this.textAlignment=level.textAlignment;
		if(level.startingNumber!=-1 && (override || this.startingNumber==1) ) this.startingNumber=level.startingNumber;
		// Paragraph and run properties are merged by their own copyProperties with the same
		// override flag, so the same precedence applies to them.
		if(override)this.paragraphProperties.copyProperties(level.getParagraphProperties(),true);
		else this.paragraphProperties.copyProperties(level.getParagraphProperties(),false);
		this.runProperties.copyProperties(level.getRunProperties(),override);

  }

/**
 * Returns one of the SEPARATOR_ codes, SEPARATOR_TAB unless set otherwise.
 */
public int getSeparator() {
	return separator;
}

public void setSeparator(int separator) {
	this.separator = separator;
}
  

}
