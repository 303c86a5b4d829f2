/*
 * Supplies the Swing HTML editor kit that lays HTML out as pages for a PageableHTMLEditorPane.
 * install accepts only that pane type, and the nested view factory maps HTML elements to paging
 * custom views. setPageFormat and setScale feed recalcBorders, which derives a page format divided
 * by the scale along with the four margin widths. The factory hands that scaled format, and the
 * product of zoom and scale, to the views through ScaledPageFormatProvider. The factory records
 * the BODY and HTML views it builds, so getNumberOfPages can ask the body view and waitForLayout
 * can drive the root view once read has loaded content. With the single-page-layout setting, the
 * factory falls back to the standard HTML views.
 */
package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit;

import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;

/**
 *
 * A HTMLEditorKit extension that lays out HTML content in pages.
 *
 */
public class PageableHTMLEditorKit extends HTMLEditorKit {

    /**
     * The default ViewFactory, MyHTMLViewFactory
     *
     */
    private ViewFactory defaultFactory = new MyHTMLViewFactory();

    /**
     * Each of the four margin widths is recomputed by recalcBorders from scaledPageFormat: top is
     * the imageable Y, and bottom is the page height minus imageable Y plus imageable height.
     */
    private double topBorderWidth;

    private double bottomBorderWidth;

    private double leftBorderWidth;

    private double rightBorderWidth;

    /**
     * Set by install and cleared by deinstall; waitForLayout calls getPreferredSize on it to
     * trigger layout.
     */
    private PageableHTMLEditorPane editor;

    /**
     * Reported to views through the factory's getDisplayMode; the ScaledPageFormatProvider
     * constants are 0 for normal and 1 for guidelines.
     */
    private int displayMode;

    /**
     * Cleared on clone and deinstall, and exposed through getCharacterAttributeRun.
     */
    protected Element currentRun;

    protected Element currentParagraph;

    protected final jiFilterContext parent;

    MutableAttributeSet inputAttributes;

    /**
     * Layout scale. The scaled page format is the reference format divided by this, so at 2 a
     * 612-wide page becomes 306 wide.
     */
    protected float scale = 1;

    /**
     * Zoom only enters the combined scale the factory reports (zoom * scale); unlike scale,
     * changing it does not recompute the borders.
     */
    protected float zoom = 1;

    private String parentId;

    /**
     * Set after the first read completes; waitForLayout reports false until then.
     */
    private boolean read = false;

    /**
     * Read once from jiDocumentConfig for parentId in the constructor; when true, the factory
     * creates only standard HTML views.
     */
    private boolean singlePageLayout;

    /** Constructor */
    public PageableHTMLEditorKit(final String parentId, jiFilterContext parent) {
        super();
        this.parentId = parentId;
        this.singlePageLayout =
                jiDocumentConfig.isSet(parentId,
                        jiDocumentConfig.SINGLE_PAGE_LAYOUT);
        this.parent = parent;
    }

    @Override
    public void read(Reader in, Document doc, int pos) throws IOException,
            BadLocationException {
        super.read(in, doc, pos);
         read = true;
    }

    @Override
    public Object clone() {
        // The paragraph and run element references are cleared on the copy so it does not start
        // with this kit's current position.
        PageableHTMLEditorKit clone = (PageableHTMLEditorKit) super.clone();
        clone.currentParagraph = null;
        clone.currentRun = null;
        return clone;
    }

    @Override
    public void install(JEditorPane c) {

        // Any other pane type is rejected because waitForLayout relies on the
        // PageableHTMLEditorPane stored here.
        if (!(c instanceof PageableHTMLEditorPane)) {
            throw new RuntimeException(
                    "PageableHTMLEditorKit must be used with a PageableHTMLEditorPane");
        }

        this.editor = (PageableHTMLEditorPane) c;
    }

    @Override
    public void deinstall(JEditorPane c) {
        super.deinstall(c);
        currentRun = null;
        currentParagraph = null;

        // Drops the pane, factory and recorded views; afterwards getViewFactory returns null and
        // getNumberOfPages reports 1.
        editor = null;
        defaultFactory = null;
        bodyView = null;
        layoutRootView = null;
    }

