package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Vector;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterVersion;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.io.jiFileUtils;
import ji.io.jiModuleException;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiToolbarConfigUtil;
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

/**
 * Main panel class.
 */
public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener,
                                                   jiDisplayListener, jiClipListener, jiJavaScriptListener,
                                                   jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener,
                                                   jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback,
                                                   jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger
{
   protected final      jiDocHandler         document;
   private              String               strLastDoc;
   private              boolean              appletStoppedFinally; 
   private              Object               originalDoc;
   private              String               strOpenError;                      //file display error, if any
   private              boolean              alwaysUseServer;
   private              boolean              blockButtonAccess;             //don't let user toggle buttons when changing docs
   private final        Vector<String>       hiddenAnnotationButtons = new Vector<String>(); //will contain hidden buttons
   private              boolean[]            saveSelectedPages;             //which pages are selected to save
   private              boolean              savingAnnots;                  //saving annotations
   private              int                  saveNumSelected;               //number of pages selected to save
   private              int                  saveNumActual;                 //number of pages actually used
   private jiAnnotations separatorAnnotations;           //annots after separator page
   private       URL    serverAnnotationHandler;
   private Object separatorAnnotationsSource;    //file or xml doc with separator annotations
   private boolean clearThumbnails = true;     //if true - will clear thumbnails next open operation
   private String  postPrefix;                 //last opened document's web post prefix

   String parentId;
   private String attachmentId;          //attachment document's source
   /**
    * Stores whether we encountered an error to shutdown the applet.
    */
   private boolean appletStopped;


   private boolean docIsLocal;

   /**
    * Filename to use for saving locally.
    */
   private String               saveFilename;

   /**
    * Format type override for documents that are saved locally.
    */
   private String               saveFilenameFormat;


   /**
    * If true, only save annotations and not a copy of the document.
    */
   private boolean justSavingAnnots;

   /**
    * The entire set of annotations for the current document.  Includes annotations on all pages.
    */
   private jiAnnotations annotations;      //in memory annotations - full set

   /**
    * Class to hold the selected filename and the overrided type for a certain file.
    */
   class SaveFile {
      String filename;
      String overrideType;

      SaveFile(String filename, String overrideType) {
         this.filename = filename;
         this.overrideType = overrideType;
      }
   }

   /**
    * Save annotations and set the save flag to false.
    *
    * @param sheetMode - true to force the viewer to save in Excel sheet mode
    * @param promptAllowed - whether a final prompt is allowed
    * @param forceServer - force annotations to be saved to server
    * @param isFilenetSave - true to only check FileNET page rotation changes instead of
    *   the general annotation changed flag
    * @see #alwaysUseServer
    */

   final void saveAnnotations(boolean sheetMode, boolean promptAllowed, boolean forceServer, boolean isFilenetSave) {
      // savingAnnots is cleared on the early return and again after both catch blocks. Code that
      // checks it during the save must not see it left set.
      savingAnnots = true;                            //so we don't set changed to true
      try {
         if (!isAnnotateAllowed() || !isDocumentOpen()) {
            savingAnnots = false;
            return;
         }

         // A value of 1 records that this call switched to sheet-mode annotations. The worksheet
         // block at the end uses it to switch back to page mode and regenerate.
         int saveViewMode = 0;
         saveAnnotation();

         // Handling annotations for Excel documents
         if (isWorksheetDocument()) {
            //adjust annotationsForHiddenCells
            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) &&
                !isShowHiddenCells()) {
               // This call (false) is paired with the same call using true after the save. Both
               // run under the same config check, so the annotations are restored once written.
               adjustAnnotationsForHiddenCells((jiAnnotations)getAnnotations(), false);
            }
            //make sure on spreadsheet mode and change annotations back accordingly
            if (isForcedPageMode() || !isSheetViewMode()) {
               if (!document.isMultipleFiles()) {
                  // A single-file worksheet is always saved in sheet mode, whatever the caller
                  // passed.
                  sheetMode = true;                  //override parameter
                  switchToSheetModeAnnotations();
                  saveViewMode = 1;
               }
            }
         }

         maintainAnnotInfo();
         
         Object source = document.getCurrentDoc();

         boolean annotSave = false;
         if (isFilenetSave) {
            if (isFileNET() &&
                isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION)) {
               annotSave = document.isFilenetPageRotationAnnotationsUpdated();
            }
         }
         else {
            // When not checking FileNET rotation, the general annotation changed flag decides
            // whether anything is saved.
            annotSave = (!isAnnotationsChanged()) ? false : true;
         }

         if (annotSave) {
            String displayFileName = "";
            try {
               if (source instanceof String) {
                  displayFileName = (String)source;
               }
               else {
                  displayFileName = ((URL)source).toString();
               }
            }
            catch (Exception e) {
               jiLogManager.handleException(parentId, e);
           }
            
            //from here on annotSave is true when saving to the server
            annotSave = (source instanceof String || displayFileName.startsWith("file:")) ? false : true;

            //on a display error, decide by the last requested document
            if (isSet(jiDocumentConfig.SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS) &&
                strOpenError != null) {
               // With a display error, the source above may not be the requested document. Server
               // saving then follows strLastDoc: true only for a URL that does not start with
               // "file:".
               annotSave = (jiUtil.isURL(strLastDoc) && !strLastDoc.startsWith("file:")) ? true : false;
            }
            //only annots to old storage need to change
            boolean annotsChanged = !isAttachmentDocument() && isWangAnnotationsChanged();
           
            // Configured server storage overrides the local/server decision made above.
            if (alwaysUseServer && serverAnnotationHandler != null) {
               annotSave = true;
            }

            if (!appletStoppedFinally) {
                 if (annotsChanged && annotSave && getSaveURL() == null) {
                    String msg = strRes(983) + "\n";
                    String msgFull = msg + strRes(984);
                 }

               else if (!annotSave) {
                  //will automatically save or prompt depending on appletStopped flag
                  boolean prompt = true;

                  // When prompt ends false, the in-memory annotations are discarded below without
                  // saving. It stays true only when ANNOTATION_AUTO_PROMPT is set and either
                  // promptAllowed was already false (which ANNOTATION_AUTO_SAVE forces) or
                  // appletStopped is set.
                  if (isSet(jiDocumentConfig.ANNOTATION_AUTO_SAVE)) {
                     promptAllowed = false;               //never prompt
                  }
                  if (!isSet(jiDocumentConfig.ANNOTATION_AUTO_PROMPT)) {
                     prompt = promptAllowed = false;      //never prompt
                  }
                  if (promptAllowed && !(appletStopped)) {
                     prompt = false;
                  }

                  if (!prompt) {
                     try {
                        jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
                        if (allAnnots != null) {
                           allAnnots.removeAll(true);
                           allAnnots.releaseResources();
                        }
                     }
                     catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                  }
                  else {

                     if (annotsChanged) {
                        //if save for multiple files annotations is specified
                        if (document.isMultipleFiles() &&
                            jiConfig.isSet(jiConfig.ANNOT_SAVE_SEPARATE_PAGES, parentId)) {
                        
                           // N is 0 based here; isWangAnnotationsChanged(N) adds 1 itself. Each
                           // changed page gets its own saveDocument call with a one-page
                           // selection. With 3 pages and only index 1 changed, saveSelectedPages
                           // is {false, true, false} and saveNumActual is 1.
                           for (int N = 0; N < getNumPages(true); N++) {
                              if (isWangAnnotationsChanged(N)) {
                                 String filename = document.getPageURL0Based(N);
                                 //save changes to a separate file for each page that has changed
                                 saveFilename = filename;
                                 saveFilenameFormat = null; //no document to save
                                 saveNumSelected = getNumPages(true);
                                 saveSelectedPages = new boolean[saveNumSelected];
                                 saveSelectedPages[N] = true;
                                 saveNumActual = 1;
                                 justSavingAnnots = true;
                                 saveDocument(false);  //saves the active pages only
                              }
                           }
                        }
                        else {
                           SaveFile saveFile = getSaveFilename(displayFileName, null, false);
                           saveFilename = saveFile.filename;
                           // The override type from the chosen file, if any, becomes the save
                           // format.
                           saveFilenameFormat = (saveFile.overrideType != null) ? saveFile.overrideType : null;
                           justSavingAnnots = true;
                           saveDocument(false);  //saves the active pages only
                        }
                     }

                     showDroppedAnnotsError(null, true);

                     // In Wang-only mode the save above already wrote the annotations into the
                     // file. Only the changed flag and toolbar are reset; otherwise a separate
                     // annotation file is written as well.
                     if (isSavingWangOnly(true /* local */)) {
                        setAnnotationsChanged(false);       //there was a save, mark for future
                        enableAnnotationButtons();          //and re-enable toolbar
                     }
                     else {
                        saveAnnotationsInFile(getAnnotFilename(displayFileName,
                              attachmentId != null), null, false, sheetMode);
                     }
                  }
               }

               else if (annotSave) {
                  // With a save URL, the Wang annotations are first written through saveDocument.
                  // The web annotation update below then runs whether or not they changed.
                  if (getSaveURL() != null) {  //annots to old storage
                     if (annotsChanged) {
                        //if save for multiple files annotations is specified
                        if (document.isMultipleFiles() &&
                            jiConfig.isSet(jiConfig.ANNOT_SAVE_SEPARATE_PAGES, parentId)) {
                            for  (int N = 0; N < getNumPages(true); N++) {
                              if (isWangAnnotationsChanged(N)) {
                                 //save changes to a separate file for each page that has changed
                                 saveFilename = null;
                                 saveFilenameFormat = null;
                                 saveNumSelected = getNumPages();
                                 saveSelectedPages = new boolean[saveNumSelected];
                                 saveSelectedPages[N] = true;
                                 saveNumActual = 1;
                                 justSavingAnnots = true;
                                 saveDocument(false);  //saves the active pages only
                              }
                           }
                           
                        }
                        else {                                         //no multiple file annotations
                           saveFilename = null;
                           saveFilenameFormat = null;
                           justSavingAnnots = true;
                           saveDocument(false);
                        }
                     }
                  }
                  // The local flag of the document selects which writing mode the dropped
                  // annotation message reflects.
                  showDroppedAnnotsError(null, docIsLocal);

                  Object place = null;

                  if (getSaveURL() != null) { //specified web server annotation storage
                     String url;
                     // The type parameter is appended with "?" or "&" depending on whether the
                     // save URL already has a query. For example "s" becomes "s?type=ANNOTATION"
                     // and "s?id=5" becomes "s?id=5&type=ANNOTATION".
                     if (getSaveURL().indexOf("?") == -1) {
                        url = getSaveURL() + "?" + "type=ANNOTATION";
                     }
                     else {
                        url = getSaveURL() + "&" + "type=ANNOTATION";
                     }
                     // A malformed URL throws here. The generic catch below only prints the trace;
                     // savingAnnots is still cleared afterwards.
                     URL uHandler = new URL(url);

                     String saveMethod = null;
                     // Save URL type 2 sends through a servlet and 1 by post; any other type
                     // leaves the method null.
                     if (getSaveURLType() == 2) {
                        saveMethod = "servlet";
                     }
                     else if (getSaveURLType() == 1) {
                        saveMethod = "post";
                     }
                     int numPages = getNumPages();
                     // Every page is marked, so the full annotation set is sent, not only changed
                     // pages.
                     boolean pages[] = new boolean[numPages];
                     for (int i = 0; i < numPages; ++i) {
                        pages[i] = true;
                     }
                     updateServerAnnotations((jiAnnotations) getAnnotations(), sheetMode, uHandler,
                           saveMethod, postPrefix, true /* maintain mark */, pages, false);
                  }
                  else {
                       updateServerAnnotations(sheetMode, forceServer, null, isFilenetSave);
                  }
               }
            }
         }
         if (isWorksheetDocument()) {
            //adjust annotationsForHiddenCells
            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) &&
                !isShowHiddenCells()) {
               adjustAnnotationsForHiddenCells((jiAnnotations)getAnnotations(), true);
            }
            //switch back to page mode if changed above
            if (saveViewMode == 1) {
               switchToPageModeAnnotations();
               // The page layout is regenerated after switching back so the display matches the
               // restored page-mode annotations.
               document.generate();
            }
         }
      }
      catch (jiModuleException e) {
         // This module message is not treated as an error. Annotations are marked as retrieved and
         // a warning is logged instead.
         if ("attachAnnotUnLic".equals(e.getMessage())) {
             setAnnotationsRetrieved(true);
            jiLogManager.logText(parentId, "WARNING:  The attachment annotation feature is only available with the Office Module.  \nTo disable this warning - set attachmentAnnotations=off in the HTML parameters." );
         }
         else {
            jiLogManager.handleException(parentId, e);
          }
      }
      catch (Exception e) {
         e.printStackTrace();
        }
      savingAnnots = false;                           //done save
   }

   /**
    * Removes the annotation info entries of pages without drawable annotations, or updates
    * the annotation info of a single document that has some.
    */
   private void maintainAnnotInfo() {
      // This only applies to jiFilterVersion filters, and only while DISABLE_ANNOT_INFO is not
      // set.
      if (document.getFullPageFileFilter() instanceof jiFilterVersion &&
          !jiDocumentConfig.isSet(parentId, jiDocumentConfig.DISABLE_ANNOT_INFO)) {
         Object place = null;
         if (document.isMultipleFiles() && getPages() != null) {
            // Pages are 1 based here; page 2 looks up label "ANNOTINFO2". The entry is removed
            // from both the page set and the full set so they stay in step.
            for (int N = 1; N < getPages().length + 1; N++) {
               jiAnnotations pageAnnots = (jiAnnotations)getAnnotations(N);
               if (!pageAnnots.hasDrawableAnnotations()) {
                  ji.annotate.api.jiAnnotationItem annotInfo = getAnnotations()
                        .getAnnotationByLabel("ANNOTINFO" + N);
                  if (annotInfo != null) {
                     pageAnnots.removeAnnotation(annotInfo);
                     if (annotations != null) {
                        annotations.removeAnnotation(annotInfo);
                     }
                  }
               }
            }
         }
         else {
            jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
            // A document without drawable annotations loses its info entry. Otherwise the entry is
            // refreshed.
            if (!allAnnots.hasDrawableAnnotations()) {
               ji.annotate.api.jiAnnotationItem annotInfo = getAnnotations()
                     .getAnnotationByLabel("ANNOTINFO");
               if (annotInfo != null) {
                  allAnnots.removeAnnotation(annotInfo);
                  if (annotations != null) {
                     annotations.removeAnnotation(annotInfo);
                  }
               }
            }
            else {
               updateAnnotInfo(-1);
            }
         }
      }
   }

   /**
    * Method to check whether only wang annotations will be saved in a wang filter.
    * @param local true to check the local annotation mode, false to check server
    * @return true if will only save wang annotations in a wang filter
    */
   private boolean isSavingWangOnly(boolean local) {
      // True only for annotation writing mode 1 when the current filter can store annotations
      // itself.
      return (jiUtil.getAnnotationWritingMode(local, parentId) == 1 &&
              document.canSaveAnnotationsInFilter());
   }


   /**
    * Method to handle annotations that are not supported by the wang format.
    * @param selectedPages the selected pages - not used currently
    * @param localDoc true if in local mode
    * @see #isSavingWangOnly
    */
   public void showDroppedAnnotsError(boolean[] selectedPages, boolean localDoc) {
      String droppedNotesMessage = null;

      if (isSavingWangOnly(localDoc)) {
         droppedNotesMessage = strRes(995);
      }
      else {
         droppedNotesMessage = strRes(996);
      }

      boolean dropNoteSet = jiConfig.isSet(jiConfig.UNSUPPORTED_WANG_ERROR, parentId);
      //check if drop note set and writing mode is wang or both
      if (dropNoteSet &&
          (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 1 ||
           jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 3)) {
         jiAnnotations allAnnots = (jiAnnotations)getAnnotations();               //the current visible annotaions
      }
   }

   /**
    * Returns whether the wang annotations of the document have changed.
    */
   public boolean isWangAnnotationsChanged() {
      jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
      return document.isWangAnnotationsChanged(allAnnots, docIsLocal, null);
   }

   /**
    * Returns whether the wang annotations of a page have changed.
    * @param page 0 based page number
    */
   public boolean isWangAnnotationsChanged(int page) {
      jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
      // Converts the 0 based page to the 1 based page array expected by the handler.
      return document.isWangAnnotationsChanged(allAnnots, docIsLocal, new int[]{page + 1});
   }

   /**
    * Returns the file or xml doc holding the separator annotations.
    */
   public final Object getSeparatorAnnotationsSource() {
      return separatorAnnotationsSource;
   }

   /**
    * Reloads the separator annotations from their source, if any.
    */
   public final jiAnnotations loadSeparatorAnnotations()
   {
      try {
         //free previous annotations
         releaseSeparatorAnnotations();

         if (separatorAnnotationsSource != null) {
            parseAnnotationFile(separatorAnnotationsSource, 1, getPage());  //1 based pages
         }
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
     }
      return separatorAnnotations;
   }

   /**
    * Set the flag used for clearing the thumbnail panel on the next open operation.
    * @param clearThumbnails - true to enable the default, false to disable clearing of thumbnails
    */
   public final void setClearThumbnailsOnNextOpen(boolean clearThumbnails)  {
      // The field is stored before delegating, so it keeps the new value even if the document call
      // throws.
      this.clearThumbnails = clearThumbnails;
      try {
         if (document != null)  {
            document.setClearThumbnailsOnNextOpen(clearThumbnails);
         }
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
     }
   }

   /**
    * Initialize the annotation buttons.
    * @see #hideAnnotationButton
    */
   public void initializeAnnotationButtons(boolean docOpening) {
      initializeAnnotationButtonsAction(docOpening);
   }

   /**
    * Actual method to initialize annotation buttons
    * @see #hideAnnotationButton
    */
   public void initializeAnnotationButtonsAction(boolean docOpening) {
      try {
         //hide specified buttons

         jiToolbarConfigUtil annotConfigUtil = new jiToolbarConfigUtil(parentId);

         boolean flag = false;
         boolean setAnnotToolbarVisible = true;
         String[] buttons = annotConfigUtil.getAnnotationHideButtons(parentId);

         if (buttons!=null) {
            // The old count is compared after re-hiding. Only a change in the number of hidden
            // buttons forces a revalidate when no button was named.
            int oldHiddenAnnotationButtonsSize = 0;          //the old number to check against new number to see if any changed
            if (hiddenAnnotationButtons != null) {
               oldHiddenAnnotationButtonsSize = hiddenAnnotationButtons.size();
            }
            // Previously hidden buttons are cleared first, so a button dropped from the config
            // becomes visible again.
            clearHideAnnotationButton();

            if (buttons != null) {
               for (int N = 0; N < buttons.length; N++) {
                  // A "show" entry (any case) does not hide a button. It makes the whole
                  // annotation toolbar invisible.
                  if (buttons[N].toLowerCase().equals("show")) {
                     setAnnotToolbarVisible =   false;
                  }
                  else {
                     hideAnnotationButton(buttons[N]);
                     flag = true;
                  }
               }
            }
            //if the number of hidden buttons changed, force revalidate
            if (hiddenAnnotationButtons != null && oldHiddenAnnotationButtonsSize != hiddenAnnotationButtons.size()) {
               flag = true;
            }
            if (setAnnotToolbarVisible) {
               if (!isAnnotToolsVisible())  {
                  setAnnotToolsVisible(true);
               }
            }
            else {
               if (isAnnotToolsVisible())  {
                  setAnnotToolsVisible(false);
               }
            }
         }
         
         if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) ||
             jiLogManager.showAppletMethods ||
             jiLogManager.showClose ||
             jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
            jiLogManager.logText(parentId, "initializeAnnotationButton");
         }

         // Context hiding is reset on every call, then rebuilt from the current config below.
         resetHideAnnotationContextButtons();

         // For each entry, [0] lists the buttons and [1] is passed with each of them. Any context
         // config at all forces a revalidate.
         String contextButtons[][][] = annotConfigUtil.getContextHiddenButtonConfig();
         if (contextButtons != null) {
            flag = true;
            for (int N = 0; N < contextButtons.length; N++) {
               for (int M = 0; M < contextButtons[N][0].length; M++) {
                  hideAnnotationContextButton(contextButtons[N][0][M], contextButtons[N][1]);
               }
            }
         }

         // Revalidation, button enabling and repaint happen only when the hidden set may have
         // changed.
         if (flag) {
            revalidateComponentsEDT();
            enableAnnotationButtons(false);
            repaint();
         }
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
     }
   }

   /**
    * Opens a document without any listener.
    *
    * @param original  Original input source (should be a String array is mulitple files).
    * @param src - file, url, or String array if multiple files
    * @param p - multiple file display mode
    * @param pag - initial page
    * @param att - file attributes, String array is source is mulitple files and may be null
    * @param postPrefix - post prefix
    * @param post - post args, String array if source is mulitple files and may be null
    * @return true if OK to continue, false otherwise
    */
   private boolean openDocument(Object original, String src, String p, int pag, Object[] att,
                                Object postPrefix, Object post[])
                                throws Exception
   {
      return openDocument(original, src, p, pag, att, postPrefix, post, null);
   }

   /**
    * Opens document with listener that will be notified when done or when error.
    *
    * @param original  Original input source (should be a String array if multiple files).
    * @param src - file, url, or String array if multiple files
    * @param p - multiple file display mode
    * @param pag - initial page
    * @param att - file attributes, String array is source is mulitple files and may be null
    * @param prefix - post prefix
    * @param post - post args, String array if source is mulitple files and may be null
    * @param listener - listener, may be null
    * @return true if OK to continue, false otherwise
    */
   private boolean openDocument(
      Object original, String src, String p, int pag, Object[] att, Object prefix,
      Object[] post, jiDocumentListener listener)
      throws Exception
   {

      // If blockButtonAccess was set, it is lifted for the open. It is put back only when the open
      // fails or throws; after a successful open it stays false.
      boolean blockEnable = false;
      if (blockButtonAccess) {
         blockEnable = true;
         blockButtonAccess = false;
      }

      try {
         boolean ok = openDocumentAction(original, src, p, pag, att, prefix, post, listener);
         if (!ok) {
            // A failed open forgets the original source and hides the retrieval text before
            // returning false.
            originalDoc = null;
            hideRetrievalText(false);

            if (blockEnable) {
               blockButtonAccess = true;

            }

         }
         return ok;
      }
      catch (Exception e) {
         try {
            if (blockEnable)
               blockButtonAccess = true;
         }
         catch (Exception e1) {
            ;
         }
         // The original exception is rethrown once button blocking has been restored.
         throw e;
      }
   }

   /**
    * Sets whether local files are encrypted.
    */
   public void setEncryptedLocalFiles(boolean flag)
   {
      jiFileUtils.setEncryptLocalFiles(parentId, flag);
   }

   /**
    * Returns whether local files are encrypted.
    *
    * @return  true if encrypted, false if not.
    */
   public boolean isEncryptedLocalFiles()
   {
      return jiFileUtils.isEncryptingLocalFiles(parentId);
   }
}
