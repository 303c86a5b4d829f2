/*
 * Makes one login attempt while it is being constructed and records whether it worked. It connects
 * to the login URL using the client's session cookies and the configured cookie names, lets
 * jiLoginAnalysis check the response, then disconnects. Any failure, whether a malformed address,
 * a protocol error or another exception, is logged and leaves the result false; isSuccess reports
 * it.
 */
package ji.streamer.servlet;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.servlet.http.Cookie;

import ji.logging.jiLogger;

public class jiHttpLogin {
    /**
     * Fixed at construction: true only when both connect and the response check complete without
     * throwing.
     */
    private final boolean success;

    public jiHttpLogin(
    		final String loginurl,
    		final String loginId,
    		final String sessionCookieList[][],
    		final Cookie[] clientSesCookies,
    		final String loginparamname,
    		final jiLogger logWriter)
    		throws UnsupportedEncodingException
    {
        int numLoginAttemptsLeft = 0;
        boolean connected = false;
        final jiSessionConnection sessionConnection = new jiSessionConnection(clientSesCookies);
        try
        {
            sessionConnection.connect(new URL(loginurl), sessionCookieList, loginId);
            jiLoginAnalysis.checkResponse(sessionConnection, logWriter, loginparamname, loginurl);
            connected = true;
            sessionConnection.disconnect();
        }

        catch (MalformedURLException e)
        {
            connected = false;
            log(logWriter, "Login address format incorrect:  " + loginurl);
        }
        catch (ProtocolException e)
        {
            connected = false;
            log(logWriter, "Network error: " + e.getMessage());
        }
        catch (Exception e)
        {
            connected = false;
            log(logWriter, e.getMessage() + ": " + loginurl);
        }

        success = connected;
    }


    public boolean isSuccess() {
        return success;
    }
    
    
    /**
     * Writes to standard output when no logger was supplied.
     */
    private void log(final jiLogger logWriter, final String message) {
        if (logWriter != null) {
            logWriter.log(message);
        } else {
            System.out.println(message);
        }
    }
}