    public Element getCharacterAttributeRun() {
        return currentRun;
    }

    public int getNumberOfPages() {
        // Reports 1 until the factory has built a body view, for example before any document is
        // shown or after deinstall.
        if (bodyView != null && bodyView instanceof CustomBodyView) {
            return ((CustomBodyView) bodyView).getNumberOfPages();
        } else {
            return 1;
        }
    }

    public void setScale(float scale) {
        // Equal values are skipped to avoid recomputing the borders and re-requesting body layout;
        // setPageFormat must have been called first, since recalcBorders clones
        // referencePageFormat.
        if (this.scale != scale) {
            this.scale = scale;
            recalcBorders();
        }
    }

    public float getScale() {
        return scale;
    }

    public void setZoom(float zoom) {
        if (this.zoom != zoom) {
            this.zoom = zoom;
        }
    }

    public float getZoom() {
        return zoom;
    }

    private PageFormat referencePageFormat;

    private PageFormat scaledPageFormat;

    private View bodyView;

    private CustomHTMLView layoutRootView;

    /**
     * Sets the PageFormat to use when laying out pages
     *
     * @param pg
     *            PageFormat
     */
    public void setPageFormat(PageFormat pg) {
        // The reference format stays unscaled; recalcBorders derives the scaled copy the views
        // use.
        referencePageFormat = pg;
        recalcBorders();
    }

    /**
     * Ignores pageIndex and returns what was last set with setPageFormat.
     *
     * @param pageIndex
     * @return PageFormat
     */
    public PageFormat getPageFormat(int pageIndex) {
        return referencePageFormat;
    }

    /**
     * Returns the Document - PageableHTMLDocument to use
     *
     * @return Document
     */
    public Document createDefaultDocument() {
        // Uses the package StyleSheet subclass, which resolves CSS2 colour values for backgrounds.
        StyleSheet styles = new StyleSheet();
        PageableHTMLDocument doc = new PageableHTMLDocument(styles, parentId);
        doc.setParser(getParser());

        // A negative priority makes the document load synchronously, and the threshold of 100 sets
        // how many tokens are buffered before the element structure is updated.
        doc.setAsynchronousLoadPriority(-1);
        doc.setTokenThreshold(100);
        return doc;
    }

    @Override
    public ViewFactory getViewFactory() {
        return defaultFactory;
    }

    @Override
    public javax.swing.text.html.StyleSheet getStyleSheet() {
        // Each call builds a fresh package StyleSheet rather than returning the base kit's shared
        // default sheet.
        return new StyleSheet();
    }

    private void recalcBorders() {
        // Works on a clone so referencePageFormat keeps its size. Every paper dimension is divided
        // by scale, so a 612 x 792 page at scale 2 becomes 306 x 396, with its imageable area
        // halved likewise.
        scaledPageFormat = (PageFormat) referencePageFormat.clone();
        Paper p = scaledPageFormat.getPaper();
        p.setSize(p.getWidth() * 1 / scale, p.getHeight() * 1 / scale);
        p.setImageableArea(p.getImageableX() * 1 / scale, p.getImageableY()
                * 1 / scale, p.getImageableWidth() * 1 / scale, p
                .getImageableHeight() * 1 / scale);
        scaledPageFormat.setPaper(p);

        // Bottom and right margins are what remains past the imageable area: height 396, imageable
        // Y 36 and imageable height 324 leave a bottom margin of 36.
        topBorderWidth = scaledPageFormat.getImageableY();
        bottomBorderWidth = scaledPageFormat.getHeight()
                - (scaledPageFormat.getImageableHeight() + scaledPageFormat
                .getImageableY());
        leftBorderWidth = scaledPageFormat.getImageableX();
        rightBorderWidth = scaledPageFormat.getWidth()
                - (scaledPageFormat.getImageableWidth() + scaledPageFormat
                .getImageableX());
        // Asks the body view to redo its size in both directions so the pages pick up the new
        // format.
        if (bodyView != null) {
            bodyView.preferenceChanged(bodyView, true, true);
        }
    }

    public boolean isSinglePageLayout() {
        return singlePageLayout;
    }

