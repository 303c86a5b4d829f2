/*
 * Chooses a writable cache directory on the local file system and generates unique temporary file
 * names inside it. All existence checks, directory creation and deletes go through a
 * CacheFileCallback supplied at construction. The constructor records a sanitized subdirectory
 * name and an optional override path. testAccess must then be called to settle cachePath: it first
 * probes any preset path, then tries the java.io.tmpdir (only when the environment allows it),
 * user.home and deployment.user.tmp system properties, each only while cachePath is still empty.
 * Once cachePath is set, the getTempFilename family builds names from a shared counter and the
 * clock.
 */
package valritor.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiStringReplacer;

/**
 *
 * This class is the base Caching Utility
 * for managing native files in multiple file systems.
 *
 * All common environment and callback functionality is located here
 *
 **/
public abstract class jiBaseCacheFile
{
  /**
   * When true, forces cache tracing on regardless of the log manager's trace setting.
   */
  private static boolean debug = false;

  protected static final String tempExtValue = "tmp";
  protected static final String tempExtendedValue = "ex";

  /**
   * Extension given to every generated temporary name, including the probe files written by
   * calculateCachePathFromCacheRoot.
   */
  protected static final String tempExt = tempExtValue; // temp file extension.

  protected static final String tempPrefix1 = "x";


  protected static final String tempPrefix2 = "xe";

  public static final String DEFAULT_TEMP_DIR_NAME = "viewone";
  public static final String CACHE_NAME = "cache";

  /**
   * Shared by all instances and starts at 1; read and advanced only through the synchronized
   * getTempFileCount.
   */
  protected static int tempFileCount = 1;
  /**
   * Padding source for short hex parts; at most its first three characters are used.
   */
  protected static String hexFiller = "0000";

  protected final String parentId;

  /**
   * Set to the root-plus-subdirectory path when a cache root is accepted, and consulted by
   * getRuntimeFileDirectory before falling back to the cache's parent.
   */
  private String viewoneDir;

  private final String tempDir;
  protected String cachePath;
  protected String cacheRoot;
  private String overriddenCachePath;

  /**
   * Last failure message from a cache probe, returned by getReason.
   */
  private String reason;
  /**
   * Limits the property-read failure report in getProperty to once per instance, and makes
   * usePropertyForCachePath give up on a null property after that report.
   */
  private boolean messDone;
  /**
   * Static, so once one instance has shown the property-read failure message, no other instance
   * shows it.
   */
  public static boolean blockLicMessage;
  protected static String pathMessage;

  protected final CacheFileCallback callback;
  protected final CacheFileEnvironment env;

  /**
   * Resolves the "${deployment.user.tmp}" placeholder to the value of that system property.
   */
  private String getResolvedPath(String path, CacheFileEnvironment env)
    {
     // Any path other than the exact placeholder is returned unchanged, so "/tmp/x" stays "/tmp/x"
     // while "${deployment.user.tmp}" becomes the property value, or null if it is unset.
     String rpath = path;
     String prop = "deployment.user.tmp";

     if (path.equals("${" + prop + "}"))
     {
       Object def = null;
       String dir = null;

       SecurityManager secm = System.getSecurityManager();;


       try
       {
           dir = System.getProperty(prop);
       }
       catch (Exception t)
       {
         jiLogManager.handleException(parentId, t);
       }
       // test security

       if (secm != null && dir == null)
       {
         try
         {
           // Called only to record in the trace log why the property came back null; dir stays
           // null either way.
           secm.checkPropertyAccess(prop);
         }
         catch (Exception ex)
         {
           // problem

           if (isTraceCache())
             jiLogManager.logText(parentId, "CacheTest " + prop + " : " + ex);
         }
       }
       // A null result here leaves cachePath null after construction, so testAccess falls back to
       // its system-property chain.
       rpath = dir;
     }
     return rpath;
    }


  protected jiBaseCacheFile(String parentId, String overridePath, String subdir, CacheFileCallback callback, CacheFileEnvironment env)
    {
      this.parentId = parentId;

      if (subdir == null)
        subdir = DEFAULT_TEMP_DIR_NAME;

      // Strips characters that are illegal in file names so the subdirectory can be appended to
      // any root.
      tempDir = safeFilename(subdir);
      this.viewoneDir = "";


      if (isTraceCache())
        jiLogManager.logText(parentId, "CacheTestBase tempDir : " + tempDir);
      this.callback = callback;
      this.env = env;

      /*
        if override, then use as override
      */

      if (!jiBaseUtil.isEmpty(overridePath))
       {
         overriddenCachePath = getResolvedPath(overridePath, env);
         setCachePathInternal(overriddenCachePath);
         if (isTraceCache())
          jiLogManager.logText(parentId, "CacheTestForceOver : " + cachePath);
       }
    }


