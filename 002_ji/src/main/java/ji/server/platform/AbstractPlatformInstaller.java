/*
 * Installs a native external engine for the running OS and architecture from a platform archive,
 * and remembers the result per instance. Subclasses describe the engine through the abstract
 * hooks, chiefly constructEnginePlatform, which gives names, version and archive format for this
 * platform, or null when unsupported. installProgram drives doInstallationAndVerify. That step
 * verifies an existing install, or else installs common files, downloads and unpacks the archive,
 * applies the license hook, makes executables runnable and verifies again. Files live under
 * installLoc/platformName/engineSubdirectory, and the installed platform and error text are kept
 * in fields read by later accessors.
 */
package ji.server.platform;

import com.ibm.dv.platform.PlatformInstaller;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import ji.io.jiFileUtils;
import ji.logging.TraceLogger;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.server.tar.jiTarGZip;
import ji.server.util.ServerPathUtil;
import ji.server.util.ServerResourceExtractionException;
import ji.server.util.jiServerModuleException;
import ji.util.jiCommonUtil;
import ji.util.jiOSProcessExecutable;
import ji.util.jiStringUtil;
import ji.util.jiSystemInfoUtil;

import valritor.logging.LogLineGenerator;
import valritor.util.jiVersionBaseUtils;
import valritor.zip.jiZip;
import valritor.zip.jiZipProgress;
import valritor.res.jiMsgConstants;

