/*
 * Presents HTML as a column of pages and prints it one page at a time, acting as both the Pageable
 * and the Printable for its content. It installs a PageableHTMLEditorKit and pushes the page
 * format, scale and zoom into it whenever the kit or those values change. It also reads the page
 * count and page format back from the kit. paint fills the page background, lets Swing paint the
 * text, then outlines each imageable area and page boundary. print and printPDF shift and clip
 * that same painting to one page, and paintingForPrint suppresses the outlines during print.
 * roundPageFormat rounds paper dimensions up to whole points before use.
 */
package lorvarix.filter.email.pageable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import ji.filter.jiFilterContext;

/**
 *
 * A Pageable JEditorPane that lays out and prints HTML content in pages.
 *
 */
public class PageableHTMLEditorPane extends JEditorPane implements Pageable,
        Printable {

    /**
     * The page format used for drawing and printing; it is set in the constructor and
     * setPageFormat and passed on to each kit installed.
     */
    protected PageFormat pageFormat;

    /**
     * A copy of the constructor's format, replaceable through setDesignedForPageFormat; here it is
     * only stored and returned.
     */
    protected PageFormat designedForPageFormat;

    /**
     * Constructor
     *
     */
    public PageableHTMLEditorPane(PageFormat pf, jiFilterContext parent) {
        // The superclass constructor already creates a kit through createDefaultEditorKit while
        // parent is still null, so the kit is created again once parent is set.
        super();
        this.parent = parent;
        createDefaultEditorKit();
        setOpaque(false);

        // Rounding changes pf itself, so both the caller's format and the stored pageFormat get
        // whole-number dimensions.
        roundPageFormat(pf);
        this.pageFormat = pf;

        // The kit made just before was created while pageFormat was still null, so the format is
        // handed over now.
        if (pageFormat != null
                && (this.getEditorKit() instanceof PageableHTMLEditorKit)) {
            ((PageableHTMLEditorKit) this.getEditorKit())
                    .setPageFormat(pageFormat);
        }

        // The clone is taken after rounding and is independent of later changes the caller makes
        // to pf.
        designedForPageFormat = (PageFormat) pf.clone();
        renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.add(new RenderingHints(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON));


        // Passes the initial zoom of 1 on to the kit.
        setZoom(1);
    }

    /**
     * Always empty insets.
     *
     * @return (0, 0, 0, 0);
     */
    final Insets insets = new Insets(0, 0, 0, 0);

    /**
     * Returns the same zero insets every time, so content starts at the component's top-left
     * corner, matching the page arithmetic in paint and print.
     */
    public Insets getInsets() {
        return insets;
    }

    /**
     * Uses a PageableHTMLEditorKit
     *
     * @return EditorKit created
     */
    protected EditorKit createDefaultEditorKit() {
        // Passes no parent id when parent is null, which is the case during the superclass
        // constructor.
        PageableHTMLEditorKit editorKit = new PageableHTMLEditorKit(parent == null ? null
                : parent.getParentId(), parent);

        // Installs the kit at once, so each call, including those from getEditorKitForContentType,
        // replaces the current kit.
        setEditorKit(editorKit);

        if (pageFormat != null) {
            ((PageableHTMLEditorKit) getEditorKit()).setPageFormat(pageFormat);
        }

        return editorKit;
    }

    /**
     * Override setEditorKit to result in page format being set in case the
     * EditorKit was recreated
     *
     * @param kit
     */
    public void setEditorKit(EditorKit kit) {
        // Any newly installed paging kit receives the current page format, so kits created on
        // content-type changes lay out with the same pages.
        super.setEditorKit(kit);
        if (pageFormat != null) {
            EditorKit k = getEditorKit();
            if (k instanceof PageableHTMLEditorKit) {
                ((PageableHTMLEditorKit) k).setPageFormat(pageFormat);
            }
        }
    }

    /**
     * Fills x0, y0, pageWidth, getHeight() with the background colour
     *
     */
    private void drawPageBg(Graphics g) {
        // Only the page width scaled by zoom is filled, down the full component height.
        int pageWidth = (int) (pageFormat.getWidth() * zoom);

        g.setColor(getBackground());
        g.fillRect(0, 0, pageWidth, getHeight());
    }

    /** Draws gray margins */
    private void drawMargins(Graphics g) {
        int pageHeight = (int) (pageFormat.getHeight() * zoom);
        int pageWidth = (int) (pageFormat.getWidth() * zoom);
        int imageableX = (int) (pageFormat.getImageableX() * zoom);
        int imageableY = (int) (pageFormat.getImageableY() * zoom);
        int imageableWidth = (int) (pageFormat.getImageableWidth() * zoom);
        int imageableHeight = (int) (pageFormat.getImageableHeight() * zoom);

        int height = getHeight();
        // Steps down one scaled page at a time, outlining each imageable area and, except at the
        // top, drawing the page boundary. With a page height of 792 and a component height of
        // 1600, outlines start at 0, 792 and 1584. The page height must be positive for the loop
        // to advance.
        for (int y = 0; y < height + 1; y += pageHeight) {

            g.setColor(Color.lightGray);
            g.drawRect(imageableX, y + imageableY, imageableWidth,
                    imageableHeight);
            g.setColor(Color.gray);
            if(y>0)
            g.drawLine(0, y, pageWidth, y);
        }
    }

    /**
     * Every page is printed by this same component; print selects the page from pageIndex.
     */
    public Printable getPrintable(int pageIndex) {
        return this;
    }

    /**
     * Asks the installed kit, which returns the last format set regardless of pageIndex; returns
     * null when another kit is installed.
     */
    public PageFormat getPageFormat(int pageIndex) {
        if (this.getEditorKit() instanceof PageableHTMLEditorKit) {
            return ((PageableHTMLEditorKit) this.getEditorKit())
                    .getPageFormat(pageIndex);
        } else {
            return null;
        }
    }

    public void setPageFormat(PageFormat pf) {
        pageFormat = pf;
        if ((this.getEditorKit() instanceof PageableHTMLEditorKit)) {
            ((PageableHTMLEditorKit) this.getEditorKit())
                    .setPageFormat(pageFormat);
        }
        validate();
        repaint();

    }

    public int getNumberOfPages() {
        if (this.getEditorKit() instanceof PageableHTMLEditorKit) {
            return ((PageableHTMLEditorKit) this.getEditorKit())
                    .getNumberOfPages();
        } else {
            return 1;
        }
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();

    }

    /**
     * Returns the preferredSize.
     *
     * @return Dimension super.getPreferredSize()
     */
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    /**
     * Prints the whole page, margins included, to g.
     *
     * @see printPDF for the difference between this and printPDF
     *
     * @param g
     * @param pf
     * @param pageIndex
     * @return int
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        try {
            // Set for the duration of the call so paint skips the outlines; the finally block
            // clears it even if painting throws.
            paintingForPrint = true;
            if (pageIndex > getNumberOfPages()) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) g;

            // Page n starts n whole page heights down the component, so page 2 of 792-point pages
            // starts at 1584. The graphics is shifted up by that amount and clipped to one page
            // height so only that page reaches the output.
            int pageStartHeight = pageIndex * (int) pageFormat.getHeight();
            int imageableStart = (int) pageFormat.getImageableY();

            g2.translate(0, -pageStartHeight);

            g2.setClip(0, (pageStartHeight), (int) pageFormat.getWidth(),
                    (int) pageFormat.getHeight());
            super.paint(g);

            // Undoes the shift for the caller's graphics.
            g2.translate(0, pageStartHeight);
            return Printable.PAGE_EXISTS;
        }

        finally {
            paintingForPrint = false;
        }
    }

    /** Prints the imageable area of a page with the caret hidden and blanks the margins */
    public int printPDF(Graphics g, PageFormat pf, int pageIndex) {
        if (pageIndex > getNumberOfPages()) {
            return Printable.NO_SUCH_PAGE;
        }

        // The caret is hidden while painting so it stays out of the output, and it is shown again
        // at the end.
        Caret currentCaret = getCaret();
        currentCaret.setVisible(false);

        Graphics2D g2 = (Graphics2D) g;
        // Pages step by imageable height here, not page height, so content runs on from one
        // imageable area to the next. With imageable height 720 and top margin 36, page 1 is
        // shifted up 720 and down 36, placing content from 720 onward at the top of the imageable
        // area.
        int pageStartHeight = pageIndex * (int) pageFormat.getImageableHeight();
        int imageableStart = (int) pageFormat.getImageableY();

        g2.translate((int) pageFormat.getImageableX(), -pageStartHeight
                + imageableStart);

        g2.setClip(0, (pageStartHeight), (int) pageFormat.getImageableWidth(),
                (int) pageFormat.getImageableHeight());
        super.paint(g);

        // Undoes the shift, then paints the top and bottom margin bands white.
        g2.translate((int) -pageFormat.getImageableX(), pageStartHeight
                - imageableStart);

        g.setColor(Color.white);
        g2.fillRect(0, 0, (int) pageFormat.getWidth(), (int) pageFormat
                .getImageableY()); // top
        g2.fillRect(0, (int) ((pageFormat.getImageableHeight() + pageFormat
                .getImageableY())), (int) pageFormat.getWidth(), (int) (pageFormat
                .getHeight()
                - pageFormat.getImageableHeight() + pageFormat
                .getImageableY())); // bottom
        // Resets the clip to the whole component before returning.
        g2.setClip(0, 0, getWidth(), getHeight());
        currentCaret.setVisible(true);

        return Printable.PAGE_EXISTS;
    }

    public EditorKit getEditorKitForContentType(String type) {
        // Any type containing html, or a null type, gets a new paging kit, which
        // createDefaultEditorKit also installs.
        if (type == null || type.indexOf("html") > -1) {
            return createDefaultEditorKit();
        }
        return super.getEditorKitForContentType(type);
    }

    protected RenderingHints renderingHints;

    public void setDesignedForPageFormat(PageFormat designedForPageFormat) {
        this.designedForPageFormat = designedForPageFormat;
    }

    public PageFormat getDesignedForPageFormat() {
        return designedForPageFormat;
    }

    /**
     * Overrides parent paint method in order to draw the page background
     * and, unless printing, the margins
     *
     * @param g
     */
    public void paint(Graphics g) {
        // Text antialiasing and fractional metrics are set on the graphics before any drawing.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        drawPageBg(g);
        super.paint(g);
        if (!isPrinting()) {
            drawMargins(g);
        }
    }

    private boolean isPrinting() {
        return this.paintingForPrint;
    }

    /**
     * True only while print runs; paint reads it through isPrinting.
     */
    private boolean paintingForPrint = false;

    protected float scale = 1;

    protected float zoom = 1;

    /**
     *
     * @param scale
     */
    public void setScale(float scale) {
        // The kit recomputes its scaled page format only when the new scale differs from its own.
        this.scale = scale;
        if (getEditorKit() instanceof PageableHTMLEditorKit) {
            ((PageableHTMLEditorKit) getEditorKit()).setScale(scale);
        }
    }

    public float getScale() {
        return scale;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        if (getEditorKit() instanceof PageableHTMLEditorKit) {
            ((PageableHTMLEditorKit) getEditorKit()).setZoom(zoom);
        }
    }

    public float getZoom() {
        return zoom;
    }

    private final jiFilterContext parent;

    /**
     * Inserts one space carrying IMG, WIDTH, HEIGHT and SRC attributes at the caret; a bad caret
     * position is printed and otherwise ignored.
     */
    public void insertImage(String fileName, int width, int height) {
        int pos = getCaretPosition();
        try {
            MutableAttributeSet mas = new SimpleAttributeSet();
            mas.addAttribute(StyleConstants.NameAttribute, HTML.Tag.IMG);

            mas.addAttribute(HTML.Attribute.WIDTH, String.valueOf(width));
            mas.addAttribute(HTML.Attribute.HEIGHT, String.valueOf(height));
            mas.addAttribute(HTML.Attribute.SRC, fileName);

            getDocument().insertString(pos, " ", mas);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    public int getPageHeight(int pageIndex) {
        return (int) getPageFormat(pageIndex).getHeight();
    }

    public int getPageWidth(int pageIndex) {
        return (int) getPageFormat(pageIndex).getWidth();
    }

    /**
     * Rounds each paper and imageable dimension up, so an imageable X of 72.5 becomes 73 while a
     * width of 612 stays 612. The rounded Paper is written back into pf, changing the argument in
     * place.
     */
    public static void roundPageFormat(PageFormat pf) {

        Paper p = pf.getPaper();

        double x = p.getImageableX();
        double y = p.getImageableY();
        double width = p.getImageableWidth();
        double height = p.getImageableHeight();
        double pwidth = p.getWidth();
        double pheight = p.getHeight();

        double newImageableX = Math.ceil(x);
        double newImageableY = Math.ceil(y);
        double newImagableWidth = Math.ceil(width);
        double newImageableHeight = Math.ceil(height);
        p.setSize(Math.ceil(pwidth), Math.ceil(pheight));
        p.setImageableArea(newImageableX, newImageableY, newImagableWidth,
                newImageableHeight);
        pf.setPaper(p);
    }

}
