package ji.server.util;

import java.io.File;

import ji.logging.jiLogger;

import valritor.util.jiBaseUtil;
import valritor.res.jiMsgConstants;

public class jiServerInitialisation
{
  /**
   *  Names of jar files (relative to WEB-INF/lib) expected for a multi-file viewer
   */
  public static final String[] CORE_MULTIFILE_JARS =
  {
    "ji.jar",
    "mimetra.jar",
    "drasarel.jar"
  };
  
  /**
   * Flag for whether debugging is being done.
   */
  final static public boolean DEBUG = false;

  /**
   * Initialisation properties KEY to identify properties object referred to during 
   * processing.
   */
  public final static String PROPS_FILE_KEY = "__propsFile__";
  
  /**
   * Return true if the server is running from a single server jar.
   * 
   * @param logger logger for recording evidence of incompatible usage
   * @param lib In-bound parameter: location of jar files if they are deposited in a single directory
   * @throws jiServerModuleException if a single server jar is used and multi-file jars also exist in the lib directory
   */
  public static boolean isValidSingleServerJar(jiLogger logger, File lib) throws jiServerModuleException
  {
    // A single server jar cannot run alongside the multi-file jars, so finding both is a start-up
    // error.
    boolean isSingleServerJar = ResourceSourcePath.isSingleServerJar(logger);
    String multiFileServerExists = multipleJarServerExists(lib);
    // If the server is multi-file, leftover jars are allowed and this returns false.
    if (isSingleServerJar && !jiBaseUtil.isEmpty(multiFileServerExists))
      // 1354: libraries failed to load
      throw new jiServerModuleException(jiMsgConstants.serverLibraryError,
      "Jars for an incompatible versions exist in the WEB-INF/lib directory. Please remove the following jar files: "
      + multiFileServerExists);
    return isSingleServerJar;
  }
  
  /**
   * If a multi-file ViewOne server has been detected, return a comma-delimited string of the jar file names that 
   * exist in the lib directory, otherwise return null.  <p>
   * 
   * @param lib Root directory WEB-INF/lib
   * @return If multi-file, comma-delimited string of the jar names, otherwise null.
   */
  private static String multipleJarServerExists(File lib)
  {
    // A null lib directory means no check, and that is treated as no multi-file jars being
    // present.
    if (lib == null)
      return null;
    StringBuffer existingNames = new StringBuffer();
    File testFile = null;
    for (int index = 0; index < CORE_MULTIFILE_JARS.length; ++index)
    {
      testFile = new File(lib, CORE_MULTIFILE_JARS[index]);
      if (testFile.exists())
      {
        if (existingNames.length() > 0)
          existingNames.append(", ");
        existingNames.append(CORE_MULTIFILE_JARS[index]);
      }
    }
    // Returns null, not "", when no jars are found, for example "ji.jar, drasarel.jar" when only
    // those two exist.
    return (existingNames.length() == 0 ? null : existingNames.toString());
  }
}
