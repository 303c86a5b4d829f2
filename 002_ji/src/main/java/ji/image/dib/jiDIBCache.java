/*
 * Caches DIB readers by path and filename in a managed cache with a fixed size limit, weighing
 * each entry by width × height × pixel depth. A reader is marked cached when added, and is
 * unmarked and closed when the cache deletes it.
 */
package ji.image.dib;

import java.io.IOException;

import ji.image.jiDIBRead;
import ji.io.jiCacheManaged;

public class jiDIBCache extends jiCacheManaged<String, jiDIBRead, String> {

    public jiDIBCache(String cacheName) {
        super(cacheName);
    }

    public final jiDIBRead getFilename(String imgpath, String filename) {
        return super.get(imgpath, filename);
    }

    // the cache limit is fixed and cannot be changed
    @Override
    public void setCacheLimit(long limit) {
    }

    @Override
    public long getCacheLimit() {
        return 1196800000L;
    }

    public final synchronized boolean removeFile(String file, String ref) {
        return remove(file, ref);
    }

    @Override
    public void addFile(jiDIBRead dib, String dir, String ref, String tag) {
        // The flag is set before handing the reader to the base cache, so it already reads as
        // cached once stored.
        dib.setCached(true);
        super.addFile(dib, dir, ref, tag);
    }

    @Override
    public Long getWeight(jiDIBRead dib, String tag) throws IOException {
        // Weight grows with pixel count and depth; e.g. 100 × 50 at depth 24 weighs 120000 against
        // the limit.
        return (long) (dib.getWidth() * dib.getHeight() * dib.getPixelDepth());
    }

    @Override
    public boolean delete(jiDIBRead dib, String ref) throws IOException {
        // The flag is cleared before closing; returning true reports every deletion as done.
        dib.setCached(false);
        dib.close();
        return true;
    }

}
