package valritor.util;

import valritor.logging.jiLogManager;

/**
 * Contains the resource location basic utilities.
 */
public class jiResourceLocationBaseUtils {

    /**
     * Cached on first use of getFileSeparator. Reads and writes are not synchronized.
     */
    public static String strSeparator = null;


    protected jiResourceLocationBaseUtils() {
    }


    /**
     * Gets the current operating system's file separator String, with any
     * backslashes replaced by forward slashes.
     *
     * @return the operating system's file separator character (can be multi-character).
     */
    public static final String getFileSeparator() {
        try {
            if (strSeparator == null) {
                strSeparator = System.getProperty("file.separator");
            }
        }
        catch (Exception e) {
            strSeparator = "/";
        }

        // On Windows this yields "/", so separator checks in this class treat '\\' and '/' alike.
        return jiStringReplacer.replace(strSeparator, "\\", "/");
    }


    /**
     * Strips out "file://" and "file:///" if present and returns the remaining part
     * of the buffer if it was stripped else returns null.
     *
     * @param strPath      the buffer to parse.
     * @param doLocalhsost true to check if there the buffer contains "localhost" after "file:///".
     * @return the remaining buffer or null.
     */
    public static final String strLocalBase(String strPath, boolean doLocalhsost) {
        // strPath must be non-null. Returns null when no "file:" is found and no localhost prefix
        // was removed.
        boolean changed = false;

        int ii = strPath.indexOf("file:");

        String strSep = getFileSeparator();

        String strModPath = strPath;

        if (ii >= 0) {
            try {
                char cszCPath[] = strPath.toCharArray();
                ii += 5;
                while ((ii < cszCPath.length) && (cszCPath[ii] == '/') && (jiSystemInfoBaseUtil.isWindows())) {
                    ii++;
                }
                strModPath = strModPath.substring(ii, strModPath.length());
                changed = true;
            }
            catch (Exception e) {
                jiLogManager.handleException("", e);
            }
        }

        if (doLocalhsost) {
            /*
             * Strip out the "localhost" string.
             */
            ii = strModPath.indexOf("localhost/");

            if (ii >= 0) {
                try {
                    // 10 is the length of "localhost/". Everything up to and including it is
                    // dropped.
                    strModPath = strModPath.substring(ii + 10, strModPath.length());
                    changed = true;
                }
                catch (Exception e) {
                    jiLogManager.handleException("", e);
                }
            }

            // Usually the same as the check above, since getFileSeparator returns "/".
            ii = strModPath.indexOf("localhost" + strSep);

            if (ii >= 0) {
                try {
                    strModPath = strModPath.substring(ii + 10, strModPath.length());
                    changed = true;
                }
                catch (Exception e) {
                    jiLogManager.handleException("", e);
                }
            }
        }

        if (changed) {
            // Converts each '|' to ':', so a "C|/dir" drive form becomes "C:/dir".
            if (strModPath.indexOf("|") >= 0) {
                try {
                    char cszCPath[] = strModPath.toCharArray();
                    strPath = "";

                    for (int jj = 0; jj < strModPath.length(); jj++) {
                        if (cszCPath[jj] == '|') {
                            strPath += ":";
                        }
                        else {
                            strPath += cszCPath[jj];
                        }
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException("", e);
                }
            }
            else {
                strPath = strModPath;
            }


            // One leading slash is removed unless the path is a UNC "\\\\" path, so "/C:/x"
            // becomes "C:/x"; off Windows a lone slash before a path such as "/opt/x" is kept.
            if (!strPath.startsWith("\\\\") &&
                    ((strPath.startsWith("/") && (strPath.startsWith("//") || strPath.indexOf(':') == 2)) ||
                            strPath.startsWith("\\") ||
                            (strPath.startsWith(strSep) && (jiSystemInfoBaseUtil.isWindows())))) {
                strModPath = strPath.substring(1, strPath.length());
            }
            else {
                strModPath = strPath;
            }
        }

        if (changed) {
            return strModPath;
        }

        return null;
    }


    /**
     * Strips out the "file://" or "file:///" portion from the given String and returns
     * it else returns the given string as is, if not "file://" or "file:///" was found.
     *
     * @param strPath      the String to parse.
     * @param doLocalhsost sets to true to indicate that "localhost" needs to be checked and processed.
     * @return the "local:" formatted String.
     */
    public static final String getLocalBase(String strPath, boolean doLocalhsost) {
        // Falls back to the unchanged input when nothing was stripped.
        String strPathTrim = strLocalBase(strPath, doLocalhsost);

        if (strPathTrim == null) {
            return strPath;
        }

        return strPathTrim;
    }


    /**
     * Gets the file name body, keeping the dot before the extension if there is one.
     *
     * @param strFilePath the file path to get the body name for.
     * @return the file name body.
     */
    public static final String getFileNameBodyOnly(String strFilePath) {
        return getFileNameBodyOnly(strFilePath, true);
    }


    /**
     * Returns the decoded path up to and including its last separator.
     *
     * @param path the path to get the parent from.
     * @param decodeparts not used.
     * @return the parent path.
     */
    public static final String getFilePath(String path, String decodeparts) {
        return getResourceLocationParent(path, true, decodeparts);
    }


    /**
     * Returns the path up to and including its last separator, or an empty String
     * if there is none past the first character.
     *
     * @param path the path to get the location of.
     * @param decodeCodes specifies whether or not to decode the encoded bits.
     * @return the parent path.
     */
    public static final String getResourceLocationParent(String path, boolean decodeCodes, String decodeparts) {
        int lastLen = 0;
        String decodePath = path;

        if (decodeCodes) {
            decodePath = parseCodes(path);
        }

        String strPath = "";

        String strSep = getFileSeparator();

        int ii;

        char c;

        // Finds the last '/', '\\' or separator character.
        for (ii = decodePath.length() - 1; ii >= 0; ii--) {
            c = decodePath.charAt(ii);

            if ((c == '/') || (c == '\\') || (c == strSep.charAt(0))) {
                break;
            }
        }

        // A separator at index 0, or none at all, gives "". For example, "/a.tif" gives "" and
        // "dir/a.tif" gives "dir/".
        if (ii > 0) {
            strPath = decodePath.substring(0, ii + 1);
        }

        return strPath;
    }


    /**
     * Parses the codes from the given path and returns a new buffer with the codes
     * replaced with the actual symbols or characters that they represent (such as "%20"
     * will be represented as a " " (space)).
     *
     * @param path the path to parse.
     * @return the new buffer with all the codes replaced with the actual characters.
     */
    protected static final String parseCodes(String path) {
        // Null input gives "". A failure part way through logs and returns the text decoded so
        // far.
        String retval = "";

        try {
            if (path != null) {
                char cszCPath[] = path.toCharArray();
                char cszCPathU[] = path.toUpperCase().toCharArray();

                for (int ii = 0; ii < cszCPath.length; ii++) {
                    if (cszCPath[ii] == '%') {
                        // A '%' must be followed by two hex digits. A '%' within the last two
                        // characters indexes past the end, so only the text before it is returned.
                        ii++;
                        // Uppercasing makes 'a' to 'f' decode like 'A' to 'F'. Subtracting 0x30,
                        // then 7 for letters, maps "A" to 10, so "%2F" gives 0x2F.
                        int ival = (cszCPathU[ii] & 0xFF) - 0x30;
                        ii++;
                        int jval = (cszCPathU[ii] & 0xFF) - 0x30;
                        if (ival > 0x9) {
                            ival -= 7;
                        }
                        if (jval > 0x9) {
                            jval -= 7;
                        }

                        cszCPath[ii] = (char) (jval + (ival * 0x10));

                        retval += cszCPath[ii];
                    }
                    else {
                        retval += cszCPath[ii];
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(null, e);
        }

        return retval;
    }


    /**
     * Decodes the %xx codes in the file name and returns the part of the name after the
     * last separator, without the extension.
     * <p/>
     * If the name has an extension, the returned body keeps the dot before it when
     * <i>strExtToSepEmptyAt</i> is true and drops it otherwise. If the name has no
     * extension, the decoded name is returned.
     *
     * @param filenameURL        The file name to be parsed in either URL format
     *                           (ie, "this%20is%20a%20filename.tif").
     * @param strExtToSepEmptyAt true to keep the dot before the extension.
     * @return The decoded file name body.
     */
    public static final String getFileNameBodyOnly(String filenameURL, boolean strExtToSepEmptyAt) {
        String fileName = parseCodes(filenameURL);
        String fnBody = fileName;

        String separator = getFileSeparator();
        char fileNameSeparator = separator.charAt(0);

        String fileExt = jiExtensionUtil.getExtension(fileName);

        if (!jiBaseUtil.isEmpty(fileExt)) {
            fnBody = "";

            // end points at the dot before the extension, so the dot is included in fnBody.
            int end = fileName.length() - 1 - fileExt.length();

            if (end >= 0) {
                for (int i = end; i >= 0; i--) {
                    char c = fileName.charAt(i);

                    if (c != '/' && c != '\\' && c != fileNameSeparator) {
                        fnBody = c + fnBody;
                    }
                    else {
                        break;
                    }
                }
            }
        }

        if (strExtToSepEmptyAt) {
            return fnBody;
        }

        if (!jiBaseUtil.isEmpty(fnBody)) {
            if (!jiBaseUtil.isEmpty(fileExt)) {
                // Drops the trailing dot that the loop above kept.
                return fnBody.substring(0, fnBody.length() - 1);
            }
            else {
                return fnBody;
            }
        }

        // Reached when there is no extension and no dot is to be kept, and returns the whole
        // decoded path.
        return fileName;
    }
}
