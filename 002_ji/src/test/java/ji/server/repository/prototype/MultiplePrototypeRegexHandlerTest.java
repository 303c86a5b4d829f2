package ji.server.repository.prototype;

import org.junit.Test;

import ji.server.util.InvalidPrototypeConfigurationException;
import ji.util.jiCaseInsensitivePropertyMap;

/**
 * Setting up a prototype handler from the server settings.
 */
public class MultiplePrototypeRegexHandlerTest
{
	@Test(expected = InvalidPrototypeConfigurationException.class)
	public void aMalformedRegexIsReportedRatherThanReplacedByTheDefault() throws Exception
	{
		jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap();
		props.setProperty("modifiedDocumentCheckMethod1", "etag");
		// The group is never closed. The constructor must throw instead of falling back to
		// "lastmodified".
		props.setProperty("prototypeRegex1", "http://a/(");
		new MultiplePrototypeRegexHandler(props, "modifiedDocumentCheckMethod", "lastmodified", null, null);
	}
}
