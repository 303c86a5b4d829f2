/*
 * Extends the annotation-burn servlet feedback to handle a multipart response. It asks the server
 * for the multipart content type, installs a multipart parser when the reply carries that type,
 * and decodes each inline part before handing it to the parser. setInlineContentHeaders must run
 * before handleInlineContent, because it sets the transfer encoding that picks the decoder. Parts
 * with an unrecognised encoding are reported as not accepted. Key/value pairs go into the shared
 * feedback map, and a redactionId value is also kept in its own field.
 */
package ji.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import ji.http.HTTPHeaders;
import ji.net.multipart.MultipartHeaders;
import ji.net.multipart.MultipartInlineContentHandler;
import ji.net.multipart.jiFileContentHandlerFactoryImpl;
import ji.net.multipart.jiMultipartFeedbackParser;
import ji.util.jiBase64;
import ji.util.jiQuotedPrintable;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * A multipart servlet feedback implementation. Allow multiple parts that
 * contains headers. Parts can be mime encoded and/or accompanied with
 * attachments.
 */
public class jiAnnotationBurnMimeServletFeedback extends jiAnnotationBurnServletFeedback implements MultipartInlineContentHandler {
  /**
   * Codes for the Content-Transfer-Encoding of the current inline part; unsupported marks any
   * value other than base64 or quoted-printable.
   */
  private static final int unsupported = -1;
  private static final int noType = 0;
  private static final int base64 = 1;
  private static final int quotedPrintable = 2;
  /**
   * Set by setInlineContentHeaders; it defaults to noType, so data arriving before any headers is
   * passed to the parser undecoded.
   */
  int transferEncoding = noType;
  MultipartHeaders contentHeaders;
  private String redactionId;
  
  public jiAnnotationBurnMimeServletFeedback(URL url, jiStatusListener listener, String cacheId) {
    super(url, listener, cacheId);
  }

  @Override
  protected void setParser(HTTPHeaders headers) throws Exception {
    // Only the multipart content type gets the multipart parser, with a content handler factory
    // bound to this object; any other type falls back to the parent's parser.
    if ("text/v1-multipart-response".equals(headers.getContentType())) {
      jiFileContentHandlerFactoryImpl factory = new jiFileContentHandlerFactoryImpl(parentId, this);
      parser = new jiMultipartFeedbackParser(this, headers, factory, listener, parentId);
    } else {
      super.setParser(headers);
    }
  }

  @Override
  public void handleData(String key, String value) {
    feedbackData.put(key, value);
    if (key.equals("redactionId")) {
      redactionId = value;
    }
  }
  
  public void saveAttachments(String directory) throws Exception {
    if (parser != null) {
      if (parser.isAttachmentPresent()) {
        parser.saveAttachment();
      }
    }
 }

  @Override
  public void endInlineContent() {}

  @Override
  public void handleInlineContent(String data) {
    if (data == null) {
      return;
    }

    switch (transferEncoding) {
      case base64:
        // The bytes and the decoded String both use the platform default charset.
        byte[] arr = data.getBytes();
        arr = jiBase64.decode(arr, 0, arr.length, -1);
        data = new String(arr);
        parser.parseData(data);
        break;
      case quotedPrintable:
        try {
          data = jiQuotedPrintable.decodeString(data);
          parser.parseData(data);
        } catch (IOException e) {
          jiLogManager.handleException(parentId, e);
          parser.parseData(data);
        }
        break;
        
      default:
        parser.parseData(data);
        break;
    }
  }

  @Override
  public boolean isInlineContentAccepted() {
    // Without headers no part has been announced, so nothing is accepted.
    if (contentHeaders == null) {
      return false;
    }
    switch (transferEncoding) {
      case unsupported:
        return false;
      case noType:
      case base64:
      case quotedPrintable:
        return true;
      default:
        return false;
    }
  }

  @Override
  public void releaseResources() { 
    if (parser != null) {
      parser.close();
    }
    super.releaseResources();
  }

  @Override
  public boolean setInlineContentHeaders(MultipartHeaders contentHeaders) {
    this.contentHeaders = contentHeaders;

    // we should have an encoding of the data
    String contentType = this.contentHeaders.getHeaderValue("Content-Transfer-Encoding");
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)
            && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
      jiLogManager.logText(parentId, ".inline: contentType=" + contentType);
    }
    // A missing header means the data is unencoded. Matching is case-sensitive, so "BASE64" maps
    // to unsupported and the part is refused.
    if (contentType == null) {
      transferEncoding = noType;
    } else if ("base64".equals(contentType)) {
      transferEncoding = base64;
    } else if ("quoted-printable".equals(contentType)) {
      transferEncoding = quotedPrintable;
    } else {
      transferEncoding = unsupported;
    }

    return isInlineContentAccepted();
  }
  
  @Override
  protected void setConnectionHeaders(URLConnection uc, boolean useFastCaching, String cacheId) throws Exception {
    super.setConnectionHeaders(uc, useFastCaching, cacheId);
    // Added after the parent's headers so the server is told the multipart type is accepted, which
    // setParser later checks for in the reply.
    uc.setRequestProperty("Accept", "text/v1-multipart-response");
  }
}
