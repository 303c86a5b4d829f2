/*
 * Joins a ViewONE request with a render-creation request, adding an XML request string and a proxy
 * redaction name constant.
 */
package ji.streamer.client;

import ji.streamer.servlet.ViewONERenderCreationRequest;

public interface jiViewONEBurnerRequest extends jiViewONERequest, ViewONERenderCreationRequest {

    String getXMLRequest();

    String PROXY_REDACTION = "X-Proxy-Redaction";

}
