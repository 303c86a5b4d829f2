/*
 * Holds a document's pages in a list guarded by a single lock object, so pages can be added,
 * removed, counted and fetched by number from several threads.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.RendererStatus;

import java.util.ArrayList;

public class Document {

	/* Members */
	private Object pageLock = new Object();
	private RendererStatus rendererStatus = new RendererStatus();
	private ArrayList<Page> pages = null; // sync

	/* Constructors */
	public Document() {
		this.pages = new ArrayList<Page>();
	}

	public void addPage(Page page) {
		if (page == null)
			return;

		synchronized (pageLock) {
			pages.add(page);
		}
	}

	public Page getPage(int no) {
		if (no == 0)
			return null;

		if (no < 0)
			return null;

		synchronized (pageLock) {

			// Page numbers are 1-based: page 1 reads index 0, and a number past the count makes
			// the list throw.
			return pages.get(no - 1);
		}
	}

	public int getPagesCount() {
		synchronized (pageLock) {

			if (pages == null)
				return 0;

			return pages.size();
		}
	}

	public RendererStatus getRendererStatus() {
		return rendererStatus;
	}

	public void removePage(Page page) {
		if (page == null)
			return;

		synchronized (pageLock) {
			pages.remove(page);
		}
	}

}
