package com.ibm.dv.docbuilder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.dv.docbuilder.actions.LoadDocument;

/**
 * Document builder model: pages that stand for a whole source, and sources written as JSON.
 */
public class DocBuilderDocumentTest
{
	@Test
	public void aWholeSourceAddedToADocumentCanBeReadCopiedAndRemoved() throws Exception
	{
		DocumentSource original = new SingleURIDocumentSource(new URI("http://host/a.pdf"), "1", null, null);
		DocumentSource added = new SingleURIDocumentSource(new URI("http://host/b.pdf"), "1", null, null);
		DocBuilderDocument doc = new DocBuilderDocument();
		doc.initialise(original);
		// Page -1 makes this entry stand for the whole added source rather than one page of it.
		doc.addPages(2, Collections.<HasDocumentSource> singletonList(new DocBuilderPage(added, -1)));

		List<HasDocumentSource> copied = doc.copyPages(1, 2);
		assertEquals(2, copied.size());
		assertTrue(copied.get(0) instanceof DocBuilderPage);
		// The whole-source entry is copied as a DocBuilderSource, but it still refers to the same
		// source object.
		assertTrue(copied.get(1) instanceof DocBuilderSource);
		assertSame(added, copied.get(1).getOriginalSource());

		// Asking for two pages from position 2 yields the single whole-source entry.
		List<HasDocumentSource> removed = doc.removePages(2, 2);
		assertEquals(1, removed.size());
		assertSame(added, removed.get(0).getOriginalSource());
	}

	@Test
	public void aPageNSourceIsWrittenAsValidJson() throws Exception
	{
		String json = new LoadDocument("view1", new PageNDocumentSource(new URI("http://host/annotations"), "hash")).toJSON();
		// Parsing with Gson makes malformed JSON fail here, before any field is compared.
		JsonElement parsed = new Gson().getAdapter(JsonElement.class).fromJson(new StringReader(json));
		JsonObject source = parsed.getAsJsonObject().getAsJsonObject("source");
		assertEquals("http://host/annotations",
				source.getAsJsonObject("location").get("annotationsLocation").getAsString());
		assertEquals("view1", parsed.getAsJsonObject().get("viewId").getAsString());
	}
}
