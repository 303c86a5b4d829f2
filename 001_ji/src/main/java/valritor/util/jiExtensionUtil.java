package valritor.util;

public class jiExtensionUtil {

    /**
     * Returns null for empty input or when the last path segment has no dot. A trailing dot, as in
     * "a.", also gives null, because no characters were collected after it.
     */
    public static final String getExtension(String fname) {
        if (jiBaseUtil.isEmpty(fname)) {
            return null;
        }

        String extension = null;
        boolean haveExtension = false;

        // Scans backwards from the end, collecting characters until a dot (extension found) or a
        // path separator (no extension).
        for (int i = fname.length() - 1; i >= 0; i--) {
            if (fname.charAt(i) == '.') {
                haveExtension = true;
                break;
            }
            if (fname.charAt(i) == '\\' || fname.charAt(i) == '/') {
                break;
            }
            if (extension != null) {
                extension = fname.charAt(i) + extension;
            }
            else {
                extension = new Character(fname.charAt(i)).toString();
            }
        }

        /*
         * A file without an extension whose last folder contains a '.' has no extension.
         * ex: "D:\TEST.FOLDER\Test"
         */
        if (!haveExtension) {
            extension = null;
        }

        /*
         * To handle any left over junk that may be suffixed to the
         * extension, only accept a-z, A-Z, 0-9, underscore and hyphen
         * characters after the first one.
         */
        if (extension != null) {
            char sz[] = extension.toCharArray();
            // The first character is always kept, and the rest are kept only while they are
            // letters, digits, '-' or '_'. For example, "tif;1" becomes "tif".
            String testext = "" + sz[0];

            for (int i = 1; i < sz.length; i++) {
                // 0x61 -> 0x7A = a to z
                if (sz[i] >= 'a' && sz[i] <= 'z') {
                    testext = testext + sz[i];
                }
                // 0x41 -> 0x5A = A to Z
                else if (sz[i] >= 'A' && sz[i] <= 'Z') {
                    testext = testext + sz[i];
                }
                // 0x30 -> 0x39 = 0 to 9
                else if (sz[i] >= '0' && sz[i] <= '9') {
                    testext = testext + sz[i];
                }
                // '-' and '_'
                else if (sz[i] == '-' || sz[i] == '_') {
                    testext = testext + sz[i];
                }
                else {
                    break;
                }
            }

            return testext;
        }

        return extension;
    }


    /**
     * With no extension present, the new one is simply appended after a dot.
     */
    public static final String changeFileExtension(String fileName, String extension) {
        String bodyName = removeFileExtensionIfPresent(fileName);
        StringBuilder builder = new StringBuilder();
        builder.append(bodyName).append(".").append(extension);
        return builder.toString();
    }


    public static final String removeFileExtensionIfPresent(String fileName) {
        String extension = getExtension(fileName);

        if (extension != null) {
            // Assumes the extension is the trailing text, so extension.length()+1 also removes the
            // dot. If the extension was cut short above, as with "a.tif;1", this removes the wrong
            // span.
            return fileName.substring(0, fileName.length() - (extension.length() + 1));
        }
        else {
            return fileName;
        }
    }
}
