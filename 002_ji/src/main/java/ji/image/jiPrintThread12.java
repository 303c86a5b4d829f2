package ji.image;

import java.awt.HeadlessException;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import ji.document.jiDocHandler;
import ji.document.jiDocument;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Prints the pages of a document through a Java 2 printer job: it makes one printable page for
 * each page to print (with a separator page first when the document has one), collects them in
 * a book and hands the book to the printer. Subclasses print to other targets by overriding
 * print, the job and the page format.
 */
public class jiPrintThread12 implements Runnable {

    protected String parentId;
    protected jiImageHandler printZone;
    protected jiImageHandler separatorZone;
    protected jiImageHandler fullPage;
    protected jiDocHandler document;
    protected jiDocument doc;
    protected jiStatusListener status;
    protected Object[] separatorPages;
    protected boolean allPages;
    protected boolean printAnnotations;
    protected int numSelected;
    protected boolean[] selectedPages;
    protected boolean printVisibleOnly;
    protected boolean printTransformed;
    protected boolean doneSeparator;
    protected int resolution;
    protected String title;

    protected PrinterJob pj12;
    protected PageFormat pf;
    /**
     * Pages in the last book made. pageProgress is set to this when run ends, so progress reads
     * complete after printing or an abort.
     */
    protected Integer numPages = 0;
    protected Integer pageProgress = 0;
    /**
     * volatile so that a call to abortPrinting from another thread is seen by run.
     */
    private volatile boolean aborting = false;
    private Boolean accepted;

    public void initialize(jiImageHandler printZone, jiImageHandler separatorZone, Object[] separatorPages,
            jiImageHandler fullPage, jiDocHandler document, boolean allPages, boolean printAnnotations,
            int numSelected, boolean[] selectedPages, boolean printVisibleOnly, boolean printTransformations,
            jiDocument doc, jiStatusListener status, String id, int res, String title) {
        this.parentId = id;
        this.printZone = printZone;
        this.separatorZone = separatorZone;
        this.separatorPages = separatorPages;
        this.fullPage = fullPage;
        this.document = document;
        this.allPages = allPages;
        this.printAnnotations = printAnnotations;
        this.numSelected = numSelected;
        this.selectedPages = selectedPages;
        this.printVisibleOnly = printVisibleOnly;
        this.printTransformed = printTransformations;
        this.doc = doc;
        this.status = status;
        this.resolution = res;
        this.title = title;
        this.doneSeparator = false;
        // The printer job and page format of an earlier run are kept. The separator, abort flag
        // and dialog answer start over.
        this.aborting = false;
        this.accepted = null;
    }

    /** Makes the printer job; false when there is none. */
    protected boolean checkPrintJob() {
        if (pj12 == null) {
            // A failed lookup gives null, so run does nothing and isAccepted answers false.
            pj12 = get12PrinterJob(title);
        }
        return pj12 != null;
    }

    protected PrinterJob get12PrinterJob(String filename) {
        try {
            PrinterJob pj = PrinterJob.getPrinterJob();
            if (pj != null && filename != null) {
                pj.setJobName(filename);
            }
            return pj;
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }

    protected void setInitialPageFormat() {
        pf = pj12.defaultPage();
    }

    /**
     * Shows the printer dialog once; true when the user chose to print. Without a screen there is
     * no dialog and nothing is accepted.
     */
    public boolean isAccepted() {
        if (accepted == null) {
            boolean ok = false;
            try {
                // The dialog is shown at most once; later calls return the cached answer until
                // initialize runs again. printDialog throws HeadlessException where there is no
                // screen.
                ok = checkPrintJob() && pj12.printDialog();
            } catch (HeadlessException e) {
                ok = false;
            }
            accepted = Boolean.valueOf(ok);
        }
        return accepted.booleanValue();
    }

    @Override
    public void run() {
        try {
            if (!checkPrintJob()) {
                return;
            }
            // A page format already set, by a subclass or an earlier run, is kept.
            if (pf == null) {
                setInitialPageFormat();
            }
            Book book = makeBook();
            numPages = book.getNumberOfPages();
            pageProgress = 0;
            // Nothing is sent for an empty book or when abortPrinting came first.
            if (numPages > 0 && !aborting) {
                print(book);
            }
            pageProgress = numPages;
        } catch (InterruptedException e) {
            aborting = true;
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /** One printable page for every page to print, the separator page first. */
    protected Book makeBook() {
        Book book = new Book();
        int total = document == null ? 0 : document.getNumPages(true);
        int count = 0;
        // Counted first because every page, the separator included, is given the total number of
        // pages in the book.
        for (int p = 1; p <= total; p++) {
            if (allPages || isSelected(p)) {
                count++;
            }
        }
        // doneSeparator keeps later books of the same job from adding the separator again.
        boolean separator = separatorZone != null && separatorPages != null && !doneSeparator;
        int inBook = count + (separator ? 1 : 0);
        if (separator) {
            // The separator is page 1 of the document, with the visible-only and transformed flags
            // off.
            book.append(new jiPrintablePage(document, pj12, allPages, inBook, pf, 1, false, false, true, parentId), pf);
            doneSeparator = true;
        }
        for (int p = 1; p <= total; p++) {
            if (allPages || isSelected(p)) {
                book.append(new jiPrintablePage(document, pj12, allPages, inBook, pf, p, printVisibleOnly,
                        printTransformed, false, parentId), pf);
            }
        }
        return book;
    }

    private boolean isSelected(int page) {
        // Pages are numbered from 1 while selectedPages starts at 0. A null or short array counts
        // as not selected.
        return selectedPages != null && page - 1 < selectedPages.length && selectedPages[page - 1];
    }

    /** Sends the book to the printer. */
    protected void print(Book book) throws Exception {
        pj12.setPageable(book);
        pj12.print();
    }

    /** Stops the job: no further pages are made and the printer job is cancelled. */
    public void abortPrinting() {
        aborting = true;
        if (document != null) {
            document.abortPrint = true;
        }
        if (pj12 != null) {
            pj12.cancel();
        }
    }

    public boolean isAborting() {
        return aborting;
    }
}
