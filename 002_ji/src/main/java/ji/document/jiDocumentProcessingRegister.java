/*
 * Tracks which local document sources are being processed, in a shared static map whose value for
 * each source is the same object, used as a monitor. A processor registers a source with
 * getFileProcessingLock and removes it with releaseFileProcessingLock. Other threads test with
 * isDocumentBeingProcessed or block in waitIfBeingProcessed. Registering alone holds no monitor,
 * so waiting blocks only while some thread is synchronized on the mapped object.
 */
package ji.document;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilterHeader;
import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

public class jiDocumentProcessingRegister
{
    /**
     * Lookups go by LocalDocumentSource equality, so an equal but distinct source gets back the
     * first registered instance as its lock.
     */
    private static Map<LocalDocumentSource, LocalDocumentSource> syncMap = 
            Collections.synchronizedMap(new HashMap<LocalDocumentSource, LocalDocumentSource>());

    public static boolean isDocumentBeingProcessed(LocalDocumentSource localFile)
    {
        if (localFile == null)
            return false;
        
        return syncMap.containsKey(localFile);
    }
    
    public static void waitIfBeingProcessed(LocalDocumentSource local, String logTag)
    {
        if (syncMap.containsKey(local))
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                jiLogManager.logText(logTag, "wait for recombine completion: " + local.getLoggingName());
            
            // The entry can be removed between the containsKey check and this get, because the two
            // calls are not atomic, so the result may be null.
            LocalDocumentSource lock = syncMap.get(local);
            
            if (lock != null)
            {
                // blocks until the holder of the processing lock releases it
                synchronized (lock)
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                        jiLogManager.logText(logTag, "wait for recombine completed: " + local.getLoggingName());
                }
            }
        }
    }
    
    public static LocalDocumentSource getFileProcessingLock(jiFilterHeader filterHeader, String logTag, jiLogger logger)
    {
        LocalDocumentSource syncLock = null;
        // A header without a local file gets no registration, and null is returned.
        LocalDocumentSource documentLocalSource = filterHeader.localFilename;
        
        if (documentLocalSource != null)
        {
            // Holding the map's monitor makes the check and put atomic, so two threads registering
            // the same source share one lock object.
            synchronized (syncMap)
            {
                if (syncMap.containsKey(documentLocalSource))
                {
                    // existing lock for this document
                    syncLock = syncMap.get(documentLocalSource);
                    
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                        jiLogManager.logText(logTag, "existing sync lock for file processing: " + documentLocalSource.getLoggingName());
                }
                else
                {
                    syncLock = documentLocalSource;
                    syncMap.put(documentLocalSource, syncLock);
                    
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                        jiLogManager.logText(logTag, "new sync lock for file processing: " + documentLocalSource.getLoggingName());
                }
            }
        }
        
        return syncLock;
    }
    
    public static void releaseFileProcessingLock(LocalDocumentSource lockByFile)
    {
        synchronized (syncMap)
        {
            // Removing an absent key does nothing, and a later registration starts a fresh entry.
            syncMap.remove(lockByFile);
        }     
    }
}
