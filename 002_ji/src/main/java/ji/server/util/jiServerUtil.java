package ji.server.util;

import com.ibm.dv.server.ViewOnePlatformService;

import java.awt.GraphicsEnvironment;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.server.repository.ModifiedCheckType;
import ji.server.util.cl.WorkingDirectoryException;
import ji.util.ServiceException;
import ji.util.jiCommonUtil;
import ji.util.jiPropertyMap;
import ji.util.jiSystemInfoUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Server-side helpers for localized messages, resource and jar location, path checks and the AWT
 * headless startup check.
 */
public class jiServerUtil extends jiServerBaseUtil
{
    private static final String SERVER_ERROR = "Server Error";

    protected static final String DEFAULT_MODIFIEDDOCUMENTCHECKMETHOD = "lastmodified";

    private static final String WORKING_PATH = "<workingpath>";

    /**
     * The error text comes from the exception's message code, and its arguments pick the overload.
     * String message args win over message-code args, and with neither the code is localized bare.
     */
    public static final String getLocalizedErrorMessage(ServiceException e,
            String lang, String id)
    {
        final String errorMessage;

        if (e.getMessageArgs() != null)
        {
            errorMessage = clientLocalize(e.getMessageCode(), e.getMessageArgs(),
                    lang, id);
        }
        else
        {
            if (e.getMessageCodeArgs() != null)
            {
                errorMessage = clientLocalize(e.getMessageCode(), e.getMessageCodeArgs(),
                        lang, id);
            }
            else
            {
                errorMessage = clientLocalize(e.getMessageCode(),
                        lang, id);
            }

        }

        return errorMessage;
    }

    /**
     * Localize the string for client side
     *
     * @param msgID
     * @param lang
     * @param id
     * @return
     */
    public static final String clientLocalize(int msgID, java.util.Locale lang,
            String id)
    {
        return clientLocalize(msgID, (String[]) null, lang, id);
    }

    /**
     * Localize the string for client side
     *
     * @param msgID
     * @param args
     * @param lang
     * @param id
     * @return
     */
    public static final String clientLocalize(int msgID, String[] args,
            java.util.Locale lang, String id)
    {
        return clientLocalize(msgID, args, lang.getLanguage(), id);
    }

    /**
     * Returns the default modified document check method for the platform of the given service.
     */
    public static final String getDefaultModifiedCheckTypePrototype(ViewOnePlatformService service)
    {
        // Any platform not in the list below keeps the lastmodified check.
        String checkType = DEFAULT_MODIFIEDDOCUMENTCHECKMETHOD;

        String platformType = service.getPlatformType();
        // The four platform types below compare documents by unique id instead of modification
        // time. The match is exact and case-sensitive.
        if ("navigator".equals(platformType) || "FileNET_Redaction".equals(platformType)
                || "Workplace".equals(platformType) || "WorkplaceXT".equals(platformType))
        {
            checkType = ModifiedCheckType.UNIQUE_ID.getKey();
        }

        return checkType;
    }

    /**
     * Localize the string for client side
     *
     * @param msgID
     * @param lang
     * @param id
     * @return
     */
    public static final String clientLocalize(int msgID, String lang, String id)
    {
        return clientLocalize(msgID, (String[]) null, lang, id);
    }

    /**
     * Localize the string for client side
     *
     * @param msgID
     * @param args
     * @param lang
     * @param id
     * @return
     */
    public static final String clientLocalize(int msgID, String[] args,
            String lang, String id)
    {
        return clientLocalize(msgID, args, false, lang, id);
    }

    /**
     * Localize the string for client side
     *
     *
     * @param msgID
     * @param args
     * @param lang
     * @param id
     * @return
     */
    public static final String clientLocalize(int msgID, String args[],
            boolean escapeStrings, String lang,
            String id)
    {
        String ret = SERVER_ERROR;
        try
        {
            ret = jiMsg.strRes(msgID, args, escapeStrings, lang, id);
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(id, ex);
        }
        return ret;
    }

    /**
     * Localize the string for client side
     *
     * @param msgID
     * @param args
     * @param lang
     * @return
     */
    public static final String clientLocalize(int msgID, int args[],
            String lang, String id)
    {
        String ret = SERVER_ERROR;
        try
        {
            ret = jiMsg.strRes(msgID, args, lang, id);
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(id, ex);
        }
        return ret;
    }

