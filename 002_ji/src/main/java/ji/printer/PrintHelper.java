/*
 * Common contract for print back ends: page format, job check, printing a Book and document
 * configuration.
 */
package ji.printer;

import java.awt.print.Book;
import java.awt.print.PageFormat;

import ji.document.jiDocumentConfig;

public interface PrintHelper {

    PageFormat getPageFormat();

    boolean checkPrintJob();

    void print(Book book, Boolean showDialog) throws InterruptedException;

    void setDocumentConfig(jiDocumentConfig docConfig);
}
