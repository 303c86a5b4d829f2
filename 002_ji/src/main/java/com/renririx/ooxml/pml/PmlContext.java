package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.StyleManager;
import com.renririx.ooxml.dml.TableStyleManager;
import com.renririx.opc.PackageReader;

/**
 * The parse state of a presentation (type 1): its theme, master, layout and table style managers,
 * the default text styles, the slide size, the slide being parsed and the count of OLE objects
 * met on it.
 */
public class PmlContext extends Context
{
    private SlideMasterManager masterManager;
    private SlideLayoutManager layoutManager;
    private TableStyleManager tableStyleManager;
    private StyleManager defaultTextStyles;
    private SlideTemplate currentSlide;
    /**
     * Starts at 0 and changes only through setOleIndex, so the caller restarts the count for each
     * slide.
     */
    private int oleIndex = 0;
    /**
     * The slide size stays 0 until set.
     */
    private float slideWidth;
    private float slideHeight;

    public PmlContext(PackageReader pr, ThemeManager themeManager, SlideMasterManager masterManager, SlideLayoutManager layoutManager,
            TableStyleManager tableStyleManager, RenderingContext renderingContext)
    {
        // packageReader, themeManager and type are Context fields, filled after the superclass is
        // built.
        super(renderingContext);
        this.packageReader = pr;
        this.themeManager = themeManager;
        this.masterManager = masterManager;
        this.layoutManager = layoutManager;
        this.tableStyleManager = tableStyleManager;
        // TYPE_PML lets code working with any Context tell a presentation apart.
        this.type = TYPE_PML;
    }

    public SlideMasterManager getMasterManager()
    {
        return masterManager;
    }

    public SlideLayoutManager getLayoutManager()
    {
        return layoutManager;
    }

    public TableStyleManager getTableStyleManager()
    {
        return tableStyleManager;
    }

    /** The presentation's defaultTextStyle, or null before the presentation part is read. */
    public StyleManager getDefaultTextStyles()
    {
        return defaultTextStyles;
    }

    public void setDefaultTextStyles(StyleManager defaultTextStyles)
    {
        this.defaultTextStyles = defaultTextStyles;
    }

    /** The slide, layout or master whose shapes are being parsed. */
    public SlideTemplate getCurrentSlide()
    {
        return currentSlide;
    }

    public void setCurrentSlide(SlideTemplate currentSlide)
    {
        this.currentSlide = currentSlide;
    }

    public int getOleIndex()
    {
        return oleIndex;
    }

    public void setOleIndex(int oleIndex)
    {
        this.oleIndex = oleIndex;
    }

    public float getSlideWidth()
    {
        return slideWidth;
    }

    public void setSlideWidth(float slideWidth)
    {
        this.slideWidth = slideWidth;
    }

    public float getSlideHeight()
    {
        return slideHeight;
    }

    public void setSlideHeight(float slideHeight)
    {
        this.slideHeight = slideHeight;
    }
}
