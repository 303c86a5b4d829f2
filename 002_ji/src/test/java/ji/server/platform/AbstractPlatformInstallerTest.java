package ji.server.platform;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import ji.logging.TraceLogger;

public class AbstractPlatformInstallerTest
{
	@Test
	public void anUnsupportedPlatformIsNotInstalled()
	{
		AbstractPlatformInstaller installer = new AbstractPlatformInstaller()
		{
			protected String getEngineName() { return "engine"; }

			protected String getEngineFunction() { return "function"; }

			protected IExternalPlatform constructEnginePlatform(TraceLogger logger) { return null; }

			protected int getEngineInvalidPlatformMsgId() { return 0; }

			protected boolean verifyEngineInstall(File executable, String version, boolean flag, TraceLogger logger) { return false; }

			protected void installCommonEngineFiles(IExternalPlatform platform, TraceLogger logger, String repository, String installLoc) { }
		};
		assertFalse(installer.isInstalled(null, "repository", "install"));
	}
}
