package ji.server.burner.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ji.parser.xml.jiXMLPath;

import org.junit.Test;

public class jiDocumentDataNodeTest
{
	@Test
	public void parametersAreSetFoundAndRemovedByPath() throws Exception
	{
		jiDocumentDataNode node = jiDocumentDataNode.create("doc1");
		assertNull(node.getParameter("a"));
		node.setParameter("a", "1");
		node.setParameter("b", "2");
		assertEquals("1", node.getParameter("a"));
		assertEquals("2", node.getParameter("b"));
		// An empty value removes the parameter and leaves the others in place.
		node.setParameter("a", "");
		assertNull(node.getParameter("a"));
		assertEquals("2", node.getParameter("b"));
		// a wildcard step matches a child of any tag
		assertEquals("doc1", node.getText(jiXMLPath.parsePath("documentData/*")));
	}
}
