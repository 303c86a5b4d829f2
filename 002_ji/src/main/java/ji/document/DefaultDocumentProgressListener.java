/*
 * Shared no-op progress listener; the private constructor means getStubListener's single instance
 * is the only one, and both callbacks ignore their arguments.
 */
package ji.document;

public class DefaultDocumentProgressListener implements DocumentProgressListener
{
    private static DocumentProgressListener defaultListener = new DefaultDocumentProgressListener();

    public static DocumentProgressListener getStubListener()
    {
        return defaultListener;
    }
	
    private DefaultDocumentProgressListener()
    {
    }
    
	public void setNumPages(int numPages) {
	}

	public void setProgress(int numPGs) {
	}

}
