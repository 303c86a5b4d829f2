/*
 * A worker status for a finished job; it carries the page counts and the URL where the result can
 * be downloaded.
 */
package ji.worker;

import java.net.URL;

public class CompleteWorkerStatus extends MessageInfoWorkerStatus implements
    WorkerStatus {

  private final URL downloadURL;

  public CompleteWorkerStatus(String msg, String id, int numPages,
                              int totalPages, URL downloadURL) {
    super(msg, id, numPages, totalPages);
    this.downloadURL = downloadURL;
  }

  public String getLogMessage() {
    // The download URL goes in front of the page-count prefix and message from the superclass.
    return downloadURL + ", " + super.getLogMessage();
  }

  public URL getURL() {
    return this.downloadURL;
  }
}
