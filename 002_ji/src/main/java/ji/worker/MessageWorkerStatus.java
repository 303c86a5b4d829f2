/*
 * Stores the message text and the id shared by all status kinds. By default, the log text is just
 * the message.
 */
package ji.worker;

public abstract class MessageWorkerStatus implements WorkerStatus {

  private final String msg;
  private final String id;

  public MessageWorkerStatus(String msg, String id) {
    this.msg = msg;
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  public String getLogMessage() {
    return this.msg;
  }

  public String getMessage() {
    return this.msg;
  }
}
