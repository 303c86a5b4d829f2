/*
 * A base status that adds page counts to the message. It puts them in front of the log text when
 * they are known.
 */
package ji.worker;

public abstract class MessageInfoWorkerStatus extends MessageWorkerStatus {

  private final int numPages;
  private final int totalPages;

  public MessageInfoWorkerStatus(String msg, String id, int numPages,
                                 int totalPages) {
    super(msg, id);
    this.numPages = numPages;
    this.totalPages = totalPages;
  }

  public String getLogMessage() {
    String prefix = "";
    // A count of -1 or less is left out. For example, numPages 3 and totalPages -1 give "Number
    // pages completed: 3, " followed by the message.
    if (numPages > -1) {
      prefix = "Number pages completed: " + numPages + ", ";
    }
    if (totalPages > -1) {
      prefix += "Total pages required: " + totalPages + ", ";
    }
    return prefix + super.getLogMessage();
  }
}
