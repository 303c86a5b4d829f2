/*
 * Turns one platform row of strings into a fixed set of typed values describing an engine build:
 * which OS, architectures and OS version range it runs on, which executables and archive it uses,
 * and where its files live. All parsing happens once in the constructor, which splits comma lists,
 * breaks version bounds into major and minor numbers and derives the short engine version. The
 * getters then only return stored values, apart from the archive type checks, which test the
 * archive name's extension on each call.
 */
package ji.server.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ji.util.jiStringUtil;

public class ExternalPlatform implements IExternalPlatform
{
  /**
   * The Platform
   */
  private final String platform;

  /**
   * The OS
   */
  private final String os;

  /**
   * Supported architectures, can be several
   */
  private final List<String> archs = new ArrayList<String>();

  /**
   * Version bounds are stored as numbers, with -1 for an absent part: "2.6" gives major 2 and
   * minor 6, "10" gives major 10 and minor -1, and an empty string gives -1 for both.
   */
  private final int osVersionMajorStart;
  private final int osVersionMinorStart;
  private final int osVersionMajorEnd;
  private final int osVersionMinorEnd;

  /**
   * The archive to deploy
   */
  private final String resourceArchive;

  /**
   * For example 8.5.1
   */
  private final String engineFullVersion;

  /**
   * The full version without its last part, for example 8.5
   */
  private final String engineVersion;

  /**
   * For example insox851
   */
  private final String engineSubdir;

  /**
   * Common resource subdirectory
   */
  private final String engineCommonSubdir;

  /**
   * The engine executable name
   */
  private final String executableName;

  /**
   * Library subdirectory
   */
  private final String engineLibSubdir;

  /**
   * Whether or not to use fully qualified paths
   */
  private final boolean useFullyQualifiedPaths;
  
  /**
   * Additional dependent engines which need to be started, must be in same install dir
   */
  private final List<String> additionalExes = new ArrayList<String>();
  
  //License related String elements
  private final String license;
  private final String licensePath;
  
  /**
   * Construct
   */
  protected ExternalPlatform(
    String platform,
    String os,
    String architectures,
    String osVersionStart,
    String osVersionEnd,
    String executableName,
    String additionalExecutables,
    String resourceArchive,
    String engineFullVersion,
    String engineSubdir,
    String engineCommonSubdir,
    String engineLibSubdir,
    boolean useFullyQualifiedPaths,
    String license,
    String licensePath)
  {
    this.platform = platform;
    this.os = os;
    this.useFullyQualifiedPaths = useFullyQualifiedPaths;

    // Empty tokens are skipped, so "x86,x86_64" becomes [x86, x86_64] and "" gives no
    // architectures; list order is kept because index 0 is the first architecture compared when a
    // platform is chosen.
    StringTokenizer st = new StringTokenizer(architectures, ",");
    while (st.hasMoreTokens())
    {
      archs.add(st.nextToken());
    }

    // process OS Versions ("major" or "major.minor", -1 when not set)
    if (!jiStringUtil.isEmpty(osVersionStart))
    {
      // With no dot, the whole string is treated as the major part, so the minor check below sees
      // dotIndex equal to the length and stores -1.
      int dotIndex = osVersionStart.indexOf(".");
      if (dotIndex == -1)
      {
        dotIndex = osVersionStart.length();
      }
      osVersionMajorStart = Integer.parseInt(osVersionStart.substring(0, dotIndex));
      if (dotIndex < osVersionStart.length())
      {
        // Everything after the first dot is parsed as one integer, so the start bound must have at
        // most one dot or parseInt throws NumberFormatException.
        osVersionMinorStart = Integer.parseInt(osVersionStart.substring(dotIndex + 1));
      }
      else
      {
        osVersionMinorStart = -1;
      }
    }
    else
    {
      osVersionMajorStart = -1;
      osVersionMinorStart = -1;
    }
    if (!jiStringUtil.isEmpty(osVersionEnd))
    {
      // Same parsing as the start bound; an empty string leaves both end values at -1.
      int dotIndex = osVersionEnd.indexOf(".");
      if (dotIndex == -1)
      {
        dotIndex = osVersionEnd.length();
      }
      osVersionMajorEnd = Integer.parseInt(osVersionEnd.substring(0, dotIndex));
      if (dotIndex < osVersionEnd.length())
      {
        osVersionMinorEnd = Integer.parseInt(osVersionEnd.substring(dotIndex + 1));
      }
      else
      {
        osVersionMinorEnd = -1;
      }
    }
    else
    {
      osVersionMajorEnd = -1;
      osVersionMinorEnd = -1;
    }

    this.executableName = executableName;
    // If there are available additional executables, split them out
    st = new StringTokenizer(additionalExecutables, ",");
    while(st.hasMoreTokens())
    {
      additionalExes.add(st.nextToken());
    }
    this.resourceArchive = resourceArchive;
    this.engineFullVersion = engineFullVersion;
    // Drops the last dotted part: "8.5.1" gives "8.5" and "3.3" gives "3"; a version with no dot
    // makes substring get -1 and throw StringIndexOutOfBoundsException.
    engineVersion = engineFullVersion.substring(0, engineFullVersion.lastIndexOf("."));
    this.engineSubdir = engineSubdir;
    this.engineCommonSubdir = engineCommonSubdir;
    this.engineLibSubdir = engineLibSubdir;
    this.license = license;
    this.licensePath = licensePath;
  }

