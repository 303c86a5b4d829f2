package ji.server.repository.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ji.util.jiCaseInsensitivePropertyMap;

/**
 * Building the prototype entries of one prototype parameter from the server settings.
 */
public class PrototypeSetupValidatorTest
{
	@Test
	public void anUnconfiguredParameterGetsTheDefaultForEveryPath() throws Exception
	{
		PrototypeSetupValidator validator = new PrototypeSetupValidator(null);

		jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap();
		// With no settings for the parameter, there is one entry keyed by the default, and its
		// null value stands for every path.
		PrototypeEntry[] entries = validator.getPrototypeEntries(props, "modifiedDocumentCheckMethod", "lastmodified", null);
		assertEquals(1, entries.length);
		assertEquals("lastmodified", entries[0].getKey());
		assertNull(entries[0].getValue());

		// regexes configured for another parameter do not bind the default
		props.setProperty("docUrlPrototype1", "http://a/${id}");
		props.setProperty("docUrlPrototype2", "http://b/${id}");
		props.setProperty("prototypeRegex1", "http://a/.*");
		props.setProperty("prototypeRegex2", "http://b/.*");
		// The result is the same as with no settings.
		entries = validator.getPrototypeEntries(props, "modifiedDocumentCheckMethod", "lastmodified", null);
		assertEquals(1, entries.length);
		assertEquals("lastmodified", entries[0].getKey());
		assertNull(entries[0].getValue());
	}
}
