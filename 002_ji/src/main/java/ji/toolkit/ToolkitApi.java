/*
 * Shared setup for the toolkit entry points: registers an optional log writer under the caller's
 * id, installs the message loader, puts common code into server mode and makes sure a valid
 * resource path is known. The resource path is held process-wide in jiCommonUtil, so only the
 * first instance resolves and checks it; later instances reuse it and only log it when tracing.
 */
package ji.toolkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import ji.logging.jiLogger;
import ji.res.jiMessagesCryptLoader;
import ji.res.jiMsg;
import ji.server.util.ResourceSourcePath;
import ji.server.util.jiServerModuleException;
import ji.util.CommonUtil;
import ji.util.jiCommonUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;
import valritor.util.jiBaseUtil;
import valritor.util.jiVersionInfoUtil;
import valritor.res.jiMsgConstants;

/**
 * Base class for toolkit APIs; sets up logging and the server resource path
 */
public abstract class ToolkitApi
{
	/**
	 * Log id given at construction; subclasses log and register writers under it.
	 */
	protected String parentId;

	public ToolkitApi(String strLog, jiLogWriter logWriter) throws jiServerModuleException
	{
		this.parentId = strLog;
		if (logWriter != null)
			jiLogManager.setLogWriter(strLog, logWriter);

		jiMsg.setLoader(new jiMessagesCryptLoader());

		CommonUtil.setServer(true);

		// Passing null asks ResourceSourcePath for its default location.
		setResourcePathWithCheck(strLog, null);
	}

	protected String setResourcePathWithCheck(String strLog, String resPath) throws jiServerModuleException
	{
		jiLogger logger = jiLogManager.getLogger(parentId);
		String outRes = jiCommonUtil.getResourcePath();
		if (outRes == null)
		{
			try
			{
				// When the single server jar is in use, a supplied path is dropped and the default
				// is used instead.
				if (ResourceSourcePath.isSingleServerJar(this))
				{
					if (jiLogManager.isServerInitTracing() && !jiBaseUtil.isEmpty(resPath))
					{
						logger.log("resourcePath " + resPath + " has been ignored because " + jiCommonUtil.getServerMainJar() + " is in use.");
					}
					// ignore resPath, and use default
					resPath = null;
				}
				String strTemp = ResourceSourcePath.setResourcePath(resPath, logger);
				if (jiLogManager.isServerInitTracing())
				{
					logger.log("Burner Resource path is " + strTemp);
				}
				outRes = strTemp;
			}
			catch (Exception e)
			{
				jiLogManager.handleException(strLog, e);
			}
			if (jiUtil.isURL(outRes))
			{
				// check server resources
				boolean bValidate = false;
				try
				{
					// A URL path passes only if the version file yields at least one byte; an
					// empty or unreachable file ends in a server resource error.
					InputStream in = new URL(outRes + jiVersionInfoUtil.getV1VersionFilename()).openStream();
					// A URL resource path is accepted only if the version file can be opened and
					// is not empty.
					if (in.read() != -1)
						bValidate = true;
					in.close();
				}
				catch (Exception ex)
				{
					jiLogManager.handleException(strLog, ex);
				}
				if (!bValidate)
					throw new jiServerModuleException(jiMsgConstants.serverResourceError, new String[] { outRes }, "Missing server resources");
			}
			else
			{
				// check server resources
				if (!(new File(outRes)).exists())
				{
					throw new jiServerModuleException("The resourcePath must point to the server based install of ViewONE:  " + outRes);
				}
				else if (!(new File(outRes, jiVersionInfoUtil.getV1VersionFilename()).exists()))
				{
					throw new jiServerModuleException(jiMsgConstants.serverResourceError, new String[] { outRes }, "Missing server resources");
				}
			}
			// Stored only after the checks pass, so a path that fails them is not kept for later
			// instances.
			jiCommonUtil.setResourcePath(outRes);
		}
		else
		{
			if (jiLogManager.isServerInitTracing())
			{
				logger.log("Resource Path directory was set in a Previous instance to " + outRes);
			}
		}
		return outRes;
	}

}
