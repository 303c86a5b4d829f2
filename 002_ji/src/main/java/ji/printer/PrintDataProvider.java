/*
 * Supplies data for one printable page; a null result skips it.
 */
package ji.printer;

import java.awt.print.Printable;

public interface PrintDataProvider {

    PageData getPageData(Printable printableData, int page) throws Exception;
}
