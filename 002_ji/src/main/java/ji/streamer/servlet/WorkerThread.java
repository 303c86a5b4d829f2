/*
 * A runnable job whose state, progress and status can be polled, and which can be cancelled, also
 * on response timeout, and cleaned up.
 */
package ji.streamer.servlet;

public interface WorkerThread extends Runnable
{
   public WorkerState getState();
   public void cancel();
   public Double getProgress();
   public String getStatusMessage();
   public long getThreadStartTime();
   public void cancelDueToResponseTimeout();
   public void cleanup();
}
