/*
 * Runs one text search over a document on a worker thread, either locally through a page's file
 * filter or remotely through a search servlet, depending on whether the document is searchable on
 * the server. run first reports empty results to the document and then picks a path. On the server
 * path this object registers as the feedback listener, and each event is turned into calls on the
 * document, which acts as the search listener. Status events carry hit records that are parsed
 * into a page, rectangles, a resolution and text. lastPageProcessed is updated by that feedback
 * and passed along with every finish report.
 */
package ji.document;

import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.filter.jiFilter;
import ji.filter.jiFilterFactory;
import ji.filter.search.jiSearchCallback;
import ji.image.jiImageHeader;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.net.jiSearchFeedbackServletCommunication;
import ji.util.jiUtil;
import ji.v1event.jiFeedbackEvent;
import ji.v1event.jiFeedbackListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

class FindThread implements Runnable, jiFeedbackListener
{
	private final jiDocument myParent;
	private final jiSearchingCriteria searchCriteria;
	private final jiSearchCallback currentFindListener;
	/**
	 * Assigned only in findServerSide, so feedbackReceived relies on the server path having
	 * started.
	 */
	private jiSearchCallback findFromServerListener;
	/**
	 * Page to search on the client side, counted from 1; -1 means page 1 in multiple-files mode,
	 * otherwise the current document file.
	 */
	private final int findOnPage;
	private int lastPage = 0;
	/**
	 * Page of the latest server hit record; stays 0 on the client path and until a hit arrives.
	 */
	private int lastPageProcessed = 0;
	private jiSearchFeedbackServletCommunication search = null;

	FindThread(jiSearchingCriteria _searchCriteria, jiDocument _myParent, jiSearchCallback _currentFindListener, int _findOnPage)
	{
		myParent = _myParent;
		searchCriteria = _searchCriteria;
		currentFindListener = _currentFindListener;
		findOnPage = _findOnPage;
	}

	public void run()
	{
		// With no doc handler there is nothing to search, and no listener is told anything.
		if (myParent.getDocHandler() == null)
			return;
		myParent.appendSearchResults(null, searchCriteria);
		if (!myParent.isDocumentSearchableOnServer())
			findClientSide();
		else
		{
			findServerSide();
		}
	}

	/**
	* Method is called by jiSearchFeedbackServletCommunication with search
	* status updates.
	*/
	public void feedbackReceived(jiFeedbackEvent event)
	{
		// Types 0, 1 and 5 end the search with finish codes 1, 2 and 3. Type 2 carries a hit or
		// progress, and types 3 and 4 carry progress. An ending event finishes only if the message
		// id equals the local find id or is not a number (parsed as -1). For example, "7" with
		// local id 7 finishes, and "8" does not.
		switch (event.getFeedbackType())
		{
			case 0:
				findFromServerListener.findSinglePageFinished(searchCriteria, -1, myParent.getPage(), true);
				int id = jiUtil.parseInt(event.getMessage(), -1);
				if (id != -1)
				{
					if (id == searchCriteria.getLocalFindId())
					{
						findFromServerListener.findFinished(searchCriteria, lastPageProcessed, 1);
					}
				} else //message without an id finishes any search
					findFromServerListener.findFinished(searchCriteria, lastPageProcessed, 1);
				break;
			case 1:
				findFromServerListener.findSinglePageFinished(searchCriteria, -1, myParent.getPage(), true);
				id = jiUtil.parseInt(event.getMessage(), -1);

				if (id != -1)
				{
					if (id == searchCriteria.getLocalFindId())
						findFromServerListener.findFinished(searchCriteria, lastPageProcessed, 2);
				} else //message without an id finishes any search
					findFromServerListener.findFinished(searchCriteria, lastPageProcessed, 2);
				break;
			case 2:
				// After the first status arrives, type 3 events stop saving their message in
				// lastMessage; the shared object is locked for both reads and writes.
				synchronized (myParent.currentFindData)
				{
					myParent.currentFindData.hasFirstServerStatus = true;
				}
				String status = event.getMessage();
				if (status == null)
					myParent.updateFindStatusFromServer(event.getPercent(), searchCriteria);
				else
				{

					// Hit record layout is page!points!resoNum!resoVal!text. For example,
					// "3!1,10,20,30,40!0!96!abc" gives page 3, one rectangle (10,20,30,40), number
					// 0, value 96.0 and text "abc". A status without "!" is ignored.
					int index = status.indexOf("!");
					if (index >= 0)
					{
						// Unparsable fields fall back to page 1, number 0 and value 72.0.
						int page = jiUtil.parseInt(status.substring(0, index), 1);
						lastPageProcessed = page;
						status = status.substring(index + 1);
						index = status.indexOf("!");
						String pointStr = status.substring(0, index);
						status = status.substring(index + 1);
						index = status.indexOf("!");
						int resoNum = jiUtil.parseInt(status.substring(0, index), 0);

						status = status.substring(index + 1);
						index = status.indexOf("!");
						double resoVal = jiUtil.parseDouble(status.substring(0, index), 72.0d);
						// The text is everything after the fourth "!", so it may itself contain
						// "!".
						String result = status.substring(index + 1);
						Vector pointVect = getCoordinatesFromString(pointStr);
						findFromServerListener.addFindResult(page, pointVect, result, searchCriteria, resoNum, resoVal);
						findFromServerListener.updateFindResults(searchCriteria);
					}
				}
				break;
			case 3:
				synchronized (myParent.currentFindData)
				{
					// Only messages received before any status are kept as the last message.
					if (!myParent.currentFindData.hasFirstServerStatus)
						myParent.currentFindData.lastMessage = event.getMessage();
					else
						myParent.currentFindData.lastMessage = null;
				}
				myParent.updateFindStatusFromServer(event.getPercent(), searchCriteria);
				break;
			case 4:
				// Marks the criteria as a server find before progress is reported.
				searchCriteria.setServerFind(true);
				myParent.updateFindStatusFromServer(event.getPercent(), searchCriteria);
				break;
			case 5:
				findFromServerListener.findSinglePageFinished(searchCriteria, -1, myParent.getPage(), true);
				id = jiUtil.parseInt(event.getMessage(), -1);
				if (id != -1)
				{
					if (id == searchCriteria.getLocalFindId())
						findFromServerListener.findFinished(searchCriteria, lastPageProcessed, 3);
				} else //message without an id finishes any search
					findFromServerListener.findFinished(searchCriteria, lastPageProcessed, 3);
				break;
		}
	}

