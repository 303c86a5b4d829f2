/*
 * Keeps values by string key for a limited time, with a cap on size. Entries live in a
 * synchronized, insertion-ordered map that drops its eldest entry once capacity is exceeded, and
 * each entry records its own absolute expiry time. Expired entries are removed lazily by get and
 * periodically by a background thread. add starts that thread on demand; it stops itself once the
 * map is empty or when clear interrupts it.
 */
package ji.server.repository;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class RepositoryObjectCache <T>{

    private final Map<String,CacheObject<T>> cache;

    private final long expiryTime;

    private final long checkTime;

    private static final long MINIMUM_CHECK_TIME = 1000L;

    /**
     * Requested capacities above this are reduced to 500; smaller values are kept as given.
     */
    private static final int MAXIMUM_CACHE_SIZE = 500;

    private ExpiryThread expiryThread;

    RepositoryObjectCache(long expires){
        this(expires,500);
    }

    RepositoryObjectCache(long expires, int capacity){
        capacity = capacity > MAXIMUM_CACHE_SIZE ? MAXIMUM_CACHE_SIZE : capacity;
        cache = Collections.synchronizedMap(new CacheMap<String,CacheObject<T>>(capacity));
        expiryTime = expires;
        final long checkTime = (expires/4);
        // Example: an expiry of 10000 ms gives a check every 2500 ms; an expiry of 2000 ms gives
        // 500, which is raised to 1000.
        this.checkTime = checkTime>MINIMUM_CHECK_TIME ? checkTime : MINIMUM_CHECK_TIME;    // this checks for expired objects 4 times during the period of the expiry time, but never more often than the minimum check time
    }

    void clear(){
        if (expiryThread!=null){
            expiryThread.interrupt();
        }
        cache.clear();
    }


    boolean add (String key, T value){
        return add(key,value,expiryTime);
    }

    boolean add(String key, T value, long expires){
        // A zero or negative lifetime stores nothing, and the call returns false.
        expires = expires<0 ? 0 : expires;
        boolean performed = false;
        // Starting the thread and inserting under the same lock stops the sweep from seeing an
        // empty map and exiting between the two steps.
        synchronized (cache){
            if (expires>0) {
                startExpiryThread();
                cache.put(key, new CacheObject<T>(value, expires));
                performed = true;
            }
        }
        return performed;

    }

    private void startExpiryThread() {
        // A new thread is created only when none exists or the previous one has ended, for example
        // after the map became empty.
        if (expiryThread==null || !expiryThread.isAlive()){
            expiryThread = new ExpiryThread(checkTime);
            expiryThread.start();
        }
    }


    boolean remove(String key){
        synchronized (cache){
            return cache.remove(key)!=null;
        }
    }


    /**
     * An expired entry is removed on read and reported as null, just like a missing key.
     */
    T get(String key){
        T value = null;
        synchronized (cache){
            CacheObject<T> cached = getCacheObject(key);
            if (cached!=null){
                if (cached.isExpired()){
                    // remove takes the same monitor again, which Java allows for the thread that
                    // already holds it.
                    remove(key);
                }else{
                    value = cached.getValue();
                }
            }
        }
        return value;
    }


    private CacheObject<T> getCacheObject(String key){
        return cache.get(key);
    }

    private class CacheObject<C> {

        private C value;
        private long expiryTimestamp;

        private CacheObject(C value, long msFromNow) {
            this.value = value;
            // Absolute deadline in epoch milliseconds; the entry counts as expired only once the
            // current time is strictly past it.
            expiryTimestamp = getTime() + msFromNow;
        }

        private long getTime(){
            return Calendar.getInstance().getTime().getTime();
        }

        private boolean isExpired() {
            return (getTime() > expiryTimestamp);
        }

        private C getValue(){
            return value;
        }
    }

    /**
     * Uses insertion order, so re-adding an existing key does not move it. Example: with capacity
     * 2, adding a, b and then c evicts a.
     */
    private class CacheMap<K,V> extends LinkedHashMap<K,V> {
        private final int maximumCapacity;

        private CacheMap(int maximumCapacity) {
            this.maximumCapacity = maximumCapacity;
        }

        protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
            return size() > maximumCapacity;
        }
    }



    private class ExpiryThread extends Thread{
        private final long checkTime;

        private ExpiryThread(long checkTime) {
            this.checkTime = checkTime;
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        synchronized (cache) {
                            // Iterating a synchronized map's key set requires holding the map's
                            // lock, which this block does; iterator.remove deletes from the
                            // underlying map.
                            Iterator<String> iterator = cache.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                CacheObject<T> cached = getCacheObject(key);
                                if (cached.isExpired()) {
                                    iterator.remove();
                                }
                            }
                            // Returning here ends the thread; the next add starts a new one.
                            if (cache.size() == 0){
                                return;
                            }
                        }
                        sleep(checkTime);
                    }
                }catch (InterruptedException ignored){
                    return;
                }catch (Exception ignored){
                    // keep checking after an unexpected error
                }
            }
        }
    }
}
