/*
 * Keeps one shared Guava cache of FilterData per document id and closes each removed entry through
 * its own removal listener. The cache is bounded by weight or by entry count, and entries can
 * optionally expire after access. getFilterCache builds the single instance from configuration
 * properties on first use. Callers then get entries through getLockedFilterData, which loads the
 * entry on a miss and returns it read-locked; the caller must unlock it. Closes that do not finish
 * at once are tracked as pending closers, so fullyEmptyCache can cancel them after draining the
 * cache.
 */
package com.ibm.dv.server.virtual;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ibm.dv.render.FilterData;
import com.ibm.dv.render.FilterDataCreator;
import com.ibm.dv.render.SimpleFilterContext;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ji.logging.jiLogger;
import ji.server.util.jiPropertyUtil;
import ji.streamer.servlet.SizeUnitTime;

public class FilterCache implements RemovalListener<FilterKey, FilterData> {
  /** Default value used if no configuration property is present. */
  private static final String DEFAULT_EXPIRE_FILTER_TIME_AFTER_ACCESS="1h";
  /**
   * 100 MiB, that is 104,857,600 weight units, handed to getLong as its default for
   * maxFilterWeight.
   */
  private static final long DEFAULT_MAX_FILTER_WEIGHT = 100*1024*1024l;
  private static final double DEFAULT_FILTER_WEIGHT_PER_BYTE = 1;
  private static final double DEFAULT_FILTER_WEIGHT_PER_PAGE = 30000;
  
  /**
   * Keyed by document id alone, so every page of a document shares one FilterData.
   */
  final Cache<FilterKey, FilterData> cache;
  /**
   * Copy-on-write so that fullyEmptyCache can iterate while close listeners remove closers from
   * other threads.
   */
  private Set<FilterData.FilterDataCloser> pendingCloseFilters = new CopyOnWriteArraySet<FilterData.FilterDataCloser>();
  private static FilterCache filterCache;

  /**
   * The properties and logger are read only on the first call; every later call returns the same
   * instance and ignores its arguments.
   */
  public static synchronized FilterCache getFilterCache(Map<String, Object> properties, jiLogger logger) {
    if (filterCache == null) {
      filterCache = getNewFilterCache(properties, logger);
    }
    return filterCache;
  }
  
  static FilterCache getNewFilterCache(Map<String, Object> properties, jiLogger logger) {
    // Stays null, meaning no expiry, unless the property is present and yields a positive value.
    Long expireVal = null;
    if (properties.containsKey("expireFilterTimeAfterAccess")) {
      expireVal = jiPropertyUtil.getTime(properties, "expireFilterTimeAfterAccess", SizeUnitTime.MINUTES, DEFAULT_EXPIRE_FILTER_TIME_AFTER_ACCESS, "0", logger);
    }
    if (expireVal != null && expireVal <= 0) {
      expireVal = null;
    }
      
    // A missing or non-positive maxFilterWeight leaves this null, which turns off weight-based
    // eviction.
    Long maxWeight = null;
    if (properties.containsKey("maxFilterWeight")) {
      maxWeight = jiPropertyUtil.getLong(properties, "maxFilterWeight", DEFAULT_MAX_FILTER_WEIGHT, "", Long.MIN_VALUE, logger);
    }
    if (maxWeight != null && maxWeight <= 0) {
      maxWeight = null;
    }
    
    double weightPerByte = jiPropertyUtil.getDouble(properties, "filterWeightPerByte", DEFAULT_FILTER_WEIGHT_PER_BYTE, "", 1, logger);
    double weightPerPage = jiPropertyUtil.getDouble(properties, "filterWeightPerPage", DEFAULT_FILTER_WEIGHT_PER_PAGE, "", 1, logger);
    
    Integer maxSize = null;
    // A negative poolMaxEntryCount becomes null, meaning no entry-count bound.
    maxSize = jiPropertyUtil.getInt(properties, "poolMaxEntryCount", 10, null, -1, logger);
    if (maxSize < 0) {
      maxSize = null;
    }
    
    boolean disableFilterCache = jiPropertyUtil.getBoolean(properties, "disableFilterCache", false);
    
    return new FilterCache(maxWeight, expireVal, maxSize, weightPerByte, weightPerPage, disableFilterCache);
  }

