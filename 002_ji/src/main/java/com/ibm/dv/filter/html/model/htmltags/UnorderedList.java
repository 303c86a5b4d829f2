/*
 * Renders an HTML ul element into the output held by a shared ParserContext. The constructor
 * accepts only an element named ul, copies its class, id, dir, style and type attributes, builds
 * the tag's style and requests a fresh paragraph; process must then be called. process pushes one
 * bullet glyph onto the context's bullet stack and hands each direct child either to
 * ContentGenerator or to a new tag object of the matching class. It then removes the tag style,
 * pops the bullet and clears the current paragraph. Nested ul children recurse through this class,
 * so the stack depth follows list nesting.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class UnorderedList extends HtmlTag {

    /**
     * To store the 'type' Attribute
     */
    private String type;

    /**
     * Attribute name compared case-insensitively in parseAttributes, so TYPE or Type also set the
     * type field.
     */
    public static final String TAG_ATTRIBUTE_TYPE             = "type";

    public static final String TAG_ATTRIBUTE_TYPE_DISC        = "disc";

    public static final String TAG_ATTRIBUTE_TYPE_CIRCLE      = "circle";

    public static final String TAG_ATTRIBUTE_TYPE_SQUARE      = "square";

    /**
     * These glyph constants are what process pushes onto the bullet stack; the matching name
     * constants above select them.
     */
    public final static String TAG_ATTRIBUTE_TYPE_DISC_VALUE   = "\u2022";

    public final static String TAG_ATTRIBUTE_TYPE_CIRCLE_VALUE = "\u25CB";

    public final static String TAG_ATTRIBUTE_TYPE_SQUARE_VALUE = "\u25AA";

    /**
     * 'type' getter
     */
    public String getType() {

        return type;
    }

    /**
     * 'type' Setter
     */
    public void setType(String type) {

        // Stored without checks: process treats null and empty alike by choosing the bullet from
        // nesting depth, and maps unknown names to the disc glyph.
        this.type = type;
    }

    /**
     * Throws a plain Exception for any other element, so callers must pass only ul elements; the
     * stored tag name keeps the element's original case, e.g. UL.
     */
    public UnorderedList(XmlElement xmlElement, ParserContext parserContext) throws Exception {

        if (xmlElement.getLocalName().equalsIgnoreCase("ul")) {

            setParserContext(parserContext);

            // Context and element are set first because parseAttributes reads the attributes
            // through getXmlElement.
            setXmlElement(xmlElement);

            setTagName(xmlElement.getLocalName());

            // Attributes are copied into fields before BuildStyle is called.
            parseAttributes();

            // Set Style for current HtmlObject
            BuildStyle();

            // Start the list in a fresh paragraph
            createNewParagraph = true;

            clearCurrentParagraph();

        } else {
            throw new Exception("HTML Render : This is not Unordered List Tag");
        }

    }

    /**
     * Parse Attributes.
     */
    private void parseAttributes() {

        // Attributes other than class, id, dir, style and type are ignored; if two names differ
        // only in case, the one iterated later overwrites the earlier value.
        for (String attribute : this.getXmlElement().getAllAttributes()) {

            if (attribute.equalsIgnoreCase("class")) {

                this.set_class(this.getXmlElement().getAttribute(null, attribute, true));
            } else if (attribute.equalsIgnoreCase("id")) {

                this.setId(this.getXmlElement().getAttribute(null, attribute, true));
            } else if (attribute.equalsIgnoreCase("dir")) {

                this.setDir(this.getXmlElement().getAttribute(null, attribute, true));
            } else if (attribute.equalsIgnoreCase("style")) {

                // The raw style attribute text is handed to setInline and is not parsed here.
                this.setInline(this.getXmlElement().getAttribute(null, attribute, true));
            } else if (attribute.equalsIgnoreCase(TAG_ATTRIBUTE_TYPE)) {

                this.setType(this.getXmlElement().getAttribute(null, attribute, true));

            }

        }
    }

    /**
     * Every path through the branches below pushes exactly one bullet, and one is popped after the
     * children, so a completed list leaves the stack depth as it found it.
     */
    @Override
    public void process() throws Exception {

        // Set Bullet to LIFO
        if (this.getType() != null && !this.getType().isEmpty()) {

            // Type values are matched case-insensitively against disc, circle and square; any
            // other non-empty value pushes a disc.
            if (this.getType().equalsIgnoreCase(TAG_ATTRIBUTE_TYPE_DISC)) {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_DISC_VALUE);
            } else if (this.getType().equalsIgnoreCase(TAG_ATTRIBUTE_TYPE_CIRCLE)) {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_CIRCLE_VALUE);
            } else if (this.getType().equalsIgnoreCase(TAG_ATTRIBUTE_TYPE_SQUARE)) {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_SQUARE_VALUE);
            } else {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_DISC_VALUE);
            }
        } else {

            // Without a usable type, depth picks the glyph: an untyped list inside two untyped
            // lists sees 0, 1 then 2 entries, pushing disc, circle then square, and every deeper
            // list also gets square. Typed ancestors count toward the depth too.
            if (this.getParserContext().getBulletLifo().size() == 0) {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_DISC_VALUE);
            } else if (this.getParserContext().getBulletLifo().size() == 1) {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_CIRCLE_VALUE);
            } else if (this.getParserContext().getBulletLifo().size() >= 2) {

                this.getParserContext().getBulletLifo().push(TAG_ATTRIBUTE_TYPE_SQUARE_VALUE);
            }
        }

        // Get Direct Child
        for (XmlElement xmlElement : this.getXmlElement().getDirectChildren(null, null)) {

            // Children are handled in document order; text, br and img go straight to a new
            // ContentGenerator that shares this context.
            if (xmlElement.getLocalName().equalsIgnoreCase("text")) {

                new ContentGenerator(this.getParserContext()).addText(xmlElement.getText(false));
            } else if (xmlElement.getLocalName().equalsIgnoreCase("br")) {

                new ContentGenerator(this.getParserContext()).addBreak();
            } else if (xmlElement.getLocalName().equalsIgnoreCase("img")) {

                // The Image is only constructed and passed to addImage; its process method is not
                // called here.
                Image image = new Image(xmlElement, this.getParserContext());

                new ContentGenerator(this.getParserContext()).addImage(image);
            } else {

                // Parse The Child

                String tagName = xmlElement.getLocalName();

                // Known tags are matched case-insensitively, and each gets a new object whose
                // process renders its own subtree; a child with any other name, such as ol, is
                // skipped along with everything inside it.
                if (tagName.equalsIgnoreCase("html")) {

                    new Html(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("body")) {

                    new Body(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("div")) {

                    new Div(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("i")) {

                    new Italic(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("u")) {

                    new Underline(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("sub")) {

                    new SubScript(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("sup")) {

                    new SuperScript(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("h1")) {

                    new Heading1(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("h2")) {

                    new Heading2(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("h3")) {

                    new Heading3(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("h4")) {

                    new Heading4(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("h5")) {

                    new Heading5(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("h6")) {

                    new Heading6(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("li")) {

                    // List items are processed while this list's bullet is on top of the stack.
                    new ListItem(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("hr")) {

                    new HorizontalLine(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("p")) {

                    new Paragraph(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("a")) {

                    new Anchor(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("font")) {

                    new Font(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("b")) {

                    new Bold(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("strong")) {

                    new Strong(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("ul")) {

                    // A nested list recurses into this class and sees this list's bullet on the
                    // stack, so without its own type it pushes the next glyph in the disc, circle,
                    // square order.
                    new UnorderedList(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("span")) {

                    new Span(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("blockquote")) {

                    new BlockQoute(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("center")) {

                    new Center(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("bdo")) {

                    new Bdo(xmlElement, this.getParserContext()).process();
                } else if (tagName.equalsIgnoreCase("table")) {

                    new Table(xmlElement, this.getParserContext()).process();
                }
            }
        }

        // Clear Style
        this.getParserContext().getStyleManager().removeHtmlTagStyle();

        // Remove this list's bullet
        this.getParserContext().getBulletLifo().pop();

        // Set null the Current Paragraph
        this.getParserContext().setCurrentParagraph(null);
    }

}