public abstract class AbstractPlatformInstaller
    implements PlatformInstaller
{

    public AbstractPlatformInstaller()
    {
        installedEnginePlatform = null;
        errorMessage = null;
    }

    protected abstract String getEngineName();

    protected abstract String getEngineFunction();

    /**
     * Returns null when the engine has no build for the running OS and architecture. Every caller
     * in this class treats null as unsupported.
     */
    protected abstract IExternalPlatform constructEnginePlatform(TraceLogger logger);

    /**
     * Message id for the user-facing unsupported-platform text, which is formatted with the OS and
     * architecture string.
     */
    protected abstract int getEngineInvalidPlatformMsgId();

    /**
     * Synchronized and installs at most once per instance. After one success, later calls return
     * null at once without rechecking the files. Returns null on success, otherwise the error text
     * held in errorMessage.
     */
    public final synchronized String installProgram(TraceLogger tracelogger, String repository, String installLoc)
    {
        if(installedEnginePlatform != null)
        {
            tracelogger.traceLog(new LogLineGenerator() {

                public String generateLogLine()
                {
                    return (new StringBuilder()).append(getEngineName()).append(" already installed").toString();
                }
            });
            return null;
        }
        tracelogger.traceLog(new LogLineGenerator() {

            public String generateLogLine()
            {
                return (new StringBuilder()).append("Installing ").append(getEngineName()).toString();
            }
        });
        try
        {
            IExternalPlatform enginePlatform = constructEnginePlatform(tracelogger);
            if(enginePlatform == null)
            {
                String osArch = (new StringBuilder()).append(jiSystemInfoUtil.getStandardOperatingSystemStr()).append(" ").append(jiSystemInfoUtil.getArchitecture()).toString();
                tracelogger.log((new StringBuilder()).append(getEngineFunction()).append(" not supported on this platform: ").append(osArch).toString());
                // The unsupported-platform message is appended on a new line to any earlier
                // message on this instance, so repeated failing calls build up the text.
                String invalidPlatform = jiMsg.strRes(getEngineInvalidPlatformMsgId(), repository, new String[] {
                    osArch
                });
                if(!jiStringUtil.isEmpty(errorMessage))
                    errorMessage += (new StringBuilder()).append("\n").append(invalidPlatform).toString();
                else
                    errorMessage = invalidPlatform;
            } else
            if(doInstallationAndVerify(enginePlatform, tracelogger, repository, installLoc))
            {
                installedEnginePlatform = enginePlatform;
                return null;
            } else
            if(jiStringUtil.isEmpty(errorMessage))
            {
                errorMessage = (new StringBuilder()).append("Platform specific ").append(getEngineName()).append(" failed to install.").toString();
            }
        }
        catch(Exception e)
        {
            // An exception replaces any earlier message with its own message, or with its toString
            // when that message is null.
            errorMessage = e.getMessage();
            if(errorMessage == null)
                errorMessage = e.toString();
            tracelogger.log(null, e);
        }
        return errorMessage;
    }

    /**
     * Null, like an install that failed, when the engine does not support this platform.
     */
    public File getInstalledPath(TraceLogger tracelogger, String repository, String installLoc)
    {
        IExternalPlatform enginePlatform = constructEnginePlatform(tracelogger);
        return enginePlatform == null ? null : getPlatformVersionedPath(installLoc, enginePlatform);
    }

    public boolean isInstalled(TraceLogger tracelogger, String repository, String installLoc)
    {
        IExternalPlatform enginePlatform = constructEnginePlatform(tracelogger);
        // Only the presence of the executable file is checked, not its version.
        return enginePlatform != null && getExecutablePath(installLoc, enginePlatform).exists();
    }

    /**
     * Called with the same version twice: once to detect an existing install, and once to confirm
     * a fresh one.
     */
    protected abstract boolean verifyEngineInstall(File executable, String version, boolean flag, TraceLogger logger);

    protected abstract void installCommonEngineFiles(IExternalPlatform platform, TraceLogger logger, String repository, String installLoc)
        throws jiServerModuleException;

    protected final boolean doInstallationAndVerify(IExternalPlatform platform, TraceLogger logger, final String repository, final String installLoc)
        throws jiServerModuleException
    {
        final File engineExecutable = getExecutablePath(installLoc, platform);
        logger.traceLog(new LogLineGenerator() {

            public String generateLogLine()
            {
                return (new StringBuilder()).append("Checking whether ").append(getEngineName()).append(" has already been installed.").toString();
            }
        });
        // A valid existing install skips all copying and is reported as success.
        boolean installSuccess = verifyEngineInstall(engineExecutable, platform.getEngineCompleteVersion(), true, logger);
        if(!installSuccess)
        {
            // Common files are installed first. A jiServerModuleException here aborts the install
            // and reaches the catch in installProgram.
            installCommonEngineFiles(platform, logger, repository, installLoc);
            logger.traceLog(new LogLineGenerator() {

                public String generateLogLine()
                {
                    return (new StringBuilder()).append(getEngineName()).append(" needs installing.").toString();
                }
            });
            // Each step runs only if the previous one succeeded: archive extraction, then the
            // license hook, then execute permissions.
            installSuccess = installEngineFiles(platform, installLoc, logger, repository);
            if(installSuccess)
                installSuccess = installLicense(platform, installLoc, logger, repository);
            if(installSuccess)
            {
                makeProgramExecutable(engineExecutable, getAdditionalExePaths(installLoc, platform), logger);
                logger.traceLog(new LogLineGenerator() {

                    public String generateLogLine()
                    {
                        return (new StringBuilder()).append(getEngineName()).append(" Platform specific files installed.").toString();
                    }
                });
                // The final verification runs only if the executable now exists; otherwise the
                // result of the earlier steps stands.
                if(engineExecutable.exists())
                {
                    logger.traceLog(new LogLineGenerator() {

                        public String generateLogLine()
                        {
                            return (new StringBuilder()).append("Verifying Platform specific ").append(getEngineName()).append(" install.").toString();
                        }
                    });
                    installSuccess = verifyEngineInstall(engineExecutable, platform.getEngineCompleteVersion(), true, logger);
                }
            }
            if(!installSuccess)
                logger.log((new StringBuilder()).append("Platform specific ").append(getEngineName()).append(" failed to install.").toString());
        } else
        {
            logger.traceLog(new LogLineGenerator() {

                public String generateLogLine()
                {
                    return (new StringBuilder()).append(getEngineName()).append(" already installed at: ").append(engineExecutable.getParentFile().getAbsolutePath()).toString();
                }
            });
        }
        return installSuccess;
    }

    private boolean installEngineFiles(IExternalPlatform platform, String installLoc, TraceLogger logger, String repository)
        throws jiServerModuleException
    {
        String resourceToMatch = null;
        String server = jiCommonUtil.getServerPlatformResourceJar();
        try
        {
            // The archive location is derived from the server platform resource jar; failure to
            // resolve it becomes a jiServerModuleException.
            resourceToMatch = ServerPathUtil.getServerJarResourcePath(server, logger.getTraceBareLogger());
        }
        catch(ServerResourceExtractionException sre)
        {
            throw new jiServerModuleException(sre.getMessage());
        }
        // With useZip false, the archive format reported by the platform chooses between tar and
        // zip extraction.
        boolean useZip = false;
        return extractFiles(repository, platform, useZip, platform.getResourceArchive(), platform.getPlatformName(), installLoc, resourceToMatch, errorMessage, logger);
    }

    /**
     * Hook for engines that need a license step; the default does nothing and reports success.
     */
    protected boolean installLicense(IExternalPlatform platform, String installLoc, TraceLogger logger, String repository)
    {
        return true;
    }

    /**
     * The main executable is always passed to makeExecutable; additional paths are passed only
     * when they exist as regular files.
     */
    private void makeProgramExecutable(File programPath, File additionalExePaths[], TraceLogger logger)
    {
        jiOSProcessExecutable.makeExecutable(programPath, logger.getTraceBareLogger());
        if(additionalExePaths != null)
        {
            for(File path : additionalExePaths)
            {
                if(path.isFile())
                    jiOSProcessExecutable.makeExecutable(path, logger.getTraceBareLogger());
            }

        }
    }

    /**
     * Example: constructPath("base", "bin", "run") gives base/bin/run. With no sub-directories,
     * the base path itself is returned as a File.
     */
    public static File constructPath(String path, String... subDirArray)
    {
        File constructPath = new File(path);
        for(int i = 0; i < subDirArray.length; i++)
            constructPath = new File(constructPath, subDirArray[i]);

        return constructPath;
    }

    public static File constructPath(File path, String... subDirArray)
    {
        File constructPath = path;
        for(int i = 0; i < subDirArray.length; i++)
            constructPath = new File(constructPath, subDirArray[i]);

        return constructPath;
    }

    public File getPlatformPath(String installLoc, IExternalPlatform platform)
    {
        return new File(installLoc, platform.getPlatformName());
    }

    /**
     * Layout is installLoc/platformName/engineSubdirectory, the directory holding the engine's
     * executables.
     */
    public File getPlatformVersionedPath(String installLoc, IExternalPlatform platform)
    {
        File platformPath = getPlatformPath(installLoc, platform);
        File platformVerPath = constructPath(platformPath, new String[] {
            platform.getEngineSubdirectory()
        });
        return platformVerPath;
    }

    public File getExecutablePath(String installLoc, IExternalPlatform platform)
    {
        File engineBinPath = getPlatformVersionedPath(installLoc, platform);
        File engineExec = constructPath(engineBinPath, new String[] {
            platform.getExecutableName()
        });
        return engineExec;
    }

    /**
     * One File per additional executable name, all in the same versioned directory as the main
     * executable.
     */
    public File[] getAdditionalExePaths(String installLoc, IExternalPlatform platform)
    {
        File engineBinPath = getPlatformVersionedPath(installLoc, platform);
        String execNames[] = platform.getAdditionalExecutableNames();
        File result[] = new File[execNames.length];
        for(int i = 0; i < execNames.length; i++)
            result[i] = constructPath(engineBinPath, new String[] {
                execNames[i]
            });

        return result;
    }

    /**
     * Downloads the platform archive into the repository and unpacks it into
     * installLoc/platformName. Returns false when the resource location is null, the download
     * gives no path, or extraction fails.
     */
    public boolean extractFiles(String repository, IExternalPlatform platform, boolean crossPlatform, String resource, final String platformDesc, final String dest, final String resourceDir, String errorMessage, TraceLogger logger)
    {
        File destDir = getPlatformPath(dest, platform);
        String extractionPath = null;
        try
        {
            // The canonical path is preferred; when it cannot be resolved, the absolute path is
            // used.
            extractionPath = destDir.getCanonicalPath();
        }
        catch(IOException e)
        {
            extractionPath = destDir.getAbsolutePath();
        }
        logger.traceLog(new LogLineGenerator() {

            public String generateLogLine()
            {
                return (new StringBuilder()).append("Platform resource: ").append(platformDesc).toString();
            }
        });
        if(resourceDir == null)
        {
            logger.traceLog(new LogLineGenerator() {

                public String generateLogLine()
                {
                    return "Resource location not defined";
                }
            });
            return false;
        }
        URL url = null;
        try
        {
            // The URL is a plain concatenation, so resourceDir must already end with any separator
            // the resource name needs.
            url = new URL((new StringBuilder()).append(resourceDir).append(resource).toString());
        }
        catch(MalformedURLException mue)
        {
            try
            {
                // Only a debug build, detected through the ji.server.jiv2 class, may treat
                // resourceDir as a local directory holding the archive. The archive must then be
                // an existing non-directory file, and any error in the check logs and fails.
                Class debugClass = Class.forName("ji.server.jiv2");
                boolean debugVersion = jiVersionBaseUtils.isDebugVersion(debugClass);
                if(debugVersion)
                {
                    File zipPath = new File(resourceDir, resource);
                    if(zipPath.isDirectory() || !zipPath.exists())
                    {
                        logger.log(null, mue);
                        return false;
                    }
                    url = zipPath.toURL();
                } else
                {
                    logger.log(null, mue);
                }
            }
            catch(Throwable t)
            {
                logger.log(null, mue);
                return false;
            }
        }
        final String zipFilePath = downloadZip(url, resource, logger, repository);
        if(zipFilePath != null)
        {
            File zipFile = new File(zipFilePath);
            boolean extractedOK = false;
            // Tar extraction, gzipped if the platform says so, applies only to a non-zip archive
            // when not cross-platform. An archive that is neither zip nor tar leaves extractedOK
            // false.
            if(!platform.isResourceArchiveZip() && !crossPlatform)
            {
                if(platform.isResourceArchiveTar())
                    extractedOK = jiTarGZip.getFilesFromTar(zipFilePath, extractionPath, platform.isResourceArchiveGZipped(), repository);
            } else
            {
                String resourcesNotExtract = null;
                boolean calledFromServer = false;
                boolean createTree = false;
                jiZipProgress resourcesToCheckIfAlreadyExist = null;
                boolean noRelativePaths = true;
                boolean doNotFailIfErrorIsInputAlreadyExist = false;
                extractedOK = jiZip.getFilesFromZip(zipFilePath, extractionPath, resourcesNotExtract, calledFromServer, repository, createTree, false, resourcesToCheckIfAlreadyExist, noRelativePaths, doNotFailIfErrorIsInputAlreadyExist);
            }
            if(!extractedOK)
            {
                final String failedExtractionPath = extractionPath;
                logger.traceLog(new LogLineGenerator() {

                    public String generateLogLine()
                    {
                        return (new StringBuilder()).append("Failed to extract resources from ").append(zipFilePath).append(" to ").append(failedExtractionPath).toString();
                    }
                });
                jiMsg.strRes(jiMsgConstants.serverResourceUnzipFailed, repository, new String[] {
                    zipFile.getName()
                });
                return false;
            }
            logger.traceLog(new LogLineGenerator() {

                public String generateLogLine()
                {
                    return (new StringBuilder()).append("Extracted files from zip: ").append(zipFilePath).toString();
                }
            });
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fetches the archive into the repository directory under its own file name and returns the
     * repository's path for it. On any exception it logs and returns the path built beforehand.
     */
    private static String downloadZip(URL resource, String fileName, TraceLogger logger, String repository)
    {
        String localZipName = jiFileUtils.getCanonicalPath(jiRepository.getRepDir(repository));
        localZipName = (new StringBuilder()).append(localZipName).append("/").append(fileName).toString();
        try
        {
            jiRepository.loadDataFileWithException(2, fileName, resource.toString(), null, null, repository, localZipName, null, null, false);
            localZipName = jiRepository.loadDataFileFromRepository(fileName, null, repository);
        }
        catch(Exception e)
        {
            logger.log("Installation failed", e);
        }
        return localZipName;
    }

    /**
     * Relies on the platform cached by a successful installProgram on this instance.
     */
    public final File getExecutablePath(String installLoc)
    {
        return getExecutablePath(installLoc, installedEnginePlatform);
    }

    /**
     * Same precondition as getExecutablePath: installProgram must have succeeded first.
     */
    public final boolean isUsingFullyQualifiedPaths()
    {
        return installedEnginePlatform.isUsingFullyQualifiedPaths();
    }

    /**
     * Set only by a successful installProgram; null until then.
     */
    protected IExternalPlatform installedEnginePlatform;
    /**
     * Failure text that builds up across installProgram calls on this instance.
     */
    protected String errorMessage;
}
