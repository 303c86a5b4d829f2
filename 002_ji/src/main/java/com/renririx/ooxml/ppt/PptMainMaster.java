package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.ColorSchemeAtom;
import com.renririx.ooxml.filters.office2003.ppt.Slide;

/**
 * ppt main master parser class. It parses the color scheme atoms and the
 * master text styles of the master slide, registers them in the context,
 * and then parses the slide objects.
 */

public class PptMainMaster extends PptSlideTemplate {
	
	/**
	 * color scheme object to handle color scheme. 
	 */
	protected PptSchemeColors schemeColors;
	
	// Main text styles
	PptMainTextStyles mainStyles;

	/**
	 * @param mainMaster the master slide
	 * @param context the context
	 */
	public PptMainMaster(Slide mainMaster, PptContext context) {
		// Marks this template as a main master; title masters use their own type value.
		type = 2;

		schemeColors = new PptSchemeColors(
				mainMaster.AllChildrenWithType(ColorSchemeAtom.class));
		// The scheme colors and text styles go into the context before the slide objects are
		// parsed, so that parsing can resolve scheme color indices and master styles.
		context.setSchemeColors(schemeColors);

		mainStyles = new PptMainTextStyles(mainMaster, context);
		context.setMainTextStyles(mainStyles);

		// The null argument means a main master has no parent template to inherit from.
		parseSlideObjects(mainMaster, null, context);
	}

	public PptSchemeColors getSchemeColors() {
		return schemeColors;
	}

	public PptMainTextStyles getMainStyles() {
		return mainStyles;
	}
}
