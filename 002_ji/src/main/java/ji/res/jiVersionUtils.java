package ji.res;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;

import valritor.logging.jiLogManager;
import valritor.util.jiVersionBaseUtils;

/**
 * The version of the running code, read from its versioning class ({@link jiv2}), and checks of
 * installed modules against it.
 */
public final class jiVersionUtils
{
    /**
     * Volatile so all threads see the looked-up class; concurrent first calls may each look it up,
     * which gives the same result.
     */
    private static volatile Class<?> versionClass;

    private jiVersionUtils()
    {
    }

    /** The versioning class of the code; looked up again when updateCache is set. */
    public static Class<?> getVersionClass(boolean updateCache)
    {
        if (versionClass == null || updateCache)
        {
            try
            {
                versionClass = Class.forName(jiVersionBaseUtils.GALRANIX0_VERSION_CLASS);
            }
            catch (ClassNotFoundException e)
            {
                // jiv2 is the fallback when the named versioning class is absent.
                versionClass = jiv2.class;
            }
        }
        return versionClass;
    }

    /** The full version of the code, or null when it cannot be read. */
    public static String getCodeVersionWithNull(String parentId, boolean server)
    {
        try
        {
            return jiVersionBaseUtils.getFullVersionStr(getVersionClass(false));
        }
        catch (RuntimeException e)
        {
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }

    /** The full version of the code, or zeros when it cannot be read. */
    public static String getCodeVersionNoNull(String parentId, boolean server)
    {
        String v = getCodeVersionWithNull(parentId, server);
        return v == null ? jiVersionBaseUtils.getFullNonVersionStr() : v;
    }

    public static String getUserDisplayVersion(String parentId, boolean server)
    {
        try
        {
            return jiVersionBaseUtils.getUserDisplayVersionStr(getVersionClass(false));
        }
        catch (RuntimeException e)
        {
            // a versioning class holding only the build number b has no display parts
            jiLogManager.handleException(parentId, e);
            // When the display version cannot be built, the full version (or zeros) is shown
            // instead.
            return getCodeVersionNoNull(parentId, server);
        }
    }

    public static String getFullUserDisplayVersion(String parentId, boolean server)
    {
        // a versioning class holding only the build number b has no display parts
        String v = jiVersionBaseUtils.getFullUserDisplayVersionStr(getVersionClass(false));
        // Both null and empty fall back to the full version.
        return v == null || v.isEmpty() ? getCodeVersionNoNull(parentId, server) : v;
    }

    public static String getFullNonVersionStr()
    {
        return jiVersionBaseUtils.getFullNonVersionStr();
    }

    public static String getVersionStr(int[] parts)
    {
        return jiVersionBaseUtils.getVersionStr(parts);
    }

    /** The version of the viewer code, logged under the module name when asked. */
    public static String getCurrentViewerVersion(String parentId, String module, boolean log, boolean updateCache)
    {
        // Refreshes the cached class first when asked, so the version read below uses it.
        getVersionClass(updateCache);
        String v = getCodeVersionNoNull(parentId, true);
        if (log)
        {
            jiLogManager.logText(parentId, module + ": Viewer Version " + v);
        }
        return v;
    }

    /** Whether the module's versioning class can be loaded, so that its version can be checked. */
    public static boolean hasVersionNumber(String versionClassName, String archiveName, boolean updateCache, String parentId)
    {
        if (versionClassName == null)
        {
            return false;
        }
        try
        {
            // Class.forName also initialises the class. A LinkageError means it is present but
            // cannot be loaded.
            Class.forName(versionClassName);
            return true;
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            jiLogManager.logText(parentId, (archiveName == null ? versionClassName : archiveName) + ": no version number");
            return false;
        }
    }

    /**
     * Checks that the module's versioning class is present and, when asked, of the same version
     * as this code.
     * @return null when the module is fine, otherwise the message (by number) and module
     */
    public static String isModuleClassVersionError(String versionClassName, String archiveName, boolean server,
            boolean checkVersion, String parentId)
    {
        Class<?> moduleClass;
        try
        {
            moduleClass = Class.forName(versionClassName);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            // A missing class is reported with the same message as a version mismatch, without a
            // version.
            return jiMsg.strRes(jiMsgConstants.msgModuleVersionDifferentVersion, parentId) + " (" + archiveName + ")";
        }
        if (!checkVersion)
        {
            return null;
        }
        try
        {
            if (jiVersionBaseUtils.matchVersion(getVersionClass(false), moduleClass))
            {
                return null;
            }
        }
        catch (jiVersionBaseUtils.jiVersionException e)
        {
            // A failed comparison is reported as a mismatch.
            jiLogManager.handleException(parentId, e);
        }
        return jiMsg.strRes(jiMsgConstants.msgModuleVersionDifferentVersion, parentId) + " (" + archiveName + ": "
                + jiVersionBaseUtils.getFullVersionStr(moduleClass) + ")";
    }

    /**
     * The versions of the installed components, one per line ("name: version"); components whose
     * versioning class is not present are left out.
     * @param summary only the viewer code itself
     * @param html lines separated by &lt;br&gt; instead of new lines
     */
    public static String getInstalledVersionInfo(Object document, String parentId, URL moreInfoLink, boolean summary, boolean html)
    {
        String sep = html ? "<br>" : "\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Viewer: ").append(getFullUserDisplayVersion(parentId, true));
        if (!summary)
        {
            String[][] components = {
                { "Server", jiVersionBaseUtils.SERVER_VERSION_CLASS },
                { "Start", jiVersionBaseUtils.ACM_VERSION_CLASS } };
            for (String[] c : components)
            {
                try
                {
                    Class<?> k = Class.forName(c[1]);
                    sb.append(sep).append(c[0]).append(": ").append(jiVersionBaseUtils.getFullUserDisplayVersionStr(k));
                }
                catch (ClassNotFoundException | LinkageError e)
                {
                    // not installed
                }
            }
        }
        if (moreInfoLink != null)
        {
            sb.append(sep).append(moreInfoLink);
        }
        return sb.toString();
    }

    /** The time the code's archive (or class folder) was last changed, or -1 when unknown. */
    public static long getBuildTimeStamp(String parentId)
    {
        try
        {
            CodeSource cs = getVersionClass(false).getProtectionDomain().getCodeSource();
            URL url = cs == null ? null : cs.getLocation();
            if (url == null)
            {
                return -1L;
            }
            // Going through toURI decodes escaped characters such as "%20" in the path.
            if ("file".equals(url.getProtocol()))
            {
                File f = new File(url.toURI());
                return f.exists() ? f.lastModified() : -1L;
            }
            URLConnection conn = url.openConnection();
            long t = conn.getLastModified();
            // URLConnection reports 0 when the time is unknown, which is mapped to -1.
            return t == 0 ? -1L : t;
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return -1L;
        }
    }
}
