/*
 * Supplies the PDF redaction engine's details to AbstractPlatformInstaller: its label, function
 * text, platform object and invalid-platform message id. It unpacks common-redax.zip into a
 * versioned folder when that folder is absent and writes the platform's license text to its
 * license path. It checks an install by running the engine with -v. Failures are reported through
 * the inherited errorMessage field; installCommonEngineFiles logs it, and verifyEngineInstall sets
 * it only when logFailures is true.
 */
package ji.server.burner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ji.logging.TraceLogger;
import ji.logging.jiLogger;
import ji.server.platform.AbstractPlatformInstaller;
import ji.server.platform.ExternalPlatformFactory;
import ji.server.platform.IExternalPlatform;
import ji.server.platform.jiPdfRedactionPlatformFactory;
import ji.server.util.jiServerModuleException;
import ji.util.jiCommonUtil;
import ji.util.jiOSProcessExecutable;
import ji.util.jiStringUtil;

import valritor.logging.LogLineGenerator;
import valritor.res.jiMsgConstants;

public class jiPDFRedactionPlatformInstaller extends AbstractPlatformInstaller
{
	@Override
	protected final String getEngineName() 
	{
		return ExternalPlatformFactory.ExternalPlatformType.REDACTION_ENGINE.getLabel();
	}

	@Override
	protected String getEngineFunction() 
	{
		return "PDF to PDF Redaction";
	}

	@Override
	protected IExternalPlatform constructEnginePlatform(TraceLogger logger) 
	{
		return jiPdfRedactionPlatformFactory.getRedactionEnginePlatform(logger);
	}

	@Override
	protected int getEngineInvalidPlatformMsgId() 
	{
		return jiMsgConstants.pdfTopdfInvalidPlatform;
	}
	
	protected final boolean installCommonFiles(IExternalPlatform platform, String platformBase, TraceLogger logger, String tmpDir) throws jiServerModuleException
	{
		// The archive name and the "<platform> - common" label go to the inherited extractFiles,
		// with the shared resource path as source.
		return extractFiles(tmpDir, platform, true, "common-redax.zip", platform.getPlatformName() + " - common", platformBase, jiCommonUtil.getResourcePath(), errorMessage, logger);
	}
	
	@Override 
	protected void installCommonEngineFiles(IExternalPlatform pdfPlatform, TraceLogger logger, String tmpDir, String platformBase) throws jiServerModuleException
	{
		// The versioned directory's existence is the only test of a prior install; if it exists,
		// extraction is skipped.
		File commonPath = getPlatformVersionedPath(platformBase, pdfPlatform);
		if (!commonPath.exists())
		{
			logger.traceLog(new LogLineGenerator()
			{
				@Override
				public String generateLogLine()
				{
					return "Installing " + getEngineName() + "  Common files";
				}
			});
			
			if (installCommonFiles(pdfPlatform, platformBase, logger, tmpDir))
			{
				// Extraction can report success yet leave the directory missing; that case is
				// logged separately from a failed extraction.
				if (!commonPath.exists())
				{
					logger.log("Failed to install " + getEngineName() + " Resources at location: " + commonPath.getAbsolutePath());
				}
			}
			else
			{
				logger.log("Could not install " + getEngineName() + "  common files: " + errorMessage);
			}
				
		}
		else
		{
			logger.log(getEngineName() + " common files already installed in " + commonPath);
		}
	}
	
	/**
	 * Creates any missing parent directories, then writes the license text with the platform
	 * default charset; the result is false only when the write throws IOException.
	 */
	@Override
	protected boolean installLicense(IExternalPlatform platform, String platformBase, TraceLogger logger, String tmpDir)
	{
		boolean createdSuccesfully = false;

		String licenseContent = platform.getLicense();
		File platformPath = getPlatformPath(platformBase, platform);
		File licenseFile = new File(platformPath, platform.getLicensePath());
		if (!licenseFile.getParentFile().exists())
		{
			licenseFile.getParentFile().mkdirs();
		}

		try (FileWriter licWriter = new FileWriter(licenseFile))
		{
			licWriter.write(licenseContent);
			createdSuccesfully = true;
		}
		catch (IOException e)
		{
			logger.traceLog(() ->  "Could not write " + getEngineName() + " extra required file - " + e.toString());
		}

		return createdSuccesfully;
	}
	
