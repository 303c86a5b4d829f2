package ji.filter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.render.SimpleFilterContext;

import ji.document.jiDocumentConfig;
import ji.image.jiImageHeader;
import ji.io.EntitlementImpl;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileFormatException;
import ji.io.jiFileRead;
import ji.util.jiViewerEnvironment;

/**
 * Finding the filter of a document by its content, as the server opens documents: every filter
 * tests the file in turn.
 */
public class jiFilterDetectionTest
{
	private static final String ID = "jiFilterDetectionTest";

	private static SimpleFilterContext context;

	@BeforeClass
	public static void environment()
	{
		EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(ID);
		jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null).setLicense(licence);
		context = new SimpleFilterContext(false, null, jiDocumentConfig.createNew(ID, false), null, null, null, null,
				ID, "doc", null, null, licence, null, false, null, null, null, null);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private jiFileRead file;

	@After
	public void close() throws Exception
	{
		if (file != null)
		{
			file.close();
		}
	}

	private jiImageHeader detect(String name, String content) throws Exception
	{
		File f = folder.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		// No MIME type is given and the names used have no extension, so only the content decides.
		return jiFilterFactory.detectFilter(null, file, name, null, null, context, null, null, ID, false, 0, 0, 1,
				false, 0, null, false, false, false, null, false, false, false, null, null, null, null, null);
	}

	/**
	 * The timeout turns a detection that never ends on an empty file into a failure.
	 */
	@Test(timeout = 20000)
	public void emptyFileEndsDetectionWithAnError() throws Exception
	{
		try
		{
			jiImageHeader header = detect("empty", "");
			// This is reached only if some filter accepted the file, and the message names which
			// one.
			fail("an empty file was opened by " + header.fileFilter.getFilterName());
		}
		catch (jiFileFormatException e)
		{
			// the factory's own error
		}
	}

	@Test
	public void htmlWithoutFinalLineBreakIsTakenAsHtml() throws Exception
	{
		// The content ends at </html> with no line break after it.
		jiImageHeader header = detect("page", "<html><body><p>Hello</p></body></html>");
		assertTrue(String.valueOf(header.fileFilter), header.fileFilter instanceof jiFilterHTML);
	}
}
