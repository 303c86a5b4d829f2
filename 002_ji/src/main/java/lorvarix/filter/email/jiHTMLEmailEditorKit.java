/*
 * Builds and renders HTML email documents. Each document is a jiHTMLDocument whose style sheet
 * gets one body padding rule with the margin filled in, followed by a fixed list of default
 * element and class styles. Its parser is created once per kit and shared by the documents that
 * kit makes. The view factory renders IMG elements with jiEmailImageView, passing the message, the
 * external-image flag, parentId and the filter context, and leaves every other element to
 * HTMLFactory. Page height and width are reported as 0 for every page.
 */
package lorvarix.filter.email;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import ji.filter.jiFilterContext;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class jiHTMLEmailEditorKit extends HTMLEditorKit implements jiEmailEditorKit {
    
    private static final boolean DEBUG = false;
    
    //body flags
    public static final int BODY_COMPLETE = 0;
    /**
     * Body flags index the rules array; with margin 10, BODY_TOP gives "padding: 10px 10px 0px
     * 10px", BODY_INTERMEDIATE pads only the sides, and BODY_BOTTOM drops the top padding.
     */
    public static final int BODY_TOP = 1;
    public static final int BODY_INTERMEDIATE = 2;
    public static final int BODY_BOTTOM = 3;
    
    //main body style rules, indexed by body flag
    private static final String rules[] = new String[]{"body { padding: <margin>px;  " +
                "font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
        "body { padding: <margin>px <margin>px 0px <margin>px;  " +
                "font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
        "body { padding: 0px <margin>px 0px <margin>px;  " +
                "font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
        "body { padding: 0px <margin>px <margin>px <margin>px;  " +
                "font-family: Verdana, Arial, san-serif; font-size: 12pt; }"};
    
    // the following are default styles
    private static final String styles[] = new String[]{
        "p { margin-top: 12px;}",
        "pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
        "a { color: blue; text-decoration: underline; }",
        ".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }",
        ".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; " +
        "font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;" +
        "background-color: #D2D2D2; }",
        ".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; " +
        "text-align: left; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
        
        ".paddingRow { padding: 0px; font-size: 5pt;}",
        "STRONG {font-weight: bold; } ",
        "em {font-style: italic; } ",
        "big {font-size: larger; } ",
        "small {font-size: smaller; } ",
        "code { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ",
        "tt { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ",
        "dd {text-indent:  15px; }",
        " blockquote {margin: 10px 20px 10px 20px; }",
        "caption { font-size: smaller; }",
        "cite {font-style: italic; };",
        "dfn {font-style: italic; };",
        "samp { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
        "kbd { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
        "var {font-style: italic; };",
        "s { text-decoration: line-through; }",
    };
    
    
    private ViewFactory viewFactory;
    /**
     * Kept as text because it is substituted for "<margin>" inside the rule strings.
     */
    private String margin;
    private boolean singlePageLayout;
    private String parentId;
    /**
     * Passed unchanged to every image view the factory creates.
     */
    private final jiFilterContext parent;
    /**
     * Cached after the first getParser call and set on every document this kit creates.
     */
    private Parser docParser;
    
    public jiHTMLEmailEditorKit(jiEmailMessage message, boolean showExtImages, String parentId, int margin, boolean singlePageLayout, jiFilterContext parent) {
        super();
        this.parent = parent;
        this.viewFactory = new Email_HTMLFactory(message, showExtImages);
        this.margin = "" + margin;
        this.singlePageLayout = singlePageLayout;
        this.parentId = parentId;
    }
    
    /**
     * Returns the HTML parser for this kit instance, creating a
     * ParserDelegator on first use.
     */
    protected Parser getParser() {
        // Later calls reuse the cached parser instead of creating another one.
        if (docParser != null)
            return docParser;
        
        try {
            // The parser class is loaded by name. Any Throwable raised while loading or creating
            // it is logged under parentId, and the kit then uses HTMLEditorKit's own parser.
            Class c = Class.forName("javax.swing.text.html.parser.ParserDelegator");
            Object o = c.newInstance();
            docParser = (Parser) o;
        } catch (Throwable e) {
            jiLogManager.handleException(parentId, e);
            //If we failed for whatever reason, just fall back to the default implementation
            docParser = super.getParser();
        }
        
        return docParser;
    }
    
    /**
     * Create a document and load the default style rules.
     */
    public Document createDefaultDocument() {
        // The public entry point always uses BODY_COMPLETE padding; only the private overload can
        // choose another flag.
        return createDefaultDocument(BODY_COMPLETE);
    }
    
    public String createMailHeader(jiEmailMessage message, boolean highlightHeaders) throws Exception {
        return jiEmailHeaderBuilder.createMailHeader(message, highlightHeaders, parentId);
    }
    
    private Document createDefaultDocument(int ruleId) {
        jiHTMLDocument doc = new jiHTMLDocument(parentId);
        StyleSheet ss = doc.getStyleSheet();
        // ruleId must be 0 to 3, and any other value throws ArrayIndexOutOfBoundsException; every
        // "<margin>" in the chosen rule is replaced.
        ss.addRule(jiUtil.strReplace(rules[ruleId], "<margin>", margin));
        
        // The default styles are added after the body rule and in array order.
        for (int i = 0; i < styles.length; i++) {
            ss.addRule(styles[i]);
            
        }
        doc.setParser(getParser());
        // A negative priority makes the document load synchronously rather than on a background
        // thread.
        doc.setAsynchronousLoadPriority(-1);
        // The parser buffers 100 tokens before each update of the document's element structure.
        doc.setTokenThreshold(100);
        return doc;
        
    }
    
    public boolean isSinglePageLayout() {
        return this.singlePageLayout;
    }
    
    public ViewFactory getViewFactory() {
        return this.viewFactory;
    }
    
    public void close() {
        if (viewFactory != null) {
            ((Email_HTMLFactory) viewFactory).close();
        }
    }
    
    public int getPageHeight(int pageNumber) {
        // Returns 0 for every page number.
        return 0;
    }
    
    public int getPageWidth(int pageNumber) {
        return 0;
    }
    
    public class Email_HTMLFactory extends HTMLFactory {
        
        
        private jiEmailMessage message;
        private boolean showExtImages;
        private View emptyParagraphView;
        private int blockCount;
        
        public Email_HTMLFactory(jiEmailMessage message, boolean showExtImages) {
            super();
            this.message = message;
            this.showExtImages = showExtImages;
            emptyParagraphView = null;
            blockCount = 0;
        }
        
        public View create(Element elem) {
            View result = null;
            Object o = null;
            AttributeSet at = elem.getAttributes();
            
            // When the element has the document's "$ename" name attribute, o stays null and
            // super.create decides the view.
            if (at.getAttribute("$ename") == null) {
                o = at.getAttribute(StyleConstants.NameAttribute);
            }
            
            if (o instanceof HTML.Tag) {
                HTML.Tag kind = (HTML.Tag) o;
                if (kind == HTML.Tag.IMG) {
                    // Only IMG elements get the email image view, which receives the message, the
                    // external-image flag, parentId and the filter context; every other tag goes
                    // to HTMLFactory.
                    result = new jiEmailImageView(elem, this.message, this.showExtImages, parentId, parent);
                } else {
                    result = super.create(elem);
                }
            } else {
                result = super.create(elem);
            }
            
            return result;
        }
        
        /**
         * Does nothing, so the kit's close has no effect on the factory.
         */
        public void close() {
        }
        
    }
    
    
}
