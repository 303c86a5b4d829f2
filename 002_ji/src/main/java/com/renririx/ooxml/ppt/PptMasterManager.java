package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.PowerpointDocument;
import com.renririx.ooxml.filters.office2003.ppt.Slide;

import java.util.HashMap;

public class PptMasterManager {
	
	/**
	 * Caches masters by id, so each master slide is parsed once per manager, and main and title
	 * masters are kept apart.
	 */
	protected HashMap mainMap = new HashMap();
	
	protected HashMap titleMap = new HashMap();
	
	/**
	 * Gets the main master based on the id
	 * @param masterId
	 * @param context
	 * @return the main master
	 */
	public PptMainMaster getMainMaster(long masterId, PptContext context) {
		// On a miss the master is parsed and cached, which also updates the context's scheme
		// colors and main styles as a side effect.
		PptMainMaster master = (PptMainMaster) mainMap.get(new Long(masterId));
		if (master == null) {
			Slide masterSlide = null;
			PowerpointDocument pptDocument = context.getPowerpointDocument();
			// The lookup result is passed on unchecked, so an unknown id fails inside the master
			// constructor.
			masterSlide = pptDocument.FindMasterRecordById(masterId);
			master = new PptMainMaster(masterSlide, context);
			mainMap.put(new Long(masterId), master);
		}
		return master;
	}

	/**
	 * Gets the title master based on the id
	 * @param masterId
	 * @param context
	 * @return the title master
	 */
	public PptTitleMaster getTitleMaster(long masterId, PptContext context) {
		PptTitleMaster master = (PptTitleMaster) titleMap.get(new Long(masterId));
		if (master == null) {
			Slide masterSlide = null;
			PowerpointDocument pptDocument = context.getPowerpointDocument();
			masterSlide = pptDocument.FindMasterRecordById(masterId);
			master = new PptTitleMaster(masterSlide, context);
			titleMap.put(new Long(masterId), master);
		}
		return master;
	}
}
