package ji.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import ji.annotate.AnnotationModifier;
import ji.annotate.exception.AccessControlException;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotationParserViewerInternalFormat;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.font.jiFontListItem;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Panel that owns the page's annotation cache and applies add, modify, delete and save operations
 * to it. After each change it flushes the temporary image, regenerates thumbnails and fires
 * display and JavaScript events.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener,
		jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer,
		ji.image.api.jiImageHandler,
		ImageGetter
{
	private final static Cursor cursorDefault = new Cursor (Cursor.DEFAULT_CURSOR);
	/**
	 * Static, so it is shared by every instance in the JVM.
	 */
	private static Cursor oldCursor = null;

	/**
	 * Saving an annotation
	 **/
	private boolean savingAnnot = false;
	/**
	 * The current page
	 **/
	private int page;

	/**
	 * Allow annotation redraws
	 **/
	private boolean allowAnnotRedraw = true;
	/**
	 * painting
	 **/
	private boolean painting = false;
	/**
	 * Processing the text annotation
	 **/
	private boolean processingTextAnnot = false;
	/**
	 * Annotations tested for checks
	 **/
	private boolean testedAnnotations = false;
	/**
	 * Tempory image wrapper
	 **/
	private final ImageWrapper tempImage = new ImageWrapper();
	/**
	 * The annotation in draw
	 **/
	private jiAnnotationItem annotationInDraw = null;
	/**
	 * The image annotator
	 **/
	public jiImageAnnotate ia;
	/**
	 * Parent document
	 **/
	private final jiDocument parent;
	/**
	 * Annotation highlighter type
	 **/
	private int annHighlightType;
	/**
	 * Drawing annotation marker
	 **/
	private boolean drawingAnnotation = false;
	/**
	 * Current sustained selection
	 **/
	private boolean sustainAnnotationSelection = false;
	/**
	 * Current drawing annotation type
	 **/
	private int drawingAnnotationType = -1;
	/**
	 * Flag to indicate that an annotation was just saved
	 **/
	private boolean justSavedAnnotation = false;
	/**
	 * The annotation processor
	 **/
	protected jiAnnotate annotationProcessor;
	/**
	 * The annotation
	 **/
	private jiAnnotations annotations;

	/**
	 * Set true (annotatins can be moved, modified and removed)
	 **/
	private boolean userAdmin = false;
	/**
	 * The current user id
	 **/
	private String userId = null;
	/**
	 * Annotation saving  object synch
	 **/
	private final Object saveAnnotLock = new Object ();
	/**
	 * Annotation saving  boolean
	 **/
	private boolean synchedAnnot = false;

	/**
	 * Delay annotation starting
	 **/
	private boolean delayAnnotationStart = false;

	@Override
	public final boolean deleteAnnotation (String label)
	{
		// A null label returns false before the processor is initialised or the selection is
		// cleared.
		if (label!= null)
		{
			try
			{
				initAnnotationProcessor();

				clearSelectedAnnotations (true);

				jiAnnotations d_annotations = getAnnotations ();
				if (d_annotations == null) return false;

				/** Loop through all of the annotations 
				 * and set the editing mode from whether
				 * they can be edited.
				 **/
				jiAnnotationItem annot = null;
				boolean canEdit = false;
				jiKeyEnumeration ke = d_annotations.getKeys ();
				while (ke.hasMoreElements ())
				{
					annot = (jiAnnotationItem) d_annotations.getAnnotation (ke.nextElement ());
					canEdit = annot.isCanEdit (userId, userAdmin);
					parent.setAnnotationsEditingMode (canEdit);
				}

				annot = getAnnotationOnLabel (label);
				boolean deleted = 
					annot != null && deleteAnnotation (annot);
				// An unknown label returns false without flushing or regenerating anything.
				if (!deleted) return false;

				flushTempImageInternal (); 
				fireAnnotationUpdated (null);

				List<Integer> pages = new Vector<Integer> ();
				// A range annotation (-3) is reported to the thumbnails as -1, meaning all pages.
				// Passing -3 as pageNo to regenerate forces a repaint because it is negative.
				if (annot.getPageNumber (-1) == -3)
					pages.add (-1);
				else pages.add (annot.getPageNumber (-1));
				regenerate (annot.getPageNumber (-1), pages.iterator ());
				return true;
			}
			catch (Exception e)
			{
				parent.setAnnotationParseError (e.toString ());
				e.printStackTrace ();
			}
		}

		return false;
	}

	/**
	 * Delete all deletable annotations matching the type and page.
	 * 
	 * @param type The type to delete, negative for any type.
	 * @param pageNo The page number, negative for any page.
	 * 
	 * @return boolean true if deleted
	 **/
	@Override
	public final boolean deleteAllAnnotations (int type,  int pageNo)
	{
		try
		{
			initAnnotationProcessor();

			clearSelectedAnnotations (true);

			/**
			 * Get the annotations manager
			 **/
			jiAnnotations d_annotations = getAnnotations ();
			if (d_annotations == null) return false;

			/**
			 * Loop through the items
			 **/
			if (d_annotations.getCount () <= 0) return false;

			// Starts true so the scan runs at least once.
			boolean deleted = true;
			boolean currentPageDeleted = false;
			boolean allPagesDeleted = false;
			jiAnnotationItem annotationItem = null;

			List<Integer> pages = new Vector<Integer> ();          
			String deletedPageRangeAsString = "";
			int numDeleted = 0;

			/**
			 * To report back annotations
			 **/
			Vector<String> vAnnotationLabels = new Vector<String> ();

			// Each pass removes at most one annotation and then breaks out, so that the key
			// enumeration is never used after a removal. Passes repeat until one removes nothing.
			// Removing n items therefore costs n + 1 scans.
			while (deleted)
			{
				deleted = false;
				jiKeyEnumeration ke = d_annotations.getKeys ();
				while (ke.hasMoreElements ())
				{
					annotationItem = (jiAnnotationItem) d_annotations.getAnnotation (ke.nextElement ());
					boolean canEdit = jiAnnotationParser.isAnnotationDeletable (annotationItem, userId, userAdmin, parent);
					if (!canEdit)
						continue;

					// skip non-drawable types.
					if (!annotationItem.isDrawableType ())
						continue;

					// we're in drawing although not set as yet so do not delete.
					if (annotationInDraw == annotationItem)
						continue;

					// Delete if no page selection or the page is within the range.
					boolean inPage = pageNo < 0 || 
					annotationItem.getPageNumber 
					(pageNo) == pageNo;

					// Annotations outside the requested page are skipped, but they still set the
					// document editing mode from their own edit rights.
					if (!inPage)
					{
						parent.setAnnotationsEditingMode 
						(annotationItem.isCanEdit (userId, userAdmin));
						continue;
					}
					else
					{
						// delete is there is no type to test or the type matches.
						inPage = type < 0 || annotationItem.getType () == type;
						if (!inPage) continue;
					}

					// Set the page and boolean status.
					if (annotationItem.getPageNumber 
							(getPage ()) == getPage ())
					{
						// Marks that the visible page lost an annotation, so its temporary image
						// gets flushed below.
						currentPageDeleted = true;
					}

					// Add the annotation to the label list so synchronous 
					// operators using the API know which annotation has been deleted.
					vAnnotationLabels.add (annotationItem.getLabel ());

					// Remove from the annotations.
					d_annotations.remove (annotationItem);
					numDeleted++;
					deleted = true;

					// Add the page list. if one of all pages, set range and just send regeneration 
					// for all pages
					int page = annotationItem.getPageNumber (-1);
					// Once an all-pages annotation has been removed, single pages and ranges are
					// no longer collected, because every thumbnail gets regenerated anyway.
					if (!allPagesDeleted)
					{
						// Page -3 marks a page-range annotation. Its range text is appended with a
						// trailing comma, for example "3-5,". Only its emptiness is checked later.
						if (page == -3)
							deletedPageRangeAsString += 
								annotationItem.getPageRangeAsString () + ",";
						else
						{
							// Each page is added once, however many annotations on it are removed.
							Integer pg = new Integer (annotationItem.getPageNumber (-1));
							if (!pages.contains (pg)) pages.add (pg);
						}
					}

					// If one is specifically for all pages, the view
					// needs regenerating.
					if (page == -1 ||
							page == -2) 
					{
						allPagesDeleted = true;
					}

					// Restart the enumeration after a removal.
					break;
				}
			}

			// Nothing to delete or regenerate.
			if (numDeleted <= 0) return false;

			// Must killl and regenerate the tempImage if 
			// this page changed.
			if (pageNo == getPage () ||
					currentPageDeleted ||
					pageNo == -1)
				flushTempImageInternal ();

			// Notify that the annotations changed.
			fireAnnotationUpdated (null);

			// Regenerate pages, use the range if we have one.
			Iterator<Integer> i = null;
			// When a range annotation was removed and no all-pages marker (-1 or -2) is listed
			// yet, -1 is added so every thumbnail is refreshed. For example, removals on page 2
			// and range "3-5" give pages [2, -1].
			if (!deletedPageRangeAsString.equals ("") &&
					!pages.contains (new Integer (-1)) &&
					!pages.contains (new Integer (-2)))
			{
				pages.add (-1);        		
				i = pages.iterator ();
			}
			else i = pages.iterator ();

			// A negative pageNo (any page) always repaints the view.
			regenerate (pageNo, i);

			// Fire JS event
			jiJavaScriptEvent je = new jiJavaScriptEvent 
					(this, 67,
							getPage (), "annotation[s] deleted", 0);

			// A copy is passed because the label list is cleared right after the event fires.
			if (vAnnotationLabels.size () > 0)
				je.addParameter 
				("annotationLabels", 
						new Vector<String> (vAnnotationLabels)); // clone

			fireJSEvent (je);
			vAnnotationLabels.clear ();

			return true;
		}
		catch (Exception e)
		{
			parent.setAnnotationParseError (e.toString ());
			e.printStackTrace ();
		}

		return false;
	}

	/**
	 * Add a programatic annotation.
	 * 
	 * @param id The id used by the source specifying the 
	 * annotation.
	 * @param annotStr The annotation string
	 * 
	 * @return boolean true if added.
	 **/
	@Override
	public final boolean addAnnotation (String id, String annotStr)
	{     
		try
		{
			initAnnotationProcessor();

			clearSelectedAnnotations (true);

			jiAnnotations d_annotations = 
				annotationProcessor.addAnnotationFromParameterString
				(id, annotStr, parent, parentId, this, userId, userAdmin);

			// A null result means the string produced no annotations, so nothing is drawn or
			// fired.
			if (d_annotations == null) return false;
			
			jiAnnotations tmpAnnotations;
			tmpAnnotations = initAnnotationsObject (null);
			/**
			 * Update the position and parameter cache information
			 **/
			getAnnotationParams ();
			/**
			 * Add the anotations objects to the actual cache
			 **/
			tmpAnnotations.addAnnotations (d_annotations, parent);
			/**
			 * Check all annotations
			 **/
			checkAllAnnotations ();
			/**
			 * Set the annotation positions
			 **/
			setAnnotationPositions (tmpAnnotations);

			/**
			 * All set, now draw the annotations
			 **/
			boolean save = annotationProcessor.isGeneratingPage ();
			/**
			 * Set page generating true, new page
			 **/
			annotationProcessor.setGeneratingPage (true);
			// The generating-page flag is forced on only for this draw, and the caller's value is
			// restored right after.
			drawAnnotations (tempImage.getPageRender ());
			annotationProcessor.setGeneratingPage (save);
			/**
			 * Flush the temporary image
			 **/
			flushTempImageInternal ();

			fireAnnotationUpdated (null);

			int pageNo = getPage ();
			List<Integer> pages = new ArrayList<Integer> ();
			Iterator<Integer> i = null;
			/**
			 * Fire an anotation event to the view
			 **/
			jiKeyEnumeration ke = d_annotations.getKeys ();
			while (ke.hasMoreElements ())
			{
				jiAnnotationItem annot = (jiAnnotationItem) d_annotations.getAnnotation (ke.nextElement ());             

				/**
				 * Send out the JS event
				 **/
				fireJSEvent (new jiJavaScriptEvent
						(this, 30,
								getPage (), annot.getLabel (), 0));     

				// pageNo ends up as the last added annotation's page, and that value decides
				// whether regenerate repaints.
				pageNo = annot.getPageNumber (-1);
				if (pageNo == -3)
				{
					pages.add (-1);
				}
				else
				{
					pages.add (pageNo);  	
					i = pages.iterator ();
				}
			}

			// Take the iterator over the complete page list.
			if (i != null) i = pages.iterator ();
			
			regenerate (pageNo, i);

			/**
			 * Check for All pages
			 **/
			for (int p = 0; p < d_annotations.getCount (); p++)
			{
				jiAnnotationItem annot = d_annotations.getAnnotationAt (p);
				// One display event 28 is fired if any added annotation applies to all pages (-1).
				if (annot.getPageNumber (-1) == -1)
				{
					fireDisplayUpdate 
					(new jiDisplayEvent (this, 28, -1));
					break;
				}
			}

			if (isAreaAction ()) fireDisplayUpdateOnRepaint 
			(new jiDisplayEvent (this, 74, -1));

			return true;
		}
		catch (Exception e)
		{
			parent.setAnnotationParseError (e.toString ());
			e.printStackTrace ();
		}
		finally
		{
			// Scroll positions are reset whether adding succeeded, failed or threw.
			setScrollPositions ();
		}
		return false;
	}

	/**
	 * Get the value pairs.
	 * @param annotStr The attribute=value string
	 * @return the trimmed attribute and value, or null if there is no '='.
	 **/
	private String [] getValuePairs (String annotStr)
	{
		// Splits at the first '=' only. For example, "color = red" gives ["color", "red"] and
		// "a=b=c" gives ["a", "b=c"]. Returns null for null, empty, or no '='.
		String strArr[] = null;
		int i = -1;
		if (annotStr != null  && !jiUtil.isEmpty (annotStr) && (i = annotStr.indexOf ("=")) >= 0)
		{
			strArr = new String [2];
			strArr [0] = jiUtil.strTrim (annotStr.substring (0, i));
			strArr [1] = jiUtil.strTrim (annotStr.substring (i + 1));

			if (jiUtil.isEmpty (strArr [0])) strArr [0] = "";
			if (jiUtil.isEmpty (strArr [1])) strArr [1] = "";
		}

		return strArr;
	}

	/**
	 * Modify a programatic annotation.
	 * 
	 * @param label The label used by the source specifying the
	 * the annotation to modify.
	 * @param annotStr The attribute=value pair to modifiy,i.e. color=red
	 * @param encoding The encoding to use to handle the input string.
	 * @param redraw true redraw
	 * 
	 * @return boolean always true.
	 **/
	@Override
	public final boolean modifyAnnotation (String label, String annotStr, String encoding, boolean redraw)
	{ 
		int numModified = 0;
		jiAnnotationItem annotationItem = getAnnotationOnLabel (label);

		jiAnnotations annotations = getAnnotations ();
		String delimiter = jiDocumentConfig.getStr 
		(parentId, jiDocumentConfig.DELIMITER);

		jiAnnotationParserViewerInternalFormat internalAnnotations = new
		jiAnnotationParserViewerInternalFormat (parent);

		if (null == encoding) encoding = jiUtil.getDefaultEncoding (parentId);

		AnnotationModifier modifier = new AnnotationModifier 
		(label, annotStr, encoding, annotationItem,
				internalAnnotations, userAdmin, delimiter, parent.getDocumentConfig ().isSet
				(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND), userId, this);

		// Parse and access errors are recorded on the parent document, and the method still fires
		// the update and returns true.
		try 
		{ 
			modifier.modifyAnnotation (); 
		}
		catch (ParseException e)
		{
			if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText (parentId, e.getMessage ());
			parent.setAnnotationParseError (e.toString ());
		}
		catch (AccessControlException e)
		{
			if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText (parentId, e.getMessage ());
			parent.setAnnotationParseError (e.toString ());
		}
		fireAnnotationUpdated (annotationItem);

		boolean canEdit = annotationItem.isCanEdit (userId, userAdmin);
		parent.setAnnotationsEditingMode (canEdit);

		boolean reDrawn = true;
		// A negative page (all pages or range) updates that thumbnail directly, so redrawPage is
		// told not to update the current one as well.
		if (annotationItem.getPageNumber (-1) < 0) 
		{
			updateThumb (annotationItem.getPageNumber (-1));
			reDrawn = false;
		}             

		if (redraw)
			redrawPage (reDrawn);

		return true; 
	}

	/**
	  * Flush (no save) and re-draw the page with annotations
	  * 
	  * @param updateThumb true to update the thumbnail of the current page.
	  * 
	  **/
	 @Override
	 public final void redrawPage (boolean updateThumb)
	 {
		 try
		 {
			 redraw (false);
			 if (updateThumb) updateThumb (getPage ());
		 }
		 catch (Exception e)
		 {
			 jiLogManager.handleException (parentId, e);
		 }
	 }

	/**
	 * Repaint when needed and update the thumbnails.
	 * 
	 * @param pageNo The page to update
	 * @param pages The pages whose thumbnails to update, or null for pageNo only
	 * 
	 **/
	private final void regenerate (int pageNo, Iterator<Integer> pages)
	{

		/**
		 * Repaint if all pages or the current page changed.
		 **/
		if (pageNo < 0 || pageNo == this.getPage ())
			repaint ();


		// With no page list, only the thumbnail of pageNo is updated.
		if (pages == null) 
			pages = Collections.singleton (pageNo).iterator (); 

		parent.updateThumbnails 
		(pages, true);
	}

	@Override
	public final boolean startAnnotation (int type, Color onColor, Color offColor,
			String pattern, jiFontListItem font, int align, 
			int width, String label,
			String tags, String assocLabel, jiAnnotationItemDefaults annotDefs)
	{ 
		return false;
	}

	/**
	 * Check the entry condition for processing a text annotation
	 * 
	 * @param annot The annotation
	 **/
	private final void checkAnnotTextEntry (jiAnnotationItem annot)
	{
		try
		{
			if (annot != null)
				checkAnnotTextEntry (annot.getType ());
		}
		catch (Exception e)
		{
			jiLogManager.handleException (parentId, e);
		}
	}

	/**
	 * Check the entry condition for processing a text annotation
	 * 
	 * @param type The annotation type
	 **/
	private final void checkAnnotTextEntry (int type)
	{
		// Types 7 and 8 are the text-entry types. Any other type clears the flag.
		if (type == 7 || 
				type == 8)
			processingTextAnnot = true;
		else
			processingTextAnnot = false;
	}

	@Override
	public final int getDrawingAnnotationType ()
	{
		// Reports -1 whenever no annotation is being drawn, whatever type was last set.
		if (drawingAnnotation) return drawingAnnotationType;

		return -1;
	}

	@Override
	public final void saveAnnotation (boolean doit)
	{
		saveAnnotation (true, doit);
	}

	@Override
	public final void saveAnnotation (boolean doit, boolean finishedAction)
	{
		if (drawingAnnotation || annotationInDraw != null)
			saveAnnotationInDraw (doit, finishedAction, annotationInDraw);
	}

	@Override
	public final void saveAnnotation (jiAnnotationItem annotationItem, 
			boolean doit, boolean finishedAction)
	{
		boolean done = false;
		// The match is by id, not identity, and annotationItem must be non-null. Any other item
		// goes through the general save.
		if (annotationInDraw != null && annotationItem.getId () == annotationInDraw.getId ())
		{
			saveAnnotationInDraw (doit, finishedAction, annotationInDraw);
			done = true;
		}

		if (!done) saveAnnotationGeneral (annotationItem, doit);
	}

	/**
	 * @param draw unused
	 **/
	@Override
	public final void saveAnnotationActive (boolean draw)
	{
		/**
		 * Save going, just return
		 **/
		if (savingAnnot) return;
	}
	/**
	 * See saveAnnotation (String annotationLabel)
	 * @param doit from above
	 * @param finishedAction from above
	 **/
	@Override
	public final void saveAnnotationInDraw (boolean doit, boolean finishedAction, jiAnnotationItem annotationItem)
	{
		/**
		 * Get out if this method is already running. Prevent concurrency.
		 **/
		if (synchedAnnot) return;

		try
		{
			if (jiLogManager.isTrace 
					(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
				jiLogManager.logText (parentId, "IH: saveAnnotationInDraw Synchronizing");
			// Java monitors are reentrant, so the lock alone would not stop a nested call on the
			// same thread. The synchedAnnot check above is what makes such a call return at once.
			// Threads that arrive while another holds the lock wait here.
			synchronized (saveAnnotLock)
			{
				if (jiLogManager.isTrace 
						(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
					jiLogManager.logText (parentId, "IH: saveAnnotationInDraw Synchronized");

				/**
				 * Set the synched marker to  true
				 **/
				synchedAnnot = true;
				/**
				 * Handle the annotation saving in a new level of the stack
				 **/
				saveAnnotationInDrawAction (doit, finishedAction, annotationItem);
				if (jiLogManager.isTrace 
						(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
					jiLogManager.logText (parentId, "IH: saveAnnotationInDraw end synchronized");
			}
		}
		finally
		{
			/**
			 * Set the synched marker to false
			 **/
			synchedAnnot = false;
		}
	}


	/**
	 * See saveAnnotation (String annotationLabel)
	 * @param doit from above
	 * @param finishedAction from above
	 **/
	private final void saveAnnotationInDrawAction (boolean doit, boolean finishedAction, jiAnnotationItem annotationItem)
	{
		boolean doNotReDraw = false;
		String label = "";

		/**
		 * Save going, just return
		 **/
		if (savingAnnot) return;
		/**
		 * Not draw, just get out.
		 **/
		if (!drawingAnnotation && annotationItem == null) return;

		/**
		 * Embrace this method with a finally
		 **/
		try
		{
			/**
			 * Save the annotation
			 **/
			boolean saved = false;
			// Computed before the save changes the item. It is used after the finally block to
			// delay the next start and fire display event 42.
			doNotReDraw = annotationItem != null && !annotationItem.isActiveAfterDraw ();
			cancelDialog (false);

			/**
			 * We may be drawing. cannot save.
			 **/ 
			if (painting)
			{
				/**
				 * Wait for painting to finish, up to 100 tries
				 **/
				int waitTime = getWaitTime ();
				// The wait is bounded at 100 sleeps of getWaitTime each. After that the save goes
				// ahead even if painting is still true.
				int numTry = 100;
				while (painting && numTry > 0)
				{
					jiBaseUtil.sleep (waitTime, 77, parentId);
					--numTry;
				}
				// Redraw is re-enabled after waiting, then turned off again below when doit is
				// false.
				allowAnnotRedraw = true;
			}

			/**
			 * Do not set redraw false even if doit false in case we leave before 
			 * allowAnnotRedraw is set back to true or we told to redraw if missing.
			 **/
			if ( !doit ) allowAnnotRedraw = false;
			/**
			 * Set the marker to saving annotations
			 **/
			savingAnnot = true;

			/**
			 * Get the annotations
			 **/
			jiAnnotations annotations = getAnnotations ();

			if (annotations != null)
			{
				/**
				 * The rectangle
				 **/
				jiRectangle savRect = null;
				/**
				 * The page
				 **/
				int pageNumber = 0;
				/**
				 * Proceed. 
				 **/
				if (drawingAnnotation && annotationItem != null)
				{   
					/**
					 * Get the annotation selected
					 **/
					label = annotationItem.getLabel ();
					// Turn off drawing now asap
					boolean wasDrawing = annotationItem.isDrawing ();
					// Drawing is switched off before saving, but the prior state is kept in
					// wasDrawing for the highlight check further down.
					annotationItem.setDrawing (false);
					if (annotationItem.isActiveAfterDraw ())
						annotationItem.setRestart (true);

					/**
					 * Just saved an annotation
					 **/
					justSavedAnnotation = true;
					/**
					 * Unregister annotation keys
					 **/
					unregisterAnnotationKeys ();

					/**
					 * Get if the annot is saveable
					 **/
					boolean saveable = annotationItem.isSaveable ();

					drawingAnnotation = false;

					setAnnotScrollPosition ();

					clearSelectionList ();

					pageNumber = annotationItem.getPageNumber 
					(page);

					/**
					 * Only do internal checks if really
					 * needed. This is doit and true saveable
					 **/
					if (saveable)
					{
						/**
						 * Do not save text annotations and sticky
						 * notes with empty text, sticky notes
						 * only if empty ones are not enabled
						 **/
						if (annotationItem.getType () == 7)
						{
							// Type 7 with empty text is never saved. Type 8 with empty text is
							// saved only when empty sticky notes are enabled.
							if (jiUtil.isEmpty (annotationItem.getText ()))
								saveable = false;
						}

						if (annotationItem.getType () == 8)
						{
							if (!jiUtil.emptyStickyNotesEnabled && 
									jiUtil.isEmpty (annotationItem.getText ()))
								saveable = false;
						}
					}

					/**
					 * Only do internal checks if really
					 * needed. This is doit and true saveable
					 **/
					if (saveable)
					{
						/**
						 * Check polygon
						 **/
						if (annotationItem.getType () == 3 ||
								annotationItem.getType () == 14 ||
								annotationItem.getType () == 6 ||
								annotationItem.getType () == 12)
						{
							// Polygon-based types 3, 14, 6 and 12 need at least 3 points. A
							// missing polygon or one with 1 or 2 points is discarded.
							jiPolygon pol = annotationItem.getPolygon ();
							if (pol == null) saveable = false;
							else if (pol.getNumPoints () < 3) saveable = false;
						}

						if (annotationItem.getType () == 4)
						{
							// A type 4 ruler measuring under 10.0 is discarded.
							if (annotationItem.isRuler () && 
									annotationItem.getRulerValue () < 10.0)
								saveable = false; 
						}

						/**
						 * Don't save if too small
						 **/
						if (saveable)
						{
							if (annotationItem.getType () == 5)
							{
								if (annotationItem.isTooSmall ()) 
									saveable = false;
							}
							else if (annotationItem.getType () != 7 &&
									annotationItem.getType () != 8)
							{
								savRect = getExposedImageArea 
								(annotationItem, false);

								if (savRect != null)
								{
									// Only discarded when both sides are under 20. For example,
									// 15x40 is kept and 15x15 is dropped. A null exposed area is
									// also dropped. Types 7 and 8 skip this size check, and type 5
									// uses isTooSmall instead.
									if (savRect.width < 20 &&
											savRect.height < 20)
										saveable = false;
								}
								else saveable = false;
							}
						}
					}
					/**
					 * Disable the edit bar while saving
					 **/
					annotationProcessor.setAllowEditBar (false);

					/**
					 * Wrap in try/finally to be sure the edit bar is restored
					 **/
					try
					{
						// The edit bar stays disabled for the whole save. The finally below
						// re-enables it and clears the changed flag even if the save throws.
						if (saveable)
						{
							if (annotationItem != null && annotationProcessor.hideEditBar ())
								drawAnnotationInDraw ();

							/**
							 * Basically we are going to save the 
							 * annotation. End annotation may 
							 * reroute the call so have a bool to
							 * check for that.
							 **/
							testedAnnotations = false;

							/**
							 * Cache the labels pre analysis, the params
							 * may change so must do all stuff pre save of annot, i.e.calcs
							 * because the parms. etc may be changed on analysis.
							 **/
							long id = annotationItem.getId ();

							/**
							 * Get the rectangle to replot.
							 **/
							savRect = getExposedImageArea (annotationItem);

							/**
							 * now try to save
							 **/
							boolean highlight = false;

							// Only a type 13 item that was being drawn, with a non-zero highlight
							// type, counts as a highlight. Highlights skip the region redraw after
							// a successful save.
							if (wasDrawing && annotationItem.getType () == 13)
							{
								if (annHighlightType != 0)
								{
									/**
									 * Get coordinates of rubber band position
									 **/
									highlight = true;
									jiPoint loc = annotationItem.getXY ();
									getRotatedDisplayPoint 
									((int) loc.x, (int) loc.y);
								}
							}

							/**
							 * Set from draw
							 **/
							annotationItem.setJustCreated (false);

							/**
							 * The annotation save may take a while and
							 * produce a dialog. For now do on this thread.
							 **/
							saved = annotationProcessor.saveAnnotation 
							(annotationItem, annotations, parent);

							/**
							 * Mark invalid if not saved
							 **/
							if (!saved)
								annotationItem.setAnnotationValid (false);

							drawingAnnotation = false;
							drawingAnnotationType = -1;

							annotationProcessor.endAnnotation ();

							saveAnnotationsForPage (page);   

							/**
							 * Annotation redraw allowed
							 **/
							if (saved)
							{
								// Highlights are not redrawn here.
								if (!highlight)
									reDrawAnnotations (savRect, id);
							}
							/**
							 * Problem, mark for reload
							 **/
							else
							{
								// On a failed save, the area behind a drawn annotation is
								// repainted to erase it, and display event 23 asks for a reload of
								// this page.
								if (annotationItem.isDrawDone ())
									ia.drawBehindAnnotation 
									(getDrawZoneGraphics (), annotationItem);

								fireDisplayUpdate (new jiDisplayEvent (parent, 23, page));
							}
						}

						else
						{
							/**
							 * Just save the annotation or discard?
							 **/
							if (annotationItem != null)
							{
								/**
								 * If draw action occured, need to get rid of the now erased highlight
								 * item and save any annotations.
								 **/
								if (annotationItem.isDrawDone ())
									ia.drawBehindAnnotation 
									(getDrawZoneGraphics (), annotationItem);
							}

							/**
							 * Indicate something not saved so as to reload...
							 **/
							annotations.removeAnnotation (annotationItem);

							drawingAnnotationType = -1;
							// With a sustained selection, the annotation tool is not ended, so
							// drawing can continue with the same tool.
							if (!sustainAnnotationSelection)
								annotationProcessor.endAnnotation ();
						}

						/**
						 * Save all annotations
						 **/
						saveAnnotationsForPage (page);

						/**
						 * Now try to update the thumb
						 **/
						if (saved)
						{
							// The thumbnail and JS event 30 follow only a successful save. They
							// use the page recorded before saving.
							updateThumb (pageNumber);

							/**
							 * Fire change
							 **/
							fireJSEvent (new jiJavaScriptEvent
									(this, 30,
											getPage (), label, 0));          
						}
					}
					/**
					 * Turn the edit bar back on
					 **/
					finally
					{
						annotationProcessor.setAllowEditBar (true);
						setAnnotationsChanged (false);
					}

					/**
					 * Set the cursor back to default
					 **/
					setCursor (cursorDefault);
					oldCursor = null;
				}
			}
		}
		finally
		{
			/**
			 * Reset, we are done saving
			 **/
			savingAnnot = false;
			/**
			 * Ensure it is set back to true
			 **/
			if (!doit) allowAnnotRedraw = true;
		}

		// Runs after the finally, so savingAnnot is already false when event 42 is handled.
		if (doNotReDraw)
		{
			delayAnnotationStart = true;
			fireDisplayUpdate (new jiDisplayEvent (this, 42, page));
		}
	}

	@Override
	public final void saveAnnotationGeneral (jiAnnotationItem annotationItem, 
			boolean doit)
	{
		String label = "";

		/**
		 * Save going, just return
		 **/
		if (savingAnnot) return;
		/**
		 * Not draw, just get out.
		 **/
		if (annotationItem == null) return;

		/**
		 * Embrace this method with a finally
		 **/
		try
		{
			cancelDialog (false);

			/**
			 * We may be drawing. cannot save.
			 **/ 
			if (painting)
			{
				/**
				 * Wait for painting to finish, up to 100 tries
				 **/
				int waitTime = getWaitTime ();
				int numTry = 100;
				while (painting && numTry > 0)
				{
					jiBaseUtil.sleep (waitTime, 77, parentId);
					--numTry;
				}
				allowAnnotRedraw = true;
			}

			/**
			 * Do not set redraw false even if doit false in case we leave before 
			 * allowAnnotRedraw is set back to true or we told to redraw if missing.
			 **/
			if ( !doit ) allowAnnotRedraw = false;
			/**
			 * Set the marker to saving annotations
			 **/
			savingAnnot = true;

			/**
			 * Get the annotations
			 **/
			jiAnnotations annotations = getAnnotations ();

			// Unlike the in-draw path, this path applies no exposed-area size check. Only the
			// text, polygon and ruler rules decide saveability.
			if (annotations != null && annotationItem != null)
			{
				/**
				 * The rectangle
				 **/
				jiRectangle savRect = null;
				/**
				 * The page
				 **/
				int pageNumber = 0;
				/**
				 * Get the annotation selected
				 **/
				label = annotationItem.getLabel ();
				/**
				 * Turn off drawing now asap
				 **/
				annotationItem.setDrawing (false);

				/**
				 * Just saved an annotation
				 **/
				justSavedAnnotation = true;

				/**
				 * Get if the annot is saveable
				 **/
				boolean saveable = annotationItem.isSaveable ();

				drawingAnnotation = false;

				pageNumber = annotationItem.getPageNumber
				(page);

				/**
				 * Only do internal checks if really
				 * needed. This is doit and true saveable
				 **/
				if (saveable)
				{
					/**
					 * Do not save text annotations and sticky
					 * notes with empty text, sticky notes
					 * only if empty ones are not enabled
					 **/
					if (annotationItem.getType () == 7)
					{
						if (jiUtil.isEmpty (annotationItem.getText ()))
							saveable = false;
					}

					if (annotationItem.getType () == 8)
					{
						if (!jiUtil.emptyStickyNotesEnabled && 
								jiUtil.isEmpty (annotationItem.getText ()))
							saveable = false;
					}
				}

				/**
				 * Only do internal checks if really
				 * needed. This is doit and true saveable
				 **/
				if (saveable)
				{
					/**
					 * Check polygon
					 **/
					if (annotationItem.getType () == 3 ||
							annotationItem.getType () == 14 ||
							annotationItem.getType () == 6 ||
							annotationItem.getType () == 12)
					{
						jiPolygon pol = annotationItem.getPolygon ();
						if (pol == null) saveable = false;
						else if (pol.getNumPoints () < 3) saveable = false;
					}

					if (annotationItem.getType () == 4)
					{
						if (annotationItem.isRuler () && 
								annotationItem.getRulerValue () < 10.0)
							saveable = false; 
					}
				}

				if (saveable)
				{
					/**
					 * Basically we are going to save the 
					 * annotation. End annotation may 
					 * reroute the call so have a bool to
					 * check for that.
					 **/
					testedAnnotations = false;

					/**
					 * Cache the labels pre analysis, the params
					 * may change so must do all stuff pre save of annot, i.e.calcs
					 * because the parms. etc may be changed on analysis.
					 **/
					long id = annotationItem.getId ();

					/**
					 * Get the rectangle to replot.
					 **/
					savRect = getExposedImageArea (annotationItem);

					/**
					 * Set from draw
					 **/
					annotationItem.setJustCreated (false);

					/**
					 * Save, and redraw only if saved and on this page
					 **/
					if (annotationProcessor.saveAnnotation 
							(annotationItem, annotations, parent)
							&& annotationItem.getPageNumber (page) == page)
						reDrawAnnotations (savRect, id);
				}
				else
				{
					/**
					 * If draw action occured, need to get rid of the now erased highlight
					 * item and save any annotations.
					 **/
					if (annotationItem.getPageNumber (page) == page)
						ia.drawBehindAnnotation 
						(getDrawZoneGraphics (), annotationItem);

					/**
					 * Indicate something not saved so as to reload...
					 **/
					annotations.removeAnnotation (annotationItem);
				}

				/**
				 * Now try to update the thumb
				 **/
				if (saveable)
				{
					// Driven by saveability rather than by the save result.
					updateThumb (pageNumber);

					/**
					 * Fire change
					 **/
					fireJSEvent (new jiJavaScriptEvent
							(this, 30,
									getPage (), label, 0));          
				}

				/**
				 * Set the cursor back to default
				 **/
				setCursor (cursorDefault);
				oldCursor = null;
			}
		}
		finally
		{
			/**
			 * Reset, we are done saving
			 **/
			savingAnnot = false;
			/**
			 * Ensure it is set back to true
			 **/
			if (!doit) allowAnnotRedraw = true;
		}
	}

	@Override
	public final boolean isSustainAnnotation ()
	{
		return sustainAnnotationSelection;
	}

	@Override
	public final void setSustainAnnotation (boolean flag)
	{
		sustainAnnotationSelection = flag;
		// Turning sustain off invalidates an in-draw type 7 annotation whose text is empty after
		// trimming. Turning it on ends the selection when the sticky/selection interaction setting
		// is on.
		if (!flag)
		{
			/**
			 * If the text annotation in draw is empty, invalidate it
			 **/
			if (annotationInDraw != null &&
					annotationInDraw.getType () == 7 &&
					jiUtil.isEmpty (jiUtil.strTrim (annotationInDraw.getText ())))
			{
				annotationInDraw.setAnnotationValid (false);
			}
		}
		else
			/**
			 * End the annotation selection if configured.
			 **/
			if (jiConfig.isSet (jiConfig.STICKY_AND_SELECTION_ANNOTATION_INTERACTION,
					parentId))
				endAnnotationSelection (false);
	}
}
