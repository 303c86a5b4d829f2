/*
 * Viewer request that also exposes the underlying servlet request and response.
 */
package ji.streamer.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpViewONERequest extends jiViewONERequest {

	HttpServletRequest getHttpRequest();

	HttpServletResponse getHttpResponse();
}
