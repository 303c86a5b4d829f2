/*
 * Describes an HTML decoder plugin to the external-decoder loader: its decoder and version class
 * names, the jars holding them, the htm/html extensions it claims, and licensing tied to the
 * environment's pro flag. Resolution and auto-limit settings are read from and written to the
 * parent context's preferences, reusing the office-document preference entries. Library defaults
 * apply when the parent has no preferences.
 */
package ji.filter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.filter.external.jiDecoderDefinition;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

public class RenriRixHTMLDecoderDefinition implements jiDecoderDefinition {

    private final String parentId;
    private static final String[] jarNames = {"galranix7.jar", "galranix-ext6.jar", "jalnelin.jar"};

    private jiFilterContext parent;

    public RenriRixHTMLDecoderDefinition(final jiFilterContext parent, final String parentId) {
        this.parentId = parentId;
        this.parent = parent;
    }

    @Override
    public String getVersionClass() {
        return "com.ibm.dv.extension.html.jiv2";
    }

    @Override
    public String[] getJarNames() {
        return jarNames;
    }

    @Override
    public String getFilterName() {
        return "HTML";
    }

    @Override
    public String getDecoderClass() {
        return "com.ibm.dv.extension.html.HTMLDecoder";
    }

    @Override
    public boolean loadsExtension(final String ext) {
        // Compared in lowercase with the English locale, so "HTML" and "Htm" match; null or any
        // other extension returns false.
        if (ext == null || !ext.toLowerCase(Locale.ENGLISH).equals("htm") && !ext.toLowerCase(Locale.ENGLISH).equals("html")) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isLicensed(final String id) {
        // Licensing depends only on the environment found for the given id, not on this
        // definition's parentId.
        return jiViewerEnvironment.getEnvironment(id).isPro();
    }

    @Override
    public Map<String, String> getDecoderProperties() {
        // A new empty map on each call, so this decoder passes no extra properties.
        return new HashMap<String, String>();
    }

    @Override
    public boolean supportResolutionChange() {
        return true;
    }

    @Override
    public int getResolution() {
        // With no prefs the getters return the jiUtil defaults, and the setters below silently do
        // nothing.
        final jiPrefs prefs = parent.getPrefs();
        if (prefs != null) {
            return prefs.getOfficeResolution(jiUtil.defaultResolution);
        } else {
            return jiUtil.defaultResolution;
        }
    }

    @Override
    public void setResolution(final int resolution) {
        final jiPrefs prefs = parent.getPrefs();
        if (prefs != null) {
            prefs.setOfficeResolution(resolution);
        }
    }

    @Override
    public boolean getAutoLimitResolution() {
        final jiPrefs prefs = parent.getPrefs();
        if (prefs != null) {
            return prefs.getAutoLimitOfficeMemory(jiUtil.defaultAutoLimitPDFMemory);
        } else {
            return jiUtil.defaultAutoLimitPDFMemory;
        }
    }

    @Override
    public void setAutoLimitResolution(final boolean limitResolution) {
        final jiPrefs prefs = parent.getPrefs();
        if (prefs != null) {
            prefs.setAutoLimitOfficeMemory(limitResolution);
        }
    }

    @Override
    public int getMaxDIBBandSize() {
        // The band memory limit comes from the Java PDF config key for this document's parentId.
        return jiDocumentConfig.getInt(parentId, jiDocumentConfig.JAVA_PDF_MAX_DIB_BAND_MEMORY);
    }

    @Override
    public boolean requiresFontFinder() {
        return true;
    }

    @Override
    public void releaseResources() {
        // no op for this plugin
    }

    @Override
    public int isValidFiletype(final jiFileRead handle) {
        return -1;// no check required for this decoder
    }
}
