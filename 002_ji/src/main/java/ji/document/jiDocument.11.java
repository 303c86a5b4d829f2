package ji.document;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.output.jiImageSaveFailedException;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.logging.jiLogger;
import ji.net.multipart.jiMimeTypes;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiResourceLocationUtils;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiDocument extends jiPanel
	implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener,
			   jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener,
			   jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer,
			   jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext,
			   jiLogger
{
	protected final	   jiDocHandler document;

	// remembers what we searched for
	private	final	   Vector<String>			searchHistory = new Vector<String>();

	private	           boolean				headless;

	// this is true while a save is running
	private            boolean				blockButtonAccess			= false;

	// is this document closed currently or not?
	private            boolean				closed						= true;

	private            boolean				saveAttachmentsAvailable;

	private   boolean[] selectedPages, saveSelectedPages;
	private   boolean				savingAnnots;

	// helpers for save
	private   int		saveNumSelected	, saveNumActual;

	private   String				postPrefix;
	         jiDocAnnotation		docAnnot;
	// what application are we homed in?
	         String				parentId;
	// what id must we use for the associated attachment display
	private	  String				attachmentId;

	private   boolean				resetFocusOnOopen;

	// is this doc from local files (set annotation store mode accordingly)
	private   boolean				docIsLocal;

	private   boolean				userAdmin;

	private   String				userId;

	private   String					saveFilename;

	private   boolean				justSavingAnnots;

	private	  boolean				burning;
	private	boolean savingDocument;
	// true if the save button saves to the save url
	private   boolean				saveButtonUsesURL;

	private   jiAnnotations	annotations;

	final FindData currentFindData = new FindData();

	/**
	 * Pairs a target file name with an optional type that overrides the requested one.
	 */
	class SaveFile
	{
		String				filename;
		String				overrideType;

		SaveFile(String filename, String overrideType)
		{
			this.filename		= filename;
			this.overrideType	= overrideType;
		}
	}

	/**
	  * builds the description of the annotation settings and of the
	  * annotations shown on the current page
	  **/
	private final void showAnnotationParams()
	{
		try
		{
			String delim = "<ANNOTDELIM>";
			String display = "Display" + delim + this.isAnnotateAllowed() + "\n";
			String edit = display + "Editting" + delim + this.isAnnotateEditAllowed() + "\n";

			try
			{
				ji.annotate.api.jiAnnotations ants = this.getAnnotations();
				if (ants != null)
				{
					if (ants.getCount() > 0)
					{
						String annots = "";
						int antCt = 0;
						jiKeyEnumeration keys = ants.getKeys();
						while (keys.hasMoreElements())
						{
							String newAnnot = "";
							jiAnnotationItem annot = (jiAnnotationItem)ants.getAnnotation(keys.nextElement());
							// Only annotations the user may display on the current page count, and
							// types 16, 17, 20 and 21 are left out. Each match is prepended, so
							// the list runs opposite to the key order.
							if (annot.isCanDisplay(this.userId, this.userAdmin) &&
								annot.getType() != 17 &&
								annot.getType() != 16 &&
								annot.getType() != 20 &&
								annot.getType() != 21 &&
								annot.getPageNumber(this.getPage()) == this.getPage())
							{
								newAnnot = newAnnot + "\n" + jiAnnotationItem.getJavascriptAnnotationTypeName(annot.getType()) + delim + annot.toString();
								annots = newAnnot + annots;
								antCt++;
							}
						}

						String annotHeader = "Annotations" + delim + antCt + "\n";
						annots = annotHeader + edit + annots;
					}
					else
					{
						String annots = edit + "\nAnnotations" + delim + "0";
					}
				}
				else
				{
					String annots = edit + "\nAnnotations" + delim + "0";
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(this.parentId, e);
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(this.parentId, e);
		}
	}

	/**
	  * do multi page select
	  */
	private final void doMultiSelect(int page, boolean doingRangeSelect)
	{
		try
		{
			selectToPage(page, true, true, doingRangeSelect);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(this.parentId, e);
		}
	}


	public void gotoPage()
	{
		if(this.isDocumentOpen())
			this.gotoPageAction();
	}


	public final void performFind(String searchString,
								  boolean caseSens,
								  boolean wholeWordsOnly,
								  boolean moreThanOnce)
	{
		if (searchString != null)
		{
			// just place search criteria into this thing and kick it off
			this.findAction(this, searchString, caseSens, wholeWordsOnly, moreThanOnce, false);
		}
	}

	/**
	  * opens the find dialog
	  */
	private final void doFindDialog()
	{

	}

	/**
	  * called by the search worker thread when it has finished
	  * searching a single page
	  */
	@Override
	public void findSinglePageFinished(ji.filter.search.jiSearchCriteria criteria, double searchTime, int page, boolean success)
	{
		// don't do anything if no results
		if (success)
		{
			// see if we need to do anything on the current viewable page
			if (page == this.getPage())
			{
				// reload the fresh annotations
				this.reloadAnnotationsForFindResults(page);
				// redraw the page
				document.redrawPage(false);
			}

			// update the thumbnail, if it has been created
			if (document.isThumbnailGenerated(page))
			{
				// reload the fresh annotations
				this.reloadAnnotationsForFindResults(page);
				// redraw the thumbnail
				document.updateThumbnail(page, false);
			}
		}
	}



	/**
	  * called by the search worker thread when it has finished the
	  * entire find operation
	  */
	@Override
	public final void findFinished(ji.filter.search.jiSearchCriteria searchCriteria, int lastPage, int status)
	{
		// Only the find that is still current is acted on, so callbacks from an older search
		// thread are ignored.
		synchronized (this.currentFindData)
		{
			if (this.currentFindData.isCurrentFind(searchCriteria))
			{
				//If we're on a multiple file, we need to keep just going until we've
				//reached the end of the search. This shouldn't happen if the server is
				//doing the search, just if we're looking for something we have locally.
				if(this.isMultipleFilesMode() && lastPage<this.getNumPages() &&
						(!this.document.isDocumentSearchableOnServer()))
				{
					//Deal with the results we have so far.
					this.appendSearchResults(null, searchCriteria);

					//Keep searching.
					this.singleFindAction(this, this.currentFindData.getCurrentSearchingCriteria(), true, lastPage+1, true);
				}
				else
				{
					//all finished! clean up.
					this.cancelFind(lastPage, searchCriteria, status);
				}
			}
		}
	}

	/**
	  * returns the data of the current find
	  */
	public FindData getCurrentFindData()
	{
		return this.currentFindData;
	}

	/**
	  * returns the id that describes the last find that occurred, or -1
	  */
	public final int getCurrentFindId()
	{
		// Returns -1 when there is no find data.
		int id = -1;
		FindData currFindData = this.getCurrentFindData();
		if (currFindData != null)
		{
			id = currFindData.getCurrentFindId();
		}
		return id;
	}


	/**
	  * starts a find with the given options
	  */
	public final void findAction(jiSearchCallback callback, String searchStr,
								 boolean caseSensitivity,
								 boolean wholeWordsOnly,
								 boolean moreThanOnce,
								 boolean isStandalone)
	{
		// build new criteria from the search string
		jiSearchCriteria criteria = new jiSearchCriteria(searchStr);
		// load the options
		criteria.setCaseSensitivity(caseSensitivity);
		criteria.setWholeWord(wholeWordsOnly);
		criteria.setMultiple(moreThanOnce);
		if (criteria.isValid())
		{
			// put the whole show together
			this.singleFindAction(callback, criteria, isStandalone, -1, false);
		}
		else
		{
			// Invalid criteria cancel the current find instead of starting one.
			this.cancelFind(-1, this.currentFindData.getCurrentSearchingCriteria(), 3);
		}
	}


	/**
	  * starts an individual search task
	  */
	public final void singleFindAction(jiSearchCallback callback, jiSearchCriteria criteria, boolean standalone, int startingPage, boolean forceContinue)
	{
		try
		{
			FindThread findThread = null;
			// lock so we can't mess up our search data
			synchronized (this.currentFindData)
			{
				if (criteria.isValid())
				{
					// Continuing a running search reuses its criteria and skips the history. Any
					// other call starts a new find.
					if (criteria instanceof jiSearchingCriteria && forceContinue)
					{
						this.currentFindData.currentSearchingCriteria = (jiSearchingCriteria) criteria;
					}
					else
					{
						// append to the search history log
						this.addSearchHistory(criteria.getSearchText());

						// add the new find data
						this.currentFindData.setNewFindCriteria(criteria);
					}

					// prepare for the new find
					callback.initFind(this.currentFindData.getCurrentSearchingCriteria(),  0, 0);

					// the thread that does the search
					findThread = new FindThread(this.currentFindData.getCurrentSearchingCriteria(), this, callback, startingPage);
				}
			}

			// outside lock, start the find
			if (findThread != null)
			{
				if (standalone)
				{
					// go in its own thread
					jiThreadFactory.createAndStart(this.parentId, findThread);
				}
				else
				{
					// just exec in the calling thread
					findThread.run();
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(this.parentId, e);
		}
	}

	/**
	  * keep a running list of search criteria
	  */
	private void addSearchHistory(String searchString)
	{
		// append the current unique list
		int histSize = this.getInt(jiDocumentConfig.FINDRESULT_HISTORYLIST_SIZE);
		// prevents runaway code
		if (histSize > jiDocumentConfig.FINDRESULT_HISTORYLIST_SIZE.getTypedDefault())
		{
			histSize = jiDocumentConfig.FINDRESULT_HISTORYLIST_SIZE.getTypedDefault();
		}
		if (histSize > 0)
		{
			// if we already searched for this, move it to the end of the list
			if (this.searchHistory.contains(searchString))
			{
				// remove from this position
				this.searchHistory.removeElement(searchString);
			}
			// the most recent entry goes at the end
			this.searchHistory.addElement(searchString);
		}
		// At most one entry is trimmed per call. For example, with a limit of 10 and 10 entries, a
		// new string makes 11 and the oldest is dropped back to 10.
		if (this.searchHistory.size() > histSize)
		{
			// trim the oldest one off
			this.searchHistory.removeElementAt(0);
		}
	}

	// doc/page methods
	final void gotoPageAction()
	{
		if (!this.closed && this.isMultiPage())
		{
			// Focus is saved, focus saving is disabled while the annotation is ended, and it is
			// re-enabled in finally. Focus is restored only if it was saved.
			this.resetFocusOnOopen = this.saveFocusButton();
			try
			{
				jiUtil2.focusSavingEnabled = false;
				// make sure annotation is finished
				docAnnot.endAnnotation();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(this.parentId, e);
			}
			finally
			{
				jiUtil2.focusSavingEnabled = true;
				if (this.resetFocusOnOopen)
				{
					jiUtil2.restoreFocus();
					this.resetFocusOnOopen = false;
				}
			}
		}
	}

	// attachment methods

	public final jiAttachmentData[] loadAttachments()
	{
		jiAttachmentData[] attachments = null;
		// Returns null when there is no document handler.
		if (this.document != null)
		{
			attachments = this.document.getAttachmentData();
		}
		return attachments;
	}

	public final boolean isAttachmentsAvailable()
	{
		if (this.document != null)
		{
			return this.document.isAttachmentsAvailable();
		}
		return false;
	}

	public final boolean isDisplayingMainDocumentAttachment()
	{
		if (this.document != null)
		{
			return this.document.isDisplayingMainDocumentAttachment();
		}
		return false;
	}

	public final boolean isAttachmentDocument()
	{
		// A document is an attachment document exactly when it has an attachment id.
		return this.attachmentId != null;
	}

	private boolean isSaveAttachmentsAvailable()
	{
		// Never available in multiple-files mode, when the config flag is off, with no document,
		// or while the document is closed.
		if (this.isMultipleFilesMode())
		{
			return false;
		}
		if (this.isSet(jiDocumentConfig.ALLOW_SAVE_EMAIL_ATTACHMENTS))
		{
			if (this.document == null)
			{
				return false;
			}
			if (this.isDocumentOpen())
			{
				return this.saveAttachmentsAvailable && this.document.isAttachmentsAvailable();
			}
			return false;
		}
		return false;
	}

	// burning methods

	public final void setBurning(boolean burning)
	{
		this.burning = burning;
	}

	@Override
	public final boolean isBurning()
	{
		return this.burning;
	}

	private final void setHeadless(boolean headless)
	{
		this.headless = headless;
	}

	public final void setBurnListener(jiClientBurnerListener listener, String burnString, int burnPos, int burnId)
	{
		if (this.document != null)
		{
			this.document.setBurnListener(listener, burnString, burnPos, burnId);
		}
	}

	// save methods

	public final boolean saveSelectedPagesAs(String fileName, Properties props) throws Exception
	{
		return this.savePageAs(fileName, false, true, props, true, null);
	}

	public final boolean saveAllPagesAs(String fileName, Properties props) throws Exception
	{
		return this.savePageAs(fileName, false, true, props, false, null);
	}

	public final boolean savePageAs(String fileName) throws Exception
	{
		return this.savePageAs(fileName, false, false, null, false, null);
	}

	public final boolean savePageAs(String fileName, Properties props) throws Exception
	{
		return this.savePageAs(fileName, false, false, props, false, null);
	}

	public final boolean savePageAs(String fileName, Properties props, Rectangle area) throws Exception
	{
		return this.savePageAs(fileName, false, false, props, false, area);
	}

	public final boolean saveThumbs(String fileName) throws Exception
	{
		return this.savePageAs(fileName, true, false, null, false, null);
	}

	/**
	  * saves the current page, all pages or the selected pages (or their thumbnails)
	  * to the given file
	  */
	private final boolean savePageAs(String fileName, boolean thumbs, boolean allPages, Properties props,
									 boolean onlySelected, Rectangle area) throws Exception
	{
		int numPages;
		if (!thumbs)
		{
			numPages = this.getNumPages(true);
		}
		else
		{
			numPages = this.getNumPages(onlySelected ? this.getSelectedPages().length : allPages ? 0 : this.getPage());
		}
		int numSelected = 1;
		boolean[] selectedPages;
		if (onlySelected)
		{
			selectedPages = this.getSelectedPages();
			// A null selection fails the save with an exception instead of saving nothing.
			if (selectedPages == null)
			{
				throw new jiImageSaveFailedException("No pages selected");
			}
		}
		else if (allPages)
		{
			selectedPages = new boolean[numPages];
			numSelected = numPages;
			for (int pageIndex = 0; pageIndex < numPages; pageIndex++)
			{
				selectedPages[pageIndex] = true;
			}
		}
		else
		{
			// only the current page
			selectedPages = new boolean[this.getPage()];
			selectedPages[this.getPage() - 1] = true;
			numSelected = 1;
		}
		try
		{
			if (this.document.saveDocument(fileName, null, numSelected, selectedPages, this, false, false, this.burning, false, thumbs,
					this.justSavingAnnots, false, props, area) == null)
			{
				return false;
			}
		}
		finally
		{
			this.justSavingAnnots = false;
		}
		// On the server, success also requires that no save error was recorded.
		if (CommonUtil.isServer())
		{
			if (this.getSaveError() == null)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	private final String getAnnotFilename(String fileName)
	{
		return this.getAnnotFilename(fileName, false);
	}

	@Override
	public final String getAnnotFilename(String fileName, boolean useExtendedName)
	{
		String extendedName = null;
		if (useExtendedName)
		{
			extendedName = this.getFilenameFromExtendedDataOrFilter(fileName);
		}
		// When an extended name is requested but none exists, the base name is empty. The result
		// always ends in ".ant", so "scan.tif" becomes the full path of "scan.tif" followed by
		// ".ant".
		String baseName;
		if (useExtendedName && extendedName == null)
		{
			baseName = "";
		}
		else if (extendedName == null)
		{
			baseName = fileName;
		}
		else
		{
			baseName = jiResourceLocationUtils.getFilePath(fileName, this.parentId) + extendedName;
		}
		return new StringBuilder().append(jiResourceLocationUtils.getFullFilePath(baseName, false)).append(".").append("ant")
				.toString();
	}

	/**
	  * saves the document (and its annotations) to a file or to the save url
	  */
	protected boolean saveAction(String fileName, String fileType, boolean fromButton) throws Exception
	{
		boolean saved = false;
		boolean savingToUrl = false;
		String target = fileName;
		String annotUrl = null;
		this.savingDocument = true;
		try
		{
			// A save started while another is running does nothing and returns false. The finally
			// below re-enables the document and buttons on every path out, including the early
			// return false.
			if (!this.blockButtonAccess)
			{
				try
				{
					this.blockButtonAccess = true;
					this.document.setEnabled(false, true);
					docAnnot.endAnnotation();
					this.setDocMagnifierNoPrefs(false);
					boolean buttonSavesToUrl = this.getSaveURL() != null && fromButton && this.saveButtonUsesURL;
					boolean autoSaveToUrl = this.getSaveURL() != null && !fromButton;
					// With no page selection, TIFF is chosen only when no type was passed and the
					// configured save extension is a TIFF extension.
					if (this.saveNumSelected == 0)
					{
						if (jiUtil.isEmpty(fileType))
						{
							String extension = this.getStr(jiDocumentConfig.SAVE_EXTENSION);
							if (!jiUtil.isEmpty(extension) && jiMimeTypes.isTIFFExtension(extension))
							{
								fileType = "tiff";
							}
						}
					}
					else if (!this.isSet(jiDocumentConfig.SAVEPAGE_ALWAYS_OUTPUT_TIFF) && this.saveNumActual == 1)
					{
						int length = this.saveSelectedPages.length;
						if (!this.isMultipleFilesMode())
						{
							if (length == 1)
							{
								fileType = null;
							}
							else
							{
								fileType = "tiff";
							}
						}
						else
						{
							// find the first selected page
							int firstPage;
							// Finds the first selected page as a 1-based number, so the flag for
							// page n sits at index n - 1. For example, flags {false, true, false}
							// give firstPage 2.
							for (firstPage = 1; firstPage <= length && !this.saveSelectedPages[firstPage - 1]; firstPage++) {}
							if (((jiImageHeader) this.getImageHeader(firstPage, true)).isSinglePageFile())
							{
								fileType = null;
							}
							else
							{
								fileType = "tiff";
							}
						}
					}
					else
					{
						fileType = "tiff";
					}
					if (target == null && (buttonSavesToUrl || autoSaveToUrl))
					{
						// The type parameter is joined with "?" when the save URL has no query yet
						// and with "&" otherwise. For example, "save" gives "save?type=IMAGE" and
						// "save?id=5" gives "save?id=5&type=IMAGE".
						if (this.getSaveURL().indexOf("?") == -1)
						{
							target = new StringBuilder().append(this.getSaveURL()).append("?").append("type=IMAGE")
									.toString();
						}
						else
						{
							target = new StringBuilder().append(this.getSaveURL()).append("&").append("type=IMAGE")
									.toString();
						}
						// Annotations go to the same save URL, tagged type=ANNOTATION under the
						// same "?" or "&" rule.
						if (this.getSaveURL().indexOf("?") == -1)
						{
							annotUrl = new StringBuilder().append(this.getSaveURL()).append("?").append("type=ANNOTATION")
									.toString();
						}
						else
						{
							annotUrl = new StringBuilder().append(this.getSaveURL()).append("&").append("type=ANNOTATION")
									.toString();
						}
						savingToUrl = true;
					}
					else
					{
						if (!this.document.isSaveable())
						{
							return false;
						}
						if (this.document.getCurrentDoc() != null)
						{
							SaveFile saveFile = this.getSaveFilename(target, fileType, fromButton);
							target = saveFile.filename;
							if (saveFile.overrideType != null)
							{
								fileType = saveFile.overrideType;
							}
						}
					}
					try
					{
						if (target != null)
						{
							String limitedName = jiUtil.limitFilenameLength(target, this.parentId);
							boolean reportDropped = true;
							boolean[] pagesSaved;
							try
							{
								pagesSaved = this.document.saveDocument(limitedName, fileType, this.saveNumSelected, this.saveSelectedPages, this,
										savingToUrl, reportDropped, this.burning, autoSaveToUrl, false, this.justSavingAnnots,
										jiConfig.isSet(jiConfig.SAVE_IMAGES_TO_SERVER, this.parentId), null);
							}
							finally
							{
								// justSavingAnnots applies to one save only and is cleared even if
								// saveDocument throws.
								this.justSavingAnnots = false;
							}
							// Counts as saved whenever saveDocument returned a page array.
							saved = pagesSaved != null;
							this.setProgressPercent(new jiStatusEvent(this, 4, "0"));
							if (autoSaveToUrl)
							{
								this.setAnnotationsChanged(false);
								this.enableAnnotationButtons();
							}
							// Outside writing modes 0 and 8, wang annotations on pages that were
							// written are marked with status 0. pagesSaved is 0-based, while
							// annotation page numbers are 1-based.
							if (jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) != 0
									&& jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) != 8)
							{
								jiAnnotations annots = (jiAnnotations) this.getAnnotations();
								if (annots != null)
								{
									annots.removeDeletedWangAnnotations();
									// mark the wang annotations on the saved pages as saved
									jiKeyEnumeration keys = annots.getKeys();
									while (keys.hasMoreElements())
									{
										jiAnnotationItem annot = (jiAnnotationItem) annots.getAnnotation(keys.nextElement());
										for (int pageIndex = 0; pageIndex < pagesSaved.length; pageIndex++)
										{
											if (pagesSaved[pageIndex] && pageIndex + 1 == annot.getPageNumber(-1)
													&& jiAnnotationParser.isValidWangAnnotationType(annot.getType()))
											{
												annot.setStatus(0);
												break;
											}
										}
									}
								}
							}
							boolean isCurrentPage = false;
							String compareName = jiUtil.strReplace(jiUtil.strReplace(limitedName.toLowerCase(), "/", "@"), "\\", "@");
							if (this.document != null && this.document.getCurrentPageObject() != null)
							{
								isCurrentPage = jiUtil.stringsMatch(this.document.getCurrentPageObject().toString().toLowerCase(),
										compareName);
							}
							// A file save to something other than the open page counts every
							// annotation. Otherwise only those whose status isn't 0 count as not
							// yet saved.
							boolean includeAll = !savingToUrl && !isCurrentPage;
							if (this.isAnnotateOK() && !this.isFileNET() && !autoSaveToUrl
									&& !this.isSet(jiDocumentConfig.SAVE_DOC_WITHOUT_ANNOTATIONS))
							{
								// Annotations are written from a copy whose attachment id is
								// cleared, so the live set keeps its own id.
								jiAnnotations copy = (jiAnnotations) this.getAnnotations().getCopy(this, null);
								copy.setAttachmentId(null);
								if (copy != null && this.getNonWangAnnotationsCount(copy, pagesSaved, !savingToUrl, includeAll) > 0
										&& jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) != 8)
								{
									// The dropped-annotation warning is shown only for file saves,
									// not URL saves.
									if (reportDropped && !savingToUrl)
									{
										this.showDroppedAnnotsError(pagesSaved, true);
									}
									try
									{
										this.savingAnnots = true;
										if (savingToUrl)
										{
											URL url = new URL(annotUrl);
											String urlType = null;
											// Save URL type 2 posts as "servlet" and 1 as "post".
											// Any other value passes null.
											if (this.getSaveURLType() == 2)
											{
												urlType = "servlet";
											}
											else if (this.getSaveURLType() == 1)
											{
												urlType = "post";
											}
											this.updateServerAnnotations(copy, true, url, urlType, this.postPrefix, true, pagesSaved,
													false);
										}
										else
										{
											this.saveAnnotationsInFile(copy, this.getAnnotFilename(limitedName), pagesSaved, false, true);
										}
										this.savingAnnots = false;
									}
									catch (Exception e)
									{
										e.printStackTrace();
										if (this.burning)
										{
											throw e;
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(this.parentId, e);
						// Errors are logged and the method returns false, except while burning,
						// where they propagate to the caller.
						if (this.burning)
						{
							throw e;
						}
					}
				}
				catch (Exception e)
				{
					if (this.burning)
					{
						throw e;
					}
				}
				finally
				{
					this.blockButtonAccess = false;
					this.document.setEnabled(true);
					this.enableAnnotationButtons(true);
				}
			}
			return saved;
		}
		finally
		{
			// savingDocument stays true for the whole call, including the blocked case.
			this.savingDocument = false;
		}
	}

	/**
	  * counts the annotations on the saved pages that are not stored as wang annotations
	  */
	private int getNonWangAnnotationsCount(jiAnnotations annots, boolean[] pagesSaved, boolean local, boolean includeAll)
	{
		int count = 0;
		try
		{
			// Returns 0 for null or empty pagesSaved, and also when an exception is thrown while
			// counting.
			if (annots != null && pagesSaved != null && pagesSaved.length > 0)
			{
				jiKeyEnumeration keys = annots.getKeys();
				for (int index = 0; index < annots.getCount(); index++)
				{
					jiAnnotationItem annot = (jiAnnotationItem) annots.getAnnotation(keys.nextElement());
					// Non-wang types count, and all types count in writing modes 0 and 8. Without
					// includeAll, only annotations with a status other than 0 count.
					if ((!jiAnnotationParser.isValidWangAnnotationType(annot.getType())
							|| jiUtil.getAnnotationWritingMode(local, this.parentId) == 0
							|| jiUtil.getAnnotationWritingMode(local, this.parentId) == 8) && (includeAll || annot.getStatus() != 0))
					{
						boolean onSavedPage = false;
						if (pagesSaved != null)
						{
							for (int pageIndex = 0; pageIndex < pagesSaved.length; pageIndex++)
							{
								// pageIndex is 0-based, so a match means the annotation is on page
								// pageIndex + 1.
								if (pagesSaved[pageIndex] && pageIndex + 1 == annot.getPageNumber(pageIndex))
								{
									onSavedPage = true;
								}
							}
						}
						else
						{
							onSavedPage = true;
						}
						if (onSavedPage)
						{
							count++;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}

 } // end class jiDocument
