package ji.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class jiURLParameterUtilTest
{
	@Test
	public void parametersAreReadFromTheQueryOnly()
	{
		// The fragment's "page=9" is not a parameter. The repeated "page" is joined with commas.
		String url = "http://host/ji/v1?doc=a%20b&page=2&page=3&flag#page=9";
		Hashtable<String, String> params = jiURLParameterUtil.getDecodedParameters(url);
		assertEquals("a b", params.get("doc"));
		assertEquals("2,3", params.get("page"));
		assertEquals("", params.get("flag"));
		// getParameter returns the value still encoded, unlike getDecodedParameters.
		assertEquals("a%20b", jiURLParameterUtil.getParameter(url, "doc"));
		assertEquals(Arrays.asList("2", "3"), jiURLParameterUtil.getParameterLists(url).get("page"));
		// A missing parameter gives "", not null.
		assertEquals("", jiURLParameterUtil.getParameterValue("http://host/ji/v1", "doc"));
		// Both the query and the fragment are cut off.
		assertEquals("http://host/ji/v1", jiURLParameterUtil.stripParams(url));
	}

	@Test
	public void parametersAreAddedReplacedAndRemoved() throws Exception
	{
		String url = "http://host/ji/v1?doc=a&page=2#top";
		// Adding a parameter drops the "#top" fragment.
		assertEquals("http://host/ji/v1?doc=a&page=2&op=print", jiURLParameterUtil.addParameter(url, "op", "print"));
		// Without a query, "?" starts one.
		assertEquals("http://host/ji/v1?op=print", jiURLParameterUtil.addParameter("http://host/ji/v1", "op", "print"));
		// The parameter is replaced where it stands, not moved to the end.
		assertEquals("http://host/ji/v1?doc=a&page=5", jiURLParameterUtil.addOrReplaceParameter(url, "page", "5"));
		// null means there was nothing to replace, and the URL is left as it was.
		assertNull(jiURLParameterUtil.replaceExistingParameter(url, "op", "print"));
		assertEquals("http://host/ji/v1?page=2", jiURLParameterUtil.removeParameter(url, "doc"));
		// Names must match whole: "id" leaves "docid" alone.
		assertEquals("http://host/ji/v1?docid=5", jiURLParameterUtil.removeParameter("http://host/ji/v1?docid=5&id=3", "id"));
		// Every occurrence is removed, not only the first.
		assertEquals("http://host/ji/v1?doc=a", jiURLParameterUtil.removeAllParameter("http://host/ji/v1?page=1&doc=a&page=2", "page"));
		// Parameters are appended in array order.
		assertEquals("http://host/ji/v1?doc=a&op=print&page=1", jiURLParameterUtil.addParameters("http://host/ji/v1?doc=a",
				new String[][] { { "op", "print" }, { "page", "1" } }));
		assertTrue(jiURLParameterUtil.isPresent(new URL(url), "page"));
		// Only the query is searched, never the fragment.
		assertFalse(jiURLParameterUtil.isPresent(new URL("http://host/ji/v1?doc=a#page=2"), "page"));
		assertFalse(jiURLParameterUtil.isPresent(new URL("http://host/ji/v1?docid=5"), "id"));
	}

	@Test
	public void removingAllOfAParameterKeepsLongerNames()
	{
		assertEquals("http://host/ji/v1?pages=3&doc=a",
				jiURLParameterUtil.removeAllParameter("http://host/ji/v1?page=1&pages=3&doc=a&page=2", "page"));
	}

	@Test
	public void valuesAreEncodedOnceOnly() throws Exception
	{
		// The space becomes "+". "%2F" is already encoded and is kept, not encoded again to
		// "%252F". An empty value keeps its "=".
		assertEquals("http://host/ji/v1?doc=a+b&name=x%2Fy&empty=",
				jiURLParameterUtil.encodeParameterValues("http://host/ji/v1?doc=a b&name=x%2Fy&empty="));
	}
}
