/*
 * Runs a background loop that, after each sleep interval, scans the document keys reported by the
 * DocInfoCache and removes cached resources in two ways. Documents idle longer than their age
 * limit are purged at once; other idle documents older than the minimum age are recorded and
 * purged oldest first until enough bytes are freed to bring their total under the size limit. Each
 * purge first takes the document's non-blocking lock and checks that the last-access time is
 * unchanged since the scan, so a document touched in between survives. When periodic population is
 * on, the same pass walks the cache directory for META-DATA files and registers any whose hash no
 * cached FileResourceHandler claims. finish() sets a shared flag that the scan, deletion and
 * registration steps all check, so a pass can stop part way.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.FileResourceHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.io.DirectoryWalker;
import ji.io.FileVisitor;
import ji.io.SimpleFileVisitor;
import ji.logging.jiLogger;
import ji.streamer.servlet.documents.DocInfoInternal;

import valritor.logging.jiLogManager;

public class CacheExpiryThread extends Thread {

    /**
     * Supplies the document keys and DocInfo entries, and carries out purges and the registration
     * of entries found only on disk.
     */
    private final DocInfoCache manager;
    /**
     * Set only by finish(); atomic so that a change made from another thread is seen by this one.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    private final long sleepTimeout;
    /**
     * A value of 0 or less turns off age-based expiry for ordinary documents; the size limit still
     * applies.
     */
    private final long maxAge;
    /**
     * A floor for both kinds of removal: a document idle for no more than this long is never
     * purged.
     */
    private final long minAge;
    private final jiLogger logger;
    private final long maxCacheSize;
    /**
     * The same rule as maxAge, but applied to documents that are user-uploaded images.
     */
    private final long maxUploadedAge;
    /**
     * Walked for META-DATA files only when cachePopulatePeriodically is true.
     */
    private final File root;
    private final boolean cachePopulatePeriodically;

    public CacheExpiryThread(
            long sleepTimeout,
            DocInfoCache manager,
            File root,
            long minAge,
            long maxAge,
            long maxCacheSize,
            jiLogger logger,
            long maxUploadedAge,
            boolean cachePopulatePeriodically) {
        super("Cache expiry thread");
        this.cachePopulatePeriodically = cachePopulatePeriodically;
        this.manager = manager;
        this.maxAge = maxAge;
        this.minAge = minAge;
        this.maxCacheSize = maxCacheSize;
        this.sleepTimeout = sleepTimeout;
        this.logger = logger;
        this.maxUploadedAge = maxUploadedAge;
        this.root = root;

        log("Expiry thread settings");
        log("----------------------");
        log("Check interval = " + sleepTimeout + "ms");
        log("Max age of a document = " + maxAge + "ms");
        log("Min age of a document = " + minAge + "ms");
        log("Max cache size on disk = " + maxCacheSize + " bytes");
    }

    /**
     * The flag is set before the interrupt so that, when the interrupt wakes the sleep, the loop
     * condition already sees it and the thread ends without waiting a full interval.
     */
    public void finish() {
        log("Cache expiry thread is finishing");
        finished.set(true);
        interrupt();
    }

    public boolean isFinished() {
        return finished.get();
    }

    @Override
    public void run() {
        // The thread sleeps before each pass, so the first pass runs one interval after start.
        while (!isFinished()) {
            try {
                Thread.sleep(sleepTimeout);
                try {
                    expireDocumentCache();
                } catch (Throwable e) {
                    // Catching Throwable keeps the thread alive after a failed pass; the next pass
                    // runs after another sleep.
                    log(e);
                }
            } catch (InterruptedException ie) {
                // interrupt indicates finished state
            }
        }
        log("Cache expiry thread finished");
    }


    private void expireDocumentCache() {
        log("Checking document cache");
        Map<String, File> docHashes = new HashMap<String, File>();

        try {
            if (cachePopulatePeriodically) {
                // Depth is capped at 5; an IOException is ignored, so whatever hashes were
                // gathered before it are still used at the end.
                DirectoryWalker.walkFileTree(root, 5, new MetaInfVisitor(docHashes));
            }
        } catch (IOException e) {
            // do nothing
        }

        // Lookups pass false for restoreFromDisk.
        Iterator<String> cachedDocumentIds = manager.getCachedDocumentIds();
        long totalSize = 0;
        List<ExpireRecord> expirables = new ArrayList<ExpireRecord>();
        while (cachedDocumentIds.hasNext() && !isFinished()) {
            try {
                String docKey = cachedDocumentIds.next();
                DocInfoInternal docInfo = manager.retrieveFromRegistry(docKey, false);
                if (docInfo != null) {
                    CacheExpirable resourceHandler = docInfo.getResourceHandler();
                    // Removing the hash marks that on-disk entry as already registered, so the
                    // final step does not add it again.
                    if (cachePopulatePeriodically && resourceHandler instanceof FileResourceHandler) {
                         docHashes.remove(((FileResourceHandler)resourceHandler).getDocHash());
                    }
                    // A null handler fails this test and the key is skipped without a log line.
                    if (resourceHandler instanceof CacheExpirable) {
                        if (!resourceHandler.isInUse()) {
                            long lastAccessed = resourceHandler.getLastAccessed();
                            long age = System.currentTimeMillis() - lastAccessed;
                            log("Doc key: " + docKey);
                            log("Last accessed " + age + " ms ago");
                            boolean expired;
                            // Example: maxAge 1000, minAge 500. Age 1200 expires at once; age 700
                            // becomes a size candidate; age 300 is too young.
                            if (docInfo.isUserUploadedImage()) {
                                expired = maxUploadedAge > 0 && age > maxUploadedAge && age > minAge;
                            } else {
                                expired = maxAge > 0 && age > maxAge && age > minAge;
                            }
                            if (expired) {
                                // tryLock does not wait; if another thread holds the lock, the
                                // document is skipped for this pass and is not counted toward the
                                // size total.
                                if (docInfo.tryLock()) {
                                    try {
                                        // ensure the document hasn't been accessed again
                                        if (lastAccessed == resourceHandler.getLastAccessed()) {
                                            log("Expiring " + docKey + " from cache immediately due to age");
                                            manager.purgeResources(docKey);
                                        }
                                    } finally {
                                        docInfo.unlock();
                                    }
                                }
                            } else if (age > minAge) {
                                ExpireRecord record = new ExpireRecord();
                                record.lastAccessed = lastAccessed;
                                record.docKey = docKey;
                                // getByteSize returns a Long; a null value throws on unboxing, and
                                // the catch below logs it and moves on to the next key.
                                long longValue = resourceHandler.getByteSize();
                                totalSize += longValue;
                                record.sizeOnDisk = longValue;
                                log("Size on disk: " + longValue + " bytes");
                                expirables.add(record);
                            } else {
                                log("Can't expire " + docKey + " as it's too young");
                            }
                        } else {
                            log("Can't expire " + docKey + " as it's in use");
                        }
                    }
                } else {
                    log("Can't expire " + docKey + " - missing from memory cache");
                }
            } catch (Exception ex) {
                log(ex);
            }
        }

        log("Total size of expirable cache is " + totalSize + " bytes");
        if (!expirables.isEmpty()) {
            // Sorting is ascending by lastAccessed, so the least recently used documents are
            // purged first; Collections.sort is stable, so equal timestamps keep scan order.
            Collections.sort(expirables);
            // Example: limit 100, total 150 gives excess 50; with sorted sizes 30, 40, 20, purging
            // 30 and then 40 frees 70 and stops.
            long excess = totalSize - maxCacheSize;
            if (excess > 0) {
                log("About to free at least " + excess + " bytes");
                boolean continueDeleting = true;
                long freed = 0;
                long deleted = 0;
                int index = 0;
                // Only records actually purged add to freed; locked, in-use, re-accessed or
                // vanished ones do not, so the loop can run out of records with less than excess
                // freed.
                while (freed < excess && continueDeleting && !isFinished()) {
                    try {
                        CacheExpirable h = null;
                        String docKey;
                        if (index < expirables.size()) {
                            ExpireRecord record = expirables.get(index);
                            docKey = record.docKey;
                            DocInfoInternal docInfo = manager.retrieveFromRegistry(docKey, false);
                            h = docInfo != null ? docInfo.getResourceHandler() : null;
                            // A document that has left the registry since the scan yields a null
                            // handler and is skipped.
                            if (h != null && h instanceof CacheExpirable && docInfo.tryLock()) {
                                try {
                                    if (!h.isInUse()) {
                                        // make sure h has not been accessed since we established
                                        // the relevant characteristics.
                                        if (record.lastAccessed == h.getLastAccessed()) {
                                            log("Expiring " + record.docKey + " from cache");
                                            manager.purgeResources(record.docKey);
                                            deleted += record.sizeOnDisk;
                                            freed += record.sizeOnDisk;
                                        }
                                    } else {
                                        log("Can't expire " + docKey + " as it's in use");
                                    }
                                } finally {
                                    docInfo.unlock();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        log(ex);
                    }
                    // The index advances even when the record threw, so one bad record cannot
                    // stall the loop.
                    index++;
                    continueDeleting = index < expirables.size();
                }
                log("Freed " + freed + " bytes");
                log("Actually deleted " + deleted + " bytes");
            } else {
                log("Cache size of " + totalSize + " does not exceed limit of " + maxCacheSize);
            }
            expirables.clear();
        } else {
            log("Nothing to expire");
        }
        // Whatever remains in docHashes exists on disk but was not matched by any cached handler
        // this pass, and is handed to the manager.
        if (cachePopulatePeriodically && docHashes.size() > 0 && !isFinished()) {
            for (Map.Entry<String, File> entry : docHashes.entrySet()) {
               manager.addToRegistry(entry.getValue());
            }
        }
    }

    /**
     * Output is written only when cache tracing is on and a logger was supplied, so a null logger
     * silently disables logging.
     */
    private void log(String msg) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE) && logger != null) {
            logger.log(msg);
        }
    }

    private void log(Throwable t) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION) && logger != null) {
            logger.log("", t);
        }
    }

    /**
     * A snapshot taken during the scan; lastAccessed is compared again under the lock before
     * purging.
     */
    private static class ExpireRecord implements Comparable<ExpireRecord> {

        public long lastAccessed;
        public String docKey;
        public long sizeOnDisk;

        @Override
        public int compareTo(ExpireRecord rec) {
            if (lastAccessed < rec.lastAccessed) {
                return -1;
            } else if (lastAccessed > rec.lastAccessed) {
                return 1;
            } else {
                // this could happen
                return 0;
            }
        }
    }

   /**
    * Fills the shared map with hash-to-file entries for each META-DATA file reached by the walk.
    */
   private class MetaInfVisitor extends SimpleFileVisitor {

        private final Map<String, File> docHashes;

        /**
         *
         * @param docHashes is the map for added docs
         */
        public MetaInfVisitor(Map<String, File> docHashes) {
            this.docHashes = docHashes;
        }

        @Override
        public FileVisitor.Result visitFile(File file, DirectoryWalker.FileAttributes attrs) throws IOException {
            if (file.getName().equals("META-DATA")){
               // A later file whose directory gives the same hash replaces the earlier entry.
               String hashForDir = FileResourceHandler.getHashForDir(file);
               docHashes.put(hashForDir, file);
            }
            return super.visitFile(file, attrs);
        }

        @Override
        public FileVisitor.Result preVisitDirectory(File dir, DirectoryWalker.FileAttributes attrs) throws IOException {
            String name = dir.getName();
            // The walk descends only into directories whose name has two characters or is exactly
            // docs; any other subtree is skipped.
            if (name.length() == 2) {
                return super.preVisitDirectory(dir, attrs);
            } else if ("docs".equals(name)) {
                return FileVisitor.Result.CONTINUE;
            } else {
                return FileVisitor.Result.SKIP_SUBTREE;
            }
        }
   }
}
