package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.model.DocumentSource;
import com.ibm.dv.docbuilder.model.HasDocumentSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * This class is used as a means to maintain the documents sources from which the pages were derived.
 * The document order is also preserved in this class.
 */
public class DocBuilderPagesHelper {

	/*
	 * Map of all sources and the the pages associate to that source. The pages
	 * have the correct order position in the list.
	 */
	private final Map<DocumentSource, List<OrderedPage>> sources;

	/**
	 * Page numbers are 0-based positions in the input list, so each source's list stays in
	 * ascending page order because pages are visited in sequence.
	 */
	public DocBuilderPagesHelper(List<HasDocumentSource> pages) {
		sources = new LinkedHashMap<DocumentSource, List<OrderedPage>>();

		/*
		 * Keeps track of the page number used for sorting purposes
		 */
		int pageNumber = 0;

		/*
		 * Loop through the DocBuilder pages, recording the sources and their
		 * page number
		 */
		for (HasDocumentSource page : pages) {
			// Pages are grouped by the source's equals/hashCode; two sources that compare equal
			// share one list.
			addPage(page.getOriginalSource(), page, pageNumber++);
		}
	}

	/**
	 * Add the page to the map
	 * 
	 * @param source
	 *            the source of the page
	 * @param page
	 *            the DocBuilder page with information about the source
	 * @param pageNumber
	 *            the page number that this page appears in the document.
	 */
	private void addPage(DocumentSource source, HasDocumentSource page, int pageNumber) {
		OrderedPage docPage = new OrderedPage(pageNumber, page);

		// The LinkedHashMap keeps sources in the order each was first seen, which fixes the output
		// order of every getter below.
		if (!sources.containsKey(source)) {
			List<OrderedPage> outputPages = new ArrayList<OrderedPage>();
			outputPages.add(docPage);
			sources.put(source, outputPages);
		} else {
			sources.get(source).add(docPage);
		}
	}

	/**
	 * Gets all the DocBuilderPage objects in pre-sorted order (by source).
	 */
	public List<HasDocumentSource> getAllPreOrderedPages() {
		List<HasDocumentSource> pages = new ArrayList<HasDocumentSource>();

		// Output is grouped by source, not by original page order: pages A1,B1,A2 come back as
		// A1,A2,B1.
		for (DocumentSource source : sources.keySet()) {
			for (OrderedPage docPage : sources.get(source)) {
				pages.add(docPage.getBuiltPage());
			}
		}
		return pages;
	}

	/**
	 * Retrieves all the pages (in pre-sorted order) for a given source.
	 * 
	 * @param source
	 *            the document source
	 * @return the DocBuilder pages associated to a document source.
	 */
	public List<HasDocumentSource> getPagesBySource(DocumentSource source) {
		List<HasDocumentSource> pages = new ArrayList<HasDocumentSource>();

		// An unknown source makes get return null, so this loop throws NullPointerException rather
		// than returning an empty list.
		for (OrderedPage docPage : sources.get(source)) {
			pages.add(docPage.getBuiltPage());
		}
		return pages;
	}

	/**
	 * Gets an ordered list of the pages. An index of 1 means the first page in
	 * the document
	 * 
	 * @return a page index list (first page is 1, not 0)
	 */
	public List<Integer> getPagePositionsInBuiltDocument() {
		// Positions line up one-for-one with getAllPreOrderedPages; for pages A1,B1,A2 this gives
		// 1,3,2.
		List<Integer> positions  = new ArrayList<Integer>();
		
		for (DocumentSource source : sources.keySet()) {
			for (OrderedPage docPage : sources.get(source)) {
				positions.add(docPage.getPageNumber()+1); //1 based
			}
		}
		return positions;
	}
	
	/**
	 * Gets an ordered list of the pages for a specific source.
	 * An index of 1 means the first page in the document
	 * 
	 * @param source the document source, pages of interest
	 * @return a page index list (first page is 1, not 0)
	 */
	public List<Integer> getPagePositionsInBuiltDocumentBySource(DocumentSource source) {
		List<Integer> positions  = new ArrayList<Integer>();
		
		// An unknown source throws NullPointerException here, as in getPagesBySource.
		for (OrderedPage docPage : sources.get(source)) {
			positions.add(docPage.getPageNumber()+1);
		}
		return positions;
	}

	/**
	 * The iterator is backed by the live key set, so removing through it also drops that source's
	 * pages.
	 */
	public Iterator<DocumentSource> getDocumentSources() {
		return sources.keySet().iterator();
	}

	private static class OrderedPage {
		/*
		 * The page number in the document
		 */
		private final int pageNumber;

		/*
		 * The recorded DocBuilder page from the DocBuilder model.
		 */
		private final HasDocumentSource builtPage;

		public OrderedPage(int pageNumber, HasDocumentSource builtPage) {
			this.pageNumber = pageNumber;
			this.builtPage = builtPage;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public HasDocumentSource getBuiltPage() {
			return builtPage;
		}
	}
}
