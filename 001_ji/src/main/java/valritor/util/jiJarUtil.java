/*
 * Defines the file names of a base archive and its extension archives, each built from a base name
 * plus ".jar" and, for most, a companion name ending in the jiBaseUtil.strV1file extension. The
 * .jar names are gathered into extensionArchives and, with the base archive first, into archives,
 * which the static block fills at class load. getUserSpecifiedArchives turns a comma-separated
 * archive list into URLs resolved against a base URL, dropping excluded names and appending
 * mandatory ones that are not already listed.
 */
package valritor.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import valritor.logging.jiLogManager;

public abstract class jiJarUtil {

    /*
     * The filenames (resource names) that need to be found in the classpath in order
     * to verify if the entire set of libraries are available.
     */
    public static final String resViewoneFilename = "viewone";
    /**
     * Base archive name; its .jar form always occupies archives[0].
     */
    public static final String resBaseFilename = "galranix0";
    public static final String resJarFilename = resBaseFilename + ".jar";
    public static final String resLogFileFilename = resBaseFilename + "." + jiBaseUtil.strV1file;

    public static final String resBaseGalranix1Filename = "mimetra";
    public static final String resJarGalranix1Filename = resBaseGalranix1Filename + ".jar";
    public static final String resV1Galranix1Filename = resBaseGalranix1Filename + "." + jiBaseUtil.strV1file;

    public static final String resBaseGalranix3Filename = "drasarel";
    public static final String resJarGalranix3Filename = resBaseGalranix3Filename + ".jar";
    public static final String resV1Galranix3Filename = resBaseGalranix3Filename + "." + jiBaseUtil.strV1file;

    public static final String resBaseGalranix5Filename = "jalnelin";
    public static final String resJarGalranix5Filename = resBaseGalranix5Filename + ".jar";
    public static final String resV1Galranix5Filename = resBaseGalranix5Filename + "." + jiBaseUtil.strV1file;

    public static final String resBaseGalranix6Filename = "syderix";
    public static final String resJarGalranix6Filename = resBaseGalranix6Filename + ".jar";
    public static final String resV1Galranix6Filename = resBaseGalranix6Filename + "." + jiBaseUtil.strV1file;

    public static final String resBaseGalranix7Filename = "galranix7";
    public static final String resJarGalranix7Filename = resBaseGalranix7Filename + ".jar";
    public static final String resV1Galranix7Filename = resBaseGalranix7Filename + "." + jiBaseUtil.strV1file;

    public static final String resBaseGalranix8Filename = "galranix8";
    public static final String resJarGalranix8Filename = resBaseGalranix8Filename + ".jar";
    public static final String resV1Galranix8Filename = resBaseGalranix8Filename + "." + jiBaseUtil.strV1file;

    public static final String resBaseFreehepFilename = "galranix-ext1";
    public static final String resJarFreehepFilename = resBaseFreehepFilename + ".jar";
    public static final String resV1FreehepFilename = resBaseFreehepFilename + "." + jiBaseUtil.strV1file;

    public static final String resBaseJFreechartFilename = "galranix-ext2";
    public static final String resJarJFreechartFilename = resBaseJFreechartFilename + ".jar";
    public static final String resV1JFreechartFilename = resBaseJFreechartFilename + "." + jiBaseUtil.strV1file;

    public static final String resBaseiTextFilename = "galranix-ext3";
    public static final String resJariTextFilename = resBaseiTextFilename + ".jar";

    public static final String resBaseBouncycastleFilename = "galranix-ext4";
    public static final String resJarBouncycastleFilename = resBaseBouncycastleFilename + ".jar";
    public static final String resV1BouncycastleFilename = resBaseBouncycastleFilename + "." + jiBaseUtil.strV1file;

    public static final String resBasePdfboxFilename = "galranix-ext5";
    public static final String resJarPdfboxFilename = resBasePdfboxFilename + ".jar";
    public static final String resV1PdfboxFilename = resBasePdfboxFilename + "." + jiBaseUtil.strV1file;

    public static final String resBaseICUFilename = "galranix-ext6";
    public static final String resJarICUFilename = resBaseICUFilename + ".jar";
    public static final String resV1ICUFilename = resBaseICUFilename + "." + jiBaseUtil.strV1file;

