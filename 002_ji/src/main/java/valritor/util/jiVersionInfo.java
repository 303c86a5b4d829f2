/*
 * Reads version data for an installed copy and a server copy from encrypted byte blocks, and
 * compares the two. The constructor passes each block through jiCryptUtils.uncrypt and parses the
 * result into either one version string or a pro/standard pair, keeping the encrypted bytes with
 * it. Comparison splits dotted strings into integer parts and orders them part by part, with fixed
 * rules when one side is a pair and the other a single string. Callers then ask whether the copies
 * differ or whether one predates 4.1, or read back a version string or the stored bytes.
 */
package valritor.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;

public class jiVersionInfo {

    /**
     * Entry names matched against the decrypted data; names are lowercased before matching, so
     * these must stay lowercase.
     */
    public static final String appVersionPostV415 = "dvversion";
    public static final String appVersionV4PlusOnly = "viewerversion";
    public static final String appVersionStr = "appversion";
    public static final String appVersionProStr = "appversionpro";
    public static final String appVersionOEMStr = "oem";

    /**
     * installedVersion is null when no local bytes were given or the local data had no usable
     * entry; serverVersion is null only in the latter case.
     */
    private VersionInformation installedVersion;
    private VersionInformation serverVersion;

    /**
     * One version string, returned for both pro and standard queries.
     */
    class SingleVersion extends VersionInformation {
        String version;

        public SingleVersion(String version, byte[] cryptBytes) {
            super(cryptBytes);
            this.version = version;
        }

        public String getVersion(boolean pro) {
            return this.version;
        }

        public int[] getVersionParts(boolean pro) {
            return jiVersionInfo.getMultipartVersion(this.version);
        }
    }

    /**
     * Only built when a pro entry was found, so proVersion is non-null while standardVersion may
     * be null.
     */
    class MultipleVersion extends VersionInformation {
        String proVersion;
        String standardVersion;

        MultipleVersion(String proVersion, String standardVersion, byte[] cryptBytes) {
            super(cryptBytes);
            this.proVersion = proVersion;
            this.standardVersion = standardVersion;
        }

        public String getVersion(boolean pro) {
            return pro ? this.proVersion : this.standardVersion;
        }

        public int[] getVersionParts(boolean pro) {
            if (pro) {
                return jiVersionInfo.getMultipartVersion(this.proVersion);
            }
            return jiVersionInfo.getMultipartVersion(this.standardVersion);
        }
    }

    abstract class VersionInformation {
        byte[] cryptBytes;

        VersionInformation(byte[] cryptBytes) {
            this.cryptBytes = cryptBytes;
        }

        byte[] getCryptBytes() {
            return this.cryptBytes;
        }

        abstract String getVersion(boolean pro);

        int compare(VersionInformation theOtherInfo) {
            return jiVersionInfo.compareVersions(this, theOtherInfo);
        }

        abstract int[] getVersionParts(boolean pro);
    }

