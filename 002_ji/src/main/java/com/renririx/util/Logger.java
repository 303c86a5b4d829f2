/*
 * Passes log messages on to registered LoggerListener objects, kept in a list created on the first
 * non-null add; until then every log call does nothing. A string message reaches each listener
 * with its level and a new Date. A Throwable is sent twice: first as its printed stack trace
 * through the string path, then as the object itself.
 */
package com.renririx.util;

import com.renririx.util.api.LoggerListener;

import java.util.ArrayList;

public class Logger {

    private ArrayList listeners = null;

    public void log(int crudeLevel, Throwable t)
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);

        t.printStackTrace(pw);
        this.log(crudeLevel, sw.toString());
        this.log2Listeners(t);
    }

    public void log(int crudeLevel, String msg)
    {
        this.log2Listeners(msg, crudeLevel);
    }

    public void add(LoggerListener l) 
    {
    	if(l==null)
    		return;
        if (listeners == null)
        	listeners = new ArrayList();
        
        listeners.add(l);
    }

    private void log2Listeners(String msg, int crudeLevel) 
    {
        if (listeners == null)
        	return;
        // Listeners are called in the order they were added, and a listener added twice is called
        // twice.
        for(int i=0;i<listeners.size();i++){
        	((LoggerListener)listeners.get(i)).log(new java.util.Date(), crudeLevel, msg);
        }
    }
    private void log2Listeners(Throwable e) 
    {
        if (listeners == null)
        	return;
        for(int i=0;i<listeners.size();i++){
        	((LoggerListener)listeners.get(i)).log(e);
        }
    }
}
