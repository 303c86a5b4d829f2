/*
 * Converts parsed HTML events (text, line breaks, horizontal rules, images, tables, rows and
 * cells) into flow-model paragraphs, runs and tables, taking formatting from the style of the tag
 * on top of the parser context's style stack. Paragraphs are created lazily: buildRun opens one
 * through buildParagraph when none is current, and each new block goes into the current cell's
 * content list when one is set, otherwise into the pipe cache. Tables are pushed onto the
 * context's table stack by buildTable and filled by buildTableRow, buildTableCell and
 * finalizeTableRow. finalizeTable then sizes the columns, pops the table and places it; when
 * closing the outermost table it also rescales every nested table to its cell. Row spans are
 * tracked per nesting depth in the row span map, and continuation cells are inserted as later rows
 * reach the spanned grid position. Many steps clear the style values they consume, so later reads
 * of the same style no longer see them.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.AdvancedStack;
import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.common.Utility;
import com.ibm.dv.filter.html.model.RowSpan;
import com.ibm.dv.filter.html.model.htmltags.HtmlTag;
import com.ibm.dv.filter.html.model.htmltags.Image;
import com.ibm.dv.filter.html.model.htmltags.Table;
import com.ibm.dv.filter.html.model.style.Length;
import com.ibm.dv.filter.html.model.style.Style;
import com.ibm.dv.filter.html.model.style.StyleBase;
import com.renririx.ooxml.common.PipeCache;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.GridColumn;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableCellProperties;
import com.renririx.ooxml.flowmodel.TableProperties;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.ooxml.flowmodel.TableRowProperties;
import com.renririx.ooxml.flowmodel.Util;
import com.renririx.ooxml.layoutengine.LayoutUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Apart from the shared context, instances hold no state, and no method checks the context for
 * null, so a context must be supplied through the one-argument constructor before any content
 * method runs.
 */
public class ContentGenerator {

	/**
	 * Shared with the parser: the style, table and bullet stacks, the current paragraph and cell
	 * content list, the pipe cache and the row span map are all read and changed here.
	 */
	private ParserContext parserContext;

	@Override
	public void finalize() throws Throwable {
	}

	public ContentGenerator() {

	}

	public ContentGenerator(ParserContext parserContext) {
		this.parserContext = parserContext;
	}