	/**
	 * Builds count rectangles from "count,x,y,w,h,...". Input without a comma yields an empty
	 * vector, and a short token list returns only the complete rectangles. For example,
	 * "2,1,2,3,4,5,6" gives one rectangle (1,2,3,4). Unparsable numbers become 0.
	 */
	private Vector getCoordinatesFromString(String coords)
	{
		Vector coordinateVect = new Vector();
		int index = coords.indexOf(",");
		int pointCount;
		if (index != -1)
			pointCount = jiUtil.parseInt(coords.substring(0, index), 0);
		else
			return coordinateVect;
		coords = coords.substring(index + 1);
		StringTokenizer tok = new StringTokenizer(coords, ",");
		for (int i = 0; i < pointCount; i++)
		{
			Rectangle rect = new Rectangle();
			if (!tok.hasMoreTokens())
				return coordinateVect;
			String tmp = tok.nextToken();
			rect.x = jiUtil.parseInt(tmp, 0);
			if (!tok.hasMoreTokens())
				return coordinateVect;
			tmp = tok.nextToken();
			rect.y = jiUtil.parseInt(tmp, 0);
			if (!tok.hasMoreTokens())
				return coordinateVect;
			tmp = tok.nextToken();
			rect.width = jiUtil.parseInt(tmp, 0);
			if (!tok.hasMoreTokens())
				return coordinateVect;
			tmp = tok.nextToken();
			rect.height = jiUtil.parseInt(tmp, 0);
			coordinateVect.addElement(rect);
		}

		return coordinateVect;
	}

