package lorvarix.filter.email;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.StringReader;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.junit.Test;

import lorvarix.filter.email.pageable.CSS2;

/**
 * Reading e-mail HTML into the document the e-mail renderers lay out.
 */
public class jiHTMLDocumentTest
{
	@Test
	public void backgroundColourThatIsNotHexIsReadAsBrowsersDo() throws Exception
	{
		jiHTMLDocument doc = new jiHTMLDocument("jiHTMLDocumentTest");
		// "zz" is not hex; browsers read the bad digits as 0, so #ff00zz becomes #ff0000, red.
		new HTMLEditorKit().read(new StringReader("<html><body><table><tr>"
				+ "<td bgcolor=\"#ff00zz\">cell</td></tr></table></body></html>"), doc, 0);
		// The text of the cell sits in an implied paragraph whose parent is the TD.
		Element cell = doc.getParagraphElement(doc.getText(0, doc.getLength()).indexOf("cell")).getParentElement();
		assertEquals(HTML.Tag.TD, cell.getAttributes().getAttribute(StyleConstants.NameAttribute));
		// The bgcolor attribute must be read as the CSS background colour.
		assertEquals(Color.RED, CSS2.getColor(cell.getAttributes(), CSS.Attribute.BACKGROUND_COLOR));
	}
}
