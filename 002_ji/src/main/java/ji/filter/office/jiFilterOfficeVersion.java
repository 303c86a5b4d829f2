package ji.filter.office;

/**
 * majorVersion feeds the annotation version string; minorVersion appears in the load log.
 */
public class jiFilterOfficeVersion {
    // Major and minor version numbers
    public final static int majorVersion = 1;
    public final static int minorVersion = 460;
    public final static String userVisibleVersion = "v1";
}
