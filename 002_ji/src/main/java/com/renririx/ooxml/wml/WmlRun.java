/*
 * Builds one run of the flow model from a WordprocessingML run element. The constructor first
 * settles the run's properties: it parses the direct rPr, then merges in turn a known character
 * style, the properties passed in, the default character style (when neither of the first two
 * applies) and the document defaults. It then walks the element's children through processTag.
 * That method turns each recognized tag into a RunContent entry, or feeds field characters, codes
 * and result text into the complex field state that the shared WmlContext hands out. How a run's
 * text is routed therefore depends on the field state that earlier runs built with the same
 * context left behind.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.dml.Drawing;
import com.renririx.ooxml.flowmodel.CheckBox;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.vml.Picture;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;

public class WmlRun extends Run {

	/**
	 * Same object as the inherited props field, kept with its subclass type so that parse and
	 * getStyle need no cast; writes through either reference change the same properties.
	 */
	private WmlRunProperties wmlProps;

	public WmlRun() {
		props = new WmlRunProperties();
		wmlProps = (WmlRunProperties) props;
	}

	/**
	 * inheritedProps may be null. The context must supply a style manager, a complex field state
	 * and a rendering context, since the children are processed against it.
	 */
	public WmlRun(XmlElement runElement, WmlContext context,
			WmlRunProperties inheritedProps) {
		props = new WmlRunProperties();
		wmlProps = (WmlRunProperties) props;

		// Set only when rStyle names a character style the style manager knows; it keeps the
		// default character style out of the merge below.
		boolean done = false;

		XmlElement pr = runElement
				.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr");
		if (pr != null) {
			// Direct properties are parsed before any merge, so the rStyle id is available for the
			// style lookup that follows.
			wmlProps.parse(pr, context);
			String style = wmlProps.getStyle();
			if (style != null) {
				CharacterStyle cstyle = context.getStyleManager()
						.getCharacterStyle(style);
				if (cstyle != null) {
					WmlRunProperties cstyleProps = cstyle
							.getCharacterProperties();
					wmlProps.copyProperties(cstyleProps, false);
					done = true;
				}
			}
		}

		if (inheritedProps != null)
			wmlProps.copyProperties(inheritedProps, false);

		// Example: a run whose rStyle resolves sets done and skips the default style; a run
		// without rStyle and with null inheritedProps receives the default style.
		if (!done && inheritedProps == null) {
			CharacterStyle cstyle = context.getStyleManager()
					.getDefaultCharacterStyle();
			if (cstyle != null) {
				WmlRunProperties cstyleProps = cstyle.getCharacterProperties();
				wmlProps.copyProperties(cstyleProps, false);
			}
		}

		// Document defaults are merged last, after the style and inherited properties.
		if (context.getStyleManager().getDocDefaultRunProperties() != null)
			wmlProps.copyProperties(context.getStyleManager()
					.getDocDefaultRunProperties(), false);

		// The merges above never clear superscript, so a direct baseline is applied again last.
		XmlElement va = pr == null ? null : pr.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vertAlign");
		if (va != null && "baseline".equals(va.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true)))
			wmlProps.setSuperscript(0);

		// getChild with a null local name gives the first WML child and getSibling with null steps
		// to the next, so every WML child, rPr included, passes through processTag; tags it has no
		// branch for, such as rPr, add nothing.
		XmlElement elem = runElement.getChild(
				"http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
		while (elem != null) {
			processTag(elem, context);

			elem = elem.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);

			// Images may be stored in a nested 'r' tag, so process its children too.
			if (elem != null && elem.getLocalName().equals("r")) {
				XmlElement innerElement = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
				while (innerElement != null) {
					processTag(innerElement, context);
					innerElement = innerElement.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
				}
			}
			
		}

		// check for AlternateContent
		XmlElement ac = runElement.getChild(
				"http://schemas.openxmlformats.org/markup-compatibility/2006", "AlternateContent");
		if (ac != null) {
			if (context.useFallBackOption()) {
				XmlElement[] fallbacks = ac
						.getDirectChildren(
								"http://schemas.openxmlformats.org/markup-compatibility/2006",
								"Fallback");

				for (int ft = 0; ft < fallbacks.length; ft++) {
					XmlElement[] children = fallbacks[ft].getDirectChildren(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pict");
					for (int i = 0; i < children.length; i++)
						processTag(children[i], context);
				}
			} else {
				XmlElement[] choices = ac.getDirectChildren(
						"http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice");

				for (int c = 0; c < choices.length; c++) {
					XmlElement[] children = choices[c].getDirectChildren(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "drawing");
					for (int i = 0; i < children.length; i++)
						processTag(children[i], context);
				}
			}
		}
	}

	/**
	 * Dispatches on the local name only and ignores unknown tags. Each recognized tag either
	 * appends to content or changes the complex field state instead.
	 */
	private void processTag(XmlElement tag, WmlContext context) {
		final ComplexFieldState cfState = context.getComplexFieldState();
		if (tag.getLocalName().equals("t")) {
			String s = tag.getText(false);
			// Example: inside the result of a field whose code contains INCLUDETEXT, the text goes
			// into content; for any other field code it goes to the field state.
			if (cfState.insideFieldResult()
					&& !cfState.getCode().contains("INCLUDETEXT"))
				cfState.addText(s);
			else
				content.add(new RunContent(RunContent.TYPE_TEXT_STRING, s));
		} else if (tag.getLocalName().equals("delText")) {
			String s = tag.getText(false);
			// Deleted text has no INCLUDETEXT exception: inside any field result it goes to the
			// field state.
			if (cfState.insideFieldResult())
				cfState.addText(s);
			else
				content.add(new RunContent(RunContent.TYPE_TEXT_STRING, s));
		} else if (tag.getLocalName().equals("pict")) { // VML IMAGE
			Picture pict = new Picture(tag, context);
			// A picture whose properties could not be built is dropped rather than added as a
			// graphic.
			if (pict.getProps() == null)
				return;
			content.add(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, pict));
		} else if (tag.getLocalName().equals("drawing")) { // DRAWING IMAGE
			Drawing d = new Drawing(tag, context);
			content.add(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, d));
		} else if (tag.getLocalName().equals("object")) {
			Picture pict = new Picture(tag, context);
			if (pict.getProps() == null)
				return;

			content.add(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, pict));
		} else if (tag.getLocalName().equals("cr")) {
			content.add(new RunContent(RunContent.TYPE_CARRIAGE_RETURN, null));
		} else if (tag.getLocalName().equals("br")) {
			// Only type page gives a page break; a br with no type, or any other type value,
			// becomes a line break.
			if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type")
					&& tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
							"type", false).toString().equals("page"))
				content.add(new RunContent(RunContent.TYPE_PAGE_BREAK,
						null));
			else
				content.add(new RunContent(RunContent.TYPE_LINE_BREAK, null));
		} else if (tag.getLocalName().equals("lastRenderedPageBreak")) {
			// do nothing!
		} else if (tag.getLocalName().equals("XXXXX")) {
			content.add(new RunContent(RunContent.TYPE_TAB_STOP, null));
		} else if (tag.getLocalName().equals("tab")) {
			content.add(new RunContent(RunContent.TYPE_TAB, null));
		} else if (tag.getLocalName().equals("fldChar")) {
			String fldCharType = tag.getAttribute(
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldCharType", true);
			// A fldChar without fldCharType returns here, so any form field data inside it is not
			// read.
			if (fldCharType == null)
				return;
			// Other type values change no state but still fall through to the form field data
			// below.
			if (fldCharType.equals("begin"))
				cfState.setBegin();
			else if (fldCharType.equals("separate"))
				cfState.setSeparate();
			else if (fldCharType.equals("end"))
				cfState.setEnd();

			XmlElement ffData = tag
					.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ffData");
			if (ffData != null) {
				XmlElement checkBox = ffData.getChild(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "checkBox");
				if (checkBox != null) {
					// The checkbox size defaults to 10, and size val is in half-points, so val 24
					// gives 12.
					int fontSize = 10;
					boolean initialState = false;

					XmlElement size = checkBox.getChild(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "size");
					if (size != null
							&& size.hasAttribute(
									"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
						fontSize = size.getIntAttribute(
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val",
								fontSize) / 2;
					XmlElement sizeAuto = checkBox.getChild(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sizeAuto");
					// sizeAuto replaces any explicit size with the run's font size when that is
					// positive; the constructor has already merged the properties, so this reads
					// the merged size.
					if (sizeAuto != null && this.wmlProps.getFontSize() > 0)
						fontSize = this.wmlProps.getFontSize();

					XmlElement def = checkBox.getChild(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "default");
					if (def != null
							&& def.hasAttribute(
									"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
						initialState = def
								.getBooleanAttribute(
										"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
										"val", initialState);
					// default sets the state first, and checked then overrides it: checked without
					// val means checked, val 0 means unchecked and any other integer means
					// checked.
					XmlElement checked = checkBox.getChild(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "checked");
					if (checked != null) {
						initialState = true;
						if (checked
								.hasAttribute(
										"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
										"val"))
							if (checked.getIntAttribute(
									"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
									"val", 0) == 0)
								initialState = false;
							else
								initialState = true;
					}

					CheckBox cb = new CheckBox(fontSize, initialState,
							Color.black, context.getRenderingContext()
									.isShadeFormFields());
					// The checkbox goes to the field state, not into content.
					cfState.setCheckBoxInfo(cb);
				}
				XmlElement ddlist = ffData.getChild(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ddList");
				if (ddlist != null) {
					// Entries are kept in document order, and an entry without val is skipped,
					// which moves the index of every later entry down by one.
					ArrayList<String> values = new ArrayList<String>();

					int defaultValue = 0;

					String s = "";
					XmlElement listEntry = ddlist.getChild(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "listEntry");
					while (listEntry != null) {
						s = listEntry.getAttribute(
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val",
								true);
						if (s != null)
							values.add(s);

						listEntry = listEntry.getSibling(
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								"listEntry");
					}

					XmlElement result = ddlist
							.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
									"result");
					if (result != null)
						defaultValue = result.getIntAttribute(
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0);
					// A missing result picks entry 0, and an empty list or an out-of-range index
					// adds no text.
					if (defaultValue >= 0 && defaultValue < values.size())
						cfState.addText(values.get(defaultValue));
				}
			}
		} else if (tag.getLocalName().equals("instrText")) {
			String code = tag.getText(true);
			// Field code text is stored only while the field state accepts codes; any other
			// instrText is dropped.
			if (cfState.acceptCodes())
				cfState.setCode(code);
		} else if (tag.getLocalName().equals("sym")) {
			Integer code = null;
			char c;
			Object font = null;

			if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "char")) {
				String strCode = tag.getAttribute(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "char", true);
				// char is read as hexadecimal, so 0041 gives 65, the character A; a value that is
				// not hex makes Integer.parseInt throw NumberFormatException.
				c = (char) Integer.parseInt(strCode, 16);

				content.add(new RunContent(RunContent.TYPE_TEXT_STRING, String
						.valueOf(c)));
			}

			// A font attribute sets all four script font names of the whole run, not just the
			// symbol, and applies even without a char attribute.
			if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "font")) {
				String fontName = tag.getAttribute(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "font", true);
				props.setAsciiFontName(fontName);
				props.setComplexScriptFontName(fontName);
				props.setEastAsianFontName(fontName);
				props.setHighAnsiFontName(fontName);
			}
		} else if (tag.getLocalName().equals("footnoteReference")) {
			// footnoteReference and endnoteReference keep the id written in the tag, while
			// footnoteRef and endnoteRef below take their id from the context.
			String footnoteId = tag.getAttribute(
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id", true);
			content.add(new RunContent(RunContent.TYPE_FOOTNOTE_REFERENCE, footnoteId));
		} else if (tag.getLocalName().equals("endnoteReference")) {
			String endnoteId = tag.getAttribute(
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id", true);
			content.add(new RunContent(RunContent.TYPE_ENDNOTE_REFERENCE,
					endnoteId));
		} else if (tag.getLocalName().equals("footnoteRef")) {
			String footnoteId = context.getNoteId();

			content.add(new RunContent(RunContent.TYPE_FOOTNOTE_REF, footnoteId));
		} else if (tag.getLocalName().equals("endnoteRef")) {
			String endnoteId = context.getNoteId();
			content.add(new RunContent(RunContent.TYPE_ENDNOTE_REF, endnoteId));
		}
	}

	@Override
	public String toString() {
		// Joins each entry's string form with slashes: two entries give a/b, and an empty run
		// gives an empty string.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < content.size(); i++) {
			if (i > 0)
				buf.append("/");
			buf.append(content.get(i));
		}
		return buf.toString();
	}

}
