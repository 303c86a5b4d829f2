package ji.streamer.servlet;

import ji.document.DocumentProgressListener;
import ji.streamer.client.jiViewONERequest;

/**
 * A thread which provides a listener for increments in document progress
 */
public abstract class DocumentProgressWorkerThread extends AbstractWorkerThread implements DocumentProgressListener {

	/**
	 * Null until the first progress callback; getProgress treats null as no progress.
	 */
	private Integer pagesProcessed;
	private Integer numPagesToOutput;
	
	/**
	 * 
	 * @see AbstractWorkerThread#AbstractWorkerThread(WorkerServlet, jiViewONERequest)
	 */
	public DocumentProgressWorkerThread(WorkerServlet parent, jiViewONERequest request) {
		super(parent, request);
	}

	/**
	 * @see DocumentProgressListener#setProgress(int)
	 */
	@Override
	public void setProgress(int progress) {
		this.pagesProcessed = progress;
	}

	/**
	 * Provide a progress value out of 100 showing progress towards completing document processing.
	 * @return progress out of 100 that outlines progress towards completing processing of the document. 
	 */
	@Override
	public Double getProgress() {
		// The result is a percentage; for example, 3 of 12 pages gives 25.0. It stays 0 until both
		// counts are known. A page count of zero divides by zero in floating point, giving NaN or
		// Infinity rather than an exception.
		Double result = 0D;
		if(this.numPagesToOutput != null && this.pagesProcessed != null)
			result = (pagesProcessed / ((numPagesToOutput) * 1D)) * 100D;
		
		return result;
	}
	
	public Integer getPageProgress()
	{
		return pagesProcessed;
	}
	
	/**
	 * @see DocumentProgressListener#setNumPages(int)
	 */
	@Override
	public void setNumPages(int numPageToOutput)
	{
		this.numPagesToOutput = numPageToOutput;
	}
	
	/**
	 * Get number of pages to output
	 * @return Number of pages to output from the document
	 */
	public Integer getNumPages()
	{
		return numPagesToOutput;
	}
}
