/*
 * Installs the redaction engine program through one shared PlatformInstaller and returns where it
 * was installed. The installer and root path are static state set from outside through
 * setInstaller and setRootPath; installProgram refuses to run until an installer has been set. The
 * root path is resolved lazily from the repository directory the first time it is needed and is
 * then cached, and getExecutablePath reads that cached value.
 */
package ji.server.burner;

import com.ibm.dv.platform.PlatformInstaller;

import java.io.File;

import ji.io.jiFileUtils;
import ji.logging.TraceLogger;
import ji.res.jiRepository;
import ji.util.ServiceException;
import valritor.res.jiMsgConstants;

public class PDFRedactionPlatformInstallerFactory {
	/**
	 * Shared by every caller; while it is null the factory counts as not configured.
	 */
	private static PlatformInstaller platformInstaller = null;
	/**
	 * Once filled, by setRootPath or the first installProgram call, it is reused for every later
	 * repository name.
	 */
	private static String rootPath = null;
	
	/**
	 * Version of installProgram() that accepts a repository name for
	 * jiRepository.getRepDir(). The repository path will be used when installing
	 * only when the rootPath variable is not set.
	 * 
	 * @param logger
	 * @param replicationInstanceId
	 * @throws ServiceException
	 */
	public static synchronized File installProgram(
			TraceLogger logger, String replicationInstanceId) 
			throws ServiceException {
		File installedPath = null;

		// Check configuration
		if(!isConfigured()) {
			throw new ServiceException(jiMsgConstants.serverResourceError,
					null, "PDF Redaction Engine was not installed.", null);
		}

		// Install the program and resolve its installed path
		String localRootPath = getRootPath(replicationInstanceId);
		// A null result means the install succeeded; any other string is the error text and
		// becomes the ServiceException message.
		String installResults = platformInstaller.installProgram(logger, replicationInstanceId, localRootPath);
		if (installResults == null) {
			installedPath = platformInstaller.getInstalledPath(logger, replicationInstanceId, localRootPath);
		} else {
			throw new ServiceException(jiMsgConstants.serverResourceError,
					null, installResults, null);
		}
		return installedPath;
	}

	public static final boolean isUsingFullyQualifiedPaths() {
		return platformInstaller.isUsingFullyQualifiedPaths();
	}
	
	public static final File getExecutablePath() {
		// Uses the cached rootPath as it stands, so it reflects whatever setRootPath or an earlier
		// installProgram call left there.
		return platformInstaller.getExecutablePath(rootPath);
	}
	
	public static synchronized boolean isConfigured() {
		return platformInstaller != null;
	}

	public static void setInstaller(PlatformInstaller platformInstaller) {
		PDFRedactionPlatformInstallerFactory.platformInstaller = platformInstaller;
	}

	public static void setRootPath(String path) {
		PDFRedactionPlatformInstallerFactory.rootPath = path;
	}
	
	private static String getRootPath(String repositoryName) {
		// An empty path is treated like an unset one. For example, a repository directory whose
		// canonical path is /data/rep gives /data/rep/res.
		if(rootPath == null || rootPath.length() == 0) {
			rootPath = jiFileUtils.getCanonicalPath(jiRepository.getRepDir(repositoryName)) + "/res";
		}
		return rootPath;
	}

}
