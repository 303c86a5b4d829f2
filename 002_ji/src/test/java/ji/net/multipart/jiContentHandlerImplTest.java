package ji.net.multipart;

import static org.junit.Assert.assertArrayEquals;

import java.io.InputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.jiCacheFileCallbackImpl;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;

public class jiContentHandlerImplTest
{
	private static final String ID = "jiContentHandlerImplTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bodyMovedToTheTempFileKeepsItsBytes() throws Exception
	{
		jiCacheFile.initCacheFile(ID, folder.newFolder("cache").getPath(), null, new jiCacheFileCallbackImpl(ID),
				jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null));
		// a first chunk larger than the 10240 byte memory buffer goes straight to the temp file
		byte[] body = new byte[12000];
		new Random(7).nextBytes(body);
		jiContentHandlerImpl handler = new jiContentHandlerImpl(ID);
		try
		{
			handler.addContent(body, 0, body.length);
			assertArrayEquals(body, handler.getBytes());
			try (InputStream in = handler.getInputStream())
			{
				assertArrayEquals(body, in.readAllBytes());
			}
		}
		finally
		{
			handler.close();
		}
	}
}
