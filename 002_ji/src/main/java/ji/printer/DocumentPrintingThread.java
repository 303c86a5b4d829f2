/*
 * Runs a print worker for a document request and supplies per-page print data to a print job. In
 * runWorker, the catch blocks let cancellation, timeout and interruption propagate to the caller.
 * Any other exception is logged and reported as an error state. The finally block releases filter
 * data, the temporary file and document sources, each only if it was acquired. cancel and
 * getPageData share the cancelled flag, so a page request made after cancel fails with
 * CancellationException.
 */
package ji.printer;

import com.ibm.dv.render.FilterData;
import com.ibm.dv.server.uploader.Uploader;
import com.ibm.dv.server.virtual.FilterCache;

import java.awt.print.Printable;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.io.jiFile;
import ji.io.jiIOUtil;
import ji.streamer.cache.DocumentSourceIterable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.servlet.StandalonePrintWorkerServlet;
import ji.streamer.servlet.ViewONEPrintingCreationRequest;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.splitter.HTMLViewerToolkitDefaults;

import valritor.logging.jiLogManager;

/**
 * DocumentPrintingThread is used to create a Document Print
 */
public class DocumentPrintingThread extends jiPrintingThread implements PrintDataProvider
{
	/**
	 * Filter cache looked up from the servlet's configuration properties when the worker is
	 * constructed.
	 */
	private final FilterCache cache;
	private final HTMLViewerToolkitDefaults defaults;
	/**
	 * Set by cancel and checked by getPageData; being atomic, a set made on one thread is seen by
	 * a page request running on another.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();
	
	public DocumentPrintingThread(ViewONEPrintingCreationRequest ajaxRequest, StandalonePrintWorkerServlet servlet, WorkerThreadId worker, Uploader uploader, HTMLViewerToolkitDefaults defaults)
	{
		super(ajaxRequest, servlet, worker, uploader);
		cache = FilterCache.getFilterCache(servlet.getConfigurationProperties(), servlet);
		this.defaults = defaults;
	}
	
	@Override
	public void runWorker() throws TimeoutException, InterruptedException
	{
		ajaxRequest.getParentId();
		ResourceHandler handler = null;
		Object documentSourceAcquired = null;
		Object iterableAcquired = null;
		DocumentSourceIterable iterable = null;
		FilterData filterData = null;
		jiFile file = null;
		try
		{
			throw new Exception("Setup Error - new Document Print Thread has not been completely implemented");
		}
		catch (CancellationException cancelled)
		{
			throw cancelled;
		}
		catch (TimeoutException timeout)
		{
			throw timeout;
		}
		catch (InterruptedException interrupted)
		{
			throw interrupted;
		}
		catch (Exception e)
		{
			if (!( e instanceof CancellationException) )
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
			// Progress -1 and a null result accompany the error state, in the same way as in
			// cancel.
			updateState(WorkerState.ERROR_OCCURRED, -1, null);
		}
		finally
		{
			// Each resource is released only when its variable was assigned. The release steps
			// that can throw have their own catch, so one failure is logged without skipping the
			// later releases.
			if ( filterData != null )
			{
				filterData.unlock();
			}
			
			if ( file != null )
			{
				jiIOUtil.closeQuietly(file);
				try
				{
					file.delete(servlet.getParentId());
				}
				catch (IOException e)
				{
					jiLogManager.handleException(servlet.getParentId(), e);
				}
			}
			
			if ( documentSourceAcquired != null )
			{
				try
				{
					handler.releaseDocumentSource(ResourceKey.DOCUMENT);
				}
				catch (Exception e)
				{
					jiLogManager.handleException(servlet.getParentId(), e);
				}
			}
			
			if ( iterableAcquired != null )
			{
				try
				{
					iterable.releaseAllDocumentSources();
				}
				catch (Exception e)
				{
					jiLogManager.handleException(servlet.getParentId(), e);
				}
			}
		}
	}
	
	@Override
	public void cancel()
	{
		// The parent's cancel runs first. Then the flag is raised so later page requests stop, and
		// the state is reported as CANCELLED.
		super.cancel();
		cancelled.set(true);
		updateState(WorkerState.CANCELLED, -1, null);
	}
	
	@Override
	public PageData getPageData(Printable printable, int pageIndex) throws Exception
	{
		// Checked on every page request, so after cancel the print job stops at its next page
		// instead of finishing the document.
		if ( cancelled.get() )
		{
			throw new CancellationException();
		}
		// the printable handed over by the print job is a ServerPrintablePage
		ServerPrintablePage page = (ServerPrintablePage)printable;
		return page.getPageData();
	}
}
