/*
 * Declares the export engine builds for three platforms as string rows, converts each row into an
 * ExternalPlatform once when the class loads, and keeps them in a map keyed by platform name.
 * getInsoExportPlatform passes that map to the shared selection in ExternalPlatformFactory, which
 * narrows it by current OS, architecture and OS version. getPlatformInfo is a direct lookup by
 * name.
 */
package ji.server.platform;

import java.util.HashMap;
import java.util.Map;

import ji.logging.TraceLogger;

public class InsoExportPlatformFactory extends ExternalPlatformFactory
{
  /**
   * Initial Details - this is the install path for the drop
   */
  private static final String[][] platformDetails = {
    {
      WIN32_X86,
      "win32",
      "x86,x86_64",
      "",
      "",
      "win32",
      "exporter.exe",
      "",
      "px-8-5-1-win32-x86.zip",
      "8.5.1",
      "insox851",
      "",
      "",
      "true"
    },
    {
      LINUX26_X86_64,
      "linux",
      "x86_64",
      "",
      "",
      "linux",
      "exporter",
      "",
      "px-8-5-1-linux26-x86_64.zip",
      "8.5.1",
      "insox851",
      "",
      "",
      "true"
    },    
    {
      AIX_POWERPC,
      "aix",
      "powerpc",
      "",
      "",
      "aix",
      "exporter",
      "",
      "px-8-5-1-aix.zip",
      "8.5.1",
      "insox851",
      "",
      "",
      "true"
    }
  };

  private final static Map<String, IExternalPlatform> platformDetailsTable = new HashMap<String, IExternalPlatform>();

  static
  {
    for (int i = 0; i < platformDetails.length; i++)
    {
      String[] aDetail = platformDetails[i];
      String platform = aDetail[INDEX_PLATFORM];
      // These rows hold 14 columns, so the license columns 14 and 15 are never read and empty
      // strings are passed instead; no index constant reads column 5. Empty version bounds become
      // -1, meaning no limit.
      IExternalPlatform p = new ExternalPlatform(
        platform,
        aDetail[INDEX_OS],
        aDetail[INDEX_ARCH],
        aDetail[INDEX_OSVERSION_START],
        aDetail[INDEX_OSVERSION_END],
        aDetail[INDEX_ENGINE_EXECUTABLE],
        aDetail[INDEX_ENGINE_ADDITION_EXECUTABLES],
        aDetail[INDEX_RESOURCE_ZIP],
        aDetail[INDEX_ENGINE_VERSION],
        aDetail[INDEX_ENGINE_VERSION_SUBDIR],
        aDetail[INDEX_LIBRARY_RESOURCE_SUBDIR],
        aDetail[INDEX_LIBRARY_LIB_SUBDIR],
        "true".equals(aDetail[INDEX_FULLQUALIFIED_PATH]),
        "", // Not currently used for License String
        ""); // Not currently used for License String
      platformDetailsTable.put(platform, p);
    }
  }

  /**
   * Looks up the platform details by platform name
   */
  public static final ExternalPlatform getPlatformInfo(String platFormName, String errorLine)
  {
    // Gives null for a name not in the table.
    return (ExternalPlatform) platformDetailsTable.get(platFormName);
  }

  public static final ExternalPlatform getInsoExportPlatform(TraceLogger tl)
  {
    // Null when no row matches this server.
    return (ExternalPlatform) getExternalPlatform(ExternalPlatformType.PDFRE_EXPORTER, platformDetailsTable, tl);
  }
}
