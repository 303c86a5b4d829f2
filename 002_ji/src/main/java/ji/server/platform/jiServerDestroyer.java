/*
 * Shuts down server-wide pools, caches and threads in a fixed order, each step wrapped so that any
 * Throwable, including a class absent at runtime, is swallowed and the next step still runs.
 */
package ji.server.platform;

import java.lang.reflect.Method;

import ji.awt.jiPooledThread;
import ji.pool.jiPoolJava5Impl;
import ji.streamer.cache.JCSHolder;
import ji.streamer.servlet.ResponseTimeExpiryThread;

import valritor.logging.jiLogManager;

/**
 * <p>
 *   Stops pools, caches and threads when shutting down.
 * </p>
 */
public class jiServerDestroyer
{
  /**
   * Shut everything down, ignoring any failures.
   */
  public static void destroy()
  {
    try
    {
      jiPoolJava5Impl.destroy(false);
    }
    catch (Throwable t)
    {
    }
    // Keeps the glyph cache's destroy method found by reflection so it can be called again with
    // true later; it stays null if the class or method is missing, and that later call is skipped.
    Method m = null;
    try
    {
      Class c = Class.forName("syderix.filter.jpdf.glyph.cache.GlyphCache");
      m = c.getMethod("destroy", new Class[] {boolean.class});
      Object[] args = { Boolean.FALSE };
      m.invoke(null, args);
    }
    catch (Throwable t)
    {
    }
    try
    {
      Class c = Class.forName("ji.document.pool.jiDocumentPoolItemDefaults");
      Method mm = c.getMethod("destroy", new Class[] {boolean.class});
      Object[] args = { Boolean.FALSE };
      mm.invoke(null, args);
    }
    catch (Throwable t)
    {
    }  
    try
    {
      if (m != null)
      {
        Object[] args = { Boolean.TRUE };
        m.invoke(null, args);
      }
    }
    catch (Throwable t)
    {
    }
    try
    {
      JCSHolder.shutDown();
    }
    catch (Throwable t)
    {
    }
    try
    {
      jiPoolJava5Impl.destroy(true);
    }
    catch (Throwable t)
    {
    }
    try
    {
      jiPooledThread.deinit();
    }
    catch (Throwable t)
    {
    }
    // These two steps have no guard, so an exception here reaches the caller.
    ResponseTimeExpiryThread.stopInstance();
    jiLogManager.removeLogWriter("");
  }
}
