package ji.document;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.List;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Document viewer panel that holds its jiDocHandler and keeps the toolbar, key and routing flags,
 * forwarding most calls to the handler when one exists.
 */
public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener,
	jiDisplayListener, jiClipListener, jiJavaScriptListener,
	jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener,
	jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger
{
	/**
	 * May be null. Most forwarding methods check it before use.
	 */
	protected final jiDocHandler document;
	private boolean fileButtonOpen = true;
	private boolean fileButtonClose = true;
	private boolean fileButtonSave = true;
	private boolean fileButtonNewWindow = true;
	private boolean printButtons = true;
	private boolean imageButtons = true;
	private boolean invertButtons = true;
	private boolean viewButtons = true;
	private boolean pageButtons = true;
	private boolean enhanceButton;
	private boolean enhanceButtonUsed;
	private boolean printKeysEnabled = true;
	private boolean viewKeysEnabled = true;
	private boolean pageKeysEnabled = true;
	private boolean selectKeysEnabled = true;
	private boolean showProgressBar = true;
	private boolean docButtonsAvailable;
	public boolean buttonsWorking;
	private boolean started;
	private boolean flipAvailable;
	private boolean adjustAvailable = true;
	private boolean magAvailable = true;
	private boolean zoom100Available = true;
	private boolean displayButtonPage = true;
	private boolean displayButtonThumbs = true;
	private boolean displayButtonTwoPage = true;
	private boolean displayButtonLeft = true;
	private boolean displayButtonBottom = true;
	private boolean displayButtonRight = true;
	private boolean displayButtonTop = true;
	String parentId;

	public boolean isPrintKeys()
	{
		return printKeysEnabled;
	}

	public void setViewKeys(boolean b)
	{
		viewKeysEnabled = b;
	}

	public boolean isViewKeys()
	{
		return viewKeysEnabled;
	}

	public void setPageKeys(boolean b)
	{
		pageKeysEnabled = b;
	}

	public boolean isPageKeys()
	{
		return pageKeysEnabled;
	}

	public void setSelectKeys(boolean b)
	{
		selectKeysEnabled = b;
	}

	public boolean isSelectKeys()
	{
		return selectKeysEnabled;
	}

	public final void setImageButtons(boolean b)
	{
		setDocImageButtons(b);
	}

	public final void updateAnnotationBurnMode()
	{
		if (document != null)
		{
			document.updateAnnotationBurnMode();
		}

		// Thumbnails of annotated pages are refreshed after the burn mode changes. This step also
		// runs when there is no document.
		List<Integer> pagesWithAnnotations = getPagesWithAnnotations();
		if (pagesWithAnnotations != null)
		{
			updateThumbnails(pagesWithAnnotations.iterator(), true);
		}
	}

	final boolean setDocImageButtons(boolean b)
	{
		boolean needToRevalidate = false;
		// Same lock pattern as setButtons. When called inside a batch that already holds
		// buttonsWorking, this call neither releases the flag nor revalidates.
		boolean iLockedWorking = false;
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			iLockedWorking = true;
		}
		imageButtons = b;
		if (document != null)
		{
			document.setImageToolsVisible(b);
		}
		// Invert, scale and enhance are re-applied from their current values, so the image tools
		// match the displayed state after being shown or hidden.
		setDocInvert(isInvert());
		setScaleMode(getScale());
		setEnhanceStateAndModeInThread(getEnhanceState(), isEnhance());
		if (iLockedWorking)
		{
			buttonsWorking = false;
			revalidateComponents();
		}
		return needToRevalidate;
	}

	public final boolean isImageButtons()
	{
		return imageButtons;
	}

	public final void setEnhanceButton(boolean b)
	{
		// Records that the enhance button was set explicitly, whatever the value.
		enhanceButtonUsed = true;
		enhanceButton = b;
		if (document != null)
		{
			document.setEnhanceToolsVisible(b);
		}
	}

	public final boolean isEnhanceButton()
	{
		return enhanceButton;
	}

	public final void setInvertButtons(boolean b)
	{
		setDocInvertButtons(b);
	}

	final boolean setDocInvertButtons(boolean b)
	{
		boolean needToRevalidate = false;
		boolean iLockedWorking = false;
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			iLockedWorking = true;
		}
		invertButtons = b;
		setDocInvert(isInvert());
		setScaleMode(getScale());
		setEnhanceStateAndModeInThread(getEnhanceState(), isEnhance());
		if (iLockedWorking)
		{
			buttonsWorking = false;
			revalidateComponents();
		}
		return needToRevalidate;
	}

	public final boolean isInvertButtons()
	{
		return invertButtons;
	}

	public final void setPrintButtons(boolean b)
	{
		setDocPrintButtons(b);
	}

	final boolean setDocPrintButtons(boolean b)
	{
		boolean needToRevalidate = false;
		boolean iLockedWorking = false;
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			iLockedWorking = true;
		}
		printButtons = b;
		if (iLockedWorking)
		{
			buttonsWorking = false;
			revalidateComponents();
		}
		return needToRevalidate;
	}

	public final boolean isPrintButtons()
	{
		return printButtons;
	}

	/**
	 * viewButtons is true when at least one of the seven display buttons is enabled, and false
	 * only when all are off.
	 */
	public final void setViewButtons(boolean titlePage, boolean thumbnails, boolean splitView, boolean multipleUp,
		boolean horizontal, boolean reversed, boolean stacked)
	{
		displayButtonPage = titlePage;
		displayButtonThumbs = thumbnails;
		displayButtonTwoPage = splitView;
		displayButtonLeft = multipleUp;
		displayButtonBottom = horizontal;
		displayButtonRight = reversed;
		displayButtonTop = stacked;
		if (displayButtonPage || displayButtonThumbs || displayButtonTwoPage ||
			displayButtonLeft || displayButtonBottom || displayButtonRight || displayButtonTop)
		{
			viewButtons = true;
		}
		else
		{
			viewButtons = false;
		}
		setViewButtons(viewButtons);
	}

	public final void setViewButtons(boolean b)
	{
		setDocViewButtons(b);
	}

	/**
	 * Sets the seven display-button flags only. viewButtons is not recomputed here.
	 */
	public final void updateViewButtonsFlags(boolean flag)
	{
		displayButtonPage = flag;
		displayButtonThumbs = flag;
		displayButtonTwoPage = flag;
		displayButtonLeft = flag;
		displayButtonBottom = flag;
		displayButtonRight = flag;
		displayButtonTop = flag;
	}

	final boolean setDocViewButtons(boolean b)
	{
		boolean needToRevalidate = false;
		return needToRevalidate;
	}

	public final boolean isViewButtons()
	{
		return viewButtons;
	}

	public final void setPageButtons(boolean b)
	{
		setDocPageButtons(b);
	}

	final void setDocPageButtons(boolean b)
	{
		pageButtons = b;
		document.setPageButtons(b);
	}

	public final boolean isPageButtons()
	{
		return pageButtons;
	}

	/**
	 * Failures from the handler are logged under parentId and not rethrown.
	 */
	public final void setKeepScroll(boolean b)
	{
		try
		{
			if (document != null)
			{
				document.setKeepScroll(b);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * Gives false when there is no document or the handler throws.
	 */
	public final boolean isKeepScroll()
	{
		boolean b = false;
		try
		{
			if (document != null)
			{
				b = document.isKeepScroll();
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return b;
	}

	private final void setKeepScrollPercent(boolean b)
	{
		try
		{
			if (document != null)
			{
				document.setKeepScrollPercent(b);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * @return boolean
	 */
	public final boolean isPrintWithUserSettings()
	{
		return isSet(jiDocumentConfig.PRINT_WITH_USER_SETTINGS);
	}

	/**
	 * @param printAutoRotate boolean
	 */
	public final void setPrintAutoRotate(boolean printAutoRotate)
	{
		init(jiDocumentConfig.PRINT_AUTO_ROTATE, printAutoRotate);
	}

	/**
	 * @return boolean
	 */
	public final boolean isPrintAutoRotate()
	{
		return isSet(jiDocumentConfig.PRINT_AUTO_ROTATE);
	}

	public final void setFullPrint(boolean b)
	{
		try
		{
			if (document != null)
			{
				document.setFullPrint(b);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * Gives false when there is no document or the handler throws.
	 */
	public final boolean isFullPrint()
	{
		boolean b = false;
		try
		{
			if (document != null)
			{
				b = document.isFullPrint();
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return b;
	}

	/**
	 * @return boolean
	 */
	public final boolean isRouteDocuments()
	{
		// Attachment documents are never routed, even when ROUTE_DOCS is set.
		return isSet(jiDocumentConfig.ROUTE_DOCS) && !isAttachmentDocument();
	}

	/**
	 * The extension is lowercased and trimmed before comparing, so " HTM " matches. A null
	 * extension throws only when ROUTE_HTML is set.
	 */
	public final boolean isRouteHTML(String extension)
	{
		if (isSet(jiDocumentConfig.ROUTE_HTML))
		{
			if (jiUtil.strTrim(extension.toLowerCase()).equals("html") ||
				jiUtil.strTrim(extension.toLowerCase()).equals("htm"))
			{
				return true;
			}
		}
		return false;
	}

	public final boolean isRouteXML(String extension)
	{
		if (isSet(jiDocumentConfig.ROUTE_XML))
		{
			if (jiUtil.strTrim(extension.toLowerCase()).equals("xml"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return String
	 */
	public final String getRedirectTarget()
	{
		return getStr(jiDocumentConfig.REDIRECT_TARGET);
	}

	/**
	 * @return String
	 */
	public final String getRedirectNotFound()
	{
		// An empty setting gives null. Otherwise the location is resolved by jiUtil.getURL with no
		// base URL and returned in string form.
		String location = getStr(jiDocumentConfig.REDIRECT_NOT_FOUND);
		if (jiUtil.isEmpty(location))
		{
			return null;
		}
		else
		{
			return jiUtil.getURL(null, location, parentId).toString();
		}
	}

	/**
	 * @return String
	 */
	public final String getRedirectOpenError()
	{
		String location = getStr(jiDocumentConfig.REDIRECT_OPEN_ERROR);
		if (jiUtil.isEmpty(location))
		{
			return null;
		}
		else
		{
			return jiUtil.getURL(null, location, parentId).toString();
		}
	}

	/**
	 * @return String
	 */
	public final String getRouteTarget()
	{
		return getStr(jiDocumentConfig.ROUTE_DOCS_TARGET);
	}

	/**
	 * @return String
	 */
	public final String getRouteHTMLTarget()
	{
		return getStr(jiDocumentConfig.ROUTE_HTML_TARGET);
	}

	public final String getRouteXMLTarget()
	{
		return getStr(jiDocumentConfig.ROUTE_XML_TARGET);
	}



	/**
	 * @param showProgressBar boolean
	 */
	public final void setProgressBar(boolean showProgressBar)
	{
		this.showProgressBar = showProgressBar;
	}

	private boolean fileButtonsAvailable = true;
	private boolean allButtons = true;

	/**
	 * allButtons remembers the last requested value. The file and view groups both get the same
	 * value.
	 */
	public final void setAllButtons(boolean b)
	{
		allButtons = b;
		setDocAllButtons(b);
	}

	final boolean setDocAllButtons(boolean b)
	{
		return setButtons(b, b);
	}

	/**
	 * affects file, doc, print, image and view buttons
	 *
	 * @param fileStuff boolean
	 * @param viewStuff boolean
	 * @return boolean
	 */
	private final boolean setButtons(boolean fileStuff, boolean viewStuff)
	{
		boolean needToRevalidate = false;
		// The outermost caller that finds buttonsWorking clear while a document is open takes the
		// flag, and drawing stays off until the end. Nested setDoc*Buttons calls then see the flag
		// set, skip their own revalidation, and leave the single revalidate and regenerate to this
		// method.
		boolean iLockedWorking = false;
		try
		{
			if (!buttonsWorking && isDocumentOpen())
			{
				buttonsWorking = true;
				iLockedWorking = true;
				setDrawEnabled(false);
			}
			// An open document is switched back to view mode 0 before the button layout changes.
			if (getView() != 0 && isDocumentOpen())
			{
				setViewMode(0);
			}
			fileButtonsAvailable = fileStuff;
			imageButtons = fileStuff;
			fileButtonOpen = fileStuff;
			fileButtonClose = fileStuff;
			fileButtonSave = fileStuff;
			fileButtonNewWindow = fileStuff;
			printButtons = fileStuff;

			viewButtons = viewStuff;
			// Here fileStuff is false, so crop options are turned off whatever CROP_OPTIONS holds.
			// Enabling buttons does not turn them back on here.
			if (!fileStuff)
			{
				setCropOptions(fileStuff && isSet(jiDocumentConfig.CROP_OPTIONS));
			}
			// The flags are combined with a non-short-circuit OR, so every setter runs even after
			// one has already asked for revalidation.
			needToRevalidate = needToRevalidate | setDocFileButtons(fileStuff);
			needToRevalidate = needToRevalidate | setDocImageButtons(fileStuff);
			needToRevalidate = needToRevalidate | setDocPrintButtons(fileStuff);
			updateViewButtonsFlags(viewStuff);
			needToRevalidate = needToRevalidate | setDocViewButtons(viewStuff);
			// Document buttons are touched only when at least one document is loaded. With no doc
			// list or a count of 0 they are left as they are.
			if (getDocN() != null && getDocN().getDocsCount() > 0)
			{
				needToRevalidate = needToRevalidate | setDocDocButtons(fileStuff, true);
			}
			// When buttons are re-enabled, the flip, adjust, magnify, zoom-100 and invert tools
			// are restored from their remembered availability rather than forced on.
			if (fileStuff)
			{
				setFlipOptions(flipAvailable);
			}
			if (fileStuff)
			{
				setAdjustOptions(adjustAvailable);
			}
			if (fileStuff)
			{
				setMagOptions(magAvailable);
			}
			if (fileStuff)
			{
				setZoom100Options(zoom100Available);
			}
			if (fileStuff)
			{
				setDocInvertButtons(invertButtons);
			}
			// Only the caller that set buttonsWorking clears it, so the flag is released at the
			// level where it was taken. Revalidation and regeneration run only once the panel has
			// started.
			if (iLockedWorking)
			{
				buttonsWorking = false;
				setDrawEnabled(true);
				if (started)
				{
					if (needToRevalidate)
					{
						revalidateComponents();
						jiBaseUtil.sleep(10, 15, parentId);
					}
					generateInThread();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return needToRevalidate;
	}

	/**
	 * @return boolean
	 */
	public final boolean isAllButtons()
	{
		// invertButtons is not part of this check, though isTopButtons includes it.
		return fileButtonOpen && fileButtonClose && fileButtonSave && docButtonsAvailable && fileButtonNewWindow &&
			printButtons && imageButtons && viewButtons;
	}

	/**
	 * print, image, invert, file buttons
	 *
	 * @param b boolean
	 */
	public final void setTopButtons(boolean b)
	{
		setDocTopButtons(b);
	}

	/**
	 * print, image, invert, file buttons
	 *
	 * @param b boolean
	 */
	final boolean setDocTopButtons(boolean b)
	{
		boolean needToRevalidate = false;
		try
		{
			boolean iLockedWorking = false;
			if (!buttonsWorking && isDocumentOpen())
			{
				buttonsWorking = true;
				iLockedWorking = true;
				setDrawEnabled(false);
			}
			if (getView() != 0 && isDocumentOpen())
			{
				setViewMode(0);
			}
			imageButtons = b;
			printButtons = b;

			needToRevalidate = needToRevalidate | setDocFileButtons(b);
			needToRevalidate = needToRevalidate | setDocPrintButtons(b);
			needToRevalidate = needToRevalidate | setDocImageButtons(b);
			needToRevalidate = needToRevalidate | setDocInvertButtons(b);

			if (iLockedWorking)
			{
				buttonsWorking = false;
				setDrawEnabled(true);
				if (started)
				{
					if (needToRevalidate)
					{
						revalidateComponents();
						jiBaseUtil.sleep(10, 16, parentId);
					}
					generateInThread();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return needToRevalidate;
	}

	/**
	 * print, image, invert, file buttons
	 *
	 * @return boolean
	 */
	public final boolean isTopButtons()
	{
		return printButtons && imageButtons &&
			fileButtonOpen && fileButtonClose && docButtonsAvailable &&
			fileButtonSave && invertButtons;
	}

	/**
	 * view, print, image, file buttons
	 *
	 * @param b boolean
	 */
	public final void setViewAndTopButtons(boolean b)
	{
		setDocViewAndTopButtons(b);
	}

	final void setDocViewAndTopButtons(boolean b)
	{
		try
		{
			boolean iLockedWorking = false;
			if (!buttonsWorking && isDocumentOpen())
			{
				buttonsWorking = true;
				iLockedWorking = true;
				setDrawEnabled(false);
			}
			if (getView() != 0 && isDocumentOpen())
			{
				setViewMode(0);
			}
			boolean needToRevalidate = false;
			needToRevalidate = needToRevalidate | setDocTopButtons(b);
			needToRevalidate = needToRevalidate | setDocViewButtons(b);
			if (iLockedWorking)
			{
				buttonsWorking = false;
				setDrawEnabled(true);
				if (started)
				{
					if (needToRevalidate)
					{
						revalidateComponents();
						jiBaseUtil.sleep(10, 17, parentId);
					}
					generateInThread();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * @return boolean
	 */
	public final boolean isViewAndTopButtons()
	{
		return printButtons && imageButtons && viewButtons &&
			fileButtonOpen && fileButtonClose && docButtonsAvailable &&
			fileButtonSave;
	}



	public void setAllKeys(boolean b)
	{
		setFileKeys(b);
		setPrintKeys(b);
		setImageKeys(b);
		setViewKeys(b);
		setPageKeys(b);
		setSelectKeys(b);
		setInvertKeys(b);
	}

	/**
	 * Invert keys are set by setAllKeys but are not part of this check.
	 */
	public boolean isAllKeys()
	{
		return isFileKeys() && isPrintKeys() && isImageKeys() && isViewKeys() && isPageKeys() &&
			isSelectKeys();
	}

	public final String[] getDocumentIndex()
	{
		return document.getDocumentIndex();
	}

	public final String[] getDocumentNameIndex()
	{
		return document.getDocumentNameIndex();
	}

	/**
	 * With no document, page 1 is reported.
	 */
	public final int getThumbDocPage()
	{
		if (document != null)
		{
			return document.getThumbDocPage();
		}
		else
		{
			return 1;
		}
	}

	public final void setThumbDocPage(int page)
	{
		document.setThumbDocPage(page);
	}

	public final String[] getPageLabels()
	{
		return document.getPageLabels();
	}

	public final Color[] getPageLabelColors()
	{
		return document.getPageLabelColors();
	}

	public final String[] getThumbLabels()
	{
		return document.getThumbLabels();
	}

	public final Color[] getThumbLabelColors()
	{
		return document.getThumbLabelColors();
	}

	public final String[] getDocThumbLabels()
	{
		return document.getDocThumbLabels();
	}

	public final Color[] getDocThumbLabelColors()
	{
		return document.getDocThumbLabelColors();
	}

	public final void setLabels(String[] pageLabels, Color[] pageLabelColors, String[] thumbLabels, Color[] thumbLabelColors)
	{
		if (document != null)
		{
			setDocLabels(pageLabels, pageLabelColors, thumbLabels, thumbLabelColors);
		}
	}

	public final void setDocThumbLabels(String[] docLabels, Color[] docLabelColors)
	{
		if (document != null)
		{
			setDocDocThumbLabels(docLabels, docLabelColors);
		}
	}

	final void setDocLabels(String[] pageLabels, Color[] pageLabelColors, String[] thumbLabels, Color[] thumbLabelColors)
	{
		if (document != null)
		{
			document.setLabels(pageLabels, pageLabelColors, thumbLabels, thumbLabelColors);
		}
	}

	final void setDocDocThumbLabels(String[] docLabels, Color[] docLabelColors)
	{
		if (document != null)
		{
			document.setDocLabels(docLabels, docLabelColors);
		}
	}

	public final void setDocumentIndex(String[] index)
	{
		if (document != null)
		{
			setDocDocumentIndex(index);
		}
	}

	final void appendSearchResults(String[] i, ji.filter.search.jiSearchCriteria sC)
	{
		appendSearchResults(i, sC, false);
	}

	private final void appendSearchResults(String[] i, ji.filter.search.jiSearchCriteria sC, boolean append)
	{}

	public final void setSearchPercentage(double percentage)
	{
		if (document != null)
		{
			setSearchPercentageAction(percentage);
		}
	}

	final void setDocDocumentIndex(String[] index)
	{
		if (document != null)
		{
			document.setDocumentIndex(index);
		}
	}

	final void appendSearchResultsAction(String[] i, ji.filter.search.jiSearchCriteria sC, boolean append)
	{
		if (document != null)
		{
			document.appendSearchResults(i, sC, append);
		}
	}

	final void setSearchPercentageAction(double percentage)
	{
		if (document != null)
		{
			document.setSearchPercentage(percentage);
		}
	}

	/**
	 * @param label String - index label
	 * @param pageNr int - page number to add behind
	 */
	public final void addDocumentIndexItem(String label, int pageNr)
	{
		if (document != null)
		{
			addDocDocumentIndexItem(label, pageNr);
		}
	}

	/**
	 * @param label String
	 * @param pageNr int
	 */
	void addDocDocumentIndexItem(String label, int pageNr)
	{
		if (document != null)
		{
			document.addDocDocumentIndexItem(label, pageNr);
		}
	}

	/**
	 * @param label String - index label
	 */
	public void removeDocumentIndexItem(String label)
	{
		if (document != null)
		{
			removeDocDocumentIndexItem(label);
		}
	}

	void removeDocDocumentIndexItem(String label)
	{
		if (document != null)
		{
			document.removeDocDocumentIndexItem(label);
		}
	}

	public final void setDocumentNameIndex(String[] nameIndex)
	{
		if (document != null)
		{
			setDocDocumentNameIndex(nameIndex);
		}
	}

	final void setDocDocumentNameIndex(String[] nameIndex)
	{
		if (document != null)
		{
			document.setDocumentNameIndex(nameIndex);
		}
	}

	/**
	 *
	 * @param documentIndexFile Object
	 */
	public final void setDocumentIndexFile(Object documentIndexFile)
	{
		if (document != null)
		{
			setDocumentIndexFileAction(documentIndexFile);
		}
	}

	/**
	 *
	 * @param documentNameIndexFile Object
	 */
	public final void setDocumentNameIndexFile(Object documentNameIndexFile)
	{
		if (document != null)
		{
			setDocumentNameIndexFileAction(documentNameIndexFile);
		}
	}

	/**
	 * indexFile is not cleared after use, so every later call applies it again and returns true.
	 */
	public final boolean useTextIndexList()
	{
		if (indexFile != null)
		{
			setDocumentIndexFileActionEx(indexFile);
			return true;
		}
		return false;
	}

	/**
	 * Any non-String value is cast to URL, so other types throw ClassCastException. A null value
	 * takes the URL branch.
	 */
	private void setDocumentIndexFileActionEx(Object documentIndexFile)
	{
		if (document != null)
		{
			if (documentIndexFile instanceof String)
			{
				setDocDocumentIndexFile((String) documentIndexFile);
			}
			else
			{
				setDocDocumentIndexFile((URL) documentIndexFile);
			}
		}
	}

	private boolean openingDoc;
	private Object indexFile;

	/**
	 * The index file is applied at once only when the document is ready for the thumbs list and
	 * not mid-open. Otherwise it is held, and only the latest value is kept, until
	 * useTextIndexList applies it.
	 */
	public final void setDocumentIndexFileAction(Object documentIndexFile)
	{
		// keep the index file for later use until the document is ready for the thumbs list
		if (isDocOpenedForThumbsList() && !openingDoc)
		{
			setDocumentIndexFileActionEx(documentIndexFile);
		}
		else
		{
			indexFile = documentIndexFile;
		}
	}

	/**
	 * Unlike the index file, the name index file is never deferred. Without a document it is
	 * dropped.
	 */
	public final void setDocumentNameIndexFileAction(Object documentNameIndexFile)
	{
		if (document != null)
		{
			if (documentNameIndexFile instanceof String)
			{
				setDocDocumentNameIndexFile((String) documentNameIndexFile);
			}
			else
			{
				setDocDocumentNameIndexFile((URL) documentNameIndexFile);
			}
		}
	}
}
