/*
 * Runs operating-system commands and drains their output. executeCmd first calls makeExecutable on
 * the program path. Outside Windows, makeExecutable runs "chmod +x" on that path through
 * executeCmd itself, reads both output streams with LogStreamGobbler threads and waits for the
 * exit code. The gobbler classes each read one stream on a thread, either logging lines and
 * keeping the last two, or storing all text for later retrieval.
 */
package ji.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ji.logging.jiLogger;

public class jiOSProcessExecutable {

	/**
	 * Starts a process after making the file at cmd[0] executable.
	 */
	public static Process executeCmd(String[] cmd, boolean[] execFilesAt, String rootDir, jiLogger logger, boolean printCmd) throws IOException {
		File f= new File(cmd[0]);
		makeExecutable(f, logger);

		// Logging the command needs both printCmd and a logger.
		if (printCmd && logger != null) logger.log(getCmdLine(cmd));
		Process process;
		// A non-null rootDir becomes the working directory; the environment is inherited in both
		// branches.
		if (rootDir!=null) process=Runtime.getRuntime().exec(cmd,null,new File(rootDir));
		else process=Runtime.getRuntime().exec(cmd);
		return process;
	}

	/**
	 * Executes OS command 'chmod' to add execution flag of file at specified path.
	 * @param execFileAt path name of file
	 */
	public static void makeExecutable(File execFileAt, jiLogger logger) {
		// Missing files and Windows are skipped, so chmod is never run there.
		if (!execFileAt.exists() || jiSystemInfoUtil.isWindows()) return;
		if (logger!=null) logger.log("Make file executable: "+execFileAt);
		try {
			String[] cmd=new String[] {"chmod", "+x", execFileAt.getAbsolutePath()};
			jiOSProcessExecutable.LogStreamGobbler logErrorGobbler=null, logInputGobbler=null;
			Process process=jiOSProcessExecutable.executeCmd(cmd,new boolean[]{false,false,true},null,logger,false);

			//read result
			logErrorGobbler= new jiOSProcessExecutable.LogStreamGobbler(process.getErrorStream(),logger);
			logInputGobbler=new jiOSProcessExecutable.LogStreamGobbler(process.getInputStream(),logger);
			// Both streams are drained on their own threads while waitFor blocks.
			logErrorGobbler.start();
			logInputGobbler.start();
			int result=process.waitFor();
			if (result!=0) {
				String msg=logErrorGobbler.getLastMessage();
				if (jiStringUtil.isEmpty(msg)) msg=logInputGobbler.getLastMessage();
				// Message source order: last stderr lines, then last stdout lines, then the
				// command line, e.g. "Error: chmod +x /opt/a, exitcode: 1" when chmod printed
				// nothing.
				if (jiStringUtil.isEmpty(msg)) msg="Error: "+getCmdLine(cmd);

				msg+=", exitcode: "+result;
				if (logger!=null) logger.log(msg);
			} else if (logger!=null) {
				logger.log("Changed execution flag on "+cmd[2]);
			}
		} catch (Throwable e) {
			// Any failure, including interruption of waitFor, is only logged, so callers never see
			// an exception from here.
			String msg=e.getMessage();
			if (msg==null) msg=e.toString();
			if (logger!=null) logger.log(msg,e);
		}
	}

	public final static String getCmdLine(String[] cmd) {
		StringBuffer sb=new StringBuffer();
		for (int n=0; n<cmd.length;n++) {
			// Arguments are joined by single spaces without quoting, so an argument containing
			// spaces cannot be told apart in the output.
			if (sb.length()>0) sb.append(" ");
			sb.append(cmd[n]);
		}
		return sb.toString();
	}
	public static class LogStreamGobbler extends Thread
	{
		InputStream is;
		jiLogger logger;
		String lastMsg;
		String lastBut1Msg;

		public LogStreamGobbler(InputStream is, jiLogger logger)
		{
			this.is = is;
			this.logger=logger;
		}

		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line=null;
				// The lock is held for the whole read, so a call to getLastMessage made meanwhile
				// waits until the stream ends.
				synchronized(this) {
					while ( (line = br.readLine()) != null) {
						if (!jiStringUtil.isEmpty(line)) {
							lastBut1Msg=lastMsg;
							lastMsg=line;
							if (logger!=null) logger.log(line);
						}
					}
				}
			} catch (IOException e) {
				if (logger!=null) logger.log(null, e);
			}
		}

		final synchronized public String getLastMessage() {
			// Returns the last two non-empty lines joined by a newline, the single line if there
			// is only one, or null if there are none.
			if (lastBut1Msg!=null) {
				StringBuffer sb=new StringBuffer();
				sb.append(lastBut1Msg);
				sb.append("\n");
				sb.append(lastMsg);
				return sb.toString();
			} else return lastMsg;
		}
	}
	public static class StoreStreamGobbler extends Thread
	{
		InputStream is;
		jiLogger logger;
		StringBuffer text=new StringBuffer();

		public StoreStreamGobbler(InputStream is, jiLogger logger)
		{
			this.is = is;
			this.logger=logger;
		}

		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line=null;
				synchronized(this) {
					while ( (line = br.readLine()) != null) {
						// Unlike LogStreamGobbler, this keeps empty lines and logs nothing.
						if (text.length()>0) text.append("\n");
						text.append(line);
					}
				}
			} catch (IOException e) {
				if (logger!=null) logger.log(null, e);
			}
		}

		final synchronized public String getText() {
			return text.toString();
		}
	}
	public static class LastLineOutputGobbler extends StoreStreamGobbler {
		public LastLineOutputGobbler(InputStream is, jiLogger logger) {
			super(is,logger);
		}
		public synchronized String getLastMessage() {
			String t=getText();
			if (!jiStringUtil.isEmpty(t)) {
				// Returns the text after the last newline; text without a newline is returned
				// whole, and an empty string when nothing was read.
				int pos=t.lastIndexOf('\n');
				if (pos!=-1) return t.substring(pos+1);
			}
			return t;
		}
	}
}
