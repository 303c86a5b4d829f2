package ji.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The named preferences, each kept under its own key through the value accessors of a
 * subclass: booleans as 1 or 0, points and sizes as "x,y", colours as ARGB numbers and window
 * bounds through the subclass's bounds store. While disabled, getters report their defaults.
 */
public abstract class jiAbstractPrefs implements jiPrefs
{
    private boolean enabled = true;

    protected boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    protected abstract Rectangle getBounds(String key);

    protected abstract void setBounds(String key, Rectangle bounds);

    protected abstract void removeElement(String key);

    /**
     * A key counts as set when it holds text or an int other than Integer.MIN_VALUE. A stored
     * Integer.MIN_VALUE with no text form therefore reads as unset.
     */
    private boolean isSetValue(String key)
    {
        return getValue(key, null) != null || getValueInt(key, Integer.MIN_VALUE) != Integer.MIN_VALUE;
    }

    /** The first count comma-separated whole numbers of the text, or null. */
    private static int[] parseInts(String text, int count)
    {
        // Returns null for missing text, too few parts or any part that is not a whole number, so
        // callers fall back to their default.
        if (text == null)
        {
            return null;
        }
        // split drops trailing empty parts. "5," gives one part and so null for a count of 2,
        // while "1,2,3" gives {1, 2}.
        String[] parts = text.split(",");
        if (parts.length < count)
        {
            return null;
        }
        int[] values = new int[count];
        try
        {
            for (int i = 0; i < count; i++)
            {
                // Spaces around each number are allowed: "120, 90" gives {120, 90}.
                values[i] = Integer.parseInt(parts[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return values;
    }

    @Override
    public void setValueBoolean(String key, boolean val)
    {
        // Stored as an int; any non-zero value reads back as true.
        setValue(key, val ? 1 : 0);
    }

    @Override
    public boolean getValueBoolean(String key, boolean defaultValue)
    {
        // The default is passed as 1 or 0, so a missing key gives back the caller's default.
        return getValueInt(key, defaultValue ? 1 : 0) != 0;
    }

    @Override
    public void setValueBooleanToStr(String key, boolean val)
    {
        // Kept as text, a different form from setValueBoolean. Read such keys with
        // getValueBooleanFromStr.
        setValue(key, val ? "true" : "false");
    }

    @Override
    public boolean getValueBooleanFromStr(String key, boolean defaultValue)
    {
        String v = getValue(key, null);
        // Only "true", in any case and with spaces trimmed, reads as true. Any other text is
        // false, and only a missing key gives the default.
        return v == null ? defaultValue : "true".equalsIgnoreCase(v.trim());
    }

    @Override
    public void setNewWindowBounds(Rectangle rect)
    {
        if (rect == null)
        {
            // null removes the stored bounds rather than saving an empty rectangle. Key strings
            // like this one are how stored values are found, so renaming one loses everything
            // saved under it.
            removeElement("newWindowBounds");
        }
        else
        {
            setBounds("newWindowBounds", rect);
        }
    }

    @Override
    public Rectangle getNewWindowBounds()
    {
        return getBounds("newWindowBounds");
    }

    @Override
    public void setMagWindowBounds(Rectangle rect)
    {
        if (rect == null)
        {
            removeElement("magWindowBounds");
        }
        else
        {
            setBounds("magWindowBounds", rect);
        }
    }

    @Override
    public Rectangle getMagWindowBounds()
    {
        return getBounds("magWindowBounds");
    }

    @Override
    public void setAppBounds(Rectangle rect)
    {
        if (rect == null)
        {
            removeElement("appBounds");
        }
        else
        {
            setBounds("appBounds", rect);
        }
    }

    @Override
    public Rectangle getAppBounds()
    {
        return getBounds("appBounds");
    }

    @Override
    public void setMagFactor(int val)
    {
        setValue("magFactor", val);
    }

    @Override
    public int getMagFactor(int val)
    {
        return getValueInt("magFactor", val);
    }

    @Override
    public void setMagInternalWidth(int val)
    {
        setValue("magInternalWidth", val);
    }

    @Override
    public int getMagInternalWidth(int val)
    {
        return getValueInt("magInternalWidth", val);
    }

    @Override
    public void setMagInternalHeight(int val)
    {
        setValue("magInternalHeight", val);
    }

    @Override
    public int getMagInternalHeight(int val)
    {
        return getValueInt("magInternalHeight", val);
    }

    @Override
    public void setMagPoint(Point pnt)
    {
        setValuePoint("magPoint", pnt);
    }

    @Override
    public Point getMagPoint(Point pnt)
    {
        return getValuePoint("magPoint", pnt);
    }

    @Override
    public void setThumbsDisplay(int val)
    {
        setValue("thumbsDisplay", val);
    }

    @Override
    public int getThumbsDisplay(int val)
    {
        return getValueInt("thumbsDisplay", val);
    }

    @Override
    public void setEnhanceState(int val)
    {
        setValue("enhanceState", val);
    }

    @Override
    public int getEnhanceState(int val)
    {
        return getValueInt("enhanceState", val);
    }

    @Override
    public void setEnhance(boolean val)
    {
        setValueBoolean("enhance", val);
    }

    @Override
    public boolean getEnhance(boolean val)
    {
        return getValueBoolean("enhance", val);
    }

    @Override
    public void setSearchOptionCaseSensitive(boolean val)
    {
        setValueBoolean("searchOptionCaseSensitive", val);
    }

    @Override
    public boolean getSearchOptionCaseSensitive(boolean val)
    {
        return getValueBoolean("searchOptionCaseSensitive", val);
    }

    @Override
    public void setSearchOptionWholeWord(boolean val)
    {
        setValueBoolean("searchOptionWholeWord", val);
    }

    @Override
    public boolean getSearchOptionWholeWord(boolean val)
    {
        return getValueBoolean("searchOptionWholeWord", val);
    }

    @Override
    public void setSearchOptionMultiple(boolean val)
    {
        setValueBoolean("searchOptionMultiple", val);
    }

    @Override
    public boolean getSearchOptionMultiple(boolean val)
    {
        return getValueBoolean("searchOptionMultiple", val);
    }

    @Override
    public void setPDFPixelDepth(int val)
    {
        // The key starts with a lower-case p and must stay spelled so to read values already
        // stored.
        setValue("pDFPixelDepth", val);
    }

    @Override
    public int getPDFPixelDepth(int val)
    {
        return getValueInt("pDFPixelDepth", val);
    }

    @Override
    public void setAutoLimitPDFMemory(boolean val)
    {
        setValueBoolean("autoLimitPDFMemory", val);
    }

    @Override
    public boolean getAutoLimitPDFMemory(boolean defaultVal)
    {
        return getValueBoolean("autoLimitPDFMemory", defaultVal);
    }

    @Override
    public void setAutoLimitPDFMemoryValue(int val)
    {
        setValue("autoLimitPDFMemoryValue", val);
    }

    @Override
    public int getAutoLimitPDFMemoryValue(int defaultVal)
    {
        return getValueInt("autoLimitPDFMemoryValue", defaultVal);
    }

    @Override
    public void setPDFResolution(int val)
    {
        setValue("pDFResolution", val);
    }

    @Override
    public int getPDFResolution(int val)
    {
        return getValueInt("pDFResolution", val);
    }

    @Override
    public void setAutoLimitOfficeMemory(boolean val)
    {
        setValueBoolean("autoLimitOfficeMemory", val);
    }

    @Override
    public boolean getAutoLimitOfficeMemory(boolean defaultVal)
    {
        return getValueBoolean("autoLimitOfficeMemory", defaultVal);
    }

    @Override
    public void setOfficeViewingAutoLimitMemoryValue(int val)
    {
        setValue("officeViewingAutoLimitMemoryValue", val);
    }

    @Override
    public int getOfficeViewingAutoLimitMemoryValue()
    {
        // No default comes from the caller; a missing key gives 0.
        return getValueInt("officeViewingAutoLimitMemoryValue", 0);
    }

    @Override
    public void setOfficeResolution(int val)
    {
        setValue("officeResolution", val);
    }

    @Override
    public int getOfficeResolution(int val)
    {
        return getValueInt("officeResolution", val);
    }

    @Override
    public void setUniversalViewingFileIDLoaded(boolean val)
    {
        setValueBoolean("universalViewingFileIDLoaded", val);
    }

    @Override
    public boolean isUniversalViewingFileIDLoaded()
    {
        // A missing key gives false.
        return getValueBoolean("universalViewingFileIDLoaded", false);
    }

    @Override
    public void setUniversalViewingLoaded(boolean val)
    {
        setValueBoolean("universalViewingLoaded", val);
    }

    @Override
    public boolean isUniversalViewingLoaded()
    {
        return getValueBoolean("universalViewingLoaded", false);
    }

    @Override
    public void setUniversalViewingAutoLimitMemory(boolean autoLimitMemory)
    {
        setValueBoolean("universalViewingAutoLimitMemory", autoLimitMemory);
    }

    @Override
    public boolean getUniversalViewingAutoLimitMemory()
    {
        return getValueBoolean("universalViewingAutoLimitMemory", false);
    }

    @Override
    public void setUniversalViewingAutoLimitMemoryValue(int val)
    {
        setValue("universalViewingAutoLimitMemoryValue", val);
    }

    @Override
    public int getUniversalViewingAutoLimitMemoryValue()
    {
        return getValueInt("universalViewingAutoLimitMemoryValue", 0);
    }

    @Override
    public void setUniversalViewingResolution(int val)
    {
        setValue("universalViewingResolution", val);
    }

    @Override
    public int getUniversalViewingResolution()
    {
        return getValueInt("universalViewingResolution", 0);
    }

    @Override
    public void setShowGridlines(boolean val)
    {
        setValueBoolean("showGridlines", val);
    }

    @Override
    public boolean getShowGridlines()
    {
        return getValueBoolean("showGridlines", false);
    }

    @Override
    public void setSheetViewMode(boolean val)
    {
        setValueBoolean("sheetViewMode", val);
    }

    @Override
    public boolean getForceRecalc()
    {
        return getValueBoolean("forceRecalc", false);
    }

    @Override
    public void setForceRecalc(boolean val)
    {
        setValueBoolean("forceRecalc", val);
    }

    @Override
    public boolean getSheetViewMode()
    {
        return getValueBoolean("sheetViewMode", false);
    }

    @Override
    public void setShowHiddenCells(boolean val)
    {
        setValueBoolean("showHiddenCells", val);
    }

    @Override
    public boolean getShowHiddenCells()
    {
        return getValueBoolean("showHiddenCells", false);
    }

    @Override
    public void setThumbsSize(Dimension val)
    {
        if (val == null)
        {
            removeElement("thumbsSize");
        }
        else
        {
            // Stored as "width,height" and read back through parseInts.
            setValue("thumbsSize", val.width + "," + val.height);
        }
    }

    @Override
    public Dimension getThumbsSize(Dimension val)
    {
        // Missing or malformed text returns the caller's value rather than throwing.
        int[] wh = parseInts(getValue("thumbsSize", null), 2);
        return wh == null ? val : new Dimension(wh[0], wh[1]);
    }

    @Override
    public void setSplitWidths(Dimension val)
    {
        if (val == null)
        {
            removeElement("splitWidths");
        }
        else
        {
            setValue("splitWidths", val.width + "," + val.height);
        }
    }

    @Override
    public Dimension getSplitWidths(Dimension val)
    {
        int[] wh = parseInts(getValue("splitWidths", null), 2);
        return wh == null ? val : new Dimension(wh[0], wh[1]);
    }

    @Override
    public void setImageBackColor(Color val)
    {
        if (val == null)
        {
            removeElement("imageBackColor");
        }
        else
        {
            // getRGB keeps alpha: opaque red is stored as 0xFFFF0000, which is -65536.
            setValue("imageBackColor", val.getRGB());
        }
    }

    @Override
    public Color getImageBackColor(Color val)
    {
        // isSetValue is needed because every int is a valid colour, so no default of getValueInt
        // can mark a missing key. Color(int, true) restores the alpha.
        return isSetValue("imageBackColor") ? new Color(getValueInt("imageBackColor", 0), true) : val;
    }

    @Override
    public void setImageForeColor(Color val)
    {
        if (val == null)
        {
            removeElement("imageForeColor");
        }
        else
        {
            setValue("imageForeColor", val.getRGB());
        }
    }

    @Override
    public Color getImageForeColor(Color val)
    {
        return isSetValue("imageForeColor") ? new Color(getValueInt("imageForeColor", 0), true) : val;
    }

    @Override
    public void setContrast(int val)
    {
        setValue("contrast", val);
    }

    @Override
    public int getContrast(int val)
    {
        return getValueInt("contrast", val);
    }

    @Override
    public void setBrightness(int val)
    {
        setValue("brightness", val);
    }

    @Override
    public int getBrightness(int val)
    {
        return getValueInt("brightness", val);
    }

    @Override
    public void setLuminance(int val)
    {
        setValue("luminance", val);
    }

    @Override
    public int getLuminance(int val)
    {
        return getValueInt("luminance", val);
    }

    @Override
    public void setPrintMono(boolean val)
    {
        setValueBoolean("printMono", val);
    }

    @Override
    public boolean getPrintMono(boolean val)
    {
        return getValueBoolean("printMono", val);
    }

    @Override
    public void setPrintMonoVerified(boolean val)
    {
        setValueBoolean("printMonoVerified", val);
    }

    @Override
    public boolean getPrintMonoVerified(boolean val)
    {
        return getValueBoolean("printMonoVerified", val);
    }

    @Override
    public void setPrintOriginalSize(boolean val)
    {
        setValueBoolean("printOriginalSize", val);
    }

    @Override
    public boolean getPrintOriginalSize(boolean val)
    {
        return getValueBoolean("printOriginalSize", val);
    }

    @Override
    public void setToolPanel1Fold(boolean val)
    {
        setValueBoolean("toolPanel1Fold", val);
    }

    @Override
    public boolean getToolPanel1Fold(boolean val)
    {
        return getValueBoolean("toolPanel1Fold", val);
    }

    @Override
    public void setToolPanel2Fold(boolean val)
    {
        setValueBoolean("toolPanel2Fold", val);
    }

    @Override
    public boolean getToolPanel2Fold(boolean val)
    {
        return getValueBoolean("toolPanel2Fold", val);
    }

    @Override
    public void setToolPanel3Fold(boolean val)
    {
        setValueBoolean("toolPanel3Fold", val);
    }

    @Override
    public boolean getToolPanel3Fold(boolean val)
    {
        return getValueBoolean("toolPanel3Fold", val);
    }

    @Override
    public void setEmptyClipOnClose(boolean val)
    {
        setValueBoolean("emptyClipOnClose", val);
    }

    @Override
    public boolean getEmptyClipOnClose(boolean val)
    {
        return getValueBoolean("emptyClipOnClose", val);
    }

    @Override
    public void setExtendedCache(boolean val)
    {
        setValueBoolean("extendedCache", val);
    }

    @Override
    public boolean getExtendedCache(boolean val)
    {
        return getValueBoolean("extendedCache", val);
    }

    @Override
    public void setMagnifierPersistent(boolean val)
    {
        setValueBoolean("magnifierPersistent", val);
    }

    @Override
    public boolean getMagnifierPersistent(boolean val)
    {
        return getValueBoolean("magnifierPersistent", val);
    }

    @Override
    public void setShowSecGroups(boolean val)
    {
        setValueBoolean("showSecGroups", val);
    }

    @Override
    public boolean getShowSecGroups(boolean val)
    {
        return getValueBoolean("showSecGroups", val);
    }

    @Override
    public void setShowSecUsers(boolean val)
    {
        setValueBoolean("showSecUsers", val);
    }

    @Override
    public boolean getShowSecUsers(boolean val)
    {
        return getValueBoolean("showSecUsers", val);
    }

    @Override
    public void setMagnifier(boolean val, boolean external)
    {
        // Two keys are written here, and each is read back on its own.
        setValueBoolean("magnifier", val);
        setValueBoolean("magnifierExternal", external);
    }

    @Override
    public boolean getMagnifier(boolean val)
    {
        return getValueBoolean("magnifier", val);
    }

    @Override
    public boolean getMagnifierExternal(boolean val)
    {
        return getValueBoolean("magnifierExternal", val);
    }

    @Override
    public Point getValuePoint(String key, Point val)
    {
        String v = getValue(key, null);
        // Text that is missing or not two whole numbers gives back val.
        int[] xy = parseInts(v, 2);
        return xy == null ? val : new Point(xy[0], xy[1]);
    }

    @Override
    public void setValuePoint(String key, Point val)
    {
        if (val == null)
        {
            removeElement(key);
        }
        else
        {
            // The same "x,y" form as the sizes.
            setValue(key, val.x + "," + val.y);
        }
    }

    @Override
    public String getFileDialogDefaultPath()
    {
        // null when no path has been stored.
        return getValue("fileDialogDefaultPath", null);
    }

    @Override
    public void setFileDialogDefaultPath(String val)
    {
        setValue("fileDialogDefaultPath", val);
    }

    @Override
    public boolean getLinkPage(boolean val)
    {
        return getValueBoolean("linkPage", val);
    }

    @Override
    public void setLinkPage(boolean val)
    {
        setValueBoolean("linkPage", val);
    }

    @Override
    public boolean getLinkViewMode(boolean val)
    {
        return getValueBoolean("linkViewMode", val);
    }

    @Override
    public void setLinkViewMode(boolean val)
    {
        setValueBoolean("linkViewMode", val);
    }

    @Override
    public boolean getLinkThumbs(boolean val)
    {
        return getValueBoolean("linkThumbs", val);
    }

    @Override
    public void setLinkThumbs(boolean val)
    {
        setValueBoolean("linkThumbs", val);
    }

    @Override
    public boolean getShowAllFonts(boolean val)
    {
        return getValueBoolean("showAllFonts", val);
    }

    @Override
    public void setShowAllFonts(boolean val)
    {
        setValueBoolean("showAllFonts", val);
    }

    @Override
    public boolean getLinkZoom(boolean val)
    {
        return getValueBoolean("linkZoom", val);
    }

    @Override
    public void setLinkZoom(boolean val)
    {
        setValueBoolean("linkZoom", val);
    }

    @Override
    public boolean getLinkScroll(boolean val)
    {
        return getValueBoolean("linkScroll", val);
    }

    @Override
    public void setLinkScroll(boolean val)
    {
        setValueBoolean("linkScroll", val);
    }

    @Override
    public boolean getLinkMagnifier(boolean val)
    {
        return getValueBoolean("linkMagnifier", val);
    }

    @Override
    public void setLinkMagnifier(boolean val)
    {
        setValueBoolean("linkMagnifier", val);
    }

    @Override
    public boolean getLinkInvert(boolean val)
    {
        return getValueBoolean("linkInvert", val);
    }

    @Override
    public void setLinkInvert(boolean val)
    {
        setValueBoolean("linkInvert", val);
    }

    @Override
    public boolean getLinkFlip(boolean val)
    {
        return getValueBoolean("linkFlip", val);
    }

    @Override
    public void setLinkFlip(boolean val)
    {
        setValueBoolean("linkFlip", val);
    }

    @Override
    public boolean getLinkRotate(boolean val)
    {
        return getValueBoolean("linkRotate", val);
    }

    @Override
    public void setLinkRotate(boolean val)
    {
        setValueBoolean("linkRotate", val);
    }

    @Override
    public boolean getLinkShowAnnotations(boolean val)
    {
        return getValueBoolean("linkShowAnnotations", val);
    }

    @Override
    public void setLinkShowAnnotations(boolean val)
    {
        setValueBoolean("linkShowAnnotations", val);
    }

    @Override
    public boolean getLinkShowBurnOnlyAnnotations(boolean val)
    {
        return getValueBoolean("linkShowBurnOnlyAnnotations", val);
    }

    @Override
    public void setLinkShowBurnOnlyAnnotations(boolean val)
    {
        setValueBoolean("linkShowBurnOnlyAnnotations", val);
    }
}
