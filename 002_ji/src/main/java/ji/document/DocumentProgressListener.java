/*
 * Callback that receives a page count and a progress value.
 */
package ji.document;

public interface DocumentProgressListener {

	public void setNumPages(int numberPages);
	public void setProgress(int numPages);

}
