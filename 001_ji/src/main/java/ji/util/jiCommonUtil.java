/*
 * Holds process-wide static settings, a code base URL and a resource path, that callers set and
 * later read back, and builds the file names of the server archives. The platform-specific
 * resource archive name adds the operating system string from jiSystemInfoCommonUtil.
 */
package ji.util;

import java.net.URL;
import java.util.Collection;

public class jiCommonUtil extends CommonUtil {

	public static final String strArchiveExtension = "jar";
	private static final String mainServerArchive = "jiserver";
	private static final String externalResourceServerArchive = "jiserver-external";
	private static final String resourceServerPlatformArchive = "jiserver-resources";
	private static String resPath;
	private static URL codeBase;

	public static final URL getCodeBase() {
		return codeBase;
	}

	public static final void setCodeBase(URL codeBase) {
		jiCommonUtil.codeBase = codeBase;
	}

	public static final void setResourcePath(String resPath) {
		jiCommonUtil.resPath = resPath;
	}

	public static final String getResourcePath() {
		return resPath;
	}

	public static final String getServerMainJar() {
		return mainServerArchive + "." + strArchiveExtension;
	}

	public static final String getServerExternalResourceJar() {
		return externalResourceServerArchive + "." + strArchiveExtension;
	}

	public static final String getServerPlatformResourceJar() {
		String platform = jiSystemInfoCommonUtil.getStandardOperatingSystemStr();
		// For a platform string p this yields "jiserver-resources-p.jar".
		return resourceServerPlatformArchive + "-" + platform + "." + strArchiveExtension;
	}

	public static void resetDumpOptions() {
		// Do nothing
	}

    public static void disableHeapDumps() {
        // Do nothing
    }

    public static final String getStringFromCollection(Collection<?> c, String delimitter) {
		// Null or empty input gives null rather than an empty string.
		if (c == null || c.isEmpty()) {
			return null;
		}

		StringBuilder b = new StringBuilder();
		String p = "";
		for (Object o : c) {
			// The delimiter is prepended from the second element on, so ["a","b"] with ";" gives
			// "a;b".
			b.append(p).append(o.toString());
			p = delimitter;
		}
		return b.toString();
	}
}
