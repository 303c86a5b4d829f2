package ji.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Interface used to store various user preferences and configuration items.
 */
public interface jiPrefs
{
    /** The adjustment step value for the background, i.e. the original image. @see #getValue(String, String) */
    String BACKGROUND_ADJUSTMENT_STEP = "backgroundAdjustmentStep";
    /** Adjustment step for the foreground annotation. @see #getValue(String, String) */
    String FOREGROUND_ADJUSTMENT_STEP = "foregroundAdjustmentStep";
    /** The rotation angle of the background, i.e. the original image. @see #getValue(String, String) */
    String BACKGROUND_ROTATION_ANGLE = "backgroundRotationAngle";
    /** The rotation angle of the foreground, i.e. the annotation. @see #getValue(String, String) */
    String FOREGROUND_ROTATION_ANGLE = "foregroundRotationAngle";
    /** The rotation origin of the background, i.e. the original image. @see #getValue(String, String) */
    String BACKGROUND_ROTATION_ORIGIN = "backgroundRotationOrigin";
    /** The rotation origin of the foreground, i.e. the annotation. @see #getValue(String, String) */
    String FOREGROUND_ROTATION_ORIGIN = "foregroundRotationOrigin";
    /** Whether the background, i.e. the original image, uses its centre as the rotation origin @see #getValue(String, String) */
    String BACKGROUND_ROTATION_ORIGIN_CENTRE = "backgroundRotationOriginCentre";
    /** Whether the foreground, i.e. the annotation, uses the centre as the rotation origin @see #getValue(String, String) */
    String FOREGROUND_ROTATION_ORIGIN_CENTRE = "foregroundRotationOriginCentre";
    /** The rotation unit of the background, i.e. the original image. @see #getValue(String, String) */
    String BACKGROUND_ROTATION_UNITS = "backgroundRotationUnits";
    /** The rotation unit of the foreground, i.e. the annotation. @see #getValue(String, String) */
    String FOREGROUND_ROTATION_UNITS = "foregroundRotationUnits";
    /** The adjustment unit used for the background, i.e. the original image. @see #getValue(String, String) */
    String BACKGROUND_ADJUSTMENT_UNITS = "backgroundAdjustmentUnits";
    /** The adjustment unit used for the foreground, i.e. the annotation. @see #getValue(String, String) */
    String FOREGROUND_ADJUSTMENT_UNITS = "foregroundAdjustmentUnits";

    /**
     * Whether adjustments apply to the background by default.
     * @see #getValue(String, String)
     * */
    String ADJUSTMENT_DEFAULT_BACKGROUND = "adjustmentDefaultBackground";
    /** A value set if stickynotes need to print or not @see #getValue(String, String) */
    String PRINT_STICKY_NOTES = "printStickyNotes";
    /** Printing setting for the text of sticky notes @see #getValue(String, String) */
    String PRINT_STICKY_NOTES_TEXT = "printStickyNotesText";

    /** Reload the values */
    void reload();
    /** Release used resources */
    void releaseResources();
    /** Release used resources for messages (i18n) */
    void releaseMessageResources();
    /**
     * Sets a value for the given key.
     *
     * @param key   the key to associate with the value
     * @param value the value to set
     */
    void setValue(String key, String value);

    /**
     * Gets the value associated with the given key. If no value can be found for the given key, the default value will be returned.
     *
     * @param key          the key to find the value for
     * @param defaultValue the value to return if no value was found
     * @return the value associated with the given key if it exists, the default value otherwise
     */
    String getValue(String key, String defaultValue);

    /**
     * Stores an int under the given key, alongside the string values set with setValue(String,
     * String).
     */
    void setValue(String key, int value);

    /**
     * Returns the int stored for the key, or defaultValue if there is none.
     */
    int getValueInt(String key, int defaultValue);

    /**
     * Returns the double stored for the key, or defaultValue if there is none.
     */
    double getValueDouble(String key, double defaultValue);

    void setValueDouble(String key, double value);

