/*
 * A status read back from a worker, with an id and a line of log text.
 */
package ji.worker;

public interface WorkerStatus {

  public String getLogMessage();

  public String getId();
}
