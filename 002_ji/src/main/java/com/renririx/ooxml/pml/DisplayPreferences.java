package com.renririx.ooxml.pml;

/**
 * How a presentation is shown: as a slide show or not, and whether hidden slides get pages.
 * By default hidden slides are shown.
 */
public class DisplayPreferences
{
    /**
     * By default the presentation is not a slide show.
     */
    private boolean slideShow = false;
    /**
     * Defaults to true, so a caller that never sets it gets pages for hidden slides.
     */
    private boolean displayHiddenSlides = true;

    public boolean isSlideShow()
    {
        return slideShow;
    }

    public void setSlideShow(boolean slideShow)
    {
        this.slideShow = slideShow;
    }

    public boolean isDisplayHiddenSlides()
    {
        return displayHiddenSlides;
    }

    public void setDisplayHiddenSlides(boolean displayHiddenSlides)
    {
        this.displayHiddenSlides = displayHiddenSlides;
    }
}
