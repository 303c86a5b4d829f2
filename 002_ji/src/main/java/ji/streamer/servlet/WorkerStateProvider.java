/*
 * Holds a worker's current state and lets long-running code poll it through interruptIfRequired,
 * which aborts on cancellation or timeout. Updates either overwrite the state outright or merge it
 * so that an error, cancellation or timeout already recorded is kept.
 */
package ji.streamer.servlet;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

public class WorkerStateProvider implements ProcessInterruptProvider
{
   private WorkerState state;
   
   public WorkerStateProvider(WorkerState state)
   {
      this.state = state;
   }
   
   public void interruptIfRequired() throws CancellationException, TimeoutException
   {
      // Cancellation carries the message "cancelled", the timeout exception carries none, and any
      // other state returns normally.
      if (state == WorkerState.CANCELLED)
      {
         CancellationException ce = new CancellationException(WorkerState.CANCELLED.getMessage());
         throw ce;
      }
      if (state == WorkerState.TIMEOUT)
      {
         TimeoutException te = new TimeoutException();
         throw te;
      }
   }
   
   public WorkerState getState()
   {
      return state;
   }
   
   public void updateState(WorkerState state)
   {
      this.state = state;
   }
   
   public void updateToWorseState(WorkerState other)
   {
      state = getWorstState(other);
   }
   
   public boolean isState(WorkerState other)
   {
      return this.state == other;
   }
   
   public boolean notState(WorkerState... others)
   {
      boolean res = true;
      for (WorkerState other : others)
      {
         // With no arguments the loop is skipped and the result is true.
         res = res && (other != this.state);
      }
      return res;
   }
   
   public WorkerState getWorstState(WorkerState other)
   {
      WorkerState res = other;
      // Four states stick unless a timeout arrives: CANCELLED with FINISHED gives CANCELLED,
      // CANCELLED with TIMEOUT gives TIMEOUT, and STARTED with FINISHED gives FINISHED.
      switch(this.state)
      {
         case TIMEOUT:
         case ERROR_OCCURRED:
         case ERROR_USERINPUT_REQUIRED:
         case CANCELLED:
            if (other != WorkerState.TIMEOUT)
            {
               res = this.state;
            }
            break;
      }
      return res;
   }
}
