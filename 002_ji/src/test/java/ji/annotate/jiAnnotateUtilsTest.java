package ji.annotate;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ji.io.EntitlementImpl;
import ji.io.jiMemoryPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.streamer.splitter.StandaloneToolkitDefaults;
import ji.toolkit.jiToolkitImpl;
import ji.util.jiViewerEnvironment;
import ji.v1event.jiStatusListener;

public class jiAnnotateUtilsTest
{
	private static final String ID = "annotateUtilsTest";

	@Test
	public void pageAnnotationsWithLineFeedsAreReadBackFromTheCacheLineByLine() throws Exception
	{
		byte[] page = "[A]\nTYPE = TEXT\nPAGE = 1\n".getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		try
		{
			EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(ID);
			jiViewerEnvironment.initEnvironment(ID, false, false, true, false, jiTemporaryFileCreatorImpl.getNullConfig(),
					jiMemoryPrefs.FACTORY.createPrefs(), null).setLicense(licence);
			List<List<String>> parsed = new ArrayList<List<String>>();
			jiToolkitImpl doc = new jiToolkitImpl(ID, new StandaloneToolkitDefaults(ID, new HashMap<String, String>(), ID,
					-1L, 120, true, jiTemporaryFileCreatorImpl.getNullConfig()), licence, true)
			{
				@Override
				public jiAnnotations parseAnnotationLines(String[] lines, int options, jiStatusListener feedback)
				{
					parsed.add(Arrays.asList(lines));
					return null;
				}
			};
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/annots");
			jiAnnotateUtils.downloadAnnotations(url, 1, 0, new jiAnnotations(ID), false, ID, 0, doc, false, false, false,
					false);
			jiAnnotateUtils.loadAnnotationsFromCache(1, doc.getCurrentDoc(), new jiAnnotations(ID), ID, doc, false);
			assertEquals(Arrays.asList("[A]", "TYPE = TEXT", "PAGE = 1"), parsed.get(0));
			assertEquals(parsed.get(0), parsed.get(1));
		}
		finally
		{
			server.stop(0);
		}
	}
}