    /**
     * A pair always ranks below a single string whatever the numbers; otherwise both pro strings
     * are split into parts. If exactly one side has a single part, that side ranks higher: "5"
     * against "4.1.0" gives 1. Otherwise parts are compared up to the shorter length, so extra
     * parts are ignored: "4.1" against "4.1.0.0.0.0" gives 0, while "4.0.9" against "4.1.0" stops
     * at the second part, 0 < 1, giving -1.
     */
    private static final int compareVersions(VersionInformation thisVersionInfo, VersionInformation theOtherInfo) {
        if ((thisVersionInfo instanceof MultipleVersion) && (theOtherInfo instanceof SingleVersion)) {
            return -1;
        }
        if ((thisVersionInfo instanceof SingleVersion) && (theOtherInfo instanceof MultipleVersion)) {
            return 1;
        }
        int[] thisVersPart = getMultipartVersion(thisVersionInfo.getVersion(true));
        int[] theOtherVersPart = getMultipartVersion(theOtherInfo.getVersion(true));
        if (thisVersPart.length == 1 || theOtherVersPart.length == 1) {
            if (thisVersPart.length == theOtherVersPart.length) {
                if (thisVersPart[0] > theOtherVersPart[0]) {
                    return 1;
                }
                if (thisVersPart[0] < theOtherVersPart[0]) {
                    return -1;
                }
                return 0;
            } else if (thisVersPart.length == 1 && theOtherVersPart.length != 1) {
                return 1;
            } else {
                if (thisVersPart.length != 1 && theOtherVersPart.length == 1) {
                    return -1;
                }
            }
        }
        int leastParts = thisVersPart.length < theOtherVersPart.length ? thisVersPart.length : theOtherVersPart.length;
        for (int i = 0; i < leastParts; i++) {
            if (thisVersPart[i] > theOtherVersPart[i]) {
                return 1;
            }
            if (thisVersPart[i] < theOtherVersPart[i]) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Empty segments between dots are skipped and each token is parsed with 0 as the fallback
     * argument; an empty string yields a zero-length array, which compares equal to any version of
     * zero or several parts.
     */
    private static final int[] getMultipartVersion(String vString) {
        StringTokenizer multiPartVerStringizer = new StringTokenizer(vString, ".");
        int nrParts = multiPartVerStringizer.countTokens();
        int[] versPart = new int[nrParts];
        for (int i = 0; i < nrParts; i++) {
            versPart[i] = jiBaseUtil.parseInt(multiPartVerStringizer.nextToken(), 0);
        }
        return versPart;
    }

    /**
     * Server bytes are always parsed; a jiDataCorruptedException from either parse propagates to
     * the caller.
     */
    public jiVersionInfo(byte[] local, byte[] server, String macAddr) throws jiDataCorruptedException {
        this.installedVersion = local != null ? getVersionInformationFromCryptBytes(local, macAddr) : null;
        this.serverVersion = getVersionInformationFromCryptBytes(server, macAddr);
    }

    private VersionInformation getVersionInformationFromCryptBytes(byte[] cryptBytes, String mac) throws jiDataCorruptedException {
        String lastProVer = null;
        String lastStandardVer = null;
        String lastVer = null;
        String lastVersionV4 = null;
        String lastVersionOEM = null;
        String versionFileAsStr = null;
        String s = null;
        // The V1 version filename and the MAC address go to uncrypt with the bytes; the result is
        // read as UTF-8.
        byte[] uncryptByte = jiCryptUtils.uncrypt(cryptBytes, jiVersionInfoUtil.getV1VersionFilename(), null, mac);
        try {
            s = new String(uncryptByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        versionFileAsStr = s;
        // Quotes and braces are removed and line breaks become commas, so "appversionpro","4.0.3"
        // CR LF "appversion","4.0.1" becomes appversionpro,4.0.3,,appversion,4.0.1; the ",," pass
        // and the tokenizer's skipping of empty tokens keep the name,value alternation aligned.
        versionFileAsStr = jiStringReplacer.replace(versionFileAsStr, "\"", "");
        versionFileAsStr = jiStringReplacer.replace(versionFileAsStr, "{", "");
        versionFileAsStr = jiStringReplacer.replace(versionFileAsStr, "}", "");
        versionFileAsStr = jiStringReplacer.replace(versionFileAsStr, "\r", ",");
        versionFileAsStr = jiStringReplacer.replace(versionFileAsStr, "\n", ",");
        versionFileAsStr = jiStringReplacer.replace(versionFileAsStr, ",,", ",");
        // Entries come as name,value pairs; a "dvversion" entry wins at once,
        // otherwise the viewer version, then the pro/standard pair
        StringTokenizer stokenizer = new StringTokenizer(versionFileAsStr, ",");
        while (stokenizer.hasMoreTokens()) {
            // Names are lowercased with the English locale so matching does not depend on the
            // default locale; values keep their case. A trailing name with no value is ignored.
            String appNameToHandle = jiBaseUtil.strTrim(stokenizer.nextToken().toLowerCase(Locale.ENGLISH));
            String versionForApp = null;
            if (stokenizer.hasMoreElements()) {
                versionForApp = jiBaseUtil.strTrim(stokenizer.nextToken());
                if (appVersionPostV415.equals(appNameToHandle)) {
                    return new SingleVersion(versionForApp, cryptBytes);
                } else if (appVersionV4PlusOnly.equals(appNameToHandle)) {
                    // Later entries with the same name overwrite earlier ones.
                    lastVersionV4 = versionForApp;
                } else if (appVersionProStr.equals(appNameToHandle)) {
                    lastProVer = versionForApp;
                } else if (appVersionStr.equals(appNameToHandle)) {
                    lastStandardVer = versionForApp;
                } else if (appVersionOEMStr.equals(appNameToHandle)) {
                    lastVersionOEM = versionForApp;
                }
            }
        }
        // A standard entry without a pro entry, or no recognised entry at all, gives null.
        if (lastVersionV4 != null) {
            return new SingleVersion(lastVersionV4, cryptBytes);
        }
        if (lastProVer != null) {
            return new MultipleVersion(lastProVer, lastStandardVer, cryptBytes);
        }
        return null;
    }

    public byte[] getCryptedBytes(boolean local) {
        return local ? this.installedVersion.getCryptBytes() : this.serverVersion.getCryptBytes();
    }

    public final String getVersion(boolean local, boolean isPro) {
        // Returns null when the chosen side is unset; for a single version isPro has no effect.
        VersionInformation versInfo = local ? this.installedVersion : this.serverVersion;
        if (versInfo == null) {
            return null;
        }
        return versInfo.getVersion(isPro);
    }

    /**
     * Only the installed side is checked.
     */
    public final boolean isVersionInfoSet() {
        return this.installedVersion != null;
    }

    /**
     * A missing installed version differs only if the server has one. If the server side is null
     * while the installed side is set, the versions differ.
     */
    public final boolean localInstallVersionDiffersServer() {
        if (this.installedVersion == null) {
            return this.serverVersion != null;
        } else {
            // compare uses the pro strings only, so a difference in the standard version alone
            // does not count.
            return this.serverVersion == null || this.installedVersion.compare(this.serverVersion) != 0;
        }
    }

    public final boolean isPreV41Version(boolean local) {
        VersionInformation versInfo = local ? this.installedVersion : this.serverVersion;
        if (versInfo == null) {
            return false;
        }
        // True only when compare returns -1: any pro/standard pair counts as earlier, while a
        // single-part version such as "5" ranks higher and gives false.
        return versInfo.compare(new SingleVersion("4.1.0.0.0.0", null)) == -1;
    }
}
