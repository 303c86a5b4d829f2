package com.ibm.dv.platform;

import java.io.File;

import ji.logging.TraceLogger;

/**
 * Interface to installer used to install programs that can't be distributed as part of ji.jar etc.
 */
public interface PlatformInstaller
{
  /**
   * Installs a named program to the installPath provided. If the installer requires a copy of the Trace
   * Logger then it is provided for that purpose, and should be used if any logging is performed.
   * 
   * @param logger Trace logger instance to use for installer logging.
   * @param programName Name of the program to install.
   * @param installPath Path to which the program should be installed.
   * @return null if the install was successful, a message describing any error if it wasn't.
   */
  String installProgram( TraceLogger logger, String programName, String installPath );
  
  /**
   * Returns the folder in which programName should be installed. There is no guarantee that the program has
   * been installed in that folder or that it exists.
   * 
   * @param logger Trace logger instance to use for installer logging.
   * @param programName Name of the program to install.
   * @param rootFolder Root path within which the program should be installed.
   * @return The name of the folder in which programName should *be* installed.
   */
  File getInstalledPath( TraceLogger logger, String programName, String rootFolder );
  
  /**
   * Returns whether programName is currently installed on the platform.
   * 
   * @param logger Trace logger instance to use for installer logging.
   * @param programName Name of the program to check installation for.
   * @param rootFolder Root path within which the program should have been installed.
   * @return true of the program is installed, false if it isn't.
   */
  boolean isInstalled( TraceLogger logger, String programName, String rootFolder );
  
  /**
   * Returns true if the view platform will need to specify the full path of programs obtained using this
   * installer, false if it just needs the program name, For example, when using a hard-coded location for
   * Microsoft Office, it isn't necessary to specify that in the view platform configuration file, but for
   * programs installed using a path based on the repository, it is.
   * 
   * @return true if full paths must be specified in the view platform configuration file (ViewOneWorker.cfg)
   */
  boolean isUsingFullyQualifiedPaths();
  
  /**
   * Returns the name of executable program that can be used on the local system. This may simply be programName,
   * but may instead an executable program that can be started by running in the script that starts
   * ViewONE. (e.g. java etc)
   * 
   * @param programName Name of the program to get the executable path for.
   * @return Full path to the required program.
   */
  File getExecutablePath( String programName );
}
