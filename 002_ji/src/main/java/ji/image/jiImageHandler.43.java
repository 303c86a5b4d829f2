package ji.image;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationLayout;
import ji.annotate.jiAnnotations;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.filter.jiFilter;
import ji.filter.jiWorksheetFilter;
import ji.filter.output.ImageGetter;
import ji.io.jiPrefs;
import ji.util.CommonUtil;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Most public methods catch every exception, log it under parentId and return a default, so
 * callers never see a failure here.
 */
public class jiImageHandler
  extends jiPanel
  implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer,
    ji.image.api.jiImageHandler, ImageGetter
{
  private final ImageWrapper tempImage = new ImageWrapper();
  private final jiDocument parent;

  private jiImageHeader imageHeader;

  private boolean printing;
  private final boolean tempWorker;

  private jiAnnotations annotations;
  private jiFilter fileFilter;

  private jiPrefs prefs;

    @Override
    public final void checkOutOfBoundsAnnotationCoordinates()
    {
        try
        {
            // Checks the annotations against the document bounds; true means coordinates changed
            // and the image must be rebuilt.
            boolean repaint = getAnnotations().checkOutOfBoundsCoordinates(parent);
            if (repaint)
            {
                try {
                    // do a complete dib clear
                    clearDownDibAndReload();

                    // If regeneration fails it is logged, and the event below still fires.
                    generate(true);
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }

                //do this last
                fireJSEvent(54, "Updated Out of Bounds Annotations");
            }
            else
            {
                //do this last
                fireJSEvent(54, "No Out of Bounds Annotations");
            }

            // -1 means no view mode is stored; any other value is restored after the check.
            if (parent.boundsCheckViewMode != -1)
            {
                parent.setViewMode(parent.boundsCheckViewMode);
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final int getPDFPixelDepth()
    {
        try
        {
            // Unlike the resolution settings, printing alone forces the default pixel depth,
            // whether on the server or not.
            if (printing || tempWorker)
            {
                return jiUtil.defaultPixelDepth;
            }
            else
            {
                return prefs.getPDFPixelDepth(jiUtil.defaultPixelDepth);
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return jiUtil.defaultPixelDepth;
        }
    }

    @Override
    public final void setPDFResolution(int value)
    {
        try
        {
            // Java binds && before ||, so this reads (not server and printing) or tempWorker: a
            // temp worker always keeps the defaults, while printing keeps them only off the
            // server.
            if (!CommonUtil.isServer() && printing || tempWorker)
            {
                // do nothing
            }
            else
            {
                // Values below 50 are raised to 50, e.g. 30 becomes 50.
                if (value<50)
                    value = 50;

                boolean refresh = true;

                // On the server the redraw is skipped when the rounded stored resolution already
                // equals the new value.
                if (CommonUtil.isServer())
                {
                    if (Math.round(prefs.getPDFResolution(jiUtil.defaultResolution)) == Math.round(value))
                    {
                        refresh = false;
                    }
                }

                prefs.setPDFResolution(value);
                // now redraw
                if (imageHeader != null && refresh)
                {
                    setPage(getPage(), getScale());
                }
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final int getPDFResolution()
    {
        try
        {
            if (!CommonUtil.isServer() && printing || tempWorker)
            {
                return jiUtil.defaultResolution;
            }
            else
            {
                return prefs.getPDFResolution(jiUtil.defaultResolution);
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return jiUtil.defaultResolution;
        }
    }

    @Override
    public final void setAutoLimitPDFResolution(boolean value)
    {
        try
        {
            if (printing)
            {
                prefs.setAutoLimitPDFMemory(value);
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final boolean isAutoLimitPDFResolution()
    {
        try
        {
            if (!CommonUtil.isServer() && printing || tempWorker)
            {
                return jiUtil.defaultAutoLimitPDFMemory;
            }
            else
            {
                return prefs.getAutoLimitPDFMemory(jiUtil.defaultAutoLimitPDFMemory);
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return jiUtil.defaultAutoLimitPDFMemory;
        }
    }

    @Override
    public final void setAutoLimitPDFMemoryValue(int value)
    {
        try
        {
            if (!CommonUtil.isServer() && printing || tempWorker)
            {
                // do nothing
            }
            else
            {
                // Values below 1024000 are raised to 1024000, e.g. 500000 becomes 1024000.
                if (value<1024000)
                    value = 1024000;

                prefs.setAutoLimitPDFMemoryValue(value);
                // now redraw
                if (imageHeader != null && isPDF())
                {
                    setPage(getPage(), getScale());
                }
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final int getAutoLimitPDFMemoryValue()
    {
        try
        {
            if (!CommonUtil.isServer() && printing || tempWorker)
            {
                return jiUtil.defaultAutoLimitPDFMemoryValue;
            }
            else
            {
                return prefs.getAutoLimitPDFMemoryValue(jiUtil.defaultAutoLimitPDFMemoryValue);
            }
        }
        catch(Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return jiUtil.defaultAutoLimitPDFMemoryValue;
        }
    }

  @Override
public final void setShowGridlines(boolean value)
  {
    try
    {
      // Both the stored pref and the worksheet filter are updated only when not printing
      // off-server and not a temp worker.
      if ((CommonUtil.isServer() || !printing) && !tempWorker)
      {
        prefs.setShowGridlines(value);

        if (fileFilter != null)
        {
          if (fileFilter instanceof jiWorksheetFilter)
          { 
            ((jiWorksheetFilter) fileFilter).setShowGridlines(value);
          }
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final boolean isShowGridlines()
  {
    try
    {
      if ((CommonUtil.isServer() || !(printing)) && !tempWorker)
      {
        return prefs.getShowGridlines();
      }
      else
      {
        // Printing off-server and temp workers always report gridlines shown; an exception also
        // returns true.
        return true;
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
      return true;
    }
  }

  @Override
  public final void setSheetViewMode(boolean value)
  {
    try
    {
      if ((CommonUtil.isServer() || !printing) && !tempWorker)
      {
        prefs.setSheetViewMode(value);
      }

      // Unlike the pref write above, the worksheet filter is updated even while printing or in a
      // temp worker.
      if (fileFilter != null)
      {
        if (fileFilter instanceof jiWorksheetFilter)
        {
          ((jiWorksheetFilter) fileFilter).setSheetViewMode(value);
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final boolean isSheetViewMode()
  {
    try
    {
      if ((CommonUtil.isServer() || !(printing)) && !tempWorker)
      {
        return prefs.getSheetViewMode();
      }
      else
      {
        // Printing off-server, temp workers and exceptions all report sheet view mode on.
        return true;
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
      return true;
    }
  }

  @Override
  public final boolean isForcedPageMode()
  {
    // Stays false for non-worksheet filters and when the filter throws.
    boolean value = false;

    try
    {
      if (fileFilter != null)
      {
        if (fileFilter instanceof jiWorksheetFilter)
        {
          value = ((jiWorksheetFilter) fileFilter).isForcedPageMode();
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }

    return value;
  }

  /**
   * Used only with worksheet filters: pageModeAnnotations holds the baseline of page-mode copies,
   * sheetModeAnnotations holds the sheet-mode annotations, and each mode switch copies between
   * them and the working list.
   */
  private jiAnnotations pageModeAnnotations;
  private jiAnnotations sheetModeAnnotations;

  /**
   * Creates an annotation for a specific page mode page.
   * @param rootAnnotation jiAnnotationItem
   */
  @Override
  public final void createPageModeAnnotation(jiAnnotationItem rootAnnotation)
  {
    if (rootAnnotation.isDrawableType())
    {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "Create page mode annotation for : " + rootAnnotation.toString());
      }

      int animatePageNumber;

      animatePageNumber = rootAnnotation.getPageNumber(-1);

      // The filter is cast without a check, so drawable annotations may only be passed here while
      // fileFilter is a jiWorksheetFilter; switchToPageModeAnnotations checks this before calling.
      int targetPageNumber = ((jiWorksheetFilter) fileFilter).getPageForAnnnotation(animatePageNumber,
          rootAnnotation.getItemOrigin());

      if (targetPageNumber == -1 && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "Annotation position invalid: " + rootAnnotation.getLabel() + " - " + rootAnnotation.getId());
      }
      int fp = ((jiWorksheetFilter) fileFilter).getFirstPageForWorksheet(animatePageNumber);
      Rectangle[] pageBoundries;

      pageBoundries = ((jiWorksheetFilter) fileFilter).getPageBoundries(animatePageNumber);

      jiRectangle rect = rootAnnotation.getItemBounds(true);

      // java.awt.Rectangle.intersects is false for a rectangle with zero width or height, so a
      // line or point annotation would match no page without this bump to 1.
      if (rect.width == 0)
      {
        rect.width = 1;
      }
      if (rect.height == 0)
      {
        rect.height = 1;
      }

      jiAnnotationItem newItem = null;
      int retByMode;
      int count = 0;

      Point rubberBandPoint = new Point((int)rect.x, (int)rect.y);

      for (int x = 0; x < pageBoundries.length; x++)
      {
        boolean intersects = false;
        // draw type 7: rubberbanded annotation
        if (rect.width == 0 && rootAnnotation.getDrawType() == 7)
        {
          intersects = pageBoundries[x].contains(rubberBandPoint);

          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
          {
            jiLogManager.logText(parentId, "Analyse rubberbanded annotation on page: " + intersects + " -- " + rootAnnotation.getLabel() + " - " + rootAnnotation.getId());
          }
        }
        else
        {
          intersects = rect.getRect().intersects(pageBoundries[x]);

          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
          {
            jiLogManager.logText(parentId, "Analyse annotation on page: " + intersects + " -- " + rootAnnotation.getLabel() + " - " + rootAnnotation.getId());
          }
        }

        if (intersects)
        {
          count++;

          // The page number is the worksheet's first page plus the boundary index, e.g. first page
          // 3 and boundary 2 give page 5.
          retByMode = fp + x;

          // Only the copy on the target page keeps the root label; copies on other pages get a
          // page suffix, e.g. label "A" on page 5 becomes "Ap5".
          if (retByMode == targetPageNumber)
          {
            newItem = (jiAnnotationItem) rootAnnotation.getCopy(parent);
          }
          else
          {
            newItem = (jiAnnotationItem) rootAnnotation.getCopy(parent, true);

            newItem.setLabel(rootAnnotation.getLabel() + "p" + retByMode);
          }

          //set the properties for page mode annotation
          newItem.setPageModeAnnotationCopy(true);
          // Every copy starts temporary with status 0; only a single-page annotation is made
          // editable below.
          newItem.setTemporaryPageModeAnnotation(true);
          newItem.setPageNumber(retByMode);
          newItem.setPageSizeOnly(new Dimension( (int) pageBoundries[x].getWidth(),
                                                 (int) pageBoundries[x].getHeight()), retByMode);
          newItem.adjustPosition(pageBoundries[x].x, pageBoundries[x].y);
          newItem.setStatus(0);

          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
          {
            jiLogManager.logText(parentId, "Page: " + newItem.getLabel() + ", page: " + newItem.getPageNumber(-1) + ", " + newItem.getItemOrigin().x + "," + newItem.getItemOrigin().y + ", status: " + newItem.getStatusString());
          }

          // A failed add is logged and the loop goes on; the copy is still counted, so count can
          // include a copy that never reached the list.
          try
          {
            pageModeAnnotations.addAnnotation(newItem, false, parent);
          }
          catch (Exception e)
          {
            jiLogManager.handleException(parentId, e);
          }
        }
      }
      //now need to determine how many copies there was of the same annotation
      //if just one then unset the tempPageAnnotation flag,
      //as the annotation is editable on that page
      if (count == 1 && newItem != null)
      {
        newItem.setTemporaryPageModeAnnotation(false);
        newItem.setStatus(rootAnnotation.getStatus());

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "Editable: " + newItem.getLabel() + ", status: " + newItem.getStatusString());
        }
      }
    }
    else 
    {
      try
      {
        // Non-drawable annotations have no page geometry, so one unchanged copy is added instead
        // of per-page copies.
        jiAnnotationItem newItem = (jiAnnotationItem) rootAnnotation.getCopy(parent);

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "Non-drawable: " + newItem.getLabel() + ", status: " + newItem.getStatusString());
        }
            
        pageModeAnnotations.addAnnotation(newItem, parent);
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }
    }
  }

  /**
     * sets the status on the pagemode annotations from the working annotations
     */
    private void setPageAnnotationStatuses()
  {
    // Matched by id, so only page copies that share an id with their root annotation get its
    // status.
    if (fileFilter instanceof jiWorksheetFilter)
    {
      for (int x = 0; x < annotations.getCount(); x++)
      {
        //the root annotation
        ji.annotate.api.jiAnnotationItem tempAnnotation = annotations.getAnnotationAt(x);
        //get the pagemode copy
        ji.annotate.api.jiAnnotationItem pageModeCopy = pageModeAnnotations.getAnnotationById(tempAnnotation.getId());

        if (pageModeCopy != null)
        {
          //set the status to that of the rootAnnotation
          pageModeCopy.setStatus(tempAnnotation.getStatus());
        }
      }
    }
  }
  
  /**
   * @param annotationVar ji.annotate.jiAnnotationItem
   * @param copyOfOriginalAnnotationItem ji.annotate.jiAnnotationItem
   */
  @Override
  public final void createSheetModeAnnotation(jiAnnotationItem annotationVar, jiAnnotationItem copyOfOriginalAnnotationItem)
  {
    jiAnnotationItem newItem;
    jiAnnotationLayout layout = null;

    // Unchecked cast: only valid for a worksheet filter, and a null layout would throw here,
    // outside the try.
    layout = ( (jiWorksheetFilter) fileFilter).getSheetLayoutForPage(annotationVar.getPageNumber( -1));

    //always make copy else the original pagemode annotations will have changed
    newItem = (jiAnnotationItem) annotationVar.getCopy(parent);

    newItem.setTemporaryPageModeAnnotation(false);
    newItem.setPageModeAnnotationCopy(false);
    newItem.setPageNumber(layout.getPage());
    newItem.setPageSizeOnly(new Dimension(layout.getWidth(), layout.getHeight()),
                        layout.getPage());

    //if a copy of the earlier sheet annotation is given, use its position
    if(copyOfOriginalAnnotationItem != null)
    {
      //completly reset the position to the before annotation
      newItem.resetPosition(copyOfOriginalAnnotationItem);
    }
    else
    {
      //adjust the position to reflect position in the layout
      newItem.adjustPosition(0L - layout.getX(), 0L - layout.getY());
    }

    try
    {
      sheetModeAnnotations.addAnnotation(newItem, parent);

      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "Sheet: " + newItem.getLabel() + ", page: " + newItem.getPageNumber( -1) + ", , status: " + newItem.getStatusString());
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final void switchToPageModeAnnotations()
  {
    if (fileFilter instanceof jiWorksheetFilter)
    {
      // before making the switch set the page size of the sheet annotations
      if (sheetModeAnnotations == null)
      {
        sheetModeAnnotations = new jiAnnotations(parentId);
      }
      sheetModeAnnotations.removeAll();
      try
      {
        // Snapshot of the working list in sheet mode; switchToSheetModeAnnotations merges
        // page-mode edits back into it.
        sheetModeAnnotations = (jiAnnotations) annotations.getCopy(parent);
        for (int x = 0; x < sheetModeAnnotations.getCount(); x++)
        {
          ji.annotate.api.jiAnnotationItem tempAnnot = sheetModeAnnotations.getAnnotationAt(x);
          if (tempAnnot.isDrawableType())
          {
            jiImageHeader foundHeader = getImageHeader(tempAnnot.getPageNumber(0));
            if (foundHeader != null)
            {
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
              {
                jiLogManager.logText(parentId, "Setting pagesize on " + tempAnnot.getLabel() + " - " +
                                     tempAnnot.getId() + " to " + foundHeader.getAnnotationImageDimensions().toString());
              }
              // Sheet annotations are sized to the image header of their sheet, with page 0 used
              // when no page number is set; without a header the size is left as it was.
              tempAnnot.setPageSizeOnly(foundHeader.getAnnotationImageDimensions(), tempAnnot.getPageNumber(0));
            }
            else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            {
              jiLogManager.logText(parentId, "Could not set page size as image header has not been found, sheet number: " + tempAnnot.getPageNumber(0));
            }
          }
        }
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }

      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "Switching to page mode annotations");
        jiLogManager.logText(parentId, "Number of annotations: " + annotations.getCount());
      }
      // A fresh list is built each time, so page copies from an earlier switch are never mixed in.
      pageModeAnnotations = new jiAnnotations(parentId);

      for (int x = 0; x < annotations.getCount(); x++)
      {
        createPageModeAnnotation((jiAnnotationItem) annotations.getAnnotationAt(x));
      }
      // set the statuses before replacing the
      // working list with the pagemodeList
      setPageAnnotationStatuses();
      annotations.removeAll();
      try
      {
        // The working list is a copy, so page-mode edits leave pageModeAnnotations unchanged as
        // the baseline for the switch back.
        annotations = (jiAnnotations) pageModeAnnotations.getCopy(parent);
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }
    }
  }

  @Override
  public final void switchToSheetModeAnnotations()
  {
    if (fileFilter instanceof jiWorksheetFilter)
    {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "Switching to sheet mode annotations");
      }

      // On the first call the sheet list is empty, so every non-temporary annotation found in the
      // baseline takes the "missing from sheet list" branch and is rebuilt.
      if (sheetModeAnnotations == null)
      {
        //this is the first time through
        //create the empty sheetModeAnnotations
        sheetModeAnnotations = new jiAnnotations(parentId);
      }

      ji.annotate.api.jiAnnotationItem pageModeItem = null;
      jiAnnotationItem editedItem = null;

      // This needs pageModeAnnotations to hold the baseline left by switchToPageModeAnnotations;
      // it is read without a null check in both loops.
      for (int x = 0; x < annotations.getCount(); x++)
      {
        //the version that *might* need copying
        //at the end of this method this will be copied back into
        //the canvas annotations
        editedItem = (jiAnnotationItem) annotations.getAnnotationAt(x);

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "Page annotation " + x + ": " + editedItem.getLabel() + " temp page: " + editedItem.isTemporaryPageModeAnnotation() + ", page: " + editedItem.getPageNumber( -1) + ", status: " + editedItem.getStatusString());
        }

        //the version that originally existed coming into page mode
        pageModeItem = pageModeAnnotations.getAnnotationById(editedItem.getId());

        // Temporary copies are read-only page slices, so edits to them never reach the sheet list.
        if (editedItem.isTemporaryPageModeAnnotation())
        {
          //temporary page copies are not carried back to the sheet
        }
        else
        {
          // if the annotation does not appear on the pagemode list it was added
          // on the pagemode screen
          if (pageModeItem == null)
          {
            //editedItem is "new"
            createSheetModeAnnotation(editedItem, null);

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            {
              jiLogManager.logText(parentId, "New annotation: " + editedItem.getLabel());
            }
          }
          // status 1: changed
          else if (editedItem.getStatus() == 1 ||
                   sheetModeAnnotations.getAnnotationById(editedItem.getId()) == null)
          {
            if (editedItem.isDrawableType())
            {
              ji.annotate.api.jiAnnotationItem ai = sheetModeAnnotations.getAnnotationById(editedItem.
                  getId());
              // remove the current version of the sheetmode item, but we need
              // to retain the original position
              ji.annotate.api.jiAnnotationItem tempItem = null;
              // The old sheet version is removed, but a copy is kept first so its sheet position
              // can be restored when the annotation did not move.
              if (ai != null)
              {
                tempItem = ai.getCopy(parent);
                sheetModeAnnotations.remove(ai);
              }
              // A moved annotation may now lie on a different page, so its sheet position is
              // rebuilt from the layout instead of restored.
              if (editedItem.hasPositionChanged(pageModeItem))
              {
                // need to recreate the sheetmode item as it can change pages
                createSheetModeAnnotation(editedItem, null);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                {
                  jiLogManager.logText(parentId, "Annotation changed/moved : " + editedItem.getLabel()
                                       + " - " + editedItem.getId());
                }
              }
              else
              {
                // not moved, so keep the earlier sheet position
                  createSheetModeAnnotation(editedItem, (jiAnnotationItem) tempItem);

                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                  {
                    jiLogManager.logText(parentId, "Annotation changed: " + editedItem.getLabel()
                        + " - " + editedItem.getId());
                  }
                
              }
            }
            else
            {
              // Non-drawable annotations have no page position, so a plain copy goes straight into
              // the sheet list.
              try
              {
                sheetModeAnnotations.addAnnotation(editedItem.getCopy(parent), false, parent);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                {
                  jiLogManager.logText(parentId, "Annotation copied : " + editedItem.getLabel() + " - " + editedItem.getId());
                }
              }
              catch (Exception e)
              {
                jiLogManager.handleException(parentId, e);
              }
            }
          }
          else
          {
            // no change code, so leave it alone
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            {
              jiLogManager.logText(parentId, "No change: " + editedItem.getLabel());
            }
          }
        }
      }
      // step through the items on the pageModeList and see if any of them don't exist
      // on the annotation list. If not then they have been deleted and are
      // removed from the sheet mode list
      jiAnnotationItem originalItem;
      ji.annotate.api.jiAnnotationItem remainingItem;

      // Deletion pass: an editable baseline item that is no longer in the working list was deleted
      // in page mode, so its sheet version is removed as well.
      for (int x = 0; x < pageModeAnnotations.getCount(); x++)
      {
        //the original item traversed in page mode annotations
        originalItem = (jiAnnotationItem) pageModeAnnotations.getAnnotationAt(x);
        //the edited copy of the item in the page mode annotations
        remainingItem = annotations.getAnnotationById(originalItem.getId());

        if (originalItem.isTemporaryPageModeAnnotation())
        {
          // temporary page copies are skipped
        }
        else if (remainingItem == null)
        {
          //the original item has been deleted from the canvas
          //so remove it from the sheetModeAnnotations

          ji.annotate.api.jiAnnotationItem ai = sheetModeAnnotations.getAnnotationById(originalItem.
              getId());
          if (ai != null)
          {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            {
              jiLogManager.logText(parentId, "Annotation deleted: " + ai.getLabel());
            }

            sheetModeAnnotations.remove(ai);
          }
        }
      }

      // reset the values of the page mode list with the latest in the canvas
      if (pageModeAnnotations == null)
      {
        pageModeAnnotations = new jiAnnotations(parentId);
      }
      else
      {
        pageModeAnnotations.removeAll();
      }
      try
      {
        // The baseline becomes a copy of the current working list, so later page-mode edits are
        // compared against this state.
        pageModeAnnotations = (jiAnnotations) annotations.getCopy(parent);
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }

      // and replace the working list with the sheet mode list
      annotations.removeAll();
      try
      {
        // The working list becomes a copy of the sheet list, so edits made in sheet mode do not
        // change sheetModeAnnotations directly.
        annotations = (jiAnnotations) sheetModeAnnotations.getCopy(parent);
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }
    }
  }

  @Override
  public final void setShowHiddenCells(boolean value)
  {
    try
    {
      // Ignored whenever printing or in a temp worker, on the server as well.
      if (printing || tempWorker)
      {
        return;
      }

      prefs.setShowHiddenCells(value);

      if (fileFilter != null)
      {
        if (fileFilter instanceof jiWorksheetFilter)
        { 
          ((jiWorksheetFilter) fileFilter).setShowHiddenCells(value);
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final boolean isShowHiddenCells()
  {
    try
    {
      if (printing || tempWorker)
      {
        return false;
      }
      else
      {
        return prefs.getShowHiddenCells();
      }
    }
    catch (Exception e)
    {
        jiLogManager.handleException(parentId, e);
      return false;
    }
  }

  @Override
  public final void showHiddenCells()
  {
    try
    {
      if (fileFilter != null)
      {
        if (fileFilter instanceof jiWorksheetFilter)
        { 
          ((jiWorksheetFilter) fileFilter).showHiddenCells();
          adjustAnnotationsForHiddenCells(annotations, false);
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final void hideHiddenCells()
  {
    try
    {
      if (fileFilter != null)
      {
        if (fileFilter instanceof jiWorksheetFilter)
        { 
          ((jiWorksheetFilter) fileFilter).hideHiddenCells();
          adjustAnnotationsForHiddenCells(annotations, true);
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final void adjustAnnotationsForHiddenCells(jiAnnotations annotations, boolean hiding)
  {
    try
    {
      if (fileFilter != null)
      {
        if (fileFilter instanceof jiWorksheetFilter)
        { 
          // Annotations are only adjusted when the sheet actually has hidden cells.
          if ( ((jiWorksheetFilter) fileFilter).isHiddenCellsPresent())
          {
            ((jiWorksheetFilter) fileFilter).adjustAnnotationsForHiddenCells(annotations, hiding);
          }
        }
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }
  
  /**
   * Updates the magnifier from the current working image, if there is one.
   */
  private final void updateMagnifier()
  {
    try
    {
      // ensure reference is not null
      if (!isTempImageNull())
      {
        // set image
        updateMagnifierImage(tempImage.workingRender.getImage());
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

}