    /**
     * Unlike clientLocalize, a lookup failure here is rethrown wrapped in jiServerModuleException
     * rather than hidden behind a fixed text.
     */
    public static String strRes(int msgID, String args[], String lang, String id)
            throws jiServerModuleException
    {
        try
        {
            return jiMsg.strRes(msgID, args, lang, id);
        }
        catch (Exception ex)
        {
            throw new jiServerModuleException(ex);
        }
    }

    /**
     * Validates that the given path is a writeable directory contained within the given
     * baseDir.
     * @param dirPath - path to a directory.
     * @param baseDir - base dir that the path should be contain within.
     * @return error if directory is invalid or not contained in baseDir, else null.
     * @see ServerPathUtil#validateWritablePath
     */
    public static final String validateWritablePath(String dirPath, File baseDir)
    {
        return ServerPathUtil.validateWritablePath(dirPath, baseDir);
    }

    /**
     * This method returns the directory of the server viewone.jar File, worked out from the
     * URL of the jar. Returns null if the URL could not be processed.
     */
    public static File getServerJar(jiLogger logger, String errorLang,
            ClassLoader serverClassLoader, String platformResource) throws jiServerModuleException
    {
        File rtn = null;
        URL jarURL = null;

        try
        {
            //Try and get performance jar URL
            jarURL = ServerPathUtil.getViewoneJarURL(platformResource, serverClassLoader, logger);
        }
        catch(ServerResourceExtractionException srul)
        {
            String signatureFile = srul.getResourceFile();

            String logmsg = "Failed to extract resources: " +
                    " missing signature file - " + signatureFile;

            // Message 1674 takes the missing signature file name as its single argument.
            throw new jiServerModuleException(
                    1674,
                        new String[] { signatureFile }, logmsg);
        }

        try
        {
            String protocol = jiBaseUtil.toLowerCase(jarURL.getProtocol());

            // This is a substring test, so any protocol containing "jar" takes this branch. The
            // file part is the inner URL, for example file:/opt/app/lib/x.jar!/res, and it must
            // itself be a file URL.
            if(protocol.indexOf("jar") != -1)
            {
                if(logger != null)
                {
                    logger.log("Processing jar protocol");
                }
                String externalForm = jarURL.getFile();

                URL innerResource = new URL(externalForm);

                if(logger != null)
                {
                    logger.log("Inner resource location = " + innerResource.toExternalForm());
                }

                if("file".equals(innerResource.getProtocol()))
                {
                    String file = innerResource.getFile();

                    String dir = null;

                    // Cutting at the last '!' turns /opt/app/lib/x.jar!/res into
                    // /opt/app/lib/x.jar. That is the jar path, not its parent directory. The
                    // parent is taken only when there is no '!'.
                    if(file.lastIndexOf('!') > -1)
                    {
                        //The URL contains a !, strip this as we need to get the parent
                        //directory of the jar file, not the path to the jar file within
                        //the jar file.
                        dir = file.substring(0, file.lastIndexOf("!"));
                    }
                    else
                    {
                        File parentDir = new File(file).getParentFile();
                        dir = parentDir.getAbsolutePath();
                    }

                    // The jar branch decodes with plus handling, while the zip and file branches
                    // use decodeURL. Keep each branch's decoder so paths containing '+' keep
                    // resolving as they do now.
                    dir = decodeURLWithPlus(dir);

                    File parent = new File(dir);
                    rtn = parent;
                }
                else
                {
                    throw new MalformedURLException("Failed to extract resources" +
                            " from jar: " + platformResource +
                            "\nlocation provided " +
                            innerResource.toExternalForm());
                }
            }
            else if("zip".equals(protocol) || "vfszip".equals(protocol))
            {
                if(logger != null)
                {
                    logger.log("Processing zip protocol");
                }

                String file = jarURL.getFile();

                if(logger != null)
                {
                    logger.log("Got file: " + file);
                }
                File parent = null;

                String parentDir = null;

                if(file.lastIndexOf('!') > -1)
                {
                    //The URL contains a !, strip this as we need to get the parent
                    //directory of the jar file, not the path to the jar file within
                    //the jar file or zip file for jboss
                    parentDir = file.substring(0, file.lastIndexOf("!"));
                }
                else
                {
                    parent = new File(file).getParentFile();
                    parentDir = parent.getAbsolutePath();
                }

                parentDir = decodeURL(parentDir);

                parent = new File(parentDir);

                rtn = parent;
            }
            else if("file".equals(protocol) || "vfsfile".equals(protocol))
            {
                //Will be file protocol
                if(logger != null)
                {
                    logger.log("Processing file protocol");
                }
                // A file URL is returned as-is after decoding, with no parent step. The resource
                // path itself is taken as the directory.
                String file = decodeURL(jarURL.getFile());
                File parentFile = new File(file);
                rtn = parentFile;
            }
            else
            {
                throw new MalformedURLException("Could not extract resources" +
                        " from " + platformResource + " using performance method" +
                        " as protocol is not supported: " + jarURL.toExternalForm());
            }
        }
        catch(MalformedURLException mue)
        {
            if(logger != null)
            {
                logger.log("Failed to extract resources: invalid URL", mue);
            }
            else
            {
                jiLogManager.handleException(errorLang, mue);
            }
        }

        return rtn;

    }