	@Override
	protected boolean verifyEngineInstall(File exePath, String publishedVersion, boolean logFailures, TraceLogger logger)
	{
		if (!exePath.exists())
		{
			logger.traceLog(new LogLineGenerator()
			{
				@Override
				public String generateLogLine()
				{
					return getEngineName() + " missing from " + exePath;
				}
			});
			return false;
		}

		try
		{
			// run our engine with a version request and check its output:
			String[] verCmd = new String[] { exePath.getAbsolutePath(), "-v" };
			jiLogger bareLogger = logger.getTraceBareLogger();
			Process verProc = jiOSProcessExecutable.executeCmd(verCmd, new boolean[] { true, false }, null, bareLogger, true);

			// Stderr and stdout are drained on separate threads, so the engine cannot stall on a
			// full pipe before waitFor returns.
			jiOSProcessExecutable.LogStreamGobbler errorGobbler = new jiOSProcessExecutable.LogStreamGobbler(verProc.getErrorStream(), bareLogger);
			jiOSProcessExecutable.LastLineOutputGobbler sGobbler = new jiOSProcessExecutable.LastLineOutputGobbler(verProc.getInputStream(), bareLogger);

			errorGobbler.start();
			sGobbler.start();

			int retCode = verProc.waitFor();
			// Joining both readers makes sure their captured text is complete before it is read
			// below.
			errorGobbler.join();
			sGobbler.join();

			if (retCode != 0)
			{
				// A non-zero exit builds its message from the last stderr line, else from the last
				// stdout line; e.g. exit 2 with empty stderr and stdout ending "bad arg" gives
				// "Error: bad arg, exitcode: 2".
				String errorMsg = errorGobbler.getLastMessage();
				if (jiStringUtil.isEmpty(errorMsg))
				{
					errorMsg = "Error: " + sGobbler.getLastMessage();
				}
				if (jiStringUtil.isEmpty(errorMsg))
				{
					errorMsg = "Error: " + verCmd[0];
				}

				errorMsg += ", exitcode: " + retCode;
				logger.log(errorMsg);
				if (logFailures)
				{
					errorMessage = errorMsg;
				}
				return false;
			}
			else
			{
				logger.traceLog(new LogLineGenerator()
				{
					@Override
					public String generateLogLine()
					{
						return "Finished retrieving PDF Redaction Engine version info";
					}
				});

				final String sOut = sGobbler.getText();
				// Output containing lowercase "warning" fails verification even on exit code 0;
				// the match is case-sensitive.
				if (sOut.indexOf("warning") > -1)
				{
					logger.traceLog(new LogLineGenerator()
					{
						@Override
						public String generateLogLine()
						{
							return "Version command output: " + sOut;
						}
					});
					logger.traceLog(new LogLineGenerator()
					{
						@Override
						public String generateLogLine()
						{
							return "Warnings detected, not a valid install";
						}
					});
					return false;
				}
				else
				{
					// The version test is a substring match, so publishedVersion "1.2" is also
					// found in output such as "11.2.3"; a null publishedVersion throws and ends in
					// the catch below.
					if (sOut.indexOf(publishedVersion) == -1)
					{
						logger.traceLog(new LogLineGenerator()
						{
							@Override
							public String generateLogLine()
							{
								return "Version command output: " + sOut;
							}
						});

						logger.traceLog(new LogLineGenerator()
						{
							@Override
							public String generateLogLine()
							{
								return "Invalid PDF Redaction Engine version";
							}
						});

						return false;
					}
				}
			}
			return true;
		}
		catch (Throwable t)
		{
			// Catching Throwable also covers an interrupted waitFor or join, so verification
			// returns false instead of propagating.
			logger.log("Error trying to retrieve redaction process version number: " + t.toString(), t);
			if (logFailures)
			{
				errorMessage = t.toString();
			}
			return false;
		}
	}
}
