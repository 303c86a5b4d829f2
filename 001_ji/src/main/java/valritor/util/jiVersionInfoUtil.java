package valritor.util;

/**
 * Holds the version file name.
 */
public class jiVersionInfoUtil {
    /**
     * @return the name of the version file
     */
    public static final String getV1VersionFilename() {
        return "ver.v1";
    }
}
