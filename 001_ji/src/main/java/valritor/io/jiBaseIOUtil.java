package valritor.io;

import java.io.File;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;
import valritor.util.jiStringReplacer;

public class jiBaseIOUtil
  {
  
  private jiBaseIOUtil()
    {
    }

    /**
     *
     * Lists the files in the specified actual path name of a directory
     * where this fileSystem is running.
     *
     * @param directory String
     * @return String[] The list of files and directories
     */
    public final static String[] list(String directory) {
      return (new File(directory)).list();
    }

    /**
     *
     * Makes the directories for the specified full path name
     * where this fileSystem is running.
     *
     * @param directory String
     * @return boolean
     */
    public final static boolean mkdirs(String directory, String id)
      {
      // Backslashes become slashes and doubled slashes collapse, so the walk below splits on one
      // separator.
      directory = jiStringReplacer.replace(jiStringReplacer.replace(directory, "\\", "/"), "//", "/");
      boolean useSlash = directory.startsWith("/");

      StringTokenizer tok = new StringTokenizer(directory, "/");
      // Paths with more than two parts are built one level at a time, each prefix made with mkdir;
      // shorter ones go straight to File.mkdirs.
      if (tok.countTokens() > 2)
        {
        String cpath;
        Object cpath2;
        String str1;
        boolean ret = true;
        File dir;
        boolean ret2;
        cpath = "";
        while (tok.hasMoreTokens())
          {
          str1 = tok.nextToken();
          cpath += (cpath.length() == 0 ? "" : "/") + str1;

          int ind;
          // A ".." step drops the step before it. Example: "a/b/.." becomes "a". Text after "/.."
          // is kept, so a name that only starts with ".." is also shortened.
          ind = cpath.indexOf("/..");
          if (ind >= 0)
            {
            int ind2 = cpath.substring(0, ind).lastIndexOf("/");
            if (ind2 >= 0)
              {
              str1 = cpath.substring(0, ind2) +
                     cpath.substring(ind + 3);
              cpath = str1;
              }
            }
          cpath2 = cpath;
          // A leading slash lost in tokenizing is put back before each directory is tested.
          if (useSlash)
            cpath2 = "/" + cpath2;
          dir = new File((String) cpath2);
          if (!dir.exists())
            {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE))
              jiLogManager.logText(id,"Creating new dir: " + (String) cpath2);
            ret2 = dir.mkdir();

            // Returns true only if every missing level was created; levels that already exist do
            // not count as failures.
            ret = ret && ret2;
            }
          cpath2 = null;
          }
        return ret;
        }
      else
        {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE))
          jiLogManager.logText(id,"Creating new dir structure: " + directory);
        return (new File(directory)).mkdirs();
        }
      }

  /**
   *
   * @param filename String
   * @return boolean
   */
    public final static boolean isDirectory(String filename)
      {
        return (new File(filename)).isDirectory();
      }

  /**
   * @param filename String
   * @return boolean
   */
    public final static boolean isFile(String filename)
      {
        return (new File(filename)).isFile();
      }

      /**
       * @param directory String
       * @return long
       */
      public final static long fileLength(String directory)
        {
          return (new File(directory)).length();
        }

      /**
       * This method gives you the size of local file or directory you pass to it.
       * Return 0 for such use cases.
       * 1. you pass it null.
       * 2. the file or path is not found.
       * 3. you pass it a directory that has has nothing in it (no files or sub-directories).
       * 4. you pass it a file simply for creating a zero length file object.
       * For #1 and #2, you might be interested to know if the parameter is null or
       * the file or path does not exist. That can be tested separately.
       *
       * Of course, there is no guarantee that the parameter is of the correct type
       * and no file or directory is left unprocessed. This is left to the caller
       * to deal with either by checking null and isDirectory etc or looking
       * for 0 result from this method.
       *
       * @param directory
       * @return long - The size of local file or directory you pass to it.
       */
      public static final long getDirectorySize(String directory) {
        if (directory == null)
         return 0;
        long size = 0;
        String [] fileArray = list(directory);
        if (fileArray != null)
          for (int i = 0; i < fileArray.length; i++) {
             // Sub-directories add their own File.length, which depends on the platform, plus
             // their contents; recursion follows whatever isDirectory reports.
             String currentPath = directory + "/" + fileArray[i];
             if (isDirectory(currentPath)) //for all sub-directories;
               size += fileLength(currentPath) + getDirectorySize(currentPath);
             else
               size += fileLength(currentPath); // for all other files
          }
        return size;
      }
    }