    /**
     * Stores a boolean value; setValueBooleanToStr is the variant that stores it as a string.
     */
    void setValueBoolean(String key, boolean val);

    boolean getValueBoolean(String key, boolean defaultValue);

    /**
     * Stores the boolean as a string; read it back with getValueBooleanFromStr, not
     * getValueBoolean.
     */
    void setValueBooleanToStr(String key, boolean val);

    /**
     * Reads a boolean written by setValueBooleanToStr, or returns defaultValue if the key is
     * absent.
     */
    boolean getValueBooleanFromStr(String key, boolean defaultValue);

    /**
     * Bounds used when a new window is opened.
     */
    void setNewWindowBounds(Rectangle rect);

    Rectangle getNewWindowBounds();

    /**
     * Bounds of the magnifier window.
     */
    void setMagWindowBounds(Rectangle rect);

    Rectangle getMagWindowBounds();

    void setAppBounds(Rectangle rect);

    Rectangle getAppBounds();

    void setMagFactor(int val);

    /**
     * Like the other getters taking an argument, the argument is the default returned when nothing
     * is stored.
     */
    int getMagFactor(int val);

    void setMagInternalWidth(int val);

    int getMagInternalWidth(int val);

    void setMagInternalHeight(int val);

    int getMagInternalHeight(int val);

    void setMagPoint(Point pnt);

    /**
     * Returns the stored magnifier position, or pnt if none is stored.
     */
    Point getMagPoint(Point pnt);

    void setThumbsDisplay(int val);

    int getThumbsDisplay(int val);

    void setEnhanceState(int val);

    int getEnhanceState(int val);

    void setEnhance(boolean val);

    boolean getEnhance(boolean val);

    void setSearchOptionCaseSensitive(boolean val);

    boolean getSearchOptionCaseSensitive(boolean val);

    void setSearchOptionWholeWord(boolean val);

    boolean getSearchOptionWholeWord(boolean val);

    void setSearchOptionMultiple(boolean val);

    boolean getSearchOptionMultiple(boolean val);

    void setPDFPixelDepth(int val);

    int getPDFPixelDepth(int val);

    void setAutoLimitPDFMemory(boolean val);

    /**
     * Whether memory used for PDF viewing is capped; the cap itself is held by the
     * AutoLimitPDFMemoryValue pair.
     */
    boolean getAutoLimitPDFMemory(boolean defaultVal);

    void setAutoLimitPDFMemoryValue(int val);

    int getAutoLimitPDFMemoryValue(int defaultVal);

    void setPDFResolution(int val);

    int getPDFResolution(int val);

    void setAutoLimitOfficeMemory(boolean val);

    boolean getAutoLimitOfficeMemory(boolean defaultVal);

    void setOfficeViewingAutoLimitMemoryValue(int val);

    /**
     * Takes no default, unlike the PDF and office getters next to it, so the implementation
     * supplies the fallback.
     */
    int getOfficeViewingAutoLimitMemoryValue();

    void setOfficeResolution(int val);

    int getOfficeResolution(int val);

    /**
     * Flags that track whether universal viewing parts have been loaded, rather than user choices.
     */
    void setUniversalViewingFileIDLoaded(boolean val);

    boolean isUniversalViewingFileIDLoaded();

    void setUniversalViewingLoaded(boolean val);

    boolean isUniversalViewingLoaded();

    void setUniversalViewingAutoLimitMemory(boolean autoLimitMemory);

    boolean getUniversalViewingAutoLimitMemory();

    void setUniversalViewingAutoLimitMemoryValue(int val);

    int getUniversalViewingAutoLimitMemoryValue();

    void setUniversalViewingResolution(int val);

    int getUniversalViewingResolution();

    void setShowGridlines(boolean val);

    boolean getShowGridlines();

    void setSheetViewMode(boolean val);

    /**
     * The getter and setter order is swapped here compared with the neighbouring pairs; each
     * getter still reads what its own setter stores.
     */
    boolean getForceRecalc();

