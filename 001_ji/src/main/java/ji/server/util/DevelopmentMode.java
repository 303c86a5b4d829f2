/*
 * Reports true only when the servlet's "mode" init parameter equals "development", ignoring case,
 * and in that case also sets the ignorejicheck system property to "true". Any error is logged and
 * the result stays false.
 */
package ji.server.util;

import javax.servlet.ServletConfig;

import valritor.logging.jiLogManager;

public class DevelopmentMode
{
	public static boolean query(String parentId, ServletConfig config)
	{
		boolean developmentMode = false;

		try
		{
			String modeValue = config.getInitParameter("mode");
			if ("development".equalsIgnoreCase(modeValue))
			{
				System.setProperty("ignorejicheck", "true");
				developmentMode = true;
			}
		}
		catch (Throwable e)
		{
			jiLogManager.handleException(parentId, e);
		}

		return developmentMode;
	}
}
