/*
 * Turns the HTTP status of a repository session connection into either a normal return or a
 * RepositoryAccessException. Only 200 returns. Redirects, 401/403, 400, 404 and every other code
 * throw, using a status-line message when one is available. A redirect to a location containing
 * the configured sign-in resource is reported as a logged-out user, and all logging is skipped
 * when the logger is null.
 */
package ji.streamer.servlet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ji.logging.jiLogger;
import ji.streamer.servlet.documents.RepositoryAccessException;

public class jiLoginAnalysis {

    /**
     * debugXmlString prefixes the redirect log lines. signInResource may be null, and then no
     * redirect is treated as a sign-in.
     */
    public static void checkResponse(jiSessionConnection connection, jiLogger logger, String signInResource, String debugXmlString) throws IOException {
        int code;
        String errorMessage = null;
        final URLConnection conn = connection.getConnection();
        if (conn != null) {
            // For HTTP connections, header field 0 is the status line. It becomes the exception
            // message for redirects and for 400, 401, 403 and 404.
            errorMessage = conn.getHeaderField(0);
            if (errorMessage != null && errorMessage.startsWith("HTTP")) {
                // Trim off "HTTP/1.1 xxx " server error prefix to report a
                // cleaner error message to user.
                int pos = errorMessage.indexOf(' ');
                // Only the text up to the first space is removed, so "HTTP/1.1 404 Not Found"
                // becomes "404 Not Found". A line with no space, or whose only space is its last
                // character, is kept as it is.
                if (pos >= 0 && pos < errorMessage.length() - 1) {
                    errorMessage = errorMessage.substring(pos + 1);
                }
            }
        }
        // The code is stored for the exceptions, while the redirect log lines call getResponseCode
        // again.
        switch (code = connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
                String loc = connection.getLocation();
                if (loc != null) {
                    if (logger != null) {
                        logger.log(debugXmlString + ".  We have been redirected via response " + connection.getResponseCode() + " to " + loc);
                    }
                    if (signInResource != null) {      
                        if (loc.contains(signInResource)) {
                            // A sign-in redirect throws with the flag set to true, as 401 and 403
                            // do. Other redirects fall through to the throw below, which uses
                            // false.
                            throw new RepositoryAccessException(code, "User is currently logged out", true);
                        } else {
                            if (logger != null) {
                                logger.log(debugXmlString + ".  Cannot find URL configured for \"signInResource\"");
                            }
                        }
                    } else {
                        if (logger != null) {
                            logger.log(debugXmlString + ".  Redirect occurred but no \"signInResource\" configuration supplied.");
                        }
                    }
                } else {
                    if (logger != null) {
                        logger.log(debugXmlString + ".  We have been redirected via response " + connection.getResponseCode() + " to an unknown location");
                    }
                }
                if (logger != null) {
                    logger.log("Server response: " + connection.getResponseErrorMessage());
                }
                // Every redirect that did not match the sign-in resource ends here, whether or not
                // a location was given.
                throw new RepositoryAccessException(code, errorMessage == null ? "Cannot process redirect" : errorMessage, false);
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                if (logger != null) {
                    logger.log("Server response: " + connection.getResponseErrorMessage());
                }
                throw new RepositoryAccessException(code, errorMessage == null ? "Access denied" : errorMessage, true);

            case HttpURLConnection.HTTP_BAD_REQUEST:
                if (logger != null) {
                    logger.log("Bad request.");
                    logger.log("Server response: " + connection.getResponseErrorMessage());
                }
                throw new RepositoryAccessException(code, errorMessage == null ? "Invalid request" : errorMessage, false);
            case HttpURLConnection.HTTP_NOT_FOUND:
                if (logger != null) {
                    logger.log("File not found in repository. Cookies on request: " + connection.hasCookies());
                    logger.log("Server response: " + connection.getResponseErrorMessage());
                }
                throw new RepositoryAccessException(code, errorMessage == null ? "File not found in repository" : errorMessage, false);
            default:
                // Any other codes result in the throw of this repository exception
                if (logger != null) {
                    logger.log("Server response: " + connection.getResponseErrorMessage());
                }
                // Unlisted codes, such as 500, report the numeric code and ignore the status-line
                // text.
                throw new RepositoryAccessException(code, "Server response code: " + connection.getResponseCode(), false);
        }
    }

}