  @Override
  public final String getPlatformName()
  {
    return platform;
  }

  @Override
  public final String getOS()
  {
    return os;
  }

  @Override
  public final int getNumArchitectures()
  {
    if (archs != null)
      return archs.size();
    return 0;
  }

  @Override
  public final String getArchitecture(int i)
  {
    // An index at or past the end gives null rather than an exception.
    if (archs.size() > i)
    {
      return archs.get(i);
    }
    return null;
  }

  @Override
  public final int getStartOSVersionMajor()
  {
    return osVersionMajorStart;
  }

  @Override
  public final int getStartOSVersionMinor()
  {
    return osVersionMinorStart;
  }

  @Override
  public final int getEndOSVersionMajor()
  {
    return osVersionMajorEnd;
  }

  @Override
  public final int getEndOSVersionMinor()
  {
    return osVersionMinorEnd;
  }

  @Override
  public final String getExecutableName()
  {
    return executableName;
  }

  /**
   * Additional executables started alongside the engine
   */
  @Override
  public final String[] getAdditionalExecutableNames()
  {
    // Returns a new array on each call, so changing it does not alter the stored list.
    return additionalExes.toArray(new String[]{});
  }
  
  @Override
  public String getResourceArchive()
  {
    return resourceArchive;
  }

  @Override
  public boolean isResourceArchiveZip()
  {
    return resourceArchive.endsWith(".zip");
  }

  @Override
  public boolean isResourceArchiveTar()
  {
    // Looks at the second-to-last extension too: for "aix-redax.tar.gz" the text between the last
    // two dots is ".tar", so this is true, while "px-8-5-1-aix.zip" has only one dot and gives
    // false.
    if (resourceArchive.endsWith(".tar")) return true;

    int lastDotIndex = resourceArchive.lastIndexOf(".");

    if (lastDotIndex == -1) return false;

    int secondLastDotIndex = resourceArchive.lastIndexOf(".", lastDotIndex - 1);

    if (secondLastDotIndex == -1) return false;

    return resourceArchive.substring(secondLastDotIndex, lastDotIndex).equals(".tar");
  }

  @Override
  public boolean isResourceArchiveGZipped()
  {
    // A ".tar.gz" archive answers true both here and in isResourceArchiveTar.
    return resourceArchive.endsWith(".gz");
  }

  @Override
  public String getEngineVersion()
  {
    return engineVersion;
  }

  @Override
  public String getEngineSubdirectory()
  {
    return engineSubdir;
  }

  @Override
  public String getEngineCompleteVersion()
  {
    return engineFullVersion;
  }

  @Override
  public String getEngineCommonSubdir()
  {
    return engineCommonSubdir;
  }

  @Override
  public String getEngineLibSubdir()
  {
    return engineLibSubdir;
  }

  @Override
  public boolean isUsingFullyQualifiedPaths()
  {
    return useFullyQualifiedPaths;
  }
  
  @Override
  public String getLicense()
  {
	return license;
  }
  
  @Override
  public String getLicensePath()
  {
	return licensePath;
  }

  @Override
  public final String toString()
  {
    // Leaves out the additional executables, lib subdirectory, path flag and license values; unset
    // version bounds print as "-1.-1".
    StringBuffer buff = new StringBuffer(platform + ": ");
    buff.append(os + ", ");
    buff.append(archs.toString() + ", ");
    buff.append(osVersionMajorStart + "." + osVersionMinorStart + ", ");
    buff.append(osVersionMajorEnd + "." + osVersionMinorEnd + ": ");
    buff.append(resourceArchive + ", ");
    buff.append(engineFullVersion + ", ");
    buff.append(engineVersion + ", ");
    buff.append(engineSubdir + ", ");
    buff.append(engineCommonSubdir + ", ");
    buff.append(executableName + ", ");
    return buff.toString();
  }
}
