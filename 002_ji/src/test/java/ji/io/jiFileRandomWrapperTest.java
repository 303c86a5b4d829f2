package ji.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Writes through the wrapper handed to the PDF code.
 */
public class jiFileRandomWrapperTest
{
	@Test
	public void writesOneByte() throws Exception
	{
		File f = File.createTempFile("wrap", ".bin");
		try
		{
			jiFileRandomWrapper wrapper = new jiFileRandomWrapper(
					new jiFileImpl(f.getPath(), true, false, 0, "test", false, false, true), "test");
			wrapper.write(0x41);
			wrapper.write(0x42);
			wrapper.close();
			assertArrayEquals(new byte[] { 0x41, 0x42 }, Files.readAllBytes(f.toPath()));
		}
		finally
		{
			f.delete();
		}
	}
}
