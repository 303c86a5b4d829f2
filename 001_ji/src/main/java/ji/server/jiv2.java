/*
 * Holds compile-time constants for a build code and two version strings.
 */
package ji.server;

/**
 * Version and release info
 *
 */
public class jiv2 {

    public static final int CODE = 24574;
    public static final String VERSION = "5.0.7";
    public static final String RELEASE_VERSION = "5.0.7";
}
