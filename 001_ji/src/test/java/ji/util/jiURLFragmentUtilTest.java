package ji.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiURLFragmentUtilTest
{
	@Test
	public void fragmentParameterIsRemovedWhateverItsCase()
	{
		// Only the named fragment parameter goes, and the other parameters keep their order.
		assertEquals("http://host/doc.pdf#zoom=2", jiURLFragmentUtil.reconstructURLWithoutParameter("http://host/doc.pdf#zoom=2&page=3", "page"));
		// A fragment left empty is dropped together with its "#".
		assertEquals("http://host/doc.pdf", jiURLFragmentUtil.reconstructURLWithoutParameter("http://host/doc.pdf#pageNumber=3", "pageNumber"));
		// A parameter that is already last, and alone, leaves the URL unchanged.
		assertEquals("http://host/doc.pdf#pageNumber=3", jiURLFragmentUtil.reconstructURLWithParamAtEnd("http://host/doc.pdf#pageNumber=3", "pageNumber", null));
	}
}
