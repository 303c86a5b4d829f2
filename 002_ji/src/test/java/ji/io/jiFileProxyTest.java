package ji.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Positioning a proxy before its file is first used.
 */
public class jiFileProxyTest
{
	@Test
	public void seekBeforeFirstUseIsKept() throws Exception
	{
		File f = File.createTempFile("proxy", ".bin");
		try
		{
			Files.write(f.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

			jiFileProxy reader = new jiFileProxy(f.getPath(), false, false, 0, "test");
			reader.seek(2);
			assertEquals('c', reader.read());
			reader.close();

			jiFileProxy appender = new jiFileProxy(f.getPath(), true, false, 0, "test");
			appender.seekEnd();
			appender.write("d".getBytes(StandardCharsets.US_ASCII));
			appender.close();
			assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(f.toPath()));
		}
		finally
		{
			f.delete();
		}
	}
}
