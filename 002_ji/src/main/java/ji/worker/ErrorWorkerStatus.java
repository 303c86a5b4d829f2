/*
 * A worker status that carries only an error message and an id.
 */
package ji.worker;

public class ErrorWorkerStatus extends MessageWorkerStatus implements
    WorkerStatus {

  public ErrorWorkerStatus(String msg, String id) {
    super(msg, id);
  }
}