	/**
	 * Searches only when the document is searchable, with the document as listener and wire
	 * encoding on. It reports progress 0 before sending. It returns what sendToServer returns, and
	 * false if the URL is null, the document is not searchable, or an exception is logged.
	 */
	private boolean findServerSide()
	{
		boolean isServerSide = false;
		try
		{
			if (myParent.isDocumentSearchable())
			{
				searchCriteria.setServerFind(true);
				searchCriteria.setEncodeOnWire(true);
				findFromServerListener = myParent;
				URL findURL = null;
				findURL = myParent.getServerSearchURL(searchCriteria, false);
				if (findURL != null)
				{
					search = new jiSearchFeedbackServletCommunication(findURL, myParent, myParent.parentId);
					search.addFeedbackListener(this);
					findFromServerListener.updateFindProgress(0.0d, searchCriteria);
					isServerSide = search.sendToServer(null, myParent, false, null);
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(myParent.parentId, e);
			isServerSide = false;
		}
		return isServerSide;
	}
	
	/**
	 * A header is usable only if it has both a remote and a local filename.
	 */
	private boolean validImageHeader(jiImageHeader imageHeader) {
		if (imageHeader == null) {
			return false;
		}
		
		if (imageHeader.filename == null) {
			return false;
		}
		
		if (imageHeader.localFilename == null) {
			return false;
		}
		return true;
	}

	/**
	 * Prefers the doc handler's open filter, but in multiple-files mode only when the target page
	 * is the one shown. Otherwise it takes the page's header or builds one by fetching the page
	 * file through the net cache, then detects a filter from the local file. A filter opened here
	 * is closed after the search.
	 */
	private void findClientSide()
	{
		try
		{
			jiImageHeader imageHeader = null;
			jiDocHandler docHandler = myParent.getDocHandler();
			jiFilter fileFilter = null;
			boolean localFilterOpenable = false;
			int page = findOnPage;
			if (myParent.isMultipleFilesMode()) //if multiple files
			{
				if (page == -1)
					page = 1;
				if (page == myParent.getPage())
				{
					imageHeader = docHandler.getImageHeader();
					fileFilter = docHandler.getFullPageFileFilter();
				}
			} else
			{
				imageHeader = docHandler.getImageHeader();
				fileFilter = docHandler.getFullPageFileFilter();
			}
			//if no header or filter is available yet
			if (imageHeader == null && fileFilter == null)
			{
				imageHeader = docHandler.getImageHeader(page, false);
				if (!validImageHeader(imageHeader)) {
					imageHeader = new jiImageHeader();
					// getPageURL0Based takes a zero-based index, hence page - 1.
					imageHeader.filename = myParent.getPageURL0Based(page - 1);
					
					jiNetCache cache = new jiNetCache(myParent.parentId);
					if (jiUtil.isURL(imageHeader.filename))
					{
						URL fileURL = new URL(imageHeader.filename);
						// Downloads only on a cache miss, with status texts naming the page.
						imageHeader.localFilename = cache.getCachedFileURL(fileURL, false, true, null, myParent, false, myParent);
						if (imageHeader.localFilename == null)
						{
							imageHeader.localFilename = cache.getFile(0, fileURL, false, true, null,
								myParent.strRes(jiMsgConstants.netServer4)+" "+page+"...",
								myParent.strRes(jiMsgConstants.netServer5)+" "+page+"...",
							true, myParent, myParent, myParent);
						}
					} else
						imageHeader.localFilename = cache.getFile(imageHeader.filename, null, myParent, myParent);
						// These three lines run after both branches, because the else above has no
						// braces.
						imageHeader.mimeType = cache.getMimeType();
						imageHeader.fullMimeType = cache.getFullMimeType();
						cache.releaseResources();
					
				} else {
					// A valid header from the doc handler brings its own filter.
					fileFilter = imageHeader.fileFilter;
				}
				if (fileFilter == null) //if they don't have a filter
				{
					if (imageHeader.localFilename != null)
					{
						jiFileRead fileRead = jiFileFactory.get().createInstance(imageHeader.localFilename, false, false, 0, false, myParent.parentId);
						// A null result leaves the filter null, so the page is skipped below.
						imageHeader = jiFilterFactory.detectFilter(
							imageHeader.filename, 
							fileRead, 
							imageHeader.filename,
							imageHeader.localFilename, 
							myParent, 
							myParent, 
							imageHeader.mimeType, 
							imageHeader.fullMimeType, 
							myParent.parentId, 
							false, 
							-1, 
							-1, 
							page, 
							false, 
							1, 
							null, 
							false, 
							false, 
							false, 
							null, 
							false, 
							false, 
							false, 
							null, 
							null, 
							null, 
							null, 
							null);
						if (imageHeader != null)
						{
							fileFilter = imageHeader.fileFilter;
							// This filter was opened here, so it is closed after find.
							localFilterOpenable = true;
						}
					} else
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
						jiLogManager.logText(myParent.parentId, "Unable to obtain myParent for " + imageHeader.filename);
				}
			}
			if (imageHeader != null && fileFilter != null)
			{
				boolean support = fileFilter.supportsFind();
				myParent.findResultSelection = -1;

				if (support)
				{
					try
					{
						if (page != -1)
						{
							// Progress is max(100 / numPages * page, 1). For example, page 3 of 10
							// gives 30.0.
							double progress = Math.max(100.0d / (double)myParent.getNumPages() * (double)page, 1.0d);
							if (progress > 0)
								myParent.updateFindProgress(progress, searchCriteria);
						}
					}
					catch (Exception doNothing)
					{
					}
					// Hits and completion are reported to currentFindListener by the filter.
					fileFilter.find(searchCriteria, myParent, currentFindListener, imageHeader, myParent.getParentId(), page);
				}
				if (localFilterOpenable)
					fileFilter.close(imageHeader, myParent);
			} else
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
				{
					jiLogManager.logText(myParent.parentId, "Unable to create image header for " + (imageHeader != null ? imageHeader.filename : null) + " skipping search on this page.");
				}
				// The page is reported as done with no hits so the overall search can go on; page
				// -1 gives a negative ratio, so progress is 1.0.
				double progress = Math.max(100.0d / (double)myParent.getNumPages() * (double)page, 1.0d);
				currentFindListener.findSinglePageFinished(searchCriteria, progress, page, false);
			}
		}
		catch (Exception e)
		{
			// Any failure ends the search with code 2; on this path lastPageProcessed is still 0.
			currentFindListener.findFinished(searchCriteria, lastPageProcessed, 2);
			jiLogManager.handleException(myParent.parentId, e);
		}
	}
}
