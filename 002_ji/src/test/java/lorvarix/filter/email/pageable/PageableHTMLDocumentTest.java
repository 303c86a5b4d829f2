package lorvarix.filter.email.pageable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.print.PageFormat;
import java.io.StringReader;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.junit.Test;

import ji.document.jiDocumentConfig;

/**
 * Reading e-mail HTML into the document of the paged view.
 */
public class PageableHTMLDocumentTest
{
	private static final String ID = "PageableHTMLDocumentTest";

	@Test
	public void pageBreakStaysOnItsBlockOnly() throws Exception
	{
		jiDocumentConfig.createNew(ID, true).setBoolean(jiDocumentConfig.SINGLE_PAGE_LAYOUT, false);
		PageableHTMLDocument doc = new PageableHTMLDocument(ID);
		new HTMLEditorKit().read(new StringReader("<html><body><p>first</p>"
				+ "<div style=\"page-break-before: always\" class=\"next\"><p>second</p></div></body></html>"), doc, 0);
		Element body = doc.getDefaultRootElement().getElement(1);
		Element div = body.getElement(1);
		assertEquals(HTML.Tag.DIV, div.getAttributes().getAttribute(StyleConstants.NameAttribute));
		assertTrue(PageBreaks.isAlways(div, CSS2.Attribute.PAGE_BREAK_BEFORE));
		// the paragraph inside the block does not break again
		assertFalse(PageBreaks.isAlways(div.getElement(0), CSS2.Attribute.PAGE_BREAK_BEFORE));
	}

	@Test
	public void paneBuildsItsViewsWithTheKitsFactory() throws Exception
	{
		jiDocumentConfig.createNew(ID, true).setBoolean(jiDocumentConfig.SINGLE_PAGE_LAYOUT, false);
		PageableHTMLEditorPane pane = new PageableHTMLEditorPane(new PageFormat(), null);
		pane.setEditorKit(new PageableHTMLEditorKit(ID, null));
		pane.setText("<html><body><p>first</p></body></html>");
		View html = pane.getUI().getRootView(pane).getView(0);
		assertTrue(html instanceof CustomHTMLView);
		assertTrue(html.getView(html.getViewCount() - 1) instanceof CustomBodyView);
	}
}
