/*
 * Lifecycle and outcome states of a worker, each with a readable message; WorkerStateProvider
 * treats timeout, cancellation and both error states as sticky when merging states.
 */
package ji.streamer.servlet;

public enum WorkerState
{
   ERROR_USERINPUT_REQUIRED("user input required"),
   ERROR_OCCURRED("error occured"),
   NOT_VALID("not valid"),
   NOT_STARTED("not started"),
   WAITING_FOR_DOCUMENT("waiting for document"),
   STARTED("started"),
   FINISHED("finished"),
   CANCELLED("cancelled"),
   TIMEOUT("timeout"),
   DOCUMENT_NOT_FOUND("document not found"),
   OPERATION_NOT_SUPPORTED_FOR_DOCUMENT("operation not supported for document");
   
   private String message; 
   private WorkerState(String msg)
   {
      this.message = msg;
   }
   
   public String getMessage()
   {
      return message;
   }
}
