/*
 * Read-only description of one engine build: its OS, indexed architectures, OS version bounds,
 * executables, resource archive and archive type, engine version forms, install subdirectories,
 * path mode and license values.
 */
package ji.server.platform;

public interface IExternalPlatform
{

  public String getPlatformName();

  public String getOS();

  public int getNumArchitectures();

  /**
   * Indexes start at 0; ExternalPlatformFactory compares the same index across candidates, lowest
   * first.
   */
  public String getArchitecture(int i);

  public int getStartOSVersionMajor();

  public int getStartOSVersionMinor();

  public int getEndOSVersionMajor();

  public int getEndOSVersionMinor();

  public String getExecutableName();
  
  public String[] getAdditionalExecutableNames();

  public String getResourceArchive();

  public boolean isResourceArchiveZip();

  public boolean isResourceArchiveTar();

  public boolean isResourceArchiveGZipped();

  public String getEngineVersion();

  public String getEngineSubdirectory();

  public String getEngineCompleteVersion();

  public String getEngineCommonSubdir();

  public String getEngineLibSubdir();

  public boolean isUsingFullyQualifiedPaths();
  
  public String getLicense();
  
  public String getLicensePath();

  @Override
  public String toString();
}