  public FilterCache(Long maxWeight, Long expireTimeAfterAccess, Integer maxSize,
      double filterWeightPerByte, double filterWeightPerPage, boolean disableFilterCache) {

    if (disableFilterCache) {
      // A maximum size of zero keeps nothing, so each get runs the loader again; no removal
      // listener is registered on this path.
      cache = CacheBuilder.newBuilder()
          .maximumSize(0)
          .build();
      return;
    }
    
    CacheBuilder<FilterKey, FilterData> builder = CacheBuilder.newBuilder()
            .removalListener(this);
    
    if (maxWeight != null) {
      builder = builder.maximumWeight(maxWeight)
          .weigher(new FilterDataWeigher(filterWeightPerByte, filterWeightPerPage));
    }
    
    // Guava rejects setting both a maximum size and a maximum weight, so the entry count is
    // applied only when no weight limit is set.
    if (maxSize != null && maxWeight == null) {
      builder = builder.maximumSize(maxSize);
    }
    
    if (expireTimeAfterAccess != null) {
      builder = builder.expireAfterAccess(expireTimeAfterAccess, TimeUnit.MILLISECONDS);
    }
    
    cache = builder.build();
  }
  
  @Override
  public void onRemoval(RemovalNotification<FilterKey, FilterData> notification) {
    FilterData data = notification.getValue();
    // close returns a closer when the close is still pending; the listener drops that closer from
    // the pending set once the close completes.
    FilterData.FilterDataCloser closer = data.close(new FilterData.CloseListener() {
      @Override
      public void onClosed(FilterData.FilterDataCloser closer, boolean filterClosed) {
        pendingCloseFilters.remove(closer);
      }
    });
    if (closer != null) {
      pendingCloseFilters.add(closer);
    }
  }

  public FilterData getLockedFilterData(SimpleFilterContext context, int pageNumber) throws ExecutionException {
    // Allows 10 retries, so up to 11 lock attempts are made before giving up with null.
    return getLockedFilterData(context, pageNumber, 10);
  }

  private FilterData getLockedFilterData(SimpleFilterContext context, int pageNumber, int retriesAttempted) throws ExecutionException {
    FilterKey key = new FilterKey(context.getDocId());
    // FilterDataCreator runs only on a cache miss, so pageNumber and context shape the entry only
    // when it is first loaded.
    FilterData data = cache.get(key, new FilterDataCreator(context, pageNumber));
    if (data == null) {
      throw new NullPointerException("Unexpected null filter data object");
    }
    try {
      // The caller owns this read lock and must call unlock on the returned data.
      data.readLock();
    } catch (IllegalMonitorStateException e) {
      // Retries count down from 10 to 0; the attempt made with 0 left returns null instead of
      // recursing again.
      if (retriesAttempted < 1) {
        return null;
      }

      return getLockedFilterData(context, pageNumber, retriesAttempted - 1);
    }
    return data;
  }

  public void remove(FilterKey key) {
    // cleanUp runs Guava's pending maintenance now, so onRemoval closes the removed entry right
    // away rather than on some later cache access.
    cache.invalidate(key);
    cache.cleanUp();
  }
  
  /** Empty all entries in the cache. The cache is ready to have items added again after this
   * method returns but there is no guarantee that all filters will be closed. */
  public void fullyEmptyCache() {
    if (cache != null) {
      // Each pass invalidates the current entries and runs pending removals, so onRemoval starts
      // closing them; entries loaded by other threads during a pass may still be present
      // afterwards.
      for (int i = 0; i < 4; i++) {
        cache.invalidateAll();
        cache.cleanUp();
      }
      for (FilterData.FilterDataCloser closer : pendingCloseFilters) {
        // Closes still pending after the passes are cancelled with true as the argument.
        closer.cancel(true);
      }
    }
  }

}
