/*
 * Exposes a document's page count through a single method.
 */
package ji.document;

public interface HasPageCount {
	public int getNumPages();

}
