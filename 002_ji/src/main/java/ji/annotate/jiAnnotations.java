/*
 * Manages a document's annotation items, kept in the inherited annotationList and
 * deletedAnnotationList and keyed by the string form of each item's id. It answers per-page
 * questions such as counts, change status, blankouts, colour and printable items. Several methods
 * rebuild the list as a whole: merging an incoming set by item status, copying all-page items onto
 * each page, dropping items beyond the last page, and scaling out-of-bounds coordinates. A loading
 * flag and a failure flag follow annotation loading, and an optional boolean array records which
 * pages have had their annotations loaded. Bulk changes end with clearCompoundList, which empties
 * the compound list and marks the z-order as needing an update.
 */
package ji.annotate;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import ji.awt.VectorImpl;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiVector;
import ji.document.jiDocument;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.util.ScaledValues;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiAnnotations
	extends jiAbstractAnnotations
{
	boolean substutionsDone=false;
	/**
	 * When true, pagesLoaded holds per-page flags and isPageLoaded reads them; when false, every
	 * page counts as loaded.
	 */
	boolean pageTracker=false;
	/**
	 * Indexed directly by page number, so it holds one more entry than the page count and pages
	 * 1..n map to indexes 1..n; null while tracking is off.
	 */
	boolean []pagesLoaded=null;
	/**
	 * Page count last given to setPageTracker; when the array grows in setPageLoaded, and when
	 * getCopy copies flags, only indexes up to this count keep their flags.
	 */
	int pageTrackerNumPages=0;
	/**
	 * Set through setLoadingAnnotations, copied by getCopy, and forced to true for the length of a
	 * bulk addAnnotations call.
	 */
	boolean stillLoading=false;
	/**
	 * Counter shared by all instances; each constructor takes its current value and then
	 * increments it, so instances get 0, 1, 2 in creation order.
	 */
	static long uniqueId=0;
	/**
	 * Used only to tell instances apart in toString.
	 */
	private long myUniqueId;

	/**
	 * Set by finishAddingAnnotationsError and cleared whenever setLoadingAnnotations is called.
	 */
	private boolean annotationLoadFailed = false;

	//##########################################
	public jiAnnotations(String in_parentId)
	//##########################################
	{
		super(in_parentId);
		myUniqueId=uniqueId++;
	}

	//##################################################
	@Override
	public final boolean setLoadingAnnotations(boolean in_ll)
	//##################################################
	{
		// Returns the previous state so the caller can restore it, and starting or ending a load
		// also clears any earlier failure.
		boolean oldvalue = stillLoading;
		annotationLoadFailed = false;
		stillLoading = in_ll;
		return oldvalue;
	}

	//############################################
	@Override
	public boolean isLoadingAnnotationsFailed()
	//############################################
	{
		return annotationLoadFailed;
	}

	//###########################################################
	@Override
    public void finishAddingAnnotationsError(String in_errorId)
    //###########################################################
	{
		// Records only that loading failed; the error id is not kept and the loading flag is left
		// unchanged.
		annotationLoadFailed = true;;
	}

	//##################################################
	@Override
	public final boolean isLoadingAnnotations()
	//##################################################
	{
		return stillLoading;
	}

	//#######################################################
    public final boolean isPageRotationItemUpdated(jiAnnotationParseHelper in_aph)
    //#######################################################
    {
        jiAnnotationItem item;
        // Scans current items only, not the deleted list, and returns at the first item whose page
        // rotation has changed.
        for (jiKeyEnumeration oe=annotationList.keys(); oe.hasMoreElements();)
        {
            item = (jiAnnotationItem)annotationList.get(oe.nextElement());
            if(item.hasPageRotationChanged())
            {
                return true;
            }
        }
        return false;
    }

	//#######################################################
    public boolean isItemsUpdatedOnPage(jiAnnotationParseHelper in_aph, int in_page)
    //#######################################################
    {
        // Page -1 checks every page; see someItemsChangedOnPage for the deleted-item rule.
        return someItemsChangedOnPage(in_aph,in_page);
    }

	//#######################################################
	public final void setPageTracker(boolean ipt, int in_pages)
	//#######################################################
	{
		// Turning tracking on keeps any existing array, so flags survive repeated calls even if
		// in_pages differs; turning it off drops the array.
		pageTracker=ipt;
		pageTrackerNumPages=in_pages;
		if(pageTracker)
		{
			if(pagesLoaded==null)
			{
				// One extra slot so page in_pages is a valid index.
				pagesLoaded=new boolean[in_pages+1];
			}
		}
		else
		{
			pagesLoaded=null;
		}
	}

	//######################################################
	public final boolean isPageTracker(int ii)
	//######################################################
	{
		return pageTracker;
	}

	//######################################################
	public final void setPageLoaded(int in_pagenum, boolean in_loaded)
	//######################################################
	{
		// Does nothing while tracking is off.
		if(pageTracker)
		{
			try
			{
				if(pagesLoaded==null)
				{
					// The array is rebuilt from the inherited numPages; if in_pagenum is larger
					// than that, the store below throws and the catch logs it.
					pagesLoaded=new boolean[numPages+1];
				}
				else if(in_pagenum+1>pagesLoaded.length)
				{
					boolean []tempBool=null;
					tempBool = new boolean[in_pagenum+1];
					for(int ii=0; ii<pagesLoaded.length; ++ii)
					{
						// only copy flags within the tracked page count
						if(ii<=pageTrackerNumPages)
						{
							tempBool[ii]=pagesLoaded[ii];
						}
					}
					pagesLoaded=tempBool;
				}

				pagesLoaded[in_pagenum]=in_loaded;
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
			}
		}
	}

	//######################################################
	public final boolean isPageLoaded(int in_pagenum)
	//######################################################
	{
		if(pageTracker)
		{
			// Pages past the end of the array count as not loaded rather than throwing.
			if(in_pagenum<pagesLoaded.length)
			{
				return pagesLoaded[in_pagenum];
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}

	}

	//#######################################################
	public final void releasePrintingResources(boolean in_includeTemplates)
	//#######################################################
	{
		try
		{
			jiKeyEnumeration oe=annotationList.keys();
			jiAnnotationItem item;
			while(oe.hasMoreElements())
			{
				item=(jiAnnotationItem)annotationList.get(oe.nextElement());
				// Templates are skipped unless in_includeTemplates is set. Any exception ends the
				// walk early and is logged.
				if(item.isTemplate()&&!in_includeTemplates)
				{
				}
				else
				{
					item.releasePrintingResources();
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId,e);
		}
	}

	//#######################################################
	public boolean isSomeThunbnail(int in_pagenum)
	//#######################################################
	{
		boolean retValue = false;
		try
		{
			jiKeyEnumeration oe=annotationList.keys();
			jiAnnotationItem item;
			while(oe.hasMoreElements())
			{
				item=(jiAnnotationItem)annotationList.get(oe.nextElement());
				// Stops at the first thumbnail item for which getPageNumber, given the requested
				// page, returns that page.
				if(item.isThumbnail()&&item.getPageNumber(in_pagenum)==in_pagenum)
				{
					retValue=true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId,e);
		}
		return retValue;
	}

	//######################################################
	private boolean someItemsChangedOnPage(jiAnnotationParseHelper hh, int in_int)
	//######################################################
	{
		// Passing -1 for in_int checks every page. A current item counts only if needsSavingStatus
		// says it does.
		boolean retFlag=false;
		try
		{
	    	jiKeyEnumeration oe;
	    	jiAnnotationItem item;
			oe=annotationList.keys();
			while(oe.hasMoreElements())
			{
				item=(jiAnnotationItem)annotationList.get(oe.nextElement());

				if(in_int==-1||item.getPageNumber(-1)==in_int)
				{
					if(item.needsSavingStatus(hh))
					{
						retFlag=true;
						break;
					}
				}
			}
			// The deleted list is scanned only when no current item matched. Any deleted item on
			// the page counts as a change with no further check.
			if(!retFlag && deletedAnnotationList!=null && deletedAnnotationList.size()>0)
			{
				oe=deletedAnnotationList.keys();
				while(oe.hasMoreElements())
				{
					item=(jiAnnotationItem)deletedAnnotationList.get(oe.nextElement());
					if(in_int==-1||item.getPageNumber(-1)==in_int)
					{
						retFlag=true;
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}

		return retFlag;
	}

	//##############################################
	public final boolean hasOutOfBoundsAnnotations()
	//##############################################
	{
		boolean retVal=false;
		// Null entries are skipped, and the scan runs over the whole list even after a match.
		jiKeyEnumeration sdproj=annotationList.keys();
		jiAnnotationItem annot;
		while(sdproj.hasMoreElements())
		{
			annot=(jiAnnotationItem)annotationList.get(sdproj.nextElement());
			if (annot!=null&&annot.isOutOfBoundsAnnotation())
			{
				retVal=true;
			}

		}
		return retVal;
	}

	//########################################
	public final boolean checkOutOfBoundsCoordinates(jiAnnotationParseHelper in_ap)
	//########################################
	{
		// Runs in three passes over items by list position: find each item's divisor, spread
		// divisors among items sharing a modified date, then divide coordinates.
		boolean retFlag=false;
		int ii;
		jiAnnotationItem item;
		int []oob; // out of bounds
		int coodDivisor=1;
		int size = this.annotationList.size();
		// One divisor per list position; 1 means the item is left as it is.
		oob = new int[size];

		// get out-of bounds info and divisors so we can adjust numbers accordingly
		for(int i = 0; i<size; i++)
		{
			item=(jiAnnotationItem)this.annotationList.elementAt(i);
			if (item.isDrawableType())
			{
			    // Only drawable items get a real divisor, worked out against the image header of
			    // the item's own page.
			    oob[i]=item.getAnnotationOutOfBoundsDivisor(in_ap.getImageHeader(item.getPageNumber(0),null),in_ap.getParentId(),in_ap,true, false);
			}
			else
			{
			    oob[i]=1;
			}
		}

		// drawable items with the same modified date get the same divisor,
		// so they keep their position relative to each other
		for (coodDivisor=4; coodDivisor>1; coodDivisor/=2)
		{
			for(ii = 0; ii<oob.length; ++ii)
			{
				if (oob[ii]==coodDivisor)
				{
					item=(jiAnnotationItem)this.annotationList.elementAt(ii);
					if(item.isDrawableType())
					{
						for (int jj = 0; jj<oob.length; ++jj)
						{
							if(jj!=ii &&oob[jj]<coodDivisor)
							{
								jiAnnotationItem item2 = (jiAnnotationItem)this.annotationList.elementAt(jj);
								if(item2.isDrawableType())
								{
									if(item.getModifiedDate().equals(item2.getModifiedDate()))
									{
										oob[jj] = coodDivisor;
									}
								}
							}
						}
					}
				}
			}
		}


		// adjust for out of bounds movement
		for(ii = 0; ii<oob.length; ++ii)
		{
						
			// Any divisor above 1 rescales the item, marks it changed and makes the method return
			// true.
			if (oob[ii]>1)
			{

				// get annotation info
				item=(jiAnnotationItem)this.annotationList.elementAt(ii);

				item.divideAnnotationCoordinatesByDivisor(
					oob[ii],
					in_ap.getImageHeader(item.getPageNumber(0),null),
					in_ap.getStatusListener(),
					in_ap,
					this.parentId);

				item.setStatus(jiAnnotationItem.STATUS_CHANGED);
				retFlag = true;
			}			
		}

		return retFlag;
	}

	//#######################################
	@Override
	public String toString()
	//#######################################
	{
		// A null list gives the EMPTY text; otherwise the output is a header with myUniqueId,
		// followed by one line for each item in key order.
		if (annotationList!=null)
		{
			String sss="jiAnnotations("+myUniqueId+") - \n";
			jiKeyEnumeration sdproj=annotationList.keys();
			while(sdproj.hasMoreElements())
			{
				sss+=annotationList.get(sdproj.nextElement())+"\n";
			}
			return sss;
		}
		return("jiAnnotations[EMPTY]");
	}

	//#####################################################################
	public final void setNumPages(
		int 				  in_pages,
		jiStatusListener      in_pl,
		boolean includeAddBlanksAnnotation,
		boolean limitPages )
		//#####################################################################
 	{
		// No work at all when the page count is unchanged.
		if (this.numPages!=in_pages)
		{
			this.numPages=in_pages;

			// Trimming runs only when the isFileNET check on parentId fails and both flags are
			// set; trimToMaxPage then drops items on pages above in_pages.
			if(!jiUtil.isFileNET(parentId))
			{
				if(includeAddBlanksAnnotation && limitPages)
				{
					trimToMaxPage(in_pages, in_pl);
				}
			}

			// grow the loaded-page flags if need be; the array holds one entry more than numPages
			if(pagesLoaded!=null && in_pages+1>pagesLoaded.length)
			{
				// The flag array only grows here, never shrinks. Unlike setPageLoaded, all old
				// flags are copied. Example: going from 5 to 8 pages turns length 6 into length 9.
				boolean []tempBool=null;
				tempBool = new boolean[in_pages+1];
				for(int ii=0; ii<pagesLoaded.length; ++ii)
				{
					tempBool[ii]=pagesLoaded[ii];
				}
				pagesLoaded=tempBool;
			}
		}
	}

	//################################################
	public final int getCount(int in_page)
	//################################################
	{

		int size=annotationList.size();
		int ii=0, retint=0;
		jiAnnotationItem thisannot;
		if (size>0)
		{
			for(ii = 0; ii<size; ++ii)
			{
				thisannot=(jiAnnotationItem)annotationList.elementAt(ii);
				// An item counts when getPageNumber, given the requested page, returns that page;
				// getAnnotations, hasBlankout and checkPagesSizes use the same test.
				if (thisannot.getPageNumber(in_page)==in_page)
				{
					++retint;
				}
			}
		}
		return retint;
	}

	//#####################################################
	public final String getPageKey(int _page)
	//#####################################################
	{
		// Builds a signature of a page's annotations: the number of matching items, a colon, and
		// the hashCode of all their toString texts joined in list order. Two items give a key of
		// the form "2:" plus that hash. Any change to an item's text or to the order changes the
		// key.
		int size=annotationList.size();
		if (size>0)
		{
			int    count =0;
			StringBuilder    cookedKey = new StringBuilder();
			for(int ii = 0; ii<size; ++ii)
			{
				jiAnnotationItem thisannot=(jiAnnotationItem)annotationList.elementAt(ii);
				if (thisannot.getPageNumber(_page)==_page)
				{
					cookedKey.append(thisannot.toString());
					count++;
				}
			}
			if(count>0)
			{
				return 	""+count+":"+cookedKey.toString().hashCode();
			}
		}
		// Returned both for an empty list and for a page with no items.
		return "0";
	}

	//#################################################
	public final boolean isBlackAndWhiteMono(int _pageNum)
	//#################################################
	{
		// Starts true, so a page with no drawable items counts as mono. The loop stops at the
		// first drawable colour item.
		boolean retBool=true;
		jiAnnotationItem thisannot;
		int size=annotationList.size();
		int ii=0;

		if (size>0)
		{
			for(ii = 0; ii<size; ++ii)
			{
				thisannot=(jiAnnotationItem)annotationList.elementAt(ii);
				if (thisannot.getPageNumber(_pageNum)==_pageNum&&thisannot.isDrawableType())
				{
					retBool=!thisannot.isColor();
					if (!retBool)
					{
						break;
					}
				}
			}
		}
		return retBool;
	}

	//###########################################################################################
	public final jiAnnotationItem[] getAnnotations(
		int _pageNum,
		int _annotationType,
		boolean ReturnonlyForPrinting,
		boolean defaultPrintCheckVal,
		String printCheckKey,
		boolean textOnly,
		boolean includeColorKey
		)
	//###########################################################################################
	{
		// Two passes share the same filter: the first counts matches to size the array exactly,
		// and the second fills it. The two sets of conditions must stay identical, or the fill
		// overruns the array or leaves null slots.
		int size=annotationList.size();
		int ii=0, retint=0;
		jiAnnotationItem thisannot;

		if (size>0)
		{
			for(ii = 0; ii<size; ++ii)
			{
				thisannot=(jiAnnotationItem)annotationList.elementAt(ii);
				if (thisannot.getPageNumber(_pageNum)==_pageNum&&thisannot.getType()==_annotationType)
				{
					if (ReturnonlyForPrinting)
					{
						if (textOnly)
						{
							// In text-only print mode an item must be printable and not editable,
							// and includeColorKey must be false; so textOnly together with
							// includeColorKey always gives an empty array.
							if (thisannot.isCanPrint(printCheckKey, defaultPrintCheckVal)&&!thisannot.isCanEdit(printCheckKey, defaultPrintCheckVal)&&!includeColorKey)
							{
								retint++;
							}
						}
						else
						{
							if (thisannot.isCanPrint(printCheckKey, defaultPrintCheckVal))
							{
								retint++;
							}
						}
					}
					else
					{
						// When not filtering for printing, every item of the type on the page is
						// returned.
						retint++;
					}
				}
			}
		}

		jiAnnotationItem retanns[]=new jiAnnotationItem[retint];
		int aa=0;

		if (retint>0)
		{
			for(ii = 0; ii<size; ++ii)
			{
				thisannot=(jiAnnotationItem)annotationList.elementAt(ii);
				if (thisannot.getPageNumber(_pageNum)==_pageNum&&thisannot.getType()==_annotationType)
				{
					if (ReturnonlyForPrinting)
					{
						if (textOnly)
						{
							if (thisannot.isCanPrint(printCheckKey, defaultPrintCheckVal)&&!thisannot.isCanEdit(printCheckKey, defaultPrintCheckVal)&&!includeColorKey)
							{
								retanns[aa++]=thisannot;
							}
						}
						else
						{
							if (thisannot.isCanPrint(printCheckKey, defaultPrintCheckVal))
							{
								retanns[aa++]=thisannot;
							}
						}
					}
					else
					{
						retanns[aa++]=thisannot;
					}
				}
			}
		}
		return retanns;
	}

	//#######################################################################
    public final jiAnnotations getAnnotations(jiDocument in_pf, String in_pid)
	//#######################################################################
	{

		jiAnnotationItem item;
		// The new set shares this parentId but takes in_pid as its attachment id.
		jiAnnotations na=new jiAnnotations(parentId);
        na.setAttachmentId(in_pid);

		if (!annotationList.isEmpty())
		{
			int size=annotationList.size();
			for(int ii = 0; ii<size; ++ii)
			{
				item=(jiAnnotationItem)annotationList.elementAt(ii);
				try
				{
					// include items for this attachment and all templates
					if (item.isForAttachment(in_pid)||item.isTemplate())
					{
						na.addAnnotationInBulk(item.getCopy(in_pf));
					}
				}
				catch (Exception e)
				{
					jiLogManager.handleException(parentId,e);
				}
			}
		}

		return na;
	}

	//#######################################################################
	@Override
    public final ji.annotate.api.jiAnnotations getAnnotations(int pageno, jiAnnotationParseHelper in_hh)
	//#######################################################################
	{
		int size = this.annotationList.size();
		jiAnnotationItem item;
		// The new set takes its parentId from the helper. Matching items go to addAnnotation as
		// they are, without getCopy, and with checkStatus false.
		jiAnnotations na = new jiAnnotations(in_hh.getParentId());
		for(int ii = 0; ii<size; ++ii)
		{
			item=(jiAnnotationItem)this.annotationList.elementAt(ii);
			if (item.getPageNumber(pageno)==pageno)
			{
				try
				{
					na.addAnnotation(item, false, in_hh);
				}
				catch (Exception e)
				{
					jiLogManager.handleException(parentId,e);
				}
			}
		}

		return na;
	}

	//#######################################################################
	@Override
    public ji.annotate.api.jiAnnotations getDeletedAnnotations(jiAnnotationParseHelper in_hh)
	//#######################################################################
	{
		// Every deleted item is included, with no page filter; a failure on one item is logged and
		// skips it.
		int size = this.deletedAnnotationList.size();
		jiAnnotationItem item;
		jiAnnotations na = new jiAnnotations(in_hh.getParentId());
		for(int ii = 0; ii<size; ++ii)
		{
			item=(jiAnnotationItem)this.deletedAnnotationList.elementAt(ii);
			try
			{
				na.addAnnotation(item,false,in_hh);
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
		}

		return na;
	}

	//###############################################################
	public final boolean hasSomeAnnotations(int _page, boolean dontIncludeTemplate, boolean excludeTemporary)
	//###############################################################
	{
		int size=annotationList.size();
		if (size>0)
		{
			jiAnnotationItem item;
			int    pagenum, ii =0;
			for(ii = 0; ii<size; ++ii)
			{
				item=(jiAnnotationItem)annotationList.elementAt(ii);
				// Templates are skipped only when dontIncludeTemplate is set, and temporary items
				// only when excludeTemporary is set. Returns at the first match.
				if((!dontIncludeTemplate || !item.isTemplate()) && (!excludeTemporary || !item.isTemporaryAnnotation()))
				{
					pagenum=item.getPageNumber(_page);
					if(pagenum==_page)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	//#############################################################################################
	public final boolean hasBlankout( int _page)
	//#############################################################################################
	{
		int size=annotationList.size();
		if (size>0)
		{
			jiAnnotationItem item;
			int    ii =0;

			for(ii = 0; ii<size; ++ii)
			{
				item=(jiAnnotationItem)annotationList.elementAt(ii);
				if (item.getPageNumber(_page)==_page&&item.isBlankout())
				{
					return true;
				}
			}
		}
		return false;
	}

	//#######################################################
	@Override
	public final void addAnnotation(ji.annotate.api.jiAnnotationItem in_item, jiAnnotationParseHelper in_hh)
	//#######################################################
	{
		// The single-item form checks status by default.
		this.addAnnotation(in_item, true, in_hh);
	}

	//#######################################################
	@Override
    public final void addAnnotation(ji.annotate.api.jiAnnotationItem in_item, boolean checkStatus, jiAnnotationParseHelper in_hh)
	//#######################################################
	{
		super.addAnnotation(in_item, checkStatus, in_hh);
	}

	//##########################################
	public void mergeAnnotations(jiAnnotations in_incomingAnnotations, jiDocument in_pf)
	//##########################################
	{
		// A null incoming set leaves this set unchanged.
		if(in_incomingAnnotations == null)
		{
			return;
		}

		String id;
		jiAnnotationItem incomingItem, existingItem;

		// compound both lists
		this.clearCompoundList();
		// The incoming compound list is rebuilt so that getCompoundKeys enumerates its items; this
		// set's list is only cleared, which marks its z-order as needing an update.
		in_incomingAnnotations.clearCompoundList();
		in_incomingAnnotations.buildCompoundList();

		// now copy all changed annotations to current list
		for (jiKeyEnumeration keyEnum=in_incomingAnnotations.getCompoundKeys(); keyEnum.hasMoreElements();)
		{
			incomingItem = null;
			existingItem = null;

			id = keyEnum.nextElement();
			incomingItem = (jiAnnotationItem)in_incomingAnnotations.getCompoundAnnotation(id);
			// The incoming id is looked up in the current list under the same key.
			existingItem = (jiAnnotationItem)this.annotationList.get(id);

			// move annotation based on status
			switch(incomingItem.getStatus())
			{
				case jiAnnotationItem.STATUS_CHANGED:
				case jiAnnotationItem.STATUS_NEW:
					if(existingItem != null)
					{
						// remove current annotation
						this.annotationList.remove(id);
						existingItem = null;
					}

					// add incoming to current list uniquely identified by id
					this.annotationList.put("" + incomingItem.getId(), incomingItem);
					break;

				case jiAnnotationItem.STATUS_DELETED:
					// Deleted page-rotation items replace the current entry instead of moving to
					// the deleted list.
					if(incomingItem.isPageRotationAnnotation())
					{
						if(existingItem != null)
						{
							// remove current annotation
							this.annotationList.remove(id);
							existingItem = null;
						}

						this.annotationList.put("" + incomingItem.getId(), incomingItem);
					}
					else
					{
						// Other deleted items leave the current list and are kept in the deleted
						// list under the same id.
						this.annotationList.remove(id);
						this.deletedAnnotationList.put(id, incomingItem);
						existingItem = null;
					}
					break;

				// otherwise, take over a changed Z order
				default:
					// Items with any other status replace the current entry only when their
					// z-order differs, and continue skips the page notice below.
					if(existingItem != null && incomingItem.getZOrder() != existingItem.getZOrder())
					{
						this.annotationList.remove(id);

						// add incoming to current list uniquely identified by id
						this.annotationList.put("" + incomingItem.getId(), incomingItem);
					}
					continue;
			}

			// if marking annotation as updated
			if(existingItem == null)
			{
				in_pf.rememberUpdatedAnnotationPage(incomingItem.getPageNumber(1));
			}

		}
	}

	//###################################################
	@Override
	protected boolean canAddDeleted(ji.annotate.api.jiAnnotationItem in_item)
	//###################################################
	{
		// Rejects temporary and page-rotation items; any other item may be kept as deleted.
		return ! ( ((jiAnnotationItem)in_item).isTemporaryAnnotation() || ((jiAnnotationItem)in_item).isPageRotationAnnotation() );
	}

	//#####################################
	public final void clearHistories()
	//#####################################
	{
		if(annotationList!=null)
		{
			int size=annotationList.size();
			jiAnnotationItem item;
			for(int ii = 0; ii<size; ++ii)
			{
				item=(jiAnnotationItem)annotationList.elementAt(ii);
				item.clearHistory();
			}

		}
	}

	//#####################################
	public final List<Integer> clearTemporaryAnnotations( int in_type, String in_parentId, int in_page )
	//#####################################
	{
		int size;
		List<Integer> modifedPageNumbers = null;
		int modifiedMax = 0;
		if(annotationList!=null)
		{
			// The result is null only when there is no list; otherwise it holds each affected page
			// once, in the order of the first removal there.
			modifedPageNumbers = new ArrayList(10);

			int mode = 1;
			// After each removal the scan restarts from index 0, because removeElementAt shifts
			// later items down. The loop ends after a full pass that removes nothing, which costs
			// one pass per removed item.
			while(mode > 0)
			{
				mode = 0;
				size=annotationList.size();
				int i;
				for(i = 0; i<size; ++i)
				{
					jiAnnotationItem item=(jiAnnotationItem)annotationList.elementAt(i);
					// An item matches only if it is temporary for in_type and its temporary parent
					// id equals in_parentId.
					if(item!=null && item.isTemporaryAnnotation(in_type) && in_parentId.equals(item.getTemporaryParentId()))
					{
						int pageNoToClear = item.getPageNumber(0);

						// Page -1 clears matching items on every page.
						if(in_page==-1||pageNoToClear==in_page)
						{
							// A page is recorded once, the first time an item on it is removed.
							if(!modifedPageNumbers.contains(pageNoToClear))
							{
								modifedPageNumbers.add(pageNoToClear);
								modifiedMax = pageNoToClear;
							}
							annotationList.removeElementAt(i);
							// Resources are released only after the item has left the list.
							item.releaseResources();
							mode = 1;
							break;
						}

					}
				}
			}
		}
		return modifedPageNumbers;
	}

	//#######################################################
	public final jiKeyEnumeration getDeletedKeys()
	//#######################################################
	{
		// Keys are the same id strings used by the current list, so getDeletedAnnotation(String)
		// accepts them.
		return deletedAnnotationList.keys();
	}

	//#######################################################
	public final jiAnnotationItem getDeletedAnnotation(String in_key)
	//#######################################################
	{
		return (jiAnnotationItem)deletedAnnotationList.get(in_key);
	}


	//#############################################################
	public final jiAnnotationItem getAnnotation(jiAnnotationItem item)
	//#############################################################
	{
		// Looks up by the string form of the item's id, the key that merge, remove and the list
		// rebuilds use.
		return (jiAnnotationItem) annotationList.get("" + item.getId());
	}

	//#############################################################
	public final jiAnnotationItem getDeletedAnnotation(jiAnnotationItem item)
	//#############################################################
	{
		return (jiAnnotationItem) deletedAnnotationList.get("" + item.getId());
	}

	//#############################################################
	@Override
	public final void clearCompoundList()
	//###################################################
	{
		try
		{
			// A missing compound list is tolerated, and the z-order is flagged for an update
			// either way.
			if(compoundAnnotationList!=null)
			{
				compoundAnnotationList.clear();
			}
			zOrderNeedsUpdating=true;
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}

	//#############################################################
    public final void addAnnotations(ji.annotate.api.jiAnnotations in_al, jiAnnotationParseHelper in_hh) throws Exception
	//#############################################################
	{
		// Page 0 means no page filter, because the full form adds every item when in_pid is 0 or
		// below.
		addAnnotations(in_al, 0, in_hh);
	}

	//#############################################################
    public final void addAnnotations(ji.annotate.api.jiAnnotations in_al, int in_pageNumber, jiAnnotationParseHelper in_hh) throws Exception
	//#############################################################
	{
		// Z-order checking is on unless asked otherwise.
		addAnnotations(in_al, in_pageNumber, true, in_hh);
	}

	//#############################################################
    public final void addAnnotations(ji.annotate.api.jiAnnotations in_al, int in_pid, boolean in_checkZOrder, jiAnnotationParseHelper in_hh) throws Exception
	//#############################################################
	{
		addAnnotations(in_al, in_pid, in_checkZOrder, in_hh, false);
	}

	//#############################################################
    public final void addAnnotations(ji.annotate.api.jiAnnotations in_al, int in_pid, boolean in_checkZOrder, jiAnnotationParseHelper in_hh, boolean in_needSave) throws Exception
	//#############################################################
	{
		// Loading is forced on during the bulk add and restored in the finally block, even after
		// an exception, so a nested call keeps the outer state.
		boolean origValue=this.stillLoading;
		try
		{
			this.stillLoading = true;
			if(in_al!=null)
			{
				int size=in_al.size();
				jiAnnotationItem item;
				for(int i = 0; i<size; ++i)
				{
					item=(jiAnnotationItem)in_al.getAnnotationAt(i);
					// With no page filter every entry is passed on, including null ones.
					if (in_pid<=0)
					{
						this.addAnnotation(item, false, in_hh);
					}
					else
					{
						if (item!=null&&item.getPageNumber(in_pid)==in_pid)
						{
							this.addAnnotation(item, false, in_hh);
						}
					}
					// When in_needSave is set, each item in the source is marked unchanged,
					// including items the page filter skipped.
					if (in_needSave)
					{
						item.setStatus(jiAnnotationItem.STATUS_NO_CHANGE);
					}
				}

				if(in_checkZOrder)
				{
					this.checkZOrders();
				}
				
				// Runs after every non-null bulk add, so the next compound use rebuilds it.
				this.clearCompoundList();
			}
		}
		finally
		{
			this.stillLoading=origValue;
		}
	}

	//###############################################################
	public final void setTemplate(boolean ipf) throws Exception
	//###############################################################
	{
		if(annotationList!=null)
		{
			int size=annotationList.size();
			jiAnnotationItem item;
			for(int ii = 0; ii<size; ++ii)
			{
				item=(jiAnnotationItem)annotationList.elementAt(ii);
				item.setTemplate(ipf);
			}

			// Template status changes what the compound list holds, so it is cleared.
			this.clearCompoundList();
		}
	}

	//###############################################################
	public final void setSaving(boolean in_b) throws Exception
	//###############################################################
	{
		if(annotationList!=null)
		{
			int size=annotationList.size();
			jiAnnotationItem item;
			for(int ii = 0; ii<size; ++ii)
			{
				item=(jiAnnotationItem)annotationList.elementAt(ii);
				item.setSaving(in_b);
			}
		}
	}


	//###############################################################
	private void showList(String _title)
	//###############################################################
	{
		try
		{
			jiLogManager.logText(parentId,"--- "+_title);
			jiKeyEnumeration oe=annotationList.keys();
			jiAnnotationItem item;
			// Items are keyed by z-order, so items that share one overwrite each other and only
			// the last one read is logged.
			SortedMap ordMap = new TreeMap();
			int zo = 0, zm=0;

			while(oe.hasMoreElements())
			{
				item=(jiAnnotationItem)annotationList.get(oe.nextElement());
				zm = Math.max(zm,item.getZOrder());
				ordMap.put(item.getZOrder(),item);
			}

			// Walks z-orders from 0 to the highest found; negative z-orders are never logged.
			for( ; zo <= zm; ++zo )
            {
            	try
            	{
            	    item = (jiAnnotationItem)ordMap.get(zo);
            	    if(item != null)
        	    	{
						jiLogManager.logText(parentId, item.getZOrder()+": " +item);
            	    }
            	}
            	catch(Exception iex)
        		{
        			jiLogManager.handleException(parentId,iex);
        		}
            }

		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}

	//#######################################################
	public final boolean isPageSizeChanged(int in_pageNum)
	//#######################################################
	{
        // The page argument is not used for filtering: every item is checked, and each flag is
        // cleared as it is read, so a change is reported only once.
        boolean retFlag=false;
	    int size=annotationList.size();
		if (size>0)
		{
	        int ii=0;
	        jiAnnotationItem item;
	        for(ii = 0; ii<size; ++ii)
	        {
	            item=(jiAnnotationItem)annotationList.elementAt(ii);
	            if(item.isPageSizeChanged())
	            {
	                item.setPageSizeChanged(false);
	                retFlag=true;
	           	}
	        }
	    }
        return retFlag;
	}

	//#######################################################
	public final void clearPageSizeChanged(int in_pageNum)
	//#######################################################
	{
	    int size=annotationList.size();
		if (size>0)
		{
	        int ii=0;
	        jiAnnotationItem item;
	        for(ii = 0; ii<size; ++ii)
	        {
	            item=(jiAnnotationItem)annotationList.elementAt(ii);
	            // Clears the flag on every item, whatever page it is on.
	            item.setPageSizeChanged(false);
	        }
	    }
	}

	//######################################################################################
	public final boolean checkPagesSizes(int in_pageNum, jiImageHeader in_ih, jiDocument in_pf, boolean pageSizeChanged)
	//#####################################################################################
	{
		boolean didChange=false;

		try
		{
			int size=this.annotationList.size(), ii = 0;
			if (size>0)
			{
				jiAnnotationItem item;
				for(ii = 0; ii<size; ++ii)
				{
					item=(jiAnnotationItem)this.annotationList.elementAt(ii);
					if (item.getPageNumber(in_pageNum)==in_pageNum)
					{
						boolean updateSize = false;
						// A missing stored size, or one that differs from the header's size,
						// triggers an update.
						Dimension oldsize = item.getPageSize();
						if(oldsize == null)
						{
							// no page size recorded yet, so update it
							updateSize = true;
						}
						// if current page size is differerent from old one
						else if(!this.getPageSize(in_ih).equals(oldsize))
						{
							updateSize = true;
						}

						if(updateSize)
						{
							didChange = true;
							double hhx = -1, hhy = -1;
							// A positive preferred resolution is used for both axes; otherwise the
							// header's own x and y resolutions are used.
							if ( in_ih.preferredResolution > 0 )
							{
								hhx=in_ih.preferredResolution;
								hhy=in_ih.preferredResolution;
							}
							else
							{
								hhx=in_ih.getXResolution();
								hhy=in_ih.getYResolution();
							}

							jiImageHeaderInterface.ImageType in_it 	=	in_ih.getImageType();
							// The new size comes from getPageSize, so items store the scaled size
							// when a preferred resolution is set.
							item.setPageSize(this.getPageSize(in_ih), hhx, hhy, in_it, pageSizeChanged, in_pf.isSeparateThumbnails());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an exception, the result still reflects items updated before it.
			jiLogManager.handleException(parentId,e);
		}

		return didChange;
	}

	//######################################################
	protected Dimension getPageSize(jiImageHeader in_ih)
	//######################################################
	{
		// Without a preferred resolution, the header's width and height are used as they are.
		int w = in_ih.getWidth();
		int h = in_ih.getHeight();

		if(in_ih.preferredResolution > 0)
		{
			// Width and height are scaled from their own original resolutions to the preferred
			// resolution.
			w = ScaledValues.getScaledValue(in_ih.getOriginalWidth(), in_ih.xOrigResolution, in_ih.preferredResolution);
			h = ScaledValues.getScaledValue(in_ih.getOriginalHeight(), in_ih.yOrigResolution, in_ih.preferredResolution);
		}

		return new Dimension(w, h);
	}

	//######################################################
	public final void checkAllPages(jiAnnotationParseHelper in_hh, jiImageHeaderInterface.ImageType pdf1)
	//######################################################
	{
		// Does nothing when the page count is zero.
		if(this.numPages>0)
		{
			try
			{
				jiAnnotationItem item;
				boolean dirty=false;
				jiAnnotationItem copy=null;
				jiVector newlist=new VectorImpl();
				String putkey = null;
				int size=this.annotationList.size(), ii = 0, jj = 0;
				if (size>0)
				{
					for(ii = 0; ii<size; ++ii)
					{
						item=(jiAnnotationItem)this.annotationList.elementAt(ii);
						// Items for which getPageNumber(-1) returns -1 are copied onto each page;
						// ANNOTINFO items are kept as one entry.
						if (item.getPageNumber(-1)==-1&&item.getType()!=jiAnnotationItem.ANNOTINFO)
						{
							dirty = true;

							// annotation is for all pages, so duplicate for each page.
							for(jj = 0; jj<this.numPages; ++jj)
							{
								int destpage = jj+1;
								copy = (jiAnnotationItem) item.getCopy(in_hh);
								// Each copy gets a fresh id, so the copies have distinct keys in
								// the new list.
								copy.generateNewId();
								// The copy's size is set to null with -1 resolutions;
								// checkPagesSizes updates any item whose stored size is null.
								copy.setPageSize(null,-1,-1,pdf1);
								copy.setPageNumber(destpage);

								// The page number is appended to the label. Example: label "Note"
								// on page 3 becomes "Note3", and an empty label becomes "3".
								putkey = copy.getLabel();
								if(jiUtil.isEmpty(putkey))
								{
									putkey="" + destpage;
								}
								else
								{
									putkey += "" + destpage;
								}
								copy.setLabel(putkey);
								putkey = "" + copy.getId();
								newlist.put(putkey, copy);
							}
							copy = null;
						}
						else
						{
							putkey = "" + item.getId();
							newlist.put(putkey, item);
						}
					}
				}

				// The list is swapped only when something was expanded; otherwise the existing
				// list stays in place.
				if (dirty)
				{
					this.removeAll();
					this.annotationList = newlist;
					this.checkZOrders();
				}
			}
			catch (Exception er)
			{
				// Errors here go to standard error instead of jiLogManager.
				er.printStackTrace();
			}
		}
	}

	//##################################################################
	public final void trimToMaxPage(int in_maxPage, jiStatusListener in_sl)
	//##################################################################
	{
		try
		{
			// A page count of 0 or below leaves the list unchanged.
			if ( in_maxPage> 0)
			{
				int size=this.annotationList.size();
				int currentMaxPage=0;
				jiAnnotationItem item;

				// see if we have pages above in_maxPage
				for(int ii = 0; ii<size; ++ii)
				{
					item=(jiAnnotationItem)this.annotationList.elementAt(ii);
					// The highest page is taken from getPageNumber(0) over all items.
					currentMaxPage=Math.max(currentMaxPage, item.getPageNumber(0));
				}

				// annotations occur beyond the number of pages, so remove them
				if(currentMaxPage>in_maxPage)
				{
					String putkey = null;
					// Items below newmax are kept. Example: with in_maxPage 5, an item on page 5
					// stays and an item on page 7 is dropped.
					int newmax = in_maxPage+1;
					jiVector newlist=new VectorImpl();
					for(int ii = 0; ii<size; ++ii)
					{
						item=(jiAnnotationItem)this.annotationList.elementAt(ii);

						// only put items on page less than new max
						if(item.getPageNumber(0) < newmax)
						{
							putkey = "" + item.getId();
							newlist.put(putkey,item);
						}
					}

					// The old list is emptied through removeAll before the filtered list replaces
					// it, and the compound list is then cleared.
					this.removeAll();
					this.annotationList=newlist;
					this.clearCompoundList();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}

	//#################################################
	public final List<jiAnnotationItem> resetPreEditZOrder( int page_num )
	//#################################################
	{
		jiKeyEnumeration oe2= getKeys();
		List<jiAnnotationItem> annList2 = new ArrayList();
		jiAnnotationItem tempGlobalAnnotation;
		int count = getCount(page_num);
		int i =0;

		while(oe2.hasMoreElements())
		{
			tempGlobalAnnotation=(jiAnnotationItem)getAnnotation(oe2.nextElement());
			if (tempGlobalAnnotation.getPageNumber(page_num)==page_num)
			{
				int newz = tempGlobalAnnotation.getPreEditZOrder();
				// Integer.MIN_VALUE marks an item with no stored pre-edit z-order; only items
				// whose stored value differs from the current one are restored and returned.
				if(newz!=Integer.MIN_VALUE && newz != tempGlobalAnnotation.getZOrder())
				{
					tempGlobalAnnotation.setZOrder(newz);
					insertZOrdered(tempGlobalAnnotation, annList2);
				}
				// The stored value is reset for every item on the page, including those left
				// unchanged.
				tempGlobalAnnotation.resetPreEditZOrder();
			}
		}

		return annList2;
	}

	//#################################################
	private final void insertZOrdered(jiAnnotationItem in_item, List<jiAnnotationItem> in_list)
	//#################################################
	{
		// Keeps the list in descending z-order. The scan walks back from the end and inserts after
		// the first item with a higher z-order, so inserting 4 into [5,3] gives [5,4,3]. An item
		// equal to existing ones goes before them: 3 into [5,3] gives [5,3new,3].
		int max = in_list.size();
		int pos;
		if(max > 0)
		{
			jiAnnotationItem listItem;
			int listPos;
			pos = max-1;

			for( ; pos>= 0; --pos)
			{
				listItem = in_list.get(pos);
				listPos = listItem.getZOrder();
				if(in_item.getZOrder() < listPos)
				{
					break;
				}
			}
			in_list.add(pos+1, in_item);
		}
		else
		{
			in_list.add(in_item);
		}
	}

	//#################################################
    public final ji.annotate.api.jiAnnotations getCopy(jiAnnotationParseHelper in_hh)
	//#################################################
	{
		return getCopy(in_hh, null);
	}

	//#################################################
	@Override
	public final ji.annotate.api.jiAnnotations getCopy(jiAnnotationParseHelper in_hh, jiStatusListener in_slu)
	//#################################################
	{
		jiAnnotations newAnnotation = new jiAnnotations(parentId);
        newAnnotation.setAttachmentId(this.getAttachmentId());

        // Items are copied by the base class, which reports progress through in_slu.
        super.copyAnnotationsInto(newAnnotation, in_hh, in_slu);

		// copy page tracker attributes
		newAnnotation.setPageTracker(pageTracker, pageTrackerNumPages);
		if(pageTracker)
		{
			try
			{
				if(pagesLoaded!=null)
				{
					for(int ii=0; ii<pagesLoaded.length; ++ii)
					{
						// only copy flags within the tracked page count
						if(ii<=pageTrackerNumPages)
						{
							newAnnotation.setPageLoaded(ii, pagesLoaded[ii]);
						}
					}
				}
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
			}
		}

		// copy loading flag too
		newAnnotation.stillLoading = this.stillLoading;

		return newAnnotation;
	}

	//#########################################################
	@Override
	protected final void setPercent(jiStatusListener in_slu, int in_perc)
	//#########################################################
	{
		try
  		{
  			if(in_slu != null)
			{
				// The percentage is sent as text in a PROGRESS event, and a null listener gets
				// nothing.
				in_slu.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, ""+in_perc ));
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}

	//#######################################################
    public final void remove(long in_id, jiAnnotationParseHelper in_hh)
	//#######################################################
	{
		jiAnnotationItem item=null;
		try
		{
			item=(jiAnnotationItem)annotationList.get(""+in_id);
			if (item!=null)
			{
				// Lets the base class handle the removal before the compound list is cleared.
				removeAnnotation(item);
				this.clearCompoundList();
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		// Runs even when the lookup found nothing or threw, so the key is always removed.
		annotationList.remove(""+in_id);
	}

	//#######################################################
	public final void removeOnKey(String in_key)
	//#######################################################
	{
		try
		{
			// Removes by raw key only, without removeAnnotation and without clearing the compound
			// list.
			annotationList.remove(in_key);
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}

	//#######################################################
	@Override
    public final void removeAll()
	//#######################################################
	{
		removeAll(false);
	}

	//##################################################
	public final void removeDeletedWangAnnotations()
	//##################################################
	{
		if(deletedAnnotationList!=null)
		{
			String key;
			for (jiKeyEnumeration oe=deletedAnnotationList.keys(); oe.hasMoreElements();)
			{
				key = oe.nextElement();
				// Only deleted items whose source is SOURCE_WANG are dropped; other deleted items
				// stay.
				if(((jiAnnotationItem)deletedAnnotationList.get(key)).getSource()==jiAnnotationItem.SOURCE_WANG)
				{
					deletedAnnotationList.remove(key);
				}
			}
		}
	}



	//#######################################################
	@Override
	public void releaseResources()
	//#######################################################
	{
		// Page tracking is dropped before the base class releases the rest.
		pagesLoaded=null;
		pageTracker=false;
		super.releaseResources();
	}

	//#######################################################
	public final void releaseAnnotationWangResources()
	//#######################################################
	{
		jiAnnotationItem currentAnnotation;
		jiKeyEnumeration oe = this.getKeys();
		while(oe.hasMoreElements())
		{
			currentAnnotation=(jiAnnotationItem)this.getAnnotation(oe.nextElement());

			// Only drawable items release these resources.
			if(currentAnnotation.isDrawableType())
			{
				currentAnnotation.releaseWangResources();
			}
		}
	}

	//#######################################################
	public final boolean hasSolidUneditableAnnotations(String in_id, boolean in_defCan, boolean in_restrictWeighted, boolean in_onlyWeights)
	//#######################################################
	{
		boolean wfound = false;

		jiAnnotationItem currentAnnotation;
		jiKeyEnumeration oe = this.getKeys();
		// Stops at the first match. Each test runs only when its own flag is set, so with both
		// flags false the result is false.
		while(oe.hasMoreElements() && !wfound)
		{
			currentAnnotation=(jiAnnotationItem)this.getAnnotation(oe.nextElement());

			if(currentAnnotation.isDrawableType())
			{
				// look for items the user cannot edit, or solid items
				if( (in_restrictWeighted && !currentAnnotation.isCanEdit(in_id, in_defCan))
					|| (in_onlyWeights && currentAnnotation.isSolid())
				)
				{
					wfound = true;
				}
			}
		}

		return wfound;
	}

	/**
	 * Firing this event does nothing in this class.
	 */
	@Override
	public void fireAnnotationUpdatedEvent(ji.annotate.api.jiAnnotationItem in_item, int in_eventType) {}

	/**
	 * Listeners are not stored, so adding and removing them has no effect.
	 */
	@Override
	public void addAnnotationsListener(jiAnnotationsListener in_listener) {}

	@Override
	public void removeAnnotationsListener(jiAnnotationsListener in_listener) {}

	/**
	 * Returns null, not annotationList.
	 */
	@Override
	public jiVector getAnnotationList() { return null;}

	@Override
	public void fireAnnotationsUpdatedEvent(String in_annotationId, int in_eventType) {}
}
