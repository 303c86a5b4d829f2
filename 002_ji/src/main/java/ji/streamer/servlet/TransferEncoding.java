/*
 * Decides per request whether content is sent compressed and transformed or plain; the choice is
 * fixed at construction and read through the two getters.
 */
package ji.streamer.servlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ji.streamer.client.jiViewONERequest;

public class TransferEncoding {

    public static final boolean OBFUSCATE_CONTENT = true;

    private final boolean
        gzip,
        obfuscate;

    public TransferEncoding(HttpServletRequest req, jiViewONERequest vr) {

        // Missing headers give null, which forces the compressed path below.
        List<String> reqEncodingHeaders = (vr.getHeaders()==null) ? null : vr.getHeaders().get("Accept-Encoding");

        // plain content is sent only when identity is allowed for this request and accepted by the client
        if (req.getAttribute("galranixAllowIdentity") != null &&
            reqEncodingHeaders!=null &&
            reqEncodingHeaders.contains("identity")) {
            gzip = false;
            obfuscate = false;
        } else {
            gzip = true;
            obfuscate = OBFUSCATE_CONTENT;
        }
    }

    public boolean isSendObfuscatedContent() {
        return obfuscate;
    }

    public boolean isSendZippedContent() {
        return gzip;
    }
}
