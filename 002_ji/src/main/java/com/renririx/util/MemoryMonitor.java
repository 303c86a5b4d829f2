/*
 * Static readings of the JVM heap in bytes, taken through one shared Runtime. Used memory is total
 * minus free, read in two separate calls, so the heap can change between them.
 */
package com.renririx.util;

public class MemoryMonitor
{
    private static Runtime r = Runtime.getRuntime();

    public static long getFreeMemory()
    {
        return r.freeMemory();
    }

    public static long getTotalMemory() {
        return r.totalMemory();
    }
    
    public static long getUsedMemory() {
        return r.totalMemory() - r.freeMemory();
    }
    
    public static long getMaximumMemory() {
        return r.maxMemory();
    }
}
