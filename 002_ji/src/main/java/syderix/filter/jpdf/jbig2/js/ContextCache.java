/*
 * Hands out one zeroed 65,536-entry context array per id. Later calls with the same id get the
 * same array back, so decoding state carries over.
 */
package syderix.filter.jpdf.jbig2.js;

import java.util.HashMap;
import java.util.Map;

public class ContextCache
{
  Map<String,int[]> cache;

  public ContextCache()
  {
    cache = new HashMap<>();
  }

  public int[] getContexts(String id)
  {
    if(cache.containsKey(id))
    {
      return cache.get(id);
    }

    int[] ret = new int[1 << 16];
    cache.put(id, ret);

    return ret;
  }
}
