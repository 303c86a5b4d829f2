package ji.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ji.awt.jiThread;
import ji.awt.jiThreadFactory;

/**
 * Class managing a TimeoutTable. The checking thread is managed internally.
 */
public class jiTimeoutTable implements Runnable, TimeoutTable
{
    private HashMap map;
    private jiThread thread;
    private long checkInterval;
    /**
     * Not volatile, so the checker may see stop() late; the interrupt still wakes it from sleep.
     */
    boolean running;

    /**
     * Create TimeoutTable, initialise and start it's thread.
     * @param aCheckInterval interval to wait in between checks for timeout.
     * @param aName to use for this TimeoutTable's thread.
     */
    public jiTimeoutTable(long aCheckInterval, String aName)
    {
        this.checkInterval = aCheckInterval;
        map = new HashMap();
        running = true;

        thread = jiThreadFactory.createAndStart(aName, this, true);
    }

    /**
     * Stop the run loop by stopping the thread. Calls interrupt on thread so running
     * sleep will exit immediately.
     */
    public void stop()
    {
        running = false;
        try
        {
            thread.interrupt();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reset the timeout. Update the timestamp at which the timeout will occur to
     * the current time .. this may delay the timeout occurring.
     * @param key to use for timeout.
     */
    public void touch(Object key)
    {
        // Unsynchronized map read while put and remove hold the lock.
        TimeoutWrapper wrapper = (TimeoutWrapper) map.get(key);
        if (wrapper != null)
        {
            wrapper.touch();
        }
    }

    /**
     * Put the specified value in the timeout table to be notified of a timeout after
     * aTimeoutMillis.
     * @param key for timeout table.
     * @param listener to be notified of timeout.
     * @param aTimeoutMillis is the period at which the timeout will occur.
     */
    public synchronized Object put(Object key, jiTimeout listener, long aTimeoutMillis)
    {
        // Returns the previous wrapper for the key, not its listener, unlike get and remove.
        return map.put(key, new TimeoutWrapper(listener, aTimeoutMillis));
    }

    /**
     * Gets the specified object from the timeout table
     * @param key of timeout object
     * @return the cached object, or null if the key is not found on the table
     */
    public synchronized Object get(Object key)
    {
        Object result = null;
        TimeoutWrapper wrapper = (TimeoutWrapper) map.get(key);
        if (wrapper != null)
        {
            // A get also counts as activity and delays expiry.
            wrapper.touch();
            result = wrapper.listener;
        }
        return result;
    }

    /**
     * Removes a specified object from the timeout table
     * @param key of timeout object
     * @return the removed object, or null if the object was not found in the table.
     */
    public synchronized Object remove(Object key)
    {
        Object result = null;
        TimeoutWrapper wrapper = (TimeoutWrapper) map.remove(key);
        if (wrapper != null)
        {
            result = wrapper.listener;
        }
        return result;
    }

    /**
     * Run loop. Wait for checkInterval then iterate through the table to check for timeouts.
     * If a timeout is detected remove from table and notify. Loop till stopped.
     */
    public void run()
    {
        while (running)
        {
            try
            {
                // An interrupt only cuts the wait short; the loop exits once running is false.
                Thread.sleep(checkInterval);
            }
            catch (InterruptedException e)
            {
            }

            ArrayList keysToCheck = new ArrayList();
            // Keys are copied under the lock so put and remove cannot change the map during
            // iteration.
            synchronized (this)
            {
                keysToCheck.addAll(map.keySet());
            }

            Object key = null;
            TimeoutWrapper listener = null;
            for (Iterator i = keysToCheck.iterator(); i.hasNext();)
            {
                key = i.next();
                boolean expired;
                synchronized (this)
                {
                    // A key removed after the copy gives null here and is skipped.
                    listener = (TimeoutWrapper) map.get(key);
                    expired = listener != null && listener.isExpired();
                    if (expired)
                    {
                        // update map and notify that a timeout has occurred. Complete this
                        // processing for timed out listener before moving onto the next.
                        map.remove(key);
                    }
                }
                if (listener != null)
                {
                    if (expired)
                    {
                        // The callback runs outside the lock; a thrown exception ends the checker
                        // thread.
                        listener.listener.timeoutOccurred();
                    }
                }
            }
        }
    }

    /**
     * Wrapper class for timeout objects. The timestamp is used to extend
     * a timeout period by updating the timestamp.
     */
    class TimeoutWrapper
    {
        jiTimeout listener;
        long timeout;
        long touchTime;
        private NumberFormat timeFormat = new DecimalFormat("0.0");

        TimeoutWrapper(jiTimeout aListener, long timeoutInMillis)
        {
            listener = aListener;
            timeout = timeoutInMillis;
            touchTime = System.currentTimeMillis();
        }

        /**
         * Test if the timeout occurred
         * @return true if the time elapsed since the last touch is greater than
         * the listeners timeout period.
         */
        boolean isExpired()
        {
            // Expiry is strictly after the timeout has elapsed, measured from the last touch.
            return (System.currentTimeMillis() - touchTime) > timeout;
        }

        /**
         * Update the last queried time to extend the timeout period.
         */
        void touch()
        {
            touchTime = System.currentTimeMillis();
        }

        /**
         * For debug 
         */
        public String toString()
        {
            return "TimeoutWrapper:  " + getTimeLeft() + "\n\t" + listener;
        }

        /**
         * Generate a formatted representation of the time left before the timeout.
         * @return a formatted string representing the time left for a timeout.
         */
        private String getTimeLeft()
        {
            String result = null;

            // Whole seconds, truncated; for example 5400 seconds gives "1.5 hours".
            long timeLeft = (timeout - (System.currentTimeMillis() - touchTime)) / 1000;

            if (timeLeft < 0)
            {
                result = " timed out";
            }
            else
            {
                if (timeLeft > 3600)
                {
                    result = timeFormat.format(timeLeft / 3600.0) + " hours";
                }
                else
                {
                    if (timeLeft > 60)
                    {
                        result = timeFormat.format(timeLeft / 60.0) + " minutes";
                    }
                    else
                    {
                        result = timeLeft + " seconds";
                    }
                }
            }

            return result;
        }
    }
}
