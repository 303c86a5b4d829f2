package ji.server.platform;

import com.ibm.dv.platform.PlatformInstaller;

import java.io.File;

import ji.logging.TraceLogger;
import ji.server.util.jiServerModuleException;
import valritor.res.jiMsgConstants;

/**
 * Installer for the rendition exporter engine.
 */
public class InsoExportPlatformInstaller extends AbstractPlatformInstaller implements PlatformInstaller
{
  /**
   * Label of the PDFRE_EXPORTER platform type
   */
  @Override
  protected final String getEngineName()
  {
    return ExternalPlatformFactory.ExternalPlatformType.PDFRE_EXPORTER.getLabel();
  }

  /**
   * Return the engine name (same as getEngineName)
   */
  @Override
  protected String getEngineFunction()
  {
    return getEngineName();
  }

  /**
   * Return factory
   */
  @Override
  protected IExternalPlatform constructEnginePlatform(TraceLogger tl)
  {
    return InsoExportPlatformFactory.getInsoExportPlatform(tl);
  }

  /**
   * Message id reported for an invalid platform
   */
  @Override
  protected int getEngineInvalidPlatformMsgId()
  {
    // Message id is fixed for this engine.
    return jiMsgConstants.pdfreInvalidPlatform;
  }

  @Override
  protected boolean verifyEngineInstall(File engine, String version, boolean writemsg, TraceLogger tl)
  {
    // Counts the install as good when the engine file exists; the other arguments are not used.
    return engine.exists();
  }

  /**
   * No common files to install
   */
  @Override
  protected void installCommonEngineFiles(IExternalPlatform p, TraceLogger tl,
                                          String repository, String installLoc) throws jiServerModuleException
  {
    return;
  }

}
