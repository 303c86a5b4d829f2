package ji.net.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An upload posted as multipart/form-data, read by the server's multipart receiver.
 */
public class jiMultipartParserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] upload(byte[] file) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("Content-Type: multipart/form-data; boundary=XyZ\r\n\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"op\"\r\n\r\nDocument.Upload\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(file);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		return body.toByteArray();
	}

	@Test
	public void formFieldsAndFileAreSeparatedAcrossReads() throws Exception
	{
		// binary data with near-boundaries in it
		byte[] file = new byte[6000];
		new Random(4).nextBytes(file);
		byte[] near = "\r\n--XyQ\r\n--Xy\r\n-\r\n--\r\n".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(near, 0, file, 2040, near.length);
		System.arraycopy(near, 0, file, 5000, near.length);
		// the stream delivers at most up to the next multiple of 13 bytes: the first and the last
		// boundary lines are split between two reads
		InputStream in = new FilterInputStream(new ByteArrayInputStream(upload(file)))
		{
			private int position;

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = super.read(b, off, Math.min(len, 13 - position % 13));
				position += Math.max(n, 0);
				return n;
			}
		};
		jiMultipartReceiver receiver = new jiMultipartReceiver("jiMultipartParserTest", tmp.getRoot(), null);
		try
		{
			receiver.handleMultipartInput(in);
			assertEquals("document", receiver.getOpModule());
			assertEquals("upload", receiver.getOpMethod());
			Multipart part = receiver.getFormData().getFileContent("file");
			assertEquals("a.bin", part.getFilename());
			try (InputStream content = part.getInputStream())
			{
				assertArrayEquals(file, content.readAllBytes());
			}
		}
		finally
		{
			receiver.close();
		}
	}
}
