/*
 * Keeps an ordered list of document listeners and, when told that a repository document changed,
 * calls each listener with the document name and the same name prefixed by "unredacted+".
 * Listeners are appended at the end, or inserted at the front as priority listeners so they are
 * called first. Trace logging records entry, exit, removals and state, and toString reports only
 * the listener count.
 */
package com.ibm.dv.server;

import java.util.ArrayList;

import ji.logging.TraceLogger;
import ji.logging.jiLogger;
import ji.server.control.RepositoryDocumentListener;
import ji.server.control.RepositoryDocumentObserver;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;

public class RepositoryDocumentObserverImpl implements RepositoryDocumentObserver {
    /**
     * Duplicates are allowed, so a listener added twice is called twice for each change.
     */
    private final ArrayList<RepositoryDocumentListener> listenerList;
    private TraceLogger traceLogger;

    public RepositoryDocumentObserverImpl(jiLogger logger) {
        super();

        this.traceLogger = new TraceLoggerImpl(logger, "RepositoryDocumentObserverImpl ", jiLogManager.TraceParameter.TRACE_CACHE);
        listenerList = new ArrayList<RepositoryDocumentListener>();
    }

    @Override
    public void notifyListenersThatDocumentModifed(String documentName) {
        traceLogger.traceLog(() -> "RepositoryDocumentObserverImpl.notifyListenersThatDocumentModified (entry): " + documentName +  " " + this);

        // Iterates the live list, so adding or removing a listener from inside documentModified on
        // the same thread makes the ArrayList iterator throw ConcurrentModificationException.
        for (RepositoryDocumentListener listener: listenerList) {
            // also notify for the unredacted variant of the document
            listener.documentModified(documentName, "unredacted+" + documentName);
        }

        traceLogger.traceLog(() -> "RepositoryDocumentObserverImpl.notifyListenersThatDocumentModifed (exit): "+ this);
    }

    @Override
    public void addListener(RepositoryDocumentListener aListener){
        listenerList.add(aListener);
    }

    @Override
    public void addPriorityListener(RepositoryDocumentListener aListener){
        // Each priority listener goes to index 0, so the latest one runs first: adding priority A,
        // then priority B, then normal C gives the call order B, A, C.
        listenerList.add(0, aListener);
    }

    @Override
    public void removeListener(RepositoryDocumentListener aListener){
        traceLogger.traceLog(() -> "RepositoryDocumentObserverImpl.removeListener " + aListener);
        // ArrayList.remove(Object) matches by equals and drops only the first occurrence; if the
        // listener is absent, nothing changes.
        listenerList.remove(aListener);
    }

    @Override
    public void logState(String context){
        traceLogger.traceLog(() -> (context + " " + this));
    }

    @Override
    public String toString() {
        return "RepositoryDocumentObserverImpl [listenerList: " + listenerList.size() + "]";
    }
}
