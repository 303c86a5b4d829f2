package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.Slide;

/**
 * PPT title master holds common settings for all pptSlides
 * */
public class PptTitleMaster extends PptSlideTemplate {
    /**
     * constructor
     * @param slide
     * @param ppc
     */
    public PptTitleMaster(Slide slide, PptContext ppc) {
        // Marks this template as a title master.
        type = 3;

        /* find rmt */
        PptSlideTemplate rmt = null;
        PptSlideParentInfo master = new PptSlideParentInfo(slide, ppc);
        // Objects on a title master are parsed against the main master named in the slide's parent
        // info.
        rmt = ppc.getMasterManager().getMainMaster(master.getMainMasterId(), ppc);

        /* object parsing */
        parseSlideObjects(slide, rmt, ppc);
    }
}
