package com.ibm.dv.server.docbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.docbuilder.actions.CopyPages;
import com.ibm.dv.docbuilder.actions.DocumentAction;
import com.ibm.dv.docbuilder.actions.LoadDocument;
import com.ibm.dv.docbuilder.actions.json.ActionsGson;
import com.ibm.dv.docbuilder.model.DocumentSource;
import com.ibm.dv.docbuilder.model.SingleURIDocumentSource;
import com.ibm.dv.server.cache.ResourceHandlerFactory;

import ji.io.jiFileRead;
import ji.server.util.ServerPathUtil;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.documents.RenderInformationImpl;
import ji.util.jiCaseInsensitivePropertyMap;

/**
 * The document builder as its worker thread runs it: the request XML parsed into a model, then
 * the model built into one PDF from the cached source PDFs.
 */
public class PDFDocBuilderTest
{
	private static final String ID = "PDFDocBuilderTest";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The working path, set up as the platform sets it up. */
	@BeforeClass
	public static void workingPath() throws Exception
	{
		// The working path has to be set before any cache handler is created under the folder.
		ServerPathUtil.validateWorkingPath(folder.newFolder("work"), ID);
	}

	/** A PDF whose pages have the sizes given and say their name. */
	private static byte[] pdf(String name, PDRectangle... sizes) throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			for (int i = 0; i < sizes.length; i++)
			{
				PDPage page = new PDPage(sizes[i]);
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page))
				{
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 12);
					content.newLineAtOffset(50, 50);
					content.showText(name + (i + 1));
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** The source in the document cache, as the worker thread finds it. */
	private RenderInformation cached(String name, byte[] pdf, int pages) throws Exception
	{
		// Each source gets its own handler, named after it, under the shared temporary folder.
		ResourceHandler handler = ResourceHandlerFactory.get().getResourceHandler(name, new jiCaseInsensitivePropertyMap(),
				null, folder.getRoot(), Executors.newSingleThreadScheduledExecutor());
		OutputStreamProvider out = handler.getOutputStreamProvider(ResourceKey.DOCUMENT, null);
		out.setMimeType("application/pdf");
		// The stream is closed by the try block before finished is called, so every byte is
		// written first.
		try (OutputStream os = out.get())
		{
			os.write(pdf);
		}
		out.finished(false);
		RenderInformationImpl info = new RenderInformationImpl(null, handler);
		// The page count is set by hand and has to match the pages in the PDF written.
		info.setPageCount(pages);
		return info;
	}

	private static DocBuilderRequestDelegate parse(String result, DocumentAction... actions) throws Exception
	{
		DocBuilderRequestDelegate delegate = new DocBuilderRequestDelegate(ID, null);
		// The actions travel as JSON inside the actions element of the request XML, and the result
		// element goes inside output.
		delegate.parseXML(null, "<burnspec version=\"1.2\"><actions>" + ActionsGson.actionsToJson(Arrays.asList(actions))
				+ "</actions><output>" + result + "</output></burnspec>");
		return delegate;
	}

	@Test
	public void pagesOfTwoSourcesAreBuiltInTheOrderAsked() throws Exception
	{
		DocumentSource a = new SingleURIDocumentSource(new URI("http://localhost/a.pdf"), "1", null, null);
		DocumentSource b = new SingleURIDocumentSource(new URI("http://localhost/b.pdf"), "1", null, null);
		// page 3 of A, then B's two pages, then page 1 of A
		List<DocBuilderViewInfo> outputs = parse(
				"<result viewId=\"new\" mimeType=\"application/pdf\" label=\"built\" type=\"document\"/>",
				new LoadDocument("a", a), new LoadDocument("b", b),
				new CopyPages("a", 3, 3, -2, -2, "new", -1), new CopyPages("b", 1, 2, -2, -2, "new", -1),
				new CopyPages("a", 1, 1, -2, -2, "new", -1)).getOutputs();
		// The cache is keyed by the same DocumentSource objects that the LoadDocument actions
		// carry.
		Map<DocumentSource, RenderInformation> cache = new HashMap<DocumentSource, RenderInformation>();
		// A's pages have different sizes, so the media box shows which page of A was taken, not
		// only that A was used.
		cache.put(a, cached("a", pdf("A", PDRectangle.A1, PDRectangle.A2, PDRectangle.A3), 3));
		cache.put(b, cached("b", pdf("B", PDRectangle.LETTER, PDRectangle.LEGAL), 2));

		jiFileRead built = new PDFDocBuilder(outputs.get(0).getModel(), ID, cache, null, null, () -> {}).build();
		// The built file is read from offset 0 through a stream of its own.
		try (PDDocument doc = PDDocument.load(built.createIndependentInputStream(0, null)))
		{
			String[] text = { "A3", "B1", "B2", "A1" };
			PDRectangle[] sizes = { PDRectangle.A3, PDRectangle.LETTER, PDRectangle.LEGAL, PDRectangle.A1 };
			assertEquals(4, doc.getNumberOfPages());
			for (int i = 0; i < 4; i++)
			{
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);
				assertEquals(text[i], stripper.getText(doc).trim());
				// Checking the size as well as the text shows that the right page dictionary
				// reached each position.
				assertEquals(sizes[i].getWidth(), doc.getPage(i).getMediaBox().getWidth(), 0.01);
				assertEquals(sizes[i].getHeight(), doc.getPage(i).getMediaBox().getHeight(), 0.01);
			}
		}
	}

	@Test
	public void aResultWithoutViewIdIsRefused() throws Exception
	{
		try
		{
			// The result has no viewId, so parsing must throw before any output is made.
			parse("<result mimeType=\"application/pdf\" label=\"built\" type=\"document\"/>");
			fail("parsed");
		}
		catch (IllegalArgumentException e)
		{
			// Only the start of the message is fixed; more text may follow it.
			assertTrue(e.getMessage(), e.getMessage().startsWith("viewId attribute was not set"));
		}
	}
}
