package ji.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ji.document.datasource.ErrorFileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocN;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.io.jiFileRead;
import ji.io.jiFileWrite;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.v1event.jiFocusComponent;
import ji.v1event.jiFocusManager;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Viewer-wide helpers: licence look-ups, focus handling, the status of the image being shown,
 * temporary files in use, and running work on the event queue.
 */
public final class jiUtil2 extends jiUtil2Simple {

  /** When set, a drawn page is also checked for being blank (a test aid). */
  public static final boolean TEST_BLANK = false;
  public static final int thumbnailSizeWidthStep = 10;
  public static final int thumbnailSizeHeightStep = 10;
  /** While false, saveFocus and restoreFocus do nothing. */
  public static volatile boolean focusSavingEnabled = true;

  private static volatile String retrievalText;
  private static volatile boolean imageOK = true;
  private static volatile String imageError;
  private static volatile boolean installingModule;
  private static volatile boolean jsEnabled = true;
  private static volatile boolean swing;
  private static volatile boolean alwaysShowScrollbars;
  private static volatile Component focusBar;
  private static volatile Component savedFocus;
  private static final List<String> errorTextRules = new ArrayList<String>();
  private static final Map<String, jiFocusManager> focusManagers = new ConcurrentHashMap<String, jiFocusManager>();
  private static final Map<Entitlement, Boolean> seenLicenses = new java.util.WeakHashMap<Entitlement, Boolean>();
  private static final Map<String, Integer> fileUsage = new HashMap<String, Integer>();

  private jiUtil2() {
  }

  // ---------------------------------------------------------------- licences

  private static Entitlement getLicense(final String parentId) {
    final jiViewerEnvironment env = parentId == null ? null : jiViewerEnvironment.checkEnvironment(parentId);
    final Entitlement license = env == null ? null : env.getLicense();
    if (license != null) {
      // Every licence found is recorded for isCOLDLicAvailable. The map holds its keys weakly, so
      // a licence no longer referenced elsewhere drops out.
      synchronized (seenLicenses) {
        seenLicenses.put(license, Boolean.TRUE);
      }
    }
    return license;
  }

  private static boolean isModuleAvailable(final String parentId, final Entitlement.Module module) {
    final Entitlement license = getLicense(parentId);
    return license != null && license.isModuleLicenseAvailable(module);
  }

  public static boolean isPro(final String parentId) {
    // This goes to the environment directly rather than through getLicense, so it records no
    // licence.
    final jiViewerEnvironment env = parentId == null ? null : jiViewerEnvironment.checkEnvironment(parentId);
    return env != null && env.getLicense() != null && env.isPro();
  }

