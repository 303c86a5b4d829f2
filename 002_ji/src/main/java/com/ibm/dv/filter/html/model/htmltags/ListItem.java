/*
 * Renders an li element. The constructor checks the tag, reads its attributes and builds its
 * style, and process then walks the direct children in order. Text and images are written with a
 * bullet through a ContentGenerator, and br becomes a break. Each known nested tag goes to its own
 * handler class with the same parser context. A bullet insert status is pushed at the start and
 * popped at the end, along with removal of the tag style, so the shared stacks return to their
 * earlier state when the item finishes.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The <Code> ListItem </Code> class is responsible for building the Object Model of
 * a listItem tag present in the HTML document
 * 
 */
public class ListItem extends HtmlTag {

	/**
	 * Raw type attribute; process turns disc, circle and square into a bullet character.
	 */
	private String type;
	/**
	 * Tag attributes
	 */
	public static final String TAG_ATTRIBUTE_type = "type";

	public static final String TAG_ATTRIBUTE_TYPE_DISC = "disc";
	public static final String TAG_ATTRIBUTE_TYPE_CIRCLE = "circle";
	public static final String TAG_ATTRIBUTE_TYPE_SQUARE = "square";

	public ListItem(XmlElement list_item, ParserContext obj) throws Exception {
		// The name check ignores case; other elements throw before any state is set.
		if (list_item.getLocalName().equalsIgnoreCase("li")) {
			setParserContext(obj);
			setXmlElement(list_item);
			setTagName(list_item.getLocalName());
			// Attributes are parsed before BuildStyle, so the class, id, dir and inline values set
			// here are in place when it runs.
			parseAttributes();
			BuildStyle();

			// Sets createNewParagraph and clears the current paragraph, the same steps Paragraph
			// takes after building its style.
			createNewParagraph = true;
			clearCurrentParagraph();
		} else {
			throw new Exception("HTML Render : This is not ListItem Tag ");
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private void parseAttributes() {
		ArrayList<String> attribute_set = getXmlElement().getAllAttributes();
		String value;
		for (String attr : attribute_set) {
			if (attr.equalsIgnoreCase("class")) {
				value = getXmlElement().getAttribute(null, attr, true);
				set_class(value);
			} else if (attr.equalsIgnoreCase("id")) {
				value = getXmlElement().getAttribute(null, attr, true);
				setId(value);
			} else if (attr.equalsIgnoreCase("dir")) {
				value = getXmlElement().getAttribute(null, attr, true);
				setDir(value);
			} else if (attr.equalsIgnoreCase("style")) {
				value = getXmlElement().getAttribute(null, attr, true);
				setInline(value);
			} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_type)) {
				value = getXmlElement().getAttribute(null, attr, true);
				setType(value);
			}
		}
	}

