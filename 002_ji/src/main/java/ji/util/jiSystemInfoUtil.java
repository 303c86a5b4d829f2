/*
 * Answers questions about the running platform: operating system family and version, CPU
 * architecture, Java version, and whether the build's own class names are intact. Most values are
 * read once through the inherited getProperty and kept in static fields, so later calls return the
 * stored string. A property read that throws stores the exception text instead. The architecture
 * name can also come from running uname -p and then uname -m through jiOSProcessExecutable, and
 * getStandardArchitectureName turns either source into sparc, pa-risc, x86 or x86_64 where it
 * recognises the name. Java version checks parse java.version once into four integers and compare
 * them field by field, while setProperties works the other way, writing semicolon-separated
 * key=value pairs into the system properties.
 */
package ji.util;

import java.util.Locale;
import java.util.StringTokenizer;

import ji.logging.TraceLogger;

import valritor.logging.LogLineGenerator;
import valritor.util.jiBaseUtil;

/**
 * Extends jiSystemInfoCommonUtil, which supplies getProperty, isWindows and the OS name helpers
 * used here; every member of this class is static.
 */
public final class jiSystemInfoUtil extends jiSystemInfoCommonUtil
{

    private static String architecture;
    private static String osVersion;

    private static String osDefinedArchitecture;

