/*
 * Base model for a parsed HTML element, and the recursive walker that turns the element tree into
 * document content. The two-argument constructor stores the element and the shared ParserContext,
 * reads class, id, dir and style, and passes the tag to the context's style manager. For block
 * tags it also sets createNewParagraph and clears the current paragraph. process visits the direct
 * children: text, br and img go straight to a ContentGenerator, known tags are built as their
 * subclass and processed in turn, and other tags can fall back to a generic HtmlTag. Each process
 * call ends by removing the tag style from the same style manager used at construction.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.core.Configuration;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.ibm.dv.filter.html.model.style.Style;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class HtmlTag {

	/* HTML Tag Atributes */
	private String tagName;
	/**
	 * The setters store class and id lower-cased, and dir and inline as given.
	 */
	protected String _class;
	protected String dir;
	protected String id;
	protected String inline;
	
	/**
	 * Shared by every tag in one parse. It supplies the current paragraph and the style manager
	 * that all tags read and change.
	 */
	private ParserContext parserContext;

	// Must be initialized in constructor
	protected XmlElement xmlElement;

	/**
	 * Read at the end of process. When true, the current paragraph is cleared after the tag's
	 * children have been handled.
	 */
	protected Boolean createNewParagraph = false;

	private Style _style;

	/* HTML Specification */
	public final static String TAG_HTML = "html";
	public final static String TAG_BODY = "body";
	public final static String TAG_DIV = "div";
	public final static String TAG_LINEBREAK = "br";
	public final static String TAG_HORIZONTAL_LINE = "hr";
	public final static String TAG_PARAGRAPH = "p";
	public final static String TAG_LINK = "a";
	public final static String TAG_SPAN = "span";
	public final static String TAG_FONT = "font";
	public final static String TAG_BOLD = "b";
	public final static String TAG_STRONG = "strong";
	public final static String TAG_ITALIC = "i";
	public final static String TAG_UNDERLINE = "u";
	public final static String TAG_SUPERSCRIPT = "sup";
	public final static String TAG_SUBSCRIPT = "sub";
	public final static String TAG_STYLE = "style";
	public final static String TAG_HEADING_1 = "h1";
	public final static String TAG_HEADING_2 = "h2";
	public final static String TAG_HEADING_3 = "h3";
	public final static String TAG_HEADING_4 = "h4";
	public final static String TAG_HEADING_5 = "h5";
	public final static String TAG_HEADING_6 = "h6";
	public final static String TAG_UNORDERED_LIST = "ul";
	public final static String TAG_LIST_ITEM = "li";
	public final static String TAG_BLOCKQOUTE = "blockquote";
	public final static String TAG_IMAGE = "img";
	public final static String TAG_CENTER = "center";
	public final static String TAG_BDO = "bdo";
	public final static String TAG_TABLE = "table";
	public final static String TAG_TABLE_BODY = "tbody";
	public final static String TAG_TABLE_ROW = "tr";
	public final static String TAG_TABLE_CELL = "td";
	public final static String TAG_TABLE_CELL_HEADER = "th";


	// Construction and Destructor
	@Override
	public void finalize() throws Throwable {

	}

	/**
	 * Used by subclasses that do their own setup. It sets nothing, so xmlElement and parserContext
	 * stay null until set, and process would fail without them.
	 */
	public HtmlTag() {
		
	}

	public HtmlTag(XmlElement element, ParserContext parserContext)
			throws Exception {
		setXmlElement(element);
		setParserContext(parserContext);
		// setTagName lower-cases the name, so "DIV" is stored as "div" and the case-sensitive
		// equals checks in getInlineAttributes match.
		setTagName(element.getLocalName());
		parseAttributes();
		BuildStyle();
		// Block tags are html, body, div, ul, li, h1 to h6, p and blockquote. Subclasses with
		// their own constructors, such as Heading5, bypass this list and set the flag themselves.
		if (getTagName().equalsIgnoreCase(TAG_HTML)
				|| getTagName().equalsIgnoreCase(TAG_BODY)
				|| getTagName().equalsIgnoreCase(TAG_DIV)
				|| getTagName().equalsIgnoreCase(TAG_UNORDERED_LIST)
				|| getTagName().equalsIgnoreCase(TAG_LIST_ITEM)
				|| getTagName().equalsIgnoreCase(TAG_HEADING_1)
				|| getTagName().equalsIgnoreCase(TAG_HEADING_2)
				|| getTagName().equalsIgnoreCase(TAG_HEADING_3)
				|| getTagName().equalsIgnoreCase(TAG_HEADING_4)
				|| getTagName().equalsIgnoreCase(TAG_HEADING_5)
				|| getTagName().equalsIgnoreCase(TAG_HEADING_6)
				|| getTagName().equalsIgnoreCase(TAG_PARAGRAPH)
				|| getTagName().equalsIgnoreCase(TAG_BLOCKQOUTE)) {
			createNewParagraph = true;
			clearCurrentParagraph();
		}
	}

	protected void BuildStyle() throws Exception {
		// The tag is handed over with its attributes already parsed, so subclasses must parse
		// first, as the constructors here do.
		getParserContext().getStyleManager().applyStyle(this);
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName.toLowerCase();
	}

	public String get_class() {
		return _class;
	}

	public void set_class(String _class) {
		this._class = _class.toLowerCase();
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String direction) {
		this.dir = direction;
	}

	public Style get_style() {
		return _style;
	}

	public void set_style(Style _style) {
		this._style = _style;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id.toLowerCase();
	}

	public String getInline() {
		return inline;
	}

	public void setInline(String inline) {
		this.inline = inline;
	}

	public ParserContext getParserContext() {
		return parserContext;
	}

	public void setParserContext(ParserContext parserContext) {
		this.parserContext = parserContext;
	}

	public XmlElement getXmlElement() {
		return xmlElement;
	}

	public void setXmlElement(XmlElement xmlElement) {
		this.xmlElement = xmlElement;
	}

	// Helper Function : Top to buttom (Depth First). This a recursive method
	public void process() throws Exception {
		// Children are handled one by one, each with a fresh ContentGenerator on the same context,
		// so all output goes into the shared context state.
		XmlElement[] childList = xmlElement.getDirectChildren(null,
				null);
		for (XmlElement element : childList) {
			// Elements named "text" carry character data. The children of br and img elements are
			// not descended into.
			if (element.getLocalName().equalsIgnoreCase("text"))
				new ContentGenerator(parserContext).addText(element
						.getText(false));
			else if (element.getLocalName().equalsIgnoreCase("br"))
				new ContentGenerator(parserContext).addBreak();
			else if (element.getLocalName().equalsIgnoreCase("img")) {
				Image image = new Image(element, parserContext);
				new ContentGenerator(parserContext).addImage(image);
			} else {
				String localName = element.getLocalName();
				if (localName.equalsIgnoreCase(TAG_HTML)) {
					// get(0) requires the attachments run to hold at least one content item, and
					// that item's content is overwritten, not appended to.
					new Html(element, getParserContext()).process();
					/* Fill the attachments run once the document is processed */
					if (parserContext.getAttachmentsRun() != null)
						(parserContext.getAttachmentsRun()
								.getContent().get(0)).setContent(parserContext
								.getRenderingContext().getObjectFactory()
								.createDocInfoProvider()
								.getAttachmentsString());
				}
				else if (localName.equalsIgnoreCase(TAG_BODY))
					new Body(element, getParserContext()).process();
				
				  else if (localName.equalsIgnoreCase(TAG_DIV)) new
				  Div(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_ITALIC)) new
				  Italic(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_UNDERLINE)) new
				  Underline(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_SUBSCRIPT)) new
				  SubScript(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_SUPERSCRIPT)) new
				  SuperScript(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HEADING_1)) new
				  Heading1(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HEADING_2)) new
				  Heading2(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HEADING_3)) new
				  Heading3(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HEADING_4)) new
				  Heading4(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HEADING_5)) new
				  Heading5(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HEADING_6)) new
				  Heading6(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_LIST_ITEM)) new
				  ListItem(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_HORIZONTAL_LINE)) {
				  // HorizontalLine.process does not walk the children of the hr.
				  new HorizontalLine(element, getParserContext()).process(); }
				 
				  else if (localName.equalsIgnoreCase(TAG_PARAGRAPH)) new
				  Paragraph(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_LINK)) new
				  Anchor(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_FONT)) new
				  Font(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_BOLD)) new
				  Bold(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_STRONG)) new
				  Strong(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_UNORDERED_LIST))
				  new UnorderedList(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_SPAN)) new
				  Span(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_BLOCKQOUTE)) new
				  BlockQoute(element, getParserContext()).process();
				  
				  else if (localName.equalsIgnoreCase(TAG_CENTER)) new
				  Center(element, getParserContext()).process();
				  else if (localName.equalsIgnoreCase(TAG_BDO)) new
				  Bdo(element, getParserContext()).process();
				  else if (localName.equalsIgnoreCase(TAG_TABLE)) new
				  Table(element, getParserContext()).process();
				 
				else if(getParserContext().getShowUnsupportedTag())
				{
					// Reached only for unrecognised names. When showing unsupported tags is off,
					// or the lower-cased name is in the configured hidden list, the element and
					// its whole subtree are skipped.
					if (!new Configuration(getParserContext()).getHiddenUnSupportedTag().contains(localName.toLowerCase()))
					{
						// The generic tag walks its own children with this same dispatch, so known
						// tags nested inside an unknown one are still processed.
						HtmlTag htmlTag = new HtmlTag(element, getParserContext());
						clearCurrentParagraph();
						htmlTag.process();
						// The current paragraph is cleared before the unknown tag, and through
						// this flag it is cleared again at the end of this tag's process.
						createNewParagraph=true;
					}
				}
			}
		}
		
		/* We need new paragraph */
		if (createNewParagraph)
			clearCurrentParagraph();

		/* Clear the inline style */
		parserContext.getStyleManager().removeHtmlTagStyle();
	}
	
	/**
	 * Only resets the shared reference to null; no paragraph object is changed here.
	 */
	protected void clearCurrentParagraph() {
		if (parserContext.getCurrentParagraph() != null)
			parserContext.setCurrentParagraph(null);
	}

	@SuppressWarnings("unchecked")
	private void parseAttributes() {
		// Private, so the two-argument constructor always runs this version; subclasses repeat the
		// loop with their own extra attributes.
		ArrayList<String> attributeList = xmlElement.getAllAttributes();
		for (String att_name : attributeList) {
			if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_CLASS))
				set_class(xmlElement.getAttribute(null, att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_ID))
				setId(xmlElement.getAttribute(null, att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_DIRECTION))
				setDir(xmlElement.getAttribute(null, att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_STYLE))
				setInline(xmlElement.getAttribute(null, att_name, true));
		}

	}
	
	/**
	 * Maps dir to alignment. dir="RTL" on p gives "text-align:right;bdoDirection:right;", and on
	 * span or bdo it gives "". dir="ltr" gives the left pair for any tag, and any other value or
	 * no dir gives "". Subclasses append their own entries to this result.
	 */
	public String getInlineAttributes() {
		String inlineStyle = "";
		if (dir != null && !dir.isEmpty() && dir.equalsIgnoreCase("rtl")) {
			if (!HtmlTag.TAG_SPAN.equals(getTagName())
					&& !HtmlTag.TAG_BDO.equals(getTagName()))
				inlineStyle = "text-align:right;bdoDirection:right;";
		} else if (dir != null && !dir.isEmpty() && dir.equalsIgnoreCase("ltr"))
			inlineStyle = "text-align:left;bdoDirection:left;";
		return inlineStyle.trim();
	}
	
	/**
	 * Every parseAttributes compares attribute names against these constants case-insensitively.
	 */
	public final static String TAG_ATTRIBUTE_ID = "id";
	public final static String TAG_ATTRIBUTE_STYLE = "style";
	public final static String TAG_ATTRIBUTE_DIRECTION = "dir";
	public final static String TAG_ATTRIBUTE_CLASS = "class";

}