    /**
     * Returns true only if the root layout view has laid out.
     *
     * @return boolean true only if the root layout view has laid out
     */
    public boolean waitForLayout() {
        if (layoutRootView != null) {
            // Before any content has been read there is nothing to lay out, so it reports not
            // ready.
            if (!read) {
                return false;
            }
            layoutRootView.setReadyForLayout();
            // Asking the pane for its preferred size makes the view tree compute its layout.
            editor.getPreferredSize(); // kick off layout
            // If layout left the root view without a size, it is sized to one scaled page so it
            // can lay out.
            if (!layoutRootView.isSizeSet()) {
                layoutRootView.setSize(
                        (float) ((ScaledPageFormatProvider) getViewFactory())
                                .getScaledPageFormat().getWidth(),
                        (float) ((ScaledPageFormatProvider) getViewFactory())
                                .getScaledPageFormat().getHeight());
            }
            return layoutRootView.waitForLayout();
        } else {
            return false;
        }
    }

    /**
     * Default view factory used to build view objects used by
     * PageableHTMLEditorKit. Defined as subclass of HTMLFactory.
     *
     */
    public class MyHTMLViewFactory extends HTMLFactory implements
            ScaledPageFormatProvider {

        public float getCombinedScale() {
            return zoom * scale;
        }

        public PageFormat getScaledPageFormat() {
            return scaledPageFormat;
        }

        public int getDisplayMode() {
            return displayMode;
        }

        public View create(Element e) {

            // With single-page layout, every element gets the standard Swing view.
            if (isSinglePageLayout()) {
                return super.create(e);
            }

            Object elementName = e.getAttributes().getAttribute(StyleConstants.NameAttribute);

            if (elementName instanceof Tag) {
                Tag name = (Tag) elementName;
                // Implied paragraphs whose white-space is pre or pre-wrap, or absent, get the
                // paging paragraph view; any other white-space value keeps the standard view.
                if (name == HTML.Tag.IMPLIED) {
                    String ws = (String) e.getAttributes().getAttribute(
                            CSS.Attribute.WHITE_SPACE);
                    if (ws != null) {
                        if (ws.equals("pre") || ws.equals("pre-wrap")) {
                            return new CustomParagraphView(e);
                        } else {
                            return super.create(e);
                        }
                    } else {
                        return new CustomParagraphView(e);
                    }
                } else if ((name == Tag.P) || (name == Tag.H1)
                        || (name == Tag.H2) || (name == Tag.H3)
                        || (name == Tag.H4) || (name == Tag.H5)
                        || (name == Tag.H6) || (name == Tag.DT)) {
                    return new CustomParagraphView(e);
                } else if (name == Tag.IMG) {
                    return new CustomImageView(e, parentId, parent);
                } else if (name == Tag.HTML) {
                    // The root and body views are remembered so the kit can drive layout and count
                    // pages.
                    layoutRootView = new CustomHTMLView(e);
                    return layoutRootView;
                } else if (name == Tag.DIV) {
                    return new CustomDivView(e);
                } else if ((name == Tag.LI) || (name == Tag.CENTER)
                        || (name == Tag.DL) || (name == Tag.DD)
                        || (name == Tag.BLOCKQUOTE) || (name == Tag.PRE)) {
                    return new CustomBlockView(e);
                } else if (name == Tag.BODY) {
                    bodyView = new CustomBodyView(e);
                    return bodyView;
                } else if (name == Tag.TABLE) {

                    return new CustomTableView(e);

                } else if (name == Tag.MENU || name == Tag.DIR
                        || name == Tag.UL || name == Tag.OL) {

                    return new CustomListView(e);

                } else if (name == Tag.CONTENT) {
                    if (isSinglePageLayout()) {
                        return super.create(e);
                    }
                    return new CustomInlineView(e);

                } else if (name == Tag.HEAD || name == Tag.HR
                        || name == Tag.COMMENT || name == Tag.BR) {
                    return super.create(e);
                } else if (name.toString().equals("st1")) {

                    return super.create(e);
                }
            }
            // Tags not matched above, including HEAD, HR, COMMENT, BR and st1, and elements
            // without a Tag name, get the standard view.
            return super.create(e);
        }

    }

}
