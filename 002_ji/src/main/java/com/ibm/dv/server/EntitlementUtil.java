package com.ibm.dv.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;

import ji.io.Entitlement;
import ji.io.EntitlementImpl;
import ji.io.FeatureVersion;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.server.util.ServletPathUtil;
import ji.server.util.cl.WorkingDirectoryException;
import ji.streamer.servlet.jiInvalidServerLicenseException;
import ji.util.jiStringUtil;

import valritor.logging.jiLogManager;

/**
 * <p>License File Location
 * <p>
 * The license files can be placed in one of three locations. The system will search
 * the following locations, in this order:
 * <p>
 *  1)  file/directory path explicitly given
 *  2)  the classpath
 *  3)  the configuration path (WEB-INF)
 *
 */
public class EntitlementUtil {

    /**
     * Creates the license of the given version.
     * <p>
     * Licenses are initialized in two ways:  either the license is given explicitly as a path, or the license is not provided, in which case the classpath
     * will be searched and the configuration path (WEB-INF) used as a last resort. If the given location holds no valid license, the default
     * location is tried.
     *
     * @param licenseName - name of the license
     * @param licensePath - string representing path where to look for the license file (ex. WEB-INF)
     * @param version - the FeatureVersion that this license should enforce
     * @param logName - the id used for logging
     * @param userDisplayName - a user display name for this license
     * @param servletContext - used to resolve the configuration path
     * @return the created Entitlement object
     * @throws ji.streamer.servlet.jiInvalidServerLicenseException, if the entitlement is invalid
     */
    public static Entitlement createLicense(String licenseName, String licensePath, FeatureVersion version, String logName, String userDisplayName, ServletContext servletContext) throws jiInvalidServerLicenseException
    {
        // Builds and validates at the given path first; validateLicense returns null only when the
        // license loaded and passed validation.
        EntitlementImpl entitlement = createEntitlement(logName, licenseName, licensePath, version, userDisplayName, servletContext);
        String errorMessage = validateLicense(entitlement, logName);
        if (errorMessage != null) {
            // try and load the license from the default location (WEB-INF)
            jiLogger logger = jiLogManager.getLogger( logName);
            logger.log("License location: '" + licensePath + "' contains invalid license file '" + licenseName + "', retrieving licenses from default location.");
            // Retry with a null path so only the classpath and WEB-INF are searched; a valid
            // license there replaces the rejected one.
            entitlement = createEntitlement(logName, licenseName, null, version, userDisplayName, servletContext);
            errorMessage = validateLicense(entitlement, logName);

            if (errorMessage != null ) {
                // NOTE: If the defined license location does not contain a valid license, and the
                // default location does not either, throw exception
                String exceptionMsg = null;
                // "nodata" is matched exactly and mapped to a localized message; any other error
                // text is shown to the user after the display name.
                if("nodata".equals(errorMessage)) {
                    exceptionMsg = jiMsg.strRes(1683, logName);

                } else {
                    exceptionMsg = userDisplayName + ":  the license is invalid. " + errorMessage;
                }
                throw new jiInvalidServerLicenseException(exceptionMsg);
            }
        }
        return entitlement;
    }

    private static EntitlementImpl createEntitlement(String logName,
            String licenseName, String licensePath, FeatureVersion version,
            String userDisplayName, ServletContext servletContext) throws jiInvalidServerLicenseException
    {
        jiLogger logger = jiLogManager.getLogger(logName);
        String actualPathToLicenses = null;
        try {
            // check if a license file is present at the given location
            actualPathToLicenses = getActualLicensePath(licenseName, licensePath,
                    EntitlementUtil.class.getClassLoader(), logName, logger, userDisplayName, servletContext).toExternalForm();
        } catch (jiInvalidServerLicenseException e) {
            // if not in given location, then check the default locations
            actualPathToLicenses = getActualLicensePath(licenseName, null,
                    EntitlementUtil.class.getClassLoader(), logName, logger, userDisplayName, servletContext).toExternalForm();
        }
        // The stored location is a directory URL; the license name is kept separately and joined
        // with it when the license is loaded.
        return new EntitlementImpl(licenseName, actualPathToLicenses, false,
                ServerVersionUtils.getInternalVersionNumber(), version);
    }

    /**
     * Returns the URL to the actual location of the license file
     *
     * @param licenseName
     * @param licensePath
     * @param classloader
     * @param logName
     * @param userDisplayName
     * @param servletContext
     * @return the url to the actual location of the license file
     * @throws jiInvalidServerLicenseException if a license could not be found
     */
    public static URL getActualLicensePath(String licenseName,
            String licensePath, ClassLoader classLoader, String logName,
            jiLogger logger, String userDisplayName, ServletContext servletContext) throws jiInvalidServerLicenseException {
        // The search order is explicit path, then classpath, then WEB-INF; each step runs only
        // when the earlier ones found nothing.
        URL licenseFilePath = EntitlementUtil.getURLAsFilePath(licenseName, licensePath, servletContext, logger, logName);

        if (licenseFilePath == null) {
            // The classpath lookup checks only that the resource exists; it does not call
            // validateLicensePath like the other two steps do.
            licenseFilePath = getURLAsResource(licenseName, licensePath, classLoader, logger, logName);
        }

        if (licenseFilePath == null) {
            licenseFilePath = getURLFromConfigPath(licenseName, servletContext, logger, logName);
        }
        // A null result is possible only when the config path resolves to null, because errors on
        // the last step throw instead.
        return licenseFilePath;
    }

