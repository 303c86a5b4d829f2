package ji.filter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.render.SimpleFilterContext;

import ji.document.jiDocumentConfig;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileRead;
import ji.util.jiConfig;

/**
 * Reading HTML content with embedded XML declarations ignored.
 */
public class jiFilterHTMLTest
{
	private static final String ID = "jiFilterHTMLTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void questionTagAtTheEndOfAReadBufferIsRead() throws Exception
	{
		jiConfig config = jiDocumentConfig.createNew(ID, true);
		config.setBoolean(jiDocumentConfig.EMAIL_IGNORE_EMBEDDED_XML, true);
		SimpleFilterContext context = new SimpleFilterContext(false, null, config, null, null, null, null, ID, "doc",
				null, null, null, null, false, null, null, null, null);
		// "<?" in the last two bytes of the reader's first 8192 byte buffer
		byte[] html = new byte[8200];
		Arrays.fill(html, (byte) 'a');
		html[8190] = '<';
		html[8191] = '?';
		File f = folder.newFile("page.html");
		Files.write(f.toPath(), html);
		jiFileRead file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		try
		{
			Reader reader = new jiFilterHTML().new DecodeHTML(context).createReader(file, "UTF-8");
			StringBuilder text = new StringBuilder();
			char[] chars = new char[1000];
			for (int n; (n = reader.read(chars)) > 0;)
			{
				text.append(chars, 0, n);
			}
			assertEquals(new String(html, StandardCharsets.UTF_8), text.toString());
		}
		finally
		{
			file.close();
		}
	}
}
