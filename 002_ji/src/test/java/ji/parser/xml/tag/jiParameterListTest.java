package ji.parser.xml.tag;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiParameterListTest
{
	@Test
	public void aParameterAddedBeforeItsNameIsFound() throws Exception
	{
		jiParameterList list = new jiParameterList();
		// added to the list before its name is known, as a parser adds a child before its content
		jiParameter first = new jiParameter();
		list.addNode(first);
		list.addParameter("b", "2");
		first.setName("a");
		first.setValue("1");
		// The lookup must see the name set after the node was added, so a name taken at add time
		// would miss "a".
		assertEquals("1", list.getParameterValue("a"));
		assertEquals("2", list.getParameterValue("b"));
	}
}