	@Override
	public void process() throws Exception {
		String bullet = "";
		// Pushed before any child is handled and popped at the end, so nested items see their own
		// entry on top.
		getParserContext().getBulletInsertStatus().push(false);
		XmlElement child_process;
		// Direct children only; deeper content is reached through the handlers called below.
		XmlElement[] children = getXmlElement().getDirectChildren(null, null);
		for (int i = 0; i < children.length; i++) {
			child_process = children[i];
			if (child_process.getLocalName().equalsIgnoreCase("text")) {
				ContentGenerator CG = new ContentGenerator(getParserContext());
				// An explicit type wins; a type other than disc, circle or square leaves bullet at
				// whatever value it already held.
				if (getType() != null && !getType().isEmpty()) {
					if (getType().equalsIgnoreCase(ListItem.TAG_ATTRIBUTE_TYPE_DISC))
						bullet = "\u2022";
					else if (getType().equalsIgnoreCase(ListItem.TAG_ATTRIBUTE_TYPE_CIRCLE))
						bullet = "\u25CB";
					else if (getType().equalsIgnoreCase(ListItem.TAG_ATTRIBUTE_TYPE_SQUARE))
						bullet = "\u25AA";
				} else {
					// Without a type, the top of the shared bullet stack is used, or a disc when
					// the stack is empty.
					if (getParserContext().getBulletLifo().size() != 0)
						bullet = getParserContext().getBulletLifo().peek();
					else
						bullet = "\u2022";
				}
				CG.addText(bullet, child_process.getText(false));
			} else if (child_process.getLocalName().equalsIgnoreCase("br")) {
				ContentGenerator CG = new ContentGenerator(getParserContext());
				CG.addBreak();
			} else if (child_process.getLocalName().equalsIgnoreCase("img")) {
				Image IMG = new Image(child_process, getParserContext());
				ContentGenerator CG = new ContentGenerator(getParserContext());
				// The bullet here is whatever the last text child chose, so an image before any
				// text child gets the initial value.
				CG.addImage(bullet, IMG);
			}  else {
				// Other children go to their handler; unmatched tags, and everything inside them,
				// are skipped.
				String tagName = child_process.getLocalName();
				if (tagName.equalsIgnoreCase("html")) {
					Html html = new Html(child_process, getParserContext());
					html.process();
				} else if (tagName.equalsIgnoreCase("body")) {
					Body body = new Body(child_process, getParserContext());
					body.process();
				} else if (tagName.equalsIgnoreCase("div")) {
					Div div = new Div(child_process, getParserContext());
					div.process();
				} else if (tagName.equalsIgnoreCase("i")) {
					Italic italic = new Italic(child_process, getParserContext());
					italic.process();
				} else if (tagName.equalsIgnoreCase("u")) {
					Underline underline = new Underline(child_process, getParserContext());
					underline.process();
				} else if (tagName.equalsIgnoreCase("sub")) {
					SubScript subs = new SubScript(child_process, getParserContext());
					subs.process();
				} else if (tagName.equalsIgnoreCase("sup")) {
					SuperScript subs = new SuperScript(child_process, getParserContext());
					subs.process();
				} else if (tagName.equalsIgnoreCase("h1")) {
					Heading1 h1 = new Heading1(child_process, getParserContext());
					h1.process();
				} else if (tagName.equalsIgnoreCase("h2")) {
					Heading2 h2 = new Heading2(child_process, getParserContext());
					h2.process();
				} else if (tagName.equalsIgnoreCase("h3")) {
					Heading3 h3 = new Heading3(child_process, getParserContext());
					h3.process();
				} else if (tagName.equalsIgnoreCase("h4")) {
					Heading4 h4 = new Heading4(child_process, getParserContext());
					h4.process();
				} else if (tagName.equalsIgnoreCase("h5")) {
					Heading5 h5 = new Heading5(child_process, getParserContext());
					h5.process();
				} else if (tagName.equalsIgnoreCase("h6")) {
					Heading6 h6 = new Heading6(child_process, getParserContext());
					h6.process();
				} else if (tagName.equalsIgnoreCase("li")) {
					// A nested li is processed recursively and pushes its own status on top of
					// this one's.
					ListItem li = new ListItem(child_process, getParserContext());
					li.process();
				} else if (tagName.equalsIgnoreCase("hr")) {
					HorizontalLine hline = new HorizontalLine(child_process, getParserContext());
					hline.process();
				} else if (tagName.equalsIgnoreCase("p")) {
					Paragraph Para = new Paragraph(child_process, getParserContext());
					Para.process();
				} else if (tagName.equalsIgnoreCase("a")) {
					Anchor anchor = new Anchor(child_process, getParserContext());
					anchor.process();
				} else if (tagName.equalsIgnoreCase("font")) {
					Font font = new Font(child_process, getParserContext());
					font.process();
				} else if (tagName.equalsIgnoreCase("b")) {
					Bold bold = new Bold(child_process, getParserContext());
					bold.process();
				}else if (tagName.equalsIgnoreCase("strong")) {
					Strong strong = new Strong(child_process, getParserContext());
					strong.process();
				}  else if (tagName.equalsIgnoreCase("ul")) {
					UnorderedList ul = new UnorderedList(child_process, getParserContext());
					ul.process();
				} else if (tagName.equalsIgnoreCase("span")) {
					Span span = new Span(child_process, getParserContext());
					span.process();
				}  else if (tagName.equalsIgnoreCase("blockquote")) {
					BlockQoute qoute = new BlockQoute(child_process, getParserContext());
					qoute.process();
				} else if (tagName.equalsIgnoreCase("center")) {
					Center center = new Center(child_process, getParserContext());
					center.process();
				} else if (tagName.equalsIgnoreCase("bdo")) {
					Bdo bdo = new Bdo(child_process, getParserContext());
					bdo.process();
				}  
			}
		}

		// Runs only after every child has been rendered, removing the tag style and then popping
		// the status pushed at the start.
		getParserContext().getStyleManager().removeHtmlTagStyle();
		getParserContext().getBulletInsertStatus().pop();

	}
}
