/*
 * Keeps one shared cache of glyph outlines (Area objects) keyed by GlyphDescriptor, holding at
 * most 10,000 entries and dropping any entry unused for an hour. Entries are expired in two ways:
 * each put may evict the eldest entry, and a scan on a daemon thread runs every five minutes. get,
 * put and the scan all lock the GlyphCache instance, so the map is never touched by two threads at
 * once. Callers reach the cache through getInstance; destroy stops the scan, but get and put keep
 * working afterwards.
 */
package syderix.filter.jpdf.glyph.cache;

import java.awt.geom.Area;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class GlyphCache
{
  private final LinkedHashMap<GlyphDescriptor, Value> cache;
  
  private final ScheduledThreadPoolExecutor executor;
  
  private static final int MAX_SIZE = 10*1000;

  private static final long MAX_AGE = 1000 * 60 * 60;
  
  private static final int CLEANUP_FREQUENCY_MILLIS = 5 * 60 * 1000;
  
  private static final GlyphCache INSTANCE = new GlyphCache();
  
  private GlyphCache()
  {
    final ThreadFactory threadFactory = new ThreadFactory()
    {
      @Override
      public Thread newThread(final Runnable r)
      {
        final Thread t = Executors.defaultThreadFactory().newThread(r);
        
        t.setDaemon(true);
        
        t.setName("GlyphCache-Expiry" + t.getName());
        
        return t;
      }
    };
        
    executor = new ScheduledThreadPoolExecutor(0, threadFactory);
    
    executor.setKeepAliveTime(CLEANUP_FREQUENCY_MILLIS + 3, TimeUnit.MILLISECONDS);
    
    executor.allowCoreThreadTimeOut(true);
    
    // Passing true selects access order, so every get and put moves that entry to the tail and the
    // head is always the least recently used entry.
    cache = new LinkedHashMap<GlyphDescriptor, GlyphCache.Value>(MAX_SIZE + 1, 1.0f, true) 
    {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(final Map.Entry<GlyphDescriptor, Value> eldest)
      {
        // This runs once per put and can remove only the head entry. It does so when the map has
        // reached 10,001 entries or when the head's stamp is more than an hour old.
        return (size() > MAX_SIZE) || (eldest.getValue().lastUsed < System.currentTimeMillis() - MAX_AGE);
      }
    };
    
    executor.scheduleWithFixedDelay(new ExpiryThread(), CLEANUP_FREQUENCY_MILLIS, CLEANUP_FREQUENCY_MILLIS, TimeUnit.MILLISECONDS);
  }
  
  public static GlyphCache getInstance()
  {
    return INSTANCE;
  }
  
  public static void destroy(boolean waitForTermination)
  {
    INSTANCE.executor.shutdownNow();
    while (waitForTermination) {
      try
      {
        // Interrupts are swallowed, so with waitForTermination true the loop keeps waiting until
        // the executor reports that it has terminated.
        waitForTermination = !INSTANCE.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
      } 
      catch (final InterruptedException e) 
      {
        // ignore.
      }
    }
  }
  
  public synchronized Area get(final GlyphDescriptor descriptor)
  {
    final Value v = cache.get(descriptor);
    if (v == null)
    {
      return null;
    }
    // Refreshing the stamp here keeps stamp order the same as the map's access order. ExpiryThread
    // depends on this.
    v.lastUsed = System.currentTimeMillis();
    return v.item;
  }
  
  public synchronized void put(final GlyphDescriptor descriptor, final Area item)
  {
    final Value v = new Value();
    
    v.item = item;
    
    cache.put(descriptor, v);
  }
  
  private class ExpiryThread implements Runnable
  {
    @Override
    public void run()
    {
      synchronized (GlyphCache.this)
      {
        long minLastUsed = System.currentTimeMillis() - MAX_AGE;
        final Iterator<Value> it = cache.values().iterator();
        // Each get or put stamps its entry and moves it to the tail, so entries run from oldest
        // stamp to newest. The scan can therefore stop at the first entry that is still fresh.
        while (it.hasNext() && it.next().lastUsed < minLastUsed) 
        {
          it.remove();
        }
      }
    }
  }
  
  private class Value
  {
    private Area item;
    
    private long lastUsed = System.currentTimeMillis();
  }
}
