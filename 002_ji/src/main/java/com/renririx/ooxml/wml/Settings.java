package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.io.IOException;
import java.io.InputStream;

/**
 * Document-wide settings of a Word document (word/settings.xml): the footnote and endnote
 * properties and whether odd and even pages have different headers and footers.
 */
public class Settings
{
    /**
     * The part is always read from this fixed path in the package; a package without it keeps the
     * defaults.
     */
    private static final String PATH = "word/settings.xml";
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private FootnoteProperties footnoteProp = new FootnoteProperties();
    private EndnoteProperties endnoteProp = new EndnoteProperties();
    private boolean evenAndOddHeaders = false;

    /** Settings with unset note properties, for documents that carry no settings part. */
    public Settings()
    {
    }

    /**
     * When the part is missing, the defaults stay. When it cannot be parsed, this is logged at
     * level 1 if a context is given, and the defaults stay as well.
     */
    public Settings(PackageReader pr, RenderingContext context)
    {
        InputStream is = pr.getInputStream(PATH);
        if (is == null)
            return;
        try
        {
            XmlElement root = XmlElement.getRootElement(is);
            if (root == null)
            {
                if (context != null)
                    context.getLogger().log(1, "Settings: " + PATH + " cannot be parsed");
                return;
            }
            // Each setting is optional; an absent element leaves its default in place.
            XmlElement e = root.getChild(W, "footnotePr");
            if (e != null)
                footnoteProp.parse(e);
            e = root.getChild(W, "endnotePr");
            if (e != null)
                endnoteProp.parse(e);
            e = root.getChild(W, "evenAndOddHeaders");
            if (e != null)
                evenAndOddHeaders = e.getBooleanAttribute(W, "val", true);
        }
        finally
        {
            // The stream is closed however parsing ends. A failed close is ignored, since all
            // reading is done by then.
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                // nothing more to read
            }
        }
    }

    public FootnoteProperties getFootnoteProp()
    {
        return footnoteProp;
    }

    public void setFootnoteProp(FootnoteProperties footnoteProp)
    {
        this.footnoteProp = footnoteProp;
    }

    public EndnoteProperties getEndnoteProp()
    {
        return endnoteProp;
    }

    public void setEndnoteProp(EndnoteProperties endnoteProp)
    {
        this.endnoteProp = endnoteProp;
    }

    /** True when odd and even pages have different headers and footers. */
    public boolean GetOddEvenFlag()
    {
        return evenAndOddHeaders;
    }

    public void setOddEvenFlag(boolean flag)
    {
        evenAndOddHeaders = flag;
    }
}