    void setForceRecalc(boolean val);

    boolean getSheetViewMode();

    void setShowHiddenCells(boolean val);

    boolean getShowHiddenCells();

    void setThumbsSize(Dimension val);

    /**
     * Returns the stored thumbnail size, or val if none is stored.
     */
    Dimension getThumbsSize(Dimension val);

    void setSplitWidths(Dimension val);

    /**
     * Returns the stored split widths packed into a Dimension, or val if none are stored.
     */
    Dimension getSplitWidths(Dimension val);

    void setImageBackColor(Color val);

    /**
     * Returns the stored image background colour, or val if none is stored.
     */
    Color getImageBackColor(Color val);

    void setImageForeColor(Color val);

    Color getImageForeColor(Color val);

    void setContrast(int val);

    int getContrast(int val);

    void setBrightness(int val);

    int getBrightness(int val);

    void setLuminance(int val);

    int getLuminance(int val);

    void setPrintMono(boolean val);

    boolean getPrintMono(boolean val);

    void setPrintMonoVerified(boolean val);

    boolean getPrintMonoVerified(boolean val);

    void setPrintOriginalSize(boolean val);

    boolean getPrintOriginalSize(boolean val);

    void setToolPanel1Fold(boolean val);

    /**
     * The three tool panel fold states are stored separately under numbered names.
     */
    boolean getToolPanel1Fold(boolean val);

    void setToolPanel2Fold(boolean val);

    boolean getToolPanel2Fold(boolean val);

    void setToolPanel3Fold(boolean val);

    boolean getToolPanel3Fold(boolean val);

    void setEmptyClipOnClose(boolean val);

    boolean getEmptyClipOnClose(boolean val);

    void setExtendedCache(boolean val);

    boolean getExtendedCache(boolean val);

    void setMagnifierPersistent(boolean val);

    boolean getMagnifierPersistent(boolean val);

    void setShowSecGroups(boolean val);

    boolean getShowSecGroups(boolean val);

    void setShowSecUsers(boolean val);

    boolean getShowSecUsers(boolean val);

    /**
     * Stores both whether the magnifier is on and whether it is external, in one call;
     * getMagnifier and getMagnifierExternal read them back separately.
     */
    void setMagnifier(boolean val, boolean external);

    boolean getMagnifier(boolean val);

    boolean getMagnifierExternal(boolean val);

    /**
     * Returns the point stored for the key, or val if none is stored.
     */
    Point getValuePoint(String key, Point val);

    void setValuePoint(String key, Point val);

    /**
     * Takes no default, so the implementation decides what is returned when no path has been
     * stored.
     */
    String getFileDialogDefaultPath();

    void setFileDialogDefaultPath(String val);

    /**
     * The Link settings each store one boolean; the argument of each getter is the default.
     */
    boolean getLinkPage(boolean val);

    void setLinkPage(boolean val);

    boolean getLinkViewMode(boolean val);

    void setLinkViewMode(boolean val);

    boolean getLinkThumbs(boolean val);

    void setLinkThumbs(boolean val);

    boolean getShowAllFonts(boolean val);

    void setShowAllFonts(boolean val);

    boolean getLinkZoom(boolean val);

    void setLinkZoom(boolean val);

    boolean getLinkScroll(boolean val);

    void setLinkScroll(boolean val);

    boolean getLinkMagnifier(boolean val);

    void setLinkMagnifier(boolean val);

    boolean getLinkInvert(boolean val);

    void setLinkInvert(boolean val);

    boolean getLinkFlip(boolean val);

    void setLinkFlip(boolean val);

    boolean getLinkRotate(boolean val);

    void setLinkRotate(boolean val);

    boolean getLinkShowAnnotations(boolean val);

    void setLinkShowAnnotations(boolean val);

    boolean getLinkShowBurnOnlyAnnotations(boolean val);

    void setLinkShowBurnOnlyAnnotations(boolean val);
}
