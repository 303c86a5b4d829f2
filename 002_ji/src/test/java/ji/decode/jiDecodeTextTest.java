package ji.decode;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.render.SimpleFilterContext;

import ji.document.jiCacheFileCallbackImpl;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.image.Compression;
import ji.image.jiDIB;
import ji.image.jiImageHeader;
import ji.io.EntitlementImpl;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileRead;
import ji.io.jiMemoryPrefs;
import ji.res.jiMsg;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * Drawing plain text documents, as the text filter has them drawn.
 */
public class jiDecodeTextTest
{
	private static final String ID = "jiDecodeTextTest";

	private static SimpleFilterContext context;

	@BeforeClass
	public static void environment() throws Exception
	{
		EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(ID);
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null,
				null);
		environment.setLicense(licence);
		CommonUtil.setServer(true);
		jiCacheFile.initCacheFile(ID, Files.createTempDirectory("cache").toString(), null,
				new jiCacheFileCallbackImpl(ID), environment);
		context = new SimpleFilterContext(false, null, jiDocumentConfig.createNew(ID, false), null, null, null, null, ID,
				"doc", null, null, licence, null, false, null, null, null, jiMemoryPrefs.FACTORY.createPrefs());
		jiConfig.init(jiDocumentConfig.TEXT_FILTER_USE_FONTS, true, ID);
		jiConfig.init(jiDocumentConfig.USE_FONTS, true, ID);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rightToLeftTextWithCrlfLinesIsDrawnToItsLastLine() throws Exception
	{
		// the longest line comes first; every line ends with CR LF
		StringBuilder text = new StringBuilder("WWWWWWWWWWWWWWWWWWWW\r\n");
		for (int i = 1; i <= 20; i++)
		{
			text.append("line ").append(i).append("\r\n");
		}
		File f = folder.newFile("crlf.txt");
		Files.write(f.toPath(), text.toString().getBytes("US-ASCII"));
		jiMsg.setLanguage("he", ID);
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		try
		{
			jiImageHeader header = jiFilterFactory.detectFilter(null, ras, "crlf.txt", null, null, context, "text/plain",
					"text/plain", ID, false, 0, 0, 1, true, 0, null, false, false, false, null, false, false, false,
					null, null, null, null, null);
			jiDIB dib = new jiDIB(ID, "page");
			dib.openForWrite(header.width, header.height, header.pixelDepth);
			header.fileFilter.fillDib(dib,
					new jiFilterHeader(ras, header, context, null, false, 0, 0, ID, 0, null, false, false, false));
			int height = dib.getHeight();
			assertTrue("first lines drawn", dark(dib, 0, height / 4) > 0);
			assertTrue("last lines drawn", dark(dib, height * 3 / 4, height) > 0);
		}
		finally
		{
			jiMsg.setLanguage(jiMsg.DEFAULT_LANGUAGE, ID);
			ras.close();
		}
	}

	@Test
	public void aFailureWhileDrawingIsNotDropped() throws Exception
	{
		File f = folder.newFile("plain.txt");
		Files.write(f.toPath(), "some text\r\n".getBytes("US-ASCII"));
		final StringBuilder logged = new StringBuilder();
		jiLogManager.setLogWriter(ID, new jiLogWriter()
		{
			public void logText(String s)
			{
			}

			public void logStackTrace(Throwable exception)
			{
				logged.append(exception.getMessage());
			}

			public LogFormat getExpectedLogFormat()
			{
				return LogFormat.PARENT_ID;
			}
		});
		jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION, true);
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		try
		{
			jiImageHeader header = jiFilterFactory.detectFilter(null, ras, "plain.txt", null, null, context, "text/plain",
					"text/plain", ID, false, 0, 0, 1, true, 0, null, false, false, false, null, false, false, false,
					null, null, null, null, null);
			jiDIB dib = new jiDIB(ID, "page")
			{
				@Override
				public void setCompression(Compression newComp, boolean fromPixelGrabber, boolean toMono) throws Exception
				{
					throw new IOException("no room for the image");
				}
			};
			header.fileFilter.fillDib(dib,
					new jiFilterHeader(ras, header, context, null, false, 0, 0, ID, 0, null, false, false, false));
			assertTrue(logged.toString().contains("no room for the image"));
		}
		finally
		{
			jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION, false);
			jiLogManager.removeLogWriter(ID);
			ras.close();
		}
	}

	/** The number of dark pixels in rows from to to (exclusive) of a DIB. */
	private static int dark(jiDIB dib, int from, int to) throws Exception
	{
		int count = 0;
		int[] row = new int[dib.getWidth()];
		for (int y = from; y < to; y++)
		{
			dib.blockSeekIntLine(y);
			dib.blockReadLine(row, dib.getWidth());
			for (int x = 0; x < row.length; x++)
			{
				if ((row[x] & 0xFF) < 0x80)
				{
					count++;
				}
			}
		}
		return count;
	}
}
