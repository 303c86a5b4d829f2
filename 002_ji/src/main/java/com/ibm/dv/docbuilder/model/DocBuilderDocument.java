package com.ibm.dv.docbuilder.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Represent the contents of a Document Builder document.
 */
public class DocBuilderDocument implements HasDocumentPageCount {

	/**
	 * Null until initialise is called; getPage then returns null past the explicit pages.
	 */
	private DocumentSource originalDocument; // could be null

	/*
	 * First page to lookup from original document (i.e. once we get past the range of the array of new pages)
	 */
	private int firstPageFromOriginalDocument;

	/*
	 * page source together with page number in that source
	 */
	private final RangeArrayList<HasDocumentSource> pages = new RangeArrayList<>();


	// used when we are processing a document so we know what the max page range is
	private int numOfPagesInOriginalDocument;


	public DocBuilderDocument() {
		this.originalDocument = null;
		this.firstPageFromOriginalDocument = 0;
	}

	public void initialise( DocumentSource originalDocumentSource ) {
		this.pages.clear();
		this.originalDocument = originalDocumentSource;
		// Original pages are numbered from 1, and the counter advances as getPage materialises
		// each page.
		this.firstPageFromOriginalDocument = 1;
	}

	public HasDocumentSource getPage(int pageNumber) {
		// Pages are materialised from the original one at a time up to the requested page, so
		// later indexes stay contiguous.
		while( this.originalDocument != null && pageNumber > this.pages.size() ) {
			this.pages.add(new DocBuilderPage(this.originalDocument,this.firstPageFromOriginalDocument++));
		}
		return pageNumber <= this.pages.size() ? this.pages.get(pageNumber-1) : null;
	}


	/**
	 * Returns a list of pages copied from the range provided.  An end page of -1 returns the whole document.
	 * @param firstPage	first page of range
	 * @param lastPage	last page of range
	 * @return List of HasDocumentSource
	 */
	public List<HasDocumentSource> copyPages( int firstPage, int lastPage ) {
		return getPages(firstPage,lastPage,true);
	}


	/**
	 * Returns a list of pages from the range provided.  An end page of -1 returns the whole document.
	 * @param firstPage	first page of range
	 * @param lastPage	last page of range
	 * @return List of HasDocumentSource
	 */
	public List<HasDocumentSource> getPages( int firstPage, int lastPage ) {
		return getPages(firstPage,lastPage,false);
	}


	private List<HasDocumentSource> getPages( int firstPage, int lastPage, boolean copy ) {
		List<HasDocumentSource> result = new ArrayList<>();

		// -1 means the whole document, returned as one DocBuilderSource instead of per-page
		// entries, and firstPage is ignored.
		if (lastPage==-1) {
			result.add( new DocBuilderSource(originalDocument) );
		}
		else {
			if (firstPage>lastPage) throw new IllegalArgumentException("First page should be before last page.");

			for (int i=firstPage;i<=lastPage;i++) {
				// A slot may hold a DocBuilderSource, or null for padding or a page past the end;
				// only DocBuilderPage entries are copied.
				HasDocumentSource docBuilderPage = getPage(i);
				if( copy && docBuilderPage instanceof DocBuilderPage ) docBuilderPage = new DocBuilderPage((DocBuilderPage) docBuilderPage);
				result.add( docBuilderPage );
			}
		}
		return result;
	}


	/**
	 * Add pages into this document
	 * @param position 	1-based position to insert at, or -1 to append.
	 * @param newPages	list of pages.
	 */
	public void addPages(int position, List<HasDocumentSource> newPages) {
		if (position!=-1) {

			/*
			 * build up pages so we can add in the middle
			 */
			if( --position > 0 )
				getPage(position);

			// Padding with null keeps the index valid when no original document exists to fill the
			// gap.
			while( this.pages.size() < position )
				this.pages.add(null);

			for( HasDocumentSource docBuilderDoc : newPages ) {
				this.pages.add(position++, handleAllPages(docBuilderDoc) );
			}
		}
		else {
			for( HasDocumentSource docBuilderDoc : newPages )
				this.pages.add( handleAllPages(docBuilderDoc) );
		}
	}

	private HasDocumentSource handleAllPages( HasDocumentSource page ) {
		if( page instanceof DocBuilderPage ) {
			DocBuilderPage dbPage = (DocBuilderPage) page;
			// A page number of -1 stands for the whole source and is stored as a DocBuilderSource.
			if( dbPage.getOriginalPageNumber() == -1 ) {
				page = new DocBuilderSource( dbPage.getOriginalSource() );
			}
		}
		return page;
	}


