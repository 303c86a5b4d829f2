package ji.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Independent streams over a file.
 */
public class jiPdfRandomAccessFileTest
{
	@Test
	public void streamWithoutLengthStartsAtTheOffset() throws Exception
	{
		File f = File.createTempFile("pdf", ".bin");
		try
		{
			Files.write(f.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
			jiPdfRandomAccessFile file = new jiPdfRandomAccessFile(f.getPath(), false);
			try (InputStream in = file.createIndependentInputStream(4, null))
			{
				assertEquals('4', in.read());
			}
			finally
			{
				file.close();
			}
		}
		finally
		{
			f.delete();
		}
	}
}
