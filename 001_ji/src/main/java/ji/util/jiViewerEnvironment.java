/*
 * Keeps per-client viewer settings in a static ConcurrentHashMap keyed by a parent ID.
 * initEnvironment creates and registers an instance, and the first registration for an ID wins.
 * getEnvironment throws when no instance is registered, checkEnvironment returns null, and
 * releaseResources removes the entry. Each instance holds mode flags fixed at construction, plus a
 * mutable license, preferences, codebase and a parameter map whose values are stored URL-encoded.
 * isPro, isLicensed and isTrial dereference the license, so setLicense must run before them.
 */
package ji.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ji.info.LicenseInfo;
import ji.io.Entitlement;
import ji.io.jiPrefs;
import ji.io.jiTemporaryFileCreator;

import valritor.io.jiBaseCacheFile;
import valritor.util.BaseViewerEnvironment;

public class jiViewerEnvironment implements jiBaseCacheFile.CacheFileEnvironment, BaseViewerEnvironment {

    private final String parentId;
    private final boolean applet;
    private final boolean server;
    private boolean useTempPath;
    private final boolean forceStandard;
    private final jiTemporaryFileCreator tempFileCreator;
    private jiPrefs prefs;
    private URL codebase;

    /**
     * Values are stored after jiURLUtils.encodeURL, so getCustomAppParameter returns the encoded
     * form; getAppParams hands out this same map, not a copy.
     */
    private HashMap<String, String> applicationParameters = new HashMap<>();

    private Entitlement license;

    /** Map of active clients to their environments */
    private static ConcurrentMap<String, jiViewerEnvironment> clientMap = new ConcurrentHashMap<String, jiViewerEnvironment>();

    /**
     * Use where an environment must already exist; the unchecked exception signals an ID that was
     * never initialized or was already released.
     */
    public static jiViewerEnvironment getEnvironment(String parentId) {
        jiViewerEnvironment parentEnvironment = clientMap.get(parentId);
        if (parentEnvironment == null) {
            throw new RuntimeException("Environment not setup correctly");
        }
        return parentEnvironment;
    }

    public static jiViewerEnvironment checkEnvironment(String parentId) {
        return clientMap.get(parentId);
    }

    /**
     * A new instance is always constructed but is discarded if the ID is already registered, so
     * callers must use the returned environment, not assume their arguments took effect.
     */
    public static jiViewerEnvironment initEnvironment(String parentId, boolean applet, boolean forceStandard, boolean server, boolean useTempPath,
                                                      jiTemporaryFileCreator tempFileCreator, jiPrefs prefs, URL codebase) {
        jiViewerEnvironment environment = new jiViewerEnvironment(parentId, applet, forceStandard, server, useTempPath, tempFileCreator, prefs, codebase);
        jiViewerEnvironment existingEnvironment = clientMap.putIfAbsent(parentId, environment);
        if (existingEnvironment == null) {
            return environment;
        } else {
            return existingEnvironment;
        }
    }

    /**
     * Removes only the entry under this instance's own parentId; registrations of the same
     * instance under other IDs through the two-argument initEnvironment remain.
     */
    public void releaseResources() {
        clientMap.remove(parentId);
    }

    /**
     * Register an existing environment under another ID.
     * @param parentId parent UUID
     * @param environment the environment to register
     * @return the environment already registered for the ID, or null if the given environment was registered
     */
    public static jiViewerEnvironment initEnvironment(final String parentId, final jiViewerEnvironment environment) {
        return clientMap.putIfAbsent(parentId, environment);
    }

    private jiViewerEnvironment(String parentId, boolean applet, boolean forceStandard, boolean server, boolean useTempPath, jiTemporaryFileCreator tempFileCreator, jiPrefs prefs, URL codebase) {
        this.parentId = parentId;

        this.applet = applet;
        this.forceStandard = forceStandard;
        this.server = server;
        this.useTempPath = useTempPath;
        this.license = null;
        this.tempFileCreator = tempFileCreator;
        this.prefs = prefs;
        this.codebase = codebase;
    }

    public void setLicense(Entitlement license) {
        this.license = license;
    }

    public Entitlement getLicense() {
        return license;
    }

    @Override
    public final boolean isServer() {
        return server;
    }

    @Override
    public final boolean isApplet() {
        return applet;
    }

    /**
     * forceStandard overrides the license and reports false even when the license says pro.
     */
    public final boolean isPro() {
        if (forceStandard) return false;
        return license.isPro();
    }

    public final boolean isLicensed() {
        return license.isLicensed();
    }

    public final boolean isTrial() {
        return license.isTrialLicense();
    }

    @Override
    public final boolean useTempPath() {
        return useTempPath;
    }

    /**
     * A null license returns false; otherwise both pro status (subject to forceStandard) and the
     * UV module's own license are required.
     */
    public boolean isUniversalViewingLicAvailable() {
        if (license == null) return false;
        LicenseInfo uvLicInfo = license.getLicensedModuleInfo(Entitlement.Module.UV);

        return (isPro() && uvLicInfo.isLicensed());
    }

    public jiTemporaryFileCreator getTempFileCreator() {
        return tempFileCreator;
    }

    public String getCustomAppParameter(String key) {
        return applicationParameters.get(key);
    }

    @Override
    public String setCustomAppParameter(String key, String value) {
        // value must be non-null, since encodeURL reads its length; "a b" is stored as "a%20b",
        // and the previous encoded value is returned.
        String encodedValue = jiURLUtils.encodeURL(value);

        return applicationParameters.put(key, encodedValue);
    }

    public String removeCustomAppParameter(String key) {
        return applicationParameters.remove(key);
    }

    @Override
    public Map<String, String> getAppParams() {
        return applicationParameters;
    }

    public URL getCodebase() {
        return codebase;
    }

    public void setCodebase(URL codebase) {
        this.codebase = codebase;
    }

    public jiPrefs getPrefs() {
        return prefs;
    }

    public void setPrefs(jiPrefs prefs) {
        this.prefs = prefs;
    }
}