    public static final String resBaseTwelveMonkeysFilename = "galranix-ext7";
    public static final String resJarTwelveMonkeysFilename = resBaseTwelveMonkeysFilename + ".jar";
    public static final String resV1TwelveMonkeysFilename = resBaseTwelveMonkeysFilename + "." + jiBaseUtil.strV1file;

    /**
     * The extensions file set names.
     */
    public static final String extensionArchives[] = {
            resJarGalranix1Filename,
            resJarGalranix3Filename,
            resJarGalranix5Filename,
            resJarGalranix6Filename,
            resJarGalranix7Filename,
            resJarBouncycastleFilename,
            resJarFreehepFilename,
            resJarJFreechartFilename,
            resJarPdfboxFilename,
            resJarICUFilename,
            resJarTwelveMonkeysFilename
    };

    /*
     * Archives for classpath verification.
     */
    public static final String archives[] = new String[extensionArchives.length + 1];

    static {
        // The base archive comes first, followed by the extension archives.
        archives[0] = resJarFilename;

        // extensionArchives is declared above archives, so it is initialized first and its length
        // (11) can size archives to 12; each extension archive moves up one slot, behind the base
        // archive.
        for (int i = 0; i < extensionArchives.length; i++) {
            archives[i + 1] = extensionArchives[i];
        }
    }


    /**
     * Returns the list of user specified jar or zip files parsed into an array of
     * URL objects.
     *
     * @param baseURL          the base URL that the files are relative to.
     * @param archives         the comma separated file names specified by the user.
     * @param excludedFiles    A array of exclude file names. These files are excluded.
     *                         (Optional. Can be set to <i>null</i>.)
     * @param mandatoryArchive the file names that are always added.
     * @return the array of URL objects that represents the users specified library files.
     */
    public static URL[] getUserSpecifiedArchives(URL baseURL, String archives, String[] excludedFiles,
                                                 String[] mandatoryArchive) {
        // A null list returns null at once, so mandatory archives are not added in that case.
        if (archives == null) {
            return null;
        }

        Vector v = new Vector();

        try {
            if (archives != null) {
                StringTokenizer st = new StringTokenizer(archives, ",");

                while (st.hasMoreTokens()) {
                    // Each token is trimmed. StringTokenizer skips empty tokens, but a
                    // whitespace-only token such as " " trims to an empty name and is still kept.
                    String file = jiBaseUtil.strTrim(st.nextToken());

                    try {
                        String exFiles[] = excludedFiles;
                        boolean found = false;

                        if (exFiles != null) {
                            for (int k = 0; k < exFiles.length; k++) {
                                // Exclusion is an exact, case-sensitive match against the trimmed
                                // name.
                                if (file.equals(exFiles[k])) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        // User entries keep their order, and duplicates among them are not
                        // removed.
                        if (!found) {
                            v.addElement(file);
                        }
                    }
                    catch (Exception e) {
                        jiLogManager.handleException("", e);
                    }
                }
            }

            if (mandatoryArchive != null) {
                for (int i = 0; i < mandatoryArchive.length; i++) {
                    // Mandatory names are appended only if no equal name is already present. With
                    // list "a.jar,b.jar", excluded {"b.jar"} and mandatory {"a.jar", "c.jar"}, the
                    // result is a.jar then c.jar. A mandatory name that is also excluded is still
                    // added, since exclusion applies only to the user list.
                    if (!v.contains(mandatoryArchive[i])) {
                        v.addElement(mandatoryArchive[i]);
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException("", e);
        }

        URL[] urls = null;

        try {
            urls = new URL[v.size()];

            int i = 0;

            for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
                // Each name is resolved against baseURL by java.net.URL rules: with a base whose
                // path ends in /lib/viewer.html, "a.jar" resolves to /lib/a.jar on the same host,
                // and an absolute name replaces the base entirely.
                URL url = new URL(baseURL, "" + e.nextElement());
                urls[i++] = url;
            }
        }
        catch (MalformedURLException mue) {
        }

        // If a name cannot form a URL, the loop stops and the array is returned with the slots
        // after it left null.
        return urls;
    }
}