    /**
     * This method gets the named sub directory within the base directory, delegating to
     * ServerPathUtil with cache tracing enabled if configured.
     *
     * @param dirPath
     * @param pathDir
     * @param clsDirSuffix
     * @param logger
     * @return
     * @throws ji.server.util.jiServerModuleException
     */
    public static final File getTemporaryDirectory(String dirPath,
            File pathDir, String clsDirSuffix, jiLogger logger) throws jiServerModuleException
    {
        // The cache-trace flag is read on every call, so changing the trace setting affects the
        // next directory lookup.
        boolean isTracing =  jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE);
        try
        {
            return ServerPathUtil.getTemporaryDirectory(dirPath, pathDir, clsDirSuffix, logger, isTracing);
        }
        catch(WorkingDirectoryException wde)
        {
            throw new jiServerModuleException(wde);
        }
    }

    /**
     * Valiadates the resources directory. The directory is required to exist and
     * the ver.v1 file must exist in it.
     */
    public static String validateResourcePath(File dir)
    {
        String rtn = null;

        if(dir.exists())
        {
            File viewoneJar = new File(dir, "ver.v1");

            if(viewoneJar.exists() == false)
            {
                rtn = "The resourcePath must point to the server based install of ViewONE.";
            }
        }
        else
        {
            rtn = "The resourcePath must point to a valid directory.";
        }

        return rtn;
    }

     /**
     * Checks to deteremine if the platform specific resource jar file is of the correct version.
     *
     * @param jarErrorLanguage The language for the error message.
     * @return Returns null if the versions are correct, or an errro string if they are not or the resource jar file is
     * not found.
     */
    public static final String isResourceJarVersionError(String jarErrorLanguage)
    {
        String error = null;

        // Platform names are compared in lower case against platformResources, and the same string
        // builds the jar base name below.
        String platformStr = jiSystemInfoUtil.getStandardOperatingSystemStr().toLowerCase();

        boolean found = false;

        for(int i = 0 ; i < jiServerPlatformResourceList.platformResources.length ; i++)
        {
            if(platformStr.equals(jiServerPlatformResourceList.platformResources[i]))
            {
                found = true;
                break;
            }
        }

        if(found == true)
        {
            //Version check the jars
            if(System.getProperty("ignorejicheck") == null)
            {
                String jarBaseName = "com.ibm.dv." + platformStr + ".jiv2";

                String checkVersion = jiCommonUtil.getServerPlatformResourceJar();

                // The base name is built from a literal prefix, so this test always passes.
                if(jiBaseUtil.isEmpty(jarBaseName) == false)
                {
                    //Check the jar file versions
                    error = jiVersionUtils.isModuleClassVersionError(
                            jarBaseName, checkVersion, true, false, jarErrorLanguage);
                }
            }

        }

        return error;
    }

    /**
     * Only Linux and Solaris are checked, and other systems return at once. The call throws when
     * no usable GUI is found and headless mode was not set, so startup can stop there.
     */
    public static final void checkAwtHeadless(final jiLogger logger,
                                              String jarErrorLanguage) throws jiServerModuleException
    {
        if (jiSystemInfoUtil.isLinux() || jiSystemInfoUtil.isSolaris())
        {
            // Linux systems are prone to starting an X windows session even when headless=true is set.
            // By calling Toolkit.getDefaultToolkit() we will trigger the creation of a GNU X Windows
            // connection. If the DISPLAY environment variable points to a non-existent X server then the
            // native JNI code is stuck waiting for i/o of the socket, so the toolkit is accessed in a
            // separate thread and the check times out.

            boolean checkFailed = false;

            final String msg1 = "Checking for a default AWT Toolkit. This is for AWT Headless check";
            logger.log(msg1);

            // The toolkit is created on its own thread so a hang in native code cannot block the
            // caller. The thread is not a daemon.
            Thread toolKitCheckThread = new Thread(new Runnable()
            {
                public void run()
                {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                }
            });

            toolKitCheckThread.start();

            // The wait is 500 polls of 10 ms each, about 5 seconds in total. An interrupted sleep
            // still counts as one poll.
            int pollsLeft = 500;
            while (toolKitCheckThread.isAlive() && (pollsLeft > 0))
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException iex)
                {
                }
                pollsLeft--;
            }

            // Reaching zero means the thread was still alive after every poll, so this counts as a
            // timeout. If the thread ends during the very last poll, it is also reported as a
            // timeout.
            if(pollsLeft == 0)
            {
                // thread stuck
                checkFailed = true;
                final String msg2 = "Timeout occurred while starting server. Possible reason: The DISPLAY environment variable points to a non-existent X server.";
                logger.log(msg2);
                // Interrupting may not free a thread stuck in native I/O. The join waits at most
                // 100 ms, and the thread can stay alive afterward.
                toolKitCheckThread.interrupt();
                try
                {
                    toolKitCheckThread.join(100);
                }
                catch ( InterruptedException iex )
                {
                }
            }
            else
            {
                final String msg3 = "AWT Headless check for Default Toolkit succeeded - now do explicit headless check";
                logger.log(msg3);
            }


            // see if there is a GUI present for this server instance
            if(GraphicsEnvironment.isHeadless() == false)
            {
                //Even though headless property has not been set there may still be a load of other reasons preventing access to the GUI.
                if(checkFailed == false)
                {

                    try
                   {
                        // Reading a system color touches the display. Any Throwable here,
                        // including an Error, means the GUI cannot be reached.
                        SystemColor color = SystemColor.control;
                        String logmsg = "The server is running with a GUI.";
                        logger.log(logmsg);
                   }
                   catch(Throwable t)
                   {
                       //If this is thrown the GUI cannot be accessed
                       checkFailed = true;
                   }
                }
            }
            else if(checkFailed == false)
            {
                String logMessage = "The server is NOT running with a GUI and been configured to run headless.";
                logger.log(logMessage);
            }

            if(checkFailed)
            {
                String message = "Problem occurred starting the servlet. The server is running on a system with no GUI and so the system property java.awt.headless needs to be set to true at startup";
                logger.log(message);
                throw new jiServerModuleException(message);
            }
            else
            {
                logger.log("Server headless check has succeeded");
            }
        }
    }

    /**
     * Returns the first platform resource name contained in the string returned from the
     * redaction engine, or null if none is found.
     */
    public static String getOperatingSystemFromPdfRedactionEngine(String str)
    {
        String rtn = null;

        if(jiBaseUtil.isEmpty(str) == false)
        {
            for(int i = 0 ; rtn == null && i < jiServerPlatformResourceList.platformResources.length ; i++)
            {
                if(str.indexOf(jiServerPlatformResourceList.platformResources[i]) != -1)
                {
                    rtn = jiServerPlatformResourceList.platformResources[i];
                }
            }
        }

        return rtn;
    }

    /**
     * A root starting with <workingpath> (any letter case) has that prefix swapped for the
     * calculated working path. For example, <WorkingPath>/cache with working path /srv/w gives
     * /srv/w/cache.
     */
    public static String getWorkingPath(jiPropertyMap props, String workingPathProperty, String bundleName)
    {
        String workingPath = jiPropertyUtil.getString(props,
                "calculatedworkingpath", null);

        String relativeRoot = props.getProperty(workingPathProperty,  bundleName);

        // If the relativeRoot does not exist, use the default related location.
        String tmpRoot = null;
        // An empty property value falls back to the bundle name, just like a missing one.
        if (jiUtil.isEmpty(relativeRoot)) {
            relativeRoot = bundleName;
        }

        if (relativeRoot != null && relativeRoot.toLowerCase(Locale.ENGLISH).startsWith(WORKING_PATH)) {
            // A <workingpath> root needs calculatedworkingpath to be set beforehand. Without it
            // this throws IllegalArgumentException.
            if (workingPath == null) {
                throw new IllegalArgumentException("Working path has not been calculated yet.");
            }

            tmpRoot = new StringBuilder(relativeRoot).replace(0, WORKING_PATH.length(), workingPath)
                .toString();
        } else {
            tmpRoot = relativeRoot;
        }
        return tmpRoot;
    }
}
