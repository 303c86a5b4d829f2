package ji.annotate;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.render.jiImage;
import ji.util.jiTimeUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiCanvas;
import ji.v1event.jiClipEvent;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiAnnotate {

  private final String parentId;

  private final jiAnnotateText textAnnotation;

  private boolean hidingBar;

  private final String userId;

  private jiImageHeader ih;

  private final jiImageHandler myParent;

  private jiDocument myGrandParent;

  private double scaledScale;

  private boolean thumbnail;

  private final AtomicBoolean allowGraphics = new AtomicBoolean(true);

  private List<jiAnnotations> sendQueue = new ArrayList<jiAnnotations>();

  /**
   * Applies the sticky note text to the item when it differs from the previous text.
   *
   * @return true if the text was applied or blank text is processed
   */
  public final boolean processStickyNoteText(jiAnnotationItem item, String text, String bak_text,
      boolean processBlank) {
    boolean go = false;
    if (text != null) {
      if (jiUtil.isEmpty(text)) {
        text = "";
      }

      if (!jiUtil.isEmpty(text) || processBlank) {
        go = true;

        if (!jiUtil.isEmpty(bak_text) || processBlank) {
          if (text.equals(bak_text)) {
            go = false;
          }
        }
        if (go) {
          setText(myGrandParent, item, text, true);
          item.setModifiedDate(jiTimeUtil.getNow(), userId);
          item.setPageSizeOnly(new Dimension(ih.getWidth(), ih.getHeight()),
              ih.pageNumber);

          fireAnnotationUpdated(item);
        }
        return go || processBlank;
      }
    }
    return false;
  }

  private jiAbstractAnnotateTranslator annTranslator;

  public final void initTranslator(jiAnnotationParseHelper ph, boolean isLP, boolean isFileNetServer,
      int imageType) {
    try {
      int translator = 0;
      if (isFileNetServer) {
        if (isLP) {
          translator = 1;
        }
      }

      if (annTranslator == null || annTranslator.getOutputFormat() != translator) {
        switch (translator) {
        case 0:
          annTranslator = new jiAnnotateTranslator(ph, parentId);
          break;
        case 1:

          FileNetAnnotationDateProviderImpl dateProvider =
              new FileNetAnnotationDateProviderImpl();

          boolean isOldStyle =
              ph.getDocumentConfig().isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION);

          annTranslator =
              AnnotateTranslatorFileNetFactory.get(parentId, ph, imageType, dateProvider,
                  AnnotationTextFormat.UNICODE_XML_ESCAPED, isOldStyle);

          break;
        default:
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void releaseTranslator() {
    try {
      if (annTranslator != null) {
        annTranslator.releaseResources();
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    annTranslator = null;
  }

  /**
   * release resources.
   */
  public void releaseResources() {
    try {
      clearSelectItems();
      releaseTranslator();

      releaseSendQueue();
      releaseFNSecurityList();

      endSelectedAnnotation();
      try {
        if (imageStub != null) {
          imageStub.releaseResources();
          imageStub = null;
        }
      } catch (Exception e) {
        jiLogManager.handleException(parentId, e);
      }

      if (textAnnotation != null) {
        textAnnotation.releaseResources();
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  public final void setText(jiAnnotationParseHelper ph, jiAnnotationItem item, String text) {
    setText(ph, item, text, false);
  }

  public final void setText(jiAnnotationParseHelper ph, jiAnnotationItem item, String text,
      boolean store) {
    String bak = item.getText();

    if (bak != null && text != null) {
      if (!bak.equals(text)) {
        if (item.isAllowAutoResize() || item.isAutoResize()) {
          item.resetTextRectangleOnNextPaint();
        }
        item.setText(ph, text);
      } else {
        item.setText(ph, text);
      }
    } else if (bak == null && text != null) {
      item.setText(ph, text);
    } else if (bak != null && text == null) {
      if (item.isAllowAutoResize() || item.isAutoResize()) {
        item.resetTextRectangleOnNextPaint();
      }
      item.setText(ph, text);
    } else {
      item.setText(ph, text);
    }

    if (myParent != null) {
      myParent.saveAnnotationsForPage(myParent.getPage(), store);
    }
  }

  private final String getTextFromClipboard() {
    String S = "";
    try {
      if (myParent != null) {
        jiUtil.clearClipText();
        jiThreadFactory.createAndStart(parentId, new jiGetTextThread());
        // poll for the clipboard text for at most ten seconds
        int t = 100;
        int milli = 0;
        int timeToSpin = 10000;
        while (!jiUtil.isClipText() && milli < timeToSpin) {
          milli += t;
          jiBaseUtil.sleep(t, 1002, parentId);
        }
        S = jiUtil.getClipText();
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return S;
  }

  private String tabString;

  private final void initTabString() {
    try {
      if (tabString == null) {
        char letters[] =
            new char[jiDocumentConfig.getInt(parentId, jiDocumentConfig.ANNOTATION_TAB_LENGTH)];

        for (int i = 0; i < letters.length; i++) {
          letters[i] = ' ';
        }
        tabString = new String(letters);
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  private final void restoreText(jiAnnotationItem item, jiDocument jiD) {
    try {
      item.restoreLastText(jiD);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  private final String cutText(jiAnnotationItem item, boolean publish, boolean doIt, jiDocument jiD) {
    String cutText = null;
    try {
      String text = item.getText();
      if (!jiUtil.isEmpty(text)) {
        cutText = getSelectedText(item, publish);

        if (!jiUtil.isEmpty(cutText) && cutText != null) {
          if (doIt) {
            int current = item.getCurrentChar();
            item.addToTextHistory();
            setText(jiD, item,
                text.substring(0, item.getSelStart()) + text.substring(item.getSelEnd() + 1));
            item.clearTextImage();
            item.setCurrentCharPos(current);
          }
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return cutText;
  }

  public final String getSelectedText(jiAnnotationItem item, boolean publish) {
    String text = null;
    try {
      String bak_text = item.getText();
      if (!jiUtil.isEmpty(bak_text)) {
        if (item.getSelStart() >= 0 && item.getSelEnd() >= 0) {
          text = bak_text.substring(item.getSelStart(), item.getSelEnd() + 1);
        } else {
          text = bak_text;
        }

        if (!jiUtil.isEmpty(text) && publish) {
          item.setSelection(text);
          if (myParent != null)
            myParent.fireClipUpdate(new jiClipEvent(myParent, 1, text));
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return text;
  }

  public final void insertText(jiAnnotationParseHelper ph, jiAnnotationItem item, String sel,
      boolean addToTextHistory, String encoding) {
    try {
      if (!jiUtil.isEmpty(sel)) {
        try {
          if (encoding != null) {
            sel = new String(sel.getBytes(encoding), encoding);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        String text = item.getText();

        if (jiUtil.isEmpty(text)) {
          text = "";
        }

        if (addToTextHistory) {
          item.addToTextHistory();
        }
        // inserting text
        if (jiUtil.isEmpty(text)) {
          setText(ph, item, sel);
          item.endOfLine(false);
        } else {
          if (item.isCharAtEnd()) {
            setText(ph, item, text + sel);
            item.endChar(false);
          } else {
            String left = text.substring(0, Math.min(item.getCurrentChar(), text.length()));
            String right = text.substring(Math.min(item.getCurrentChar(), text.length()));

            setText(ph, item, left + sel + right);

            for (int i = 0; i < sel.length(); i++)
              item.nextChar(false);
          }
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }

  }

  public final int scaledLineSize(jiAnnotationItem item, jiImageHeader ihdr,
      jiAnnotationParseHelper ph) {
    return scaledLineSize(item, ihdr, scaledScale, thumbnail, ph);
  }

  public final void setAllowEditBar(boolean allow) {
    if (textAnnotation != null) {
      textAnnotation.setAllowEditBar(allow);
    }
  }

  public final boolean hideEditBar(boolean hide) {
    hidingBar = hide;
    if (textAnnotation != null) {
      return textAnnotation.hideEditBar(hide);
    }
    return false;
  }

  public final boolean hideEditBar() {
    return hideEditBar(false);
  }

  public final void setAllowGraphicsDraw(boolean allow) {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
      jiLogManager.logText(parentId, "ann allow g=" + allow);
    allowGraphics.set(allow);
  }

  protected void rendererDrawLine(jiImage g, int x, int y, int w, int h) {
    g.drawLine(x, y, w, h);
  }

  protected void rendererDrawRect(jiImage g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  protected void rendererFillRect(jiImage g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  private static String annotationEncoding;

  public final void setEncoding(String encoding) {
    annotationEncoding = encoding;
  }

  public final String getEncoding() {
    return annotationEncoding;
  }

  private String[] readAnnotationsFile(LocalDocumentSource ds, jiAnnotationParseHelper ph,
      String source, boolean reuseReader, boolean nullOK) throws Exception {
    try {
      String[] ar =
          ds.readFileAsStringList(ph.getDocumentConfig().isSet(
              jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE), ph.getComponent(), source,
              parentId, reuseReader, false);
      if (!nullOK && ar == null) {
        String msg = ds + "\n ----- " + strRes(286) + " -----";

        FileNotFoundException fe = new FileNotFoundException(msg);
        throw fe;
      }
      return ar;
    } catch (FileNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw e;
    }
  }

  public final void setStatus(jiStatusListener myStatusListener, String message) {
    if (myStatusListener != null)
      myStatusListener.statusChanged(new jiStatusEvent(this, 1, message));
  }

  public final void setStatus(jiStatusListener myStatusListener, jiStatusEvent message) {
    if (myStatusListener != null)
      myStatusListener.statusChanged(message);
  }

  public final boolean sendAnnotationFile(jiAnnotations annotations, URL codeBase, String eol,
      jiDocument parent, jiStatusListener myStatusListener, jiDocument clientDocument, boolean wait,
      String rcString, String archive_URL, boolean threaded, boolean[] sendSuccess,
      boolean[] statusAlreadySent, boolean deleteEmptyLP) {

    boolean success = true;
    try {

      if (sendQueue != null) {
        sendQueue.add(annotations);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
          jiLogManager.logText(parentId, "Annotations queued for sending to " + codeBase);
        }
        jiSendThread sendThread = null;

        if (this.sendThread == null) {
          if (myStatusListener != null) {
            jiUtil2.setRetrievalText(strRes(487));
            myStatusListener.statusChanged(new jiStatusEvent(this, 9, ""));
            myStatusListener.statusChanged(new jiStatusEvent(this, 15, ""));
          }
          sendThread =
              new jiSendThread(codeBase, eol, parent, myStatusListener, clientDocument, rcString,
                  archive_URL, threaded, sendSuccess, statusAlreadySent, deleteEmptyLP);
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "sendThread create " + "");
          }

          if (!threaded) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(parentId, "sendThread run" + "");
            }
            sendThread.run();
          } else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(parentId, "sendThread start" + "");
            }
            this.sendThread = jiThreadFactory.createAndStart(parentId, sendThread);
          }

        }

        if ((wait && threaded) && this.sendThread != null) {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "sendThread w/cr" + "");
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "j2 sendThread j" + "");
          jiUtil.join(this.sendThread, parentId);
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "j2 sendThread finished " + "");
        } else {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "sendThread go" + "");

        }

        if (sendThread != null) {

          success = sendThread.wasSaveSuccessful();
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "sendThread s: " + success);
        }
      }
    } catch (Exception e) {
      success = false;
      jiLogManager.handleException(parentId, e);

      try {
        if (myStatusListener != null) {
          myStatusListener.statusChanged(new jiStatusEvent(this, 10, ""));
          myStatusListener.statusChanged(new jiStatusEvent(this, 16, ""));
          myStatusListener.statusChanged(new jiStatusEvent(this, 27, ""));
        }
      } catch (Exception ee) {
        jiLogManager.handleException(parentId, ee);
      }

    }
    return success;
  }

  private final void setPercent(jiStatusListener myStatusListener, int percent) {
    try {
      if (myStatusListener != null)
        myStatusListener.statusChanged(new jiStatusEvent(this, 4, "" + percent));
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  class jiGetTextThread implements Runnable {

    @Override
    public void run() {
      if (myParent != null)
        myParent.fireClipUpdate(new jiClipEvent(myParent, 2));
    }
  }

  private jiThread sendThread;

  private jiCanvas imageStub;
}
