/*
 * Carries the options and state of one rendering run: mode codes, track-changes mode, shading
 * flags, default tab width and date patterns, plus the image decoder, object factory and font
 * finder. It also holds the footnote and endnote managers and maps that record paragraph-to-page,
 * page-to-section and section-to-page relations and numbered styled paragraphs. Most map setters
 * ignore null keys or values and create their map on first use. Two counters are static and so
 * span all contexts: the number of contexts created and the last image id handed out by
 * getUniqueImageId.
 */
package com.renririx.ooxml.common;

import com.renririx.font.api.FontFinder;
import com.renririx.ooxml.StatusManager;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.wml.EndnoteManager;
import com.renririx.ooxml.wml.FootnoteManager;
import com.renririx.ooxml.wml.FootnoteProperties;
import com.renririx.util.Logger;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.ViewONEObjectFactory;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;

public class RenderingContext {

    /**
     * Track-changes mode codes for trackChangesMode; the setter accepts any int.
     */
    public final static int TRACK_CHANGES_MODE_FINAL = 1;
    public final static int TRACK_CHANGES__MODE_FINAL_SHOWINGMARKUP = 2;
    /**
     * Document kind codes for mode, which holds -1 until setMode is called.
     */
    public final static int MODE_WML = 1;
    public final static int MODE_PML = 2;
    public final static int MODE_HTML = 3;
    /**
     * The only key addSetting recognizes, matched without regard to case.
     */
    public final static String KEY_CURRENT_DATE = "CURRENT_DATE";
    private int trackChangesMode = TRACK_CHANGES_MODE_FINAL;
    /**
     * Header shading starts off and form-field shading starts on; both are plain flags read
     * through getters.
     */
    private boolean shadeHeader = false;
    private ViewONEObjectFactory objectFactory = null;
    private MultiFormatImageDecoder decoder = null;
    /**
     * Starts true and has no setter, so isUseDiagramCache always returns true.
     */
    private boolean useDiagramCache = true;
    private FootnoteManager footnoteManager = null;
    private EndnoteManager endnoteManager = null;
    /**
     * StatusManager and Logger are created per context and only exposed through getters.
     */
    private StatusManager statusManager = new StatusManager();
    private Logger logger = new Logger();
    boolean redrawPage = false;
    private FootnoteProperties documentFootnoteProps = null;
    /**
     * keywords, paragraphPages, pageSections and sectionPages stay null until first written, so
     * their getters can return null; getparagraphPages is the exception and creates its map.
     */
    private HashMap<String, String> keywords = null;
    private HashMap<String, String> paragraphPages = null;
    /**
     * Holds whatever RunProperties were last stored through setLastRunProperties, null until then.
     */
    private RunProperties lastRunProperties = null;
    private HashMap<String, String> pageSections = null;
    private HashMap<String, String> sectionPages = null;
    /**
     * Created eagerly, unlike the other maps; its getter and setter also recreate it if it is
     * null.
     */
    private HashMap<Integer, String> numberedStyledParagraphs = new HashMap<Integer, String>();
    private boolean itextMode = false;
    /**
     * Null until setFontFinder is called; nothing in this class creates one.
     */
    private FontFinder fontFinder;
   
    /**
     * Static count of contexts created, increased by every constructor call and read by
     * getInstance.
     */
    private static int instance = 0;
    /*
     * color of document (background)
     */
    private Color docBackgroundColor = null;
    /*
     * shade form fields
     */
    private boolean shadeFormFields = true;
    /*
     * hashmap containing a unique identifier for each image key
     */
    private HashMap<String, Integer> imageIds = new HashMap<String, Integer>();
    /*
     * counter of unique identifiers
     */
    private static int imageIdsCounter = 0;
    /*
     * for synchronizing
     */
    private static Object sync = new Object();
    private int mode = -1;
    private int processMode = -1;
    private int defTabWidth = 36;
    /**
     * Date patterns exposed read-only; no setter exists, so every context uses these values.
     */
    private String defaultDateTimeFormat = "dd/MM/yyyy HH:mm:ss";
    private String defaultDateFormat = "dd/MM/yyyy";
    /**
     * Null until addSetting receives KEY_CURRENT_DATE.
     */
    private Date currentDate = null;

    /**
     * default constructor
     */
    public RenderingContext() {
        incInstance();
    }

    public Logger getLogger() {
        return logger;
    }

