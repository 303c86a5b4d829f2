package ji.decoder.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.DocumentAccessInfo;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.jiCacheFileCallbackImpl;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;

/**
 * The access permissions of a PDF, as the streamer reads them for the document information (with
 * no password).
 */
public class jiPdfBoxDecoderTest
{
	private static final String ID = "jiPdfBoxDecoderTest";

	@BeforeClass
	public static void environment() throws Exception
	{
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null,
				null);
		jiCacheFile.initCacheFile(ID, Files.createTempDirectory("cache").toString(), null,
				new jiCacheFileCallbackImpl(ID), environment);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A one page PDF that may not be printed, with the given user password. */
	private File noPrinting(String userPassword) throws Exception
	{
		File f = folder.newFile();
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage());
			// A new AccessPermission grants everything, so printing is the only right withdrawn,
			// and copying must still be reported as permitted.
			AccessPermission permission = new AccessPermission();
			permission.setCanPrint(false);
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, permission);
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
			doc.save(f);
		}
		return f;
	}

	@Test
	public void restrictionsOfAnEncryptedPdfAreReported() throws Exception
	{
		DocumentAccessInfo open = jiPdfBoxDecoder.getDocumentAccessInfo(ID, null,
				new FileLocalDocumentSource(noPrinting("")));
		// The first file is expected to open with no password, yet its print restriction must
		// still be reported.
		assertFalse(open.isPasswordRequired());
		assertFalse(open.isPrintPermitted());
		assertTrue(open.isCopyPermitted());

		DocumentAccessInfo locked = jiPdfBoxDecoder.getDocumentAccessInfo(ID, null,
				new FileLocalDocumentSource(noPrinting("user")));
		// With a user password set and none supplied, the file is reported as needing one, and
		// printing is still reported as not permitted.
		assertTrue(locked.isPasswordRequired());
		assertFalse(locked.isPrintPermitted());
	}
}
