package ji.server.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.server.util.ServletPathUtil;
import ji.util.jiCaseInsensitivePropertyMap;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * The server log as the servlets set it up from their "logFile" configuration: a file rolled over
 * at "logFileSize", keeping "logFileCount" files.
 */
public class jiLoggingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logFileIsRolledOverAtItsSizeKeepingItsCount() throws Exception
	{
		File log = new File(tmp.getRoot(), "server.log");
		jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap();
		props.put("logfile", log.getAbsolutePath());
		props.put("logfilesize", "512kb");
		props.put("logfilecount", "3");
		String name = "jiLoggingTest";
		try
		{
			assertEquals(log.getAbsolutePath(), ServletPathUtil.getLogFileNameAndProcessParam(name, "viewone", props, name, null, "test server"));
			char[] chars = new char[1000];
			Arrays.fill(chars, 'x');
			String line = new String(chars);
			for (int i = 0; i < 2000; i++)
			{
				jiLogManager.logText(name, i + line);
			}
			jiLogManager.logText(name, "last line");
		}
		finally
		{
			jiLogManager.removeLogWriter(name);
			jiLogging.closeLogging(name);
		}
		File first = new File(tmp.getRoot(), "server.log.1");
		File second = new File(tmp.getRoot(), "server.log.2");
		assertTrue(first.exists() && second.exists());
		assertFalse(new File(tmp.getRoot(), "server.log.3").exists());
		for (File f : new File[] { log, first, second })
		{
			assertTrue(f + " " + f.length(), f.length() < 512 * 1000 + 1100);
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			assertEquals("test server", lines.get(0));
		}
		List<String> current = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertTrue(current.get(current.size() - 1).endsWith("last line"));
		// the oldest lines were dropped
		assertFalse(new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8).contains("): 0xxx"));
	}

	@Test
	public void aLogThatCannotBeReopenedLeavesStandardErrorOpen() throws Exception
	{
		final boolean[] closed = new boolean[1];
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()
		{
			@Override
			public void close()
			{
				closed[0] = true;
			}
		}));
		try
		{
			File log = new File(tmp.getRoot(), "locked.log");
			jiLogWriter writer = jiLogging.getLogging("jiLoggingTest2", null, null, false, log.getName(), tmp.getRoot(), 10, 1);
			writer.logText("a line longer than the limit");
			// a directory with content in the log file's place can be neither deleted nor opened
			assertTrue(log.delete() && log.mkdir() && new File(log, "x").createNewFile());
			writer.logText("goes to standard error");
			jiLogging.closeLogging("jiLoggingTest2");
			assertFalse(closed[0]);
		}
		finally
		{
			System.setErr(err);
		}
	}
}
