/*
 * Resolves which master records a slide inherits from by reading the slide's SlideAtom master id,
 * loading that master and checking whether the master itself points to another master. If it does,
 * the first master becomes the title master and its parent the main master; otherwise the first
 * master is the main master and there is no title master.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.Slide;
import com.renririx.ooxml.filters.office2003.ppt.SlideAtom;

public class PptSlideParentInfo {
	/**
	 * Both ids stay -1 whenever a step fails, such as a null slide, a missing SlideAtom, a master
	 * id of 0 or an unknown master record.
	 */
	protected long mainMasterId = -1L;
	protected long titleMasterId = -1L;

	PptSlideParentInfo(Slide slide, PptContext context) {
		if (slide == null) {
			return;
		}
		// find slideAtom for master Id
		SlideAtom slideAtom1 = slide.FirstChildWithType(SlideAtom.class);
		if (slideAtom1 == null) {
			return;
		}
		long id = slideAtom1.MasterId;
		if (id == 0) {
			return;
		}
		Slide slide1 = context.getPowerpointDocument().FindMasterRecordById(id);
		if (slide1 == null) {
			return;
		}
		SlideAtom slideAtom2 = slide1.FirstChildWithType(SlideAtom.class);
		if (slideAtom2 == null) {
			return;
		}
		// a master that has a master of its own is a title master
		long parentId = slideAtom2.MasterId;
		// Example: the slide names master 5 and master 5 names master 2, so the main master id is
		// 2 and the title master id is 5; if master 5 named 0, the main id would be 5 and the
		// title id -1.
		if (parentId == 0) {
			this.mainMasterId = id;
			this.titleMasterId = -1L;
			return;
		} else {
			this.mainMasterId = parentId;
			this.titleMasterId = id;
		}
	}

	public long getMainMasterId() {
		return mainMasterId;
	}

	public long getTitleMasterId() {
		return titleMasterId;
	}
}