    public StatusManager getStatusManager() {
        return statusManager;
    }

    public MultiFormatImageDecoder getImageDecoder() {
        return decoder;
    }

    public void setImageDecoder(MultiFormatImageDecoder decoder) {
        this.decoder = decoder;
    }

    public void addKeyWord(String key, String value) {

        // The map is created even when the call is then ignored for a null key or value, so after
        // any call getKeywords returns a map.
        if (keywords == null) {
            keywords = new HashMap<String, String>();
        }
        if (key == null) {
            return;
        }
        if (value == null) {
            return;
        }

        keywords.put(key, value);

    }

    public HashMap<String, String> getKeywords() {
        return keywords;
    }

    public HashMap<String, String> getparagraphPages() {
        if (paragraphPages == null) {
            paragraphPages = new HashMap<String, String>();
        }
        return paragraphPages;
    }

    /**
     * A null map is ignored and the current one kept; otherwise the caller's map is held by
     * reference, and later setParagraphPage calls write into it.
     */
    public void setparagraphPages(HashMap<String, String> _paragraphPages) {
        if (_paragraphPages != null) {
            this.paragraphPages = _paragraphPages;
        }

    }

    public Object getParagraphPage(Object key) {

        // Returns null when nothing has been recorded yet, since this method does not create the
        // map.
        if (key == null || paragraphPages == null) {
            return null;
        }

        return paragraphPages.get(key);

    }

    /**
     * Creates the map lazily; a null key or value leaves it untouched.
     */
    public void setParagraphPage(String key, String value) {

        if (key == null) {
            return;
        }

        if (value == null) {
            return;
        }

        if (paragraphPages == null) {
            paragraphPages = new HashMap<String, String>();
        }

        paragraphPages.put(key, value);

    }

    /**
     * Null keys or values are dropped silently; a repeated key replaces the earlier value.
     */
    public void setPageSections(String key, String value) {

        if (key == null) {
            return;
        }

        if (value == null) {
            return;
        }

        if (pageSections == null) {
            pageSections = new HashMap<String, String>();
        }

        pageSections.put(key, value);

    }

    /**
     * Same rules as setPageSections, applied to the section-to-page map.
     */
    public void setSectionPages(String key, String value) {

        if (key == null) {
            return;
        }

        if (value == null) {
            return;
        }

        if (sectionPages == null) {
            sectionPages = new HashMap<String, String>();
        }

        sectionPages.put(key, value);

    }

    /**
     * @return the lastRunProperties
     */
    public RunProperties getLastRunProperties() {
        return lastRunProperties;
    }

    /**
     * @param lastRunProperties the lastRunProperties to set
     */
    public void setLastRunProperties(RunProperties lastRunProperties) {
        this.lastRunProperties = lastRunProperties;
    }

    /**
     * @return the pageSections
     */
    public HashMap<String, String> getPageSections() {
        return pageSections;
    }

    /**
     * @return the sectionPages
     */
    public HashMap<String, String> getSectionPages() {
        return sectionPages;
    }

    /**
     * @return the footnoteManager
     */
    public FootnoteManager getFootnoteManager() {
        return footnoteManager;
    }

    /**
     * @param footnoteManager the footnoteManager to set
     */
    public void setFootnoteManager(FootnoteManager footnoteManager) {
        this.footnoteManager = footnoteManager;
    }

    public EndnoteManager getEndnoteManager() {
        return endnoteManager;
    }

    public void setEndnoteManager(EndnoteManager endnoteManager) {
        this.endnoteManager = endnoteManager;
    }

    /**
     * @return the itextMode
     */
    public boolean isItextMode() {
        return itextMode;
    }

    /**
     * @param itextMode the itextMode to set
     */
    public void setItextMode(boolean itextMode) {
        this.itextMode = itextMode;
    }

    /**
     * Each context increments the same static counter.
     */
    private synchronized void incInstance() {
        instance++;
    }

    public static int getInstance() {
        return instance;
    }

    /**
     * @return the numberedStyledParagraphs
     */
    public synchronized HashMap<Integer, String> getNumberedStyledParagraphs() {
        // Both accessors of this map synchronize on this context, and the getter hands out the
        // live map.
        if (numberedStyledParagraphs == null) {
            numberedStyledParagraphs = new HashMap<Integer, String>();
        }
        return numberedStyledParagraphs;
    }

