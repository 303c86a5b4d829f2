/*
 * Carries the state shared while converting one PowerPoint document: the parsed document, masters,
 * fonts, default and main text styles, scheme colors, slide size, the auto-number index, and the
 * id and number of the slide being processed. Every slot starts unset and is filled through its
 * setter, so readers see only what was set before they run. Scheme colors must be in place before
 * PptColor decodes palette colors, and the slide id and number must be updated per slide before
 * PptClientTextBox reads them.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.ppt.PowerpointDocument;
import com.renririx.util.Logger;

public class PptContext extends Context {
    protected PowerpointDocument powerpointDocument;

    protected PptMasterManager masterManager;

    protected PptFontCollection fontCollection;

    protected PptTextStyle defaultTextStyle;

    protected PptSchemeColors schemeColors;

    protected PptMainTextStyles mainTextStyles;

    protected float slideWidth;

    protected float slideHeight;

    protected PptAutoNumPropManager autoNumPropManager;
    
    /**
     * Joined with a text type to look up stored auto-number properties, so it must match the slide
     * currently being read.
     */
    protected int currentSlideId;
    
    /**
     * PptClientTextBox writes this value in place of each '*' in text boxes that carry a
     * SlideNumberMCAtom.
     */
    protected int slideNumber;
    
    /**
     * Logs at level 1, or does nothing when no logger is reachable.
     */
    public void debug(String text)
    {
    	Logger logger=getLogger();
    	if(logger==null)
    		return;
    	logger.log(1, text);
    }

    public Logger getLogger() {
        // renderingContext comes from Context, and without one there is no logger.
        if (renderingContext != null)
            return renderingContext.getLogger();
        return null;
    }

    public PowerpointDocument getPowerpointDocument() {
        return powerpointDocument;
    }

    public void setPowerpointDocument(
            PowerpointDocument powerpointDocument) {
        this.powerpointDocument = powerpointDocument;
    }

    public PptMasterManager getMasterManager() {
        return masterManager;
    }

    public void setMasterManager(PptMasterManager masterManager) {
        this.masterManager = masterManager;
    }

    public PptContext(RenderingContext renderingContext) {
        super(renderingContext);
    }

    public PptSchemeColors getSchemeColors() {
        return schemeColors;
    }

    public void setSchemeColors(PptSchemeColors schemeColors) {
        this.schemeColors = schemeColors;
    }

    public PptFontCollection getFontCollection() {
        return fontCollection;
    }

    public void setFontCollection(PptFontCollection fontCollection) {
        this.fontCollection = fontCollection;
    }

    public PptTextStyle getDefaultTextStyle() {
        return defaultTextStyle;
    }

    public void setDefaultTextStyle(PptTextStyle defaultTextStyle) {
        this.defaultTextStyle = defaultTextStyle;
    }

    public PptMainTextStyles getMainTextStyles() {
        return mainTextStyles;
    }

    public void setMainTextStyles(PptMainTextStyles mainTextStyles) {
        this.mainTextStyles = mainTextStyles;
    }

    public float getSlideWidth() {
        return slideWidth;
    }

    public void setSlideWidth(float slideWidth) {
        this.slideWidth = slideWidth;
    }

    public float getSlideHeight() {
        return slideHeight;
    }

    public void setSlideHeight(float slideHeight) {
        this.slideHeight = slideHeight;
    }

    public PptAutoNumPropManager getAutoNumPropManager() {
        return autoNumPropManager;
    }

    public void setAutoNumPropManager(PptAutoNumPropManager autoNumPropManager) {
        this.autoNumPropManager = autoNumPropManager;
    }

	public int getCurrentSlideId() {
		return currentSlideId;
	}

	public void setCurrentSlideId(int currentSlideId) {
		this.currentSlideId = currentSlideId;
	}

	public int getSlideNumber()
	{
		return slideNumber;
	}
	
	public void setSlideNumber(int value)
	{
		this.slideNumber=value;
	}

}