  protected static final boolean isTraceCache()
    {
    return (debug) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE);
    }

  public final String getReason()
    {
    if (reason != null)
      {
      return reason;
      }
    return new String("No reason given");
    }

  protected final void setCachePathInternal(String path)
    {
    cachePath = path;
    }


  /**
   * Returns a callback to handle external uses.
   * @return CacheFileCallback
   */
  public final CacheFileCallback getCallback()
    {
     return callback;
    }

  /**
   * Returns external environment - to allow sharing of environment data.
   * @return CacheFileEnvironment
   */
  public final CacheFileEnvironment getEnvironment()
    {
    return env;
    }

  /**
   * Reads a system property, returning null when it is unset or unreadable; on the first read
   * failure it logs a message and passes it to the callback, choosing the wording by whether the
   * failure was a SecurityException.
   */
  private String getProperty(String fname, String prop, SecurityManager secm, CacheFileEnvironment env)
  {
      String dir = null;
      try
      {
           dir = System.getProperty(prop);
      }
      catch (Exception t)
      {
        jiLogManager.handleException(parentId, t);
        if (!messDone)
        {
          messDone = true;
          if (!blockLicMessage)
          {
              int i=0;
              blockLicMessage = true;
              if (t instanceof java.lang.SecurityException)
                i=1;
                  // build a nice message here...
              String msg;
              if (i==0)
                msg = "There appears to be a problem with your Java installation.\nPlease re-install Java by visiting http://www.java.com\n"+
                      "(You are probably using a version of Java with known problems and that have since been resolved with later versions of Java)";
              else
                msg = "SECERR: The viewer cannot run if the security certificate has been cancelled or denied.\n"+
                      "Please try again and accept the security certficate.";
              jiLogManager.logText(parentId, msg);
              if (callback != null)
              {
                callback.displayMessage(msg);
              }
          }
        }
      }

      if (isTraceCache())
        jiLogManager.logText(parentId, fname + ": " + dir);

      if (dir == null)
      {
        try
        {
          // Used only to put the reason for a null property into the trace log; the method still
          // returns null.
          secm.checkPropertyAccess(prop);
        }
        catch (Exception ex)
        {
          // problem

          if (isTraceCache())
            jiLogManager.logText(parentId, fname + ": " + ex);
        }
      }

      return dir;
  }

  /**
   * Turns a root into the cache directory and proves it writable. For example, with tempDir
   * "viewone" and root "/home/u", it creates "/home/u/viewone" and then "/home/u/viewone/cache". A
   * root already ending in "viewone/cache", compared case-insensitively after converting
   * backslashes, is used as is and cp2 stays null. State is committed only after a probe file is
   * opened and deleted; otherwise reason is set and false is returned.
   */
  private boolean calculateCachePathFromCacheRoot(String prop, boolean server, SecurityManager secm, String fname, String pid)
    {
    boolean valid = false;
    String cp = safeFilename(prop);

    String cp2=null;
    try
      {
        String otest = tempDir + File.separator + CACHE_NAME; // viewone/cache

        String str1 = jiStringReplacer.replace(prop, "\\", File.separator);
        String test1 = jiStringReplacer.replace(otest, "\\", File.separator);

        boolean addInfo = true;

        // Prevents doubling the subdirectory when a previously accepted cache path is probed
        // again.
        if (str1.toLowerCase().endsWith(test1.toLowerCase()))
          addInfo = false;

        if (addInfo)
          {
          cp2 = append(str1, tempDir, pid); // each 'viewer' uses this as is own key
          if (isTraceCache())
            {
            jiLogManager.logText(pid, fname + " CacheTest2 : " + cp2);
            }
          // createIfNeeded
          if (!callback.exists(cp2, pid))
            {
            if (!callback.mkdirs(cp2, pid))
              throw new IOException("Could not create dir " + cp2);
            }
          cp = append(str1, test1, pid);
          if (isTraceCache())
            {
            jiLogManager.logText(pid, fname + " CacheTest3 : " + cp2);
            }
          }

        if (!callback.exists(cp, pid))
          {
            if (!callback.mkdirs(cp, pid))
              throw new IOException("Could not create dir " + cp);
          }
        // The "tst" extra marks the probe name, and the method loops until the callback reports
        // the name unused, so an existing file is never overwritten.
        String test = getTempFilenameInPath(cp, true, "tst");
        if (test != null)
          {
          try
            {
            // Throws if the file cannot be opened read-write, which skips the assignments below so
            // cachePath keeps its prior value.
            testPath(test);
            this.viewoneDir = cp2;
            setCachePathInternal(safeFilename(cp));

            valid = true;
            }
          catch (Exception ex)
            {
            if (isTraceCache())
              jiLogManager.logText(pid, fname + " Dir " + cp + " problem: " + ex.toString());

            try
              {
              // With a security manager, checkWrite turns a denial into a SecurityException whose
              // message becomes the reason; without one, the original probe error is kept.
              if (secm != null)
                secm.checkWrite(test);
              else
                reason = ex.getMessage();
              }
            catch (Exception ex2)
              {
              jiLogManager.handleException(pid, ex2);
              reason = ex2.getMessage();
              }
            }
          }
      }
    catch (Exception ex)
      {
      jiLogManager.handleException(pid, ex);
      // Catches directory-creation failures from the callback; the message includes cp2 to show
      // which subdirectory was being made.
      reason = ex.getMessage() + " (" + cp2 + ")";
      }
    return valid;
    }

  /**
   *
   * Tests access to the native file system and sets up the cache paths to
   * be used by this class..
   *
   * @return boolean True if indeed can write to local filesystem.
   */
  protected final boolean testAccess(CacheFileEnvironment env)
  {
      boolean valid = false;

      boolean debug = isTraceCache();

      if (debug)
          jiLogManager.logText(parentId, "CacheTest1");
      try
      {
          SecurityManager secm;

          secm = System.getSecurityManager();

          String dir = "";

          if (cachePath != null)
          {
              String prevCache = new String(cachePath);
              if (debug)
                  jiLogManager.logText(parentId, "Original cache path = "+prevCache);
          }

          if (cachePath != null && cachePath.length() > 0)
          {
              // Validates a path preset by the constructor's override or by an earlier call.
              valid = calculateCachePathFromCacheRoot(cachePath, env.isServer(), secm, "CacheTest cachePre", parentId);
              if (debug)
                  jiLogManager.logText(parentId, "CacheTest cachepre set: " + cachePath + " - " + valid);
          }

          // cachePath is assigned only on a successful probe, so a failed property probe lets the
          // next property be tried; a non-empty preset path is never replaced here, even when its
          // probe fails.
          if (cachePath == null || cachePath.length() == 0)
          {
              if (env.useTempPath())
                  valid = usePropertyForCachePath("java.io.tmpdir", "CacheTest cache1", secm, env);
          }

          if (cachePath == null || cachePath.length() == 0)
              valid = usePropertyForCachePath("user.home", "CacheTest cache2", secm, env);

          // valid reflects only the last attempt made, so an earlier failure does not leak into a
          // later success.
          if (cachePath == null || cachePath.length() == 0)
            valid = usePropertyForCachePath("deployment.user.tmp", "CacheTest cache3", secm, env);
      }
      finally
      {
        if (debug)
          jiLogManager.logText(parentId, "CacheTest End: " + valid);
      }

      return valid;
  }

  private boolean usePropertyForCachePath(String propertyName, String fname,
                                           SecurityManager secm, CacheFileEnvironment env)
  {
      String test = null;
      boolean debug = isTraceCache();

      if (debug)
          jiLogManager.logText(parentId, fname);

      // A null dir with no failure reported yet still goes on to the probe below.
      String dir = getProperty(fname, propertyName, secm, env);
      if (dir == null && messDone)
        return false;

      if (debug)
          jiLogManager.logText(parentId, fname + " root: " + dir);
      boolean validProp = calculateCachePathFromCacheRoot(dir, env.isServer(), secm, fname, parentId);
      if (debug)
          jiLogManager.logText(parentId, fname + " set: " + cachePath + " - " + validProp);

      return validProp;
  }


  /**
   *
   * @return String
   */
  public final String getTempFilename()
  {
    return getTempFilename(true);
  }

  /**
   *
   * @return String
   */
  public final String getTempFilename(boolean encv)
  {
    return getTempFilename(encv, null);
  }
  /**
  *
  * @return String
  */
 public final String getTempFilenameInPath(String path, boolean encv, String extra)
 {
   // Each attempt draws a fresh counter value, so the candidate name changes between tries until
   // one is unused in path.
   String filename = append(path, getFilenameOnly(tempExt, encv, false, 0, extra), parentId);
   while (callback.exists(filename, parentId))
   {
     filename = append(path, getFilenameOnly(tempExt, encv, false, 0, extra), parentId);
   }
   return filename;
 }

 public final String getTempFilename(boolean encv, String extra)
  {
    // Unlike getTempFilenameInPath, this places the name in cachePath, or leaves it bare when
    // cachePath is null.
    String filename = getNewFilename(encv, false, 0, extra);

    while (callback.exists(filename, parentId))
      filename = getNewFilename(encv, false, 0, extra);

    return filename;
  }


  /**
   *
   * Gets the full path for a new filename residing on the host runtime system.
   *
   * @param ignore boolean
   * @return String
   */
  private final String getNewFilename(boolean ignore)
  {
    return getNewFilename(true, ignore, 0, null);
  }

  /**
   * Gets a new filename appropriate to the context
   * @return String
   */
  private final String getNewFilename()
  {
    return getNewFilename(false);
  }

  /**
   *
   * @param encv boolean
   * @param ignore boolean
   * @return String
   */
  protected final String getNewFilename(boolean encv, boolean ignore, long rval, String extra)
  {
    return getNewFilename(tempExt, encv, ignore, rval, extra);
  }



  /**
   * Returns the next temp file id and increments the counter.
   * @return int
   */
  protected static synchronized int getTempFileCount()
  {
    // Post-increment returns the value before advancing; synchronization keeps concurrent callers
    // from getting the same number.
    return tempFileCount++;
  }


  /**
   * Returns a new filename without any path.
   * @return String
   */
  private String getFilenameOnly(String ext, boolean encv, boolean ignore, long rval, String extra)
    {

    String str = null;
    String str1 = null;
    String prefix = tempPrefix1;

    String h1;
    String h2;

    // A non-zero rval is used verbatim in decimal, with no time part.
    if (rval != 0)
      {
        h1 = rval + "";
        h2 = "";
      }
    else
      {
        // Example: counter 10 gives "a", padded to "00a"; a clock value of 5 modulo 256 gives
        // "005"; the result is "x00500a.tmp", or "x00500atst.tmp" with extra "tst". Counters above
        // 0xfff give longer, unpadded hex.
        h1 = Integer.toHexString(getTempFileCount());
        h2 = Integer.toHexString((int) (System.currentTimeMillis() % 256));
        if (h1.length() < 3)
          h1 = hexFiller.substring(0, 3 - h1.length()) + h1;
        if (h2.length() < 3)
          h2 = hexFiller.substring(0, 3 - h2.length()) + h2;
      }
    if (extra != null)
        h1 += extra;

    // extended

    if (!callback.isObfuscate(parentId) && !ignore || !encv)
      {
      str = prefix + h2 + h1 + "." + ext;
      }
    else
      {
      str = tempPrefix2 + h2 + h1 + "." + ext;
      }
    return str;
    }

  protected final String getNewFilename(String ext, boolean encv, boolean ignore, long rval, String extra)
      {
      String str = null;
      try
        {
        str = getFilenameOnly(ext, encv, ignore, rval, extra);
        // Without a cache path the bare name is returned, which is relative to the working
        // directory.
        if (cachePath != null)
          str = append(cachePath, str, parentId);
        }
      catch (Exception ex)
        {
        jiLogManager.handleException(parentId, ex);
        }

      return safeFilename(str);
      }

  protected final String safeFilename(String str)
  {
    String result = jiStringReplacer.replace(jiStringReplacer.replace(str, "http://", ""), "https://", "");
    boolean valid = true;
    for (int i=0; i<result.length(); i++)
    {
      if (result.charAt(i) == '*' ||
            result.charAt(i) == '?' ||
            result.charAt(i) == '"' ||
            result.charAt(i) == '<' ||
            result.charAt(i) == '>')
      {
        valid = false;
        break;
      }
    }
    if (valid)
      return result;

    StringBuilder sb = new StringBuilder();
    for (int i=0; i<result.length(); i++)
    {
      if (result.charAt(i) == '*' ||
            result.charAt(i) == '?' ||
            result.charAt(i) == '"' ||
            result.charAt(i) == '<' ||
            result.charAt(i) == '>')
      {
        // no add
      }
      else
      {
        sb.append(result.charAt(i));
      }
    }
    return sb.toString();
  }

  /**
   * Joins with exactly one platform separator unless str1 already ends with one. For example,
   * "/tmp" and "x" give "/tmp/x", while "/tmp/" and "x" also give "/tmp/x". A null str1 returns
   * str2 and an empty str1 returns str2 unchanged.
   */
  public final static String append(String str1, String str2, String pid)
    {
    if (str1 == null)
      return str2;
    if (str1 != null)
      {
      String ret;
      try
        {
        char filesep = File.separatorChar;

        if (str1.length() > 0)
          {
          if (str1.charAt(str1.length() - 1) != filesep)
            ret = str1 + filesep + str2;
          else
            ret = str1 + str2;
          }
        else
          ret = str1 + str2;
        }
      catch (Exception ex)
        {
        jiLogManager.handleException(pid, ex);
        ret = str1 + str2;
        }
      return ret;
      }
    return str2;
    }

  /**
   * Opening in "rw" mode creates the file if needed; any open failure propagates to the caller,
   * which treats it as an unwritable directory.
   */
  protected final void testPath(String str) throws Exception
    {
    RandomAccessFile f = null;

    try
      {
      File file = null;
      try
        {
        file = new File(str);
        f = new RandomAccessFile(file, "rw");
      }
      finally
      {
        try
        {
          if (f != null)
          {
            f.close();
          }
          // The delete runs even when the open failed, so no probe file is left behind; errors
          // here are logged and not rethrown.
          callback.delete(str, parentId, false);
        }
        catch (Exception ex)
        {
          jiLogManager.handleException(parentId, ex);
        }
      }
      }

    finally
      {

      }
    }
  public static final String getPathMessage()
    {
    return pathMessage;
    }

  public static final void clearPathMessage()
  {
    pathMessage = null;
  }

  public final String getCachePath()
    {
    return cachePath;
    }

  public final String getPath()
    {
    return getCachePath();
    }

  public final String getCacheRoot()
    {
    return cacheRoot;
    }

  public final String getCacheSubDir()
    {
    return tempDir;
    }

  public final String getOverriddenCachePath()
    {
    return overriddenCachePath;
    }

  public final String getParentId()
    {
    return parentId;
    }

  /**
   * Precedence is cacheRoot, then viewoneDir, then the cache's parent. For example, with
   * viewoneDir "/h/viewone", prefsFile gives "/h/viewone/p.v1". The "/" joins are used regardless
   * of platform separator.
   */
  private final String getRuntimeFileDirectory()
    {
    if (!jiBaseUtil.isEmpty(cacheRoot))
      return cacheRoot;
    if (!jiBaseUtil.isEmpty(viewoneDir))
      return viewoneDir;
    return cachePath + "/.."; // All runtime files are here
    }

  public final String localFile()
    {
    return getRuntimeFileDirectory() + "/lf." + "v1";
    }

  public final boolean deletePrefsFile()
    {
    // Deletes directly through File rather than through the callback used for other file
    // operations.
    return (new File(prefsFile())).delete();
    }

  protected final String prefsFile()
    {
    return getRuntimeFileDirectory() + "/p." + "v1";
    }

  public final String getLibPrefsFile()
  {
    return getRuntimeFileDirectory() + "/lb." + "v1";
  }

  public static final String getEncryptPrefix()
    {
    return tempPrefix2;
    }

  /**
   * useTempPath decides whether java.io.tmpdir is tried in testAccess; isServer is passed to the
   * path calculation.
   */
  public static interface CacheFileEnvironment
      {
      public boolean isServer();

      public boolean isApplet();

      public boolean useTempPath();
      }

  /**
   * Every existence check, directory creation and probe delete in the base class goes through this
   * interface, so implementations decide how the file system is reached.
   */
  public static interface CacheFileCallback
    {
    public boolean isActive(String pid);

    public void displayMessage(String msg);
    /**
     *
     * @param dir String
     * @return boolean
     */
    public boolean exists(String dir, String pid);

    /**
     *
     * @param dir   String
     * @return boolean
     */
    public boolean mkdirs(String dir, String pid) throws IOException;

    /**
     *
     * @param filename String
     * @return boolean
     * @throws IOException
     */
    public boolean isDirectory(String filename, String pid) throws IOException;

    /**
     *
     * @param filename String
     * @return boolean
     * @throws IOException
     */

    public boolean delete(String filename, String prid) throws IOException;

    /**
     * The three-argument form is the one testPath uses, with exceptionOnly false.
     */
    public boolean delete(String filename, String pid, boolean exceptionOnly) throws IOException;

    /**
     * A true result, with encv set, selects tempPrefix2 for generated names.
     */
    public boolean isObfuscate(String parentId);


    } // end CacheFileCallback

    }
