/*
 * Turns a workstatus XML reply into a WorkerStatus, driven by the parser's callbacks. startElement
 * opens the workstatus element and records its id attribute. Inside it, each child tag becomes the
 * current infoTag, and a complete, working or error tag also picks the status type. text stores
 * each tag's content into the matching field, and endDocument builds the status object into the
 * public status field. That field stays null until endDocument runs.
 */
package ji.worker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import ji.parser.xml.jiXMLDocHandler;

public class WorkerStatusHandler implements jiXMLDocHandler {

  private final URL baseURL;
  private boolean statusTagOpen;
  private String infoTag;
  private StatusType statusType;
  private String message;
  private int numPages;
  private int totalPages;
  private URL url;
  private double percent;
  private String id;
  public WorkerStatus status;

  private enum StatusType {
    COMPLETE("complete"), WORKING("working"), ERROR("error");
    private StatusType(String tag) {
      this.tag = tag;
    }

    private final String tag;
  }

  public WorkerStatusHandler(URL url) {
    this.baseURL = url;
  }

  /*
  * (non-Javadoc)
  *
  * @see ji.parser.xml.jiXMLDocHandler#startElement(java.lang.String, java.util.Map)
  */
  public void startElement(String tag, Map<String, String> attributes) throws
      Exception {
    // Only the first workstatus tag opens the status. A workstatus tag met while it is already
    // open is treated as an ordinary info tag.
    if (!statusTagOpen && "workstatus".equals(tag)) {
      statusTagOpen = true;
      id = attributes.get("id");
    }
    else if (statusTagOpen) {
      infoTag = tag;
      // If several type tags appear, the last one seen decides the status type.
      for (StatusType type : StatusType.values()) {
        if (type.tag.equals(infoTag)) {
          statusType = type;
          break;
        }
      }
    }
  }

  /*
  * (non-Javadoc)
  *
  * @see ji.parser.xml.jiXMLDocHandler#endElement(java.lang.String)
  */
  public void endElement(String endTag) throws Exception {
    if (statusTagOpen) {
      if ("workstatus".equals(endTag)) {
        statusTagOpen = false;
      }
      // Any closing tag clears infoTag, so text after a closing tag is ignored until the next
      // opening tag.
      infoTag = null;
    }
  }

  /*
  * (non-Javadoc)
  *
  * @see ji.parser.xml.jiXMLDocHandler#startDocument()
  */
  public void startDocument() throws Exception {
  }

  /*
  * (non-Javadoc)
  *
  * @see ji.parser.xml.jiXMLDocHandler#endDocument()
  */
  public void endDocument() throws Exception {
    // If no complete, working or error tag was seen, status stays null. Counts and percent that
    // were never given stay 0, not -1, so they still show in the log text.
    if (statusType != null) {
      switch (statusType) {
        case WORKING:
          this.status = new WorkingStatus(message, id, percent);
          break;
        case COMPLETE:
          this.status = new CompleteWorkerStatus(message, id, numPages,
              totalPages, this.url);
          break;
        case ERROR:
          this.status = new ErrorWorkerStatus(message, id);
          break;
      }
    }
  }

  /* (non-Javadoc)
  * @see ji.parser.xml.jiXMLDocHandler#text(java.lang.String)
  */
  public void text(String contents) throws Exception {
    if (infoTag != null) {
      // Text inside a type tag becomes the message.
      for (StatusType type : StatusType.values()) {
        if (type.tag.equals(infoTag)) {
          this.message = contents;
          return;
        }
      }
      if ("percentage".equals(infoTag)) {
        // Text that cannot be parsed as a number is ignored, and the earlier value is kept.
        try {
          percent = Double.parseDouble(contents);
          return;
        }
        catch (Exception e) {
        }
      }
      if ("numPagesPrinted".equals(infoTag)) {
        try {
          numPages = Integer.parseInt(contents);
          return;
        }
        catch (NumberFormatException e) {
        }
      }
      if ("totalPagesToPrint".equals(infoTag)) {
        try {
          totalPages = Integer.parseInt(contents);
          return;
        }
        catch (NumberFormatException e) {
        }
      }
      if ("url".equals(infoTag)) {
        try {
          final String urlText = contents.trim();
          // A relative path is resolved against baseURL, while an absolute URL replaces it. A
          // malformed value leaves url unchanged.
          url = new URL(baseURL, urlText);
        }
        catch (MalformedURLException e) {
        }
      }
    }
  }
}
