/*
 * Writes a Book to a PDF stream with iText, producing one PDF page for each book page that has
 * page data. For each page, print sizes the PDF page from the image's pixel size and resolution.
 * It renders the Printable into a template at print resolution through a shared PageFormat, then
 * scales that template and places it inside the paper's margins. Headers and footers are drawn by
 * an iText page event. The PageFormat field is created by getPageFormat and then reused and
 * changed by print, so getPageFormat must run first.
 */
package ji.printer;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import ji.document.DocumentProgressListener;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHeader;
import ji.res.PrintSettings;
import ji.res.jiPaper;

public class PdfPrintHelper implements PrintHelper{

    private final OutputStream os;
    private final jiPaper paper;
    /**
     * Margins are subtracted from the paper sizes, so they are in the same units as the jiPaper
     * width and height.
     */
    private final float marginTop, marginRight, marginBottom, marginLeft;
    private final boolean printOriginalSize;
    private final DocumentProgressListener statusListener;
    private jiDocumentConfig docConfig;
    /**
     * Created by getPageFormat; print rewrites its paper and orientation several times for each
     * page.
     */
    private PageFormat pf;

    private final PrintDataProvider dataProvider;
    private final HeaderFooter headerFooter;

    public PdfPrintHelper(OutputStream os, PrintSettings printSettings, DocumentProgressListener statusListener, jiDocumentConfig docConfig, PrintDataProvider dataProvider, HeaderFooterWorker headerFooterText, int headerFooterMode) {

        this.os = os;
        this.paper = printSettings.getPaper();
        this.marginTop = printSettings.getMarginTop();
        this.marginRight = printSettings.getMarginRight();
        this.marginBottom = printSettings.getMarginBottom();
        this.marginLeft = printSettings.getMarginLeft();
        this.printOriginalSize = printSettings.getPrintOriginalSize();
        this.statusListener = statusListener;

        this.docConfig = docConfig;
        this.dataProvider = dataProvider;
        PrintiTextHeadersFooters printiTextHeadersFooters = new PrintiTextHeadersFooters(headerFooterText);
        this.headerFooter = new HeaderFooter(printiTextHeadersFooters, headerFooterMode);

    }

    @Override
    public PageFormat getPageFormat(){
        pf = new PageFormat();
        Paper p = pf.getPaper();
        p.setSize(paper.getWidth(), paper.getHeight());
        p.setImageableArea(0.0, 0.0, paper.getWidth(), paper.getHeight());
        pf.setPaper(p);
        pf.setOrientation(PageFormat.PORTRAIT);

        return pf;
    }

    @Override
    public boolean checkPrintJob() {
        // Only checks that an output stream was supplied.
        return os != null;
    }

