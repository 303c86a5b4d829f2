package com.ibm.dv.platform;

import java.io.File;

import ji.io.jiFileUtils;
import ji.logging.TraceLogger;
import ji.res.jiRepository;
import ji.util.ServiceException;
import valritor.res.jiMsgConstants;

/**
 * Factory for obtaining the installer currently registered for handling programs installation for the
 * running platform.
 */
public class PlatformInstallerFactory
{
  private static PlatformInstaller platformInstaller;
  private static String rootPath;

  /**
   * Installs the named program using the registered installer, unless it is already installed.
   * 
   * @param logger Trace logger instance to use for installer logging.
   * @param programName Name of the program to install.
   * @return The folder in which the program is installed.
   * @throws ServiceException if no installer is registered or the program could not be installed.
   */
  public static synchronized File installProgram( TraceLogger logger, String programName ) throws ServiceException
  {
    // Stays null when no installer is registered or installation fails, and that leads to the
    // exception below.
    File retValue = null;
    
    if( platformInstaller != null )
    {
      String installPath = getRootPath( programName );
      
      // Installation runs only when the program is not already present, so repeated calls reuse
      // the existing folder.
      if( platformInstaller.isInstalled( logger, programName, installPath ) )
      {
        retValue = platformInstaller.getInstalledPath( logger, programName, installPath );
      }
      else
      {
        // A null result means success; any non-null error message is dropped and ends in the same
        // ServiceException.
        if( platformInstaller.installProgram( logger, programName, installPath ) == null )
        {
          retValue = platformInstaller.getInstalledPath( logger, programName, installPath );
        }
      }
    }
    
    if( retValue == null )
    {
      throw new ServiceException( jiMsgConstants.serverResourceError, null, 
          "PDF Rendition Engine was not installed.", null );
    }
    
    return retValue;
  }
  
  /**
   * Returns whether or not a platform installer is configured. If an installer has not been set, then the
   * link between the view platform and the repository should be by full server side path, whereas the need
   * for a fully qualified local path is dependent on whether the registered installer sets that requirement.
   * 
   * @return true if there is a platform installer registered, or false if there isn't an
   *         installer registered.
   */
  public static synchronized boolean isConfigured()
  {
    return platformInstaller != null;
  }
  
  /**
   * Registers the installer that should be used for installing programs specific to the platform running the
   * ViewONE Repository server. On a Windows system this is likely to install things like 'Microsoft Office',
   * on a Redhat system, it might install things like Open Office.
   * 
   * @param installer The platform specific installer implementation to register.
   */
  public static void setInstaller( PlatformInstaller installer )
  {
    // Not synchronized, unlike the readers, so an installer should be set before installProgram or
    // isConfigured are called from other threads.
    platformInstaller = installer;
  }

  public static void setRootPath( String rootPath )
  {
    PlatformInstallerFactory.rootPath = rootPath;
  }

  /**
   * A null or empty root path falls back to the canonical repository directory for exeName with
   * "/res" appended.
   */
  private static String getRootPath( String exeName )
  {
   String retValue = rootPath;
   
   if( ( rootPath == null ) ||
       ( rootPath.length() == 0 ) )
   {
     retValue = jiFileUtils.getCanonicalPath( jiRepository.getRepDir( exeName ) ) + "/res";
   } 
   
   return retValue;
  }
}
