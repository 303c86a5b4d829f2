/*
 * Parses an HTTP status line such as "HTTP/1.1 200 OK" into protocol version, numeric code and
 * message, all in the constructor. It first assumes version-code-message order, then code-version
 * order. When neither fits or no token mentions http, it falls back to scanning every
 * space-separated token. A code of -1 marks a line that yielded no number, which isValid reports.
 */
package ji.http;

import java.util.Locale;
import java.util.StringTokenizer;

public class HttpStatusHeader {

    private String protocolVersion;
    private int serverResponseCode;
    private String serverResponseMessage;

    public HttpStatusHeader(String firstHeaderLine) {
        protocolVersion = null;
        serverResponseCode = -1;
        serverResponseMessage = null;
        if (firstHeaderLine != null) {
            // Spaces are returned as tokens so that the message part keeps its inner spacing when
            // the remaining tokens are concatenated.
            StringTokenizer st = new StringTokenizer(firstHeaderLine, " ", true);
            String part1 = null;
            String part2 = null;
            String part3 = null;
            // skip separators up to the first and second tokens
            while (st.hasMoreTokens() && " ".equals(part1 = st.nextToken())) ;
            // After the skip loop part1 holds the first non-space token, or the last token read if
            // only spaces remain.
            part2 = part1;
            while (st.hasMoreTokens() && " ".equals(part1 = st.nextToken())) ;
            // With a one-word line the second loop never runs, so part3 equals part2 and both
            // parses below fail.
            part3 = part1;
            StringBuilder sb = new StringBuilder();
            while (st.hasMoreTokens())
                sb.append(st.nextToken());

            String firstHeaderRest = sb.toString().trim();
            // first try proper parsing
            boolean wrongOrder = false;
            try {
                protocolVersion = part2;
                // For "HTTP/1.1 200 OK" this yields version "HTTP/1.1", code 200 and message "OK".
                serverResponseCode = Integer.parseInt(part3.trim());
                serverResponseMessage = firstHeaderRest;
            } catch (NumberFormatException e) {
                // Handles the swapped order: for "200 HTTP/1.1 OK" the first parse fails on
                // "HTTP/1.1", and this one gives code 200 and version "HTTP/1.1".
                try {
                    serverResponseCode = Integer.parseInt(part2);
                    protocolVersion = part3;
                    serverResponseMessage = firstHeaderRest;
                } catch (NumberFormatException nfe) {
                    wrongOrder = true;
                }
            }
            boolean gotCode = serverResponseCode != -1;
            boolean gotHttp = protocolVersion.toLowerCase(Locale.ENGLISH).indexOf("http") != -1;
            // A number parsed in either order is still rejected when the chosen version has no
            // "http" in it, e.g. "OK 200 HTTP/1.1" gives version "OK" and lands here.
            wrongOrder = wrongOrder || !gotHttp;
            if (wrongOrder) {
                StringTokenizer st3 = new StringTokenizer(firstHeaderLine, " ");
                String[] parts = new String[st3.countTokens()];
                int j = 0;
                while (st3.hasMoreTokens()) {
                    parts[j++] = st3.nextToken();
                }
                // A code already found is kept; otherwise the first token that parses as an
                // integer wins.
                if (!gotCode) {
                    for (int i2 = 0; i2 < parts.length; i2++) {
                        try {
                            serverResponseCode = Integer.parseInt(parts[i2]);
                            break;
                        } catch (NumberFormatException nfe) {
                            // ignore
                        }
                    }
                }
                // Picks the first token containing "http" ignoring case; if none does, the last
                // token is left as the version.
                for (int i2 = 0; i2 < parts.length; i2++) {
                    protocolVersion = parts[i2];
                    if (protocolVersion.toLowerCase(Locale.ENGLISH).indexOf("http") != -1) {
                        break;
                    }
                }
                // In the fallback the message is the whole original line, since its parts are not
                // known to be in order.
                serverResponseMessage = firstHeaderLine;
            }
        }
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public int getServerResponseCode() {
        return serverResponseCode;
    }

    public String getServerResponseMessage() {
        return serverResponseMessage;
    }

    /**
     * False only when no integer was found anywhere in the line, including a null line.
     */
    public boolean isValid() {
        return serverResponseCode != -1;
    }
}
