/*
 * Declares the redaction engine builds for three platforms as full 16-column rows, including a
 * license key and license file path, converts each into an ExternalPlatform when the class loads
 * and stores them by platform name. getRedactionEnginePlatform runs the shared OS, architecture
 * and OS-version selection over that map. getPlatformInfo looks one up directly.
 */
package ji.server.platform;

import java.util.HashMap;
import java.util.Map;

import ji.logging.TraceLogger;

public class jiPdfRedactionPlatformFactory extends ExternalPlatformFactory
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
      "redaxserver.bat",
      "redaxserverapp.exe",
      "win32-x86-redax.zip",
      "3.3",
      "33",
      "APDFL10.1.0a\\Resource",
      "APDFL10.1.0a",
      "false",
      "LICENSE-KEY-PLACEHOLDER-WIN32",
      "33\\license\\RDXS_33.arn"
    },
    {
      LINUX26_X86_64,
      "linux",
      "x86_64",
      "2.6",
      "",
      "linux",
      "redaxserver",
      "redaxserverapp",
      "linux26-x86_64-redax.tar.gz",
      "3.3",
      "33",
      "APDFL10.1.0a/Resource",
      "APDFL10.1.0a/Libs",
      "false",
      "LICENSE-KEY-PLACEHOLDER-LINUX",
      "33/license/RDXS_33.arn"
    },    
    {
      AIX_POWERPC,
      "aix",
      "powerpc",
      "",
      "",
      "aix",
      "redaxserver",
      "redaxserverapp,redaxserver_load",
      "aix-redax.tar.gz",
      "3.3",
      "33",
      "APDFL10.1.0a/Resource",
      "APDFL10.1.0a/Libs",
      "true",
      "LICENSE-KEY-PLACEHOLDER-AIX",
      "33/license/RDXS_33.arn"
    }
  };

  private final static Map<String, IExternalPlatform> platformDetailsTable = new HashMap<String, IExternalPlatform>();

  static
  {
    for (int i = 0; i < platformDetails.length; i++)
    {
      String[] aDetail = platformDetails[i];
      String platform = aDetail[INDEX_PLATFORM];
      // On the Linux row the start bound "2.6" becomes major 2 and minor 6, with no end bound. The
      // engine version "3.3" is shortened to "3", and the ".tar.gz" archives count as both tar and
      // gzipped, while the Windows ".zip" counts as zip only.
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
        aDetail[INDEX_LICENSE_STRING],
        aDetail[INDEX_LICENSE_PATH]);
      // A later row with the same platform name would replace the earlier one.
      platformDetailsTable.put(platform, p);
    }
  }

  /**
   * Looks up the platform details by platform name
   */
  public static final ExternalPlatform getPlatformInfo(String platFormName, String errorLine)
  {
    // Null for an unknown name.
    return (ExternalPlatform) platformDetailsTable.get(platFormName);
  }

  public static final ExternalPlatform getRedactionEnginePlatform(TraceLogger tl)
  {
    // Null when the current OS, architecture or OS version matches no row.
    return (ExternalPlatform) getExternalPlatform(ExternalPlatformType.REDACTION_ENGINE, platformDetailsTable, tl);
  }

}
