/*
 * Measures wall-clock milliseconds between a start call and a later end call. getDuration
 * subtracts the two stored times, so before either call the fields are 0.
 */
package com.renririx.util;

import java.util.Date;

public class Profiler
{
    private long timeEnd;
    private long timeStart;

    public void start()
    {
        timeStart = new Date().getTime();
    }

    public void end()
    {
        timeEnd = new Date().getTime();
    }

    public void logStats(String label)
    {
    }

    public long getDuration()
    {
        return timeEnd - timeStart;
    }

    public long getTimeEnd()
    {
        return timeEnd;
    }

    public long getTimeStart()
    {
        return timeStart;
    }
}