    /**
     * Splits the string on ';' and each piece at its first '=', so "a=1;b=x=y" sets a to "1" and b
     * to "x=y"; pieces with no '=' are skipped, and a null argument does nothing.
     */
    public static final void setProperties(String aProperties)
    {
        if (aProperties != null)
        {
            StringTokenizer st = new StringTokenizer(aProperties, ";");
            String tok;

            while (st.hasMoreTokens())
            {
                // The try sits inside the loop so that a pair System.setProperty rejects, such as
                // "=x" with its empty key, is printed and the remaining pairs are still set.
                try
                {
                    tok = st.nextToken();
                    int pos = tok.indexOf('=');
                    if (pos > -1)
                    {
                        System.setProperty(tok.substring(0, pos), tok.substring(pos + 1));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads os.arch once and keeps it; if the read throws, the exception text is stored and
     * returned on every later call, while a null result leaves the field empty so the next call
     * reads again.
     */
    public static final String getArchitecture()
    {
        if (architecture == null)
        {
            try
            {
                architecture = getProperty("os.arch");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                architecture = e.toString();
            }
        }

        return architecture;
    }

    /**
     * Same caching as getArchitecture, applied to os.version.
     */
    public static final String getOSVersion()
    {
        if (osVersion == null)
        {
            try
            {
                osVersion = getProperty("os.version");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                osVersion = e.toString();
            }
        }

        return osVersion;
    }

    /**
     * Returns
     * @return true
     *  if underlying OS architecture is SPARC
     */
    public static final boolean isSparc()
    {
        // Lowercases with a fixed English locale so the result does not depend on the default
        // locale, and matches any name containing sparc, such as sparcv9.
        return getArchitecture().toLowerCase(Locale.ENGLISH).indexOf("sparc") > -1;
    } 

    /**
     * Returns
     * @return true
     *  if underlying OS is Solaris
     */
    public static final boolean isSolaris()
    {
        // Exact comparison against the lowercased OS name, not a substring test.
        return getOperatingSystemLowerCaseStr().equals("sunos");
    }

    /**
     * Returns
     * @return true
     *  if underlying OS is HPUX
     */
    public static final boolean isHPUX()
    {
        // Compares against the standardised OS string from the parent rather than the lowercased
        // name used by the other checks.
        return getStandardOperatingSystemStr().equals("hpux");
    }

    /**
     * Returns
     * @return true
     *  if underlying OS is Linux
     */
    public static final boolean isLinux()
    {
        return getOperatingSystemLowerCaseStr().equals("linux");
    }

    /**
     * Returns
     * @return true
     *  if underlying OS is AIX
     */
    public static final boolean isAIX()
    {
        return getOperatingSystemLowerCaseStr().equals("aix");
    }

    /**
     * Passing -1 for both numbers accepts any version; otherwise the string must contain a dot and
     * numeric major and minor parts, or substring or Integer.valueOf throws. Only major and minor
     * are compared: "5.10.1" against 5 and 9 gives major 5, then minor 10 from "10.1", and 10 >= 9
     * returns true.
     */
    public static final boolean isVersionStrEqualOrGreater(String aVersionStr, int aMajorVer, int aMinorVer)
    {

        if (aMajorVer == -1 && aMinorVer == -1)
            return true;

        int pos = aVersionStr.indexOf(".");
        int majVer = Integer.valueOf(aVersionStr.substring(0, pos));
        if (majVer < aMajorVer)
            return false;
        else if (majVer > aMajorVer)
            return true;

        // The minor part runs from after the first dot to the next dot, or to the end when there
        // is none, so "5.10" and "5.10.3" both yield 10.
        String tmpVer = aVersionStr.substring(pos + 1);
        pos = tmpVer.indexOf(".");

        int minVer = -1;
        if (pos > -1)
            minVer = Integer.valueOf(tmpVer.substring(0, pos));
        else
            minVer = Integer.valueOf(tmpVer);

        return minVer >= aMinorVer;
    }

    /**
     * A major of -1 accepts any version, and a minor of -1 accepts any minor once the majors are
     * equal; "5.10" against 5 and 9 returns false since 10 > 9, but against 5 and -1 it returns
     * true.
     */
    public static final boolean isVersionStrEqualOrLess(String aVersionStr, int aMajorVer, int aMinorVer)
    {
        if (aMajorVer == -1)
            return true;

        int pos = aVersionStr.indexOf(".");
        int majVer = Integer.valueOf(aVersionStr.substring(0, pos));
        if (majVer > aMajorVer)
            return false;
        else if (majVer < aMajorVer)
            return true;

        if (aMinorVer == -1)
            return true;

        String tmpVer = aVersionStr.substring(pos + 1);
        pos = tmpVer.indexOf(".");

        int minVer = -1;
        if (pos > -1)
            minVer = Integer.valueOf(tmpVer.substring(0, pos));
        else
            minVer = Integer.valueOf(tmpVer);

        return minVer <= aMinorVer;
    }

    /**
     * Cached like the other properties; a null result is read again on the next call.
     */
    private static String javaplugin_version = null;

    public static final String getJavaPluginVersion()
    {
        if (javaplugin_version == null)
        {
            javaplugin_version = getProperty("javaplugin.version");
        }
        return javaplugin_version;
    } // end getJavaPluginVersion

    private static String java_version = null;
    /**
     * java_major stays -1 until initJavaVersionValues has parsed java.version, and that value is
     * the flag it tests.
     */
    private static int java_major = -1;
    private static int java_minor = -1;
    private static int java_revision = -1;
    private static int java_build = -1;

    private static final void initJavaVersionValues()
    {
        if (java_major == -1)
        {
            // getVersionValues always returns four entries, so the indexes below are in range.
            int[] versionValues = getVersionValues(getJavaVersion());
            java_major = versionValues[0];
            java_minor = versionValues[1];
            java_revision = versionValues[2];
            java_build = versionValues[3];
        }
    } // end initJavaVersionValues


    /**
     * Splits a version string of the form major.minor.revision_build into its numeric parts.
     */
    private static final int[] getVersionValues(String version)
    {
        // Major and minor default to -1 and revision and build to 0, so a missing trailing part
        // compares as zero while a missing leading part compares below any real number.
        int len = 4;
        int[] values = new int[len];
        values[0] = -1;
        values[1] = -1;
        values[2] = 0;
        values[3] = 0;

        String vers = version;
        String line = null;
        // For example, "1.8.0_292" gives major 1, minor 8, revision 0 before the underscore and
        // build 292; "11.0.2-ea" gives 11, 0, 2 with build 0 since "ea" is not a number; a bare
        // "17" has no dot and gives 17, -1, 0, 0.
        int pos = vers.indexOf(".");
        if (pos > -1)
        {
            line = vers.substring(0, pos);
            if (jiBaseUtil.isNumber(line))
            {
                values[0] = jiBaseUtil.parseInt(line, -1);
            }
            vers = vers.substring(pos + 1);
            pos = vers.indexOf(".");
            if (pos > -1)
            {
                line = vers.substring(0, pos);
                if (jiBaseUtil.isNumber(line))
                {
                    values[1] = jiBaseUtil.parseInt(line, -1);
                }
                vers = vers.substring(pos + 1);
                // The revision ends at the first underscore, or at the first hyphen only if there
                // is no underscore.
                int pos2 = vers.indexOf("_");
                if (pos2 == -1)
                {
                    pos2 = vers.indexOf("-");
                }
                if (pos2 > -1)
                {
                    line = vers.substring(0, pos2);
                    if (jiBaseUtil.isNumber(line))
                    {
                        values[2] = jiBaseUtil.parseInt(line, 0);
                    }
                    vers = vers.substring(pos2 + 1);
                    pos = vers.indexOf("_");
                    pos2 = vers.indexOf("-");
                    // For the build, whichever of '_' and '-' comes first ends it, so a remainder
                    // of "45-b14" yields 45.
                    if (pos == -1 && pos2 > -1)
                    {
                        pos = pos2;
                    }
                    else if (pos2 > -1 && pos > pos2)
                    {
                        pos = pos2;
                    }
                    if (pos > -1)
                    {
                        line = vers.substring(0, pos);
                    }
                    else
                    {
                        line = vers;
                    }
                    if (jiBaseUtil.isNumber(line))
                    {
                        values[3] = jiBaseUtil.parseInt(line, 0);
                    }
                }
                else
                {
                    // With no separator after the minor part, as in "17.0.2", the rest is the
                    // revision, 2, and the build stays 0.
                    if (jiBaseUtil.isNumber(vers))
                    {
                        values[2] = jiBaseUtil.parseInt(vers, 0);
                    }
                }
            }
        }
        else if (jiBaseUtil.isNumber(vers))
        {
            values[0] = jiBaseUtil.parseInt(vers, -1);
        }

        return values;
    }

    public static final String getJavaVersion()
    {
        if (java_version == null)
        {
            java_version = getProperty("java.version");
        }
        return java_version;
    }


    /**
     * Revision and build are treated as 0, so any release with the given major and minor passes.
     */
    public static final boolean isJavaVersionOrLater(int major, int minor)
    {
        return isJavaVersionOrLater(major, minor, 0, 0);
    }

    /**
     * Compares major, minor, revision and build in turn, and the first field that differs decides;
     * build is checked only when all earlier fields are equal. With java.version "1.8.0_292", (1,
     * 8, 0, 300) fails on build while (1, 7, 9, 0) passes on minor.
     */
    public static final boolean isJavaVersionOrLater(int major, int minor, int revision, int build)
    {
        boolean versionMatches = false;
        // Parses java.version on first use so the fields compared below are set.
        initJavaVersionValues();
        if (java_major == major)
        {
            if (java_minor == minor)
            {
                if (java_revision == revision)
                {
                    if (java_build >= build)
                    {
                        versionMatches = true;
                    }
                }

                else if (java_revision > revision)
                {
                    versionMatches = true;
                }
            }
            else if (java_minor > minor)
            {
                versionMatches = true;
            }
        }
        else if (java_major > major)
        {
            versionMatches = true;
        }
        return versionMatches;
    }

    public static final boolean isWindowsServer2003()
    {
        if (isWindows())
        {
            // Needs an exact match with the whole os.version string, not a prefix; non-Windows
            // systems return false.
            return getOSVersion().toLowerCase().equals("5.2");
        }

        return false;
    }

    public static final boolean isWindowsServer2008()
    {
        if (isWindows())
        {
            String osName = getOperatingSystemLowerCaseStr();
            // Substring test on the lowercased OS name, read only on Windows.
            if (osName.indexOf("2008") > -1)
            {
                return true;
            }
        }
        return false;
    }

    /** Determine if the Operating System is 64 bit
     * @return True if the OS is 64 bit, false otherwise
     */
    public static final boolean isX64()
    {
        // Any of three substrings in the lowercased architecture marks 64 bit; a null architecture
        // returns false.
        boolean x64 = false;
        String architecture = getArchitecture();

        if (architecture != null)
        {

            String lowerCaseArchitecture = architecture.toLowerCase(Locale.ENGLISH);
            if (lowerCaseArchitecture.indexOf("x64") >= 0)
            {

                x64 = true;

            }
            else if (lowerCaseArchitecture.indexOf("amd64") >= 0)
            {

                x64 = true;
            }
            else if (lowerCaseArchitecture.indexOf("x86_64") >= 0)
            {

                x64 = true;
            }

        }

        return x64;
    }

    /** Determine if the Operating System is 32 bit
     * @return True if the OS is 32 bit, false otherwise
     */
    public static final boolean isX86(String osName)
    {
        // Lowercased substring match on x86 in the JVM architecture.
        boolean is32Bit = false;
        String architecture = getArchitecture();

        if (architecture != null)
        {

            String lowerCaseArchitecture = architecture.toLowerCase(Locale.ENGLISH);
            if (lowerCaseArchitecture.indexOf("x86") >= 0)
            {

                is32Bit = true;

            }
        }
        // Windows is always treated as x86
        if (!is32Bit && getOperatingSystemLowerCaseStr().indexOf("windows") >= 0)
        {
            is32Bit = true;
        }

        return is32Bit;

    }

    /**
     * Unlike isX86, this needs the whole lowercased architecture to be exactly x86.
     */
    public static final boolean isWindows_x86Architecture()
    {
        if (isWindows())
        {
            String tempArchitecture = getArchitecture();
            if (!jiStringUtil.isEmpty(tempArchitecture)
                    && "x86".equals(tempArchitecture.toLowerCase(Locale.ENGLISH)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 on Windows and -1 elsewhere; no other value is produced.
     */
    public static final int getWindowsOSType()
    {
        int osType = 0;
        if (!isWindows())
        {
            osType = -1;
        }
        return osType;
    }


    /**
     * Get the standard name for the chip architecture, e.g. sparc, pa-risc, x86 or x86_64
     *
     * @param aLog a TraceLogger to use for logging warnings/errors
     * @return The standard architecture name
     */
    public static final String getStandardArchitectureName(ji.logging.TraceLogger aLog)
    {
        // The uname result is preferred; on Windows, or when uname gave nothing, the JVM's os.arch
        // is used.
        String architecture = getOSDefinedArchitecture(aLog);
        if (architecture == null)
        {
            architecture = getArchitecture();
        }

        boolean is64Bit = false;
        // Only amd64 and x86_64 map to x86_64, compared after trimming and lowercasing; other
        // names containing 64, such as ia64, pass on unchanged here.
        if (architecture.indexOf("64") != -1)
        {
            String lowerCaseArchitecture = architecture.trim().toLowerCase(Locale.ENGLISH);
            if (lowerCaseArchitecture.equals("amd64") || lowerCaseArchitecture.equals("x86_64"))
            {
                architecture = "x86_64";
                is64Bit = true;
            }
        }

        String lowerCaseArchitecture = architecture;
        if (is64Bit == false)
        {
            // Names containing x86, i386 or i686, such as i686, become x86.
            if (lowerCaseArchitecture.indexOf("86") != -1)
            {
                if (lowerCaseArchitecture.indexOf("x86") != -1
                        || lowerCaseArchitecture.indexOf("i386") != -1
                        || lowerCaseArchitecture.indexOf("i686") != -1)
                {
                    architecture = "x86";
                }
            }
        }

        // The SPARC test reads the JVM os.arch, not the uname value, and overrides whatever was
        // chosen above.
        if (isSparc())
        {
            architecture = "sparc";
        }

        String operatingSystem = getStandardOperatingSystemStr();
        // On HP-UX, a name other than ia64 that contains 9000, as in 9000/800, becomes pa-risc;
        // ia64 is left as it is.
        if ((operatingSystem != null) && operatingSystem.equals("hpux") && architecture.equals("ia64") != true)
        {
            if ((architecture.indexOf("9000") != -1))
            {
                architecture = "pa-risc";
            }
        }

        return architecture;
    }

    /**
     * Gets the Operating System defined architecture.  This is often more detailed or specific than the
     * architecture reported by the Java VM
     *
     * @param log - a TraceLogger to use for logging warnings/errors
     * @return the architecture reported by uname, or null on Windows or if it could not be determined
     */
    public static final String getOSDefinedArchitecture(ji.logging.TraceLogger log)
    {
        // Cached after the first non-null result; on Windows nothing runs and null is returned on
        // every call.
        if (osDefinedArchitecture == null)
        {
            if (!isWindows())
            {
                // Try the -p option first and fall back to -m if it gives nothing useful
                osDefinedArchitecture = getUnixName("-p", log);
                // A result containing unknown, or no result at all, triggers the uname -m
                // fallback.
                if (osDefinedArchitecture == null || osDefinedArchitecture.indexOf("unknown") != -1)
                {
                    osDefinedArchitecture = getUnixName("-m", log);
                }
            }
        }
        return osDefinedArchitecture;
    }

    private static final String getUnixName(String option, ji.logging.TraceLogger log)
    {
        String stdOut = null;
        String[] args = {"uname", option};

        try
        {
            // The command line text is used only for the error message below.
            final String cmdLine = jiOSProcessExecutable.getCmdLine(args);
            // Get the uname into a string.

            java.lang.Process process = jiOSProcessExecutable.executeCmd(args, new boolean[]
            {
                false, false
            }, null, log, false);

            // stderr and stdout are drained on their own threads while waitFor blocks, so the
            // child cannot stall on a full pipe buffer.
            jiOSProcessExecutable.LogStreamGobbler errGobbler;
            errGobbler = new jiOSProcessExecutable.LogStreamGobbler(process.getErrorStream(),
                    log.getTraceBareLogger());
            jiOSProcessExecutable.StoreStreamGobbler outGobbler = new jiOSProcessExecutable.StoreStreamGobbler(process
                    .getInputStream(), log.getTraceBareLogger());
            errGobbler.start();
            outGobbler.start();

            int exitCode = process.waitFor();

            // Joining after waitFor makes sure each gobbler has finished reading before its stored
            // text or last message is used.
            errGobbler.join();
            outGobbler.join();

            // A non-zero exit logs the last stderr line, or the command line if there was none,
            // together with the exit code, and returns null.
            if (exitCode != 0)
            {
                String err = errGobbler.getLastMessage();
                if (jiStringUtil.isEmpty(err))
                {
                    err = "Error: " + cmdLine;
                }
                err += ", exitcode: " + exitCode;
                if (log != null)
                {
                    log.log(err);
                }
            }
            else
            {
                stdOut = outGobbler.getText();
                if (log != null)
                {
                    // stdOut is reassigned in this method, so a final copy is needed for the
                    // anonymous generator to capture it.
                    final String text = stdOut;
                    log.traceLog(new LogLineGenerator()
                    {

                        @Override
                        public String generateLogLine()
                        {
                            return "uname: " + text;
                        } // generateLogLine
                    });
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including an interruption during waitFor, is logged when a logger is
            // given, and null is returned.
            if (log != null)
            {
                log.log(null, t);
            }
        } // catch Throwable
        return stdOut;
    }

    // The build counts as encrypted when the test class no longer carries its original name.

    private static boolean encryptedBuildTested = false;
    /**
     * Starts as true, so a failure during the check leaves the build counted as encrypted.
     */
    private static boolean encryptedBuild = true;

    private static final class ObfuscateTest
    {
        public static final String CLASS_NAME = "ObfuscateTest";
    }

    public static final boolean isEncryptedBuild()
    {
        // The check runs once; encryptedBuildTested then makes later calls return the stored
        // answer.
        if (!encryptedBuildTested)
        {
            try
            {
                ObfuscateTest tester = new ObfuscateTest();
                if (tester.getClass().getName().endsWith(ObfuscateTest.CLASS_NAME))
                {
                    encryptedBuild = false;
                }
                else
                {
                    encryptedBuild = true;
                }
            } // end try
            catch (Throwable t)
            {
                // any failure is treated as an encrypted build
                encryptedBuild = true;
            } // end catch 

            encryptedBuildTested = true;
        }
        return encryptedBuild;
    } // end isEncryptedBuild


} // end jiSystemInfoUtil
