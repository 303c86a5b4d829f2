package ji.decode;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.io.jiFileImpl;

/**
 * Decoding compressed image rows, as the deflate decoder hands them to the shared stream decoder.
 */
public class jiDecodeStreamTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sixteenBitRowsWithAPredictorAreWrittenPredicted() throws Exception
	{
		// One row of two 16-bit samples, 1 and 2, stored with horizontal differencing as 1 and 1.
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated))
		{
			out.write(new byte[] { 0, 1, 0, 1 });
		}
		byte[] src = deflated.toByteArray();
		File file = folder.newFile("rows.raw");
		jiFileImpl out = new jiFileImpl(file.getPath(), true, false, 0, null, false, false, true);
		new jiDecodeDeflate(null).streamDecompress(src, null, src.length, 2, 1, 16, 2, 0, 1, null, 0, out, null, false, 0);
		out.close();
		assertArrayEquals(new byte[] { 0, 1, 0, 2 }, Files.readAllBytes(file.toPath()));
	}
}
