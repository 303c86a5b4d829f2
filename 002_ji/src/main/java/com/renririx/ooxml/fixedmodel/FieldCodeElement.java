/*
 * Draws a field whose text is worked out at render time from a field code, such as a page number,
 * total page count, section page count or table-of-contents value. The constructors resolve font
 * and color from the run properties and measure the current text to set the ascent and rect. Each
 * render stores the page and context, recomputes the value, which resets the rect width, and draws
 * the text at rect.y plus the ascent.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.ListNumberingFormatter;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.rendering.RenderingHintKey;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public class FieldCodeElement extends Element {

	final static public int CODE_PAGE_NO = 1;
	final static public int CODE_TOTAL_NUM_PAGES = 2;
	final static public int CODE_TOTAL_SECTION_PAGES = 3;
	final static public int CODE_TOC_ENTRY_PAGE_NUM = 4;
	final static public int CODE_TOC_ENTRY_NUMBERING = 5;

	private String fieldCode; // e.g. PAGE \* MERGEFORMAT
	/**
	 * Text shown until computeFieldValue finds a value; the x/baseline constructor sizes rect from
	 * this text.
	 */
	private String fieldValue = "???";
	private RenderingContext rc;
	private Page page;
	/**
	 * -1 means no paragraph; the two table-of-contents field types are only filled once an id is
	 * set.
	 */
	private int paragraphId = -1;
	private RunProperties rProps;
	protected Font font;
	protected Color color;
	protected float ascent;

	/* Constructors */
	public FieldCodeElement(String fieldCode, Rectangle2D.Float rect,
			RunProperties rProps, RenderingContext rc) {

		this.rc = rc;
		this.fieldCode = fieldCode;
		this.rect = rect;
		this.rProps = rProps;

		parseProps();

		// Only the ascent is taken here; the given rect keeps its width and height.
		TextLayout textLayout = new TextLayout(getACI(), new FontRenderContext(
				null, true, true));

		this.ascent = textLayout.getAscent();
	}

	public FieldCodeElement(String fieldCode, float x, float baseline,
			RunProperties rProps, RenderingContext rc) {

		this.rc = rc;
		this.fieldCode = fieldCode;
		this.rProps = rProps;

		parseProps();

		TextLayout textLayout = new TextLayout(getACI(), new FontRenderContext(
				null, true, true));

		float height = textLayout.getAscent() + textLayout.getDescent()
				+ textLayout.getLeading();
		float width = textLayout.getAdvance();
		float ascent = textLayout.getAscent();
		this.ascent = ascent;

		rect = new Rectangle2D.Float();
		rect.x = x;
		// Converts the baseline to the top edge: baseline 100 with ascent 12 gives rect.y 88.
		rect.y = baseline - ascent;
		rect.width = width;
		rect.height = height;

	}

	private void parseProps() {

		String fontName = rProps.getAsciiFontName();
		int fontSize = rProps.getFontSize();
		boolean isBold = rProps.isBold();
		boolean isItalic = rProps.isItalic();
		int fontFamily = rProps.getFontFamily();

		String fontPath = rc.getFontFinder().getExactFontPath(fontName, isBold,
				isItalic, null);

		// An exact match for the bold/italic face already carries that style, so the flags are
		// cleared and the derived font below stays plain.
		if (fontPath != null) {
			isBold = false;
			isItalic = false;
		} else
			fontPath = rc.getFontFinder().getFontPath(fontName, null,
					fontFamily);

		Font fontToSet = rc.getFontFinder().getFont(fontPath, fontSize);
		if (fontToSet == null)
			fontToSet = new Font("serif", Font.PLAIN, fontSize);

		// BOLD and ITALIC are separate bits, so adding them combines them: bold and italic gives
		// 3.
		int style = Font.PLAIN;
		if (isBold)
			style += Font.BOLD;
		if (isItalic)
			style += Font.ITALIC;

		this.font = rc.getFontFinder().getDerivedFont(fontToSet, style, 0,
				1.0F);

		this.color = rProps.getColor();
		if (color == null)
			color = new Color(0, 0, 0);

	}

	public void computeFieldValue() {

		int type = getFieldType();

		// Each branch needs its input (a page or a paragraph id); when that is missing, or the
		// type is -1, fieldValue keeps its previous text.
		if (type == CODE_PAGE_NO && page != null) {
			// Page No)

			int pageNo;
			if (page.isUseSectionNumbering())
				pageNo = page.getPageNumInSection();
			else
				pageNo = page.getNum();

			String strPageNo = "" + pageNo;

			// A format other than -1 turns the number into text through ListNumberingFormatter; -1
			// keeps plain decimal digits.
			if (page.getPageNumberFormat() != -1)
				strPageNo = ListNumberingFormatter.formatNumber(pageNo,
						page.getPageNumberFormat());

			setFieldValue(strPageNo);

		} else if (type == CODE_TOTAL_NUM_PAGES && page != null) {
			// Total pages

			int pagesCount = page.getDocument().getPagesCount();
			String strPagesCount = "" + pagesCount;

			setFieldValue(strPagesCount);

		} else if ((type == CODE_TOTAL_SECTION_PAGES) & (page != null)) {
			// Total section pages

			String strSectionIndex = "" + page.getSectionIndex();

			// Section page counts are keyed by the section index as text, e.g. index 2 looks up
			// "2".
			if (rc.getSectionPages() != null)
				setFieldValue("" + rc.getSectionPages().get(strSectionIndex));
		} else if (type == CODE_TOC_ENTRY_PAGE_NUM && paragraphId != -1) {

			// Keyed by the paragraph id as text, whereas the numbering map below uses an Integer
			// key.
			if (rc.getparagraphPages().get("" + paragraphId) != null)
				setFieldValue("" + rc.getparagraphPages().get("" + paragraphId));

		} else if (type == CODE_TOC_ENTRY_NUMBERING && paragraphId != -1) {

			if (rc.getNumberedStyledParagraphs().get(new Integer(paragraphId)) != null)
				setFieldValue(""
						+ rc.getNumberedStyledParagraphs().get(
								new Integer(paragraphId)));

		}

	}

	public void setFieldValue(String fieldValue) {
		// A null or empty value becomes a single space because TextLayout rejects an empty string.
		if (fieldValue == null || fieldValue.isEmpty()) {
			fieldValue = " ";
		}
		this.fieldValue = fieldValue;

		TextLayout textLayout = new TextLayout(getACI(), new FontRenderContext(
				null, true, true));

		// Only the width follows the new text; height and position stay as the constructor set
		// them.
		rect.width = textLayout.getAdvance();
	}

	protected AttributedCharacterIterator getACI() {
		AttributedString attrs = new AttributedString(fieldValue);
		attrs.addAttribute(TextAttribute.FONT, font);
		attrs.addAttribute(TextAttribute.FOREGROUND, color);
		return attrs.getIterator();
	}

	public void render(Graphics2D g2d, RenderingContext rc,
			com.renririx.ooxml.fixedmodel.Page page) {

		this.rc = rc;
		this.page = page;

		computeFieldValue();

		// make minus, so not use justify width
		g2d.setRenderingHint(RenderingHintKey.JUSTIFY_WIDTH, new Float(-1));

		// Draws at the baseline, which is the rect top plus the stored ascent.
		g2d.drawString(getACI(), rect.x, rect.y + ascent);
	}

	public int getFieldType() {

		// Splits on single spaces and takes the first token naming a known field, ignoring case:
		// "PAGE \* MERGEFORMAT" yields "PAGE", giving CODE_PAGE_NO; no match returns -1.
		String[] tokens = fieldCode.split(" ");

		int type = -1;

		outerloop: for (int i = 0; i < tokens.length; i++) {

			String token = tokens[i].toLowerCase();

			if (token.equalsIgnoreCase("page")) {
				type = CODE_PAGE_NO;
				break outerloop;
			} else if (token.equalsIgnoreCase("numpages")) {
				type = CODE_TOTAL_NUM_PAGES;
				break outerloop;
			} else if (token.equalsIgnoreCase("sectionpages")) {
				type = CODE_TOTAL_SECTION_PAGES;
				break outerloop;
			} else if (token.equalsIgnoreCase("TocPageNum")) {
				type = CODE_TOC_ENTRY_PAGE_NUM;
				break outerloop;
			} else if (token.equalsIgnoreCase("TocNumbering")) {
				type = CODE_TOC_ENTRY_NUMBERING;
				break outerloop;
			}
		}

		return type;

	}

	public String getFieldCode() {
		return fieldCode;
	}

	/**
	 * 
	 * @return RunProperties
	 */
	public RunProperties getRProps() {
		return rProps;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public int getParagraphId() {
		return paragraphId;
	}

	public void setParagraphId(int paragraphId) {
		this.paragraphId = paragraphId;
	}

	public String getFieldValue() {
		return fieldValue;
	}

}
