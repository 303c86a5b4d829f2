package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.ColorSchemeAtom;
import com.renririx.ooxml.filters.office2003.ppt.Slide;
import com.renririx.ooxml.filters.office2003.ppt.SlideAtom;

public class PptSlide extends PptSlideTemplate {
	public PptSlide(Slide slide, PptContext ppd) {
		type = 1;

		PptMainMaster mainMaster = null;
		PptSlideTemplate currentSlideTemplate = null;

		PptSlideParentInfo parentInfo = new PptSlideParentInfo(slide, ppd);
		mainMaster = ppd.getMasterManager().getMainMaster(parentInfo.getMainMasterId(), ppd);
		// Slides with a title master take objects from it; otherwise the main master serves as
		// template.
		if (parentInfo.getTitleMasterId() != -1){
			currentSlideTemplate = ppd.getMasterManager().getTitleMaster(parentInfo.getTitleMasterId() , ppd);
		}else{
			currentSlideTemplate = mainMaster;
		}


		// The current slide id is set before color and object parsing, which run against this
		// context.
		ppd.setCurrentSlideId((int) slide.PersistAtom.SlideId);

		//<editor-fold defaultstate="collapsed" desc="Set Color Scheme">
		PptSchemeColors sc = mainMaster.getSchemeColors();

		// check for a ColorSchemeAtom on slide level and load its scheme colors
		if (0 < slide.AllChildrenWithType(ColorSchemeAtom.class).size()) {
			// Slide-level scheme atoms take precedence over the master's colors unless flag 0x2
			// below forces the master scheme.
			sc = new PptSchemeColors(slide.AllChildrenWithType(ColorSchemeAtom.class));
		}

		// slide atom flag 0x2 set: use the main master's color scheme
		if ((slide.FirstChildWithType(SlideAtom.class).Flags & 0x2) > 0) {
			ppd.setSchemeColors(mainMaster.getSchemeColors());
		} else {
			ppd.setSchemeColors(sc);
		}

	                   //</editor-fold>

		//Loading Text Styles From Master
		ppd.setMainTextStyles(mainMaster.getMainStyles());

		// Scheme colors and text styles must be in the context before objects are parsed.
		parseSlideObjects(slide, currentSlideTemplate, ppd);
	}

}
