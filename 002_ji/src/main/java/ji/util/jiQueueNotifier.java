/*
 * Lets a thread other than the event dispatch thread block until a runnable it posts has been run,
 * or until a time limit passes. waitForAWTQueue builds a notifier holding the limit, which passes
 * itself to jiUtil2.invokeLater and then sleeps on its own monitor in 500 ms steps, while run sets
 * runCalled and wakes it. Called on the event dispatch thread, waitForAWTQueue returns false at
 * once.
 */
package ji.util;

import javax.swing.SwingUtilities;

import valritor.logging.jiLogManager;

// Posts itself to the AWT event queue and waits until it has been run
// or the maximum wait time has passed.

public class jiQueueNotifier

        implements Runnable {

    private static final boolean DEBUG = false;

    /**
     * Set by run under this object's lock and checked under the same lock before each wait, so a
     * run that finishes before the wait starts still ends the loop.
     */
    boolean runCalled;

    long maxWait;

    String parentId;


    private jiQueueNotifier(long m) {
        super();

        maxWait = m;
        runCalled = false;
    }


    private

    void

    waitForQueue(String id) {

        parentId = id;


        long totalSpentWaiting = 0L;

        long timeToWait = 500L;

        long startWait = System.currentTimeMillis();

        jiUtil2.invokeLater(this, false, id);

        // Each pass adds a full 500 ms whether the wait timed out or was woken, so maxWait 1200
        // allows three waits (0, 500, 1000 are below it); a maxWait of zero or less allows none.
        while (
                (totalSpentWaiting < maxWait) && (!runCalled)) {
            if (DEBUG
                    ||
                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
                jiLogManager.logText(id,
                        getClass().getName() + ".waitForQueue(): time waited so far is " +
                               totalSpentWaiting
                    );
            }
            synchronized(this) {
                try {
                    if (runCalled) {
                        if (DEBUG
                                ||
                                jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){

                            jiLogManager.logText(id,
                                getClass().getName() + ".waitForQueue(): runCalled"
                                );
                        }
                        break;

                    }
                    wait(timeToWait);
                    totalSpentWaiting += timeToWait;

                } catch (InterruptedException ie) {

                }
            }
        }

         if (DEBUG
                 ||
                 jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
                jiLogManager.logText(id,
                        getClass().getName() + ".waitForQueue(): waited " +
                            (System.currentTimeMillis() - startWait) + "ms"
                    
                );

        }

    }

    public void run() {
        synchronized(this) {
          runCalled = true;

          notifyAll();
        }
    }

    public static boolean waitForAWTQueue(long maxWait, String id) {

      if (SwingUtilities.isEventDispatchThread()) {
        // we can't wait for ourselves
        // we would deadlock

        return false;

      } else {
        new jiQueueNotifier(maxWait).waitForQueue(id);
        return true;
      }


    }


}
