package lorvarix.filter.email;

import static valritor.logging.jiLogManager.TraceParameter.TRACE_FILTER;

import javax.swing.text.Document;
import javax.swing.text.Element;

import ji.document.jiDocumentConfig;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiFilterContext;
import ji.io.jiModuleException;
import ji.util.jiConfig;

import valritor.logging.jiLogManager;

public class jiDecodeHTML extends jiDecodeEmail {

  public jiDecodeHTML(jiEmailMessage message, jiFilterContext parent) throws jiModuleException {
    super(message, parent);
    // This renderer is refused for burning unless insecure email redaction is explicitly allowed
    // in the document config.
    if(parent.isBurning() && !parent.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_INSECURE_EMAIL_REDACTION)) {
      throw new jiModuleException("Burning is not supported for emailRenderer 1");
    }
  }

  @Override
  public Document parseContent() throws Exception {
    return super.parseContent(message.getMessage());
  }



  /**
   * Count the number of elements and their total length from the given
   * offset, stopping before the total reaches 5000.
   * 
   * @param offset - position in elements to count from
   * @param elements - array of nodes for this document
   * @return an array with the number of elements at [0] and the total
   * length at [1]
   */
  private int[] getElementCountAndSize(int offset, Element[] elements) {
    int[] numbers = new int[] { 0, 0 };

    // When the offset is the last element, its length is counted even if it is 5000 or more.
    if (elements.length == offset + 1) {
      numbers[0] = 1;
      numbers[1] =
        elements[offset].getEndOffset() - elements[offset].getStartOffset();
    }
    else {
      int lineLength = 0;
      for (int mainLoop = offset; mainLoop < elements.length; mainLoop++) {
        lineLength =
          elements[mainLoop].getEndOffset() - elements[mainLoop].getStartOffset();
        // Elements are added while the running total stays below 5000. The first element that
        // would reach 5000 stops the count and is not included.
        if (numbers[1] + lineLength < 5000) {
          numbers[1] += lineLength;
          numbers[0]++;
        }
        else {
          break;
        }
      }
    }
    return numbers;
  }
  @Override
  protected boolean isWithinMaxSizeForSingleLayout(Document document) {
    int htmlDecoderMax = jiConfig.getInt(parentId, jiDocumentConfig.HTML_DECODER_MAX);
    if(jiLogManager.isTrace(TRACE_FILTER)) {
      jiLogManager.logText(parentId, "htmlDecoderMax=" + htmlDecoderMax + "; document size=" + document.getLength());
    }
    // No limit set
    return htmlDecoderMax == -1 
            // document size must be within the limit
            || document.getLength() <= htmlDecoderMax;
  }

  /* Set the editor kit for the layout and return the document created by the editor kit */
  @Override
  protected Document setEditorKitAndCreateDocument(String mimeType, String encoding, boolean singlePageLayout) {

    // true if external images are both allowed and shown
    boolean allowImages =
      (
        jiConfig.isSet(
          parentId,
          jiDocumentConfig.ALLOW_EXTERNAL_EMAIL_IMAGES)
        && jiConfig.isSet(
          parentId,
          jiDocumentConfig.SHOW_EXTERNAL_EMAIL_IMAGES));
    
    if(singlePageLayout) {
      editorKit = 
          new jiHTMLEmailEditorKit(
              message,
              allowImages,
              parentId,
              margin,
              singlePageLayout,
              parent);
    } else {
      editorKit = 
          new jiPageableHTMLEmailEditorKit(
              message,
              allowImages,
              parentId,
              margin,
              singlePageLayout,
              parent);
    }
    
    if(editorPane != null) {
      editorPane.setEditorKit(editorKit);
    }
    jiHTMLDocument document = (jiHTMLDocument)editorKit.createDefaultDocument();
    document.putProperty("content-type", mimeType);
    document.putProperty("stream", encoding);
    // The charset has already been decided by the reader, so a charset declared inside the HTML
    // must not restart parsing with another encoding.
    document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
    return document;
  }

  @Override
  public ViewoneFontFinder getFontFinder() {
    return null;
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public String getName() {
    return "HTML-INT";
  }

}
