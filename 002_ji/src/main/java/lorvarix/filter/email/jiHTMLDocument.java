/*
 * Holds the HTML of one email message: it finds its html, head, meta and body elements by a
 * depth-limited search, inserts a charset meta tag and a message header, and lists the children of
 * a current container element, which defaults to body. getReader supplies a CustomHTMLReader that
 * turns object tags into a custom block tag and hides text inside object and title. The reader
 * also turns page-break style text into attributes when isSinglePageView is false and resolves
 * span styles itself. It normalises "#" background colours and records each image src, minus any
 * "cid:" prefix, in a set it shares with this document. That set fills only as a document is
 * parsed through getReader, so getEmbeddedImageIdSet reflects only tags read so far.
 */
package lorvarix.filter.email;

import lorvarix.filter.email.pageable.CSS2;
import lorvarix.filter.email.pageable.PageableHTMLDocument;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class jiHTMLDocument extends PageableHTMLDocument implements jiEmailDocument {
    private static final boolean DEBUG = false;
    private Element currentContainerElement;
    /**
     * Every reader made by getReader gets this same set, and getEmbeddedImageIdSet returns it
     * directly rather than a copy, so readers and callers all see one growing collection.
     */
    private HashSet embeddedImageIdSet = new HashSet();
    
    /**
     * hijackMap swaps HTML.Tag.OBJECT for this instance so that object tags reach ObjectAction
     * through tagMap rather than the base reader's handling; it does not cause a break and is a
     * block tag.
     */
    public static final HTML.Tag OBJECT = new Tag("object", false, true);

    public jiHTMLDocument(String rootHTML) {
        super(rootHTML);
        // With unknown-tag preservation off, tags the parser does not recognise are not kept as
        // elements in the document.
        this.setPreservesUnknownTags(false);
    }

    public jiHTMLDocument(StyleSheet styles, String rootHTML) {
        super(styles, rootHTML);
        this.setPreservesUnknownTags(false);
    }

    public jiHTMLDocument(AbstractDocument.Content c, StyleSheet styles, String rootHTML) {
        super(c, styles, rootHTML);
        this.setPreservesUnknownTags(false);
    }

    public void setDefaultCurrentContainerElement() throws Exception {
        // If the document has no body directly under html, this leaves the container null.
        currentContainerElement = getBodyElement();
    }
    
    public void setCurrentContainerElement(Element el) throws Exception {
        currentContainerElement = el;
    }

    public Element getBodyElement() throws Exception {
        // Depth 1 compares only the root's direct children, so a body nested any deeper is not
        // found.
        return getElementByTagName(HTML.Tag.BODY.toString(), 1);
    }

    private Element getElementByTagName(String tag, int maxDepth) throws Exception {
        Element result = null;
        // A null root makes every search return null; a root not named html throws instead.
        Element root = getRootElement();
        if (root != null) {
            result = getChildByTagType(tag, root, maxDepth);
        }

        return result;
    }

    private Element getRootElement() throws Exception {
        Element root = getDefaultRootElement();
        if (root != null) {
            // The name check ignores case, so "HTML" and "html" both pass.
            if (!HTML.Tag.HTML.toString().equalsIgnoreCase(root.getName())) {
                throw new Exception("Invalid document: no root HTML element.  Found: '" + root.getName() + "'");
            }
        }

        return root;
    }

    /**
     * Searches depth-first and returns the first element whose name matches, case-insensitively;
     * fromEl itself is never compared. maxDepth counts levels below fromEl: with 2, children and
     * grandchildren are checked, and at 0 the search stops and returns null.
     */
    private Element getChildByTagType(String tag, Element fromEl, int maxDepth) {
        Element result = null;

        //limit the depth at which we recurse through the document tree
        if (maxDepth == 0) {
            return result;
        }

        int max = fromEl.getElementCount();
        for (int i = 0; i < max; i++) {
            result = fromEl.getElement(i);
            if (tag.equalsIgnoreCase(result.getName())) {
                break;
            } else {
                // After a failed match, result takes the subtree's answer, so a loop that finds
                // nothing ends with null rather than the last child.
                result = getChildByTagType(tag, result, maxDepth - 1);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    public void insertMetaData(String charset) throws Exception {
        ArrayList resultList = new ArrayList();
        Element el;
        // Depth 2 reaches html > head > meta. Any meta element found there, even one unrelated to
        // the charset, means nothing is inserted.
        if ((el = getElementByTagName(HTML.Tag.META.toString(), 2)) == null) {
            //insert meta data to declare the character set
            String metaTag = "<meta http-equiv=\"content-type\" content=\"text/html;charset=" + charset.toUpperCase(Locale.ENGLISH) + "\" />";

            Element headEl;
            if ((headEl = getElementByTagName(HTML.Tag.HEAD.toString(), 1)) == null) {
                el = getRootElement();
                // Without a head, a new head holding the meta tag is inserted as the first content
                // of the html element.
                insertAfterStart(el, "<head>" + metaTag + "</head>");
            } else {
                insertAfterStart(headEl, metaTag);
            }
        }
    }

    public void insertMessageHeader(String msgHdr) throws Exception {
        Element el = getBodyElement();
        if (el != null) {
            // The header HTML becomes the first content of body, ahead of the existing message.
            insertAfterStart(el, msgHdr);
        } else {
            throw new Exception("Invalid document.");
        }
    }

    public Element[] getContentElements() throws Exception {
        if (currentContainerElement == null) {
            setDefaultCurrentContainerElement();
        }

        // The array is a snapshot of the container's children at this moment, and later insertions
        // do not show in it.
        Element[] result = new Element[currentContainerElement.getElementCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = currentContainerElement.getElement(i);
        }

        return result;
    }

    public HTMLEditorKit.ParserCallback getReader(int pos) {
        // If the stream description is a URL, it becomes the base for resolving relative
        // references before parsing begins.
        Object desc = getProperty(Document.StreamDescriptionProperty);
        if (desc instanceof URL) {
            setBase((URL) desc);
        }

        return new CustomHTMLReader(pos,embeddedImageIdSet);
    }
    
    public Set<String> getEmbeddedImageIdSet(){
        return embeddedImageIdSet;
    }

    public String toString() {
        return super.toString();
    }
    
    public StyleSheet getStyleSheet(){
        // An HTMLDocument's attribute context is its StyleSheet, so the cast holds for documents
        // built by the constructors above.
        return (StyleSheet) getAttributeContext();
    }

    /**
     * The following is custom HTMLReader which will assist in pagination
     * if requested.  Whenever a "style" attribute is encountered, its associated
     * style sheet information will be transformed to appropriate attributes
     * that javax.swing.text.html.HTMLReader can handle.  Such as
     * "page-break-after" and "page-break-before".
     *
     */
    public class CustomHTMLReader extends HTMLReader {
        /**
         * Equivalent to the standard src attribute key, used to read an image's source in
         * handleEmbeddedImage.
         */
        private final HTML.Attribute srcAttr = HTML.getAttributeKey("src");
        /**
         * Set by handleStartTag for each span start from that span's style declaration, or null
         * when it has none; CharacterActionSpan.start reads it straight after.
         */
        AttributeSet styleAttributes;
        /**
         * Maps incoming tags to replacement tags before any other dispatch in the start, simple
         * and end handlers.
         */
        Hashtable hijackMap;
        /**
         * Tags in this table go to the reader's own actions and never reach the parent reader's
         * handle methods.
         */
        Hashtable tagMap;
        HashSet embeddedImgSet;
        boolean inSpan = false;
        boolean inObject = false;
        boolean inTitle = false;

        public CustomHTMLReader(int pos, HashSet embeddedImgSet) {
            // Zero pop and push depths and no insert tag make the reader build the whole parsed
            // content from pos.
            super(pos, 0, 0, null);
            tagMap = new Hashtable();
            this.embeddedImgSet = embeddedImgSet;
            tagMap.put(OBJECT, new ObjectAction());
            tagMap.put(HTML.Tag.SPAN, new CharacterActionSpan());
            tagMap.put(HTML.Tag.PARAM, new ParamAction());
            tagMap.put(HTML.Tag.TITLE, new TitleAction());

            hijackMap = new Hashtable();
            hijackMap.put(HTML.Tag.OBJECT, OBJECT);
        }

        public void handleText(char[] data, int pos) {
            // These are flags rather than counters, so when one object closes inside another, text
            // in the rest of the outer object is kept.
            if (!inObject && !inTitle) {
                super.handleText(data, pos);
            }
        }

        public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
            if (hijackMap.containsKey(tag)) {
                tag = (HTML.Tag) hijackMap.get(tag);
            }

            // Only the presence of the property text in the style matters, and the value is never
            // read: a style of "page-break-before: avoid" still gets page-break-before set to
            // "always".
            if (!isSinglePageView() && a.isDefined(HTML.Attribute.STYLE)) {
                String style = (String) a.getAttribute(HTML.Attribute.STYLE);
                if (style.indexOf(CSS2.Attribute.PAGE_BREAK_AFTER.toString()) > -1) {
                    a.addAttribute(CSS2.Attribute.PAGE_BREAK_AFTER, "always");
                }

                if (style.indexOf(CSS2.Attribute.PAGE_BREAK_BEFORE.toString()) > -1) {
                    a.addAttribute(CSS2.Attribute.PAGE_BREAK_BEFORE, "always");
                }
            }

            if (tag == HTML.Tag.SPAN) {
                //span style attributes are resolved here instead of by the parent reader
                if (a.isDefined(HTML.Attribute.STYLE)) {
                    String style = (String) a.getAttribute(HTML.Attribute.STYLE);
                    // The style is removed here so that the parent reader does not resolve it
                    // again; its parsed declaration is merged into the attributes instead.
                    a.removeAttribute(HTML.Attribute.STYLE);
                    styleAttributes = getStyleSheet().getDeclaration(style);
                    a.addAttributes(styleAttributes);
                } else {
                    styleAttributes = null;
                }
                // The span's start never reaches the parent reader; CharacterActionSpan handles
                // it.
                inSpan = true;
                TagAction action = (TagAction) tagMap.get(tag);
                if (action != null) {
                    action.start(tag, a);
                }
            } else if (tagMap.containsKey(tag)) {
                TagAction action = (TagAction) tagMap.get(tag);
                if (action != null) {
                    action.start(tag, a);
                }
            } else {
                if (tag == HTML.Tag.IMG) {
                    // The image source is recorded before the parent reader builds the element.
                    handleEmbeddedImage(tag, a);
                    super.handleStartTag(tag, a, pos);
                } else {
                    super.handleStartTag(tag, a, pos);
                }
            }
        }

        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
            if (hijackMap.containsKey(tag)) {
                tag = (HTML.Tag) hijackMap.get(tag);
            }

            if (tag == HTML.Tag.SPAN) {
                // A span reported as a simple tag closes the open span if one is flagged, and
                // otherwise opens a new one.
                if (inSpan) {
                    //Encountered an end SPAN tag.
                    handleEndTag(tag, pos);
                } else {
                    handleStartTag(tag, a, pos);
                }
            } else if (tagMap.containsKey(tag)) {
                TagAction action = (TagAction) tagMap.get(tag);
                if (action != null) {
                    // Simple tags have no content, so the action's start and end are run back to
                    // back, e.g. a PARAM adds its parameter at once.
                    action.start(tag, a);
                    action.end(tag);
                }
            } else {
                if (tag == HTML.Tag.IMG) {
                    handleEmbeddedImage(tag, a);
                    super.handleSimpleTag(tag, a, pos);
                } else {
                    super.handleSimpleTag(tag, a, pos);
                }
            }
        }

        public void handleEndTag(HTML.Tag tag, int pos) {
            if (hijackMap.containsKey(tag)) {
                tag = (HTML.Tag) hijackMap.get(tag);
            }

            if (tag == HTML.Tag.SPAN) {
                TagAction action = (TagAction) tagMap.get(tag);
                if (action != null) {
                    // inSpan is a single flag, so the end of a nested span clears it for the outer
                    // span as well.
                    inSpan = false;
                    action.end(tag);
                }
            } else if (tagMap.containsKey(tag)) {
                TagAction action = (TagAction) tagMap.get(tag);
                if (action != null) {
                    action.end(tag);
                }
            } else {

                super.handleEndTag(tag, pos);
            }

        }

        private void handleEmbeddedImage(HTML.Tag tag, MutableAttributeSet attr) {

            // A missing or non-String src records nothing.
            Object obj = attr.getAttribute(srcAttr);

            attr.getAttributeNames();

            if (obj instanceof String) {
                String embeddedRef = (String)obj;
                if(embeddedRef.startsWith("cid:") && embeddedRef.length()>4){
                    embeddedRef = embeddedRef.substring(4);
                }
                embeddedImgSet.add(embeddedRef);
            }
        }

        /**
         * If normalising a "#" colour through CSS2.fixHexColorValue gives a different colour, the
         * attribute is replaced by a CSS background-color of the normalised value. Text that
         * Color.decode cannot parse, such as "#ff00zz", is always replaced.
         */
        private void checkBColorAttributeValue(MutableAttributeSet attr, Object key) {
            // For the CSS key the stored value is a CSS value object, and its toString text is
            // what gets checked for a leading "#".
            Object bColorAttr = attr.getAttribute(key);

            if (bColorAttr != null) {
                String bcolorVal = bColorAttr.toString();
                if (bcolorVal.startsWith("#")) {
                    Color attrColorVal = null;
                    try {
                        attrColorVal = Color.decode(bColorAttr.toString());
                    } catch (NumberFormatException e) {
                        // not hexadecimal: replaced below by the normalised value
                    }
                    Color fixedColorVal = CSS2.fixHexColorValue(bcolorVal);

                    // A value that parses to the same colour is left as it is. When a BGCOLOR
                    // value is replaced, its key changes to CSS background-color.
                    if (!fixedColorVal.equals(attrColorVal)) {
                        attr.removeAttribute(key);
                        CSS2.ColorValue cssAttr = new CSS2.ColorValue(fixedColorVal);
                        if (cssAttr != null) {
                            attr.addAttribute(CSS.Attribute.BACKGROUND_COLOR, cssAttr);
                        }
                    }
                }
            }
        }

        protected void blockOpen(HTML.Tag t, MutableAttributeSet attr) {
            // The CSS colour is checked first; if BGCOLOR is then replaced, its CSS
            // background-color overwrites the earlier one, because addAttribute replaces existing
            // keys.
            if (attr.getAttribute(CSS.Attribute.BACKGROUND_COLOR) != null) {
                checkBColorAttributeValue(attr, CSS.Attribute.BACKGROUND_COLOR);
            }

            if (attr.getAttribute(HTML.Attribute.BGCOLOR) != null) {
                checkBColorAttributeValue(attr, HTML.Attribute.BGCOLOR);
            }

            super.blockOpen(t, attr);
        }

        /**
         * Replaces the parent's title handling: only inTitle is toggled and HiddenAction's own
         * start and end are not called, so title text is dropped by handleText.
         */
        class TitleAction extends HiddenAction {

            public void start(HTML.Tag t, MutableAttributeSet a) {
                inTitle = true;
            }

            public void end(HTML.Tag t) {
                inTitle = false;
            }
        }

        /**
         * Object tags become block elements through BlockAction, while inObject keeps their text
         * out.
         */
        public class ObjectAction extends BlockAction {

            public void start(HTML.Tag t, MutableAttributeSet a) {
                inObject = true;
                super.start(t, a);
            }

            public void end(HTML.Tag t) {
                inObject = false;
                super.end(t);
            }
        }

        class CharacterActionSpan extends CharacterAction {

            public void start(HTML.Tag t, MutableAttributeSet a) {
                // Saves the current character attributes so that end can restore them with
                // popCharacterStyle.
                pushCharacterStyle();
                if (a.isDefined(HTMLEditorKit.ParserCallback.IMPLIED)) {
                    a.removeAttribute(HTMLEditorKit.ParserCallback.IMPLIED);
                }

                // Because t is SPAN here, the entry added on this line is removed again below;
                // what remains in charAttr are the span's parsed style attributes.
                charAttr.addAttribute(t, a.copyAttributes());

                if (styleAttributes != null) {
                    charAttr.addAttributes(styleAttributes);
                }

                if (charAttr.isDefined(HTML.Tag.SPAN)) {
                    charAttr.removeAttribute(HTML.Tag.SPAN);
                }

                if (a.isDefined(HTML.Attribute.LANG)) {
                    String lang = (String) a.getAttribute(HTML.Attribute.LANG);
                }

                if (a.isDefined(HTML.Attribute.DIR)) {
                    String dir = (String) a.getAttribute(HTML.Attribute.DIR);
                }
            }

            public void end(HTML.Tag t) {
                // Restores the character attributes saved in start, ending the span's styling.
                popCharacterStyle();
            }
        }

        /**
         * PARAM values are stored on the last buffered element spec under the key "param:" plus
         * the name, e.g. name "movie" and value "a.swf" give "param:movie" = "a.swf".
         */
        class ParamAction extends SpecialAction {

            public void start(HTML.Tag t, MutableAttributeSet a) {
                if (t == HTML.Tag.PARAM) {
                    addParameter(a);
                } else {
                    super.start(t, a);
                }
            }

            public void end(HTML.Tag t) {
                // PARAM is skipped here because start did not call super.start for it.
                if (t != HTML.Tag.PARAM) {
                    super.end(t);
                }
            }

            void addParameter(AttributeSet a) {
                String name = (String) a.getAttribute(HTML.Attribute.NAME);
                String value = (String) a.getAttribute(HTML.Attribute.VALUE);
                if ((name != null) && (value != null)) {
                    // A PARAM without both a name and a value adds nothing; with both, an empty
                    // parseBuffer makes lastElement throw NoSuchElementException.
                    DefaultStyledDocument.ElementSpec es = parseBuffer.lastElement();
                    ((MutableAttributeSet) es.getAttributes()).addAttribute(("param:" + name), value);
                }
            }
        }
    } //end custom HTMLReader

    /**
     * add this subclass simply to be able to detect OBJECT tag
     */
    public static class Tag extends HTML.Tag {

        /**
         * HTML.Tag's constructor is protected, so this subclass is what lets the custom OBJECT tag
         * be created.
         */
        public Tag(String id, boolean causesBreak, boolean isBlock) {
            super(id, causesBreak, isBlock);
        }
    }
}