    /**
     * @param key the key of the numbered styled paragraph
     * @param hash the value stored for the key
     */
    public synchronized void setNumberedStyledParagraph(Integer key, String hash) {
        if (key == null) {
            return;
        }
        if (hash == null) {
            return;
        }
        // Null keys or values are ignored; otherwise the value replaces any earlier one for that
        // key.
        if (numberedStyledParagraphs == null) {
            numberedStyledParagraphs = new HashMap<Integer, String>();
        }

        numberedStyledParagraphs.put(key, hash);
    }

    /**
     * @param documentFootnoteProps the documentFootnoteProps to set
     */
    public void setDocumentFootnoteProps(FootnoteProperties documentFootnoteProps) {
        this.documentFootnoteProps = documentFootnoteProps;
    }

    /**
     * @return the documentFootnoteProps
     */
    public FootnoteProperties getDocumentFootnoteProps() {
        return documentFootnoteProps;
    }

    public boolean isRedrawPage() {
        return redrawPage;
    }

    public void setRedrawPage(boolean redrawPage) {
        this.redrawPage = redrawPage;
    }

    /**
     * @return the docBackgroundColor
     */
    public Color getDocBackgroundColor() {
        return docBackgroundColor;
    }

    /**
     * @param docBackgroundColor the docBackgroundColor to set
     */
    public void setDocBackgroundColor(Color docBackgroundColor) {
        this.docBackgroundColor = docBackgroundColor;
    }

    public int getTrackChangesMode() {
        return trackChangesMode;
    }

    public void setTrackChangesMode(int trackChangesMode) {
        this.trackChangesMode = trackChangesMode;
    }

    public boolean isUseDiagramCache() {
        return useDiagramCache;
    }

    /**
     * generate a unique image Id for imageKey, then the same ID to the identical imageKey
     *
     * @param imageKey
     * @return
     */
    public int getUniqueImageId(String imageKey) {
        // Ids are unique across all contexts because the counter is static and advanced under the
        // static sync lock, while the key-to-id map belongs to this context. Example: a first call
        // with "a" gives 1, and a later "b" gives 2 if no other context drew ids; "a" again
        // returns 1. A new context asked for "a" gets a fresh id.
        if (imageIds.containsKey(imageKey)) {
            return imageIds.get(imageKey);
        } else {
            int id;
            synchronized (sync) {
                imageIdsCounter++;
                id = imageIdsCounter;
            }
            imageIds.put(imageKey, new Integer(id));
            return id;
        }
    }

    /**
     * @param shadeFormFields the shadeFormFields to set
     */
    public void setShadeFormFields(boolean shadeFormFields) {
        this.shadeFormFields = shadeFormFields;
    }

    /**
     * @return the shadeFormFields
     */
    public boolean isShadeFormFields() {
        return shadeFormFields;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @param processMode the processMode to set
     */
    public void setProcessMode(int processMode) {
        this.processMode = processMode;
    }

    /**
     * @return the processMode
     */
    public int getProcessMode() {
        return processMode;
    }

    /**
     * @param shadeHeader the shadeHeader to set
     */
    public void setShadeHeader(boolean shadeHeader) {
        this.shadeHeader = shadeHeader;
    }

    /**
     * @return the shadeHeader
     */
    public boolean isShadeHeader() {
        return shadeHeader;
    }

    /**
     * @return the objectFactory
     */
    public ViewONEObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * @param objectFactory the objectFactory to set
     */
    public void setObjectFactory(ViewONEObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public int getDefTabWidth() {
        return defTabWidth;
    }

    public void setDefTabWidth(int defTabWidth) {
        this.defTabWidth = defTabWidth;
    }

    public String getDefaultDateTimeFormat() {
        return defaultDateTimeFormat;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public void addSetting(String key, Object value) {

        // Only KEY_CURRENT_DATE has an effect, and its value must be a Date or null or the cast
        // throws ClassCastException; a null key throws NullPointerException.
        if (key.equalsIgnoreCase(KEY_CURRENT_DATE)) {
            currentDate = (Date) value;
        }

    }

    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * @param finder the fontFinder to set
     */
    public void setFontFinder(FontFinder finder) {
        fontFinder = finder;
    }
    /**
     * @return the fontFinder
     */
    public FontFinder getFontFinder() {
        return fontFinder;
    }
}
