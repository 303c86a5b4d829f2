/*
 * Creates the file-type repository factory by resolving the docRepositoryRoot setting to a local
 * path and building a file document manager on it. A "<servletroot>" prefix is mapped through the
 * servlet context. Any other value is resolved as a working path and must be writable unless
 * temporaryRepository is true. If building the manager fails, the failure is only logged and the
 * factory holds a null manager.
 */
package ji.server.repository;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.File;

import ji.logging.jiLogger;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiServerUtil;
import ji.util.jiCaseInsensitivePropertyMap;

import valritor.logging.jiLogManager;

public class jiFileRepositoryResourceFactory extends jiRepositoryResourceFactoryBase
{
	private static final boolean DEBUG = false;	// NO DEBUG in production!

	private final RepositoryDocumentManager documentManager;


	public jiFileRepositoryResourceFactory(String parentId, jiCaseInsensitivePropertyMap props, jiLogger logger, ViewOnePlatformService viewOneOnlineService) throws jiServerModuleException
	{
		super("file", parentId, props, logger);

		if((logger != null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
		{
			logger.log("Using file based document repository");
		}

		// Remains null when docRepositoryRoot is absent, and the manager is still built with that
		// null root.
		String repositoryRootLocation = null;
		String repositoryName = jiPropertyUtil.getString(props, "docRepositoryRoot", null);
		if(repositoryName != null)
		{
			// The prefix test ignores case, while the rest is cut by token length, so
			// "<ServletRoot>/docs" passes "/docs" to getRealPath.
			if (repositoryName.toLowerCase().startsWith("<servletroot>"))
			{
				if(viewOneOnlineService == null)
				{
					// Thrown unchecked, unlike the jiServerModuleException used for an invalid
					// path.
					throw new IllegalStateException("No servlet context available to calculate the servlet root from");
				}
				// Replace the token with the absolute file system path to the servlet root.
				String	tmpStr = repositoryName.substring("<servletroot>".length(), repositoryName.length());
				repositoryRootLocation = viewOneOnlineService.getServletContext().getRealPath(tmpStr);
			}
			else
			{
				String msg = null;

				// Replaces the raw setting with the path that getWorkingPath resolves from the
				// same property.
				repositoryName = jiServerUtil.getWorkingPath(props, "docRepositoryRoot", null);

				// Do the writability check only when the repository is not said
				// to be temporary, i.e., when 'temporaryRepository' is false.
				if(!props.getBooleanProperty("temporaryRepository", false))
				{
					msg = jiServerUtil.validateWritablePath("docRepositoryRoot", new File(repositoryName));
				}
				
				// A non-null message means the path failed the writability check; it stays null
				// when the check is skipped.
				if(msg != null)
				{
					if (logger != null) logger.log("Failure setting up file based document repository: " + msg);
					throw new jiServerModuleException("Invalid local file upload repository setting: " + " type=file; location=" + repositoryName);
				}

				repositoryRootLocation = repositoryName;
			}
		} // repositoryName == null
		else
		{
			if (logger != null) logger.log("No document repository root specified");
		}

		if(logger != null && jiLogManager.isServerInitTracing())
			logger.log("Using " + repositoryRootLocation + " as our document repository root.");

		RepositoryDocumentManager rootDocumentManager = null;
		try
		{
			// set the flag for temporary repository
			final boolean isTemporaryRepository = configProperties.getBooleanProperty("temporaryRepository", false);
			rootDocumentManager = new jiDefaultFileRepositoryDocumentManager(parentId, repositoryRootLocation, isTemporaryRepository);
		}
		catch (Exception ex)
		{
			if (logger != null) logger.log("Failure setting up file based document repository: "+ ex.getMessage());
		}

		this.documentManager = rootDocumentManager;
	}


	@Override
	public RepositoryDocumentManager getRepositoryDocumentManager()
	{
		return documentManager;
	}


}
