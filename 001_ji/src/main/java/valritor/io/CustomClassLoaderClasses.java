package valritor.io;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This class contains the info of the different galranix jars. This jar
 * were the classloading will be attempted and the prefix of the classes which
 * will try to load from it.
 *
 */
public class CustomClassLoaderClasses {

    /**
     * Jar location values. Starts at 0 until a location is detected and set through
     * setJarLocation.
     */
    public static final int OBTAIN_JAR_LOCATION = 0;
    public static final int JAR_LOCATION_EMBEDDED = 1;
    public static final int JAR_LOCATION_EXTRACTED = 2;
    public static final int JAR_PARENT_CLASSLOADER = 3;
    /**
     * Classloading strategy values. They share numbers with the location values, so the two sets
     * must not be mixed.
     */
    public static final int JAR_ALWAYS_USE_JARCLASSLOADER = 0;
    public static final int JAR_ALLOW_OVERRIDE_FROM_CLASSPATH = 1;
    public static final int JAR_PARENT_CLASSLOADER_ALLOW_OVERRIDE_FROM_JARCLASSLOADER = 2;
    public static final int JAR_ALWAYS_USE_EMBEDDED_JAR = 3;

    private final String jarHeading;
    // there can be more than one jar for a file
    private List<String> jarnames;
    private final String[] packagenames;
    private final String[] overrideIgnorePackages;
    private final int classloadingStrategy;
    private int jarLocation = OBTAIN_JAR_LOCATION;
    private List<String> noSigningCheckClasses;

    /**
     * If this jar will be the last tried for loading classes. i.e. if library
     * moves all their classes around but not galranix class this will match all 
     * as it is common to all galranix, the galranix specific ones should not set this
     * attribute.
     */
    private boolean lastResort;

    public CustomClassLoaderClasses(String jarHeading, String jarName,
            String[] packagenames, String[] overrideIgnorePackages,
            int classloadingStrategy, String[] noSigningCheckFiles) {
        this(jarHeading, jarName, packagenames, overrideIgnorePackages,
                classloadingStrategy, noSigningCheckFiles, false);
    }

    /**
     * 
     * @param jarHeading Title for the jar
     * @param jarName Jar name
     * @param packagenames Package names
     * @param overrideIgnorePackages Packages to ignore
     * @param classloadingStrategy classloading strategy
     * @param noSigningCheckFiles Files to ignore for certificate checking
     * @param lastResort if this will be the last resort to attempt loading
     */
    public CustomClassLoaderClasses(String jarHeading, String jarName,
            String[] packagenames, String[] overrideIgnorePackages,
            int classloadingStrategy, String[] noSigningCheckFiles,
            boolean lastResort) {
        this.jarHeading = jarHeading;
        // The list stays mutable because includeJarNamesFromURLs later removes names from it.
        this.jarnames =new ArrayList<String>(Arrays.asList(new String[]{jarName}));
        this.packagenames = packagenames;
        this.overrideIgnorePackages = overrideIgnorePackages;
        this.classloadingStrategy = classloadingStrategy;
        // A null or empty array gives an empty list, so callers never see null from
        // getNoCertificateCheckFiles.
        if (noSigningCheckFiles != null && noSigningCheckFiles.length > 0) {
            this.noSigningCheckClasses = new ArrayList<String>(Arrays.asList(noSigningCheckFiles));
        } else {
            this.noSigningCheckClasses = new ArrayList<String>();
        }
        this.lastResort = lastResort;
    }

    /**
     * Get the title for this Jar.
     */
    public String getJarTitle() {
        return this.jarHeading;
    }

    /**
     * Get the jar names. As more than one jar name can match for the same extension.
     */
    public List<String> getJarNames() {
        //Do not modify the original list
        return Collections.unmodifiableList(this.jarnames);
    }

    /**
     * Get a list of classnames for which the signing check will not be checked.
     */
    public List<String> getNoCertificateCheckFiles() {
        return Collections.unmodifiableList(this.noSigningCheckClasses);
    }

    /**
     * Check if this class matches
     * @param name qualified name of class to look in form com/myclass
     * @return true it it should attempt to load from current jar
     */
    public boolean matchJar(String name) {
        // Ignore patterns win over package patterns, so a name matching both is never loaded from
        // this jar.
        if (matchName(this.overrideIgnorePackages, name)) {
            return false;
        }
        return this.matchName(this.packagenames, name);
    }

    /**
     * The array is returned as it is, so changes by a caller affect matching.
     */
    public String[] getPackageNames() {
        return this.packagenames;
    }

    /**
     * Check if the name provided matches any of the patterns.
     * @param patterns List of patterns to search.
     * @param name Name to match
     * @return true if name matched any of the patterns
     */
    private final boolean matchName(String[] patterns, String name) {
        boolean match = false;
        int i = 0;
        if (patterns != null) {
            // The loop stops at the first matching pattern.
            for (; i < patterns.length && !match; i++) {
                String pattern = patterns[i];
                if (pattern.endsWith("*")) {
                    if (name.startsWith(pattern.substring(0, pattern.length() - 1))) {
                        match = true;
                    }
                } else if (pattern.equals(name)) {
                    match = true;
                }
            }
        }
        return match;
    }

    public int getJarLocation() {
        return jarLocation;
    }

    /**
     * Set the actual detected location of jar
     */
    public void setJarLocation(int jarLocation) {
        this.jarLocation = jarLocation;
    }

    /**
     * Each strategy check is an exact comparison, so JAR_ALWAYS_USE_JARCLASSLOADER makes all three
     * return false.
     */
    public boolean isPreventParentClassLoader() {
        return this.classloadingStrategy == JAR_ALWAYS_USE_EMBEDDED_JAR;
    }

    public boolean isAllowParentClassLoaderOverride() {
        return this.classloadingStrategy == JAR_ALLOW_OVERRIDE_FROM_CLASSPATH;
    }

    public boolean useParentClassLoaderUnlessOverridden() {
        return this.classloadingStrategy == JAR_PARENT_CLASSLOADER_ALLOW_OVERRIDE_FROM_JARCLASSLOADER;
    }

    /**
     * This will be called by the custom classloader ones is geting all the system jars.
     * Will only include the names of the jars currently on the system. In order
     * where found.
     * @param urls list of jars used to do the classloading
     */
    void includeJarNamesFromURLs(URL[] urls) {
        // A null array leaves the jar names unchanged. An empty array removes every name.
        if (urls != null) {
            Vector<String> ns = new Vector<String>();
            for (int i = 0; i < urls.length; i++) {
                // Only the file name after the last "/" is compared, so a jar with the same name
                // in any directory counts as present.
                String p = urls[i].getPath();
                int l = p.lastIndexOf("/");
                if (l > -1) {
                    p = p.substring(l +1);
                }
                if (this.jarnames.contains(p)) {
                    ns.add(p);
                }
            }
            // remove from existing list the ones which are not present on ns
            // list
            for (int i = this.jarnames.size() - 1; i > -1; i--) {
                try {
                    if (!ns.contains(this.jarnames.get(i))) {
                        // remove from list
                        this.jarnames.remove(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isLastResort() {
        return this.lastResort;
    }
}
