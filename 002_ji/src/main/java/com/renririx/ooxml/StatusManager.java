/*
 * Passes document-open, pagination and rendering progress events on to every registered
 * StatusListener, in the order the listeners were added. add creates the listener list on first
 * use. Until a non-null listener has been added, each event method returns without calling
 * anything.
 */
package com.renririx.ooxml;

import com.renririx.util.api.StatusListener;

import java.util.ArrayList;

public class StatusManager {
	
	private ArrayList<StatusListener> listeners = null;
	
	public void docOpenStart() {
		if (listeners == null) {
			return;
		}
		// The loop re-reads size on each pass, so a listener added while an event is being sent is
		// also called in that same pass.
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.docOpenStart();
		}
	}
	
	public void docOpenEnd() {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.docOpenEnd();
		} 
	}
	
	public void paginationStart(int slides) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.paginationStart(slides);
		}
	}
	
	public void paginationEnd(int slides) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.paginationEnd(slides);
		}
	}
	
	public void paginationError(int slideNo, int status) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.paginationError(slideNo, status);
		}
	}
	public void renderingStart(int slideNo) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.renderingStart(slideNo);
		}
	}
	
	public void renderingEnd(int slideNo) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.renderingEnd(slideNo);
		}
	}
	
	/**
	 * In OfficeRenderer.render, status is the OR-combined RendererStatus bit mask collected while
	 * one page was drawn.
	 */
	public void renderingError(int slideNo, int status) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.renderingError(slideNo, status);
		}
	}
	
	public void pageUpdate(int slideNo) {
		if (listeners == null) {
			return;
		}
		for (int lcv = 0; lcv < listeners.size(); lcv++) {
			StatusListener l = listeners.get(lcv);
			l.pageUpdate(slideNo);
		}
	}
	
	/**
	 * A null listener is ignored. Duplicates are not checked, so a listener added twice receives
	 * each event twice.
	 */
	public void add(StatusListener l) {
		if (l == null) {
			return;
		}
		if (listeners == null) {
			listeners = new ArrayList<StatusListener>();
		}
		listeners.add(l);
	}
	
	
}
