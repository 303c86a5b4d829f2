/*
 * Exports email messages to HTML through EmailTool, either one file or every .eml and .msg file in
 * a directory. The constructor runs the shared ToolkitApi setup, loads an optional property file,
 * may swap in a rolling log writer and starts tracing from those same properties; export relies on
 * that map, since each EmailTool is built from it. A file whose content does not match its
 * extension is retried once with the other format.
 */
package ji.toolkit;

import com.ibm.dv.email.EmailTool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import ji.server.logging.jiLogging;
import ji.server.util.jiPropertyUtil;
import ji.streamer.servlet.SizeUnitByte;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiPropertyMap;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;
import valritor.logging.jiTraceParameterProvider;

public class EmailToHTMLExporterInternal extends ToolkitApi
{
	/**
	 * Case-insensitive settings shared by logging, tracing and EmailTool; it stays empty when no
	 * config file is given, so no log file is set up then.
	 */
	private jiPropertyMap propMap = new jiCaseInsensitivePropertyMap();

	public EmailToHTMLExporterInternal(String strLog, String configFile, jiLogWriter logWriter) throws Exception
	{
		super(strLog, logWriter);

		if (configFile != null)
		{
			File f = new File(configFile);
			if (f.isFile())
			{
				propMap.load(f);
			}
			else
			{
				throw new IllegalArgumentException("Property path invalid:  " + configFile);
			}
		}

		String logFile = propMap.getProperty("logfile");
		if (logFile != null)
		{
			// A relative logfile value is resolved against the working directory; the writer is
			// replaced only when the parent directory already exists.
			File f = new File(new File(logFile).getAbsolutePath());
			System.out.println("Log file is " + f.getAbsolutePath());
			if (f.getParentFile().isDirectory())
			{
				jiLogWriter logging = jiLogging.getLogging(strLog,
					propMap, "", propMap.getBooleanProperty("debugLogging", false), f.getName(),
					f.getParentFile(), jiPropertyUtil.getSize(propMap, "logFileSize",
						SizeUnitByte.KILO_BYTES, "5mb", "512", null), jiPropertyUtil.getInt(propMap,
						"logFileCount", 10, " file count", 2, null));
				jiLogManager.setLogWriter(strLog, logging);
			}
		}

		jiLogManager.initTrace(strLog, new jiTraceParameterProvider()
		{
			public String getParameterWithDefault(String name, String defaultValue)
			{
				// Trace switches are read from the same properties, and an unset name reads as
				// "false".
				return propMap.getProperty(name, "false");
			}
		});

	}

	public void export(String importPath) throws Exception
	{
		if (importPath == null)
		{
			throw new IllegalStateException("Path not specified");
		}

		EmailTool tool = new EmailTool(propMap, parentId);

		File pathFile = new File(importPath);
		// A missing path ends the whole process with status 1 after logging, rather than throwing
		// to the caller.
		if (!pathFile.exists())
		{
			System.out.println("Path is not valid:  " + pathFile.getAbsolutePath());
			jiLogManager.logText(importPath, "Path is not valid:  " + pathFile.getAbsolutePath());
			System.exit(1);
		}

		if (pathFile.isDirectory())
		{
			File[] files = pathFile.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					// Matching is case-insensitive, so "A.EML" and "b.Msg" are both picked up.
					return name.toLowerCase(Locale.ENGLISH).endsWith(".eml") || name.toLowerCase(Locale.ENGLISH).endsWith(".msg");
				}
			});
			for (File f : files)
			{
				try
				{
					boolean isEML = f.getName().toLowerCase(Locale.ENGLISH).endsWith(".eml");
					boolean isMSG = f.getName().toLowerCase(Locale.ENGLISH).endsWith(".msg");
					tool.setEmailFile(f.getAbsolutePath());
					if (isEML || isMSG)
					{
						tool.setMessageSupport(isEML, isMSG);
					}
					else
					{
						tool.setMessageSupport(true, true);
					}
					tool.exportMessage();
				}
				catch (IllegalStateException ise)
				{
					jiLogManager.logText(parentId, ise.getMessage());
					try
					{
						// The fallback keys on the exact message text: a file named x.eml holding
						// MSG data fails with the EML message and is exported again with MSG
						// support only.
						if ("File not recognised as EML format".equals(ise.getMessage()))
						{
							tool.setMessageSupport(false, true);
							tool.exportMessage();
						}
						else if ("File not recognised as MSG format".equals(ise.getMessage()))
						{
							tool.setMessageSupport(true, false);
							tool.exportMessage();
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(parentId, e);
					}
				}
				catch (Exception e)
				{
					// A failure on one file is handled and the loop goes on to the next file.
					jiLogManager.handleException(parentId, e);
				}
			}
		}
		else
		{
			// Export single file
			tool.setEmailFile(importPath);
			tool.exportMessage();
		}
	}

	public void releaseResources()
	{
		jiLogManager.setLogWriter(parentId, null);
	}

}
