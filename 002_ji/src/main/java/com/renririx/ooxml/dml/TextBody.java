/*
 * Builds the paragraph list of a text body. parse first builds the list style from lstStyle and
 * reads bodyPr, then turns each p element into a Paragraph seeded with the list style's level-1
 * defaults. For each paragraph it adds bullet numbering through applyBullets and fills any unset
 * alignment and indentation. At the end the whole list goes through
 * StoryRunSpllitter.SplitParagraphs. One numbering instance is carried from paragraph to
 * paragraph, so bullets share numbering until a level definition conflicts. fontName, fontColor
 * and modifyRunsProps are separate setters that parse does not use.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.ListAbstractNumbering;
import com.renririx.ooxml.common.ListNumberingInstance;
import com.renririx.ooxml.common.ListNumberingLevel;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.layoutengine.StoryRunSpllitter;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class TextBody {

	private BodyProperties bodyProperties = null;
	private StyleManager lstStyleManager = null;
	private ArrayList<com.renririx.ooxml.flowmodel.Paragraph> paragraphs = new ArrayList<com.renririx.ooxml.flowmodel.Paragraph>();
	/**
	 * Set only through setFontStyle and read back by the getters; parse never touches these two
	 * fields.
	 */
	private String fontName = null;
	private Color fontColor = null;
	private HashMap<String, String> colorMap = null;

	public void setColorMap(HashMap colorMap) {
		this.colorMap = colorMap;
	}

	/**
	 * Keeps clones of the given list style and body properties. When no body properties are given,
	 * a fresh BodyProperties is used, so parse and getBodyProperties never see null.
	 */
	public TextBody(StyleManager listStyle, BodyProperties inputBodyProperties,HashMap colorMap)	{
		if (listStyle != null)
			this.lstStyleManager = (StyleManager) listStyle.clone();

		if (inputBodyProperties != null)
			this.bodyProperties = (BodyProperties) inputBodyProperties.clone();
		else
			this.bodyProperties = new BodyProperties();
		this.colorMap=colorMap;
	}

	/**
	 * Leaves the list style and colorMap null until parse or setColorMap supplies them.
	 */
	public TextBody()	{
		bodyProperties = new BodyProperties();
	}

	public void setFontStyle(String fontName, Color fontColor) {
		this.fontName = fontName;
		this.fontColor = fontColor;
	}

	public String getFontName()	{
		return fontName;
	}

	public Color getFontColor()	{
		return fontColor;
	}

	/**
	 * textBodyXmlElement must not be null. The list style is read before the p elements so that
	 * the defaults chosen below reflect it.
	 */
	public void parse(XmlElement textBodyXmlElement, Context context) {
		XmlElement lstStyleXmlElement = textBodyXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lstStyle");
		if (lstStyleXmlElement != null) {
			lstStyleManager = new StyleManager(lstStyleManager, lstStyleXmlElement,
					context,colorMap);
		}

		XmlElement bodyPrXmlElement = textBodyXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
		if (bodyPrXmlElement != null) {
			bodyProperties.parse(bodyPrXmlElement);
		}

		// With no p children the method returns early, leaving paragraphs as they were, and the
		// split step is skipped.
		XmlElement[] pXmlElements = textBodyXmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		if (pXmlElements == null) return;

		// Defaults come from list style level 1, otherwise from the list style's default paragraph
		// properties, otherwise from ParagraphProperties(0).
		ParagraphProperties defaultProperties = new ParagraphProperties(0);

		if (lstStyleManager != null) {
			if (lstStyleManager.getLevelProperties(1) != null)

				defaultProperties = lstStyleManager.getLevelProperties(1);
			else
				defaultProperties = lstStyleManager.getDefaultParagraphProperties();
		}

		ListNumberingInstance listNumInstance = null;
		// Holds the last numbering id issued. applyBullets increments its own copy, and the id is
		// read back from the returned instance.
		int abstractNum = 0;
		for (int i = 0; i < pXmlElements.length; i++) {
			Paragraph p = new Paragraph(pXmlElements[i], context, this, defaultProperties,colorMap);

			ParagraphProperties paraPropertie = (ParagraphProperties) p.getProps();



			// The run style for a placeholder run is merged in order: paragraph default run
			// properties, then end-paragraph properties, then the last run of the previous
			// paragraph. A previous paragraph always has a run, because an empty one gets a
			// placeholder before being added.
			RunProperties defaultRunProp = new RunProperties();
			RunProperties paraPr = p.getEndPragProps();
			defaultRunProp.copyProperties(paraPropertie.getDefaultRunProperties(), true);
			defaultRunProp.copyProperties(paraPr, true);
			if(i>0)
			{
				ArrayList paraRuns = ((Paragraph)paragraphs.get(paragraphs.size()-1)).getRuns();
				defaultRunProp.copyProperties(((Run) paraRuns.get(paraRuns.size()-1)).getProps(),true);
			}

			// Only the first paragraph loses its space-before.
			if(i==0)
				((ParagraphProperties) p.getProps()).setSpacingBefore(0);


			// autofit value 1: shrink the text on overflow
			if(getBodyProperties().getAutoFit()==1)
				p.getProps().reduceTextSize(getBodyProperties().getLineSpaceReduction());


			// Bullets are applied only to paragraphs that have text. A paragraph without a bullet
			// keeps the carried instance unchanged.
			if(p.getPlainTextOnly().length() > 0) {
				ListNumberingInstance listInstance = applyBullets(p, listNumInstance,abstractNum);

				if(listInstance != null) {
					listNumInstance = listInstance;
					abstractNum = Integer.parseInt(listNumInstance.getAbstractNumId());
				}
			}


				if (p.getRuns().size() == 0) {


					// A paragraph with no runs gets one run holding a single space, styled with
					// defaultRunProp.
					Run run = new Run(defaultRunProp, null, null);


					RunContent runContent = new RunContent(RunContent.TYPE_TEXT_STRING, " ");
					run.addContent(runContent);

					p.add2Runs(run);
				}


			// -1 means unset. This step runs after applyBullets, so a first-line value of -1 left
			// there is reset to 0 here. Unset left indentation becomes 27.
			if (((ParagraphProperties) p.getProps()).getAlign() == -1)
				((ParagraphProperties) p.getProps()).setAlign(0);


			if (((ParagraphProperties) p.getProps()).getIndentationFirstLine() == -1)
				((ParagraphProperties) p.getProps()).setIndentationFirstLine(0);


			if (((ParagraphProperties) p.getProps()).getIndentationLeft() == -1)
				((ParagraphProperties) p.getProps()).setIndentationLeft(27);


			if (((ParagraphProperties) p.getProps()).getIndentationRight() == -1)
				((ParagraphProperties) p.getProps()).setIndentationRight(0);

			paragraphs.add(p);
		}

		// Splitting happens once, after every paragraph has been added.
		paragraphs = StoryRunSpllitter.SplitParagraphs(paragraphs);
	}

	/**
	 * Returns the numbering instance to carry forward. The level definition comes from the
	 * paragraph, or else from list style level numberingLevel+1. A new instance is created when
	 * there is none yet, or when the cached definition at the same level differs. For example,
	 * starting from id 0 the first bullet gets instance "1", and a later conflicting level-0
	 * definition gets "2". A matching cached level only takes over the new colour.
	 */
	private ListNumberingInstance applyBullets(Paragraph p, ListNumberingInstance listInstance,int abstractNumId) {
		ListNumberingLevel listLvl = null;
		ListNumberingLevel listLvlStyle = null;

		ParagraphProperties pProps=(ParagraphProperties) p.getProps();
		if(pProps == null || pProps.isAllowBullet() == false)
			return listInstance;

		listLvl = pProps.getListNumberingLevel();
		ParagraphProperties localListParaProperties = this.getListStyles() == null ? null : this.getListStyles().getLevelProperties(pProps.getNumberingLevel() + 1);

		if(localListParaProperties != null && localListParaProperties.getListNumberingLevel() != null)
			listLvlStyle = localListParaProperties.getListNumberingLevel();

		if(listLvl == null) {
			if(listLvlStyle == null)
				return listInstance;

			listLvl = new ListNumberingLevel();

			listLvl.CopyNumberingLevel(listLvlStyle, false);

			listLvl.setNumberingLevel(pProps.getNumberingLevel());
			listLvl.getParagraphProperties().setNumberingLevel(pProps.getNumberingLevel());

		}

		if(listInstance == null) {
			listInstance = new ListNumberingInstance();
			abstractNumId++;

			listInstance.setAbstractNumId(abstractNumId + "");
			listInstance.setAbstractNum(new ListAbstractNumbering());
			listInstance.getAbstractNum().setLevels(new HashMap<Integer, ListNumberingLevel>());
		}

		ListNumberingLevel cachedLvl = listInstance.getAbstractNum().getLevels().get(new Integer(listLvl.getNumberingLevel()));

		if(cachedLvl == null)
			listInstance.getAbstractNum().getLevels().put(new Integer(listLvl.getNumberingLevel()), listLvl);
		else {
			if(listLvl.isSameNumberingLevel(cachedLvl) == true)
			{
				com.renririx.ooxml.flowmodel.RunProperties color = listLvl.getRunProperties();
				cachedLvl.getRunProperties().setColor(color.getColor());

			}
			else {
				listInstance = new ListNumberingInstance();
				abstractNumId++;

				listInstance.setAbstractNumId(abstractNumId + "");
				listInstance.setAbstractNum(new ListAbstractNumbering());
				listInstance.getAbstractNum().setLevels(new HashMap());
				listInstance.getAbstractNum().getLevels().put(new Integer(listLvl.getNumberingLevel()), listLvl);
			}
		}

		ListNumberingText listNumber;

		// numbering format 3 is a bullet
		if(listLvl.getNumberingFormat() == 3)
			listNumber = listInstance.getListNumberingText(listLvl.getNumberingLevel(), false);
		else
			listNumber = listInstance.getListNumberingText(listLvl.getNumberingLevel(), true);


		// Rebuilds the numbering text with its own RunProperties, filled by copyProperties, and
		// with the paragraph's hanging value.
		com.renririx.ooxml.flowmodel.RunProperties listProp = new com.renririx.ooxml.flowmodel.RunProperties();

		listProp.copyProperties(listNumber.getProps(), true);
		listNumber = new ListNumberingText(listNumber.getText(),listProp,pProps.getHanging(),listNumber.getTextalignment(),listNumber.getSeparator());
		com.renririx.ooxml.flowmodel.RunProperties runProps = null;

		if(p.getRuns() != null && p.getRuns().size() > 0) {
			Run firstRun = (Run)p.getRuns().get(0);
			runProps = firstRun.getProps();
		}

		// Size, font and colour come from the first run when the matching follow flag is set or
		// the numbering text lacks the value: size below 1, null font or null colour.
		if(runProps != null && listNumber != null) {

			if(pProps.isBulletFollowSize() == true || listNumber.getProps().getFontSize() < 1)
				listNumber.getProps().setFontSize(runProps.getFontSize());


			if(pProps.isBulletFollowFont() == true || listNumber.getProps().getAsciiFontName() == null) {
				listNumber.getProps().setAsciiFontName(runProps.getAsciiFontName());
				listNumber.getProps().setHighAnsiFontName(runProps.getHighAnsiFontName());
			}

			if(pProps.isBulletFollowColor() == true || listNumber.getProps().getColor() == null)
				listNumber.getProps().setColor(runProps.getColor());
		}


			// A positive percentage overrides the size chosen above and scales the first run with
			// a positive font size. For example, size 24 at 75 gives 24*75/100 = 18. This applies
			// even when the paragraph has no first run props above.
			if(pProps.getBulletSizePercentage() > 0) {
				Run run = getFirstRun(p);

				if(run != null)
					listNumber.getProps().setFontSize((int)(run.getProps().getFontSize() * pProps.getBulletSizePercentage()/100));
				}


		p.setListNumberingText(listNumber);

		calcualteMarginLeftandIndentation(p, listNumber);


		// Hanging 0 switches the separator to 1.
		if(listNumber.getHanging() == 0)

			listNumber.setSeparator(1);

		return listInstance;
	}

	/**
	 * Returns the first run whose font size is above 0, or null when none is.
	 */
	private Run getFirstRun(Paragraph p) {
		if(p == null)
			return null;
		ArrayList runs = p.getRuns();

		 if(runs == null)
			return null;

		 for(int i =0 ; i < p.getRuns().size(); i++) {
			 Run run = (Run)runs.get(i);

			 if(run.getProps().getFontSize() > 0)
				 return run;
		 }

		 return null;
	}

 private void calcualteMarginLeftandIndentation(Paragraph p, ListNumberingText listNumberingText) {
	 ParagraphProperties props = (ParagraphProperties)p.getProps();

	    if(props.getIndentationFirstLine() < 0 ) {
		int FirstLineIndentationPositive = props.getIndentationFirstLine() * -1;

		if(FirstLineIndentationPositive > props.getIndentationLeft()) {

			props.setIndentationFirstLine(FirstLineIndentationPositive - props.getIndentationLeft());

			listNumberingText.setHanging(props.getIndentationLeft());
			props.setHanging(-1);
		}
		else {

			listNumberingText.setHanging(FirstLineIndentationPositive);
			props.setHanging(-1);
			props.setIndentationFirstLine(-1);
		}
	}
	else {

		listNumberingText.setHanging(props.getIndentationFirstLine());
		props.setHanging(-1);
	}
 }

	public StyleManager getListStyles() {
		return lstStyleManager;
	}

	public ArrayList<com.renririx.ooxml.flowmodel.Paragraph> getParagraphs() {
		return paragraphs;
	}

	public void setParagraphs(ArrayList<com.renririx.ooxml.flowmodel.Paragraph> paragraphs) {
		this.paragraphs = paragraphs;
	}

	public void addParagraphs(ArrayList<com.renririx.ooxml.flowmodel.Paragraph> paragraphs){
		this.paragraphs.addAll(paragraphs);
	}


	public BodyProperties getBodyProperties() {
		return bodyProperties;
	}

	public void setBodyProperties(BodyProperties bodyProperties) {
		this.bodyProperties = bodyProperties;
	}


	/**
	 * Sets the font on every run, but sets the colour only on runs without a direct font style.
	 * Each run's props must be this package's RunProperties.
	 */
	public void modifyRunsProps(String asciiFontName, Color color) {
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph paragraph = (Paragraph) paragraphs.get(i);
			ArrayList runs = paragraph.getRuns();
			for (int j = 0; j < runs.size(); j++) {
				Run run = (Run) runs.get(j);
				RunProperties runProperties = (RunProperties) run.getProps();
				runProperties.setAsciiFontName(asciiFontName);
				if (!runProperties.isHasDirectFontStyle()) {
					runProperties.setColor(color);
				}
			}
		}

	}

	public void printTextBody() {
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph paragraph = (Paragraph) paragraphs.get(i);
		}
	}

}
