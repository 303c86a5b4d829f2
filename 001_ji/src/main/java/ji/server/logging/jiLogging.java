package ji.server.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valritor.logging.jiLogWriter;

/**
 * Server log files. Each logger name gets one writer onto a file in the log directory that is
 * rolled over when it reaches its size limit: "name" is renamed to "name.1", "name.1" to "name.2"
 * and so on, keeping at most the configured number of files.
 */
public class jiLogging
{
	private static final ConcurrentMap<String, RollingLogWriter> writers = new ConcurrentHashMap<String, RollingLogWriter>();

	private jiLogging()
	{
	}

	/**
	 * Opens (or returns the already open) log writer for the logger name.
	 * @param loggerName logger (parent id) the writer is kept under
	 * @param props servlet configuration
	 * @param serverName server description written at the top of each new file
	 * @param debugLogging when true every line is also written to standard out
	 * @param logFileName name of the log file in logDir
	 * @param logDir existing directory for the log files
	 * @param maxFileSize size in bytes after which the file is rolled over; 0 or less for no limit
	 * @param fileCount number of files kept, the current one included (at least 1)
	 * @throws FileNotFoundException when the log file cannot be opened
	 */
	public static jiLogWriter getLogging(String loggerName, Map<String, Object> props, String serverName,
			boolean debugLogging, String logFileName, File logDir, long maxFileSize, int fileCount)
			throws FileNotFoundException
	{
		synchronized (writers)
		{
			RollingLogWriter writer = writers.get(loggerName);
			File file = new File(logDir, logFileName);
			if (writer != null)
			{
				if (writer.file.equals(file))
				{
					return writer;
				}
				writers.remove(loggerName);
				writer.close();
			}
			writer = new RollingLogWriter(file, serverName, debugLogging, maxFileSize, Math.max(1, fileCount));
			writers.put(loggerName, writer);
			return writer;
		}
	}

	/**
	 * Closes the log file of the logger name, if one is open.
	 */
	public static void closeLogging(String loggerName)
	{
		if (loggerName == null)
		{
			return;
		}
		RollingLogWriter writer = writers.remove(loggerName);
		if (writer != null)
		{
			writer.close();
		}
	}

	/**
	 * Log writer onto a size limited set of files.
	 */
	private static final class RollingLogWriter implements jiLogWriter
	{
		private final File file;
		private final String serverName;
		private final boolean echo;
		private final long maxFileSize;
		private final int fileCount;
		private PrintWriter out;
		private long size;

		RollingLogWriter(File file, String serverName, boolean echo, long maxFileSize, int fileCount) throws FileNotFoundException
		{
			this.file = file;
			this.serverName = serverName;
			this.echo = echo;
			this.maxFileSize = maxFileSize;
			this.fileCount = fileCount;
			open();
		}

		private void open() throws FileNotFoundException
		{
			size = file.length();
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
			if (size == 0 && serverName != null && serverName.length() > 0)
			{
				write(serverName);
			}
		}

		private void write(String line)
		{
			out.println(line);
			size += line.length() + System.lineSeparator().length();
		}

		/**
		 * Renames the files one step up, dropping the oldest, and starts a new file.
		 */
		private void rollOver()
		{
			out.close();
			if (fileCount > 1)
			{
				new File(file.getPath() + "." + (fileCount - 1)).delete();
				for (int i = fileCount - 2; i >= 1; i--)
				{
					File from = new File(file.getPath() + "." + i);
					if (from.exists())
					{
						from.renameTo(new File(file.getPath() + "." + (i + 1)));
					}
				}
				file.renameTo(new File(file.getPath() + ".1"));
			}
			else
			{
				file.delete();
			}
			try
			{
				open();
			}
			catch (FileNotFoundException e)
			{
				// Keep logging to standard error rather than losing the lines; closing this writer
				// must leave the shared standard error open
				out = new PrintWriter(new OutputStreamWriter(new FilterOutputStream(System.err)
				{
					@Override
					public void close() throws IOException
					{
						flush();
					}
				}, StandardCharsets.UTF_8), true);
				out.println("Cannot reopen log file " + file.getAbsolutePath() + ": " + e.getMessage());
			}
		}

		@Override
		public synchronized void logText(String s)
		{
			if (out == null)
			{
				return;
			}
			if (maxFileSize > 0 && size >= maxFileSize)
			{
				rollOver();
			}
			write(s);
			if (echo)
			{
				System.out.println(s);
			}
		}

		@Override
		public synchronized void logStackTrace(Throwable exception)
		{
			if (out == null)
			{
				return;
			}
			java.io.StringWriter sw = new java.io.StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			logText(sw.toString().trim());
		}

		@Override
		public LogFormat getExpectedLogFormat()
		{
			return LogFormat.SERVER;
		}

		synchronized void close()
		{
			if (out != null)
			{
				out.close();
				out = null;
			}
		}
	}
}