	/**
	 * A null text is ignored. Whitespace-only text is ignored unless a paragraph is already open,
	 * so blank text between blocks never starts a paragraph. Inside a list (bullet stack not
	 * empty), the work goes to the two-argument form. The top bullet is passed only while the top
	 * insert status is false, meaning this item's bullet has not been emitted yet; otherwise an
	 * empty bullet is passed.
	 */
	public void addText(String text) {
		if (text != null && (!text.trim().isEmpty() || parserContext.getCurrentParagraph() != null)) {
			if (parserContext.getBulletLifo().size() > 0) {
				String bullet = "";
				if (parserContext.getBulletInsertStatus().size() > 0
						&& false == parserContext.getBulletInsertStatus().peek().booleanValue()) {
					bullet = parserContext.getBulletLifo().peek();
				}
				addText(bullet, text);
			} else {
				// The last entry of the style stack is the innermost open tag. For bdo, the whole
				// text is reordered by Utility according to the direction, instead of marking the
				// paragraph bidi as buildParagraph does for other tags.
				HtmlTag tag = parserContext.getStyleLifo().get(parserContext.getStyleLifo().size() - 1);
				if (tag.getTagName().equalsIgnoreCase("bdo")) {
					if (tag.get_style().getBdoDirection() == StyleBase.BDO_DIRECTION_RIGHT) {
						text = Utility.bidiRTL(text);
					} else {
						text = Utility.bidiLTR(text);
					}
				}
				if (parserContext.getCurrentParagraph() != null) {

					// Each piece of text becomes its own run, carrying the style current at the
					// time it was added.
					if (parserContext.getCurrentParagraph().getRuns().size() > 0) {

						Run r1 = parserContext.getCurrentParagraph().getRuns().get(parserContext.getCurrentParagraph().getRuns().size() - 1);

						if (r1.getContent().size() > 0) {

							// Only the first content of the last run is checked. addBreak puts a
							// line break first in its own run, so a lone space that directly
							// follows a break is dropped. For example, addBreak then addText(" ")
							// adds nothing, while addText(" a") is still added.
							RunContent c = r1.getContent().get(0);

							if (!(text.equalsIgnoreCase(" ") && c.getType() == RunContent.TYPE_LINE_BREAK)) {
								this.buildRun().addContent(new RunContent(RunContent.TYPE_TEXT_STRING, text));
							}

						} else {
							this.buildRun().addContent(new RunContent(RunContent.TYPE_TEXT_STRING, text));
						}
					} else {
						// In this branch the open paragraph has no runs yet, so the text is added
						// as its first run.
						if (!(text.equalsIgnoreCase(" ") && parserContext.getCurrentParagraph().getRuns().size() == 1)) {
							this.buildRun().addContent(new RunContent(RunContent.TYPE_TEXT_STRING, text));
						}
					}
				} else {

					// With no paragraph open, a lone space is dropped. Any other text opens a
					// paragraph through buildRun and is stored with its leading whitespace
					// removed.
					if (!text.equalsIgnoreCase(" ")) {
						// Strip the leading white space and turn a leading
						// non-breaking space into a plain space.
						Run r1 = this.buildRun();
						String stripChar = text.replaceFirst("^\\s+", "");
						if (stripChar.charAt(0) == 160) {
							stripChar = stripChar.replaceFirst("\u00a0", " ");
						}
						r1.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, stripChar));
					}
				}
			}
		}
	}

	/**
	 * A styled run is always created first, which may open the paragraph. Only while the top
	 * insert status is false is a bullet built. In that case the style stack must hold at least
	 * two tags, because the parent is read at size minus 2.
	 */
	public void addText(String bullet, String text) {
		if (text != null && (!text.trim().isEmpty() || parserContext.getCurrentParagraph() != null)) {
			Run r = this.buildRun();
			if (parserContext.getBulletInsertStatus().size() > 0
					&& false == parserContext.getBulletInsertStatus().peek().booleanValue()) {
				// get spacing
				HtmlTag parent = parserContext.getStyleLifo().get(parserContext.getStyleLifo().size() - 2);
				HtmlTag current = parserContext.getStyleLifo().get(parserContext.getStyleLifo().size() - 1);
				// The bullet gap starts at 12 and adds the difference between the current and
				// parent margins. Right margins are used when the current tag is right-aligned and
				// both tags have a right margin; otherwise left margins are used when both have
				// one. For example, parent margin-left 20 and current margin-left 36 give 12 + 16
				// = 28.
				int spacing = 12;
				if (current.get_style() != null && current.get_style().getTextAlign() != -1
						&& current.get_style().getTextAlign() == StyleBase.TEXT_ALIGN_RIGHT
						&& parent.get_style() != null && parent.get_style().getMarginRight() != null
						&& current.get_style() != null && current.get_style().getMarginRight() != null) {
					spacing += Math.round(
							current.get_style().getMarginRight().getValue() - parent.get_style().getMarginRight().getValue());
				} else {
					if (parent.get_style() != null && parent.get_style().getMarginLeft() != null
							&& current.get_style() != null && current.get_style().getMarginLeft() != null) {
						spacing += Math.round(
								current.get_style().getMarginLeft().getValue() - parent.get_style().getMarginLeft().getValue());
					}
				}
				// duplicate and adjust properties
				RunProperties props = new RunProperties();
				// The bullet copies the run's formatting, but its shading is removed, so a
				// background colour on the item is not painted behind the bullet.
				props.copyProperties(r.getProps(), true);
				props.setShading(null);
				// insert bullet
				ListNumberingText lnt = new ListNumberingText(bullet, props, spacing, 1);
				// The numbering text is attached only when the run just built is the paragraph's
				// only run, that is, when this text starts the paragraph.
				if (parserContext.getCurrentParagraph().getRuns().size() == 1) {
					parserContext.getCurrentParagraph().setListNumberingText(lnt);
				}
				// The status is set to true even when the numbering text was not attached, so
				// later text in the same list item never gets a bullet.
				parserContext.getBulletInsertStatus().set(parserContext.getBulletInsertStatus().size() - 1, true);
			}
			// Only the item text goes through the bdo reordering; the bullet string is left as it
			// is.
			HtmlTag tag = parserContext.getStyleLifo().get(parserContext.getStyleLifo().size() - 1);
			if (tag.getTagName().equalsIgnoreCase("bdo")) {
				if (tag.get_style().getBdoDirection() == StyleBase.BDO_DIRECTION_RIGHT) {
					text = Utility.bidiRTL(text);
				} else {
					text = Utility.bidiLTR(text);
				}
			}
			r.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, text));
		}
	}

	/**
	 * Each break gets a run of its own with the line break as its first content, which is the
	 * shape addText looks for before dropping a single space. Opens a paragraph when none is
	 * current.
	 */
	public void addBreak() {
		this.buildRun().addContent(new RunContent(RunContent.TYPE_LINE_BREAK, null));
	}
	
	public void addBullet(String bulletSymbol) {

	}

	/**
	 * Builds a horizontal rule run from the top style. The freshly created Style is replaced at
	 * once by the top tag's style.
	 */
	public void addHorizontalLine() {
		Style style = new Style();
		style = parserContext.getStyleLifo().peek().get_style();
		int alignment = style.getTextAlign();
		int newalignment = alignment;
		// Maps text-align to the integer alignment code that Util.createHR takes. An unset
		// alignment (-1) gets the same code as left. Any other value, such as justify, is passed
		// through unchanged.
		if (alignment == StyleBase.TEXT_ALIGN_LEFT) {
			newalignment = 0;
		} else if (alignment == StyleBase.TEXT_ALIGN_RIGHT) {
			newalignment = 2;
		} else if (alignment == StyleBase.TEXT_ALIGN_CENTER) {
			newalignment = 1;
		} else if (alignment == -1) {
			newalignment = 0;
		}

		// Default color is gray
		Color color = style.getTextColor();
		if (color == null) {
			color = Color.GRAY;
		}

		// An unset width stays 0 and an unset height stays 1. Both are passed as raw Length
		// values, with no unit conversion here.
		Length l = style.getWidth();
		float lwidth = 0, lheight = 1;
		if (l != null)
			lwidth = l.getValue();

		l = style.getHeight();
		if (l != null)
			lheight = l.getValue();

		// The noshade marker on the style becomes the boolean flag passed to createHR.
		int b = style.getHrNoShade();
		Boolean hrNoShade = false;
		if (b == StyleBase.HR_NOSHADE)
			hrNoShade = true;

		RunContent hr = Util.createHR(newalignment, hrNoShade, color, lwidth, lheight, 100);
		this.buildRun().addContent(hr);
	}

	/**
	 * Returns the current paragraph unchanged when one exists. Otherwise it creates a paragraph
	 * from the top style, makes it current and appends it to the active container. Within this
	 * class, this is the only place that sets the current paragraph.
	 */
	private Paragraph buildParagraph() {
		Paragraph p = parserContext.getCurrentParagraph();
		if (p == null) {
			parserContext.getLogger().log(1, " Html-Renderer :ContentGentrator  buildParagraph  create new pragraph");
			p = new Paragraph();
			ParagraphProperties props = new ParagraphProperties();
			ArrayList<Border> borders = new ArrayList<Border>();
			HtmlTag tag = parserContext.getStyleLifo().peek();
			Style style = tag.get_style();
			// Background colour becomes paragraph shading except for span and a tags. For those
			// two, the colour reaches the text only through the run shading set in buildRun.
			if (style.getBackgroundColor() != null && (!tag.getTagName().equalsIgnoreCase("span")) && (!tag.getTagName().equalsIgnoreCase("a"))) {
				props.setShading(style.getBackgroundColor());
			}

			BorderProperties borderProperties = new BorderProperties();

			// A side gets a border only when both its style and its width are set. The style is
			// mapped inline to a small integer code, and an unmatched style leaves -1. The same
			// Border object goes both into the list and into BorderProperties, and the other three
			// sides repeat this pattern.
			if (style.getBorderTopStyle() != -1 && style.getBorderTopWidth() != null) {
				int mappedValue = -1;
				if (style.getBorderTopStyle() == StyleBase.BORDER_STYLE_NONE) {
					mappedValue = 3;
				} else if (style.getBorderTopStyle() == StyleBase.BORDER_STYLE_SOLID) {
					mappedValue = 0;
				} else if (style.getBorderTopStyle() == StyleBase.BORDER_STYLE_DASHED) {
					mappedValue = 1;
				} else if (style.getBorderTopStyle() == StyleBase.BORDER_STYLE_DOTTED) {
					mappedValue = 2;
				} else if (style.getBorderTopStyle() == StyleBase.BORDER_STYLE_DOUBLE) {
					mappedValue = 4;
				}
				Border border = new Border(Border.LOCATION_TOP, style.getBorderTopWidth().getValue(), style.getBorderTopColor(), mappedValue, 0);
				borderProperties.setTopBorder(border);
				borders.add(border);
			}

			if (style.getBorderRightStyle() != -1 && style.getBorderRightWidth() != null) {
				int mappedValue = -1;
				if (style.getBorderRightStyle() == StyleBase.BORDER_STYLE_NONE) {
					mappedValue = 3;
				} else if (style.getBorderRightStyle() == StyleBase.BORDER_STYLE_SOLID) {
					mappedValue = 0;
				} else if (style.getBorderRightStyle() == StyleBase.BORDER_STYLE_DASHED) {
					mappedValue = 1;
				} else if (style.getBorderRightStyle() == StyleBase.BORDER_STYLE_DOTTED) {
					mappedValue = 2;
				} else if (style.getBorderRightStyle() == StyleBase.BORDER_STYLE_DOUBLE) {
					mappedValue = 4;
				}
				Border border = new Border(Border.LOCATION_RIGHT, style.getBorderRightWidth().getValue(), style.getBorderRightColor(), mappedValue, 0);
				borderProperties.setRightBorder(border);
				borders.add(border);
			}

			if (style.getBorderBottomStyle() != -1 && style.getBorderBottomWidth() != null) {
				int mappedValue = -1;
				if (style.getBorderBottomStyle() == StyleBase.BORDER_STYLE_NONE) {
					mappedValue = 3;
				} else if (style.getBorderBottomStyle() == StyleBase.BORDER_STYLE_SOLID) {
					mappedValue = 0;
				} else if (style.getBorderBottomStyle() == StyleBase.BORDER_STYLE_DASHED) {
					mappedValue = 1;
				} else if (style.getBorderBottomStyle() == StyleBase.BORDER_STYLE_DOTTED) {
					mappedValue = 2;
				} else if (style.getBorderBottomStyle() == StyleBase.BORDER_STYLE_DOUBLE) {
					mappedValue = 4;
				}
				Border border = new Border(Border.LOCATION_BOTTOM, style.getBorderBottomWidth().getValue(), style.getBorderBottomColor(), mappedValue, 0);
				borderProperties.setBottomBorder(border);
				borders.add(border);
			}

			if (style.getBorderLeftStyle() != -1 && style.getBorderLeftWidth() != null) {
				int mappedValue = -1;
				if (style.getBorderLeftStyle() == StyleBase.BORDER_STYLE_NONE) {
					mappedValue = 3;
				} else if (style.getBorderLeftStyle() == StyleBase.BORDER_STYLE_SOLID) {
					mappedValue = 0;
				} else if (style.getBorderLeftStyle() == StyleBase.BORDER_STYLE_DASHED) {
					mappedValue = 1;
				} else if (style.getBorderLeftStyle() == StyleBase.BORDER_STYLE_DOTTED) {
					mappedValue = 2;
				} else if (style.getBorderLeftStyle() == StyleBase.BORDER_STYLE_DOUBLE) {
					mappedValue = 4;
				}
				Border border = new Border(Border.LOCATION_LEFT, style.getBorderLeftWidth().getValue(), style.getBorderLeftColor(), mappedValue, 0);
				borderProperties.setLeftBorder(border);
				borders.add(border);
			}
			// Border settings are applied only when at least one side produced a border, so
			// paragraphs without borders keep their default properties.
			if (borders.size() > 0){
				props.setBorders(borders);
				props.setBorderProperites(borderProperties);
			}
			// Spacing before is margin-top plus padding-top. For example, margin 10 and padding 4
			// give 14. The exception is the first block of a table cell, whose cell content list
			// is still empty and which gets 0. Only margin-top is cleared afterwards, so a later
			// paragraph opened under the same tag still adds padding-top.
			if (style.getMarginTop() != null || style.getPaddingTop() != null) {
				float spacingBefore = 0;
				if (parserContext.getCurrentCellBlockContents() != null
						&& parserContext.getCurrentCellBlockContents().size() == 0
						&& parserContext.getTablesLifo().size() > 0) {
					spacingBefore = 0;
				} else {
					if (style.getMarginTop() != null) {
						spacingBefore += style.getMarginTop().getValue();
					}
					if (style.getPaddingTop() != null) {
						spacingBefore += style.getPaddingTop().getValue();
					}
				}
				props.setSpacingBefore(spacingBefore);
				style.setMarginTop(null);
			}
			// For the very first block of the output outside any table, the context's initial top
			// margin replaces the spacing computed above.
			if (parserContext.getPipeCache().getBlockContents().size()  == 0  && parserContext.getTablesLifo().size() == 0 ) {
				props.setSpacingBefore(parserContext.getInitialMarginTop());
			}
			// Right indentation is margin-right plus padding-right, rounded; the left side below
			// works the same way. Unlike margin-top, these values are not cleared from the style.
			if (style.getMarginRight() != null || style.getPaddingRight() != null) {
				float marginRight = 0;
				if (style.getMarginRight() != null) {
					marginRight += style.getMarginRight().getValue();
				}
				if (style.getPaddingRight() != null) {
					marginRight += style.getPaddingRight().getValue();
				}
				props.setIndentationRight(Math.round(marginRight));
			}

			if (style.getMarginLeft() != null || style.getPaddingLeft() != null) {
				float marginLeft = 0;
				if (style.getMarginLeft() != null) {
					marginLeft += style.getMarginLeft().getValue();
				}
				if (style.getPaddingLeft() != null) {
					marginLeft += style.getPaddingLeft().getValue();
				}
				props.setIndentationLeft(Math.round(marginLeft));
			}
			if (style.getMarginBottom() != null) {
			}

			// Right-to-left direction on any tag other than bdo marks the paragraph as bidi,
			// because addText already reorders the text of bdo tags.
			if (!"bdo".equalsIgnoreCase(tag.getTagName())) {
				if (style.getBdoDirection() != -1) {
					if (style.getBdoDirection() == StyleBase.BDO_DIRECTION_RIGHT) {
						props.setBidi(1);
					}
				}
			}

			// The align attribute is applied first and text-align second, so text-align wins when
			// both are set. For example, align=center with text-align:right gives a right-aligned
			// paragraph.
			if (style.getAlign() != -1) {

				if (style.getAlign() == StyleBase.ALIGN_CENTER) {
					props.setAlign(ParagraphProperties.ALIGN_CENTER);
				} else if (style.getAlign() == StyleBase.ALIGN_LEFT) {
					props.setAlign(ParagraphProperties.ALIGN_LEFT);
				} else if (style.getAlign() == StyleBase.ALIGN_RIGHT) {
					props.setAlign(ParagraphProperties.ALIGN_RIGHT);

				} else if (style.getAlign() == StyleBase.ALIGN_JUSTIFY) {
					props.setAlign(ParagraphProperties.ALIGN_JUSTIFIED);
				}
			}
			if (style.getTextAlign() != -1) {
				if (style.getTextAlign() == StyleBase.TEXT_ALIGN_CENTER) {
					props.setAlign(ParagraphProperties.ALIGN_CENTER);
				} else if (style.getTextAlign() == StyleBase.TEXT_ALIGN_LEFT) {
					props.setAlign(ParagraphProperties.ALIGN_LEFT);
				} else if (style.getTextAlign() == StyleBase.TEXT_ALIGN_RIGHT) {
					props.setAlign(ParagraphProperties.ALIGN_RIGHT);

				} else if (style.getTextAlign() == StyleBase.TEXT_ALIGN_JUSTIFY) {
					props.setAlign(ParagraphProperties.ALIGN_JUSTIFIED);
				}
			}
			if (style.getTextIndent() != null) {
				props.setIndentationFirstLine(Math.round(style.getTextIndent().getValue()));
			}
			// A line height sets exact line spacing. buildRun later caps each run's font size at
			// this value.
			if (style.getLineHeight() != null) {
				props.setSpacingLine(Math.round(style.getLineHeight().getValue()));
				props.setLineRule(ParagraphProperties.LINE_RULE_EXACT);
			}

			// Outside tables, a width is turned into a right indent: available page width minus
			// (left indent + width). For example, 500 - (20 + 300) = 180. If an existing right
			// indent is larger than the computed one, the existing indent is kept.
			if (style.getWidth() != null && parserContext.getTablesLifo().size() == 0) {
				int rightIndent = Math.round(parserContext.getPageAvailableWidth()
						- (props.getIndentationLeft() + style.getWidth().getValue()));
				if (rightIndent < props.getIndentationRight()) {
					props.setIndentationRight(Math.round(props.getIndentationRight()));
				} else {
					props.setIndentationRight(Math.round(rightIndent));
				}
			}

			p.setProps(props);
			// The paragraph carries the context's current section.
			p.getProps().setSection(parserContext.getSection());
			parserContext.setCurrentParagraph(p);
			// The block goes into the open cell's content list when there is one; otherwise it
			// goes into the pipe cache.
			if (parserContext.getCurrentCellBlockContents() == null) {
				parserContext.getPipeCache().add(new BlockContent(BlockContent.TYPE_PARAGRAPH, p));
			} else {
				parserContext.getCurrentCellBlockContents()
						.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, p));
			}
		}
		return p;
	}

	/**
	 * Always creates a new run, styled from the top tag, and appends it to the current paragraph,
	 * opening a paragraph first if needed. The paragraph is fetched again from the context at the
	 * end; after buildParagraph it is the same p.
	 */
	private Run buildRun() {
		Paragraph p = parserContext.getCurrentParagraph();
		if (p == null) {
			p = this.buildParagraph();
		}

		Run r = new Run();
		RunProperties props = new RunProperties();
		HtmlTag tag = parserContext.getStyleLifo().peek();
		Style style = tag.get_style();
		
		if (style.getBackgroundColor() != null) {
			props.setShading(style.getBackgroundColor());
		}
		if (style.getFontSize() != null) {
			props.setFontSize(Math.round(style.getFontSize().getValue()));
		}
		// When the paragraph has a line spacing smaller than the run's font size as it stands
		// after the step above, the font size is lowered to that spacing. For example, line-height
		// 10 with font-size 12 gives 10.
		if (p.getProps().getSpacingLine() != -1 &&
				p.getProps().getSpacingLine() < props.getFontSize()) {
			props.setFontSize((int)p.getProps().getSpacingLine());
		}
		// A single font family name is applied to all four script slots.
		if (style.getFontFamily() != null) {
			props.setHighAnsiFontName(style.getFontFamily());
			props.setEastAsianFontName(style.getFontFamily());
			props.setComplexScriptFontName(style.getFontFamily());
			props.setAsciiFontName(style.getFontFamily());
		}

		if (style.getGenericFontFamily() != -1) {
			props.setFontFamily(style.getGenericFontFamily());
		}
		if (style.getTextColor() != null) {
			props.setColor(style.getTextColor());
		}
		if (style.getFontStyle() != -1) {
			if (style.getFontStyle() == StyleBase.FONT_STYLE_ITALIC) {
				props.setItalic(1);
			}
		}
		if (style.getFontWeight() != -1) {
			if (style.getFontWeight() == StyleBase.FONT_WEIGHT_BOLD) {
				props.setBold(1);
			}
		}
		// text-decoration holds one value, so a run gets either underline or strike-through, never
		// both.
		if (style.getTextDecoration() != -1) {
			if (style.getTextDecoration() == StyleBase.TEXT_DECORATION_UNDER_LINE) {
				props.setUnderline(1);
			}
			if (style.getTextDecoration() == StyleBase.TEXT_DECORATION_LINE_THROUGH) {
				props.setStrike(RunProperties.STRIKE_SINGLE);
			}
		}
		// Both super and sub go through setSuperscript, each with its own code.
		if (style.getVerticalAlign() != -1) {
			if (style.getVerticalAlign() == StyleBase.VERTICAL_ALIGN_SUPER) {
				props.setSuperscript(1);
			}
			if (style.getVerticalAlign() == StyleBase.VERTICAL_ALIGN_SUB) {
				props.setSuperscript(2);
			}
		}
		r.setProps(props);

		parserContext.getCurrentParagraph().getRuns().add(r);

		// After a cell with id attachmentsCell is opened, the first run built is recorded in the
		// context. The flag is then cleared, so only that one run is recorded.
		if (parserContext.isAttachmentsCellFound()) {
			parserContext.setAttachmentsRun(r);
			parserContext.setAttachmentsCellFound(false);
		}
		return r;
	}

	/**
	 * Builds a flow-model image from the tag and appends it as its own run. The tag's align value
	 * must be non-null, since it is compared before any check.
	 */
	private void buildImageRun(Image img) {
		if (img == null) {
			parserContext.getLogger().log(4, " Html-Renderer :ContentGentrator  Image parameter is null");
		} else {
			com.renririx.ooxml.flowmodel.basicshapes.Image image = new com.renririx.ooxml.flowmodel.basicshapes.Image(
					img.getSource(), img.getImageType());
			GraphicObjectProperties props = new GraphicObjectProperties();
			// The top, bottom and middle alignments place the image inline. Any other align value,
			// including left, right and values not listed, makes it floating and anchored to the
			// top of the line, relative to the column and in the text layer. Only left and right
			// also set a horizontal alignment.
			if (img.getAlign().equalsIgnoreCase("top") || img.getAlign().equalsIgnoreCase("bottom")
					|| img.getAlign().equalsIgnoreCase("middle")) {
				props.setPosition(GraphicObjectProperties.POSITION_INLINE);
			} else {
				props.setPosition(GraphicObjectProperties.POSITION_FLOATING);
				props.setVAlign(GraphicObjectProperties.V_ALIGN_TOP);
				props.setVAlignRel(GraphicObjectProperties.V_REL_LINE);
				props.setHAlignRel(GraphicObjectProperties.H_REL_COLUMN);
				props.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
				if (img.getAlign().equalsIgnoreCase("left")) {
					props.setHAlign(GraphicObjectProperties.H_ALIGN_LEFT);
				}
				if (img.getAlign().equalsIgnoreCase("right")) {
					props.setHAlign(GraphicObjectProperties.H_ALIGN_RIGHT);
				}
			}
			// hspace and vspace use -1 for unset. When set, each is applied to both of its sides.
			if (img.getHorizontalSpace() != -1) {
				props.setDistanceLeft(img.getHorizontalSpace());
				props.setDistanceRight(img.getHorizontalSpace());
			}
			if (img.getVerticalSpace() != -1) {
				props.setDistanceBottom(img.getVerticalSpace());
				props.setDistanceTop(img.getVerticalSpace());
			}
			props.setWidth(img.getWidth());
			props.setHeight(img.getHeight());
			image.setProps(props);
			// The image run gets empty run properties, so no text style from the style stack
			// reaches it.
			if (parserContext.getCurrentParagraph() == null) {
				this.buildParagraph();
			}
			Run r = new Run();
			r.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, image));
			r.setProps(new RunProperties());
			parserContext.getCurrentParagraph().getRuns().add(r);
		}
	}

	/**
	 * Images with a null or empty source are skipped. Inside a list, the bullet is chosen and
	 * passed on in the same way as in addText.
	 */
	public void addImage(Image img) {
		if (img == null) {
			parserContext.getLogger().log(4, " Html-Renderer :ContentGentrator  image paramater is null");
		} else {
			if (img.getSource() != null && (!img.getSource().isEmpty())) {
				if (parserContext.getBulletLifo().size() > 0) {
					String bullet = "";
					if (parserContext.getBulletInsertStatus().size() > 0
							&& false == parserContext.getBulletInsertStatus().peek().booleanValue()) {
						bullet = parserContext.getBulletLifo().peek();
					}
					addImage(bullet, img);
				} else {
					this.buildImageRun(img);
				}
			}
		}
	}

	/**
	 * A styled run is built before the image. It supplies the formatting the bullet copies and
	 * makes the run-count test below true only when this image starts the paragraph. The image
	 * itself is appended afterwards as a separate run by buildImageRun.
	 */
	public void addImage(String bullet, Image img) {
		if (img.getSource() != null && (!img.getSource().isEmpty())) {
			Run r = this.buildRun();
			if (parserContext.getBulletInsertStatus().size() > 0
					&& false == parserContext.getBulletInsertStatus().peek().booleanValue()) {
				// get spacing
				HtmlTag parent = parserContext.getStyleLifo().get(parserContext.getStyleLifo().size() - 2);
				HtmlTag current = parserContext.getStyleLifo().get(parserContext.getStyleLifo().size() - 1);
				// The bullet gap uses the same rule as addText: 12 plus the difference in right
				// margins for right-aligned items, otherwise the difference in left margins.
				int spacing = 12;
				if (current.get_style() != null && current.get_style().getTextAlign() != -1
						&& current.get_style().getTextAlign() == StyleBase.TEXT_ALIGN_RIGHT
						&& parent.get_style() != null && parent.get_style().getMarginRight() != null
						&& current.get_style() != null && current.get_style().getMarginRight() != null) {
					spacing += Math.round(
							current.get_style().getMarginRight().getValue() - parent.get_style().getMarginRight().getValue());
				} else {
					if (parent.get_style() != null && parent.get_style().getMarginLeft() != null
							&& current.get_style() != null && current.get_style().getMarginLeft() != null) {
						spacing += Math.round(
								current.get_style().getMarginLeft().getValue() - parent.get_style().getMarginLeft().getValue());
					}
				}
				RunProperties props = new RunProperties();
				props.copyProperties(r.getProps(), true);
				props.setShading(null);
				ListNumberingText lnt = new ListNumberingText(bullet, props, spacing, 1);
				if (parserContext.getCurrentParagraph().getRuns().size() == 1) {
					parserContext.getCurrentParagraph().setListNumberingText(lnt);
				}
				parserContext.getBulletInsertStatus().set(parserContext.getBulletInsertStatus().size() - 1, true);
			}
			buildImageRun(img);
		}
	}

	/**
	 * Creates a flow table from the top style and pushes it onto the table stack. Rows and cells
	 * are added by the other table methods, and finalizeTable sizes the table and places it. Every
	 * style value consumed here is reset, so later reads of the same style, such as
	 * buildParagraph's, do not apply it again.
	 */
	public void buildTable(Table table) {
		com.renririx.ooxml.flowmodel.Table currTable = new com.renririx.ooxml.flowmodel.Table();
		TableProperties tblProps = new TableProperties();
		HtmlTag htmlTag = parserContext.getStyleLifo().peek();
		Style style = htmlTag.get_style();
		
		// Only left, right and center map to a table justification; the align value is then reset
		// to -1 in every case.
		if (style.getAlign() != -1) {
			if (style.getAlign() == StyleBase.ALIGN_LEFT) {
				tblProps.setJc_val(TableProperties.JC_LEFT);
			} else if (style.getAlign() == StyleBase.ALIGN_RIGHT) {
				tblProps.setJc_val(TableProperties.JC_RIGHT);
			} else if (style.getAlign() == StyleBase.ALIGN_CENTER) {
				tblProps.setJc_val(TableProperties.JC_CENTER);
			}
			style.setAlign(-1);
		}
		ArrayList<Border> borders = new ArrayList<Border>();
		TableCellBorders cellborders = new TableCellBorders();
		// #region TopBorder
		if (style.getBorderTopStyle() != -1 && (style.getBorderTopWidth() != null || table.getBorder() > 0)) {
			int mappedValue = convertToFMBorderStyle(style.getBorderTopStyle());

			float width = 0;
			if (style.getBorderTopStyle() != StyleBase.BORDER_STYLE_NONE) {
				if (style.getBorderTopWidth() != null) {
					width = style.getBorderTopWidth().getValue();
				} else {
					width = table.getBorder();
				}
			}

			Border border = new Border(Border.LOCATION_TOP, width, style.getBorderTopColor(), mappedValue, 0);
			if (table.getBorder() > 0) {
				cellborders.addBorder(border);
			} else {
				borders.add(border);
			}
			style.setBorderTopStyle(-1);
			style.setBorderTopWidth(null);
		}
		// #endregion TopBorder
		// #region RightBorder
		if (style.getBorderRightStyle() != -1 && (style.getBorderRightWidth() != null || table.getBorder() > 0)) {
			int mappedValue = convertToFMBorderStyle(style.getBorderRightStyle());

			float width = 0;
			if (style.getBorderRightStyle() != StyleBase.BORDER_STYLE_NONE) {
				if (style.getBorderRightWidth() != null) {
					width = style.getBorderRightWidth().getValue();
				} else {
					width = table.getBorder();
				}
			}
			Border border = new Border(Border.LOCATION_RIGHT, width, style.getBorderRightColor(), mappedValue, 0);

			if (table.getBorder() > 0) {
				cellborders.addBorder(border);
			} else {
				borders.add(border);
			}
			style.setBorderRightStyle(-1);
			style.setBorderRightWidth(null);
		}
		// #endregion RightBorder
		// #region BottomBorder
		if (style.getBorderBottomStyle() != -1 && (style.getBorderBottomWidth() != null || table.getBorder() > 0)) {
			int mappedValue = convertToFMBorderStyle(style.getBorderBottomStyle());

			float width = 0;
			if (style.getBorderBottomStyle() != StyleBase.BORDER_STYLE_NONE) {
				if (style.getBorderBottomWidth() != null) {
					width = style.getBorderBottomWidth().getValue();
				} else {
					width = table.getBorder();
				}
			}
			Border border = new Border(Border.LOCATION_BOTTOM, width, style.getBorderBottomColor(), mappedValue, 0);

			if (table.getBorder() > 0) {
				cellborders.addBorder(border);
			} else {
				borders.add(border);
			}
			style.setBorderBottomStyle(-1);
			style.setBorderBottomWidth(null);
		}
		// #endregion BottomBorder
		// #region LeftBorder
		if (style.getBorderLeftStyle() != -1 && (style.getBorderLeftWidth() != null || table.getBorder() > 0)) {
			int mappedValue = convertToFMBorderStyle(style.getBorderLeftStyle());

			float width = 0;
			if (style.getBorderLeftStyle() != StyleBase.BORDER_STYLE_NONE) {
				if (style.getBorderLeftWidth() != null) {
					width = style.getBorderLeftWidth().getValue();
				} else {
					width = table.getBorder();
				}
			}
			Border border = new Border(Border.LOCATION_LEFT, width, style.getBorderLeftColor(), mappedValue, 0);
			if (table.getBorder() > 0) {
				cellborders.addBorder(border);
			} else {
				borders.add(border);
			}
			style.setBorderLeftStyle(-1);
			style.setBorderLeftWidth(null);
		}
		// #endregion LeftBorder
		if (borders.size() > 0){
			borders.add(new Border(Border.LOCATION_INSIDE_H, 0, null, Border.STYLE_NIL, 0));
			borders.add(new Border(Border.LOCATION_INSIDE_V, 0, null, Border.STYLE_NIL, 0));
			tblProps.setBorders(borders);
		} else {
			// With a border attribute, every side not set by CSS gets a single black border of
			// width 1, and the result applies to the cells.
			if (table.getBorder() > 0) {
				if (cellborders.getBorder(Border.LOCATION_TOP) == null)
					cellborders.addBorder(new Border(Border.LOCATION_TOP, 1, new Color(0, 0, 0), Border.STYLE_SINGLE, 0));
				if (cellborders.getBorder(Border.LOCATION_RIGHT) == null)
					cellborders.addBorder(new Border(Border.LOCATION_RIGHT, 1, new Color(0, 0, 0), Border.STYLE_SINGLE, 0));
				if (cellborders.getBorder(Border.LOCATION_BOTTOM) == null)
					cellborders.addBorder(new Border(Border.LOCATION_BOTTOM, 1, new Color(0, 0, 0), Border.STYLE_SINGLE, 0));
				if (cellborders.getBorder(Border.LOCATION_LEFT) == null)
					cellborders.addBorder(new Border(Border.LOCATION_LEFT, 1, new Color(0, 0, 0), Border.STYLE_SINGLE, 0));
				tblProps.setCellBorders(cellborders);
			}
		}

		currTable.setProps(tblProps);

		PipeCache pCache = parserContext.getPipeCache();

		// Spacer paragraph that carries the spacing before the table
		Paragraph fakeParagraph = new Paragraph();
		fakeParagraph.setProps(new ParagraphProperties());
		fakeParagraph.getProps().setSpacingBefore(0);
		fakeParagraph.getProps().setSpacingAfter(0);
		fakeParagraph.getProps().setSection(parserContext.getSection());
		Run run = new Run();
		run.setProps(new RunProperties());
		run.getProps().setFontSize(1);
		run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, " "));
		fakeParagraph.addRun(run);

		// Top margin plus top padding becomes the spacer's spacing before; both values are then
		// cleared.
		if (style.getMarginTop() != null || style.getPaddingTop() != null) {
			float spacingBefore = 0;
			if (style.getMarginTop() != null) {
				spacingBefore += style.getMarginTop().getValue();
			}
			if (style.getPaddingTop() != null) {
				spacingBefore += style.getPaddingTop().getValue();
			}
			fakeParagraph.getProps().setSpacingBefore(spacingBefore);
			style.setMarginTop(null);
			style.setPaddingTop(null);
		}

		// Right margin and padding count only for left-aligned or unaligned tables. They shrink a
		// CSS width that exceeds them. For example, width 400 with margin-right 50 becomes 350.
		// They are cleared from the style in every case.
		if ((style.getMarginRight() != null || style.getPaddingRight() != null) && (tblProps.getJc_val() == TableProperties.JC_LEFT || tblProps.getJc_val() == -1)) {
			float indentationRight = 0;
			if (style.getMarginRight() != null) {
				indentationRight += style.getMarginRight().getValue();
			}
			if (style.getPaddingRight() != null) {
				indentationRight += style.getPaddingRight().getValue();
			}
			if (style.getWidth() != null && style.getWidth().getValue() > indentationRight) {
				Length l = new Length();
				l.setUnit(1);
				l.setValue(style.getWidth().getValue() - indentationRight);
				style.setWidth(l);
			}
		}
		style.setMarginRight(null);
		style.setPaddingRight(null);

		// For left-aligned or unaligned tables, left margin plus padding becomes the table's
		// absolute x distance and marks it as an HTML table. These values are also always cleared.
		if ((style.getMarginLeft() != null || style.getPaddingLeft() != null) && (tblProps.getJc_val() == TableProperties.JC_LEFT || tblProps.getJc_val() == -1)) {
			float indentationLeft = 0;
			if (style.getMarginLeft() != null) {
				indentationLeft += style.getMarginLeft().getValue();
			}
			if (style.getPaddingLeft() != null) {
				indentationLeft += style.getPaddingLeft().getValue();
			}
			tblProps.setHtmlTable(true);
			tblProps.setAbosulteXDistance(Math.round(indentationLeft));
			tblProps.setDistanceFromRight(1000);
		}
		style.setMarginLeft(null);
		style.setPaddingLeft(null);

		// The remaining CSS width is stored as the HTML table's forced width, which finalizeTable
		// uses as its target.
		if (style.getWidth() != null) {
			table.setForcedWidth(style.getWidth().getValue());
			tblProps.setTable_width_val(1);
		}

		// A table that opens the whole output, outside any other table, takes the initial top
		// margin as its spacer's spacing.
		if (parserContext.getPipeCache().getBlockContents().size() == 0 && parserContext.getTablesLifo().size() == 0) {
			// when html content started with table tag
			fakeParagraph.getProps().setSpacingBefore(parserContext.getInitialMarginTop());
		}
		// insert the spacer paragraph when nothing precedes it or when it carries spacing
		if (parserContext.getPipeCache().getBlockContents().size() == 0 || fakeParagraph.getProps().getSpacingBefore() > 0 || fakeParagraph.getProps().getSpacingAfter() > 0) {
			// The spacer always goes to the pipe cache, never to a cell's content list, even for a
			// nested table.
			pCache.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, fakeParagraph));
		}

		parserContext.getTablesLifo().add(currTable);
	}

	/**
	 * Sizes and places the table on top of the stack. The column count is the largest number of
	 * cells in any row, counted as cells, not as grid positions. Three per-column arrays collect
	 * the content width, the minimum width (the widest word) and the forced width.
	 */
	public void finalizeTable(Table htmlTable) {
		com.renririx.ooxml.flowmodel.Table tbl = parserContext.getCurrentTable();
		int colCount = 0;
		List<TableRow> rows = tbl.getTableRows();
		for (TableRow row : rows) {
			if (row.getTableCells().size() > colCount) {
				colCount = row.getTableCells().size();
			}
		}

		float[] colWidth = new float[colCount];
		float[] colMinWidth = new float[colCount];
		float[] colForcedWidth = new float[colCount];
		for (TableRow row : rows) {
			List<TableCell> cells = row.getTableCells();
			int gridIndex = 0;
			for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
				TableCell cell = cells.get(cellIndex);
				// A positive width on an unspanned cell is a forced width. The column keeps the
				// largest forced value, taken as the larger of the width found so far for that
				// column and this cell's width. Any forced cell also marks the table width setting
				// with 1.
				if (cell.getProps().getWidth() > 0 && cell.getProps().getGrid_span_val() == -1) {
					// forced width of cell set
					if (gridIndex < colCount && cell.getProps().getWidth() > colForcedWidth[gridIndex]) {
						// always only maximum of max width compares and of forced
						colForcedWidth[gridIndex] = Math.max(colWidth[gridIndex], cell.getProps().getWidth());
					}
					tbl.getProps().setTable_width_val(1);

				} else {
					// no forced width issue auto width
					float cellMaxWidth = LayoutUtils.getMaxLineWidth(cell, parserContext.getRenderingContext());
					float cellMinWidth = LayoutUtils.getMaxWordWidth(cell, parserContext.getRenderingContext());
					// additional sizes at tables as content of cells
					float blockMaxWidth = 0;
					for (BlockContent bc : cell.getContent()) {
						if (bc.getType() != BlockContent.TYPE_TABLE) {
							continue;
						}
						float max = 0;
						com.renririx.ooxml.flowmodel.Table t = (com.renririx.ooxml.flowmodel.Table) bc.getContent();
						for (int colIndex = 0; colIndex < t.getColumns().size(); colIndex++) {
							max += t.getColumns().get(colIndex).getGridColWidth();
						}
						if (max > blockMaxWidth) {
							blockMaxWidth = max;
						}
					}
					if (blockMaxWidth > cellMaxWidth) {
						cellMaxWidth = blockMaxWidth;
					}
					if (cell.getProps().getMarginLeft() != -1) {
						cellMaxWidth = cellMaxWidth + cell.getProps().getMarginLeft();
						cellMinWidth = cellMinWidth + cell.getProps().getMarginLeft();
					}
					if (cell.getProps().getMarginRight() != -1) {
						cellMaxWidth = cellMaxWidth + cell.getProps().getMarginRight();
						cellMinWidth = cellMinWidth + cell.getProps().getMarginRight();
					}
					if (cell.getProps().getGrid_span_val() == -1) {
						if (gridIndex < colWidth.length && cellMaxWidth > colWidth[gridIndex]) {
							// always only maximum of values from compares
							colWidth[gridIndex] = cellMaxWidth;
						}
						if (gridIndex < colMinWidth.length && cellMinWidth > colMinWidth[gridIndex]) {
							// always only maximum of values from compares
							colMinWidth[gridIndex] = cellMinWidth;
						}
					} else {
						// spread the spanned cell's widths evenly over its columns
						cellMaxWidth = cellMaxWidth / cell.getProps().getGrid_span_val();
						cellMinWidth = cellMinWidth / cell.getProps().getGrid_span_val();
						int spanIndex = gridIndex;
						for (int i = 0; i < cell.getProps().getGrid_span_val(); i++) {
							if (spanIndex < colWidth.length && cellMaxWidth > colWidth[spanIndex]) {
								colWidth[spanIndex] = cellMaxWidth;
							}
							if (spanIndex < colMinWidth.length && cellMinWidth > colMinWidth[spanIndex]) {
								colMinWidth[spanIndex] = cellMinWidth;
							}
							spanIndex++;
						}
					}
				}
				// The grid position moves past every column the cell covers; an unset span (-1) or
				// a span of 1 moves by one.
				gridIndex += cell.getProps().getGrid_span_val() > 1 ? cell.getProps().getGrid_span_val() : 1;
			}
		}

		// Each column contributes the larger of its content width and its forced width.
		float colWidthSum = 0;
		for (int colIndex = 0; colIndex < colWidth.length; colIndex++) {
			colWidthSum += Math.max(colWidth[colIndex], colForcedWidth[colIndex]);
		}

		float colWidthMinSum = 0;
		for (int colIndex = 0; colIndex < colMinWidth.length; colIndex++) {
			colWidthMinSum += colMinWidth[colIndex];
		}

		// check available space
		float availableWidth = 0;
		// The target width is the forced width, or else the content sum, capped at the page width
		// and then raised to the sum of minimum widths. For example, content 800, page 600 and
		// minimums 650 give 650.
		if (htmlTable.getForcedWidth() != -1) {
			availableWidth = Math.min(htmlTable.getForcedWidth(), parserContext.getPageAvailableWidth());
		} else {
			availableWidth = Math.min(colWidthSum, parserContext.getPageAvailableWidth());
		}
		
		availableWidth = Math.max(availableWidth, colWidthMinSum);
		// The sum is held at least 1, so the ratio below never divides by zero.
		if (colWidthSum < 1) {
			colWidthSum = 1;
		}
		// The scale factor is the target divided by the content sum. For example, 650 / 800 =
		// 0.8125. It is capped at 1 unless the table has a forced width, so only forced tables can
		// stretch their columns.
		float diffPercent = availableWidth / colWidthSum;
		if (diffPercent > 1 && htmlTable.getForcedWidth() == -1) {
			diffPercent = 1;
		}

		// columns without a forced width are scaled, but never below their minimum
		boolean[] occupedColumn = new boolean[colCount];
		float occupedSpace = 0;
		for (int i = 0; i < colCount; i++) {
			if (colForcedWidth[i] > 0) {
				tbl.getColumns().add(new GridColumn(colForcedWidth[i]));
			} else {
				if (colMinWidth[i] > (colWidth[i] * diffPercent))
				{
					occupedColumn[i] = true;
					occupedSpace += colMinWidth[i] - (colWidth[i] * diffPercent);
				}
				tbl.getColumns().add(new GridColumn(Math.max(colWidth[i] * diffPercent, colMinWidth[i])));
			}
		}

		// The unmarked columns, including forced ones, are then scaled down to give back the
		// occupied space. For example, scaled columns 200 and 300 plus a third column raised from
		// 100 to its minimum of 150 give a factor of (500 - 50) / 500 = 0.9, so the first two
		// become 180 and 270.
		float totalTableWidth = 0;
		for (int i = 0; i < colCount; i++) {
			if (!occupedColumn[i]) {
				totalTableWidth += tbl.getColumns().get(i).getGridColWidth();
			}
		}
		
		if (totalTableWidth < 1){
			totalTableWidth = 1; 
		}
		
		float correctionFactor = (totalTableWidth - occupedSpace) / totalTableWidth;
		
		for (int i = 0; i < colCount; i++) {
			if (!occupedColumn[i]) {
				GridColumn gc = tbl.getColumns().get(i);
				gc.setGridColWidth(gc.getGridColWidth() * correctionFactor);
			}
		}

		// Only when closing the outermost table is every nested table rescaled, recursively, to
		// the grid width of its cell. A spanned cell sums the widths of the columns it covers,
		// stopping at the last column.
		if (parserContext.getTablesLifo().size() == 1) {
			// we need to recompute all internal tables
			for (TableRow row : rows) {
				List<TableCell> cells = row.getTableCells();
				int colIndex = 0;
				for (TableCell cell : cells) {
					for (BlockContent bc : cell.getContent()) {
						if (bc.getType() != BlockContent.TYPE_TABLE) {
							continue;
						}
						com.renririx.ooxml.flowmodel.Table subTable = (com.renririx.ooxml.flowmodel.Table) bc.getContent();
						float cellAvailableWidth = 0;
						if (cell.getProps().getGrid_span_val() == -1) {
							cellAvailableWidth = tbl.getColumns().get(colIndex).getGridColWidth();
						} else if (cell.getProps().getGrid_span_val() > 1) {
							for (int i = 0; i < cell.getProps().getGrid_span_val(); i++) {
								cellAvailableWidth += tbl.getColumns().get(colIndex).getGridColWidth();
								if (i < cell.getProps().getGrid_span_val() - 1 && (tbl.getColumns().size() - 1) > colIndex) {
									colIndex++;
								} else {
									break;
								}
							}
						}
						resetTableWidth(subTable, cellAvailableWidth);
					}
					colIndex++;
				}
			}
		}

		// The row span entry is keyed by nesting depth, so it is removed before the pop, while the
		// stack size still gives this table's depth. The table then goes into the enclosing cell
		// or into the pipe cache.
		parserContext.getRowSpanMap().remove(parserContext.getTablesLifo().size() - 1);
		parserContext.getTablesLifo().pop();
		if (parserContext.getCurrentCellBlockContents() == null) {
			parserContext.getPipeCache().add(new BlockContent(BlockContent.TYPE_TABLE, tbl));
		} else {
			parserContext.getCurrentCellBlockContents().add(new BlockContent(BlockContent.TYPE_TABLE, tbl));
		}
	}

	/**
	 * Rescales a nested table's columns by the ratio of the width its cell gives to its current
	 * width. A table with a forced width is not stretched: its ratio is held at 1 and its width
	 * setting reset to 0.
	 */
	private void resetTableWidth(com.renririx.ooxml.flowmodel.Table subTable, float tableWidth) {
		float currentTableWidth = 0;
		for (int i = 0; i < subTable.getColumns().size(); i++) {
			currentTableWidth += subTable.getColumns().get(i).getGridColWidth();
		}

		// The ratio between the width the cell gives and the nested table's current width. A
		// nested table with zero columns, or columns summing to zero, keeps a ratio of 1.
		float correction = currentTableWidth > 0 ? tableWidth / currentTableWidth : 1;
		if (correction > 1 && subTable.getProps().getTable_width_val() == 1)
		{
			correction = 1;
			subTable.getProps().setTable_width_val(0);
		}
		for (int i = 0; i < subTable.getColumns().size(); i++) {
			GridColumn gc = subTable.getColumns().get(i);
			gc.setGridColWidth(gc.getGridColWidth() * correction);
		}

		// When the minimum widths fit the target, each column below its minimum is raised to it,
		// and the total raise is taken evenly from the other columns. For example, columns 150 and
		// 150 with minimums 200 and 50 become 200 and 100. When they do not fit, the scaled widths
		// stay as they are.
		ArrayList<Float> minColWidth = getMinColWidths(subTable);
		float minTableWidth = 0;
		for (int i = 0; i < minColWidth.size(); i++) {
			minTableWidth = minTableWidth + minColWidth.get(i);
		}
		if (minTableWidth < tableWidth) {
			ArrayList<Integer> subtractIndexList = new ArrayList<Integer>();
			float removeFlexSpace = 0;
			for (int i = 0; i < subTable.getColumns().size(); i++) {
				GridColumn gc = subTable.getColumns().get(i);
				// grow columns below their minimum width, remember the others
				if (gc.getGridColWidth() < minColWidth.get(i)) {
					removeFlexSpace = removeFlexSpace + minColWidth.get(i) - gc.getGridColWidth();
					gc.setGridColWidth(minColWidth.get(i));
				}
				else {
					subtractIndexList.add(new Integer(i));
				}
			}

			// take the added width evenly from the remaining columns
			for (int i = 0; i < subtractIndexList.size(); i++) {
				int index = subtractIndexList.get(i);
				GridColumn gc = subTable.getColumns().get(index);
				gc.setGridColWidth(gc.getGridColWidth()- (removeFlexSpace / subtractIndexList.size()));
			}
		}
		// After the width is reset, tables nested inside this one are rescaled to their new cell
		// widths by the same recursion used in finalizeTable.
		subTable.setWidth(-1);
		
		for (TableRow row : subTable.getTableRows()) {
			List<TableCell> cells = row.getTableCells();
			int colIndex = 0;
			for (TableCell cell : cells) {
				for (BlockContent bc : cell.getContent()) {
					if (bc.getType() != BlockContent.TYPE_TABLE) {
						continue;
					}
					com.renririx.ooxml.flowmodel.Table t = (com.renririx.ooxml.flowmodel.Table) bc.getContent();
					float cellAvailableWidth = 0;
					if (cell.getProps().getGrid_span_val() == -1) {
						cellAvailableWidth = subTable.getColumns().get(colIndex).getGridColWidth();
					} else if (cell.getProps().getGrid_span_val() > 1) {
						for (int i = 0; i < cell.getProps().getGrid_span_val(); i++) {
							cellAvailableWidth += subTable.getColumns().get(colIndex).getGridColWidth();
							if (i < cell.getProps().getGrid_span_val() - 1 && (subTable.getColumns().size() - 1) > colIndex) {
								colIndex++;
							} else {
								break;
							}
						}
					}
					resetTableWidth(t, cellAvailableWidth);
				}
				colIndex++;
			}
		}
	}
	
	/**
	 * Gives one minimum per grid column: the widest word of any unspanned cell in that column, or
	 * 0. Spanned cells add nothing but skip the columns they cover, and positions past the column
	 * count are ignored.
	 */
	private ArrayList<Float> getMinColWidths(com.renririx.ooxml.flowmodel.Table table) {
		ArrayList<Float> colWidth = new ArrayList<Float>();
		for (int i = 0; i < table.getColumns().size(); i++) {
			colWidth.add(new Float(0));
		}
		for (TableRow row : table.getTableRows()) {
			List<TableCell> cells = row.getTableCells();
			int colIndex = 0;
			for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
				TableCell cell = cells.get(cellIndex);

				// no forced width issue auto width
				if (cell.getProps().getGrid_span_val() == -1) {
					float cellMinWidth = LayoutUtils.getMaxWordWidth(cell, parserContext.getRenderingContext());
					if (colIndex < colWidth.size() && colWidth.get(colIndex) < cellMinWidth) {
						colWidth.set(colIndex, cellMinWidth);
					}
				}

				if (cell.getProps().getGrid_span_val() > 1) {
					// we need to skip bundle of columns
					colIndex = colIndex + (cell.getProps().getGrid_span_val() - 1);
				}
				colIndex++;
			}
			
		}

		return colWidth;
	}

	/**
	 * Adds an empty row to the current table, but only while a table is open.
	 */
	public void buildTableRow(com.ibm.dv.filter.html.model.htmltags.TableRow tbRow) {
		if (parserContext.getTablesLifo().size() > 0) {
			com.renririx.ooxml.flowmodel.TableRow row = new com.renririx.ooxml.flowmodel.TableRow();
			TableRowProperties props = new TableRowProperties();
			row.setProps(props);
			parserContext.getCurrentTable().getTableRows().add(row);
		}
	}

	/**
	 * Runs when a row ends. If row spans are pending at this depth, continuation cells are added
	 * for spans that start at the row's last grid position, which is counted as countGridPositions
	 * would count it.
	 */
	public void finalizeTableRow() {
		AdvancedStack rowSpanCells = parserContext.getRowSpanMap().get(parserContext.getTablesLifo().size() - 1);
		if (rowSpanCells != null && rowSpanCells.size() > 0) {
			com.renririx.ooxml.flowmodel.TableRow currRow = parserContext.getCurrentTableRow();
			int cellCount = 0;
			List<TableCell> cells = currRow.getTableCells();
			for (int i = 0; i < cells.size(); i++) {
				com.renririx.ooxml.flowmodel.TableCell currCell = cells
						.get(i);
				if (currCell.getProps().getGrid_span_val() == -1) {
					cellCount++;
				} else {
					cellCount = cellCount + currCell.getProps().getGrid_span_val();
				}
			}
			addRowSpanCells(rowSpanCells, cellCount, currRow);
		}
	}

	/**
	 * Adds a cell only when a table is open and it already has a row. Unlike buildTable, borders
	 * here need an explicit CSS width; there is no fallback to a border attribute. Each consumed
	 * style value is cleared.
	 */
	public void buildTableCell(com.ibm.dv.filter.html.model.htmltags.TableCell cell) {
		if (parserContext.getTablesLifo().size() > 0 && parserContext.getTablesLifo().peek().getTableRows().size() > 0) {

			com.renririx.ooxml.flowmodel.TableCell tCell = new com.renririx.ooxml.flowmodel.TableCell();
			TableCellProperties props = new TableCellProperties();
			tCell.setProps(props);

			if((cell.getId() != null) && cell.getId().equalsIgnoreCase("attachmentsCell"))
				parserContext.setAttachmentsCellFound(true);
			
			com.renririx.ooxml.flowmodel.TableRow currRow = parserContext.getCurrentTableRow();
			Style style = parserContext.getStyleLifo().peek().get_style();

			if (style.getBorderTopStyle() != -1 && style.getBorderTopWidth() != null) {
				int mappedValue = convertToFMBorderStyle(style.getBorderTopStyle());

				float width = 0;
				if (style.getBorderTopStyle() != StyleBase.BORDER_STYLE_NONE) {
					width = style.getBorderTopWidth().getValue();
				}

				props.getCellBorders().addBorder(new Border(Border.LOCATION_TOP, width, style.getBorderTopColor(), mappedValue, 0));
				style.setBorderTopStyle(-1);
				style.setBorderTopWidth(null);
			}

			if (style.getBorderRightStyle() != -1 && style.getBorderRightWidth() != null) {
				int mappedValue = convertToFMBorderStyle(style.getBorderRightStyle());

				float width = 0;
				if (style.getBorderRightStyle() != StyleBase.BORDER_STYLE_NONE) {
					width = style.getBorderRightWidth().getValue();
				}

				props.getCellBorders().addBorder(new Border(Border.LOCATION_RIGHT, width, style.getBorderRightColor(), mappedValue, 0));
				
				style.setBorderRightStyle(-1);
				style.setBorderRightWidth(null);
			}

			if (style.getBorderBottomStyle() != -1 && style.getBorderBottomWidth() != null) {
				int mappedValue = convertToFMBorderStyle(style.getBorderBottomStyle());

				float width = 0;
				if (style.getBorderBottomStyle() != StyleBase.BORDER_STYLE_NONE) {
					width = style.getBorderBottomWidth().getValue();
				}

				props.getCellBorders().addBorder(new Border(Border.LOCATION_BOTTOM, width, style.getBorderBottomColor(), mappedValue, 0));
				
				style.setBorderBottomStyle(-1);
				style.setBorderBottomWidth(null);
			}

			if (style.getBorderLeftStyle() != -1 && style.getBorderLeftWidth() != null) {
				int mappedValue = convertToFMBorderStyle(style.getBorderLeftStyle());

				float width = 0;
				if (style.getBorderLeftStyle() != StyleBase.BORDER_STYLE_NONE) {
					width = style.getBorderLeftWidth().getValue();
				}

				props.getCellBorders().addBorder(new Border(Border.LOCATION_LEFT, width, style.getBorderLeftColor(), mappedValue, 0));
				
				style.setBorderLeftStyle(-1);
				style.setBorderLeftWidth(null);
			}

			// cellpadding plus cellspacing set all four cell margins, and per-side padding then
			// overrides them. For example, cellpadding 4, cellspacing 2 and padding-left 10 give
			// margins 6, 6, 6 and 10.
			if (style.getCellPadding() != null || style.getCellSpacing() != null) {
				float defaultMargin = 0;
				if (style.getCellPadding() != null) {
					defaultMargin += style.getCellPadding().getValue();
				}
				if (style.getCellSpacing() != null) {
					defaultMargin += style.getCellSpacing().getValue();
				}

				props.setMarginTop(defaultMargin);
				props.setMarginRight(defaultMargin);
				props.setMarginBottom(defaultMargin);
				props.setMarginLeft(defaultMargin);

				style.setCellPadding(null);
				style.setCellSpacing(null);
			}

			if (style.getPaddingTop() != null) {
				props.setMarginTop(style.getPaddingTop().getValue());
				style.setPaddingTop(null);
			}

			if (style.getPaddingRight() != null) {
				props.setMarginRight(style.getPaddingRight().getValue());
				style.setPaddingRight(null);
			}

			if (style.getPaddingBottom() != null) {
				props.setMarginBottom(style.getPaddingBottom().getValue());
				style.setPaddingBottom(null);
			}

			if (style.getPaddingLeft() != null) {
				props.setMarginLeft(style.getPaddingLeft().getValue());
				style.setPaddingLeft(null);
			}

			if (style.getBackgroundColor() != null) {
				tCell.getProps().setShadingFill(style.getBackgroundColor());
				style.setBackgroundColor(null);
			}

			// A colspan of 1 or less leaves the grid span unset; every width and position
			// calculation treats -1 as one column.
			if (cell.getColspan() > 1) {
				tCell.getProps().setGrid_span_val(cell.getColspan());
			}

			// Before this cell is added, continuation cells are inserted for any open row spans
			// that reach the current grid position, so the position recorded next is this cell's
			// true grid index.
			AdvancedStack rowSpanCells = parserContext.getRowSpanMap().get(parserContext.getTablesLifo().size() - 1);
			if (rowSpanCells != null ) {
				addRowSpanCells(rowSpanCells, countGridPositions(currRow), currRow);
			}

			// A rowspan above 1 starts a vertical merge and records the position along with the
			// number of rows still to cover. For example, rowspan 3 at position 0 records (0, 2),
			// and the next two rows each receive a continuation cell at position 0.
			if (cell.getRowspan() > 1) {
				tCell.getProps().setV_merge_val(TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_RESTART);
				if (parserContext.getRowSpanMap().get(parserContext.getTablesLifo().size() - 1) == null) {
					parserContext.getRowSpanMap().put(parserContext.getTablesLifo().size() - 1, new AdvancedStack());
				}
				parserContext.getRowSpanMap().get(parserContext.getTablesLifo().size() - 1)
						.add(new RowSpan(countGridPositions(currRow), cell.getRowspan() - 1));
			}

			if (style.getWidth() != null) {
				props.setWidth(style.getWidth().getValue());
				style.setWidth(null);
			}

			// The row height becomes the largest height of any of its cells.
			if (style.getHeight() != null) {
				if (style.getHeight().getValue() > currRow.getProps().getTrHeight_val()) {
					currRow.getProps().setTrHeight_val(style.getHeight().getValue());
				}
				style.setHeight(null);
			}

			currRow.getTableCells().add(tCell);
		}
	}

	/**
	 * Counts grid positions rather than cells: an unset span counts as 1, and any other span
	 * counts as its value.
	 */
	private int countGridPositions(TableRow row) {
		int cellCount = 0;
		for (TableCell c : row.getTableCells()) {
			cellCount += c.getProps().getGrid_span_val() == -1 ? 1 : c.getProps().getGrid_span_val();
		}
		return cellCount;
	}

	/**
	 * Whenever a span's position equals the running count, a continuation cell is added and the
	 * count advances, so spans at adjacent positions can follow each other within one pass. A span
	 * down to its last row is removed. Removals are collected and applied after the loop rather
	 * than during the iteration.
	 */
	private void addRowSpanCells(AdvancedStack rowSpanCells, int cellCount, TableRow row) {
		// insert continuation cells for row spans that reach this position
		Iterator iter = rowSpanCells.iterator();
		ArrayList<RowSpan> rowSpansToRemove = new ArrayList<RowSpan>();
		while (iter.hasNext()) {
			RowSpan rs = (RowSpan) iter.next();
			if (rs.getCellIndex() == cellCount && rs.getSpanValue() > 0) {
				TableCell cell = new TableCell();
				cell.setProps(new TableCellProperties());
				cell.getProps().setV_merge_val(TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE);
				row.getTableCells().add(cell);
				cellCount++;
				if (rs.getSpanValue() > 1) {
					rs.setSpanValue(rs.getSpanValue() - 1);
				} else {
					rowSpansToRemove.add(rs);
				}
			}
		}

		for (int i = 0; i < rowSpansToRemove.size(); i++) {
			RowSpan rs = rowSpansToRemove.get(i);
			rowSpanCells.remove(rs);
		}

	}

	/**
	 * Maps CSS border styles to flow-model border styles; any style not listed gives -1.
	 */
	private int convertToFMBorderStyle(int style) {
		switch (style) {
		case StyleBase.BORDER_STYLE_NONE:
			return Border.STYLE_NIL;

		case StyleBase.BORDER_STYLE_SOLID:
			return Border.STYLE_SINGLE;

		case StyleBase.BORDER_STYLE_DASHED:
			return Border.STYLE_DASH;

		case StyleBase.BORDER_STYLE_DOTTED:
			return Border.STYLE_DOTTED;

		case StyleBase.BORDER_STYLE_DOUBLE:
			return Border.STYLE_DOUBLE;
		}
		return -1;

	}

}