	/**
	 * Remove the given pages from this representation as well as return them.
	 *
	 * @param firstPage	starting position of page you want to delete (indexed from 1).
	 * @param lastPage	ending position of range of pages you want to delete (indexed from 1).
	 * @return	returns the given range of pages that were removed
	 */
	public List<HasDocumentSource> removePages( int firstPage, int lastPage ) {
		// Fetching the range first materialises pages from the original, so removeRange below sees
		// the expected indexes.
		List<HasDocumentSource> result = getPages( firstPage, lastPage );

		/*
		 * The removeRange method here relies on DocBuilderDocument.getPages having built up pages
		 * to the requested range first.
		 */
		this.pages.removeRange(firstPage-1, lastPage);

		return result;
	}


	public Set<DocumentSource> getDocumentSources() {
		Set<DocumentSource> locations = new HashSet<>();

		if( originalDocument != null )
			locations.add(this.originalDocument);

		for( HasDocumentSource p : pages ) {
			// null entries are padding
			if( p != null )
				locations.add(p.getOriginalSource());
		}
		return locations;
	}

	@Override
	public String toString() {
		return "DocBuilderDocument [originalDocument="
				+ originalDocument + ", firstPageFromOriginalDocument="
				+ firstPageFromOriginalDocument + ", pages=" + pages + "]";
	}


	@Override
	public void setNumberOfPagesInOriginalDocument(	int numOfPagesInOriginalDocument ) {
		this.numOfPagesInOriginalDocument = numOfPagesInOriginalDocument;
	}


	@Override
	public Iterator<HasDocumentSource> iterator() {
		return new Iterator<HasDocumentSource>() {

			// have we got any pages that we are going to loop through first?
			private int pagesArrayLoc = 0;
			// Counts start where the explicit page list stopped drawing from the original, so the
			// iteration continues without gaps.
			private int originalDocPagesLoc = DocBuilderDocument.this.firstPageFromOriginalDocument;
			// Size is taken once, so pages added while iterating are not visited.
			private int pagesSize = DocBuilderDocument.this.pages.size();

			@Override
			public boolean hasNext() {
				// Original pages are produced only when a positive count was set through
				// setNumberOfPagesInOriginalDocument.
				return isLookingThroughPageArray()
						||  (originalDocPagesLoc <= DocBuilderDocument.this.numOfPagesInOriginalDocument
								&& DocBuilderDocument.this.numOfPagesInOriginalDocument > 0);
			}

			@Override
			public HasDocumentSource next() {
				if( hasNext() ) {
					HasDocumentSource hds;
					if( isLookingThroughPageArray() ) {
						hds = DocBuilderDocument.this.pages.get(pagesArrayLoc++);
					}
					else {
						hds = new DocBuilderPage(DocBuilderDocument.this.originalDocument, originalDocPagesLoc++);
					}
					return hds;
				}
				throw new NoSuchElementException();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove");
			}

			private boolean isLookingThroughPageArray() {
				return pagesArrayLoc < pagesSize;
			}
		};
	}


	@Override
	public DocumentSource getOriginalSource() {
		return this.originalDocument;
	}

	@Override
	public HasDocumentPageCount getDocumentPageCounter(DocumentSource source) {
		return new DocumentSourceCounter(source);
	}


	/**
	 * Iterates over every page of a single source, independent of this document's page list.
	 */
	private class DocumentSourceCounter implements HasDocumentPageCount {

		private final DocumentSource originalSource;
		private int numOfPagesInOriginalDocument;
		private int firstPageFromOriginalDocument;

		public DocumentSourceCounter(DocumentSource originalSource) {
			this.originalSource = originalSource;
		}

		@Override
		public void setNumberOfPagesInOriginalDocument(	int numOfPagesInOriginalDocument) {
			this.numOfPagesInOriginalDocument = numOfPagesInOriginalDocument;
		}

		@Override
		public Iterator<HasDocumentSource> iterator() {
			return new Iterator<HasDocumentSource>() {

				@Override
				public boolean hasNext() {
					// The decrement happens inside hasNext, so each call uses up a page whether or
					// not next follows.
					return numOfPagesInOriginalDocument-- > 0;
				}

				@Override
				public HasDocumentSource next() {
					// Pre-increment from 0 numbers pages from 1.
					return new DocBuilderPage(originalSource, ++firstPageFromOriginalDocument);
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException("remove");
				}
			};
		}

		@Override
		public DocumentSource getOriginalSource() {
			return this.originalSource;
		}

		@Override
		public HasDocumentPageCount getDocumentPageCounter(DocumentSource source) {
			return new DocumentSourceCounter(source);
		}
	}
}
