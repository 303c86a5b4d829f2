/*
 * Maps a print page number back to the document's original page number.
 */
package ji.printer;

public interface PrintPageNumberResolver {

    int getOriginalPageNumber(int pageNumber);
}