    private static URL getURLAsFilePath(String licenseName, String licensePath, ServletContext servletContext, jiLogger logger, String logName) {
        URL licenseFilePath = null;
        try {
            // An empty or null path skips this step, so the classpath and WEB-INF are searched.
            if (!jiStringUtil.isEmpty(licensePath)) {
                licenseFilePath = ServletPathUtil.resolveConfigPathURL(licensePath, servletContext, logger, false, false, "License Path");
                if (licenseFilePath != null) {
                    EntitlementUtil.validateLicensePath(licenseFilePath, licenseName, "File Path");
                    if (logger != null) {
                        logger.log("License File explicitly defined at: " + licensePath);
                    }
                }
            }
        } catch(Exception exp) {
            // Any failure, including an unreachable license file, is logged and turned into null
            // so the next location is tried.
            jiLogManager.handleException(logName, exp);
            licenseFilePath = null;
        }

        return licenseFilePath;
    }

    private static URL getURLAsResource(String licenseName, String licensePath, ClassLoader classLoader, jiLogger logger, String logName) {
        URL url = null;
        if (classLoader != null) {
            // The license name is used as the resource name, so the file must sit at the classpath
            // root or at a matching relative path.
            url = classLoader.getResource(licenseName);
            if (url != null) {
                // isolate path to the licensing directory by stripping the license name off the resource URL
                String baseURL = url.toString();
                try {
                    // Removing the name keeps the trailing separator, for example
                    // ".../classes/lic-server.v1" becomes ".../classes/", so the name can later be
                    // resolved against it.
                    baseURL = baseURL.substring(0,baseURL.length() - licenseName.length());
                    if (logger != null) {
                        logger.log("License File found on the classpath: " + baseURL);
                    }
                    url = new URL(baseURL);
                } catch (MalformedURLException mue) {
                    // On a malformed URL the full resource URL, with the name still on it, is
                    // returned.
                    jiLogManager.handleException(logName, mue);
                }
            }
        } else {
            if (logger != null) {
                logger.log("No classloader so cannot retrieve license file from classpath");
            }
        }
        return url;
    }

    private static URL getURLFromConfigPath(String licenseName, ServletContext servletContext, jiLogger logger, String logName) throws jiInvalidServerLicenseException {
        URL licenseFilePath = null;
        try {
            // WEB-INF is the last resort; a failure to resolve the working directory here is
            // reported as a license error rather than swallowed.
            licenseFilePath = ServletPathUtil.resolveConfigPathURL("WEB-INF", servletContext, logger, false, false, "Default License Path");
        } catch (WorkingDirectoryException e) {
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            throw new jiInvalidServerLicenseException(message);
        }
        if (licenseFilePath != null) {
            EntitlementUtil.validateLicensePath(licenseFilePath, licenseName, "Configuration path");
            if (logger != null) {
                logger.log("License File found in default location: " + licenseFilePath.toExternalForm());
            }
        }
        return licenseFilePath;
    }



    /**
     * Validates the given entitlement, and returns an error message if invalid.
     *
     * @param entitlement
     * @return error message if invalid, null otherwise
     */
    private static String validateLicense(EntitlementImpl entitlement, String logName) {
        // Stays null only when loading and validation both succeed.
        String errorMessage = null;
        try {
            entitlement.initAndDownload(logName, null, null, false);

            errorMessage = entitlement.getLoadingError();

            if(errorMessage == null) {
                // Validation runs only after a clean load, so a loading error is reported ahead of
                // any validation error.
                errorMessage = entitlement.validateLicense(logName, null, false);
            }
        }
        catch(Exception exp)
        {
            // convert the exception into a user-visible error message
            jiLogManager.handleException(logName, exp);
            // A message set before the exception is kept; otherwise the exception text is used,
            // which may itself be null.
            if (errorMessage == null){
                errorMessage = exp.getMessage();
            }
        }
        return errorMessage;
    }

    /**
     * Checks that the given path is valid (can be navigated to), and throws an exception if it is not
     *
     * @param path
     * @param licenseName
     * @param messagePrefix
     *
     * @throws jiInvalidServerLicenseException
     */
    public static void validateLicensePath(URL path, String licenseName,
            String messagePrefix) throws jiInvalidServerLicenseException {
        URL licenseFile;
        try {
            // Resolves the name against the directory URL; the base must end with a separator or
            // its last segment is replaced.
            licenseFile = new URL(path, licenseName);
        } catch (MalformedURLException e) {
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            throw new jiInvalidServerLicenseException(message);
        }
        try {
            URLConnection u = licenseFile.openConnection();
            InputStream in = null;
            try {
                // Connecting is enough to show the file can be reached; nothing is read, and the
                // stream is opened only so it can be closed.
                u.connect();
            } finally {
                // close whichever stream the connection opened;
                // for HTTP connections prefer the error stream
                if (u instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection)u;

                    in = h.getErrorStream();
                    if (in == null) {
                        in = h.getInputStream();
                    }
                } else {
                    in = u.getInputStream();
                }
                jiIOUtil.closeQuietly(in);
            }
        } catch (IOException e) {
            StringBuilder message = new StringBuilder(messagePrefix);
            // A null name means the directory itself is being checked, so the message blames the
            // location instead of a file.
            if(licenseName != null) // defined a license file name, report it
            {
                message.append(" - could not find the license file at: ");
                message.append(licenseFile.toExternalForm());
            }
            else
            {
                message.append(path.toExternalForm());
                message.append(" is not a valid location/directory for the license file." + "  ");
            }
            String secondLine = e.getMessage();
            if (secondLine == null) {
                secondLine = e.toString();
            }
            message.append("\n");
            message.append(secondLine);

            throw new jiInvalidServerLicenseException(message.toString());
        }
    }


}