  public static boolean isAnnotLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.ANNOTATIONS);
  }

  /** Annotating needs the annotation licence and the viewer's annotate setting. */
  public static boolean isAnnotateAllowed(final String parentId) {
    return isAnnotLicAvailable(parentId) && jiConfig.isSet(jiDocumentConfig.ALLOW_ANNOTATE, parentId);
  }

  public static boolean isPDFLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.PDF);
  }

  public static boolean isPDFRELicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.PDFRE);
  }

  public static boolean isBurnLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.BURN);
  }

  public static boolean isStreamedDocumentsLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.STREAM);
  }

  public static boolean isEmailLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.EMAIL);
  }

  public static boolean isMSWordLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.DOCX);
  }

  public static boolean isMSExcelLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.XSLX);
  }

  public static boolean isMSPowerpointLicAvailable(final String parentId) {
    return isModuleAvailable(parentId, Entitlement.Module.PPTX);
  }

  public static boolean isUniversalViewingLicAvailable(final String parentId) {
    final jiViewerEnvironment env = parentId == null ? null : jiViewerEnvironment.checkEnvironment(parentId);
    return env != null && env.isUniversalViewingLicAvailable();
  }

  /** COLD is licensed when a licence looked up in this process holds the COLD module. */
  public static boolean isCOLDLicAvailable() {
    // This depends on earlier look-ups: until some module check has recorded a licence, the answer
    // is false.
    synchronized (seenLicenses) {
      for (final Entitlement license : seenLicenses.keySet()) {
        if (license.isModuleLicenseAvailable(Entitlement.Module.COLD)) {
          return true;
        }
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- locations

  public static URL getCodeBase(final String parentId) {
    final jiViewerEnvironment env = parentId == null ? null : jiViewerEnvironment.checkEnvironment(parentId);
    // A null or unknown parentId gives null.
    return env == null ? null : env.getCodebase();
  }

  /** The base the viewer's documents are resolved against: the code base of its environment. */
  public static URL getDocumentBase(final String parentId) {
    return getCodeBase(parentId);
  }

  /** The folder of the local resources (fonts, lists) below the repository. */
  public static String getResourcePath() {
    return jiRepository.getRepositoryRoot(null) + File.separator + "res";
  }

  // ---------------------------------------------------------------- status of the shown image

  public static void setRetrievalText(final String text) {
    retrievalText = text;
  }

  /**
   * Shows or clears the retrieval text. The text is a message number (written as digits) or the
   * text itself.
   */
  public static void setRetrievalText(final boolean show, final String text) {
    if (!show || text == null || text.length() == 0) {
      // An empty text clears the retrieval text, just like show being false.
      retrievalText = null;
      return;
    }
    boolean digits = true;
    for (int i = 0; i < text.length() && digits; i++) {
      digits = Character.isDigit(text.charAt(i));
    }
    // "123" becomes message 123. A digit string above Integer.MAX_VALUE makes parseInt throw
    // NumberFormatException.
    retrievalText = digits ? jiMsg.strRes(Integer.parseInt(text), (String) null) : text;
  }

  /** The retrieval text that was set, otherwise the given one. */
  public static String getRetrievalText(final String defaultText) {
    final String text = retrievalText;
    return text == null ? defaultText : text;
  }

  public static void setImageOK(final boolean ok) {
    // A non-null error always goes with imageOK false. setImageOK(false) keeps any error already
    // set.
    imageOK = ok;
    if (ok) {
      imageError = null;
    }
  }

  public static boolean isImageOK() {
    return imageOK;
  }

  public static void setImageError(final String error) {
    imageError = error;
    imageOK = error == null;
  }

  public static String getImageError() {
    return imageError;
  }

  /**
   * Marks a module download as running (or ended) and reports it to the listener: the message
   * number while installing, an empty text when done.
   */
  public static void setInstallingModule(final boolean installing, final int messageId, final jiStatusListener listener, final Component parent) {
    installingModule = installing;
    if (listener != null) {
      // The message is resolved for the document's viewer only when the parent is a jiDocument.
      final String text = installing ? jiMsg.strRes(messageId, parent instanceof jiDocument ? ((jiDocument) parent).getParentId() : null) : "";
      // EventObject rejects a null source, so the listener stands in when there is no parent.
      listener.statusChanged(new jiStatusEvent(parent == null ? listener : parent, jiStatusEvent.STATUS_TEXT, text));
    }
  }

  public static boolean isInstallingModule() {
    return installingModule;
  }

  public static void setJSEnabled(final boolean enabled) {
    jsEnabled = enabled;
  }

  public static boolean isJSEnabled() {
    return jsEnabled;
  }

  public static void setSwing(final boolean useSwing) {
    swing = useSwing;
  }

  public static boolean isSwing() {
    return swing;
  }

  public static void setAlwaysShowScrollbars(final boolean always) {
    alwaysShowScrollbars = always;
  }

  public static boolean isAlwaysShowScrollbars() {
    return alwaysShowScrollbars;
  }

  /** Draws a red cross over the page image, marking a page that was drawn blank (test aid). */
  public static void displayBlankTest(final int page, final Image image, final String parentId, final Component parent) {
    if (image == null) {
      return;
    }
    final java.awt.Graphics g = image.getGraphics();
    if (g == null) {
      return;
    }
    try {
      // Both sizes are -1 while the image does not know them yet.
      final int w = image.getWidth(parent);
      final int h = image.getHeight(parent);
      g.setColor(Color.red);
      g.drawLine(0, 0, w, h);
      g.drawLine(0, h, w, 0);
      g.drawString(String.valueOf(page), 4, 14);
      jiLogManager.logText(parentId, "Blank test drawn on page " + page);
    } finally {
      g.dispose();
    }
  }

  /** The number of clicks that selects an annotation: 2 when double-click selection is set, else 1. */
  public static int getAnnotClickCount(final String parentId) {
    return jiConfig.isSet(jiDocumentConfig.THUMB_DBLCLICK_SELECT, parentId) ? 2 : 1;
  }

  // ---------------------------------------------------------------- error texts

  /** Adds a rule "find=replace" applied to the text of error pages. */
  public static void addErrorTextRule(final String rule) {
    // The '=' must come after at least one character, so the find part is never empty; the
    // replacement may be empty.
    if (rule != null && rule.indexOf('=') > 0) {
      synchronized (errorTextRules) {
        errorTextRules.add(rule);
      }
    }
  }

  private static String applyErrorTextRules(String text) {
    synchronized (errorTextRules) {
      for (final String rule : errorTextRules) {
        final int pos = rule.indexOf('=');
        // The text is split at the first '=', so the replacement may itself contain '='. Rules
        // apply in the order they were added, each to the previous result.
        text = jiUtilSimple.strReplace(text, rule.substring(0, pos), rule.substring(pos + 1));
      }
    }
    return text;
  }

  /** Replaces "&lt; doc&gt;" in the text with the current document reference, "-" when there is none. */
  public static String addDocumentReference(final String text, final jiDocN docN) {
    String ref = docN == null ? null : docN.getCurrentDocRef();
    if (ref == null || ref.length() == 0) {
      ref = "-";
    }
    return jiUtilSimple.strReplace(text, "< doc>", ref);
  }

  /** Writes the text to a temporary file and returns it as an error page. */
  public static LocalDocumentSource getTextAsFile(final String parentId, final String text) {
    try {
      final File f = File.createTempFile("err", ".txt");
      // The file lasts until the JVM exits unless deleted earlier; on any failure the caller gets
      // null.
      f.deleteOnExit();
      try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
        w.write(text == null ? "" : text);
      }
      return new ErrorFileLocalDocumentSource(f.getPath());
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
      return null;
    }
  }

  /** An error page telling that the document could not be opened, and why. */
  public static LocalDocumentSource getOpenErrorFile(final Throwable e, final Object source, final jiDocument document, final String parentId) {
    final StringBuilder sb = new StringBuilder();
    sb.append(jiMsg.strRes(jiMsgConstants.layoutDocument, parentId)).append('\n');
    if (source != null) {
      sb.append(source instanceof LocalDocumentSource ? ((LocalDocumentSource) source).getLoggingName() : source.toString()).append('\n');
    }
    if (e != null) {
      sb.append(e.getMessage() == null ? e.getClass().getName() : e.getMessage()).append('\n');
    }
    // The text is wrapped to 80 columns after the rules are applied.
    return getTextAsFile(parentId, jiUtil.wrapToLength("\n" + applyErrorTextRules(sb.toString()) + "\n  \n", 80));
  }

  /** Logs an annotation save error reported by the server, with the viewer's handler setting. */
  public static void logAnnotationError(final String error, final jiDocument document, final String parentId) {
    final String handler = document == null ? null : document.getStr(jiDocumentConfig.SERVICE_ANNOTATION_ERROR);
    jiLogManager.logText(parentId, "Annotation error" + (handler == null ? "" : " (" + handler + ")") + ": " + error);
  }

  public static void browserShowDocument(final URL url, final Component owner, final Object context, final String parentId, final String logName) {
    browserShowDocument(url, null, owner, context, parentId, logName);
  }

  /** Shows the page in the desktop browser (the target frame is the browser's choice). */
  public static void browserShowDocument(final URL url, final String target, final Component owner, final Object context, final String parentId, final String logName) {
    if (url == null) {
      return;
    }
    // The target is only logged; the browser picks the frame.
    jiLogManager.logText(parentId, logName + ": " + url + (target == null ? "" : " (" + target + ")"));
    // Without desktop support the call only logs.
    if (java.awt.Desktop.isDesktopSupported()) {
      try {
        java.awt.Desktop.getDesktop().browse(url.toURI());
      } catch (final Exception e) {
        jiLogManager.handleException(parentId, e);
      }
    }
  }

  // ---------------------------------------------------------------- temporary files in use

  public static void increaseFileUsage(final String filename, final String parentId) {
    if (filename == null) {
      return;
    }
    synchronized (fileUsage) {
      final Integer n = fileUsage.get(filename);
      // Each increase must be matched by one decrease for the file to become deletable.
      fileUsage.put(filename, n == null ? 1 : n + 1);
    }
  }

  /** Deletes the file when no one holds it; returns whether it was deleted. */
  public static boolean deleteFileIfUnused(final String filename, final String parentId) {
    if (filename == null) {
      return false;
    }
    synchronized (fileUsage) {
      // A name with any count left is in use. A name never counted is treated as unused.
      if (fileUsage.containsKey(filename)) {
        return false;
      }
    }
    final File f = new File(filename);
    // The check and the delete run outside the lock.
    final boolean deleted = f.exists() && f.delete();
    if (deleted && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE)) {
      jiLogManager.logText(parentId, "Deleted unused file " + filename);
    }
    return deleted;
  }

  public static boolean decreaseFileUsageAndDeleteIfUnused(final String filename, final String parentId) {
    if (filename == null) {
      return false;
    }
    synchronized (fileUsage) {
      final Integer n = fileUsage.get(filename);
      if (n != null) {
        // A name that was never counted still reaches the delete below.
        if (n <= 1) {
          fileUsage.remove(filename);
        } else {
          fileUsage.put(filename, n - 1);
        }
      }
    }
    return deleteFileIfUnused(filename, parentId);
  }

  private static String usageKey(final jiFileRead f) {
    // Writable files are keyed by file name, others by unique identifier. Increase and decrease
    // both go through here so the keys match.
    return f instanceof jiFileWrite ? ((jiFileWrite) f).getFilename() : f.getUniqueIdentifier();
  }

  public static void increaseFileUsage(final jiFileRead f, final String parentId) {
    if (f != null) {
      increaseFileUsage(usageKey(f), parentId);
    }
  }

  /** Releases one use of the open file; the last use closes and deletes it. */
  public static boolean decreaseFileUsageAndDeleteIfUnused(final jiFileRead f, final String parentId) {
    if (f == null) {
      return false;
    }
    final String key = usageKey(f);
    synchronized (fileUsage) {
      final Integer n = fileUsage.get(key);
      // Only a count above 1 keeps the file open. A file that was never counted is closed and
      // deleted at once.
      if (n != null && n > 1) {
        fileUsage.put(key, n - 1);
        return false;
      }
      fileUsage.remove(key);
    }
    // Closing and deleting run outside the lock, so slow file work does not block other counters.
    try {
      f.close();
      f.delete(null);
      return true;
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
      return false;
    }
  }

  // ---------------------------------------------------------------- event queue

  public static boolean isDispatchThread() {
    return EventQueue.isDispatchThread();
  }

  /**
   * Runs the work on the event queue later; with runNowOnQueue set and already on the queue it
   * runs at once.
   */
  public static void invokeLater(final Runnable r, final boolean runNowOnQueue, final String parentId) {
    // With runNowOnQueue false the work is always deferred, even on the event thread, so it runs
    // after the events already queued.
    if (runNowOnQueue && EventQueue.isDispatchThread()) {
      runLogged(r, parentId);
    } else {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          runLogged(r, parentId);
        }
      });
    }
  }

  public static void invokeAndWait(final Runnable r, final String parentId) {
    // EventQueue.invokeAndWait throws when called on the dispatch thread, so the work runs
    // directly here.
    if (EventQueue.isDispatchThread()) {
      runLogged(r, parentId);
      return;
    }
    try {
      // Here the runnable is passed directly, not through runLogged. Its exceptions come back as
      // InvocationTargetException.
      EventQueue.invokeAndWait(r);
    } catch (final InterruptedException e) {
      // The work may not have run; the interrupt flag is restored for the caller.
      Thread.currentThread().interrupt();
    } catch (final InvocationTargetException e) {
      // The cause is unwrapped when it is an Exception. An Error cause is logged inside its
      // wrapper.
      jiLogManager.handleException(parentId, e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
    }
  }

  /** Runs the work on the event queue once the pending paints are done. */
  public static void invokeNoFlicker(final Runnable r, final String parentId) {
    // This always defers, even when called on the event thread.
    invokeLater(r, false, parentId);
  }

  private static void runLogged(final Runnable r, final String parentId) {
    try {
      r.run();
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  // ---------------------------------------------------------------- components

  /** Moves the component when its bounds differ; returns whether they did. */
  public static boolean setControlBounds(final Component c, final int x, final int y, final int w, final int h) {
    if (c == null) {
      return false;
    }
    final Rectangle r = c.getBounds();
    // setBounds is skipped when nothing changed, to avoid needless layout and repaint.
    if (r.x != x || r.y != y || r.width != w || r.height != h) {
      c.setBounds(x, y, w, h);
      return true;
    }
    return false;
  }

  public static boolean setControlBounds(final Component c, final Rectangle r) {
    // A null rectangle returns false without touching the component.
    return r != null && setControlBounds(c, r.x, r.y, r.width, r.height);
  }

  public static void setMyBackground(final Component c, final Color color) {
    if (c != null && color != null && !color.equals(c.getBackground())) {
      c.setBackground(color);
    }
  }

  /** Gives the component and its children the viewer's image background. */
  public static void applyBackground(final Component c, final String parentId) {
    final Color back = getImageBackground();
    setMyBackground(c, back);
    if (c instanceof Container) {
      // Only direct children are recoloured, not deeper descendants.
      for (final Component child : ((Container) c).getComponents()) {
        setMyBackground(child, back);
      }
    }
  }

  // ---------------------------------------------------------------- focus

  public static boolean focusEnabled() {
    // Focus calls are skipped on a server or in a headless JVM.
    return !jiCommonUtil.isServer() && !java.awt.GraphicsEnvironment.isHeadless();
  }

  public static jiFocusManager getFocusManager(final String parentId) {
    // A null parentId maps to the key "", as in every lookup here.
    final String key = parentId == null ? "" : parentId;
    jiFocusManager fm = focusManagers.get(key);
    if (fm == null) {
      fm = new jiFocusManager(parentId);
      // putIfAbsent makes concurrent first callers share one manager.
      final jiFocusManager old = focusManagers.putIfAbsent(key, fm);
      if (old != null) {
        fm = old;
      }
    }
    return fm;
  }

  public static void requestFocus(final Component c) {
    if (c != null && focusEnabled()) {
      if (c instanceof jiFocusComponent && ((jiFocusComponent) c).getFocusManager() != null) {
        ((jiFocusComponent) c).getFocusManager().setFocusOwner(c);
      }
      c.requestFocus();
    }
  }

  public static void setAcceptFocus(final String parentId, final Component c, final boolean accept) {
    final jiFocusManager fm = getFocusManager(parentId);
    if (accept) {
      fm.addComponent(c);
    } else {
      fm.removeComponent(c);
    }
  }

  public static boolean hasFocus(final String parentId, final Component c) {
    // A plain get is used, so asking does not create a manager.
    final jiFocusManager fm = focusManagers.get(parentId == null ? "" : parentId);
    return fm != null && c != null && fm.getFocusOwner() == c;
  }

  /** Moves the focus to the first component of the viewer that can take it. */
  public static void reassessFocus(final String parentId) {
    final jiFocusManager fm = getFocusManager(parentId);
    final Component next = fm.getFirstAvailableFocus(fm.getFocusOwner());
    fm.setFocusOwner(next);
    if (next != null && focusEnabled()) {
      next.requestFocus();
    }
  }

  public static void removeFocusManager(final String parentId, final Component c) {
    final jiFocusManager fm = focusManagers.get(parentId == null ? "" : parentId);
    if (fm != null) {
      fm.removeComponent(c);
    }
  }

  /** Drops the viewer's focus ring. */
  public static void removeAllFocus(final String parentId, final Component owner) {
    // The manager is removed, so the next getFocusManager creates a fresh one.
    final jiFocusManager fm = focusManagers.remove(parentId == null ? "" : parentId);
    if (fm != null) {
      fm.removeAll();
    }
    // The saved focus is forgotten only when it is this owner.
    if (savedFocus == owner) {
      savedFocus = null;
    }
  }

  public static void addJSListenerToFocusManager(final String parentId, final jiJavaScriptListener l) {
    getFocusManager(parentId).addJavaScriptListener(l);
  }

  public static void removeJSListenerFromFocusManager(final String parentId, final jiJavaScriptListener l) {
    final jiFocusManager fm = focusManagers.get(parentId == null ? "" : parentId);
    if (fm != null) {
      fm.removeJavaScriptListener(l);
    }
  }

  public static void saveFocus(final String parentId, final Component c) {
    if (focusSavingEnabled) {
      final jiFocusManager fm = focusManagers.get(parentId == null ? "" : parentId);
      final Component owner = fm == null ? null : fm.getFocusOwner();
      // The manager's focus owner wins; c is only the fallback.
      savedFocus = owner != null ? owner : c;
    }
  }

  public static void restoreFocus() {
    // The saved component is not cleared, so restoring can be repeated.
    final Component c = savedFocus;
    if (focusSavingEnabled && c != null) {
      requestFocus(c);
    }
  }

  /** The component drawn with the focus bar border; null for none. */
  public static void setFocusBar(final Component c) {
    final Component old = focusBar;
    focusBar = c;
    // The old component is repainted so its border goes. One component set twice is repainted only
    // once.
    if (old != null && old != c) {
      old.repaint();
    }
    if (c != null) {
      c.repaint();
    }
  }

  public static Component getFocusBar() {
    return focusBar;
  }
}
