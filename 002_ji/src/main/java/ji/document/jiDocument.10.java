package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.logging.jiLogger;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiLock;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiKeyEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiDocument extends jiPanel implements ActionListener,
        jiPageListener,
        jiStatusListener,
        jiDisplayListener,
        jiClipListener,
        jiJavaScriptListener,
        jiCleanUp,
        ItemListener,
        jiDispatchListener,
        jiDocumentListener,
        jiUpdatePanel,
        jiJavaScriptFirer,
        jiSearchCallback, jiSearchListener, jiDocumentDS , jiFilterContext , jiLogger {

    protected final jiDocHandler document;

    private boolean timedOut;

    private boolean zoomKeysEnabled = true;

    private final boolean[] imageKeysVisible = new boolean[11];

    boolean docIsNewWindow;

    private boolean keyIsPressed;

    private final jiLock keyLock;

    private boolean stopping;

    private List<KeyListener> keyListenersJava;

    private boolean blockButtonAccess;
    private boolean shiftZoomActivated;
    private int lastKeyModifier;
    private boolean closing;
    private boolean closed = true;
    private boolean started;
    private boolean magAvailable = true;
    private boolean processKeys = true;
    String parentId;

    private boolean shownPropsOnTrace;

    private boolean appletStopped;

    boolean settingTrace;

    final FindData currentFindData = new FindData();

    public void keyPressed2(final KeyEvent event) {
        int code = 0;

        if (!keyIsPressed) {
            keyLock.lock(1231);
        }
        keyIsPressed = true;
        // Check if running...
        if (!started) {
            return;
        }

        if (timedOut) {
            return;
        }

        if (blockButtonAccess) {
            return;
        }
        jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
        jiUtil.perfLog.timeSincelastMouseDownTime = 0;
        jiUtil.perfLog.lastMouseUpTime = System.currentTimeMillis();
        jiUtil.perfLog.timeSincelastMouseUpTime = 0;

        try {
            lastKeyModifier = event.getModifiers();
            if (isProcessAnnotationKey(event)) {
                event.consume();
                return;
            }

            code = event.getKeyCode();
            // modifier and bracket keys fire no key event
            if (code != KeyEvent.VK_ALT && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL
                    && code != KeyEvent.VK_CLOSE_BRACKET && code != KeyEvent.VK_OPEN_BRACKET) {
                // fire key events
                final int modfrs = event.getModifiers();
                String keyChar = "";
                try {
                    keyChar = "" + KeyEvent.getKeyText(event.getKeyCode());
                    if (keyChar.indexOf(":") >= 0) {
                        keyChar = "" + event.getKeyChar();
                    }
                    keyChar = jiUtil.strTrim(keyChar);
                    while (keyChar.endsWith("\u0000")) {
                        keyChar = keyChar.substring(0, keyChar.length() - 1);
                    }
                    while (keyChar.startsWith("\u0000")) {
                        keyChar = keyChar.substring(1);
                    }

                    if ((modfrs & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
                        keyChar = "" + KeyEvent.getKeyText(KeyEvent.VK_ALT) + " " + keyChar;

                    }
                    if ((modfrs & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                        keyChar = "" + KeyEvent.getKeyText(KeyEvent.VK_CONTROL) + " " + keyChar;
                    }
                    if ((modfrs & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
                        keyChar = "" + KeyEvent.getKeyText(KeyEvent.VK_SHIFT) + " " + keyChar;
                    }

                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
                try {
                    fireJSEvent(new jiJavaScriptEvent(this, 37, getPage(), keyChar, code), 0, 0, false);
                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            }

            code = event.getKeyCode();
            final int modifiers = event.getModifiers();
            if ((modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
                return;
            }
            Object source = null;
            String magnifierToolIdForKey = getMagnifierToolIdForKey(code, modifiers);

            if (shiftZoomActivated && processKeys && !settingTrace) {
                if (zoomKeysEnabled && ((code != KeyEvent.VK_SHIFT) && (code != KeyEvent.VK_CONTROL))) {
                    if (imageKeysVisible[0]) {
                        shiftZoomActivated = false;
                        setDocAreaZoom(false);
                    }
                }
            }
            if ((code == KeyEvent.VK_F1) && processKeys) {
                showHelp();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_B) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                setBackgroundImageEnabled(!isBackgroundImageEnabled());
            }
            if (processKeys && (code == KeyEvent.VK_RIGHT) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.increaseMagnifierWidth();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_LEFT) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.decreaseMagnifierWidth();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_UP) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.increaseMagnifierHeight();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_DOWN) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.decreaseMagnifierHeight();
                return;
            }
            if ((settingTrace || code != KeyEvent.VK_CLOSE_BRACKET || modifiers != 0) && !settingTrace && processKeys && (code == KeyEvent.VK_MULTIPLY || (code == KeyEvent.VK_0 && (modifiers & KeyEvent.SHIFT_MASK) > 0)) && document.isMagnifier() && magAvailable && document != null) {
                setMagFactor(getMagFactor() + 1);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_DIVIDE || (code == KeyEvent.VK_9 && (modifiers & KeyEvent.SHIFT_MASK) > 0)) && document.isMagnifier() && magAvailable && document != null) {
                setMagFactor(getMagFactor() - 1);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_S) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                doMultiSelect(getPage(), true);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_S) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                clearSelection(true);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_Z) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                invertSelections(true);
                return;
            }
            if (!settingTrace && processKeys && magnifierToolIdForKey != null) {
                source = event.getSource();
                performAction(magnifierToolIdForKey, event.getModifiers(), getSourcePoint(source, null), null);
                return;
            }
            if ((isSupportKeys()) && (code == KeyEvent.VK_A) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && !settingTrace) {
                fireJSEvent(this, 40, "tasklist", 0, 0, 0, 0);


            } else if ((isSupportKeys()) && (code == KeyEvent.VK_T) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                settingTrace = true;
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 1 = Trace");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 2 = TraceNet");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 3 = TraceTime");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 4 = TracePrefetch");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 5 = TracePaint");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 6 = TraceAnnot");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 7 = TraceJavacript");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 8 = TraceFinalize");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 9 = TraceApplet");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": A = TraceKeys");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": P = TracePrint");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": F = TraceFilter");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": C = TraceCache");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": E = TraceException");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": S = TraceServer");


            } else if ((isSupportKeys()) && processKeys && (code == KeyEvent.VK_M) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                init(jiDocumentConfig.SHOW_MOUSE_POSITION, !isSet(jiDocumentConfig.SHOW_MOUSE_POSITION));

            } else if ((code == KeyEvent.VK_CONTROL) && isAnnotationEditor() && (event.getModifiers() & KeyEvent.SHIFT_MASK) == 0) {
                if (hasSomeAnnotations() && isSelectingAnnotation()) {
                    if (!keyIsPressed) {
                        setAnnotationSelection(false);
                    }
                }
            } else if (processKeys && zoomKeysEnabled && (code == KeyEvent.VK_SHIFT) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && imageKeysVisible[0]) {
                // copy the selected area and activate area zoom
                if (!isAreaZoom() && (!isText() || !isTextLimited()) && (!document.isMagnifier() || !magAvailable)) {
                    shiftZoomActivated = true;
                    if (jiConfig.isSet(jiConfig.ENABLE_PDF_TEXT_EXTRACTION, parentId)) {
                        if (jiConfig.isSet(jiConfig.TEXT_SELECTION_LINE_MODE, parentId)) {
                            copyTextLinesToClipboard();
                        } else {
                            copyTextAreaToClipboard();
                        }
                    } else {
                        copyAreaToClipboard();
                    }
                    setDocAreaZoom(true);
                }
            } else if (processKeys && zoomKeysEnabled && (code == 2) && ((modifiers & 0x10) > 0) && imageKeysVisible[0]) {
                // copy the selected area and activate area zoom
                if (!isAreaZoom() && (!isText() || !isTextLimited()) && (!document.isMagnifier() || !magAvailable)) {
                    shiftZoomActivated = true;
                    if (jiConfig.isSet(jiConfig.ENABLE_PDF_TEXT_EXTRACTION, parentId)) {
                        if (jiConfig.isSet(jiConfig.TEXT_SELECTION_LINE_MODE, parentId)) {
                            copyTextLinesToClipboard();
                        } else {
                            copyTextAreaToClipboard();
                        }
                    } else {
                        copyAreaToClipboard();
                    }
                    setDocAreaZoom(true);
                }
            } else if (processKeys && zoomKeysEnabled && (code == KeyEvent.VK_SHIFT) && imageKeysVisible[0]) {
                // activate area zoom while shift is held
                if (!isAreaZoom() && (!isText() || !isTextLimited()) && (!document.isMagnifier() || !magAvailable)) {
                    shiftZoomActivated = true;
                    setDocAreaZoom(true);
                }
            } else if (processKeys && event.getKeyCode() == KeyEvent.VK_X) {
                // X is ignored here
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_T) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                if (isText()) {
                    jiUtil.setShowTextCodes(!jiUtil.isShowTextCodes());
                    openDocument(document.getDocument(), null, null, document.getPage(), document.getPages(), document.getThumbnails(), document.getThumbnailPages());
                }

            } else if (isSupportKeys() && (code == KeyEvent.VK_I) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                if (jiUtil.getInstallPath() != null) {
                    jiLogManager.logText(parentId, this.docIsNewWindow + ": Installation Path: " + jiUtil.getInstallPath());
                }
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_A) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && !settingTrace) {
                showAnnotationParams();
            } else if (isDocumentSearchable() && isSupportKeys() && processKeys && (code == KeyEvent.VK_F) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && !settingTrace) {
                showNextFindResult(false, true);
            } else if (isDocumentSearchable() && isSupportKeys() && processKeys && ((code == KeyEvent.VK_ESCAPE)) && !settingTrace) {
                if (!(event instanceof jiKeyEvent)) {
                    final jiSearchingCriteria searchInput = currentFindData.getCurrentSearchingCriteria();
                    if (searchInput != null) {
                        cancelFind(-1, searchInput, 3);
                    }
                }
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_A) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && !settingTrace) {
                if (jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId)) {
                    selectAnnotationsOnPage();
                } else {
                    showAnnotationParams();
                }
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_D) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                deleteAllAnnotationsAction(-1, getPage());

            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_1 || code == KeyEvent.VK_NUMPAD1)) {
                // trace
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 1: Trace: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_2 || code == KeyEvent.VK_NUMPAD2)) {
                // trace net
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_NET, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 2: TraceNet: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_3 || code == KeyEvent.VK_NUMPAD3)) {
                // trace time
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_TIME, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 3: TraceTime: On");

            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_4 || code == KeyEvent.VK_NUMPAD4)) {
                // trace prefetch
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_PREFETCH, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 4: TracePrefetch: On");

            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_5 || code == KeyEvent.VK_NUMPAD5)) {
                // trace paint
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_PAINT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 5: TracePaint: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_6 || code == KeyEvent.VK_NUMPAD6)) {
                // trace annotations
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_ANNOT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 6: TraceAnnot: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_7 || code == KeyEvent.VK_NUMPAD7)) {
                // trace Javascript
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 7: TraceJavascript: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_8 || code == KeyEvent.VK_NUMPAD8)) {
                // trace Finalize
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 8: TraceFinalize: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_9 || code == KeyEvent.VK_NUMPAD9)) {
                // trace applet
                showPropsOnTrace();
                settingTrace = false;
                setTraceApplet(true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 8: TraceApplet: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_A)) {
                // trace keys
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_KEYS, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": K: TraceKeys: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_P)) {
                // trace print
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_PRINT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": P: TracePrint: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_F)) {
                // trace filter
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_FILTER, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": F: TraceFilter: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_C)) {
                // trace cache
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_CACHE, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": C: TraceCache: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_E)) {
                // trace exceptions
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": E: TraceException: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_S)) {
                // trace server responses
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_SERVER_RESPONSE, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": S: TraceServer: On");
            } else if (isSupportKeys() && settingTrace) {
                settingTrace = false;
                jiLogManager.logText(parentId, this.docIsNewWindow + ": * Trace input cancelled");
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        // fire registered Java events
        if (keyListenersJava != null) {
            fireKeyPressed(event);
        }
    }

    public final boolean isAllowFind() {
        return (jiConfig.isSet(jiConfig.ALLOW_TEXT_FIND, parentId) && isPro()) || CommonUtil.isServer();
    }

    public final boolean isDocumentSearchable() {
        return isAllowFind() && document != null && document.isDocumentSearchable();
    }

    public final boolean isDocumentSearchableOnServer() {
        return (isAllowFind() && (document != null)) && document.isDocumentSearchableOnServer();
    }

    public Map<String, String> getImageHeaderProperties() {
        final jiImageHeader hdr = (jiImageHeader) getImageHeader(getPage(), true);
        final String headerProperties = jiUtil.getImageHeaderProps(this, hdr, null, null, parentId, getPage(), getNumPages(), document.getFullPageFileFilter());
        final String[] headerLines = headerProperties.split("[\\r\\n]+");
        int imgPropNumber = 1;
        final Map<String, String> props = new HashMap<String, String>();
        for (final String prop : headerLines) {
            final String[] custom = prop.split(" = ");
            if (custom.length == 2) {
                if (custom[0].trim().length() == 0) {
                    custom[0] = "prop" + imgPropNumber;
                    imgPropNumber++;
                }
                props.put(custom[0].trim(), custom[1].trim());
            }
        }
        props.put("filelength.raw", "" + hdr.fileLength);
        return props;
    }

    @Override
    public boolean isShuttingDown() {
        return stopping || appletStopped;
    }

    @Override
    public boolean isClosing() {
        return closing || closed;
    }

    public final void setPageLabelNullifier(final String nullifier) {
        if (document != null) {
            document.setPageLabelNullifier(nullifier);
        }
    }

    private final void showPropsOnTrace() {
        try {
            if (!shownPropsOnTrace) {
                jiUtil.showPropsAtStartup(this, null, null, parentId);
                shownPropsOnTrace = true;
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void selectAnnotationsOnPage() {
        try {
            document.selectAnnotationsOnPage();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

}