    @Override
    public void print(Book book, Boolean showDialog) throws InterruptedException {


        try {

            Document document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, os);
            // The page event draws headers and footers as iText emits each page, so it is given
            // the book before any page is written.
            if (headerFooter != null) {
                headerFooter.initialiseForPrint(book);
                writer.setPageEvent(headerFooter);
            }
            final int numberOfPages = book.getNumberOfPages();
            statusListener.setNumPages(numberOfPages);
            for (int pageNum = 0; pageNum < numberOfPages; pageNum++) {

                // Checks and clears the interrupt flag once per page, so a cancellation takes
                // effect between pages.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                statusListener.setProgress(pageNum + 1);

                Printable printable = book.getPrintable(pageNum);

                PageData pageData = dataProvider.getPageData(printable, pageNum);
                // A page without data produces no PDF page at all.
                if (pageData == null) {
                    continue;
                }

                long pageWidth = pageData.getWidth();
                long pageHeight = pageData.getHeight();


                float paperWidth = paper.getWidth();
                float paperHeight = paper.getHeight();

                float pageWidthInPoints = pageWidth;
                float pageHeightInPoints = pageHeight;

                jiImageHeader imageHeader = pageData.getImageHeader();
                double xRes = imageHeader.getXResolution();
                double yRes = imageHeader.getYResolution();
                float printDpi = (float) Math.max(xRes, yRes);

                // At least one resolution must be positive; a non-positive one takes the value of
                // the other axis.
                if (xRes <= 0 && yRes <= 0) {
                    throw new IllegalStateException();
                }

                if (xRes <= 0) {
                    xRes = yRes;
                } else if (yRes <= 0) {
                    yRes = xRes;
                }

                // These are the image's width and height in inches: 2550 x 3300 pixels at 300 dpi
                // gives 8.5 and 11.
                float averageResolution = (float) (pageWidth / xRes);
                float averageSize = (float) (pageHeight / yRes);

                if (printOriginalSize) {

                    // Original-size mode replaces the paper with the image's own size in points,
                    // with the short side as the width: 8.5 x 11 inches becomes 612 x 792.
                    float smallSize = averageResolution < averageSize ? averageResolution : averageSize;
                    float largeSize = averageResolution > averageSize ? averageResolution : averageSize;

                    paperWidth = smallSize * 72;
                    paperHeight = largeSize * 72;

                    Paper customPaper = new Paper();
                    customPaper.setSize(paperWidth, paperHeight);
                    customPaper.setImageableArea(0, 0, paperWidth, paperHeight);

                    pf.setPaper(customPaper);
                }

                int orientation;
                // An image wider than it is tall is landscape: the PDF page gets swapped
                // dimensions, while the Paper keeps its portrait shape.
                if (averageResolution > averageSize) {
                    orientation = PageFormat.LANDSCAPE;
                    document.setPageSize(new Rectangle(paperHeight, paperWidth));
                } else {
                    orientation = PageFormat.PORTRAIT;
                    document.setPageSize(new Rectangle(paperWidth, paperHeight));
                }

                pf.setOrientation(orientation);

                // iText applies a page size to the next page it starts, so the first page takes
                // its size at open and later pages take theirs at newPage.
                if (document.isOpen()) {
                    document.newPage();
                }

                if (!document.isOpen()) {
                    document.open();
                }

                DefaultFontMapper mapper = new DefaultFontMapper();


                // Use a template
                PdfContentByte au = writer.getDirectContent();
                // The template has the image's size at printDpi, 2550 x 3300 units in the example,
                // so a 300 dpi image renders at its pixel size.
                PdfTemplate template = au.createTemplate(averageResolution * printDpi, averageSize * printDpi);

                Graphics2D g2d = new jiPdfGraphics2D(template, averageResolution * printDpi, averageSize * printDpi, mapper, false, 0.85F);
                // Saves the RAM_RENDERING flag, forces it on while rendering, and restores it in
                // finally even if printing fails.
                boolean antiAliasSetting = docConfig.isSet(jiDocumentConfig.RAM_RENDERING);
                try {
                    docConfig.setBoolean(jiDocumentConfig.RAM_RENDERING, true);
                    // The Printable sees a portrait page with no margins that is exactly the size
                    // of the template, so it fills the template.
                    updatePageFormat(pf, averageResolution * printDpi, averageSize * printDpi, PageFormat.PORTRAIT);

                    printable.print(g2d, pf, pageNum);

                    // After rendering, pf is rebuilt for the real paper with margins; in landscape
                    // the margins are rotated onto the portrait paper.
                    Paper p = new Paper();
                    p.setSize(paperWidth, paperHeight);
                    if (printOriginalSize) {
                        p.setImageableArea(0, 0, paperWidth, paperHeight);
                    } else {
                        int ori = orientation;
                        if (ori == PageFormat.PORTRAIT) {
                            p.setImageableArea(marginLeft, marginTop, paperWidth - (marginRight + marginLeft), paperHeight - (marginTop + marginBottom));
                        } else {
                            p.setImageableArea(ori == PageFormat.LANDSCAPE ? marginBottom : marginTop, marginRight, paperWidth - (marginTop + marginBottom), paperHeight - (marginRight + marginLeft));
                        }
                    }

                    pf.setPaper(p);
                    pf.setOrientation(orientation);

                    // A uniform scale that fits the template into the imageable area: with 612 x
                    // 792 points and no margins, 612/2550 and 792/3300 both give 0.24.
                    float pdfScale = Math.min((float) (pf.getImageableWidth() / (averageResolution * printDpi)), (float) (pf.getImageableHeight() / (averageSize * printDpi)));
                    // PDF y grows upward, so the template's bottom goes at the page height minus
                    // its scaled height and the top margin.
                    au.addTemplate(template, pdfScale, 0, 0, pdfScale, (float) pf.getImageableX(), (float) (pf.getHeight() - (averageSize * printDpi * pdfScale + pf.getImageableY())));
                } finally {
                    docConfig.setBoolean(jiDocumentConfig.RAM_RENDERING, antiAliasSetting);
                    g2d.dispose();
                }
            }
            // Embeds document JavaScript that asks the viewer to show its print dialog, with
            // shrink-to-fit, when the PDF is opened.
            if (showDialog) {
                writer.addJavaScript("this.print({bUI: true,bSilent: false,bShrinkToFit: true})");
            }
            document.close();
        } catch (InterruptedException ex) {
            throw ex;
        } catch (CancellationException ex) {
            throw  ex;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Resets pf to portrait paper of the given size with no margins.
     */
    private static void updatePageFormat(PageFormat pf, double width, double height, int orientation) {
        Paper p = new Paper();
        p.setSize(width, height);
        p.setImageableArea(0.0, 0, width, height);
        pf.setPaper(p);
        pf.setOrientation(orientation);
    }

    @Override
    public void setDocumentConfig(jiDocumentConfig docConfig) {
        // Later print calls read the RAM_RENDERING flag from this config.
        this.docConfig = docConfig;
    }
}
