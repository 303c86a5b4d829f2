package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotations;
import ji.annotate.jiSubstitution;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiURLFragmentUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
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
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiParameterProvider;

public class jiDocument extends jiPanel implements ActionListener,
    jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener,
    jiJavaScriptListener, jiCleanUp, ItemListener,
    jiDispatchListener, jiDocumentListener, jiUpdatePanel,
    jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext,
    jiLogger {

   private final void setDocDocumentIndexFile(URL aurl) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading index file(URL) :  <" + aurl + ">");

      if (aurl != null) {
         boolean linked = false;
         jiNetCache cache = null;
         try {
            // get index file
            jiUtil2.setRetrievalText(false, null);
            jiUtil2.setRetrievalText((String)null);
            cache = new jiNetCache(parentId);
            cache.addjiStatusListener(this);
            cache.setAlwaysShowProgress(true);
            // The downloaded copy is handed to the file overload and then dropped from the cache.
            LocalDocumentSource indexFile = cache.getFile(11,
            aurl, true, useCacheForAnnotations, getPageDescription(), this, this,
            this);
            if (indexFile != null) {
               setDocDocumentIndexFile(indexFile);
               cache.removeFile(indexFile);
            }
         } catch (Exception ex) {
            // Both branches report the exception exactly once. The linked flag only stops a second
            // report.
            if ((closing == false) && (stopping == false)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         } finally {
            if (cache != null)
               cache.setAlwaysShowProgress(false);
            if (cache != null)
               cache.releaseResources();
         }
      }
   }

   private final void setDocDocumentNameIndexFile(URL aurl) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading document index file(URL) :  <" + aurl + ">");

      if (aurl != null) {
         boolean linked = false;
         jiNetCache cache = null;
         try {
            // get index file
            jiUtil2.setRetrievalText(false, null);
            jiUtil2.setRetrievalText((String)null);
            cache = new jiNetCache(parentId);
            cache.addjiStatusListener(this);
            cache.setAlwaysShowProgress(true);
            // The downloaded copy is handed to the file overload and then dropped from the cache.
            LocalDocumentSource indexFile = cache.getFile(12,
            aurl, true, useCacheForAnnotations, getPageDescription(), this, this,
            this);
            if (indexFile != null) {
               setDocDocumentNameIndexFile(indexFile);
               cache.removeFile(indexFile);
            }
         } catch (Exception ex) {
            // Both branches report the exception exactly once. The linked flag only stops a second
            // report.
            if ((closing == false) && (stopping == false)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         } finally {
            if (cache != null)
               cache.setAlwaysShowProgress(false);
            if (cache != null)
               cache.releaseResources();
         }
      }
   }

   private final void setDocDocumentIndexFile(String filename) {
      setDocDocumentIndexFile(new FileLocalDocumentSource(filename));
   }

   /**
    * Lines are read in the default encoding for parentId. A null result leaves the current index
    * unchanged.
    */
   private final void setDocDocumentIndexFile(LocalDocumentSource file) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading index file(FILE) :  <" + file + ">");

      if (file != null) {
         try {
            // get index file
            String[] indexLines = file.readFileAsStringList(isSuppressEmptyMessages(),
            getComponent(), jiUtil.getDefaultEncoding(parentId),
            parentId, false, true);
            if (indexLines != null)
               setDocDocumentIndex(indexLines);
         } catch (Exception ex) {
            boolean linked = false;
            if ((closing == false) && (stopping == false) && (document != null)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         }
      }
   }

   private final void setDocDocumentNameIndexFile(String filename) {
      setDocDocumentNameIndexFile(new FileLocalDocumentSource(filename));
   }

   /**
    * Lines are read in the default encoding for parentId. A null result leaves the current name
    * index unchanged.
    */
   private final void setDocDocumentNameIndexFile(LocalDocumentSource file) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading document index file(FILE) :  <" + file + ">");

      if (file != null) {
         try {
            // get index file
            String[] indexLines = file.readFileAsStringList(isSuppressEmptyMessages(),
            getComponent(), jiUtil.getDefaultEncoding(parentId),
            parentId, false, true);
            if (indexLines != null)
               setDocDocumentNameIndex(indexLines);
         } catch (Exception ex) {
            boolean linked = false;
            if ((closing == false) && (stopping == false) && (document != null)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         }
      }
   }

   private jiDocumentConfig config;
   protected final jiDocHandler document;
   private long timeoutMillis;
   private long timeoutTimer;
   private jiThread timeoutThread;
   private boolean timedOut;
   /**
    * Index order is fixed by setVisibleImageButtons. It differs from imageKeysVisible: here index
    * 6 is url, there it is full.
    */
   private final boolean[]visibleImageButtons = new boolean[11];
   private boolean visibleImageButtonsUsed;
   /**
    * Index order is fixed by setVisibleImageKeys.
    */
   private final boolean[]imageKeysVisible = new boolean[11];
   boolean docIsNewWindow;
   private boolean useCacheForAnnotations;
   private boolean stopping;
   private boolean releasing;
   private boolean defaultPrintDoc = true;
   private boolean closing;
   private boolean transformAllPages;
   private jiAnnotate annotationProcessor;
   private Map<String, jiSubstitution> templateSubstitutions;
   private URL serverAnnotationHandler;
   private String serverAnnotationHandlerParams;
   private Object annotationsSource;
   private String postPrefix;
   String parentId;
   private boolean annotationFileSetFromJavascript;

   public void setVisibleImageButtons(boolean anext, boolean aprev,
   boolean alast, boolean afirst, boolean acopy,
   boolean aexport, boolean aurl, boolean aclose,
   boolean aconf, boolean asave, boolean aserver) {

      // Records that the buttons were configured explicitly.
      visibleImageButtonsUsed = true;
      visibleImageButtons[0] = anext;
      visibleImageButtons[1] = aprev;
      visibleImageButtons[2] = alast;
      visibleImageButtons[3] = afirst;
      visibleImageButtons[4] = acopy;
      visibleImageButtons[5] = aexport;
      visibleImageButtons[6] = aurl;
      visibleImageButtons[7] = aclose;
      visibleImageButtons[8] = aconf;
      visibleImageButtons[9] = asave;
      visibleImageButtons[10] = aserver;
   }

   public void setVisibleImageKeys(boolean anext, boolean aprev,
   boolean alast, boolean afirst, boolean acopy,
   boolean aexport, boolean afull, boolean aurl,
   boolean aclose, boolean aconf, boolean asave) {

      imageKeysVisible[0] = anext;
      imageKeysVisible[1] = aprev;
      imageKeysVisible[2] = alast;
      imageKeysVisible[3] = afirst;
      imageKeysVisible[4] = acopy;
      imageKeysVisible[5] = aexport;
      imageKeysVisible[6] = afull;
      imageKeysVisible[7] = aurl;
      imageKeysVisible[8] = aclose;
      imageKeysVisible[9] = aconf;
      imageKeysVisible[10] = asave;
   }

   public final void setDefaultPrintDoc(boolean newDefaultPrintDoc) {
      defaultPrintDoc = newDefaultPrintDoc;
      setPrintButtonHelp();
   }

   public final void setTransformAllPages(boolean flag) {
      transformAllPages = flag;
   }

   public final boolean isTransformAllPages() {
      return transformAllPages;
   }

   private final void setPrintButtonHelp() {
   }

   public final boolean isDefaultPrintDoc() {
      return defaultPrintDoc;
   }

   /**
    * Sets the timeout.
    *
    * @param aval The new timeout value
    */
   public final void setTimeout(int aval) {
      // Errors are logged, not thrown to the caller.
      try {
         setTimeoutAction(aval);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   final void setTimeoutAction(int aval) {
      if (aval > 0) {
         // Multiplying by a long avoids int overflow for large second counts, e.g. 30 becomes
         // 30000 ms. Zero or negative values leave the current timeout unchanged.
         timeoutMillis = aval * 1000L;
         wakeUpAction();
      }
   }

   /**
    * Returns the timeout value.
    *
    * @return The timeout
    */
   public final int getTimeout() {
      // Whole seconds, truncated: 1500 ms returns 1.
      return (int)(timeoutMillis / 1000);
   }

   /**
    * returns the time left before the viewer times out.
    *
    * @return an <code>int</code> value
    */
   public final int getTimeLeft() {
      // Truncated to seconds. It can be negative if the deadline has passed before timedOut is
      // set.
      if ((timeoutTimer > 0) && (timedOut == false))
         return (int)((timeoutTimer - System.currentTimeMillis()) / 1000);
      else
         return 0;
   }

   /**
    * Returns true if the timer has expired.
    *
    * @return true if the viewer has timed out
    */
   public final boolean isTimedOut() {
      return timedOut;
   }

   /**
    * Resets the timeout counter and, if necessary, re-enable the user
    * interface.
    */
   public final void wakeUp() {
      try {
         wakeUpAction();
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   final void wakeUpAction() {
      try {
         if (timedOut) {
            try {
               setEnabled(true);
               showStatus("");
            } catch (Exception ex2) {
               jiLogManager.handleException(parentId,ex2);
            }
         }
         // The flag must be cleared before resetTimeout, which does nothing while isTimedOut() is
         // true.
         timedOut = false;
         resetTimeout();
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * reset timout watchdog.
    */
   public final void resetTimeout() {
      // Only runs with a positive timeout and while not timed out. It pushes the deadline forward,
      // e.g. now + 30000 ms for a 30 s timeout, and resets the idle counters the watchdog reads.
      try {
         if ((isTimedOut() == false) && (timeoutMillis > 0)) {
            timeoutTimer = System.currentTimeMillis() + timeoutMillis;
            jiUtil.lastMouseEvent = 0;
            jiUtil.lastKeyEvent = 0;
            jiUtil.lastOperation = System.currentTimeMillis();
            startTimeOut();
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Only one watchdog thread is started. Later resets only move timeoutTimer.
    */
   private final void startTimeOut() {
      try {
         if (timeoutThread == null)
            timeoutThread = jiThreadFactory.createAndStart(parentId,new jiTimeoutRunnable(), 1);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Stops the timout watchdog.
    */
   public final void stopTimeout() {
      try {
         stopTimeoutAction();
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Waking happens before the fields are zeroed, so a timed-out UI is re-enabled. Zeroing
    * afterwards makes getTimeLeft return 0. Waking is skipped while releasing.
    */
   final void stopTimeoutAction() {
      try {
         if (!releasing)
            wakeUpAction();
         timeoutMillis = 0;
         timeoutTimer = 0;
         if (timeoutThread != null)
            jiUtil.waitForThread(timeoutThread,parentId);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   public final void fireStartEvent() {
      try {
         fireJSEvent(this, 22, "ready", 0, 0, 0, 0);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   public final void setAnnotationPostPrefix(String value) {
      postPrefix = value;
   }

   public final void setServerAnnotationHandler(URL handler) {
      setServerAnnotationHandler(handler, null);
   }

   /**
    * Needs both a burner document id in the configuration and a burn handler.
    */
   public final boolean isBurnConfiguredFromServer() {
      if ((config.isSet(jiDocumentConfig.BURNER_DOCID) != false) &&
      (getServerAnnotationBurnHandler() != null))
         return true;

      return false;
   }

   /**
    * A null or empty string clears the burn URL. A malformed URL is logged and the previous
    * setting stays.
    */
   public final void setServerAnnotationBurnHandler(String burnHandler1, boolean burn1) {
      try {
         if (!jiUtil.isEmpty(burnHandler1))
            setServerAnnotationBurnHandlerAction(new URL(burnHandler1), burn1);
         else
            setServerAnnotationBurnHandlerAction(null, burn1);
      } catch (Exception bhex) {
         jiLogManager.logText(parentId, docIsNewWindow + ": Problem with annotation handler: " + burnHandler1 + "...");
         bhex.printStackTrace();
      }
   }

   public final void setServerAnnotationHandler(URL handler1, String params) {
      try {
         setServerAnnotationHandlerAction(handler1, params);
      } catch (Exception bhex) {
         jiLogManager.logText(parentId, docIsNewWindow + ": Problem with annotation handler: " + handler1 + "...");
         bhex.printStackTrace();
      }
   }

   /**
    * Sets the server-side annotation burn handler; the boolean flag is
    * currently not used.
    *
    * @param aurl         an <code>URL</code> value
    * @param useJpegCache a <code>boolean</code> value
    */
   final void setServerAnnotationBurnHandlerAction(URL aurl, boolean useJpegCache) {
      setServerAnnotationBurnHandlerActionInternal(aurl);
   }

   private final void setServerAnnotationBurnHandlerActionInternal(final URL aURL) {
      if (aURL == null) {
         setStr(jiDocumentConfig.BURNER_URL, null);
      } else {
         // Returns the URL text for every requested name, so parse() reads it as the BURNER_URL
         // value whatever name or default it asks for.
         jiParameterProvider settings = new jiParameterProvider() {
            @Override
            public String getParameterWithDefault(String name, String def) {
               String n = aURL.toString();
               if (n != null) {
                  return n;
               }
               return null;
            }
         };
         jiDocumentConfig.BURNER_URL.parse(settings, config);

         // Checksum calculation is switched on whenever a burn URL is set. Clearing the URL does
         // not switch it off.
         jiConfig.init(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, true, parentId);

         if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN)) {
            jiLogManager.logText(parentId, docIsNewWindow + ": annotation burn URL set to " +
            config.getStr(jiDocumentConfig.BURNER_URL));
         }
      }
   }

   public final boolean isServerBurn() {
      // Also requires the pro check to pass.
      if ((getServerAnnotationBurnHandler() != null) && (jiUtil2.isPro(parentId) == true)) {
         return true;
      }
      return false;
   }

   final void setServerAnnotationHandlerAction(URL handler1, String params) {
      serverAnnotationHandler = handler1;
      serverAnnotationHandlerParams = params;
   }

   /**
    * Returns the url of the server-side annotation handler.
    *
    * @return The url of the handler
    */
   public final URL getServerAnnotationHandler() {
      if (serverAnnotationHandler != null)
         return serverAnnotationHandler;
      else
         return null;
   }

   /**
    * Returns the parameters for the server-side annotation handler.
    *
    * @return The handler parameters
    */
   public final String getServerAnnotationHandlerParams() {
      if (serverAnnotationHandlerParams != null)
         return serverAnnotationHandlerParams;
      else
         return null;
   }

   /**
    * Sends the current annotations to the server-side annotation handler.
    *
    * @param doClear     an <code>boolean</code> value indicating if the
    *                    changed state should be reset after a successful send
    * @param allPages    a <code>boolean</code> value passed on to the sender
    */
   private final void updateServerAnnotations(boolean doClear, boolean allPages, boolean[]showDefaultLayer, boolean useOnlyDefaultLayer) throws Exception {
      jiAnnotations annotations;
      // With the attachment setting, every annotation is sent; otherwise only the current ones
      // are.
      if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 2)) {
         annotations = (jiAnnotations)getAllAnnotations();
      } else {
         annotations = (jiAnnotations)getAnnotations();
      }
      updateServerAnnotations(annotations, doClear, serverAnnotationHandler,
      serverAnnotationHandlerParams, postPrefix, allPages, showDefaultLayer, useOnlyDefaultLayer);
   }

   private final void updateServerAnnotations(jiAnnotations annotations,
   boolean doClear,
   URL handlerURL,
   String handlerParams, String postPrefix1,
   boolean allPages, boolean[]showDefaultLayer, boolean useOnlyDefaultLayer) throws Exception {

      if (handlerURL != null) {
         if (sendAnnotationFile(annotations, doClear, handlerURL, handlerParams,
         postPrefix1, allPages, showDefaultLayer, useOnlyDefaultLayer)) {
            // The changed state is cleared only when the caller asks for it and the send
            // succeeded. A failed send keeps the annotations marked as changed.
            if (doClear) {
               setAnnotationsChanged(false);
               enableAnnotationButtons();
            }
         }
      } else {
         // Without a handler nothing is sent; the call only logs.
         jiLogManager.logText(parentId, docIsNewWindow + ": Server-side annotation save object has not been defined!");
      }
   }

   /**
    * Returns false when the URL or annotations are null, or when sending throws. Exceptions are
    * logged here, not passed to the caller.
    */
   private final boolean sendAnnotationFile(jiAnnotations annotations,
   boolean doClear, URL handlerURL, String handlerParams,
   String postPrefix1, boolean allPages, boolean[]showDefaultLayer,
   boolean useOnlyDefaultLayer) throws Exception {
      boolean result = false;
      try {
         if (handlerURL != null) {
            if (annotations != null) {
               // The processor must exist before the send call below.
               initAnnotationProcessor();
               if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                  jiLogManager.logText(parentId, "About to send annotations");

               result = annotationProcessor.sendAnnotationFile(annotations,
               handlerURL, handlerParams,
               this, getStatusListener(), this, doClear,
               getAnnotationEncoding(), postPrefix1, allPages,
               showDefaultLayer, document.canSaveAnnotationsInFilter(showDefaultLayer,
               isMultipleFiles()), useOnlyDefaultLayer);

               if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                  jiLogManager.logText(parentId, "Send annotations result: " + result);
            }
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
      return result;
   }

   private void setAnnotationFileSetFromJavascript(boolean value) {
      annotationFileSetFromJavascript = value;
   }

   /**
    * The JavaScript flag is set before the source, and stays set even if the source is rejected.
    */
   public final void setAnnotationsSourceFromJavascript(Object source) {
      setAnnotationFileSetFromJavascript(true);
      setAnnotationsSource(source);
   }

   /**
    * Accepts an InputStream, File, byte[], String or URL. A stream is copied to a temp file and
    * passed on as that filename. A File becomes its absolute path.
    */
   public final void setAnnotationsSource(Object source) {
      if (source instanceof InputStream) {
         try {
            String tmpFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
            jiFile temp = jiFileFactory.get().createInstance(tmpFile, true, false, 0, false, parentId);
            InputStream is = (InputStream)source;
            // available() both sizes each buffer and ends the copy, so only bytes the stream
            // reports as ready are copied. A short read is trimmed before writing. For example,
            // 100 available and 60 read writes a 60-byte copy. A result of -1 stops the loop.
            while (is.available() > 0) {
               byte [] data = new byte[is.available()];
               int read = is.read(data);
               if (read < 0)
                  break;
               temp.write(read == data.length ? data : Arrays.copyOf(data, read));
            }
            temp.close();
            setAnnotationsSourceAction(tmpFile);
         } catch (Exception ex) {
            // A failed copy leaves the previous source in place.
            ex.printStackTrace();
         }
      } else {
         if (source instanceof File)
            source = ((File) source).getAbsolutePath();

         if ((!(source instanceof byte [])) && (!(source instanceof String))
         && (!(source instanceof URL))) {
            // Any other type clears the source. Only a non-null value is logged as wrong.
            annotationsSource = null;
            if (source != null) {
               jiLogManager.logText(parentId, docIsNewWindow +
               ": source must be instance of (byte[]) - file data, " +
               "(String) - filename, or (URL) - URL file");
            }
         } else {
            setAnnotationsSourceAction(source);
         }

      }
   }

   /**
    * Carries the attachment parameter of the document location over to the
    * annotations location and to the server-side annotation handler.
    */
   private void updateAnnotationHandlingForAttachment(Object documentLocation, Object annotationsLocation) {
      if ((documentLocation != null) && (annotationsLocation instanceof URL)) {
         String documentText = documentLocation.toString();
         String paramName = getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME);
         if ((documentText.indexOf("http") != -1) && (annotationsLocation != null)) {
            // The value is read under the parameter's default name, but removed and re-added under
            // the configured name.
            String paramValue = jiURLFragmentUtil.extractParameterFromURL(documentLocation.toString(),
            jiDocumentConfig.ATTACHMENT_PARAMETER_NAME.getDefault(), null);
            String annotationsText = jiURLParameterUtil.removeParameter(annotationsLocation.toString(), paramName);
            String parameter;
            if (paramValue == null) {
               parameter = "";
            } else {
               parameter = paramName + "=" + paramValue;
               if (annotationsText.indexOf('?') != -1) {
                  if (annotationsText.endsWith("&"))
                     annotationsText = jiURLFragmentUtil.reconstructURLWithoutParameter(annotationsText, paramName) + parameter;
                  else
                     annotationsText = jiURLFragmentUtil.reconstructURLWithoutParameter(annotationsText, paramName) + "&" + parameter;
               } else {
                  annotationsText = jiURLFragmentUtil.reconstructURLWithoutParameter(annotationsText, paramName) + "?" + parameter;
               }
            }
            try {
               // If this URL is malformed, annotationsSource keeps its previous value.
               annotationsSource = new URL(annotationsText);
            } catch (MalformedURLException ex) {
               jiLogManager.handleException(parentId,ex);
            }
            if (serverAnnotationHandler != null) {
               String handlerText = jiURLParameterUtil.removeParameter(serverAnnotationHandler.toString(), paramName);
               // The handler is cleared before rebuilding, so a malformed rebuilt URL leaves it
               // null rather than keeping the old handler.
               serverAnnotationHandler = null;
               String newHandler;
               if (handlerText.indexOf('?') != -1) {
                  if (handlerText.endsWith("&"))
                     newHandler = handlerText + parameter;
                  else
                     newHandler = handlerText + "&" + parameter;
               } else {
                  newHandler = handlerText + "?" + parameter;
               }
               try {
                  serverAnnotationHandler = new URL(newHandler);
               } catch (MalformedURLException ex) {
                  jiLogManager.handleException(parentId,ex);
               }
            }
         }
      } else {
         annotationsSource = null;
      }
   }

   public final void clearTemplateAutoSubstitutions() {
      try {
         // After clearing, the map is dropped, so the next use must create a new one.
         if (templateSubstitutions != null) {
            templateSubstitutions.clear();
            templateSubstitutions = null;
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Substitutions are parsed in configured order. An exception stops the remaining ones, since it
    * is caught outside the loop.
    */
   public void parseSubstitutions() {
      try {
         String[] substitutions = jiDocumentConfig.getStrArray(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTIONS);
         if (substitutions != null) {
            for (int i = 0; i < substitutions.length; i++)
               parseSubstitution(substitutions[i]);
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }
}
