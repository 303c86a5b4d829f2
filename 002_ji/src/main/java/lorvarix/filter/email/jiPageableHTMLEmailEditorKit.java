/*
 * Configures Swing HTML rendering of an email body for paged output. Each document gets a style
 * sheet whose body padding comes from a rule template, with the margin filled in only for
 * single-page layout, followed by fixed rules for paragraphs, preformatted text, links and message
 * header tables. The parser is loaded once, cached and reused for every document. The view factory
 * gives image elements a jiEmailImageView that holds the message and the external-image flag, and
 * leaves every other element to the inherited factory.
 */
package lorvarix.filter.email;

import lorvarix.filter.email.pageable.PageableHTMLEditorKit;

import javax.swing.text.AbstractDocument;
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

public class jiPageableHTMLEmailEditorKit extends PageableHTMLEditorKit implements jiEmailEditorKit {
	
	private static final boolean DEBUG = false;
	
	public static final int BODY_COMPLETE = 0;
	public static final int BODY_TOP = 1;
	public static final int BODY_INTERMEDIATE = 2;
	public static final int BODY_BOTTOM = 3;
	
	/**
	 * Indexed by the BODY_ constants: complete pads all four sides, top drops the bottom padding,
	 * intermediate keeps only the left and right padding, and bottom drops the top padding. Each
	 * <margin> placeholder is replaced when a document is created.
	 */
	private static final String[] rules = {
					"body { padding: <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
					"body { padding: <margin>px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
					"body { padding: 0px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
					"body { padding: 0px <margin>px <margin>px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }" };
	private static final String[] styles = {
					"p { margin-top: 12px;}",
					"pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
					"a { color: blue; text-decoration: underline; }",
					".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }",
					".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;background-color: #D2D2D2; }",
					".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; text-align: left; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
					".paddingRow { padding: 0px; font-size: 5pt;}",					
		};
	
	private ViewFactory viewFactory;
	private String margin;
	private boolean singlePageLayout;
	private String parentId;
	private HTMLEditorKit.Parser docParser;

	/**
	 * The margin is stored as text because it is spliced into the CSS by string replacement, and
	 * the view factory is built once here and shared by every document this kit creates.
	 */
	public jiPageableHTMLEmailEditorKit(jiEmailMessage message, boolean showExternalImages, String parentId, int margin, boolean singlePageLayout, jiFilterContext ctx) {
		super(parentId, ctx);
		this.viewFactory = new Email_HTMLFactory(message, showExternalImages);
		this.margin = margin + "";
		this.singlePageLayout = singlePageLayout;
		this.parentId = parentId;
	}

	/**
	 * The Swing parser delegate is created by reflection on first use and cached. If any Throwable
	 * is raised, it is logged and the superclass parser is cached instead, so the attempt is not
	 * repeated.
	 */
	protected HTMLEditorKit.Parser getParser() {
        if (docParser == null) {
            try {
                Class c = Class.forName("javax.swing.text.html.parser.ParserDelegator");
                docParser = (HTMLEditorKit.Parser) c.newInstance();
            } catch (Throwable e) {
            	jiLogManager.handleException(this.parentId, e);
            	docParser = super.getParser();
            }
        }
        return docParser;
    }
	
	
	/**
	 * Only documents created after this call see the new margin, because the margin is read when
	 * each style sheet is built.
	 */
	public void setMargin(int margin) {
		this.margin = margin + "";
	}
	
	public Document createDefaultDocument() {
		return createDefaultDocument(BODY_COMPLETE);
	}
	
	public String createMailHeader(jiEmailMessage message, boolean showExternalImages) throws Exception {
		return jiEmailHeaderBuilder.createMailHeader(message, showExternalImages, parentId);
	}
	
	/**
	 * For example, margin 20 with single-page layout and BODY_TOP gives "padding: 20px 20px 0px
	 * 20px". Without single-page layout every side becomes 0px.
	 */
	private Document createDefaultDocument(int type) {
        StyleSheet styles = new lorvarix.filter.email.pageable.StyleSheet();
        jiHTMLDocument doc = new jiHTMLDocument(styles, parentId);
        String str = rules[type];
        if(isSinglePageLayout()) {
        	str = jiUtil.strReplace(str, "<margin>", margin);
        } else {
        	str = jiUtil.strReplace(str, "<margin>", "0");
        }        
        styles.addRule(str);
        for(int i = 0; i < jiPageableHTMLEmailEditorKit.styles.length; i++) {
        	styles.addRule(jiPageableHTMLEmailEditorKit.styles[i]);
        }

        doc.setParser(getParser());
        // A negative priority makes HTMLDocument load synchronously, and the threshold of 100 sets
        // how many parsed tokens are buffered before the element structure is updated.
        doc.setAsynchronousLoadPriority(-1);
        doc.setTokenThreshold(100);
        return doc;
    }

	public boolean isSinglePageLayout() {
		return singlePageLayout;
	}
	
	public StyleSheet getStyleSheet() {
		return super.getStyleSheet();
	}
	
	public ViewFactory getViewFactory() {
		return viewFactory;
	}

	/**
	 * The cast holds because the constructor installs an Email_HTMLFactory and nothing else
	 * assigns the field.
	 */
	public void close() {
		if(viewFactory != null) {
			((Email_HTMLFactory)viewFactory).close();
		}
	}

	/**
	 * The page format's height is a double and is truncated to an int, and the width below is
	 * handled the same way.
	 */
	public int getPageHeight(int pageNum) {
		return (int)super.getPageFormat(pageNum).getHeight();
	}

	public int getPageWidth(int pageNum) {
		return (int)super.getPageFormat(pageNum).getWidth();
	}

	public class Email_HTMLFactory extends MyHTMLViewFactory {

		private jiEmailMessage message;
		private boolean showExternalImages;
		private View emptyParagraphView;
		private int blockCount;

		public Email_HTMLFactory(jiEmailMessage message, boolean showExternalImages) {
			super();
			this.message = message;
			this.showExternalImages = showExternalImages;
			this.emptyParagraphView = null;
			this.blockCount = 0;
		}

		/**
		 * An element with an explicit element name attribute goes to the superclass without a tag
		 * check. Otherwise an IMG tag gets a jiEmailImageView and any other element gets the
		 * superclass view.
		 */
		public View create(Element elem) {
            AttributeSet attrs = elem.getAttributes();
            Object elementName = ((attrs != null) ?
                                  attrs.getAttribute(AbstractDocument.ElementNameAttribute) : null);
            Object o = (elementName != null) ?
                null : attrs.getAttribute(StyleConstants.NameAttribute);
            if (o instanceof HTML.Tag) {
                HTML.Tag kind = (HTML.Tag) o;
                if(kind == HTML.Tag.IMG) {
                	return new jiEmailImageView(elem, this.message, this.showExternalImages, parentId, parent);
                } else {
                	return super.create(elem);
                }
            }
            return super.create(elem);
        }
		
		/**
		 * Has no resources of its own to release, so the kit's close call ends here.
		 */
		public void close() {
			
		}

	}	
}
