/*
 * A status for a job still in progress, carrying how much of it is complete.
 */
package ji.worker;

public class WorkingStatus extends MessageWorkerStatus implements WorkerStatus {
  private final double percentComplete;

  public WorkingStatus(String msg, String id, double percentComplete) {
    super(msg, id);
    this.percentComplete = percentComplete;
  }

  public String getLogMessage() {
    String prefix = "";
    // A value of -1 or less means the percent is unknown, and it is left out of the log text.
    if (percentComplete > -1d) {
      prefix = "Percent complete: " + percentComplete + ", ";
    }
    return prefix + super.getLogMessage();
  }

  public double getPercentComplete() {
    return this.percentComplete;
  }
}
