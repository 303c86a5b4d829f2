/*
 * Computes a cache weight for a FilterData: by file size in bytes for filters that report a
 * delayed page count, otherwise by page count, with a fixed default weight when that data is
 * unavailable. Guava calls weigh when an entry is stored.
 */
package com.ibm.dv.server.virtual;

import com.google.common.cache.Weigher;
import com.ibm.dv.render.FilterData;

import java.io.IOException;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.filter.jiFilterDefaultDelayedPagecountProvider;
import ji.image.jiImageHeader;

public class FilterDataWeigher implements Weigher<FilterKey, FilterData> {
  /**
   * 10 MiB, that is 10,485,760, used when no header, file source or file length can be obtained.
   */
  private static final int DEFAULT_WEIGHT = 10 * 1024 * 1024;
  private final double weightPerByte;
  private final double weightPerPage;
  
  public FilterDataWeigher(double weightPerByte, double weightPerPage) {
    super();
    this.weightPerByte = weightPerByte;
    this.weightPerPage = weightPerPage;
  }

  @Override
  public int weigh(FilterKey key, FilterData value) {
    jiFilter filter = value.getFilter();
    if(filter == null){
      // A null filter weighs zero, so it adds nothing toward the weight limit.
      return 0;
    }
    jiImageHeader imageHeader = value.getAnyHeader();
    if(imageHeader == null){
      return DEFAULT_WEIGHT;
    }
    if (filter instanceof jiFilterDefaultDelayedPagecountProvider) {
      // Delayed page count filters depend on the file size for weight.
      LocalDocumentSource input = imageHeader.localFilename;
      if (input == null) {
        return DEFAULT_WEIGHT;
      }
      try {
        // With the default of 1 per byte, a 5 MiB file weighs 5,242,880.
        return toInt(input.getLength()*weightPerByte);
      } catch (IOException e) {
        return DEFAULT_WEIGHT;
      }
    } else {
      // Other filters depend on the number of pages for weight 
      return toInt(imageHeader.getNumPages() * weightPerPage);
    }
  }

  private int toInt(double d) {
    // Rounds, then clamps to the int range, so a very large product becomes Integer.MAX_VALUE
    // instead of wrapping.
    long l = Math.round(d);
    if (l > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    if (l < Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    return (int)l;
  }

}
