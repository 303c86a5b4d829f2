package ji.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class jiDevUtil {
	
	/**
	 * Copies the stream into a new file in the user's debug folder and returns
	 * a stream reading that file.
	 * 
	 * @param in
	 * @param name
	 * @return a new stream over the written file, or null if {@code in} is null.
	 *         {@code in} is closed.
	 * @throws IOException
	 */
	public static final InputStream echoToFile(InputStream in, String name) throws IOException {
		int cnt = 0;
		InputStream ret = in;
		if (ret != null) {
			File userDir = new File(System.getProperty("user.home") + "/viewone_debug");
			if (!userDir.exists() || !userDir.isDirectory()) {
				userDir.mkdirs();
			}
			File dumpFile;
			// The counter goes up until a name is free, so earlier dumps are never overwritten:
			// name_0.dat, then name_1.dat, and so on.
			do {
				dumpFile = new File(System.getProperty("user.home") + "/viewone_debug/" + name + "_" + cnt + ".dat");
				cnt++;
			} while (dumpFile.exists());
			FileOutputStream fos = new FileOutputStream(dumpFile);
			try {
				byte buff[] = new byte[1024];
				int len = -1;
				int maxLoop = buff.length;
				while ((len = in.read(buff, 0, maxLoop)) != -1) {
					fos.write(buff, 0, len);
				}
				fos.flush();
			} finally {
				try { fos.close(); } catch (Exception e) {e.printStackTrace();}
			}
			// The caller's stream is fully used up and closed. The caller must go on with the
			// returned stream, which reads the copy from its start.
			ret.close();
			System.out.println("File output to " + dumpFile.getAbsolutePath());
			ret = new FileInputStream(dumpFile);
		}
		return ret;
	}
}
